/*
 * Lists the forms held in config.formContainer as table rows and hands the tapped form to
 * ShowFormActivity through config.currentForm. A server reload runs two chained requests:
 * GET_FORMS replaces the form container, then GET_EXTRADATA_ALL refreshes the extra data, and the
 * rows are rebuilt on the UI thread afterwards. onCreate registers this activity as
 * config.dataLoader, and going back or opening a form clears it again. When config.startFormId is
 * set, the next rebuild opens the form with that id instead of listing the forms. A deep-link
 * extra opens the first form whose name appears in the link text. handleConnectedState shows the
 * cached forms, or loads them from the server when none are cached.
 */
package raldavik.de.cotrislauncher.multibox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.damage.util.TutorialElement;
import raldavik.de.cotrislauncher.multibox.forms.Form;
import raldavik.de.cotrislauncher.multibox.forms.FormContainer;
import raldavik.de.cotrislauncher.multibox.forms.VisualForm;
import raldavik.de.cotrislauncher.multibox.util.DataLoader;
import raldavik.de.cotrislauncher.multibox.util.ExtraDataContainerAll;
import raldavik.de.cotrislauncher.multibox.util.MultiboxConfiguration;
import raldavik.de.cotrislauncher.multibox.util.MultiboxStandardActivity;
import raldavik.de.cotrislauncher.util.Logger;
import raldavik.de.cotrislauncher.util.Theme;
import raldavik.de.cotrislauncher.util.TutorialProgressListener;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the list of forms available for the current user.
 *
 */

public class SelectFormActivity extends MultiboxStandardActivity implements DataLoader {

    private static final String TAG = "SelFormAct";

    /**
     * Made visible only when the container's forms list is null; an empty list that isn't null
     * leaves the table blank without it.
     */
    protected TableRow selectFormTableEmptyTableRow;

    /**
     * One entry per listed form, created lazily and cleared on each rebuild, so it always matches
     * the rows currently in the table.
     */
    protected List<VisualForm> visualForms;


    protected TextView selectFormTitleTextView;
    protected TableLayout selectFormItemTableLayout;
    protected TextView selectFormItemsEmptyTextView;
    protected Button selectFormReloadButton;

    /**
     * Read from the intent extra "from_navigation" and passed on unchanged to ShowFormActivity.
     */
    private boolean fromNavigation = false;
    /**
     * Raw deep-link text; openFormFromDeepLink checks whether it contains a form name, ignoring
     * case.
     */
    private String deepLinkForm;

    /**
     * When true, loadVisualForms never opens config.startFormId directly, but it still resets that
     * id to -1 at the end of the rebuild.
     */
    protected boolean skipFormId = false;

    /**
     * Set to true by getExtras; when true, startForm first asks config.loadCurrentForm for the
     * stored form before falling back to the tapped one.
     */
    boolean saveData;
    /**
     * Lets loadForms run even when sconfig.loadDataManuallyOnly is set; loadForms resets it
     * straight away, so it covers exactly one call.
     */
    boolean manually = false;

    /*
            Hides the WiFi button and detaches this activity as data loader before going back.
         */
    @Override
    public void onBackPressed() {
        actionBarWiFiButton.setVisibility(View.INVISIBLE);
        config.dataLoader = null;
        super.onBackPressed();
    }

    /**
     * @see raldavik.de.cotrislauncher.multibox.util.MultiboxStandardActivity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the blockOnCreate check, so the current user is updated even when the rest of
        // the setup is skipped.
        config.setCurrentUser(sconfig.sharedConfiguration.accountUsername);
        if (actionBarWiFiButton != null) {
            actionBarWiFiButton.setVisibility(View.VISIBLE);
        }

        // When the base class sets blockOnCreate, no layout, views, listeners, connection handler
        // or deep link are set up here.
        if (blockOnCreate) {
            return;
        }

        getExtras();

        if (sconfig.isTomTom()) {
            setContentView(R.layout.multibox_activity_select_form_ttt);
        } else {
            setContentView(R.layout.multibox_activity_select_form);
        }

        // Without a loaded container, config.loadContainer is tried, so forms can be shown before
        // any server request.
        if (config.formContainer == null || !config.formContainer.isLoaded) {
            config.loadContainer();
        }
        // Must be null here because startForm only falls back to the tapped form when
        // loadCurrentForm leaves currentForm null; a form left over from an earlier visit would be
        // opened instead.
        config.currentForm = null;
        config.dataLoader = this;


        selectFormTitleTextView = findViewById(R.id.selectformTitleTextView);
        selectFormItemTableLayout = findViewById(R.id.selectformItemTableLayout);
        selectFormTableEmptyTableRow = findViewById(R.id.selectformTableEmptyTableRow);
        selectFormItemsEmptyTextView = findViewById(R.id.selectformItemsEmptyTextView);
        selectFormReloadButton = findViewById(R.id.selectformReloadButton);


        /* Adding glyph icons */
        selectFormTitleTextView.setCompoundDrawablesWithIntrinsicBounds(Theme.getThemedColoredDrawable(getBaseContext(), R.drawable.ic_reorder), null, null, null);
        selectFormReloadButton.setCompoundDrawablesWithIntrinsicBounds(Theme.getThemedColoredDrawable(getBaseContext(), R.drawable.ic_cached), null, null, null);


        selectFormReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline, the reload shows a two-second message and never reaches loadForms.
                if (!isConnectedToInternet) {
                    showMessage(SelectFormActivity.this, getString(R.string.no_connection_use_local_files), R.drawable.failed_icon, 2000);
                    return;
                }
                // Marks this as a manual load so loadForms is not skipped when loading is
                // restricted to manual requests.
                manually = true;
                loadForms();
            }
        });

        startConnectionHandler();

        // Matched only against the container held at this point, which may be the locally loaded
        // one; if nothing matches, nothing is opened.
        if (deepLinkForm != null && !deepLinkForm.equals("")) {
            openFormFromDeepLink();
        }
    }

    /**
     * Gets some extras from the intent.
     * Sets the saveData flag to true.
     */
    private void getExtras() {
        try {
            // Set before the extras are read, so it stays true even when reading them throws.
            saveData = true;

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                fromNavigation = extras.getBoolean("from_navigation");
                deepLinkForm = extras.getString("deep_link_form");
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Shows the tutorial to teach new users how to work with the app.
     */
    public void showTutorial() {
        // The watched flag is set before the tour starts, so the tutorial appears at most once per
        // setting.
        if (!tutorialWatched()) {
            setTutorialWatched(true);
            generateTourGuide(new TutorialProgressListener() {
                @Override
                public void onProgress(int progress) {

                }
            }, new TutorialElement(getString(R.string.create_form_title), getString(R.string.create_form_portal), selectFormTitleTextView),
                    new TutorialElement(getString(R.string.reload_form_title), getString(R.string.manual_load_form), selectFormReloadButton));
        }
    }

    /**
     * Loads the forms from the server.
     */
    public void loadForms() {
        // Example: with loadDataManuallyOnly set and manually false, the call returns and manually
        // stays false; in every other case manually is reset, so the next automatic call is
        // checked again.
        if (sconfig.loadDataManuallyOnly && !manually) return;
        manually = false;

        // Offline, the call returns silently without showing the overlay.
        if (!isConnectedToInternet) {
            return;
        }

        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.load_form_title));
        config.networkExecute(MultiboxConfiguration.Operations.GET_FORMS, null, false, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject json) {
                if (success) {
                    // FORMULARE ANLEGEN
                    FormContainer container = new FormContainer();
                    // If the response can't be parsed, the previous config.formContainer is kept;
                    // an empty container is created only when none exists at all.
                    if (container.fromJson(json)) {
                        config.formContainer = container;
                    }
                    if (config.formContainer == null) {
                        config.formContainer = new FormContainer();
                    }


                    // EXTRA DATEN ANLEGEN
                    config.networkExecute(MultiboxConfiguration.Operations.GET_EXTRADATA_ALL, new String[]{"last_changed=" + config.accountLastExtraData}, false, new NetworkOperation.OperationResultListener() {
                        @Override
                        public void operationExecuted(NetworkOperation operation, boolean success, JSONObject json) {
                            if (success) {
                                try {
                                    // A result of 2 skips parsing and rebuilds the rows; a missing
                                    // or non-numeric "result" throws JSONException, which is
                                    // ignored, so the full parse runs.
                                    if (json.getInt("result") == 2) {
                                        // Extra data unchanged: the forms just loaded are shown all the same.
                                        reloadForms();
                                        toggleLoadingOverlay(false);
                                        return;
                                    }
                                } catch (JSONException ignored) {
                                }
                                Logger.getInstance().log("Loading container", Logger.LogLevel.VERBOSE);
                                ExtraDataContainerAll extraDataContainerAll = new ExtraDataContainerAll();
                                try {
                                    if (extraDataContainerAll.fromJson(json)) {
                                        if (config.extraDataContainerAll == null) {
                                            config.extraDataContainerAll = new ExtraDataContainerAll();
                                        }
                                        // Fetched entries are appended with addAll, so the old entries are
                                        // dropped first to avoid duplicates.
                                        if (config.extraDataContainerAll.extraDataContainers != null && config.extraDataContainerAll.extraDataContainers.size() > 0) {
                                            config.extraDataContainerAll.extraDataContainers.clear();
                                        }

                                        config.extraDataContainerAll.extraDataContainers.addAll(extraDataContainerAll.extraDataContainers);
                                        // Only reached after a successful parse, so a failed
                                        // response never overwrites what is stored.
                                        config.saveContainer();
                                    } else {
                                        Logger.getInstance().log("Error loading container", Logger.LogLevel.ERROR);
                                    }
                                } catch (Exception ex) {
                                    Logger.getInstance().log("Error loading container 2", Logger.LogLevel.ERROR);
                                }

                                Logger.getInstance().log("Loading container done", Logger.LogLevel.VERBOSE);

                                // Posted even when the extra-data parse failed, so the freshly
                                // loaded forms are shown with the extra data kept from before; the
                                // tutorial is posted after the rebuild.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadVisualForms();
                                    }
                                });
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTutorial();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showNoConnectivityDialog(SelectFormActivity.this);
                                    }
                                });
                            }
                            // Hides the overlay after either outcome of the extra-data request;
                            // the result-2 path hides it itself before returning.
                            toggleLoadingOverlay(false);
                        }
                    }, false);


                } else {
                    toggleLoadingOverlay(false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNoConnectivityDialog(SelectFormActivity.this);
                        }
                    });
                }
            }
        }, false);
    }

    /*
       Handles the onActivityResult when a form was edited
    */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every returning activity, whatever the request and result codes, clearing the
        // edited form and reloading from the server (subject to the manual-only check).
        config.currentEditedForm = null;
        loadForms();
    }

    /**
     * Loads the visual forms.
     */
    public void loadVisualForms() {
        // The hook runs before the null check, so it is called even when no container exists.
        onFormsLoaded();

        FormContainer formContainer = config.formContainer;
        if (formContainer == null) return;

        if (visualForms == null) visualForms = new ArrayList<VisualForm>();
        else visualForms.clear();

        // The old rows and config.extraDataRow are cleared before the rows are built again, so
        // repeated reloads don't stack rows.
        selectFormItemTableLayout.removeAllViews();
        config.extraDataRow = null;

        if (formContainer.forms != null) {
            for (Form form : formContainer.forms) {
                // Example: startFormId 7, skipFormId false, and a form with id 7: startFormId
                // becomes -1, the form is started and the activity finishes, and no later forms
                // are added.
                if (!skipFormId && (config.startFormId >= 0 && form.id == config.startFormId)) {
                    Logger.getInstance().log("Form opening " + form.id, Logger.LogLevel.NORMAL);
                    config.startFormId = -1;
                    startForm(form);
                    finish();
                    return;
                }

                // A tap on a row starts that form; the settings callback does nothing.
                VisualForm visualForm = new VisualForm(form) {
                    @Override
                    public void onClicked(Form form) {
                        SelectFormActivity.this.startForm(form);
                    }

                    @Override
                    public void onSettingsClicked(Form form) {
                    }
                };
                visualForm.generateVisualRow(this, selectFormItemTableLayout);
                visualForms.add(visualForm);
            }
        } else {
            selectFormTableEmptyTableRow.setVisibility(View.VISIBLE);
        }
        // Reset after a full rebuild, so the direct opening applies only to the first rebuild
        // after startFormId is set.
        config.startFormId = -1;
    }

    /**
     * Called when a form is clicked.
     *
     * @param currentForm The clicked form.
     */
    public void startForm(Form currentForm) {
        // Refuses a null form with a message instead of opening ShowFormActivity.
        if (currentForm == null) {
            showMessage(this, "Kein Formular zur Anzeige gefunden!");
            return;
        }

        /* Load data */
        if (saveData) {


            // Stored data for this form id is preferred; the tapped form is used only when
            // loadCurrentForm leaves currentForm null.
            config.loadCurrentForm(currentForm.id);
            if (config.currentForm == null) {
                config.currentForm = currentForm;
            }


        } else {
            config.currentForm = currentForm;
        }

        finishForm();
    }

    /**
     * Hook called before the visual forms are rebuilt.
     */
    public void onFormsLoaded() {

    }

    /**
     * The DataLoader callback may come from a network callback, so the rebuild is posted to the UI
     * thread.
     */
    @Override
    public void reloadForms() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadVisualForms();
            }
        });
    }

    /**
     * Finishes this dialog and pass the clicked form to the next dialog ShowFormActivity.class.
     */
    private void finishForm() {
        // Detached before leaving, the same as in onBackPressed.
        config.dataLoader = null;
        Intent intent = new Intent(this, ShowFormActivity.class);
        intent.putExtra("from_navigation", fromNavigation);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the cached forms if there are any, otherwise loads them from the server.
     */
    @Override
    protected void handleConnectedState() {

        // A null container, a null forms list or an empty one all force a server load, with
        // manually set to get past the manual-only setting.
        if (config.formContainer == null || config.formContainer.forms == null
                || config.formContainer.forms.size() <= 0) {
            manually = true;
            loadForms();
        } else {
            loadVisualForms();
            showTutorial();
            config.startFormId = -1;
        }
    }

    /**
     * Opens the form from the deep link extra.
     */
    private void openFormFromDeepLink() {
        // Stops at the first form in container order. Example: the link "open/Delivery-Note"
        // matches a form named "note", because it only checks that the name is contained, ignoring
        // case.
        if (config.formContainer != null && config.formContainer.forms != null) {
            for (Form form : config.formContainer.forms) {
                if (deepLinkForm.toLowerCase().contains(form.name.toLowerCase())) {
                    startForm(form);
                    break;
                }
            }
        }
    }
}
