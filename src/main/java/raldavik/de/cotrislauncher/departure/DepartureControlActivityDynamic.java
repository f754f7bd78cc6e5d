/*
 * Runs a two-step departure check: first the licence plate and driver name are entered, then a
 * dynamic form built from config.myForm is filled in with check values, a note and a signature.
 * Most state lives in the shared config object (step, startTime, current plate and driver,
 * signature, stored damages), which lets initializeForm rebuild either orientation's layout and
 * jump straight to the form step. While the activity is in the foreground and not finished, a
 * Handler saves the form once a minute. Manual save, reset, back, home and the end of a send all
 * go through saveForm, which stores the check values on a worker thread. Its UI-thread callback
 * then either clears the form and returns to MainActivity, or re-inflates the layout after a
 * rotation.
 */
package raldavik.de.cotrislauncher.departure;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import raldavik.de.cotrislauncher.MainActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.damage.util.TutorialElement;
import raldavik.de.cotrislauncher.departure.util.DepartureControlConfiguration;
import raldavik.de.cotrislauncher.departure.util.DepartureStandardActivity;
import raldavik.de.cotrislauncher.departure.util.model.DepartureDamage;
import raldavik.de.cotrislauncher.departure.util.model.DepartureElement;
import raldavik.de.cotrislauncher.departure.util.model.DepartureGroup;
import raldavik.de.cotrislauncher.departure.util.model.DepartureResult;
import raldavik.de.cotrislauncher.util.CheckValue;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.LocationHelper;
import raldavik.de.cotrislauncher.util.LocationResultListener;
import raldavik.de.cotrislauncher.util.PhotoHelper;
import raldavik.de.cotrislauncher.util.Signature;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Theme;
import raldavik.de.cotrislauncher.util.TutorialProgressListener;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterfaceCheckBox;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Portrait and landscape layouts provide different save, send and reset controls, so onClick,
 * setListener and findViews each branch on isLandscape().
 */
public class DepartureControlActivityDynamic extends DepartureStandardActivity implements View.OnClickListener {
    private static final String TAG = "DepCtrActDyn";
    private LinearLayout adcMainContainer;
    private Button adcSendButton, adcSaveButton, adcClearButton, adcNextButton;
    private EditText adcLicensePlatTextEdit, adcDriverNameTextEdit, adcNoteEditText;
    private ImageView adcSignaturePreview;
    private LinearLayout adcVehicleContainer, adcExtraContainer;

    /**
     * These stay 0.0 unless the location callback in onCreate reports success, and they are sent
     * with the result as they are.
     */
    private double currentLongitude, currentLatitude;

    /**
     * Once true, the auto-save runnable stops rescheduling itself, and the next saveForm callback
     * clears the form, opens MainActivity and finishes this activity.
     */
    private boolean isFinished;
    /**
     * Set by onConfigurationChanged and cleared in saveForm right after initializeForm has rebuilt
     * the layout; while set, doNext skips the saved-damages screen and loadSavedForm shows no
     * loading overlay.
     */
    private boolean reinitialize;
    /**
     * Holds the checkbox state from the saving dialog; once true, the save control saves without
     * showing the dialog again.
     */
    private boolean doNotShowMessage;
    /**
     * Set in initializeForm from getKoestnerLogin; when true, showTutorial marks the tutorial as
     * watched without showing it.
     */
    private boolean isKoestner = false;

    private LinearLayout adcButtonLayout;
    private LinearLayout adcMainLayout;
    protected String vehicleNumber;
    private ImageView ddaImageViewUndo, ddaImageViewSave, ddaImageViewSend;
    private ScrollView ddaMainScroll;

    /**
     * Delay in milliseconds before the first timed save and between later ones.
     */
    private static long SAVING_HANDLER_DELAY = 60000; //eine minute
    private Handler savingHandler;
    private Runnable runnableSaving;

    /**
     * Copy of config.step taken in initializeForm: 0 shows the plate and driver entry, any other
     * value goes straight to the form.
     */
    private int step = 0; //0: fahrername, 1: startet

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initializeForm must run before anything else here, because it inflates the layout and
        // binds every view field.
        super.onCreate(savedInstanceState);

        initializeForm();

        confirmClose = true;

        hideSoftKeyboard();

        //GPS
        new LocationHelper(this).getLocation(new LocationResultListener() {
            @Override
            public void onResult(boolean success, Location location) {
                // On failure the coordinates keep their previous values, so a send without a fix
                // reports 0.0 / 0.0.
                if (success) {
                    currentLongitude = location.getLongitude();
                    currentLatitude = location.getLatitude();
                }
            }

            @Override
            public boolean tryOneTime() {
                return false;
            }
        });

        // timer
        initializeHandler();

        // initializeHandler must run first, because startSavingHandler returns without scheduling
        // anything while savingHandler is null.
        startSavingHandler(); //immer laufen lassen, wird was gefunden oder gerade neu erstellt
    }

    /**
     * findViews binds only the current orientation's controls and leaves the others null, so
     * listeners are attached to that set only.
     */
    private void setListener() {
        // Setup OnClickListener
        adcNextButton.setOnClickListener(this);

        if (isLandscape()) {
            ddaImageViewSave.setOnClickListener(this);
            ddaImageViewSend.setOnClickListener(this);

            ddaImageViewUndo.setOnClickListener(this);
        } else {
            adcSendButton.setOnClickListener(this);
            adcSaveButton.setOnClickListener(this);
            adcClearButton.setOnClickListener(this);
        }
    }

    /**
     * For users flagged by getKoestnerLogin, the tutorial is marked watched and never shown. For
     * everyone else, it appears once, pointing at the plate field and then at the next button.
     */
    public void showTutorial() {
        if (isKoestner) {
            setTutorialWatched(true);
            return;
        }

        if (!tutorialWatched()) {
            // Marked as watched before the tour starts, so it is not shown again even if the tour
            // is left early.
            setTutorialWatched(true);
            generateTourGuide(new TutorialProgressListener() {
                @Override
                public void onProgress(int progress) {
                }
            },
                    new TutorialElement(getString(R.string.fill_plate_title), getString(R.string.track_damages_with_plate), adcLicensePlatTextEdit),
                    new TutorialElement(getString(R.string.execute_departure_control), getString(R.string.execute_departure_control_step), adcNextButton)
            );
        }
    }

    /**
     * Returns true only when the lower-cased account name equals one of eight fixed names and the
     * user is not an admin.
     */
    private boolean getKoestnerLogin() {
        boolean value = false;
        if (Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("acme") ||
                Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("acme-site-a") ||
                Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("acme-site-b") ||
                Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("acme-site-c") ||
                Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("acme-site-d") ||
                Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("acme-site-e") ||
                Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("acme-site-f") ||
                Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("acme-site-g")) {
            value = true;
        }
        // A matching account still returns false for admins, so they get the normal tutorial.
        if (value)
            return !sconfig.isAdmin(); //admins are never restricted
        else
            return value;
    }

    /**
     * Switches from the vehicle step to the form: it hides the plate and driver container, shows
     * the form, the extra container and the buttons, and then loads the saved form.
     */
    private void doNext() {
        adcVehicleContainer.setVisibility(View.GONE);
        showExtraContainer(true);

        if (isLandscape()) {
            adcMainLayout.setVisibility(View.VISIBLE);
            adcMainContainer.setVisibility(View.VISIBLE);
        } else
            adcMainContainer.setVisibility(View.VISIBLE);
        showButtons(true);

        // An empty caption makes isSavedDamage match any stored damage for the plate. The plate is
        // put into config.currentPlate so SavedDamagesActivity can continue with it. Skipped on
        // reinitialize so a rotation does not open that screen again.
        if (!reinitialize && config.container.damages.size() > 0) {
            String readPlate = config.readPlate(adcLicensePlatTextEdit.getText().toString());
            if (isSavedDamage(readPlate, "")) { //suche nur nach fahrzeug
                config.currentPlate = readPlate; //zum kontrollieren im neuen screen, also dass er mit dem kennzeichen auch gleich weiter machen kann
                startActivity(new Intent(this, SavedDamagesActivity.class));
            }
        }
        // Runs even when SavedDamagesActivity was started, so the form is already built when the
        // user comes back.
        loadSavedForm();
    }

    /**
     * Binds the views of whichever layout initializeForm inflated. The ImageView controls exist
     * only in landscape and the Button controls only in portrait.
     */
    private void findViews() {
        adcVehicleContainer = (LinearLayout) findViewById(R.id.adcVehicleContainer);
        adcDriverNameTextEdit = (EditText) findViewById(R.id.adcDriverNameTextEdit);
        adcLicensePlatTextEdit = (EditText) findViewById(R.id.adcLicensePlateTextEdit);

        adcMainContainer = (LinearLayout) findViewById(R.id.adcMainContainer);
        adcExtraContainer = (LinearLayout) findViewById(R.id.adcExtraContainer);
        adcNoteEditText = (EditText) findViewById(R.id.adcNoteEditText);
        adcSignaturePreview = (ImageView) findViewById(R.id.adcSignaturePreview);
        adcNextButton = (Button) findViewById(R.id.adcNextStep);
        ddaMainScroll = (ScrollView) findViewById(R.id.ddaMainScroll);
        adcButtonLayout = (LinearLayout) findViewById(R.id.adcButtonLayout);

        if (isLandscape()) {
            adcMainLayout = (LinearLayout) findViewById(R.id.adcMainLayout);

            ddaImageViewUndo = (ImageView) findViewById(R.id.ddaImageViewUndo);
            ddaImageViewSave = (ImageView) findViewById(R.id.ddaImageViewSave);
            ddaImageViewSend = (ImageView) findViewById(R.id.ddaImageViewSend);

            // Gives the three landscape image controls a pressed drawable and a normal drawable.
            setOnTouchListenerImageViews(Arrays.asList(ddaImageViewUndo, ddaImageViewSend, ddaImageViewSave),
                    getDrawable(R.drawable.raldavik_button2_clicked), getDrawable(R.drawable.raldavik_button2_normal));
        } else {
            adcSendButton = (Button) findViewById(R.id.adcSendButton);
            adcSaveButton = (Button) findViewById(R.id.adcSaveButton);
            adcClearButton = (Button) findViewById(R.id.adcClearButton);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Back goes through the same path as home: auto-save stops, the form is saved, and the
     * activity returns to MainActivity.
     */
    @Override
    public void onBackPressed() {
        doFinish();
    }

    /**
     * Does nothing while config.myForm is null. Otherwise it clears the rendered groups, reads
     * stored values for the current plate on a worker thread, and builds the form on the UI
     * thread.
     */
    private void loadSavedForm() {
        if (config.myForm != null) {
            adcMainContainer.removeAllViews();

            if (!reinitialize) {
                toggleLoadingOverlay(true);
                toggleLoadingOverlayOutput(getString(R.string.loading_saved_departure));
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // True when config.setSavedGroups found stored values for this plate; loadForm
                    // then keeps those values instead of resetting every element.
                    final boolean buildByStorage = config.setSavedGroups(config.readPlate(adcLicensePlatTextEdit.getText().toString()));
                    if (!reinitialize)
                        toggleLoadingOverlay(false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (config.currentNote != null)
                                adcNoteEditText.setText(config.currentNote);
                            // Fills with stored values only when storage supplied them and no
                            // rotation is in progress; otherwise every element is reset to
                            // unrated.
                            loadForm(buildByStorage && !reinitialize);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Numbers groups from 1 and gives each element a running id from 0 across all groups. For
     * example, groups with 3 and 2 elements get indices 1 and 2, and their elements get ids 0 to 2
     * and 3 to 4. Each group renders its own row.
     */
    private void loadForm(boolean fillWithSaved) {
        int i = 0;
        int j = 1;
        for (DepartureGroup group : config.myForm.groups) {
            group.index = j;
            for (DepartureElement element : group.elements) {
                if (!fillWithSaved) {
                    // Keeps only the takePhoto flag from the old value. Value 2 is the unrated
                    // state that the send branch checks for.
                    element.checkValue = new CheckValue(i, element.checkValue.takePhoto);
                    element.checkValue.value = 2;
                }
                i++;

                if (element.name != null) { //meist elemente mit typ titel, farbe
                    // Unless the app config forces elements to always show, any element whose name
                    // matches a stored damage for this plate is disabled.
                    if (!sconfig.appConfig.getBoolean("departure_show_elements_always"))
                        element.enabled = !isSavedDamage(config.readPlate(adcLicensePlatTextEdit.getText().toString()), element.name);
                } else //wird nur gebraucht wenn die ueberschriften auch verwendet werden
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "element name is null");
            }
            LinearLayout groupRow = group.generateVisual(this);
            adcMainContainer.addView(groupRow);
            j++;
        }

        // order the views correctly because otherwise when adding the rows the ordering would be messed up
        if (!isLandscape()) {
            // In portrait the note and signature area must come after the newly added group rows.
            // A view can have only one parent, so it is detached from its current parent before
            // being added.
            if (adcExtraContainer.getParent() != null) {
                LinearLayout parentView = (LinearLayout) adcExtraContainer.getParent();
                parentView.removeView(adcExtraContainer);
            }
            adcMainContainer.addView(adcExtraContainer);
        }

        // Posted, so the focus request runs after the new rows have been added to the layout.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // focus on the first departure element
                if (adcMainContainer.getChildCount() > 0) {
                    adcMainContainer.getChildAt(0).requestFocus();
                }
            }
        });
    }

    /**
     * Posts the scroll so it runs after layout. The vertical offset is the view's bottom edge in
     * its parent's coordinates, and a null view is ignored.
     */
    public void scrollTo(final View v) {
        if (v == null)
            return;
        ddaMainScroll.post(new Runnable() {
            @Override
            public void run() {
                ddaMainScroll.scrollTo(0, v.getBottom());
            }
        });
    }

    /**
     * Returns false whenever departure_show_damages is off. Plates are compared with all spaces
     * removed, so "AB 123" matches "AB123". An empty caption matches any damage for the plate;
     * otherwise the damage name must equal the caption.
     */
    private boolean isSavedDamage(String plate, String caption) {
        if (!config.appConfig.getBoolean("departure_show_damages"))
            return false;

        for (DepartureDamage damage : config.container.damages) {
            if (damage.plate.replace(" ", "").equals(plate.replace(" ", ""))) {
                if (caption.equals("")) //wilkuerlich einfach erkannt
                    return true;

                if (damage.damage.equals(caption))
                    return true;
            }
        }

        return false;
    }

    /**
     * Empties the note, resets config.checkValues and the signature, and puts the touch
     * placeholder back with centred scaling. It does not touch the rendered group rows.
     */
    private void clearForm() {
        adcNoteEditText.setText("");

        config.saveContainer(null, true);
        config.checkValues = new ArrayList<>();

        config.signatureDeparture = null;
        adcSignaturePreview.setImageDrawable(Theme.getThemedColoredDrawable(getBaseContext(), R.drawable.ic_touch_app));
        adcSignaturePreview.setScaleType(ImageView.ScaleType.CENTER);
    }

    private void doFinish() {
        // Set before saving so the saveForm callback takes the leave path. The timed save is
        // removed first so no further background save is posted.
        isFinished = true;
        finishSavingHandler();

        saveForm(false); //fuehrt ob noetig finish und main intent aus
    }

    /**
     * Hides the soft keyboard for the focused view; does nothing when no view has focus.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 2);
        }
    }

    /**
     * showErrors is false when there is no app config; otherwise it comes from
     * departure_show_errors, and a toast says when it is on.
     */
    private void setExtraData() {
        if (config.appConfig == null)
            config.showErrors = false;
        else {
            config.showErrors = config.appConfig.getBoolean("departure_show_errors");
            if (config.showErrors)
                Toast.makeText(this, "Fehleranzeige aktiviert", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dispatches on view identity. Each portrait button and its landscape image counterpart share
     * one branch.
     */
    @Override
    public void onClick(View v) {

        if(v == adcNextButton) {
            buttonNextClick(true);
        }else if(v == adcSendButton || v == ddaImageViewSend){
            for (DepartureGroup group : config.myForm.groups) {
                for (DepartureElement e : group.elements) {
                    // The first mandatory element still unrated (value 2) stops the send with a
                    // message naming it; a missing signature is checked only after that.
                    if (e.isMandatory && e.checkValue.value == 2) {
                        showMessage(this, getString(R.string.mandatory_field_title) + " '" + e.name + "' " + getString(R.string.fill_title) + ".");
                        return;
                    }
                }
            }
            if (config.signatureDeparture == null) {
                showMessage(this, getString(R.string.sign_form), R.drawable.ic_attention);
                return;
            }

            // The pressed control is disabled so the send cannot start twice; finishRunnable later
            // resets the form and leaves the activity.
            if(v == adcSendButton) adcSendButton.setEnabled(false);
            else if (v == ddaImageViewSend) ddaImageViewSend.setEnabled(false);

            toggleLoadingOverlayOutput(getString(R.string.send_form_title));
            toggleLoadingOverlay(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Calendar now = Calendar.getInstance();
                    // Time spent on the form in whole seconds since config.startTime, which
                    // buttonNextClick sets; for example 125400 ms becomes 125.
                    long diff = now.getTimeInMillis() - config.startTime.getTimeInMillis();
                    long diffSeconds = diff / 1000;
                    // The bitmap is flipped in place before Base64 encoding; the empty string is
                    // sent when there is no signature.
                    Signature.flipColorWhiteToBlack(config.signatureDeparture); //wird immer als schwarz auf weiss signiert
                    String signature = "";
                    if (config.signatureDeparture != null)
                        signature = PhotoHelper.bitmapToBase64(config.signatureDeparture);

                    String note = adcNoteEditText.getText().toString();
                    // The whole result goes out as one parameter: "data=" followed by the
                    // DepartureResult JSON with plate, coordinates, duration, signature, note and
                    // vehicleNumber.
                    String[] params = new String[]{"data=" + new DepartureResult(config.myForm, config.readPlate(adcLicensePlatTextEdit.getText().toString()), currentLongitude, currentLatitude, diffSeconds, signature, note, vehicleNumber).toJson(DepartureResult.class)};
                    config.networkExecute(DepartureControlConfiguration.Operations.SEND_DATA_NEW, params, true, new NetworkOperation.OperationResultListener() {
                        @Override
                        public void operationExecuted(NetworkOperation operation, boolean success, JSONObject result) {
                            // The time of the last departure control is stored only when the
                            // operation reports success.
                            if (success)
                                sconfig.saveLastDepartureControl();
                        }
                    }, true);

                    //check values anhaengen
                    for (DepartureGroup group : config.myForm.groups) {
                        // Elements rated 1 are added to the stored damages with their reason and
                        // the plate, so later isSavedDamage checks see them. This happens whatever
                        // the network outcome.
                        for (DepartureElement e : group.elements) {
                            if (e.checkValue != null) {
                                //1: Mangel, 0: in Ordnung, 2: nicht bewertet
                                if (e.checkValue.value == 1)
                                    config.container.damages.add(new DepartureDamage(e.name, e.checkValue.reason, config.readPlate(adcLicensePlatTextEdit.getText().toString())));
                            }
                        }
                    }

                    toggleLoadingOverlay(false);
                    showMessage(DepartureControlActivityDynamic.this, getString(R.string.data_saved), R.drawable.ic_success);

                    // After two seconds finishRunnable sets isFinished and resets the form, so
                    // that save clears everything and returns to MainActivity.
                    mHandler.postDelayed(finishRunnable, 2000);
                }
            }).start();
        }else if(v == adcSaveButton || v == ddaImageViewSave ){
            // Until the user ticks the dialog's checkbox, each save shows the saving dialog first,
            // and that dialog then saves.
            if(!doNotShowMessage){
                setMessageDialogSaving();
            } else {
                saveForm(false);
            }
        }else if(v == adcClearButton || v == ddaImageViewUndo){
            setMessageDialogReset();
        }
    }

    /**
     * Created during field initialisation, so it uses the looper of the thread that builds the
     * activity; it carries the delayed finish after a send and the initial focus request.
     */
    private Handler mHandler = new Handler();
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any other pending copy so the reset runs only once.
            mHandler.removeCallbacks(finishRunnable);

            isFinished = true;
            resetForm(true); //fuehrt ob noetig finish und main intent aus
        }
    };

    private void initializeHandler() {
        // The auto-save handler runs on handlerLooper, which is provided by the base class.
        savingHandler = new Handler(handlerLooper);
    }

    /**
     * Keeps a single save chain: pending posts are removed before a new one is added. The runnable
     * is created once and reused so that removeCallbacks can match it, and the first timed save
     * comes one minute after the start.
     */
    private void startSavingHandler() {
        if (savingHandler == null)
            return;

        //safety delete handler, evtl. bestehen noch welche
        finishSavingHandler();

        if (runnableSaving == null) {
            runnableSaving = new Runnable() {
                public void run() {
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "startSavingHandler do stuff");
                    if (sconfig.debugMode)
                        Toast.makeText(DepartureControlActivityDynamic.this, "startSavingHandler do stuff", Toast.LENGTH_LONG).show();
                    // A finished activity stops the chain here instead of saving and reposting.
                    if (isFinished) {
                        //kein post delayed, es wird nicht mehr ausgefuehrt
                        finishSavingHandler();
                        return;
                    }

                    // A background save shows no overlay or message; the runnable then reposts
                    // itself for the next minute.
                    saveForm(true);
                    if (savingHandler != null)
                        savingHandler.postDelayed(this, SAVING_HANDLER_DELAY);
                    else
                        finishSavingHandler();
                }
            };
        }

        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "startSavingHandler");
        if (sconfig.debugMode)
            Toast.makeText(this, "startSavingHandler", Toast.LENGTH_LONG).show();

        try {
            if (savingHandler != null)
                savingHandler.postDelayed(runnableSaving, SAVING_HANDLER_DELAY);
            else
                finishSavingHandler();
        } catch (IllegalStateException ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
        }
    }

    /**
     * Removes pending timed saves only; a save already running on its worker thread still
     * completes.
     */
    private void finishSavingHandler() {
        if (savingHandler == null)
            return;

        try {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "finishSavingHandler");
            if (sconfig.debugMode)
                Toast.makeText(DepartureControlActivityDynamic.this, "finishSavingHandler", Toast.LENGTH_LONG).show();
            savingHandler.removeCallbacks(runnableSaving);
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        finishSavingHandler();

        super.onDestroy();
    }

    @Override
    protected void handleBackgrounded() {
        super.handleBackgrounded();

        finishSavingHandler();
    }

    @Override
    protected void handleForegrounded() {
        super.handleForegrounded();

        startSavingHandler();
    }

    @Override
    protected void doHomeButtonClick() {
        // doFinish only starts the save thread, so the base home handling runs before that save's
        // UI callback.
        doFinish(); //finishSaving and save
        super.doHomeButtonClick();
    }

    /**
     * Stores the plate, note and check values through config.fillCheckValueStorage on a worker
     * thread. With background false, a loading overlay and, unless finishing, a success message
     * frame it.
     */
    private void saveForm(final boolean background) {
        if (!background) {
            toggleLoadingOverlay(true);
            toggleLoadingOverlayOutput(getString(R.string.saving_departure));
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                config.fillCheckValueStorage(config.readPlate(adcLicensePlatTextEdit.getText().toString()), adcNoteEditText.getText().toString());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!background) {
                            toggleLoadingOverlay(false);
                            if (!isFinished)
                                showMessage(DepartureControlActivityDynamic.this, getString(R.string.departure_control_saved), R.drawable.ic_success);
                        }

                        // The finishing path runs before the reinitialize check, so a finished
                        // activity clears and leaves.
                        if (isFinished) {
                            clearForm();
                            startActivity(new Intent(DepartureControlActivityDynamic.this, MainActivity.class));
                            finish();
                        }
                        // Rotation path: the layout for the new orientation is inflated only after
                        // the values have been stored.
                        if (reinitialize) {
                            initializeForm();
                            reinitialize = false;
                        }
                    }
                });
            }
        }).start();
    }

    private void showButtons(boolean show) {
        if (show) {
            adcButtonLayout.setVisibility(View.VISIBLE);
        } else
            adcButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Asks before resetting; on confirm, resetForm(false) rebuilds the form unrated and saves it
     * with the overlay shown.
     */
    private void setMessageDialogReset(){
        String string_title = getString(R.string.reset_departure_title);
        String string_message = getString(R.string.reset_departure_text);

        MaterialDialog dialog = new MaterialDialog(this, string_title, string_message);
        dialog.setAccept(R.string.proceed);
        dialog.setCancel(R.string.abort_title);
        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean b) {
                if(b) resetForm(false);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Has no cancel button, so every choice saves; only the checkbox state (second argument) is
     * kept, in doNotShowMessage.
     */
    private void setMessageDialogSaving(){
        String string_title = getString(R.string.save_title);
        String string_message = getString(R.string.saving_departure_text);
        MaterialDialog dialog = new MaterialDialog(this, string_title, string_message);
        dialog.setAccept(R.string.ok_read_title);
        dialog.removeCancelButton();
        dialog.showCheckBox();
        dialog.setDialogInterfaceCheckBox(new MaterialDialogInterfaceCheckBox() {
            @Override
            public void onCheckBoxChoiceMade(boolean b1, boolean b2) {
                doNotShowMessage = b2;
                saveForm(false);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Clears the extra data, rebuilds every group unrated, and saves so the cleared state is
     * stored. When isFinished is set, that save also leaves the activity.
     */
    private void resetForm(boolean background) {
        clearForm();
        adcMainContainer.removeAllViews();
        loadForm(false);
        saveForm(background);
    }

    private void showExtraContainer(boolean show) {
        if (show) {
            adcExtraContainer.setVisibility(View.VISIBLE);
        } else
            adcExtraContainer.setVisibility(View.GONE);
    }

    /**
     * With withFill, it requires a non-empty plate (after config.readPlate) and a driver name. On
     * the first empty field it shows a message, scrolls to that field and returns; otherwise it
     * stores both in config. startTime is renewed on each validated step and kept when called
     * without fill, unless it is still null.
     */
    private void buttonNextClick(boolean withFill) {
        hideKeyboard();
        if(withFill){

            //--- Nummer
            String readPlate = config.readPlate(adcLicensePlatTextEdit.getText().toString());

            if (readPlate.equals("")) {
                showMessage(this, getResources().getString(R.string.enter_license_plate), R.drawable.ic_attention);
                scrollTo(adcLicensePlatTextEdit); //scrolle dorthin
                return;
            }
            config.saveVehicleCIN(config.readPlate(adcLicensePlatTextEdit.getText().toString()));
            //////

            //--- Name
            String name = adcDriverNameTextEdit.getText().toString();
            if (name.equals("")) {
                showMessage(this, getResources().getString(R.string.enter_driver_name_title), R.drawable.ic_attention);
                scrollTo(adcDriverNameTextEdit);
                return;
            }
            config.currentDriver = name;
            //////
        }
        // Recorded in config so that initializeForm after a rotation or a reopen goes straight to
        // the form.
        config.step = 1;
        if (withFill || config.startTime == null)
            config.startTime = Calendar.getInstance();
        doNext();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reinitialize = true;
        saveForm(true);
    }

    /**
     * Inflates the orientation's layout, binds views and listeners, and restores state from
     * config. At step 0 it prefills driver data and may show the tutorial; otherwise it restores
     * plate and driver and moves to the form.
     */
    private void initializeForm() {
        if (isLandscape()) {
            setContentView(R.layout.departure_dynamic_activity_land);
        } else {
            setContentView(R.layout.departure_dynamic_activity);
        }

        findViews();
        setExtraData();
        showButtons(false);
        setListener();
        isKoestner = getKoestnerLogin();
        step = config.step;
        if (!isLandscape()) {
            // Portrait starts at step 0 with the form and extra area hidden, so only the plate and
            // driver entry is visible.
            if(step == 0) {
                adcMainContainer.setVisibility(View.GONE);
                showExtraContainer(false);

                fillDriverInformation(adcDriverNameTextEdit, adcLicensePlatTextEdit);
                showTutorial();
            } else {
                refillDriverAndLicense();
                doNext();
            }
        } else {
            if(step == 0) {
                adcVehicleContainer.setVisibility(View.VISIBLE);

                fillDriverInformation(adcDriverNameTextEdit, adcLicensePlatTextEdit);
                showTutorial();
            } else {
                refillDriverAndLicense();
                // Landscape goes through buttonNextClick without validation. This also sets
                // config.step to 1 again and keeps the existing config.startTime.
                buttonNextClick(false);
            }
        }

        // Restores a signature kept in config stretched to the preview; otherwise the touch
        // placeholder is shown.
        if (config.signatureDeparture != null) {
            adcSignaturePreview.setImageBitmap(config.signatureDeparture);
            adcSignaturePreview.setScaleType(ImageView.ScaleType.FIT_XY);
        } else
            adcSignaturePreview.setImageDrawable(Theme.getThemedColoredDrawable(getBaseContext(), R.drawable.ic_touch_app));

        // Tapping the preview opens the signature dialog. A result replaces
        // config.signatureDeparture and the preview, and an abort leaves both as they were.
        adcSignaturePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignatureDialog(DepartureControlActivityDynamic.this.getString(R.string.signature_title), new StandardActivity.SignatureDialogResult() {
                    @Override
                    public void onResult(Bitmap result) {
                        config.signatureDeparture = result;
                        adcSignaturePreview.setImageBitmap(result);
                        adcSignaturePreview.setScaleType(ImageView.ScaleType.FIT_XY);
                    }

                    @Override
                    public void onAborted() {

                    }
                });
            }
        });
    }

    /**
     * Copies the driver and plate held in config back into the two fields, for example after a
     * rotation.
     */
    private void refillDriverAndLicense() {
        adcDriverNameTextEdit.setText(config.currentDriver);
        adcLicensePlatTextEdit.setText(config.currentPlate);
    }
}
