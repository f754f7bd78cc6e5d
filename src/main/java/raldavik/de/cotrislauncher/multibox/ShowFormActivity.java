/*
 * Displays one form from the shared config, lets the user fill it, saves it locally and sends it
 * to the server as JSON. onCreate reads app-config flags and builds the layout, then prefills
 * fields from the TomTom order and driver, from CSV extra-data rows or from the navigation
 * address. The grid itself is initialized only after its first layout pass. Sending runs
 * sendButton, getPosition on a worker thread, prepareForm on the UI thread, and a second worker
 * that validates, builds JSON, auto-saves, calls sendForm, resets the form and calls onClose. A
 * Handler auto-saves a changed form every 60 seconds and is stopped on back, background, home
 * button and destroy.
 */
package raldavik.de.cotrislauncher.multibox;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.damage.util.TutorialElement;
import raldavik.de.cotrislauncher.multibox.forms.Form;
import raldavik.de.cotrislauncher.multibox.forms.FormContainer;
import raldavik.de.cotrislauncher.multibox.forms.NormalGrid;
import raldavik.de.cotrislauncher.multibox.forms.elements.BarcodeListener;
import raldavik.de.cotrislauncher.multibox.forms.elements.FormElement;
import raldavik.de.cotrislauncher.multibox.forms.elements.FormElementBarcode;
import raldavik.de.cotrislauncher.multibox.forms.elements.FormElementCSVField;
import raldavik.de.cotrislauncher.multibox.forms.elements.FormElementPhotoBox;
import raldavik.de.cotrislauncher.multibox.forms.elements.FormElementTable;
import raldavik.de.cotrislauncher.multibox.forms.elements.FormElementTextBox;
import raldavik.de.cotrislauncher.multibox.forms.elements.FormElementTomTom;
import raldavik.de.cotrislauncher.multibox.forms.elements.FormElementTomTomTypes;
import raldavik.de.cotrislauncher.multibox.forms.elements.FormElementTypes;
import raldavik.de.cotrislauncher.multibox.forms.elements.ParamObject;
import raldavik.de.cotrislauncher.multibox.util.ExtraDataContainer;
import raldavik.de.cotrislauncher.multibox.util.ExtraDataContainerAll;
import raldavik.de.cotrislauncher.multibox.util.MultiboxConfiguration;
import raldavik.de.cotrislauncher.multibox.util.MultiboxStandardActivity;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.LocationHelper;
import raldavik.de.cotrislauncher.util.LocationResultListener;
import raldavik.de.cotrislauncher.util.Logger;
import raldavik.de.cotrislauncher.util.TutorialProgressListener;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterfaceCheckBox;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form screen; the form model lives in config.currentForm, so field values outlive this activity
 * instance and are shared with the other Multibox screens.
 */
public class ShowFormActivity extends MultiboxStandardActivity implements View.OnClickListener, BarcodeListener {
    private static final String TAG = "ShowFormActivity";
    /**
     * Renders config.currentForm.elements; its init runs once, inside the first global-layout
     * callback registered in onCreate.
     */
    NormalGrid visualGrid;
    protected TextView titleView;
    protected Button sfResetButton;
    /**
     * Scroll container from the layout that receives visualGrid as its child.
     */
    @SuppressWarnings("FieldCanBeLocal") ScrollView mainView;

    /**
     * Read from config in onCreate. When true, loadAppConfigs forces saveData and doNotClose to
     * false, the sent order number comes from ordermanagementOrdernr, and onBackPressed skips the
     * save dialog.
     */
    protected boolean fromOrdermanagement;
    protected String ordermanagementOrdernr;

    /**
     * Set to true by the complaint button path and back to false at the start of prepareForm.
     */
    protected boolean complaint = false;

    /**
     * Starts from the app-config flag multibox_show_message. checkFilledFields clears it as soon
     * as any element of type 4 or 5 is filled; while it stays true, sending is refused with a
     * toast.
     */
    protected boolean doShowMessage = false;

    Button sendButton;
    Button saveButton;
    CheckBox sfCopyEmailCheckBox;
    Button sfCopyEmailOptionsButton;
    protected Button sfComplaintButton;

    /**
     * True when the app config's multibox_reset_data is false. It decides whether the save and
     * reset buttons show, whether saveForm writes anything, and which back action onCreate
     * installs.
     */
    protected boolean saveData;

    /**
     * When true, a send first asks for a device location and writes latitude and longitude into
     * the form.
     */
    private boolean setPosition = true;

    /**
     * Comes from app config and is loaded only outside order management. Barcode boxes report to
     * this activity only when it is non-empty and not "0".
     */
    private String qrCodeSeparator;
    /**
     * Column names parsed from multibox_check_columns, handed to table elements of the form named
     * "Artikelliste".
     */
    private String[] checkColumns;

    /**
     * Read from the intent extra "from_navigation". It triggers address prefilling and is passed
     * on whenever SelectFormActivity is reopened.
     */
    protected boolean fromNavigation = false;

    /**
     * True from the start of the first-run tutorial until it reports a step above 0; send and
     * complaint clicks are ignored in the meantime.
     */
    boolean isTutorialMode;

    /**
     * When true, a successful send keeps this screen open, keeps the saved copy and does not reset
     * the current form.
     */
    private boolean doNotClose = false;

    /**
     * Stay 0.0 until a location fix succeeds, so a failed lookup is sent as "0.0".
     */
    double longitude = 0.0;
    double latitude = 0.0;

    /**
     * Passed to photo boxes in setFieldParams; rotatePhoto only reaches them when
     * disableDownScaling is also true.
     */
    private boolean disableDownScaling = false;
    private boolean rotatePhoto = false;

    /**
     * When true, every barcode box gets a ParamObject with showTrashButton set.
     */
    private boolean showTrashButton = false;

    private boolean fromGlobalMain = false;

    /**
     * Interval in milliseconds between auto-save checks, 60000 ms being one minute.
     */
    private static final long SAVING_HANDLER_DELAY = 60000;
    /**
     * Runs runnableSaving on handlerLooper; it is created before any early return in onCreate.
     */
    private Handler savingHandler;
    private Runnable runnableSaving;
    /**
     * Set by onBackPressed; the pending auto-save run then cancels itself instead of rescheduling.
     */
    private boolean isFinished;
    /**
     * Tells the signature dialog path whether to close after saving (back) or only confirm the
     * save (save button).
     */
    boolean backPressed = false;
    /**
     * True only for the duration of autoSaveForm, which makes saveForm skip the signature dialog
     * and the success message.
     */
    private boolean autoSaving;

    /**
     * Points every photo box at this instance on each resume, because the elements sit in the
     * shared config and their callbacks must reach the activity now showing them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A form may be missing, for example when onCreate finished early; then there is nothing
        // to attach.
        if (config.currentForm == null || config.currentForm.elements == null) {
            return;
        }
        for (FormElement element : config.currentForm.elements) {
            if (element.getType() == FormElementTypes.PHOTOBOX) {
                ((FormElementPhotoBox) element).setParent(ShowFormActivity.this);
            }
        }
    }

    /**
     * Marks the app inactive in the shared config before the superclass handles the stop.
     */
    @Override
    public void onStop() {
        config.appActive = false;
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Setup order matters: flags come before the layout, the layout before the view lookups, and
     * prefilling before the deferred grid init.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hideTitleBar();
        super.onCreate(savedInstanceState);
        // Created first, so the auto-save handler exists even if onCreate returns early and
        // onDestroy later calls finishSavingHandler.
        initializeHandler();
        getExtras();
        // Stops when the superclass blocked creation or the activity is already finishing.
        if (blockOnCreate || isFinishing()) {
            return;
        }
        // The chosen CSV row survives only when extendedForm was set, which is the case when
        // onActivityResult restarted this screen through doFinish. extendedForm is then cleared,
        // so the row is kept for this one creation only.
        if (config.extendedForm == null) {
            config.extraDataRow = null;
        }
        config.extendedForm = null;
        fromOrdermanagement = config.loadFromOrderManagement();
        ordermanagementOrdernr = config.loadOrderManagementNumber();
        // Must run before the layout is built, because saveData decides below whether the reset
        // and save buttons stay visible.
        loadAppConfigs();
        // The TomTom variant uses its own layout; both layouts must contain every view id looked
        // up below.
        if (sconfig.isTomTom()) {
            setContentView(R.layout.multibox_activity_show_form_ttt);
        } else {
            setContentView(R.layout.multibox_activity_show_form);
        }
        mainView = findViewById(R.id.sfMainScrollView);
        sendButton = findViewById(R.id.sfSendButton);
        saveButton = findViewById(R.id.sfSaveButton);
        titleView = findViewById(R.id.sfFormTitleTextView);
        sfCopyEmailCheckBox = findViewById(R.id.sfCopyEmailCheckBox);
        sfCopyEmailOptionsButton = findViewById(R.id.sfCopyEmailOptionsButton);
        sfResetButton = findViewById(R.id.sfResetButton);
        sfComplaintButton = findViewById(R.id.sfComplaintButton);
        // Without local saving there is nothing to save or reset, so both buttons are hidden.
        if (!saveData) {
            sfResetButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        } else {
            sfResetButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            sfResetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performResetButtonClick();
                }
            });
        }
        // The complaint button is hidden here, though its click listener is still attached further
        // down.
        sfComplaintButton.setVisibility(View.GONE);
        titleView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_reorder), null, null, null);
        sfCopyEmailOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShowFormActivity.this, EmailReceiverActivity.class);
                // Request code 4 is not handled in onActivityResult, so the receivers are read
                // again from storage when the form is sent.
                startActivityForResult(intent, 4);
            }
        });

        // The grid is created before the null check, but it only gets elements when a current form
        // exists.
        visualGrid = new NormalGrid(getBaseContext());
        // All later steps dereference currentForm, so a missing form ends the screen at once.
        if (config.currentForm == null) {
            finish();
            return;
        }
        visualGrid.elements = config.currentForm.elements;
        // Starts at 15 and grows to the widest right edge; an element at rasterPositionX 10 with
        // rasterScaleX 8 raises it to 18.
        int maxRaster = 15;
        for (FormElement element : visualGrid.elements) {
            maxRaster = Math.max(element.rasterPositionX + element.rasterScaleX, maxRaster);
        }

        titleView.setText(config.currentForm.name);
        mainView.addView(visualGrid);
        // Without saveData, closing needs a confirmation that ends in onDialogClose; with
        // saveData, back leads to SelectFormActivity.
        if (!saveData) {
            confirmClose = true;
        } else {
            setBackAction(new Intent(this, SelectFormActivity.class));
        }

        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        visualGrid.setLayoutParams(params2);

        sendButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        sendButton.setOnClickListener(this);

        // doNotFillForm asks for an empty form, so values are reset instead of prefilled; the flag
        // is cleared at the end of onCreate so it affects one creation only.
        if (!config.doNotFillForm) {
            loadTomTomData();
        } else {
            resetValues();
        }
        saveButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        saveButton.setOnClickListener(this);
        // Complaint send works like prepareForm, but without a location, without auto-saving and
        // always resetting the current form.
        sfComplaintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isTutorialMode) {
                    return;
                }
                complaint = true;
                sfComplaintButton.setEnabled(false);
                saveButton.setEnabled(false);
                // Overlay and disabled buttons block a second send while the worker thread runs;
                // checkFilledFields enables them again when validation fails.
                toggleLoadingOverlay(true);
                toggleLoadingOverlayOutput(getString(R.string.transmit_data_title));
                // Runs on a worker thread; every view change inside is posted with runOnUiThread.
                Runnable data = new Runnable() {
                    @Override
                    public void run() {
                        final Form form = config.currentForm;
                        // Copy receivers are loaded from storage into config.emailReceivers only
                        // when the checkbox is ticked; otherwise the form is sent with an empty
                        // list.
                        if (sfCopyEmailCheckBox.isChecked()) {
                            MultiboxConfiguration.loadEmailReceivers(getApplicationContext(), config.emailReceivers);
                            form.receivers = config.emailReceivers;
                        } else {
                            form.receivers = new ArrayList<>();
                        }
                        if (!checkFilledFields(form)) {
                            return;
                        }
                        // The hook may return a different form, and ordernr and csv_fields are
                        // written onto that form.
                        final Form currentForm = beforeGeneratingJSON();
                        if (fromOrdermanagement) {
                            currentForm.ordernr = ordermanagementOrdernr != null ? ordermanagementOrdernr : "";
                        } else {
                            currentForm.ordernr = config.currentOrder != null ? config.currentOrder.number : "";
                        }
                        JSONObject jobj = null;
                        try {
                            // The chosen CSV row, which may be null, travels with the form JSON.
                            currentForm.csv_fields = config.extraDataRow;
                            jobj = currentForm.toJson();
                        } catch (JSONException e) {
                            Logger.getInstance().log(e);
                            return;
                        }
                        if (jobj == null) {
                            Logger.getInstance().log(new Exception());
                            return;
                        }
                        sendForm(jobj);

                        // The JSON was built above, so resetting the form does not change the data
                        // being sent.
                        config.resetCurrentForm();
                        Configuration.getInstance().currentPhotoList = new ArrayList<>();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toggleLoadingOverlay(false);
                                config.appActive = false;
                                onClose();
                            }
                        });
                    }
                };
                new Thread(data).start();
            }
        });
        config.doNotFillForm = false;

        // Grid init needs measured views, so it waits for the first layout pass. The listener
        // removes itself at once, so init and performButtonClick run only once.
        visualGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                visualGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (isFinishing()) {
                    return;
                }
                visualGrid.init(ShowFormActivity.this, sconfig.isTomTom());
                performButtonClick();
            }
        });
        // Address prefilling, element parameters, the tutorial and the auto-save timer run after
        // all views exist.
        checkFieldsForNavigation();
        setFieldParams();
        showTutorial();
        startSavingHandler();
    }

    /**
     * Reads the app config. In order management, saving and staying open are forced off and the
     * scaling, rotation and separator settings are not read, so they keep their defaults.
     */
    private void loadAppConfigs() {
        if (sconfig.appConfig != null) {
            if (fromOrdermanagement) {
                saveData = false;
                doNotClose = false;
            } else {
                // Example: multibox_reset_data true gives saveData false, so the form is never
                // saved locally.
                saveData = !sconfig.appConfig.getBoolean("multibox_reset_data");
                if (saveData) {
                    Util.writeLog(Util.LOG_TYPE.INFO, "Multibox", "saveData is true");
                } else {
                    Util.writeLog(Util.LOG_TYPE.INFO, "Multibox", "saveData is false");
                }
                doNotClose = sconfig.appConfig.getBoolean("do_not_close_multibox");
                disableDownScaling = sconfig.appConfig.getBoolean("disable_down_scaling");
                rotatePhoto = sconfig.appConfig.getBoolean("rotate_photo");
                qrCodeSeparator = sconfig.appConfig.getString("multibox_qr_code_separator");
            }
            showTrashButton = sconfig.appConfig.getBoolean("multibox_show_trash_button");
            doShowMessage = sconfig.appConfig.getBoolean("multibox_show_message");
            // Defaults to "" when the key is absent, which skips column parsing.
            String columns = sconfig.appConfig.getString("multibox_check_columns", "");
            if (!columns.equals("")) {
                // Brackets are stripped and commas split, so "[A,B]" becomes {"A", "B"}; spaces
                // are kept, so "[A, B]" gives "A" and " B".
                checkColumns = columns.replace("[", "").replace("]", "").split(",");
                setTableCheckColumns();
            }
        } else {
            Util.writeLog(Util.LOG_TYPE.INFO, "Multibox", "config.appConfig is null");
        }
    }

    /**
     * Any failure reading the intent extras is logged, and fromNavigation then stays false.
     */
    private void getExtras() {
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                fromNavigation = extras.getBoolean("from_navigation");
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "ShowFormActivity", e.getMessage());
        }
    }

    /**
     * Called from worker threads. It returns false when sending must stop, and in that case posts
     * UI work that hides the overlay and enables the buttons again.
     */
    protected boolean checkFilledFields(final Form form) {
        for (FormElement element : form.elements) {
            // One filled element of type 4 or 5 clears doShowMessage for the rest of this
            // activity's life, so later sends skip this check.
            if ((element.type == 4 || element.type == 5) && element.isFilled()) {
                doShowMessage = false;
                break;
            }
        }
        if (doShowMessage) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toggleLoadingOverlay(false);
                    sendButton.setEnabled(true);
                    saveButton.setEnabled(true);
                    sfComplaintButton.setEnabled(true);
                    Toast.makeText(ShowFormActivity.this, getString(R.string.layer_please_fill_field), Toast.LENGTH_LONG).show();
                }
            });
            return false;
        }
        // Elements whose filled field is set must report isFilled(). Only the first one that fails
        // is marked and named in a dialog.
        for (final FormElement e : form.elements) {
            if (e.filled) {
                if (!e.isFilled()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // element e is final so the posted runnable can mark and name that
                            // exact field.
                            visualGrid.markField(e);
                            toggleLoadingOverlay(false);
                            sendButton.setEnabled(true);
                            saveButton.setEnabled(true);
                            sfComplaintButton.setEnabled(true);
                            showMsgDlgFillField(e);
                        }
                    });
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Called on the UI thread after a send. With doNotClose the user stays on the form; otherwise
     * the next screen opens after a delay.
     */
    public void onClose() {
        if (doNotClose) {
            saveButton.setEnabled(true);
            sendButton.setEnabled(true);
            showMessage(this, getString(R.string.data_saved), R.drawable.ic_success, 2000);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The 1500 ms delay lets the data_saved message show before the activity
                    // finishes.
                    titleView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent;
                            // A pending order-management intent takes priority and gets
                            // set_next_state; otherwise the form list opens with the navigation
                            // flag.
                            if (config.orderManagementIntent == null) {
                                intent = new Intent(ShowFormActivity.this, SelectFormActivity.class);
                                intent.putExtra("from_navigation", fromNavigation);
                            } else {
                                intent = config.orderManagementIntent;
                                intent.putExtra("set_next_state", true);
                            }
                            startActivity(intent);
                            // Cleared after use so the intent is started only once.
                            config.orderManagementIntent = null;
                            finishSavingHandler();
                            finish();
                        }
                    }, 1500);
                    showMessage(ShowFormActivity.this, getString(R.string.data_saved));
                }
            });
        }
    }

    /**
     * Shown once. The watched flag is set before the guide starts, so even an interrupted tutorial
     * does not run again.
     */
    public void showTutorial() {
        if (!tutorialWatched()) {
            isTutorialMode = true;
            setTutorialWatched(true);
            generateTourGuide(new TutorialProgressListener() {
                                  @Override
                                  public void onProgress(int step) {
                                      if (step > 0) {
                                          isTutorialMode = false;
                                      }
                                  }
                              },
                    new TutorialElement(getString(R.string.email_copy_title), getString(R.string.email_copy_add_receiver), sfCopyEmailOptionsButton),
                    new TutorialElement(getString(R.string.save_form_title), getString(R.string.save_form), sendButton));
        }
    }

    /**
     * Sends the JSON as a single "data=<json>" parameter through the asynchronous SEND_FORM
     * operation.
     */
    protected void sendForm(JSONObject data) {
        final String[] params = new String[1];
        String param = "data=" + data.toString();
        params[0] = param;
        boolean async = true;
        config.networkExecute(MultiboxConfiguration.Operations.SEND_FORM, params, async, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation op, boolean succeed, JSONObject response) {
                if (!succeed) {
                    Toast.makeText(ShowFormActivity.this, "Senden fehlgeschlagen!", Toast.LENGTH_LONG).show();
                } else {
                    // The stored draft is removed only when the screen closes after sending; with
                    // doNotClose it stays for further edits.
                    if (!doNotClose) {
                        config.deleteSavedCurrentForm();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Form definitions are reloaded after each successful send, on the UI
                            // thread because loadForms touches the overlay.
                            loadForms();
                        }
                    });
                }
            }
        }, true);
    }

    /**
     * Hook for subclasses to substitute the form being sent. The default returns
     * config.currentForm itself, so the writes to ordernr and location land on the shared form.
     */
    public Form beforeGeneratingJSON() {
        return config.currentForm;
    }

    /**
     * Handles barcode (49374), CSV row selection (2) and photo (3) results; alreadyShown is
     * cleared first for every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        config.alreadyShown = false;
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 49374 && resultCode == RESULT_OK) {
            if (config.currentBarCodeBox != null && data != null) {
                // Each scan is appended with a trailing newline, so a box holding "A\n" becomes
                // "A\nB\n" after scanning "B".
                config.currentBarCodeBox.value += data.getStringExtra("SCAN_RESULT") + "\n";
                config.currentBarCodeBox.updateValue();
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // With an extended form pending, the screen restarts through doFinish, and onCreate
            // then keeps config.extraDataRow for that one creation.
            if (config.extendedForm != null) {
                config.alreadyShown = true;
                doFinish();
                return;
            }
            // Applies the CSV row picked in SelectExtraFieldActivity, then pushes all values into
            // the views.
            loadCSVFields(null);
            reloadValues();
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            if (config.currentPhotoElement != null) {
                config.currentPhotoElement.setParent(this);
                // The photo box takes over the shared photo list from Configuration and redraws.
                config.currentPhotoElement.photos = Configuration.getInstance().currentPhotoList;
                config.currentPhotoElement.updateValue();
            }
        }
    }

    /**
     * Ends the screen when the close confirmation is done and opens the form list with the
     * navigation flag.
     */
    @Override
    protected void onDialogClose() {
        if (isFinishing()) {
            return;
        }
        if (config.currentForm == null) {
            finish();
            return;
        }
        // Forces landscape before leaving this screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        finish();
        // Without local saving, the form's values are discarded on close.
        if (!saveData) {
            config.resetCurrentForm();
            autoSaveForm();
        }
        Intent intent = new Intent(this, SelectFormActivity.class);
        intent.putExtra("from_navigation", fromNavigation);
        startActivity(intent);
    }

    /**
     * Prefills TomTom fields. Order fields and CSV data are loaded through the order lookups;
     * driver fields are loaded asynchronously from the SDK.
     */
    public void loadTomTomData() {
        Form currentForm = config.currentForm;
        final List<FormElementTomTom> orderFieldList = new ArrayList<>();
        final List<FormElementTomTom> driverFieldList = new ArrayList<>();

        for (FormElement e : currentForm.elements) {
            if (e.getType() == FormElementTypes.TOMTOMFIELD) {
                FormElementTomTom evt = (FormElementTomTom) e;
                // Relies on the enum order: every data type up to and including ORDER_TEXT counts
                // as an order field, and everything after it as a driver field.
                if (evt.dataType <= FormElementTomTomTypes.ORDER_TEXT.ordinal()) {
                    orderFieldList.add(evt);
                } else {
                    driverFieldList.add(evt);
                }
            }
        }
        // The order branch runs only when the form has order fields, or when it has CSV fields and
        // extra data is present.
        if (orderFieldList.size() > 0 || (currentForm.hasCSVField && config.extraDataContainerAll.extraDataContainers != null &&
                config.extraDataContainerAll.extraDataContainers.size() > 0)) {
            Logger.getInstance().log("Last order: " + (config.lastOrder == null ? "null" : config.lastOrder.number), Logger.LogLevel.NORMAL);
            Logger.getInstance().log("Current order: " + (config.currentOrder != null ? config.currentOrder.number : "null"), Logger.LogLevel.NORMAL);
            // A lastEvent of 18 is consumed here (set to -1), so this branch runs once per such
            // event.
            if (config.lastEvent == 18) {
                config.lastEvent = -1;
                Logger.getInstance().log("Last event finished, start last order", Logger.LogLevel.NORMAL);
                if (fromOrdermanagement) {
                    // In order management without order fields, only the CSV rows are needed, so
                    // the SDK is not queried and extraOrderNumber is cleared first.
                    if (orderFieldList.size() == 0) {
                        config.extraOrderNumber = null;
                        loadOrderFields(config.currentOrder, orderFieldList);
                    } else {
                        loadTomTomData(orderFieldList);
                    }
                } else {
                    // Outside order management this branch does not ask the SDK. It falls back
                    // from currentOrder to lastOrder, and loads nothing when both are null.
                    if (config.currentOrder != null) {
                        loadOrderFields(config.currentOrder, orderFieldList);
                    } else if (config.lastOrder != null) {
                        loadOrderFields(config.lastOrder, orderFieldList);
                    }
                }
            } else {
                if (fromOrdermanagement) {
                    if (orderFieldList.size() == 0) {
                        config.extraOrderNumber = null;
                        loadOrderFields(config.currentOrder, orderFieldList);
                    } else {
                        loadTomTomData(orderFieldList);
                    }
                } else {
                    loadTomTomData(orderFieldList);
                }
            }
        }
        try {
            // Driver lookup runs only when the form has driver fields and the SDK helper exists.
            if (driverFieldList.size() > 0) {
                if (Configuration.getInstance().sdkHelper != null) {
                    Configuration.getInstance().sdkHelper.getCurrentDriver(new TomTomSDKHelper.DriverTaskResultListener() {
                        @Override
                        public void onResult(final Driver driver) {
                            if (driver == null) {
                                return;
                            }
                            for (FormElementTomTom e : driverFieldList) {
                                // DRIVER_NAME gets the name; any other driver type gets the
                                // numeric id as text, for example id 42 becomes "42".
                                if (e.dataType == FormElementTomTomTypes.DRIVER_NAME.ordinal()) {
                                    e.value = driver.name;
                                } else {
                                    e.value = "" + driver.id;
                                }
                            }
                            // The callback may arrive off the UI thread, so the view refresh is
                            // posted.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    reloadValues();
                                }
                            });
                        }
                    }, null);
                }
            }
        } catch (NullPointerException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Asks the SDK for the current order, shows a loading overlay meanwhile, and then fills the
     * order fields.
     */
    private void loadTomTomData(final List<FormElementTomTom> orderFieldList) {
        try {
            toggleLoadingOverlay(true);
            toggleLoadingOverlayOutput(getString(R.string.loading_order_values));
            if (Configuration.getInstance().sdkHelper != null) {
                Configuration.getInstance().sdkHelper.getCurrentOrder(new TomTomSDKHelper.OrderTaskResultListener() {
                    @Override
                    public void onResult(final Order order) {
                        toggleLoadingOverlay(false);
                        config.extraOrderNumber = null;
                        // With no active order, lastOrder takes the previous currentOrder, and
                        // currentOrder keeps its old value for the fields below.
                        if (order == null) {
                            config.lastOrder = config.currentOrder;
                            if (config.lastOrder == null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The no-fields toast appears only when there was no
                                        // earlier order and webfleet is activated.
                                        if (Configuration.getInstance().sdkHelper.webfleetActivated) {
                                            Toast.makeText(ShowFormActivity.this, getString(R.string.no_tomtom_fields), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        } else {
                            Logger.getInstance().log("Getting order result: " + order.number, Logger.LogLevel.NORMAL);
                            config.currentOrder = order;
                        }
                        loadOrderFields(config.currentOrder, orderFieldList);
                    }
                });
            } else {
                // Without the SDK helper, the last known order fills the fields, and that order
                // may be null.
                loadOrderFields(config.currentOrder, orderFieldList);
            }
        } catch (NullPointerException e) {
            toggleLoadingOverlay(false);
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * May be called from any thread. CSV rows for the order number are loaded first, then order
     * fields are filled by data type, and the view refresh is posted to the UI thread.
     */
    public void loadOrderFields(final Order order, List<FormElementTomTom> orderFieldList) {
        Logger.getInstance().log("Displaying infos for '" + (order == null ? "null" : order.number) + "'", Logger.LogLevel.NORMAL);
        // A null order passes null, which lets loadCSVFields open the row selection instead.
        loadCSVFields(order == null ? null : order.number);

        if (order != null) {
            // Driver data types match none of the branches and are left untouched.
            for (FormElementTomTom e : orderFieldList) {
                if (e.dataType == FormElementTomTomTypes.ORDER_NUMBER.ordinal()) {
                    e.value = order.number;
                } else if (e.dataType == FormElementTomTomTypes.ORDER_ADDRESS.ordinal()) {
                    e.value = order.destinationDescription;
                } else if (e.dataType == FormElementTomTomTypes.ORDER_TYPE.ordinal()) {
                    e.value = order.type.name();
                } else if (e.dataType == FormElementTomTomTypes.ORDER_DATE.ordinal()) {
                    e.value = Util.tomtomDateToString(order.plannedArrival);
                } else if (e.dataType == FormElementTomTomTypes.ORDER_STATE.ordinal()) {
                    e.value = Util.tomtomStateToString(order.orderState);
                } else if (e.dataType == FormElementTomTomTypes.ORDER_TEXT.ordinal()) {
                    e.value = order.description;
                }
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadValues();
            }
        });
    }

    /**
     * Collects, across every container, the rows whose column at index equals ordernr; the list is
     * empty when none match.
     */
    public ArrayList<String[]> filter2(int index, String ordernr) {
        ArrayList<String[]> list = new ArrayList<>();
        for(ExtraDataContainer container: config.extraDataContainerAll.extraDataContainers){
            for(String[] row: container.values){
                if(row[index].equals(ordernr)){
                    list.add(row);
                }
            }
        }
        return list;
    }

    /**
     * Chooses config.extraDataRow for an order-management order: a single candidate row across all
     * containers wins, otherwise the last row whose first column equals ordernr.
     */
    public void get_data_ordermanagement(String ordernr) {
        if (config.extraDataContainerAll.extraDataContainers.size() == 0) {
            return;
        }
        ArrayList<String[]> ordernr_list = new ArrayList<>();
        ArrayList<String[]> temp_list = new ArrayList<>();

        for (ExtraDataContainer container : config.extraDataContainerAll.extraDataContainers) {
            // The list is reused per container; addAll below copies the row references, so
            // clearing it does not affect ordernr_list.
            temp_list.clear();
            String[] primaryFields = container.primaryField;
            int[] indexes = new int[primaryFields.length];
            int index = 0;
            for (String f : primaryFields) {
                indexes[index] = container.getHeaderIndex(f);
                if (f.equals("Auftragsnummer")) {
                    // With no order number set or no matching header, the whole container is a
                    // candidate.
                    if (config.extraOrderNumber == null || indexes[index] < 0) {
                        temp_list.addAll(container.values);
                    } else {
                        // Only the rows of this container are checked against the index.
                        for (String[] row : container.values) {
                            if (row[indexes[index]].equals(config.extraOrderNumber)) {
                                temp_list.add(row);
                            }
                        }
                    }
                }
                index++;
            }
            // A container with no match, or without the order-number primary field, contributes
            // all its rows. Example: container X keeps 1 matching row and container Y adds its 2
            // rows, giving 3 candidates.
            if(temp_list.size()==0){
                temp_list.addAll(container.values);
            }
            ordernr_list.addAll(temp_list);
        }
        // Exactly one candidate is taken directly; a later first-column match below can still
        // replace it.
        if(ordernr_list.size()==1){
            config.extraDataRow = ordernr_list.get(0);
        }
        for(String[] item: ordernr_list){
            String ordernumber = item[0];
            if (ordernumber != null) {
                if (ordernumber.equals(ordernr)) {
                    config.extraDataRow = item;
                }
            }
        }
    }

    /**
     * Fills CSV fields from the extra data. It applies an already chosen row, opens
     * SelectExtraFieldActivity (request 2) to pick one, or looks it up by order number.
     */
    public void loadCSVFields(String ordernumber) {
        // In order management, get_data_ordermanagement may already choose config.extraDataRow
        // before the loop uses it.
        if (fromOrdermanagement) {
            if (!ordermanagementOrdernr.equals("")) {
                get_data_ordermanagement(ordermanagementOrdernr);
            }

        }
        // A null order number leaves the previously stored extraOrderNumber in place.
        if (ordernumber != null) {
            config.extraOrderNumber = ordernumber;
        }
        Form currentForm = config.currentForm;

        for (ExtraDataContainer container : config.extraDataContainerAll.extraDataContainers) {
            // Containers are skipped when the form has no CSV fields or when they lack a primary
            // field or rows.
            if (!currentForm.hasCSVField || container.primaryField == null || container.values == null || container.values.size() == 0) {
                continue;
            }
            // A chosen row is applied to every qualifying container by header name.
            if (config.extraDataRow != null) {
                connectToFields(config.extraDataRow, container);
                continue;
            }
            // Without an order number the user must choose a row. alreadyShown keeps the picker
            // from opening twice, and the method stops until the result returns.
            if (ordernumber == null && !config.alreadyShown) {
                config.alreadyShown = true;
                Intent intent = new Intent(ShowFormActivity.this, SelectExtraFieldActivity.class);
                startActivityForResult(intent, 2);
                return;
            }
            if (container.primaryField[0].equals("Auftragsnummer")) {
                // A single order-number primary field lets the row be found directly, with no
                // picker.
                if (container.primaryField.length == 1) {
                    config.extraDataRow = container.findRow("Auftragsnummer", ordernumber);
                    if (config.extraDataRow != null) {
                        connectToFields(config.extraDataRow, container);
                    } else {
                        Logger.getInstance().log("No order found for order number '" + ordernumber + "'", Logger.LogLevel.NORMAL);
                    }
                    continue;
                }
                // With several primary fields, the order number is stored for the picker to filter
                // by.
                config.extraOrderNumber = ordernumber;
            }
            if (!config.alreadyShown) {
                Intent intent = new Intent(ShowFormActivity.this, SelectExtraFieldActivity.class);
                startActivityForResult(intent, 2);
            } else {
                reloadValues();
            }
            // The flag is cleared after the first container that needs a selection, and that
            // container ends the method.
            config.alreadyShown = false;
            return;
        }
    }

    /**
     * Copies row cells into CSV elements by matching each element's heading to a container header;
     * for example heading "City" at header index 2 gets row[2].
     */
    public void connectToFields(String[] row, ExtraDataContainer container) {
        for (FormElement e : config.currentForm.elements) {
            if (e.getType() == FormElementTypes.CSVFIELD) {
                int index = container.getHeaderIndex(e.heading);
                // Missing headers (-1) and rows shorter than the header leave the field unchanged.
                if (index >= 0 && index < row.length) {
                    ((FormElementCSVField) e).value = row[index];
                }
            }
        }
    }

    /**
     * Clears all element values and redraws; any exception is logged instead of stopping onCreate.
     */
    private void resetValues() {
        try {
            if (config.currentForm == null || config.currentForm.elements == null) {
                return;
            }
            for (FormElement element : config.currentForm.elements) {
                element.resetValue();
            }
            reloadValues();
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Pushes every element's value into its view. Callers running off the UI thread post it with
     * runOnUiThread.
     */
    private void reloadValues() {
        try {
            if (config.currentForm == null || config.currentForm.elements == null) {
                return;
            }
            for (FormElement element : config.currentForm.elements) {
                element.updateValue();
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Looks up the location on a new thread and then continues the send with prepareForm on the UI
     * thread.
     */
    private void getPosition() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Gives the worker thread a Looper, which Android requires before Handlers are
                // created on a thread.
                Looper.prepare();
                LocationHelper locationHelper = new LocationHelper(getBaseContext());
                locationHelper.getLocation(new LocationResultListener() {
                    @Override
                    public boolean tryOneTime() {
                        return true;
                    }

                    @Override
                    public void onResult(boolean success, Location location) {
                        // On failure the coordinates keep their previous values, and the send
                        // still goes ahead.
                        if (success) {
                            longitude = location.getLongitude();
                            latitude = location.getLatitude();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                prepareForm();
                            }
                        });
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Send goes through the location lookup, and prepareForm is reached only from its result. Save
     * stores the form locally.
     */
    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            if (isTutorialMode) {
                return;
            }
            if (setPosition) {
                getPosition();
            }
            logClickEvent("sendButton");
        }
        if (v == saveButton) {
            // backPressed is set to false so that the signature dialog path confirms the save
            // instead of closing the screen.
            backPressed = false;
            saveForm();
            logClickEvent("saveButton");
        }
    }

    /**
     * Validates, serializes and sends the current form on a worker thread. The buttons and overlay
     * prevent a second send, and onClose runs afterwards.
     */
    private void prepareForm() {
        complaint = false;
        sfComplaintButton.setEnabled(false);
        sendButton.setEnabled(false);
        saveButton.setEnabled(false);
        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.transmit_data_title));
        Runnable data = new Runnable() {
            @Override
            public void run() {
                final Form form = config.currentForm;
                if (sfCopyEmailCheckBox.isChecked()) {
                    MultiboxConfiguration.loadEmailReceivers(getApplicationContext(), config.emailReceivers);
                    form.receivers = config.emailReceivers;
                } else {
                    form.receivers = new ArrayList<>();
                }
                if (!checkFilledFields(form)) {
                    return;
                }
                final Form currentForm = beforeGeneratingJSON();
                if (fromOrdermanagement) {
                    currentForm.ordernr = ordermanagementOrdernr != null ? ordermanagementOrdernr : "";
                } else {
                    // The order number falls back from the current order to the last order and
                    // then to "". For example, no current order and a last order "1001" gives
                    // "1001".
                    currentForm.ordernr = config.currentOrder == null ? "" : config.currentOrder.number;
                    if (currentForm.ordernr.equals("")) {
                        currentForm.ordernr = config.lastOrder != null ? config.lastOrder.number : "";
                    }
                }
                if (setPosition) {
                    // Written as text, for example 52.5 becomes "52.5".
                    currentForm.latitude = Double.toString(latitude);
                    currentForm.longitude = Double.toString(longitude);
                }
                JSONObject jobj = null;
                try {
                    currentForm.csv_fields = config.extraDataRow;
                    jobj = currentForm.toJson();
                } catch (JSONException e) {
                    Logger.getInstance().log(e);
                    return;
                }
                if (jobj == null) {
                    Logger.getInstance().log(new Exception());
                    return;
                }
                if (!doNotClose) {
                    // This stores the filled form before sending, so it survives a failed send;
                    // saveForm does nothing when saveData is false.
                    autoSaveForm();
                }
                sendForm(jobj);

                // With doNotClose the filled form stays in place for further edits.
                if (!doNotClose) {
                    config.resetCurrentForm();
                }
                // The shared photo list is emptied so the next form starts without photos.
                Configuration.getInstance().currentPhotoList = new ArrayList<>();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toggleLoadingOverlay(false);
                        config.appActive = false;
                        onClose();
                    }
                });
            }
        };
        new Thread(data).start();
    }

    /**
     * Back ends auto-saving for good: isFinished stays true, and a later restart cancels itself on
     * its first run.
     */
    @Override
    public void onBackPressed() {
        config.alreadyShown = false;
        isFinished = true;
        finishSavingHandler();
        backPressed = true;
        // Changed forms outside order management go through the save dialog; otherwise the pending
        // order-management intent or the normal back handling runs.
        if (formWasChanged() && !fromOrdermanagement) {
            showMsgDlgSaveForm();
        } else {
            if (config.orderManagementIntent != null) {
                startActivity(config.orderManagementIntent);
                config.orderManagementIntent = null;
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Fills text boxes whose heading matches one of the localized address labels from the current
     * navigation address.
     */
    private void fillFieldsFromAddress() {
        if (sconfig.currentNavigationAddress == null) {
            return;
        }
        for (FormElement element : config.currentForm.elements) {
            if (element.getType() == FormElementTypes.TEXTBOX) {
                // Headings are compared with localized strings, so the match depends on the device
                // language.
                if (element.heading.equals(getString(R.string.hint_street))) {
                    ((FormElementTextBox) element).value = sconfig.currentNavigationAddress.street;
                } else if (element.heading.equals(getString(R.string.hint_zip)) || element.heading.equals(getString(R.string.zip_title))) {
                    ((FormElementTextBox) element).value = sconfig.currentNavigationAddress.zip;
                } else if (element.heading.equals(getString(R.string.hint_city))) {
                    ((FormElementTextBox) element).value = sconfig.currentNavigationAddress.city;
                } else if (element.heading.equals(getString(R.string.address))) {
                    ((FormElementTextBox) element).value = sconfig.currentNavigationAddress.street + ", "
                            + sconfig.currentNavigationAddress.zip + " " + sconfig.currentNavigationAddress.city;
                }
            }
        }
    }

    /**
     * Prefills the address only for screens opened from navigation. When no text box carries an
     * address heading, it warns that fields are missing.
     */
    private void checkFieldsForNavigation() {
        if (!fromNavigation) {
            return;
        }
        if (config.currentForm == null) {
            return;
        }
        for (FormElement element : config.currentForm.elements) {
            if (element.getType() == FormElementTypes.TEXTBOX) {
                if (element.heading.equals(getString(R.string.hint_street))
                        || element.heading.equals(getString(R.string.hint_zip))
                        || element.heading.equals(getString(R.string.zip_title))
                        || element.heading.equals(getString(R.string.hint_city))
                        || element.heading.equals(getString(R.string.address))) {
                    // One matching box is enough; fillFieldsFromAddress then fills every matching
                    // box.
                    fillFieldsFromAddress();
                    return;
                }
            }
        }
        setMessageDialogMissingFields();
    }

    /**
     * Informational dialog; any choice only dismisses it.
     */
    private void setMessageDialogMissingFields() {
        String title = getString(R.string.missing_fields_title);
        String message = getString(R.string.missing_fields_text);
        final MaterialDialog dialog = new MaterialDialog(ShowFormActivity.this, title, message);
        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean accepted) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Saves locally only when saveData is set. Manual saves of forms with photo or signature boxes
     * go through the signature dialog, which saves on its own.
     */
    private void saveForm() {
        if (!saveData) {
            return;
        }
        if (!autoSaving && hasSignatureOrPhotos()) {
            showMsgDlgSignature();
        } else {
            config.saveCurrentForm();
            if (!autoSaving) {
                showMessage(this, getString(R.string.data_saved), R.drawable.ic_success, 1000);
            } else {
                // Auto-saves stay silent except for a toast in debug mode.
                if (sconfig.debugMode) {
                    Toast.makeText(this, getString(R.string.data_saved), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * On accept it deletes the stored draft, resets every element, reloads the form from config
     * and restarts this screen; cancel only dismisses.
     */
    private void setMsgDlgReset() {
        String title = getString(R.string.reset_form_title);
        String message = getString(R.string.reset_form_text);
        final MaterialDialog dialog = new MaterialDialog(ShowFormActivity.this, title, message);
        dialog.setAccept(R.string.ok_title);
        dialog.setCancel(R.string.abort_title);
        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean accepted) {
                if (accepted) {
                    config.deleteSavedCurrentForm();
                    setOriginalValues();
                    config.reloadCurrentForm();
                    doFinish();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sends a click log through send-log. The text is "ShowFormActivity" joined with no space to
     * the event text and a timestamp, and an unknown context sends an empty message.
     */
    private void logClickEvent(String context) {
        String message = "";
        switch (context) {
            case "sendButton":
                message = "ShowFormActivity";
                message += "sendButton was clicked at ";
                message += sconfig.getCurrentTimeStamp();
                break;
            case "saveButton":
                message = "ShowFormActivity";
                message += "saveButton was clicked at ";
                message += sconfig.getCurrentTimeStamp();
                break;
            case "fillField":
                message = "ShowFormActivity";
                message += "msg dlg fill field was confirmed at ";
                message += sconfig.getCurrentTimeStamp();
                break;
        }
        String category = "forms_app";
        networkApi.execute("send-log", true, new String[]{"data=" + buildLogMessage(message)}, true, true, "", category, null);
    }

    /**
     * Wraps the message by plain concatenation, so "abc" becomes {"messages":"abc"}.
     */
    private String buildLogMessage(final String message) {
        return "{\"messages\":\"" + message + "\"}";
    }

    /**
     * Asks whether to keep changes before leaving. When the config says not to ask, it saves
     * silently and closes.
     */
    private void showMsgDlgSaveForm() {
        if (!config.showMessageForm()) {
            saveForm();
            // Forms with photo or signature boxes are reset and closed by showMsgDlgSignature
            // instead, because backPressed is true here.
            if (!hasSignatureOrPhotos()) {
                setOriginalValues();
            }
            closeForm();
            return;
        }
        String title = getString(R.string.save_changes_title);
        String message = getString(R.string.save_changes_text);
        final MaterialDialog dialog = new MaterialDialog(ShowFormActivity.this, title, message);
        dialog.setAccept(R.string.save_title);
        dialog.setCancel(R.string.reset_form_title);
        dialog.showCheckBox();
        dialog.setCheckBoxText(getString(R.string.save_changes_text_checkbox));
        dialog.setDialogInterfaceCheckBox(new MaterialDialogInterfaceCheckBox() {
            @Override
            public void onCheckBoxChoiceMade(boolean accepted, boolean checked) {
                // A ticked checkbox is stored through saveFormMessageShown, which controls later
                // showMessageForm checks.
                if (checked) {
                    config.saveFormMessageShown();
                }
                if (hasSignatureOrPhotos()) {
                    dialog.dismiss();
                }
                if (accepted) {   //save
                    saveForm();
                } else {    // don't save
                    config.deleteSavedCurrentForm();
                    setOriginalValues();
                    closeForm();
                }
                // Without photo or signature boxes, every choice ends by restoring values and
                // closing, including after a save.
                if (!hasSignatureOrPhotos()) {
                    setOriginalValues();
                    closeForm();
                }
            }
        });
        dialog.show();
    }

    /**
     * Calls the superclass back handling directly, so the save dialog in this class's
     * onBackPressed is not shown again.
     */
    private void closeForm() {
        if (config.orderManagementIntent != null) {
            startActivity(config.orderManagementIntent);
            config.orderManagementIntent = null;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reports whether any element was modified; a failure such as a missing form is logged and
     * counts as unchanged.
     */
    private boolean formWasChanged() {
        boolean changed = false;
        try {
            for (FormElement element : config.currentForm.elements) {
                if (element.wasModified()) {
                    changed = true;
                    break;
                }
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
        return changed;
    }

    /**
     * Calls reset on every element; a null form is skipped.
     */
    private void setOriginalValues() {
        if (config.currentForm == null) {
            return;
        }
        for (FormElement element : config.currentForm.elements) {
            element.reset();
        }
    }

    /**
     * Saves the form and then, after a back press, restores values and closes; after a save-button
     * click it only confirms. The dialog has no cancel button, so every choice saves.
     */
    private void showMsgDlgSignature() {
        if (!config.showMessageSignature()) {
            config.saveCurrentForm();
            if (backPressed) {
                setOriginalValues();
                closeForm();
            } else {
                showMessage(this, getString(R.string.data_saved), R.drawable.ic_success, 1000);
            }
            return;
        }
        String title = getString(R.string.save_changes_title);
        String message = getString(R.string.save_changes_text_signature);
        final MaterialDialog dialog = new MaterialDialog(ShowFormActivity.this, title, message);
        dialog.setAccept(R.string.ok_read_title);
        dialog.removeCancelButton();
        dialog.showCheckBox();
        dialog.setDialogInterfaceCheckBox(new MaterialDialogInterfaceCheckBox() {
            @Override
            public void onCheckBoxChoiceMade(boolean accepted, boolean checked) {
                if (checked) {
                    // A ticked checkbox is stored through saveMessageSignatureShown, which
                    // controls later showMessageSignature checks.
                    config.saveMessageSignatureShown();
                }
                config.saveCurrentForm();
                if (backPressed) {
                    setOriginalValues();
                    closeForm();
                } else {
                    showMessage(ShowFormActivity.this, getString(R.string.data_saved), R.drawable.ic_success, 1000);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Checks only whether photo or signature boxes exist in the form, not whether they hold data.
     */
    private boolean hasSignatureOrPhotos() {
        if (config.currentForm == null) {
            return false;
        }
        boolean hasSignatureOrPhotos = false;
        for (FormElement element : config.currentForm.elements) {
            if (element.type == FormElementTypes.PHOTOBOX.getValue() || element.type == FormElementTypes.SIGNATURE.getValue()) {
                hasSignatureOrPhotos = true;
                break;
            }
        }
        return hasSignatureOrPhotos;
    }

    /**
     * Auto-save runs on the looper provided by the superclass.
     */
    private void initializeHandler() {
        savingHandler = new Handler(handlerLooper);
    }

    /**
     * Schedules an auto-save check every 60 seconds. Pending runs are removed first, so at most
     * one copy is queued.
     */
    private void startSavingHandler() {
        if (savingHandler == null) {
            return;
        }
        finishSavingHandler();
        // Created once and reused, because removeCallbacks in finishSavingHandler only finds this
        // same instance.
        if (runnableSaving == null) {
            runnableSaving = new Runnable() {
                @Override
                public void run() {
                    Util.writeLog(Util.LOG_TYPE.INFO, "handler", "startSavingHandler do stuff");
                    if (sconfig.debugMode) {
                        Toast.makeText(ShowFormActivity.this, "startSavingHandler do stuff", Toast.LENGTH_LONG).show();
                    }
                    // After back was pressed, the run stops the cycle instead of saving.
                    if (isFinished) {
                        finishSavingHandler();
                        return;
                    }
                    if (formWasChanged()) {
                        Util.writeLog(Util.LOG_TYPE.INFO, "handler", "startSavingHandler -> saveForm");
                        if (sconfig.debugMode) {
                            Toast.makeText(ShowFormActivity.this, "startSavingHandler -> saveForm", Toast.LENGTH_LONG).show();
                        }
                        autoSaveForm();
                    }

                    // Reschedules itself, so checks fall at 60 s, 120 s and so on until removed.
                    if (savingHandler != null) {
                        savingHandler.postDelayed(this, SAVING_HANDLER_DELAY);
                    } else {
                        finishSavingHandler();
                    }
                }
            };
        }
        Util.writeLog(Util.LOG_TYPE.INFO, "handler", "startSavingHandler");
        if (sconfig.debugMode) {
            Toast.makeText(this, "startSavingHandler", Toast.LENGTH_LONG).show();
        }
        try {
            if (savingHandler != null) {
                savingHandler.postDelayed(runnableSaving, SAVING_HANDLER_DELAY);
            } else {
                finishSavingHandler();
            }
        } catch (IllegalStateException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Removes the queued auto-save run; exceptions are logged, so callers in lifecycle methods can
     * always call it.
     */
    private void finishSavingHandler() {
        if (savingHandler == null) {
            return;
        }
        try {
            Util.writeLog(Util.LOG_TYPE.INFO, "handler", "finishSavingHandler");
            if (sconfig.debugMode) {
                Toast.makeText(this, "finishSavingHandler", Toast.LENGTH_LONG).show();
            }
            savingHandler.removeCallbacks(runnableSaving);
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Stops auto-saving before destruction so the runnable does not run against a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        finishSavingHandler();
        super.onDestroy();
    }

    /**
     * Pauses auto-saving while the app is in the background.
     */
    @Override
    protected void handleBackgrounded() {
        super.handleBackgrounded();
        finishSavingHandler();
    }

    /**
     * Restarts the cycle, so the first check comes a full 60 seconds after returning to the
     * foreground.
     */
    @Override
    protected void handleForegrounded() {
        super.handleForegrounded();
        startSavingHandler();
    }

    /**
     * Stops auto-saving before the superclass handles the home button.
     */
    @Override
    protected void doHomeButtonClick() {
        finishSavingHandler();
        super.doHomeButtonClick();
    }

    /**
     * Wraps saveForm so it runs silently and without the signature dialog; the flag is set only
     * for this call.
     */
    private void autoSaveForm() {
        autoSaving = true;
        saveForm();
        autoSaving = false;
    }

    /**
     * Names the first missing required field in a dialog by replacing "%1" in the text with the
     * element heading; confirming it is logged.
     */
    private void showMsgDlgFillField(final FormElement element) {
        String title = getString(R.string.attention);
        String message = getString(R.string.please_fill_field_text);
        message = message.replace("%1", element.heading);
        final MaterialDialog dialog = new MaterialDialog(ShowFormActivity.this, title, message);
        dialog.setAccept(getString(R.string.confirm_title));
        dialog.removeCancelButton();
        dialog.setAcceptColor(getColor(R.color.raldavikColorRed));
        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean accepted) {
                logClickEvent("fillField");
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Passes settings to elements. Barcode boxes get the trash-button option and, with a usable
     * separator, this activity as listener; photo boxes get the scaling and rotation options.
     */
    private void setFieldParams() {
        if (config.currentForm == null) {
            return;
        }
        for (FormElement element : config.currentForm.elements) {
            if (element.getType() == FormElementTypes.BARCODEBOX) {
                if (showTrashButton) {
                    ParamObject o = new ParamObject();
                    o.showTrashButton = true;
                    element.setParams(o);
                }
                // Only a non-empty separator other than "0" turns on splitting of scan results.
                if (qrCodeSeparator != null && !qrCodeSeparator.equals("") && !qrCodeSeparator.equals("0")) {
                    ((FormElementBarcode) element).setBarcodeListener(this);
                }
            }
            if (element.getType() == FormElementTypes.PHOTOBOX) {
                if (disableDownScaling) {
                    ParamObject o = new ParamObject();
                    o.disableDownScaling = true;
                    o.rotatePhoto = rotatePhoto;
                    element.setParams(o);
                }
            }
        }
    }

    /**
     * Reloads form definitions and then all extra-data containers, both synchronously, with a
     * loading overlay; nothing runs without a strong connection or in manual-load mode.
     */
    private void loadForms() {
        if (!sconfig.isStrongInternetConnectionAvailable(this)) {
            return;
        }
        if (sconfig.loadDataManuallyOnly) {
            return;
        }
        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.load_form_title));
        boolean async = false;
        config.networkExecute(MultiboxConfiguration.Operations.GET_FORMS, null, async, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation op, boolean succeed, JSONObject response) {
                if (succeed) {
                    FormContainer newformContainer = new FormContainer();

                    // A response that cannot be parsed keeps the previous form container; an empty
                    // one is created only when none exists.
                    if (newformContainer.fromJson(response)) {
                        config.formContainer = newformContainer;
                    }
                    if (config.formContainer == null) {
                        config.formContainer = new FormContainer();
                    }
                    // last_changed carries the account's stored value, so the server is asked only
                    // for changes since then.
                    final String beginDate = String.valueOf(config.accountLastExtraData);
                    boolean async = false;
                    String param = "last_changed=" + beginDate;
                    String[] params = new String[1];
                    params[0] = param;
                    config.networkExecute(MultiboxConfiguration.Operations.GET_EXTRADATA_ALL, params, async, new NetworkOperation.OperationResultListener() {
                        @Override
                        public void operationExecuted(NetworkOperation op2, boolean succeeded, JSONObject response) {
                            if (succeeded) {
                                try {
                                    // A result of 2 ends the load without replacing the
                                    // containers; a missing result key falls through to parsing.
                                    if (response.getInt("result") == 2) {
                                        toggleLoadingOverlay(false);
                                        return;
                                    }
                                } catch (JSONException e) {
                                }
                                Logger.getInstance().log("Loading container", Logger.LogLevel.VERBOSE);
                                ExtraDataContainerAll newExtraDataContainer1 = new ExtraDataContainerAll();
                                try {
                                    if (newExtraDataContainer1.fromJson(response)) {
                                        if (config.extraDataContainerAll == null) {
                                            config.extraDataContainerAll = new ExtraDataContainerAll();
                                        }
                                        // The existing list is emptied and refilled in place, then
                                        // persisted.
                                        if (config.extraDataContainerAll.extraDataContainers != null && config.extraDataContainerAll.extraDataContainers.size() > 0) {
                                            config.extraDataContainerAll.extraDataContainers.clear();
                                        }
                                        config.extraDataContainerAll.extraDataContainers.addAll(newExtraDataContainer1.extraDataContainers);
                                        config.saveContainer();
                                    } else {
                                        Logger.getInstance().log("Error loading container", Logger.LogLevel.ERROR);
                                    }
                                } catch (Exception e) {
                                    Logger.getInstance().log("Error loading container 2", Logger.LogLevel.ERROR);
                                }
                                Logger.getInstance().log("Loading container done", Logger.LogLevel.VERBOSE);
                            }
                            toggleLoadingOverlay(false);
                        }
                    }, false);
                } else {
                    toggleLoadingOverlay(false);
                }
            }
        }, false);
    }

    /**
     * Hook that subclasses can override; by default it opens the reset confirmation dialog.
     */
    protected void performResetButtonClick() {
        setMsgDlgReset();
    }

    /**
     * Called once, right after the grid has been initialized.
     */
    protected void performButtonClick() {
        // do nothing by default
    }

    /**
     * Splits a scan into "Heading:value" pieces and writes each value into the first text box with
     * that heading. For example, with separator ";", "Color:red;Size:large" fills Color with "red"
     * and Size with "large".
     */
    @Override
    public void processBarcodeResult(String result) {
        if (qrCodeSeparator.equals("") || qrCodeSeparator.equals("0")) {
            return;
        }
        // The separator is quoted, so characters such as "|" or "." are matched literally.
        String[] splitResult = result.split(Pattern.quote(qrCodeSeparator));
        // A scan without the separator, or with only trailing empty pieces (split drops them, as
        // in "a:b;"), is ignored.
        if (splitResult.length == 1) {
            return;
        }
        for (int i = 0; i < splitResult.length; i++) {
            String currentString = splitResult[i];
            if (currentString == null || currentString.equals("")) {
                continue;
            }
            String[] parts = currentString.split(":");
            // Pieces without exactly one colon are skipped, for example "Time:12:30", which splits
            // into three parts.
            if (parts.length != 2) {
                continue;
            }
            for (FormElement element : config.currentForm.elements) {
                if (element.getType() == FormElementTypes.TEXTBOX) {
                    if (element.heading.equals(parts[0])) {
                        FormElementTextBox tb = (FormElementTextBox) element;
                        // An empty box takes the value; a filled one gets it appended after a
                        // space, so "red" becomes "red blue".
                        if (tb.value.equals("")) {
                            tb.value = parts[1];
                        } else {
                            tb.value += " " + parts[1];
                        }
                        tb.updateValue();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Check columns apply only to the form named exactly "Artikelliste"; every table element there
     * gets the same array and row coloring.
     */
    private void setTableCheckColumns() {
        if (checkColumns == null || checkColumns.length == 0 || config.currentForm == null) {
            return;
        }
        if (!config.currentForm.name.equals("Artikelliste")) {
            return;
        }
        for (FormElement element : config.currentForm.elements) {
            if (element.getType() == FormElementTypes.TABLE) {
                FormElementTable table = ((FormElementTable) element);
                table.checkColumns = checkColumns;
                table.colorRow = true;
            }
        }
    }

    /**
     * Restarts this screen: auto-saving is stopped, a new instance is started and the current one
     * finished.
     */
    private void doFinish() {
        finishSavingHandler();
        startActivity(new Intent(this, ShowFormActivity.class));
        finish();
    }
}
