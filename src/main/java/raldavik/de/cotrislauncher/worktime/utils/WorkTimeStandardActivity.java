/*
 * Base activity for worktime screens: each instance reads the "worktime" entry of the shared
 * Configuration, cast to WorkTimeControlConfiguration, and sets the worktime title in onCreate.
 */
package raldavik.de.cotrislauncher.worktime.utils;

import android.os.Bundle;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;

public class WorkTimeStandardActivity extends StandardActivity {
    public WorkTimeControlConfiguration config = (WorkTimeControlConfiguration) Configuration.getInstance().getConfig("worktime");

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.app_worktime_title);
    }
}
