/*
 * Holds the state of the departure-check module: a container of forms stored as JSON in private
 * shared preferences and optionally uploaded, plus in-memory fields for the form being edited. The
 * constructor loads the container, and saveContainer writes it back and can push it to the server.
 * For pro setups, a timed download replaces the container. fillCheckValueStorage saves per-user
 * answers and setSavedGroups restores them into myForm, both keyed by login user, form name and a
 * caller-supplied extra. getStartActivity picks the entry screen and sets the role flags as it
 * does so.
 */
package raldavik.de.cotrislauncher.departure.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntroFragment;
import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderUpdated;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.departure.DepartureControlActivity;
import raldavik.de.cotrislauncher.departure.SelectActivity;
import raldavik.de.cotrislauncher.departure.util.model.CheckValueSave;
import raldavik.de.cotrislauncher.departure.util.model.CheckValueStorage;
import raldavik.de.cotrislauncher.departure.util.model.DepartureContainer;
import raldavik.de.cotrislauncher.departure.util.model.DepartureElement;
import raldavik.de.cotrislauncher.departure.util.model.DepartureForm;
import raldavik.de.cotrislauncher.departure.util.model.DepartureGroup;
import raldavik.de.cotrislauncher.departure.util.model.DepartureSendContainer;
import raldavik.de.cotrislauncher.plugins.koestner.KoestnerDepartureControlActivity;
import raldavik.de.cotrislauncher.util.CheckValue;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.config.AppConfig;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.network.TimedNetworkOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the ConfigurationPart hooks; several of them, such as the boot, start and message
 * callbacks, are left empty.
 */
public class DepartureControlConfiguration extends ConfigurationPart {

    /**
     * The module identifier returned by getAppName and passed with each network call;
     * APP_PATH_NETWORK is the path part those calls use.
     */
    public static final String APP_NAME = "departure_control_app";
    public static final String APP_PATH_NETWORK = "departure-control-app";

    private static final String TAG = "DepContrConf";
    public Intent MyIntent = null;
    public String workstate;
    public String AddrNr = "";
    public String cityName;
    public String stateLetters;
    public Boolean onEnter = false;
    public Boolean isLeader = false;
    public int containerState = 0;
    public String containerTitel = "";
    /**
     * Stored as a string, and reset leaves it at whatever value it holds.
     */
    public String radius = "200";
    public String cState = "";
    public boolean hasLocation;
    public int ColorTyp = 0;
    public Bitmap signatureDeparture;
    public Calendar startTime;
    public String currentNote;

    public DepartureForm currentEditedForm, myForm;
    public String currentElement, currentPlate, currentDriver;
    public DepartureGroup currentEditedGroup;
    public CheckValue currentEdited;
    public DesignerGroup currentEditedGroupDesign;
    /**
     * reset replaces this list rather than clearing it, so references handed out earlier keep
     * their old contents.
     */
    public List<CheckValue> checkValues = new ArrayList<>();
    public int step;
    public boolean currentElementMustBeFilled;
    public boolean showErrors;

    public boolean isAdmin = false;
    public boolean isPro = false;
    public boolean isKoestner = false;

    /**
     * Set lazily from a Context on the first load or save. Every other method that reads or writes
     * it needs it already set, which the constructor does when given a non-null Context.
     */
    private SharedPreferences preferences;

    /**
     * With a non-null context, the empty string is ignored and the stored container is read; with
     * null, the container starts empty and preferences stay unset.
     */
    public DepartureControlConfiguration(Context context) {
        loadContainer(context, "");
    }

    @Override
    public String getAppName() {
        return APP_NAME;
    }

    @Override
    public int getImageResource() {
        return R.drawable.departure_icon;
    }

    @Override
    public Class<?> getSettingsActivity() {
        return null;
    }

    @Override
    public void reset(Context context) {
        // Clears only the editing-session state, and isLeader with it. The container, isAdmin,
        // isPro, isKoestner, radius, currentNote and showErrors keep their values.
        MyIntent = null;
        workstate = "";

        AddrNr = "";
        onEnter = isLeader = false;
        containerState = 0;
        containerTitel = "";
        cState = "";
        cityName = "";
        stateLetters = "";
        hasLocation = false;
        ColorTyp = 0;

        signatureDeparture = null;
        startTime = null;

        currentEditedForm = null;
        currentEdited = null;
        currentEditedGroupDesign = null;
        currentElement = "";
        currentPlate = "";
        currentDriver = "";
        currentEditedGroup = null;
        currentElementMustBeFilled = false;
        myForm = null;

        step = 0;
        checkValues = new ArrayList<>();
    }

    @Override
    public void fullReset(Context context) {
        // Drops the role flags and overwrites the stored container with an empty one; it is saved
        // locally only, because sendToServer is false.
        isAdmin = false;
        isPro = false;
        isLeader = false;

        container = new DepartureContainer();
        saveContainer(context, false);
    }

    /**
     * Restores saved answers into myForm. Returns false when there is no form, no logged-in user,
     * no stored entry for the key, or when restoring fails; on success currentNote gets the saved
     * note or "". Example: user "u1", form "F" and extra "x" give name "u1_F_x", read from keys
     * "check_value_storage_u1_F_x" and "save_note_u1_F_x".
     */
    public boolean setSavedGroups(String extra) {

        if (myForm == null)
            return false;
        String loginUser = Configuration.getInstance().loginUser;
        if (loginUser == null || loginUser.equals(""))
            return false;

        String name = loginUser + "_" + myForm.name + "_" + extra;
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "setSavedGroups name is " + name);
        // Overwrites the shared checkValueStorage field, so a later fillCheckValueStorage reuses
        // this object.
        loadCheckValueStorage(name);
        if (checkValueStorage != null) {
            boolean success = setCheckValues();
            if (!success)
                return false;
        } else
            return false;

        currentNote = preferences.getString("save_note_" + name, "");
        return true;
    }

    /**
     * Shared by load, fill and save; null after a load that threw an IOException.
     */
    private CheckValueStorage checkValueStorage;

    private void loadCheckValueStorage(String name) {

        try {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadCheckValueStorage name is " + name);
            // An IOException leaves the field null, which setSavedGroups treats as nothing saved.
            checkValueStorage = (CheckValueStorage) CheckValueStorage.load("check_value_storage_" + name, preferences, CheckValueStorage.class);
        } catch (IOException ignored) {
            checkValueStorage = null;
        }
    }

    /**
     * Snapshots the check value of every element in myForm into the storage, then persists it with
     * the note. Elements without a check value are skipped. Blank group or element names on a
     * value are filled in from the enclosing group and element, which changes the form's own
     * values so setCheckValues can match them back later.
     */
    public void fillCheckValueStorage(String extra, String note) {

        if (myForm == null)
            return;
        if (checkValueStorage == null)
            checkValueStorage = new CheckValueStorage();
        if (checkValueStorage.checkValueSaves == null)
            checkValueStorage.checkValueSaves = new ArrayList<>();
        // Clearing first makes the storage hold exactly the current form, with no leftovers from
        // an earlier load.
        checkValueStorage.checkValueSaves.clear();

        for (DepartureGroup group : myForm.groups) {
            for (DepartureElement element : group.elements) {
                if (element.checkValue == null)
                    continue;
                if (element.checkValue.groupName == null || element.checkValue.groupName.equals(""))
                    element.checkValue.groupName = group.name;
                if (element.checkValue.name == null || element.checkValue.name.equals(""))
                    element.checkValue.name = element.name;
                checkValueStorage.checkValueSaves.add(new CheckValueSave(element.checkValue));
            }
        }

        saveCheckValueStorage(extra, note);
    }

    private void saveCheckValueStorage(String extra, String note) {

        if (myForm == null)
            return;

        // With no logged-in user nothing is written, not even the note, although the in-memory
        // storage has already been refilled.
        String loginUser = Configuration.getInstance().loginUser;
        if (loginUser == null || loginUser.equals(""))
            return;

        String name = loginUser + "_" + myForm.name + "_" + extra;
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "saveCheckValueStorage name is " + name);

        // A failing save is only logged; the note below is still written.
        try {
            checkValueStorage.save("check_value_storage_" + name, preferences);
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
        preferences.edit().putString("save_note_" + name, note).apply();
    }

    /**
     * For each saved value, finds the first group whose name equals its groupName and, in it, the
     * first element with the same name, then replaces that element's check value with a copy built
     * from the save. Saves that match nothing are skipped without error. When several groups share
     * a name, the search moves on to the next one only if the earlier group had no matching
     * element.
     */
    private boolean setCheckValues() {
        if (myForm == null)
            return false;

        if (checkValueStorage == null)
            return false;

        try {
            for (CheckValueSave value : checkValueStorage.checkValueSaves) {
                boolean found = false;

                for (DepartureGroup group : myForm.groups) {

                    if (group.name != null && group.name.equals(value.groupName)) {

                        for (DepartureElement element : group.elements) {
                            if (element.name != null && element.name.equals(value.name)) {
                                element.checkValue = new CheckValue(value);
                                found = true;
                                break;
                            }
                        }
                    }
                    if (found)
                        break;
                }
            }
        } catch (ConcurrentModificationException e) {
            // A ConcurrentModificationException makes the whole restore report false, though
            // values already copied stay in the form.
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Normalises a plate to three dash-joined parts. Example: "AB CD 123" splits on runs of dash,
     * space or comma into three parts, giving "AB-CD-123". Input with no space or dash, or input
     * that does not split into exactly three parts, such as "AB-123", comes back unchanged; null
     * or empty input yields "".
     */
    public String readPlate(String saveString) {

        String result = "";

        try {
            if (saveString == null || saveString.equals(""))
                return result;
            if (saveString.contains(" ") || saveString.contains("-")) {
                // A leading separator produces an empty first part, so " AB CD 1" splits into four
                // parts and is returned as given.
                String[] split = saveString.split("[- ,]+");
                if (split.length != 3)
                    return saveString;

                result = split[0] + "-" + split[1] + "-" + split[2];
            } else
                return saveString;
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }

        return result;
    }

    /**
     * loadContainer keeps this non-null with a non-null forms list; fullReset replaces it with a
     * new container directly.
     */
    public DepartureContainer container;

    /**
     * The data argument is used only when context is null; with a context, the stored JSON
     * replaces it. Empty data, a read error or a null result all end in an empty container, and
     * the final checks make sure container and container.forms are non-null afterwards.
     */
    public void loadContainer(Context context, String data) {

        if (context != null) {
            if (preferences == null)
                preferences = context.getSharedPreferences("departure_container", Context.MODE_PRIVATE);
            data = preferences.getString("container", "");
        }

        if (data.equals("")) {
            container = new DepartureContainer();
            container.forms = new ArrayList<>();
        } else {
            try {
                container = (DepartureContainer) DepartureContainer.load(data, DepartureContainer.class);
            } catch (IOException e) {
                container = new DepartureContainer();
            }
        }
        if (container == null)
            container = new DepartureContainer();
        if (container.forms == null)
            container.forms = new ArrayList<>();
    }

    /**
     * The context is needed only while preferences are unset; callers passing null rely on an
     * earlier load having set them.
     */
    public void saveContainer(Context context, boolean sendToServer) {

        if (preferences == null)
            preferences = context.getSharedPreferences("departure_container", Context.MODE_PRIVATE);
        String data = container.toJson(DepartureContainer.class);
        preferences.edit().putString("container", data).apply();

        saveContainerToServer(sendToServer);
    }

    /**
     * Sends only the forms, wrapped in a DepartureSendContainer, as a single "data=" field with
     * the busy indicator and the long-running flag on. The response is ignored, so an upload
     * failure leaves no trace here.
     */
    private void saveContainerToServer(boolean sendToServer) {

        if (sendToServer) {
            // This local variable shadows the field, hence this.container on the next line.
            DepartureSendContainer container = new DepartureSendContainer();
            container.forms = this.container.forms;
            String json = container.toJson(DepartureSendContainer.class);
            networkExecute(Operations.SAVE_CONTAINER, new String[]{"data=" + json}, true, new NetworkOperation.OperationResultListener() {
                @Override
                public void operationExecuted(NetworkOperation operation, boolean hasInternet, JSONObject jsonObject) {
                    //do nothing
                }
            }, true);
        }
    }

    @Override
    public void loadUserStorages() {
    }

    @Override
    public String getAppNameDisplay(Context context) {

        return context.getString(R.string.app_departure_title);
    }

    @Override
    public Class<?> getStartActivity() {
        // Also run for its side effects: it refreshes isKoestner and isPro, and isAdmin in the pro
        // branch only.
        isKoestner = getKoestnerLogin();
        // Without an app config, the module runs as non-pro.
        if (appConfig == null) {
            isPro = false;
            if (isKoestner)
                return KoestnerDepartureControlActivity.class;
            else
                return DepartureControlActivity.class;
        } else if ((isPro = appConfig.getBoolean("departure_pro"))) {
            // Compares the lowercased login name with the configured admin username, whose default
            // is "admin" from onCreateConfig; this branch needs loginUser to be non-null.
            isAdmin = Configuration.getInstance().loginUser.toLowerCase().equals(appConfig.getString("departure_admin_username"));
            return SelectActivity.class;
        } else {
            if (isKoestner)
                return KoestnerDepartureControlActivity.class;
            else
                return DepartureControlActivity.class;
        }
    }

    /**
     * True when the shared configuration's account name, lowercased, equals one of eight fixed
     * account names; getStartActivity then picks the plugin activity.
     */
    private boolean getKoestnerLogin() {
        return Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("koestner") || Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("mb-stahltechnik-selb")
                || Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("stahlzentrum-bamberg") || Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("stahlzentrum-diespeck")
                || Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("stahlzentrum-plauen") || Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("koestner-neustadt")
                || Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("koestner-poolfahrzeuge") || Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("koestner-bauelemente");
    }

    @Override
    public void onBootUpReceiver(Context context) {
    }

    @Override
    public void onAppStarted(Context context) {
    }

    @Override
    public void onCreateConfig(AppConfig appConfig) {

        // Registers the defaults as strings; getStartActivity and onTimedOperationsInit read
        // departure_pro, and getStartActivity also reads departure_admin_username.
        appConfig.registerConfig("departure_plate_type", "0");
        appConfig.registerConfig("departure_pro", "0");
        appConfig.registerConfig("departure_admin_username", "admin");
        appConfig.registerConfig("departure_show_damages", "1");
    }

    @Override
    public void onTomTomTextReceived(Context context, TextMessage message) {
    }

    @Override
    public void onTomTomNewOrderUpdated(Context context, OrderUpdated order) {
    }

    @Override
    public void onTomTomNewOrder(Context context, Order order) {
    }

    @Override
    public void onTomTomDriverChanged(Context context, Driver driver) {
    }

    @Override
    public void onTimedOperationsInit(List<TimedNetworkOperation> operations) {

        // isPro is set here as well as in getStartActivity, from the same setting, and only pro
        // setups schedule the periodic download.
        if (appConfig != null)
            isPro = appConfig.getBoolean("departure_pro");
        else
            isPro = false;

        if (isPro) {
            // Built with networkExecuteOp rather than run, so the timed operation decides when it
            // executes; the busy indicator is on and the long flag is off.
            NetworkOperation networkOperation = networkExecuteOp(Operations.LOAD_CONTAINER, new String[]{}, true, new NetworkOperation.OperationResultListener() {
                @Override
                public void operationExecuted(NetworkOperation operation, boolean hasInternet, JSONObject data) {

                    if (hasInternet) {
                        try {
                            // A missing "data" key throws JSONException, which is logged and
                            // leaves the container unchanged.
                            String json = data.get("data").toString();
                            // Parsed first so that unreadable data does not replace the stored forms.
                            if (DepartureContainer.load(json, DepartureContainer.class) == null)
                                return;
                            // A null context makes loadContainer use json instead of the stored
                            // string. saveContainer(null, false) then writes it locally without
                            // re-uploading, relying on preferences already being set.
                            loadContainer(null, json);
                            saveContainer(null, false);
                        } catch (JSONException | IOException e) {
                            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                        }
                    }
                }
            }, false);

            // Registered under a fixed name, with 1800 as the timing value passed to
            // TimedNetworkOperation.
            TimedNetworkOperation timedNetworkOperation = new TimedNetworkOperation("DepLoadContainer", 1800, networkOperation);
            addOperationByName(operations, timedNetworkOperation);
        }
    }

    /**
     * Each constant carries the path segment sent to the network API.
     */
    public enum Operations {

        LOAD_CONTAINER("load-container"),
        SAVE_CONTAINER("save-container"),
        SEND_DATA("send-data"),
        SEND_DATA_REPORT("send-data-report"),
        GET_VEHICLE("get-vehicle"),
        SEND_DATA_NEW("send-data-pro");

        private final String name;

        private Operations(String s) {

            name = s;
        }

        public String getValue() {

            return name;
        }

    }

    /**
     * Builds the request without running it; networkExecute below runs the same request at once,
     * and both pass the module's path and name.
     */
    public NetworkOperation networkExecuteOp(Operations operation, String[] extras, boolean showBusy, NetworkOperation.OperationResultListener listener, boolean isLong) {

        return Configuration.getInstance().networkApi.generateNetworkOperation(operation.getValue(), false, extras, showBusy, isLong, APP_PATH_NETWORK, APP_NAME, listener);
    }

    public void networkExecute(Operations operation, String[] extras, boolean showBusy, NetworkOperation.OperationResultListener listener, boolean isLong) {

        Configuration.getInstance().networkApi.execute(operation.getValue(), false, extras, showBusy, isLong, APP_PATH_NETWORK, APP_NAME, listener);
    }

    @Override
    public List<Fragment> getTutorialFragments(Context context) {

        // Six pages, all with the same background colour.
        List<Fragment> fragments = new ArrayList<>();

        fragments.add(AppIntroFragment.newInstance(context.getString(R.string.app_departure_title), context.getString(R.string.departure_tutorial_1_title), R.drawable.departure_icon, context.getResources().getColor(R.color.tutorialBackgroundColor)));

        fragments.add(AppIntroFragment.newInstance(context.getString(R.string.departure_tutorial_3_title), context.getString(R.string.departure_tutorial_3), R.drawable.departure_tutorial2, context.getResources().getColor(R.color.tutorialBackgroundColor)));
        fragments.add(AppIntroFragment.newInstance(context.getString(R.string.departure_tutorial_4_title), context.getString(R.string.departure_tutorial_4), R.drawable.departure_tutorial3, context.getResources().getColor(R.color.tutorialBackgroundColor)));
        fragments.add(AppIntroFragment.newInstance(context.getString(R.string.departure_tutorial_8_title), context.getString(R.string.departure_tutorial_9), R.drawable.departure_tutorial6, context.getResources().getColor(R.color.tutorialBackgroundColor)));

        fragments.add(AppIntroFragment.newInstance(context.getString(R.string.departure_tutorial_5_title), context.getString(R.string.departure_tutorial_5), R.drawable.departure_tutorial4, context.getResources().getColor(R.color.tutorialBackgroundColor)));
        fragments.add(AppIntroFragment.newInstance(context.getString(R.string.departure_tutorial_6_title), context.getString(R.string.departure_tutorial_6), R.drawable.departure_tutorial5, context.getResources().getColor(R.color.tutorialBackgroundColor)));

        return fragments;
    }

    @Override
    public void resetForAutoLogout(Context context) {

        // Auto logout does a full reset, which clears the role flags and the stored container but
        // not the editing fields that reset clears.
        fullReset(context);
    }

    public String loadVehicleCIN() {

        // Returns "" when nothing is stored; preferences must already be set.
        return preferences.getString("departure_cin", "");
    }

    public void saveVehicleCIN(String CIN) {

        // Also makes the value the session's current plate.
        preferences.edit().putString("departure_cin", CIN).apply();
        currentPlate = CIN;
    }
}
