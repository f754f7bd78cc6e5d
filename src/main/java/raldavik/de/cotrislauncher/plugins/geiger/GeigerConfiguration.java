/*
 * Holds one shared instance, created when the class loads, which carries the departure check
 * values, the chosen escalation level and a start time. The departure form writes the escalation
 * level into it and the escalation screen reads it back.
 */
package raldavik.de.cotrislauncher.plugins.geiger;

import raldavik.de.cotrislauncher.util.CheckValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GeigerConfiguration {

    public static final String PRESAVED_ACCOUNT_NAME = "geiger";
    public static final String PRESAVED_PASSWORD = "PASSWORD_PLACEHOLDER";

    public List<CheckValue> checkValues = new ArrayList<>();

    public CheckValue currentEdited;
    /**
     * Highest escalation among the checks set to value 1, written before the escalation screen
     * opens.
     */
    public int escalationLevel;

    public Calendar startTime;


    public static GeigerConfiguration getInstance() {
        return ourInstance;
    }

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static GeigerConfiguration ourInstance = new GeigerConfiguration();

    private GeigerConfiguration() {
    }
}
