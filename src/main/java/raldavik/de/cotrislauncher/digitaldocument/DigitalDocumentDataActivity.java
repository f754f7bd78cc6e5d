/*
 * Renders one digital document form as editable Android views, keeps the user's input in the
 * form's element objects, and sends the result. onCreate reads intent extras and app config, then
 * clones a fresh form or asks whether to restore a saved version; loadData then builds the views,
 * either as swipe pages in a ViewPager2 or as one stacked list. Each element type gets its own
 * layout, and its views carry the form element or a wrapper in their tag, so a few shared
 * listeners can write input back into the model and call saveForm. The current* fields remember
 * which view opened a picker, the camera, the scanner, a sketch or a signature, and the matching
 * result handler writes into that view. Sending runs saveForm, the mandatory-field check, a
 * location lookup and config.sendDigitalDocument, then handleDocumentSent navigates away.
 */
package raldavik.de.cotrislauncher.digitaldocument;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.zxing.integration.android.IntentIntegrator;

import raldavik.de.cotrislauncher.PhotoActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentCheckBoxElement;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentContainer;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentContainerAdapter;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentElement;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentFormElement;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentFragmentContainer;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentRadioButtonElement;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentSignElement;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentSketchElement;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentSpinnerElement;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentStandardActivity;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentTable;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentTableElement;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentTableForm;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentTableFormRow;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentTableRow;
import raldavik.de.cotrislauncher.digitaldocument.utils.DrawElement;
import raldavik.de.cotrislauncher.digitaldocument.utils.PhotoView;
import raldavik.de.cotrislauncher.digitaldocument.utils.model.GridViewObjectRectPhoto;
import raldavik.de.cotrislauncher.digitaldocument.utils.model.GridViewObjectRoundPhoto;
import raldavik.de.cotrislauncher.digitaldocument.utils.model.GridViewPhotoObject;
import raldavik.de.cotrislauncher.handoverreport.utils.BitmapSizer;
import raldavik.de.cotrislauncher.ordermanagement.MainActivity;
import raldavik.de.cotrislauncher.ordermanagement.utils.Order;
import raldavik.de.cotrislauncher.util.LocationHelper;
import raldavik.de.cotrislauncher.util.LocationResultListener;
import raldavik.de.cotrislauncher.util.PhotoHelper;
import raldavik.de.cotrislauncher.util.RetrieveGoogleMapsCityName;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.network.NetworkApi;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterfaceSpinnerAndText;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterfaceText;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Activity to manage digital documents.
 */
public class DigitalDocumentDataActivity extends DigitalDocumentStandardActivity implements View.OnClickListener {

    /**
     * Tag passed to Util.writeLog for every error this activity logs, so its entries can be told
     * apart from other screens.
     */
    private static final String TAG = "DigDocData";
    /**
     * DATE, TIME and DATETIME are placeholder texts for hints, and the fallback cell text in table
     * date and time columns. They are not format patterns: the formatting patterns live in
     * getCurrentDateTime, setDate and setTime.
     */
    private static final String DATE = "DD.MM.YYYY";
    private static final String TIME = "HH:MM";
    private static final String DATETIME = "DD.MM.YYYY HH:MM";
    /**
     * Each request code marks one kind of activity started for a result, and onActivityResult
     * branches on it: a new photo, an existing photo opened in PhotoView, a signature, a sketch,
     * and a photo taken as the base of a sketch.
     */
    private static final int REQUEST_CODE_PHOTO = 2248;
    private static final int REQUEST_CODE_OPEN_PHOTO = 2249;
    private static final int REQUEST_CODE_OPEN_SIGN = 2250;
    private static final int REQUEST_CODE_OPEN_SKETCH = 2251;
    private static final int REQUEST_CODE_OPEN_SKETCH_PHOTO = 2252;
    /**
     * Target size for the stored full photo, passed to BitmapSizer. loadAppConfigs replaces it
     * with "image_scale_factor" from the app config, which also defaults to 1024.
     */
    private int scaleFactor = 1024;
    /**
     * Target size for thumbnails. setImageSize replaces it with a dimension resource chosen by
     * round or rect photo mode, so this value only holds when config is null.
     */
    private int imageSize = 256;
    private TabLayout layoutViewPagerTabs;
    private LinearLayout layoutListData, layoutInclude;
    private TextView documentName;
    private ImageView buttonBack;
    private ImageView buttonSend;
    private FloatingActionButton menuButton, sendButton, abortButton;
    private LinearLayout layoutMenuSend, layoutMenuAbort;
    /**
     * Each of these current* fields is set by a click listener just before a dialog or another
     * activity opens. The matching result handler then writes into whichever view or wrapper was
     * remembered, so only one pending interaction per kind is tracked at a time.
     */
    private EditText currentEdit, currentLocationEdit;
    private LinearLayout currentPhotoRect;
    private GridViewObjectRoundPhoto currentGridViewObjectRoundPhoto;
    private TextView currentTimeText, currentDateText, currentDateTimeText, currentScannerTextView;
    private DigitalDocumentSketchElement currentSketchElement;
    private DigitalDocumentSignElement currentSignElement;
    /**
     * initializing blocks saveForm while the views are being filled. fromListSelected and
     * emptyDocumentOpened come from the intent extras. The other flags mirror app config switches
     * or UI state.
     */
    private boolean buttonsShown, fromListSelected, emptyDocumentOpened, initializing, photoByIcon, photoOrSign,
            showMenuButtonsAtStart, showEmptyDocumentButton, alreadyLoaded;
    /**
     * currentEditString holds an edit field's text from the moment it gained focus, so a change
     * can be detected when focus leaves. dateTimeDateCacheString holds the date picked in the
     * first step of a datetime element until the time is picked.
     */
    private String digitalDocumentFormName, currentEditString, standardAbortReason, dateTimeDateCacheString;
    private Calendar calendar;
    private ViewPager2 containerViewPager;
    private DigitalDocumentContainerAdapter containerAdapter;
    private List<DigitalDocumentFragmentContainer> containerViews;
    /**
     * dateTimePicked tells the picker listeners which element is being set: 0 date, 1 time, 2 the
     * date step of a datetime, 3 the time step of a datetime.
     */
    private int swipePageCounter = 0, dateTimePicked;
    private Location currentLocation;
    /**
     * formChanged becomes true on the first save that is not blocked by initializing. formWasSent
     * stops onBackPressed from saving the form again after it has been sent.
     */
    private boolean formWasSent = false, formChanged = false;
    /**
     * When true, the next scan result replaces the scanner view's text instead of adding a line.
     * Only table cell scanners set it.
     */
    private boolean scannerRowClicked = false;

    /**
     * Checks whenever anything is clicked to clear current focus.
     *
     * @param event the MotionEvent.
     * @return whether the event was consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On each finger-down, if an EditText has focus and the touch's raw coordinates lie
        // outside that view's global visible rectangle, focus is cleared and the keyboard is
        // hidden. Clearing focus fires editFocusChangedListener, which commits edit text and saves
        // the form.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the touched view still gets its click after the
        // previous field lost focus.
        return super.dispatchTouchEvent(event);
    }

    /**
     * The onCreate method.
     *
     * @param savedInstanceState the Bundle with data from the last saved instance state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: getExtras and loadAppConfigs set the flags that showMultiboxButton
        // and setImageSize read, and findViews must run before the listener setup that uses its
        // fields. resetConfigData(false) keeps the order-management links that were set before
        // this screen opened.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.digital_document_activity_data);
        containerViews = new ArrayList<>();
        getExtras();
        loadAppConfigs();
        showMultiboxButton();
        setImageSize();
        findViews();
        setListener();
        setOnTouchListener();
        resetConfigData(false);
        if (showMenuButtonsAtStart) {
            showMenuButtons();
        }
        // A new document, or an empty one, is always cloned fresh and loaded. A document chosen
        // from the list with a modified saved version opens the restore dialog first, and that
        // dialog calls loadData itself once a choice is made.
        if (!fromListSelected || emptyDocumentOpened) {
            config.cloneFormWithDataId();
            loadData();
        } else {
            if (config.isModified()) {
                showMsgDlgModified();
            } else {
                // A form that was not built empty is cloned again with its data id, while an
                // empty-built form keeps its stored content for loadTableDataRows to read.
                if (!config.selectedForm.emptyBuilt) {
                    config.cloneFormWithDataId();
                }
                loadData();
            }
        }
    }

    /**
     * Shows the global multibox button if a default form is provided.
     */
    private void showMultiboxButton() {
        // The multibox button is only shown here, never hidden, so it stays as the base class set
        // it when the config switch is off.
        if (showEmptyDocumentButton) {
            actionBarMultiboxButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets all the data in the DigitalDocument config instance.
     *
     * @param all flag to indicate if all data should be reset.
     */
    private void resetConfigData(boolean all) {
        // config.reset(null) runs on every call. With all set, the order-management links are also
        // cleared, so the next document opened does not return to order management. Any exception
        // is only logged, so navigation code can call this without a guard.
        try {
            if (config != null) {
                config.reset(null);
                if (all) {
                    config.orderId = "";
                    config.openEmptyDocumentFromOrdermanagement = false;
                    config.orderManagementIntent = null;
                    config.fromOrderManagement = false;
                }
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Gets the values transferred by the extras from the intent.
     */
    private void getExtras() {
        // Each flag is read and then removed from the intent, so a later read of the same intent
        // gets the default false from getBoolean. A missing bundle leaves both flags false, which
        // onCreate treats as a new document.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromListSelected = extras.getBoolean("from_list");
            getIntent().removeExtra("from_list");
            emptyDocumentOpened = extras.getBoolean("empty_document");
            getIntent().removeExtra("empty_document");
        }
    }

    /**
     * Loads the app configs.
     */
    private void loadAppConfigs() {
        // The boolean and string values are read with no default and the two numeric and text
        // values with a default. If any read throws, the exception is logged and the fields after
        // it keep their earlier values. The config fields are only written when the
        // DigitalDocument config exists.
        try {
            if (sconfig != null && sconfig.appConfig != null) {
                showMenuButtonsAtStart = sconfig.appConfig.getBoolean("show_buttons_at_start");
                scaleFactor = sconfig.appConfig.getInt("image_scale_factor", 1024);
                photoByIcon = sconfig.appConfig.getBoolean("photo_by_icon");
                photoOrSign = sconfig.appConfig.getBoolean("photo_or_sign");
                showEmptyDocumentButton = sconfig.appConfig.getBoolean("document_show_empty_button");
                digitalDocumentFormName = sconfig.appConfig.getString("digital_document_form_name");
                standardAbortReason = sconfig.appConfig.getString("standard_abort_reason", "");
                if (config != null) {
                    config.useRoundPhotos = sconfig.appConfig.getBoolean("digital_document_round_photos");
                    config.clearModifiedData = sconfig.appConfig.getBoolean("clear_saved_documents");
                }
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Finds all UI views by their id and references them.
     */
    private void findViews() {
        // All views come from digital_document_activity_data, so each id must be in that layout
        // before the listeners are attached in setListener.
        containerViewPager = findViewById(R.id.ddadViewPager2Container);
        buttonSend = findViewById(R.id.ddadButtonSendTop);
        buttonBack = findViewById(R.id.ddadButtonBack);
        documentName = findViewById(R.id.ddadTextViewDocumentName);
        layoutListData = findViewById(R.id.ddadLayoutListData);
        menuButton = findViewById(R.id.ddadButtonMenu);
        sendButton = findViewById(R.id.ddadButtonSend);
        abortButton = findViewById(R.id.ddadButtonAbort);
        layoutMenuSend = findViewById(R.id.ddadLayoutMenuSend);
        layoutMenuAbort = findViewById(R.id.ddadLayoutMenuAbort);
        layoutInclude = findViewById(R.id.ddadLayoutInclude);
        layoutViewPagerTabs = findViewById(R.id.ddadTabLayoutViewPager);
    }

    /**
     * Fills the view pager swipes pages and tabs.
     */
    private void setViewPager() {
        // containerViews must already hold one entry per container, filled by
        // showDigitalDocumentContainerSwipe. The mediator's tab strategy leaves every tab without
        // a label, so the tab strip only shows the number of pages and the current one.
        containerAdapter = new DigitalDocumentContainerAdapter(this, containerViews);
        containerViewPager.setAdapter(containerAdapter);
        new TabLayoutMediator(layoutViewPagerTabs, containerViewPager, true, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
            }
        }).attach();
        // With zero or one page the tabs are made INVISIBLE, not GONE, so the strip keeps its
        // space in the layout.
        if (containerViews.size() < 2) {
            layoutViewPagerTabs.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets behaviour methods for click and touch events to change colors in this case.
     */
    private void setOnTouchListener() {
        // Only the back and send icons get the touch tint, a light color while pressed and a dark
        // one otherwise, through the base class helper.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(buttonBack);
        clickableViews.add(buttonSend);
        setOnTouchListenerViewsTints(clickableViews, getResources().getColor(R.color.raldavik_delivery_note_text_light),
                getResources().getColor(R.color.raldavik_delivery_note_text_dark));
    }

    /**
     * Sets the listeners to the required views.
     */
    private void setListener() {
        buttonSend.setOnClickListener(this);
        buttonBack.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        menuButton.setOnClickListener(menuButtonClickListener);
        abortButton.setOnClickListener(this);
    }

    /**
     * Sets the imageSize depending on the round or rect data.
     */
    private void setImageSize() {
        // Round mode uses the outer size of the round photo and rect mode uses the rect photo
        // width. getDimension returns pixels as a float and the cast drops the fraction.
        try {
            if (config != null) {
                if (config.useRoundPhotos) {
                    imageSize = (int) getResources().getDimension(R.dimen.digital_document_element_photo_outer_size);
                } else {
                    imageSize = (int) getResources().getDimension(R.dimen.digital_document_element_photo_width);
                }
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Saves the form and resets the config data, then returns to previous page.
     * via the button.
     */
    @Override
    protected void doHomeButtonClick() {
        // The form is saved only when something changed since opening, then all config data,
        // including the order-management links, is reset before the base class handles the
        // navigation.
        if (formChanged) {
            saveForm();
        }
        resetConfigData(true);
        super.doHomeButtonClick();
    }

    /**
     * Saves the form.
     */
    private void saveForm() {
        // Listeners fire while views are filled (setChecked, setSelection, setText), and saving
        // then would store a half-built state, so those calls return early. Every later call marks
        // the form as changed, so any listener that reaches here counts as a change.
        if (initializing) {
            return;
        }
        formChanged = true;
        config.saveCurrentDigitalDocument(emptyDocumentOpened);
        if (sconfig.debugMode) {
            Toast.makeText(this, getString(R.string.data_saved), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Defines the onClick handler and deals with the click of the send button and back button.
     *
     * @param v the View.
     */
    @Override
    public void onClick(View v) {
        // The top send icon and the floating send button start the same path: save, mandatory
        // check, location, send.
        if (v == buttonSend || v == sendButton) {
            prepareSendDocument();
        } else if (v == buttonBack) {
            onBackPressed();
        } else if (v == abortButton) {
            showMsgDlgAbort();
        }
    }

    /**
     * Overrides standard back button behavior.
     * Shows digital document selection list and finishes this activity.
     */
    @Override
    public void onBackPressed() {
        // Focus moves to the back button first, so a focused EditText loses focus and its listener
        // commits its text before anything is saved or reset.
        try {
            buttonBack.requestFocus();
            // Three ways back: to the stored order-management intent, to the order-management main
            // screen for an empty document opened from there, or to the document list. Only the
            // list path saves here, and only when the form changed and was not sent.
            if (config.orderManagementIntent != null) {
                startActivity(config.orderManagementIntent);
            } else if (config.openEmptyDocumentFromOrdermanagement) {
                startActivity(new Intent(this, MainActivity.class));
            } else {
                super.onBackPressed();
                if (formChanged && !formWasSent) {
                    saveForm();
                }
                Intent intent = new Intent(this, DigitalDocumentListActivity.class);
                startActivity(intent);
            }
            // Every path ends by clearing all config data and finishing this activity. An
            // exception on the way is logged and the activity stays open.
            resetConfigData(true);
            finish();
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Listener for menu button to hide and show menu.
     */
    View.OnClickListener menuButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // buttonsShown is kept in step with the two menu rows by showMenuButtons and
            // hideMenuButtons, so one button toggles both rows.
            if (buttonsShown) {
                hideMenuButtons();
            } else {
                showMenuButtons();
            }
        }
    };

    /**
     * Listener to handle clicks on photo add icons.
     */
    View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button's tag depends on the photo mode set in getAndSetElementByType: the grid
            // wrapper for round photos, the photo LinearLayout for rect photos. The
            // REQUEST_CODE_PHOTO handler reads the field that matches the same mode.
            if (config.useRoundPhotos) {
                currentGridViewObjectRoundPhoto = (GridViewObjectRoundPhoto) v.getTag();
            } else {
                currentPhotoRect = (LinearLayout) v.getTag();
            }
            startPhoto();
        }
    };

    /**
     * Listener to handle clicks on gps position icons.
     */
    View.OnClickListener getPositionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position button's tag is the position EditText. saveForm runs at once, before
            // the location lookup ends, and setPosition saves again after the address arrives.
            currentLocationEdit = (EditText) v.getTag();
            setPosition();
            saveForm();
        }
    };

    /**
     * Listener to handle clicks on date icons.
     */
    View.OnClickListener getDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            currentDateText = (TextView) v.getTag();
            // Mode 0 makes the date picker listener call setDate for this text view.
            dateTimePicked = 0;
            openDatePicker();
        }
    };

    /**
     * Listener to handle clicks on time icons.
     */
    View.OnClickListener getTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            currentTimeText = (TextView) v.getTag();
            // Mode 1 makes the time picker listener call setTime for this text view.
            dateTimePicked = 1;
            openTimePicker();
        }
    };

    /**
     * Listener to handle clicks on datetime icons.
     */
    View.OnClickListener getDateTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            currentDateTimeText = (TextView) v.getTag();
            // Mode 2 starts the two-step datetime flow: the date picker runs first, then
            // setDateTimeDate switches to mode 3 and opens the time picker.
            dateTimePicked = 2;
            openDateTimePicker();
        }
    };

    /**
     * Listener to handle clicks on date icons.
     */
    View.OnClickListener getDateClickListenerRow = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // In table rows the clicked TextView is itself the target and carries the form element
            // in its tag. In element layouts the button's tag points to the text view instead.
            currentDateText = (TextView) v;
            dateTimePicked = 0;
            openDatePicker();
        }
    };

    /**
     * Listener to handle photo clicks on round photos.
     */
    AdapterView.OnItemClickListener roundPhotoClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The GridView is passed on so processRoundPhotoClick can find which round-photo grid
            // was clicked.
            processRoundPhotoClick((GridView) parent, position, v);
        }
    };

    /**
     * Listener to handle rect photo clicks.
     */
    View.OnClickListener rectPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is set by setPhotoRectView. Its layout becomes currentPhotoRect, so a delete
            // or drawing in PhotoView rebuilds the right photo row when it returns.
            GridViewObjectRectPhoto gridViewObject = (GridViewObjectRectPhoto) v.getTag();
            if (gridViewObject != null) {
                currentPhotoRect = gridViewObject.photoLayout;
                processRectPhotoClick(v, gridViewObject.photoObject);
            }
        }
    };

    /**
     * Listener to handle clicks on datetime placeholder.
     */
    View.OnClickListener setCurrentDateTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the datetime text fills in the current date and time. These placeholder
            // listeners use the numbering of getCurrentDateTime (0 time, 1 date, 2 both), not that
            // of dateTimePicked.
            setCurrentDateTime(v, 2);
        }
    };

    /**
     * Listener to handle clicks on date placeholder.
     */
    View.OnClickListener setCurrentDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the date text writes today's date in "dd.MM.yyyy" to the view and its
            // element.
            setCurrentDateTime(v, 1);
        }
    };

    /**
     * Listener to handle clicks on time placeholder.
     */
    View.OnClickListener setCurrentTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the time text writes the current time in "HH:mm" to the view and its
            // element.
            setCurrentDateTime(v, 0);
        }
    };
    /**
     * Listener to handle clicks on time icons.
     */
    View.OnClickListener getTimeClickListenerRow = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Row version of the time listener: the clicked cell is itself the target text view.
            currentTimeText = (TextView) v;
            dateTimePicked = 1;
            openTimePicker();
        }
    };

    /**
     * Listener to handle clicks on datetime icons.
     */
    View.OnClickListener getDateTimeClickListenerRow = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Row version of the datetime listener, starting the same date-then-time flow for a
            // table cell.
            currentDateTimeText = (TextView) v;
            dateTimePicked = 2;
            openDateTimePicker();
        }
    };

    /**
     * Listener to handle photo clicks on listened photo icon.
     */
    View.OnClickListener photoClickListenerView = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Registered only on the element icon in rect mode when photoByIcon is on. Its tag is
            // the rect photo layout, so it works like the rect photo button.
            currentPhotoRect = (LinearLayout) v.getTag();
            startPhoto();
        }
    };

    /**
     * Listener to add a table row.
     */
    View.OnClickListener addTableRowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The add and remove buttons of one table share the same DigitalDocumentTableElement,
            // so both act on the same layout and model.
            DigitalDocumentTableElement tableElement = (DigitalDocumentTableElement) v.getTag();
            addTableRow(tableElement);
        }
    };

    /**
     * Listener to remove the last table row.
     */
    View.OnClickListener removeTableRowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the last row can be removed, and only when it was added by hand; removeTableRow
            // enforces this.
            DigitalDocumentTableElement tableElement = (DigitalDocumentTableElement) v.getTag();
            removeTableRow(tableElement);
        }
    };

    /**
     * Listener for date picker.
     */
    DatePickerDialog.OnDateSetListener datePickerDialog = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // The calendar was just created by openDatePicker, so only year, month and day change
            // and the current time of day stays. The switch sends the result to the element that
            // opened the picker; in mode 2 the date is cached and the time picker opens before
            // saveForm runs.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            switch (dateTimePicked) {
                case 0:
                    setDate();
                    break;
                case 1:
                    setTime();
                    break;
                case 2:
                    setDateTimeDate();
                    break;
            }
            saveForm();
        }
    };

    /**
     * Listener for time picker.
     */
    TimePickerDialog.OnTimeSetListener timePickerDialog = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // openTimePicker also creates a new calendar, so its date fields hold today. That does
            // not matter for setDateTimeTime, which joins only the time with the cached date
            // string.
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            switch (dateTimePicked) {
                case 1:
                    setTime();
                    break;
                case 3:
                    setDateTimeTime();
                    break;
            }
            saveForm();
        }
    };

    /**
     * Listener to open sketch view via icon click.
     */
    View.OnClickListener sketchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The icon's tag is the sketch wrapper, so the result of the drawing activity is
            // written back to the same image view and element.
            currentSketchElement = (DigitalDocumentSketchElement) v.getTag();
            openSketch();
        }
    };

    /**
     * Listener to take a photo for the sketch via icon click.
     */
    View.OnClickListener sketchPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A config flag is set before the camera starts. The sketch photo result then goes
            // through REQUEST_CODE_OPEN_SKETCH_PHOTO and on to the drawing activity.
            currentSketchElement = (DigitalDocumentSketchElement) v.getTag();
            config.newSketchPhotoTaken = true;
            processSketchPhotoClick();
        }
    };

    /**
     * Listener to open sign view via icon click.
     */
    View.OnClickListener signClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The wrapper in the tag is kept in currentSignElement so setSign knows which image
            // view and element get the new signature.
            currentSignElement = (DigitalDocumentSignElement) v.getTag();
            openSign();
        }
    };

    /**
     * Listener to handle spinner element value selection.
     */
    AdapterView.OnItemSelectedListener dropDownItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
            // The spinner's tag is a DigitalDocumentSpinnerElement, and the chosen index is stored
            // on its form element. Spinners report their first selection after setSelection, which
            // writes the same index back. This listener does not call saveForm.
            DigitalDocumentSpinnerElement spinnerElement = (DigitalDocumentSpinnerElement) parent.getTag();
            if (spinnerElement != null && spinnerElement.formElement != null) {
                spinnerElement.formElement.selected = position;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Listener for edit texts click.
     */
    View.OnFocusChangeListener editFocusChangedListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // currentEdit is updated on both focus gain and loss, which also points the shared
            // TextWatcher at the field in use. For "edit" elements the text is copied to the model
            // only on focus loss and only if it differs from the text at focus gain: focus on
            // "abc", type "d", leave, and the element's text becomes "abcd". Numeric types are
            // written by the TextWatcher instead.
            currentEdit = (EditText) v;
            DigitalDocumentFormElement formElement = (DigitalDocumentFormElement) currentEdit.getTag();
            if (formElement != null && formElement.type.equals("edit")) {
                if (hasFocus) {
                    currentEditString = currentEdit.getText().toString();
                } else {
                    if (!currentEditString.equals(currentEdit.getText().toString())) {
                        formElement.text = currentEdit.getText().toString();
                    }
                }
            }
            // saveForm runs on every focus change, for gain and loss alike, even when the tag
            // holds no form element.
            saveForm();
        }
    };

    /**
     * Listener for double edit texts.
     */
    TextWatcher editTextChangedListener = new TextWatcher() {
        // One watcher instance is shared by every numeric field, so these two flags carry state
        // from one callback to the next for whichever field is currentEdit.
        private boolean hasAlreadyComma, isDot;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Before each change to a float field, records whether the text already holds a
            // decimal comma.
            if (currentEdit != null) {
                DigitalDocumentFormElement formElement = (DigitalDocumentFormElement) currentEdit.getTag();
                if (formElement.type.equals("float")) {
                    if (s.toString().contains(",")) {
                        hasAlreadyComma = true;
                    } else {
                        hasAlreadyComma = false;
                    }
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // If a comma was already there, checks whether the new text now holds a dot, which
            // would be a second decimal mark.
            if (currentEdit != null) {
                DigitalDocumentFormElement formElement = (DigitalDocumentFormElement) currentEdit.getTag();
                if (formElement.type.equals("float")) {
                    if (hasAlreadyComma) {
                        isDot = s.toString().contains(".");
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // On a second decimal mark the last character is cut off: "3,5" typed "." becomes
            // "3,5." and then "3,5". Otherwise setEditText turns dots into commas ("3.5" becomes
            // "3,5") and the result goes to the model. The watcher is removed around setText so
            // its own change does not call it again, and the cursor is put at the end.
            if (currentEdit != null) {
                if (isDot) {
                    String editString = s.toString();
                    editString = editString.substring(0, editString.length() - 1);
                    currentEdit.removeTextChangedListener(this);
                    currentEdit.setText(editString);
                    currentEdit.setSelection(editString.length());
                    currentEdit.addTextChangedListener(this);
                } else {
                    DigitalDocumentFormElement formElement = (DigitalDocumentFormElement) currentEdit.getTag();
                    if (formElement != null) {
                        String editString = setEditText(formElement, s);
                        formElement.text = editString;
                        currentEdit.removeTextChangedListener(this);
                        currentEdit.setText(editString);
                        currentEdit.setSelection(editString.length());
                        currentEdit.addTextChangedListener(this);
                    }
                }
            }
        }
    };

    /**
     * Handles the results of the scanner, photo, sign and sketch activities.
     *
     * @param requestCode the request code.
     * @param resultCode  the result code.
     * @param data        the result data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch is checked by request code in turn. Apart from the scanner branch, a null
        // result or a missing target ends the handling without change.
        super.onActivityResult(requestCode, resultCode, data);
        //request code of the zxing scanner
        if (requestCode == 49374 && resultCode == RESULT_OK) {
            if (currentScannerTextView == null) {
                return;
            }
            String scanText;
            // A button scan adds the new code as a new line when the view already has text: "A1"
            // plus scan "B2" gives "A1\nB2". A table cell scan, or a scan into an empty view,
            // replaces the text.
            if (!currentScannerTextView.getText().toString().equals("") && !scannerRowClicked) {
                scanText = currentScannerTextView.getText() + "\n" + data.getStringExtra("SCAN_RESULT");
            } else {
                scanText = data.getStringExtra("SCAN_RESULT");
            }
            // The replace mode is reset at once, so the next button scan adds a line again.
            scannerRowClicked = false;
            currentScannerTextView.setText(scanText);
            DigitalDocumentFormElement formElement = (DigitalDocumentFormElement) currentScannerTextView.getTag();
            formElement.text = currentScannerTextView.getText().toString();
            saveForm();
        }
        // The flag set by startPhoto is cleared on every result, cancelled or not. The photo
        // itself is read back from the file that the camera screen left in
        // sconfig.currentPhotoFile.
        if (requestCode == REQUEST_CODE_PHOTO) {
            sconfig.simplePhoto = false;
            if (resultCode == RESULT_OK) {
                File photoFile = sconfig.currentPhotoFile;
                if (photoFile == null) {
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                if (bitmap == null) {
                    return;
                }
                Matrix matrix = new Matrix();
                // Portrait shots are turned 90 degrees and landscape shots are kept as they are.
                // The turned image is scaled to scaleFactor for storage, and a second copy is
                // scaled to imageSize for the thumbnail.
                if (!isLandscape()) {
                    matrix.postRotate(90);
                }
                Bitmap photo = BitmapSizer.getScaledDownBitmap(Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true), scaleFactor, true);
                Bitmap thumbnail = BitmapSizer.getScaledDownBitmap(photo, imageSize, true);
                if (photo == null) {
                    return;
                }
                // If the remembered target for the current mode is missing, the new photo is
                // dropped and nothing in the model changes.
                if (config.useRoundPhotos) {
                    if (currentGridViewObjectRoundPhoto == null) {
                        return;
                    }
                    // A round photo is added to the grid's list, sized and shown by refreshing its
                    // adapter, and its base64 copy goes to the element (the grid's tag). A rect
                    // photo gets a new ImageView in its layout, and that call also queues its
                    // base64 copy.
                    currentGridViewObjectRoundPhoto.gridViewPhotoObjects.add(new GridViewPhotoObject(photo, thumbnail));
                    currentGridViewObjectRoundPhoto.setAdapterGridViewSize();
                    currentGridViewObjectRoundPhoto.gridViewPhotoRoundAdapter.notifyDataSetChanged();
                    ((DigitalDocumentFormElement) currentGridViewObjectRoundPhoto.gridViewPhotos.getTag()).base64Photos.add(PhotoHelper.bitmapToBase64(photo));
                } else {
                    if (currentPhotoRect == null) {
                        return;
                    }
                    currentPhotoRect.addView(setPhotoRectView(photo, thumbnail, null, true));
                }
            }
        }
        if (requestCode == REQUEST_CODE_OPEN_PHOTO && resultCode == RESULT_OK) {
            // PhotoView reports back through config.photoDeleted and config.photoDrawn. Both are
            // reset below, so the next return starts without them.
            // The round photos are encoded again, so a deleted one drops out and a drawn one goes as drawn.
            if (config.useRoundPhotos) {
                DigitalDocumentFormElement roundElement = (DigitalDocumentFormElement) currentGridViewObjectRoundPhoto.gridViewPhotos.getTag();
                roundElement.base64Photos.clear();
                for (GridViewPhotoObject photoObject : currentGridViewObjectRoundPhoto.gridViewPhotoObjects) {
                    roundElement.base64Photos.add(PhotoHelper.bitmapToBase64(photoObject.photo));
                }
            }
            // After a delete the round grid only needs its adapter refreshed, while the rect row
            // is rebuilt from config.gridViewObjectRectPhotos.
            if (config.photoDeleted) {
                if (config.useRoundPhotos) {
                    currentGridViewObjectRoundPhoto.gridViewPhotoRoundAdapter.notifyDataSetChanged();
                } else {
                    rebuildPhotoLayout();
                }
            }
            // After drawing, a new thumbnail is made from the edited full photo, so the preview
            // shows the drawing too, and the rect row is rebuilt.
            if (config.photoDrawn) {
                if (config.selectedPhotoObject != null && config.selectedPhotoObject.photo != null) {
                    config.selectedPhotoObject.thumbnail = BitmapSizer.getScaledDownBitmap(config.selectedPhotoObject.photo,
                            imageSize, true);
                }
                rebuildPhotoLayout();
            }
            config.photoDrawn = false;
            config.photoDeleted = false;
        }
        // DrawElement hands the signature over in config.currentSign, which setSign scales, shows
        // and encodes.
        if (requestCode == REQUEST_CODE_OPEN_SIGN && resultCode == RESULT_OK) {
            setSign();
        }
        // DrawElement hands the sketch over in config.currentSketch. This code also handles
        // sketches that began as a photo through openSketchPhoto.
        if (requestCode == REQUEST_CODE_OPEN_SKETCH && resultCode == RESULT_OK) {
            setSketch();
        }
        // Sketch base photos are turned 90 degrees in portrait and 270 in landscape, unlike plain
        // photos, then scaled to scaleFactor. The result goes to the drawing screen through
        // config.currentSketchPhoto, and the drawn sketch returns as REQUEST_CODE_OPEN_SKETCH.
        if (requestCode == REQUEST_CODE_OPEN_SKETCH_PHOTO) {
            sconfig.simplePhoto = false;
            if (resultCode == RESULT_OK) {
                File photoFile = sconfig.currentPhotoFile;
                if (photoFile == null) {
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                if (bitmap == null) {
                    return;
                }
                Matrix matrix = new Matrix();
                if (!isLandscape()) {
                    matrix.postRotate(90);
                } else {
                    matrix.postRotate(270);
                }
                Bitmap photo = BitmapSizer.getScaledDownBitmap(Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true), scaleFactor, true);
                if (photo == null) {
                    return;
                }
                config.currentSketchPhoto = photo;
                openSketchPhoto();
            }
        }
    }

    /**
     * Loads the data into the view for this form.
     */
    private void loadData() {
        // Nothing is built unless both the form and the document are chosen. initializing is set
        // before any view exists, so listeners fired by filling the views skip saveForm until it
        // is cleared below.
        if (config.selectedForm != null && config.selectedDocument != null) {
            initializing = true;
            toggleLoadingOverlay(true);
            toggleLoadingOverlayOutput(getString(R.string.preparing_view));
            // The work is posted one second later so the loading overlay can appear before the
            // heavy inflating on the main thread. The Handler is bound to the thread that calls
            // loadData, so the runnable already runs there and runOnUiThread runs it at once.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Old photo wrappers are cleared first, so a reload does not keep
                            // wrappers from the previous build in config.
                            config.clearGridViewObjects();
                            setDocumentTitle();
                            setViewPagerVisibility(config.selectedForm.swipe);
                            if (config.selectedForm.swipe) {
                                showDigitalDocumentContainerSwipe();
                            } else {
                                showDigitalDocumentContainer();
                            }
                            initializing = false;
                            toggleLoadingOverlay(false);
                            // Auto scan runs only after the views exist, because it needs the
                            // scanner text view that the build stores on each form element.
                            initAutoScan();
                        }
                    });
                }
            }, 1000);
        }
    }

    /**
     * Deals with some edit text cases.
     *
     * @param formElement the DigitalDocumentFormElement.
     * @param edit        the Editable.
     * @return String.
     */
    private String setEditText(DigitalDocumentFormElement formElement, Editable edit) {
        // Only float elements change: every dot becomes a comma, so "12.5" becomes "12,5". Other
        // types come back as typed.
        String editString = edit.toString();
        if (formElement.type.equals("float")) {
            editString = editString.replace(".", ",");
        }
        return editString;
    }

    /**
     * Sets document title.
     */
    private void setDocumentTitle() {
        documentName.setText(config.selectedForm.name);
    }

    /**
     * Sets the view pager data to the swipe activity.
     */
    private void showDigitalDocumentContainerSwipe() {
        // Each container becomes one swipe page. The list is cleared first, so loading again does
        // not add pages twice.
        containerViews.clear();
        for (DigitalDocumentContainer container : config.selectedForm.containerList) {
            View swipe = LayoutInflater.from(this).inflate(R.layout.digital_document_container_swipe, null);
            TextView containerName = swipe.findViewById(R.id.ddcsTextViewContainerName);
            containerName.setText(container.name);
            LinearLayout layoutData = swipe.findViewById(R.id.ddcsLayoutData);
            for (DigitalDocumentFormElement formElement : container.elementList) {
                TableRow element = new TableRow(this);
                element.addView(getElementListView(formElement));
                layoutData.addView(element);
            }
            // Only the filled data layout and the container name go into the page list used by
            // setViewPager.
            DigitalDocumentFragmentContainer fragmentContainer = new DigitalDocumentFragmentContainer(layoutData, container.name);
            containerViews.add(fragmentContainer);
        }
        setViewPager();
    }

    /**
     * Sets the view data to the correct list.
     */
    private void showDigitalDocumentContainer() {
        // List mode stacks every container, each wrapped in a TableRow, in one layout, and clears
        // it first so a reload does not duplicate them.
        layoutListData.removeAllViews();
        for (DigitalDocumentContainer container : config.selectedForm.containerList) {
            TableRow tr = new TableRow(this);
            tr.addView(getContainerListView(container));
            layoutListData.addView(tr);
        }
    }

    /**
     * Gets the container element view.
     *
     * @param container the DigitalDocumentContainer.
     * @return View.
     */
    private View getContainerListView(DigitalDocumentContainer container) {
        // Each form element is wrapped in its own TableRow inside the container's data layout, in
        // list order.
        View view = LayoutInflater.from(this).inflate(R.layout.digital_document_container, null);
        TextView containerName = view.findViewById(R.id.ddcTextViewContainerName);
        containerName.setText(container.name);
        LinearLayout layoutData = view.findViewById(R.id.ddcLayoutData);
        for (DigitalDocumentFormElement formElement : container.elementList) {
            TableRow element = new TableRow(this);
            element.addView(getElementListView(formElement));
            layoutData.addView(element);
        }
        return view;
    }

    /**
     * Returns the element view with set data and layout.
     *
     * @param formElement the DigitalDocumentFormElement.
     * @return View.
     */
    private View getElementListView(DigitalDocumentFormElement formElement) {
        View element;
        // The layout is chosen by element type. Any other type gets the generic layout and only
        // its name and mandatory tint, because getAndSetElementByType has no case for it. Every
        // layout is expected to hold the name TextView and the icon ImageView, since both are
        // looked up without a check.
        switch (formElement.type) {
            case "photo":
                element = LayoutInflater.from(this).inflate(R.layout.digital_document_element_photo, null);
                break;
            case "text":
                element = LayoutInflater.from(this).inflate(R.layout.digital_document_element_text, null);
                break;
            case "edit":
            case "integer":
            case "float":
                element = LayoutInflater.from(this).inflate(R.layout.digital_document_element_edit, null);
                break;
            case "dropdown":
                element = LayoutInflater.from(this).inflate(R.layout.digital_document_element_dropdown, null);
                break;
            case "radio":
                element = LayoutInflater.from(this).inflate(R.layout.digital_document_element_radio_button, null);
                break;
            case "check":
                element = LayoutInflater.from(this).inflate(R.layout.digital_document_element_checkbox, null);
                break;
            case "date":
                element = LayoutInflater.from(this).inflate(R.layout.digital_document_element_date, null);
                break;
            case "time":
                element = LayoutInflater.from(this).inflate(R.layout.digital_document_element_time, null);
                break;
            case "position":
                element = LayoutInflater.from(this).inflate(R.layout.digital_document_element_position, null);
                break;
            case "sketch":
                element = LayoutInflater.from(this).inflate(R.layout.digital_document_element_sketch, null);
                break;
            case "signature":
                element = LayoutInflater.from(this).inflate(R.layout.digital_document_element_sign, null);
                break;
            case "table":
                element = LayoutInflater.from(this).inflate(R.layout.digital_document_element_table, null);
                break;
            case "datetime":
                element = LayoutInflater.from(this).inflate(R.layout.digital_document_element_datetime, null);
                break;
            case "scanner":
                element = LayoutInflater.from(this).inflate(R.layout.digital_document_element_scanner, null);
                break;
            default:
                element = LayoutInflater.from(this).inflate(R.layout.digital_document_element, null);
                break;
        }
        TextView elementName = element.findViewById(R.id.ddeTextViewElementName);
        elementName.setText(formElement.name);
        getAndSetElementByType(element, formElement);
        return element;
    }

    /**
     * Sets necessary data or listener to the element by type and depending on given data.
     *
     * @param element     the View.
     * @param formElement the DigitalDocumentFormElement.
     */
    private void getAndSetElementByType(View element, DigitalDocumentFormElement formElement) {
        // The padding is used only for the radio buttons and checkboxes created below. Throughout
        // the switch, the views carry the form element or a wrapper in their tag, which the shared
        // listeners read back.
        int padding = (int) getResources().getDimension(R.dimen.dimen_smallest);
        switch (formElement.type) {
            case "photo":
                // Round mode: the button's tag is the grid wrapper and the grid's tag is the form
                // element. The wrapper is also added to config.gridViewObjectRoundPhotos, so
                // processRoundPhotoClick can find it from the clicked GridView.
                if (config.useRoundPhotos) {
                    FloatingActionButton button = element.findViewById(R.id.ddeButtonRoundPhoto);
                    button.setOnClickListener(photoClickListener);
                    GridView gridView = element.findViewById(R.id.ddeGridViewRoundPhoto);
                    gridView.setOnItemClickListener(roundPhotoClickListener);
                    gridView.setTag(formElement);
                    GridViewObjectRoundPhoto gridViewObject = new GridViewObjectRoundPhoto(this, gridView);
                    config.gridViewObjectRoundPhotos.add(gridViewObject);
                    button.setTag(gridViewObject);
                } else {
                    // Rect mode: the button, and the icon when photoByIcon is on, carry the photo
                    // layout. The layout carries the form element, which setPhotoRectView and
                    // clearFormElementPhotos read, and any saved photos are decoded into it.
                    FloatingActionButton button = element.findViewById(R.id.ddeButtonRectPhoto);
                    button.setOnClickListener(photoClickListener);
                    LinearLayout layout = element.findViewById(R.id.ddeLayoutRectPhotos);
                    button.setTag(layout);
                    layout.setTag(formElement);
                    loadSavedPhotos(layout, formElement);
                    if (photoByIcon) {
                        ImageView imageIcon = element.findViewById(R.id.ddeImageViewIcon);
                        imageIcon.setTag(layout);
                        imageIcon.setOnClickListener(photoClickListenerView);
                    }
                }
                break;
            case "text":
                TextView textView = element.findViewById(R.id.ddeTextViewElement);
                // A document value with the same link takes precedence. When it is empty or a
                // single space, the form's own value is shown. The element's text then matches
                // what is shown, which the mandatory check reads.
                String text = getHintByElementData(formElement);
                if (text.equals("") || text.equals(" ")) {
                    textView.setText(formElement.value);
                } else {
                    textView.setText(text);
                }
                formElement.text = textView.getText().toString();
                break;
            case "integer":
            case "float":
            case "edit":
                EditText editText = element.findViewById(R.id.ddeEditTextElement);
                // The stored text wins, then the document value for the same link, then an empty
                // string.
                editText.setText(getTextByElementData(formElement, getHintByElementData(formElement)));
                editText.setTag(formElement); //saves form element inside edit, could be null
                editText.setOnFocusChangeListener(editFocusChangedListener);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // Only integer and float fields get the TextWatcher. Plain edit fields are written
                // to the model by the focus listener.
                switch (formElement.type) {
                    case "edit":
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        break;
                    case "integer":
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        editText.addTextChangedListener(editTextChangedListener);
                        break;
                    case "float":
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        editText.addTextChangedListener(editTextChangedListener);
                        break;
                }
                formElement.text = editText.getText().toString();
                break;
            case "dropdown":
                Spinner spinner = element.findViewById(R.id.ddeDropDownElement);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(spinner.getContext(),
                        android.R.layout.simple_spinner_item, formElement.options);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                DigitalDocumentSpinnerElement spinnerElement = new DigitalDocumentSpinnerElement(formElement);
                spinner.setOnItemSelectedListener(dropDownItemSelectedListener);
                spinner.setAdapter(arrayAdapter);
                spinner.setTag(spinnerElement);
                //check here first for values or default option (0)
                setSelectedByData(formElement);
                spinner.setSelection(formElement.selected);
                break;
            case "radio":
                RadioGroup radioGroup = element.findViewById(R.id.ddeRadioGroupElement);
                // Each button carries its index and the form element. Buttons are added to the
                // RadioGroup before setChecked, so the group keeps only one of them checked.
                // Checking the preselected button fires the listener, whose saveForm is skipped
                // while initializing.
                int radioIndex = 0;
                for (String option : formElement.options) {
                    RadioButton rb = new RadioButton(this);
                    rb.setPadding(padding, padding, padding, padding);
                    rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
                    rb.setText(option);
                    rb.setTag(new DigitalDocumentRadioButtonElement(radioIndex, formElement));
                    rb.setOnCheckedChangeListener(radioButtonCheckedChangeListener);
                    radioGroup.addView(rb);
                    setSelectedByData(formElement);
                    rb.setChecked(formElement.selected == radioIndex);
                    radioIndex++;
                }
                break;
            case "check":
                LinearLayout checkBoxLayout = element.findViewById(R.id.ddeLayoutCheckBox);
                // checkValuesByData marks the options checked in the document. The checked array
                // is indexed by option position, so it needs at least one entry per option. The
                // listener is attached after setChecked, so the initial state does not trigger it.
                int i = 0;
                for (String option : formElement.options) {
                    CheckBox cb = new CheckBox(this);
                    cb.setPadding(padding, padding, padding, padding);
                    cb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
                    cb.setText(option);
                    checkValuesByData(formElement);
                    if (formElement.checked != null && formElement.checked.length > 0) {
                        cb.setChecked(formElement.checked[i]);
                    }
                    cb.setTag(new DigitalDocumentCheckBoxElement(i, formElement));
                    cb.setOnCheckedChangeListener(checkBoxCheckedChangeListener);
                    checkBoxLayout.addView(cb);
                    i++;
                }
                break;
            case "date":
                TextView textViewDate = element.findViewById(R.id.ddeTextViewDate);
                // With no stored text the field is filled with today's date in "dd.MM.yyyy", so a
                // new date field starts with the current day. Tapping the text sets today again,
                // and the button opens the picker for the text view held in its tag.
                textViewDate.setText(getTextByElementData(formElement, getCurrentDateTime(1)));
                formElement.text = textViewDate.getText().toString();
                textViewDate.setHint(DATE);
                textViewDate.setOnClickListener(setCurrentDateClickListener);
                FloatingActionButton dateButton = element.findViewById(R.id.ddeButtonDate);
                dateButton.setOnClickListener(getDateClickListener);
                dateButton.setTag(textViewDate);
                textViewDate.setTag(formElement);
                break;
            case "time":
                TextView textViewTime = element.findViewById(R.id.ddeTextViewTime);
                // Same pattern as the date element, with the current time in "HH:mm" as the
                // starting value.
                textViewTime.setText(getTextByElementData(formElement, getCurrentDateTime(0)));
                formElement.text = textViewTime.getText().toString();
                textViewTime.setHint(TIME);
                textViewTime.setOnClickListener(setCurrentTimeClickListener);
                FloatingActionButton timeButton = element.findViewById(R.id.ddeButtonTime);
                timeButton.setOnClickListener(getTimeClickListener);
                timeButton.setTag(textViewTime);
                textViewTime.setTag(formElement);
                break;
            case "position":
                // The field shows only stored text; the button's tag is the field, which
                // getPositionClickListener fills with the looked-up address.
                EditText editTextPosition = element.findViewById(R.id.ddeEditTextPosition);
                editTextPosition.setHint(getString(R.string.click_map_button));
                editTextPosition.setTag(formElement);
                FloatingActionButton positionButton = element.findViewById(R.id.ddeButtonLocation);
                positionButton.setOnClickListener(getPositionClickListener);
                positionButton.setTag(editTextPosition);
                editTextPosition.setText(getTextByElementData(formElement));
                break;
            case "sketch":
                ImageView imageViewSketch = element.findViewById(R.id.ddeImageViewSketch);
                // One wrapper is shared by the image, the draw button and the photo button, so
                // every path writes its result to the same element. A saved sketch is decoded into
                // the image.
                DigitalDocumentSketchElement sketchElement = new DigitalDocumentSketchElement(formElement, imageViewSketch);
                FloatingActionButton sketchButton = element.findViewById(R.id.ddeButtonSketch);
                sketchButton.setOnClickListener(sketchClickListener);
                sketchButton.setTag(sketchElement);
                FloatingActionButton sketchPhotoButton = element.findViewById(R.id.ddeButtonSketchPhoto);
                sketchPhotoButton.setOnClickListener(sketchPhotoClickListener);
                sketchPhotoButton.setTag(sketchElement);
                loadSavedSketch(sketchElement);
                imageViewSketch.setOnClickListener(sketchClickListener);
                imageViewSketch.setTag(sketchElement);
                break;
            case "signature":
                // The button and the image both open the signature screen through the same
                // wrapper, and any saved signature is decoded into the image.
                ImageView imageViewSign = element.findViewById(R.id.ddeImageViewSign);
                FloatingActionButton signButton = element.findViewById(R.id.ddeButtonSign);
                signButton.setOnClickListener(signClickListener);
                imageViewSign.setOnClickListener(signClickListener);
                DigitalDocumentSignElement signElement = new DigitalDocumentSignElement(formElement, imageViewSign);
                signButton.setTag(signElement);
                loadSavedSignature(signElement);
                imageViewSign.setTag(signElement);
                break;
            case "table":
                // Both buttons share one table wrapper. fillTableDataRows builds the header row
                // and the data rows.
                TableLayout tableLayout = element.findViewById(R.id.ddeTableLayoutData);
                FloatingActionButton addTableRowButton = element.findViewById(R.id.ddeButtonTable);
                DigitalDocumentTableElement tableElement = new DigitalDocumentTableElement(tableLayout, formElement);
                addTableRowButton.setTag(tableElement);
                addTableRowButton.setOnClickListener(addTableRowClickListener);
                FloatingActionButton removeTableRowButton = element.findViewById(R.id.ddeButtonTableRemove);
                removeTableRowButton.setTag(tableElement);
                removeTableRowButton.setOnClickListener(removeTableRowClickListener);
                fillTableDataRows(tableElement);
                break;
            case "datetime":
                TextView textViewDateTime = element.findViewById(R.id.ddeTextViewDateTime);
                // The field starts with the stored text or the current date and time. Tapping the
                // text fills in the current moment, and the button starts the two-step picker.
                textViewDateTime.setText(getTextByElementData(formElement, getCurrentDateTime(2)));
                formElement.text = textViewDateTime.getText().toString();
                textViewDateTime.setHint(DATETIME);
                textViewDateTime.setOnClickListener(setCurrentDateTimeClickListener);
                FloatingActionButton dateTimeButton = element.findViewById(R.id.ddeButtonDateTime);
                dateTimeButton.setOnClickListener(getDateTimeClickListener);
                dateTimeButton.setTag(textViewDateTime);
                textViewDateTime.setTag(formElement);
                break;
            case "scanner":
                // The text view carries the form element. The scan and delete buttons carry the
                // text view, and the element keeps a reference to it so initAutoScan can find it
                // later.
                FloatingActionButton scannerButton = element.findViewById(R.id.ddeButtonScanner);
                scannerButton.setOnClickListener(scannerClickListener);
                TextView textScanner = element.findViewById(R.id.ddeTextViewScanner);
                textScanner.setTag(formElement);
                scannerButton.setTag(textScanner);
                FloatingActionButton deleteScanner = element.findViewById(R.id.ddeButtonScannerDelete);
                deleteScanner.setOnClickListener(deleteScanClickListener);
                deleteScanner.setTag(textScanner);
                textScanner.setText(getTextByElementData(formElement));
                textScanner.setOnClickListener(scannerClickListenerView);
                formElement.scannerTextView = textScanner;
                break;
        }
        // Every element type, the unknown ones too, gets its icon tinted red when the element is
        // mandatory.
        ImageView icon = element.findViewById(R.id.ddeImageViewIcon);
        setMandatory(formElement, icon);
    }

    /**
     * Listener to handle scanner input.
     */
    View.OnClickListener scannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Button and text scans add lines to the existing text, because scannerRowClicked is
            // cleared.
            scannerRowClicked = false;
            currentScannerTextView = (TextView) v.getTag();
            initializeScanFunction();
        }
    };

    /**
     * Listener to handle scanner input.
     */
    View.OnClickListener scannerClickListenerView = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            scannerRowClicked = false;
            currentScannerTextView = (TextView) v;
            initializeScanFunction();
        }
    };

    /**
     * Listener to handle scanner input.
     */
    View.OnClickListener scannerClickListenerRow = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Table cell scans set replace mode, so the result overwrites the cell instead of
            // adding a line.
            scannerRowClicked = true;
            currentScannerTextView = (TextView) v;
            initializeScanFunction();
        }
    };

    /**
     * Listener to delete the last scan entry.
     */
    View.OnClickListener deleteScanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The delete button's tag is the scanner text view. The last line is removed and the
            // form saved.
            currentScannerTextView = (TextView) v.getTag();
            deleteLastScanEntry();
            saveForm();
        }
    };

    /**
     * Starts the barcode scanner.
     */
    private void initializeScanFunction() {
        try {
            // IntentIntegrator starts the barcode scanner activity, whose result comes back in
            // onActivityResult. If it cannot start, the error is logged and nothing else happens.
            new IntentIntegrator(this).initiateScan();
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "integrator scanning: " + e.getMessage());
        }
    }

    /**
     * Removes the last line from the current scanner text view and from its element's value.
     */
    private void deleteLastScanEntry() {
        if (currentScannerTextView == null) {
            return;
        }
        // The last line is dropped: "A\nB\nC" becomes "A\nB", and a single line "A" becomes an
        // empty text. An empty view is left as it is.
        String scanText = currentScannerTextView.getText().toString();
        if (!scanText.equals("")) {
            String[] scanEntries = scanText.split("\n");
            String[] remainingEntries = Arrays.copyOf(scanEntries, scanEntries.length - 1);
            // From Android O on, String.join rebuilds the text. Older versions join the lines by
            // hand with the same newline separators.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                currentScannerTextView.setText(String.join("\n", remainingEntries));
            } else {
                StringBuilder builder = new StringBuilder();
                int lastIndex = remainingEntries.length - 1;
                int i = 0;
                for (String entry : remainingEntries) {
                    builder.append(entry);
                    if (i < lastIndex) {
                        builder.append("\n");
                    }
                    i++;
                }
                currentScannerTextView.setText(builder.toString());
            }
            ((DigitalDocumentFormElement) currentScannerTextView.getTag()).text = currentScannerTextView.getText().toString();
        }
    }

    /**
     * Tints the icon red if the element is mandatory.
     *
     * @param formElement the DigitalDocumentFormElement.
     * @param icon        the imageView.
     */
    private void setMandatory(DigitalDocumentFormElement formElement, ImageView icon) {
        // Only mandatory elements are tinted; others keep the icon's layout color.
        if (formElement.isMandatory) {
            icon.setColorFilter(getColor(R.color.raldavikColorRed));
        }
    }

    /**
     * Check whether data exists for this element and retrieve hint.
     *
     * @param formElement the DigitalDocumentFormElement.
     * @return the default hint as String.
     */
    private String getHintByElementData(DigitalDocumentFormElement formElement) {
        // Returns the value of the first document element whose link matches, or an empty string
        // when none does.
        for (DigitalDocumentElement element : config.selectedDocument.elementList) {
            if (element.link.equals(formElement.link)) {
                return element.value;
            }
        }
        return "";
    }

    /**
     * Check whether data exists for this element and retrieve hint.
     *
     * @param formElement the DigitalDocumentFormElement.
     * @return the default hint as String.
     */
    private String getHintByElementDataWithDefault(DigitalDocumentFormElement formElement, String defaultText) {
        // Same search as getHintByElementData, but with no match it returns the given default, or
        // an empty string for a null default.
        for (DigitalDocumentElement element : config.selectedDocument.elementList) {
            if (element.link.equals(formElement.link)) {
                return element.value;
            }
        }
        if (defaultText == null) {
            defaultText = "";
        }
        return defaultText;
    }

    /**
     * Retrieves text by formElements text value.
     *
     * @param formElement the DigitalDocumentFormElement.
     * @return the text or blank string is empty.
     */
    private String getTextByElementData(DigitalDocumentFormElement formElement) {
        // Returns the element's stored text, or an empty string when that text is null or empty.
        if (formElement.text != null && !formElement.text.equals("")) {
            return formElement.text;
        }
        return "";
    }

    /**
     * Retrieves text by formElements text value.
     *
     * @param formElement the DigitalDocumentFormElement.
     * @return the text or blank string is empty.
     */
    private String getTextByElementData(DigitalDocumentFormElement formElement, String defaultText) {
        // Stored text first, then the default, then an empty string: text "" with default "12:30"
        // gives "12:30".
        if (formElement.text != null && !formElement.text.equals("")) {
            return formElement.text;
        }
        if (defaultText == null) {
            defaultText = "";
        }
        return defaultText;
    }

    /**
     * Loads base64 data of sketch into its image view.
     *
     * @param sketchElement the DigitalDocumentSketchElement.
     */
    private void loadSavedSketch(DigitalDocumentSketchElement sketchElement) {
        // Nothing happens without a saved base64 sketch. The decoding runs on a new thread, and
        // the decoded bitmap is also kept on the wrapper so openSketch can hand it to the drawing
        // screen.
        if (sketchElement.formElement.base64Sketch != null && !sketchElement.formElement.base64Sketch.equals("")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    setNewMargin(sketchElement.sketchImageView);
                    Bitmap savedSketch = PhotoHelper.base64toBitmap(sketchElement.formElement.base64Sketch);
                    sketchElement.sketchBitmap = savedSketch;
                    sketchElement.sketchImageView.setImageBitmap(savedSketch);
                }
            }).start();
        }
    }

    /**
     * Loads base64 data of photos into the photo layout.
     *
     * @param photoLayout the LinearLayout.
     * @param formElement the DigitalDocumentFormElement.
     */
    private void loadSavedPhotos(LinearLayout photoLayout, DigitalDocumentFormElement formElement) {
        // The base64 list is copied before the thread starts, so the loop reads the entries
        // present at this moment. Decoding and thumbnail scaling run off the main thread, and the
        // views are added on the UI thread.
        if (formElement.base64Photos != null && formElement.base64Photos.size() != 0) {
            List<String> savedPhotos = new ArrayList<>(formElement.base64Photos);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Bitmap> rectPhotos = new ArrayList<>();
                    List<Bitmap> thumbnails = new ArrayList<>();
                    for (String base64Photo : savedPhotos) {
                        Bitmap rectPhoto = PhotoHelper.base64toBitmap(base64Photo);
                        rectPhotos.add(rectPhoto);
                        thumbnails.add(BitmapSizer.getScaledDownBitmap(rectPhoto, imageSize, true));
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // setPhotoRectView reads currentPhotoRect for the new wrapper and for
                            // the element in its tag, so that field points to this layout while
                            // the views are added. Afterwards it gets back its old value. false is
                            // passed because the base64 strings are already in the element.
                            LinearLayout previousPhotoRect = currentPhotoRect;
                            currentPhotoRect = photoLayout;
                            for (int i = 0; i < rectPhotos.size(); i++) {
                                photoLayout.addView(setPhotoRectView(rectPhotos.get(i), thumbnails.get(i), null, false));
                            }
                            currentPhotoRect = previousPhotoRect;
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Loads base64 data of signature into its image view.
     *
     * @param signElement the DigitalDocumentSignElement.
     */
    private void loadSavedSignature(DigitalDocumentSignElement signElement) {
        // Nothing happens without a saved base64 signature; otherwise it is decoded on a new
        // thread into the signature image.
        if (signElement.formElement.base64Sign != null && !signElement.formElement.base64Sign.equals("")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    setNewMargin(signElement.sign);
                    Bitmap savedSign = PhotoHelper.base64toBitmap(signElement.formElement.base64Sign);
                    signElement.sign.setImageBitmap(savedSign);
                }
            }).start();
        }
    }

    /**
     * Gets the current position and saves it to DigitalDocument config.
     */
    private void setPosition() {
        // The hint tells the user the lookup is running. The lookup runs on a worker thread that
        // prepares a Looper before LocationHelper is created.
        if (currentLocationEdit != null) {
            currentLocationEdit.setHint(getString(R.string.get_gps_data));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                LocationHelper locationHelper = new LocationHelper(getBaseContext());
                locationHelper.getLocation(new LocationResultListener() {
                    @Override
                    public void onResult(boolean isGPSFix, Location location) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // With no fix only the not-found text is shown; the element's text
                                // and currentLocation stay unchanged.
                                if (!isGPSFix) {
                                    if (currentLocationEdit != null) {
                                        currentLocationEdit.setText(getString(R.string.position_not_found));
                                    }
                                    return;
                                }
                                currentLocation = location;
                                //get the address
                                RetrieveGoogleMapsCityName cityName = new RetrieveGoogleMapsCityName(new Runnable() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (currentLocationEdit != null) {
                                                    currentLocationEdit.setText(config.address);
                                                    DigitalDocumentFormElement formElement = (DigitalDocumentFormElement) currentLocationEdit.getTag();
                                                    formElement.text = config.address;
                                                    saveForm();
                                                }
                                            }
                                        });
                                    }
                                });
                                try {
                                    // The request URL is built from the fix's latitude and
                                    // longitude and passed to the task. A malformed URL stops the
                                    // lookup without any message.
                                    String path = NetworkApi.geocodeUrl + "maps/api/geocode/json?latlng="
                                            + location.getLatitude() + ",+" + location.getLongitude()
                                            + "&key=" + "YOUR_GOOGLE_MAPS_API_KEY";
                                    URL url = new URL(path);
                                    cityName.execute(url);
                                } catch (MalformedURLException ex) {
                                }
                            }
                        });
                    }

                    @Override
                    public boolean tryOneTime() {
                        // tryOneTime returns false here, while getPosition's listener returns true
                        // for the same helper.
                        return false;
                    }
                });
            }
        }).start();
    }

    /**
     * Initializes the calendar instance.
     */
    private void setCalendar() {
        // A new Calendar holds the current date and time and is shared by the pickers and the set*
        // formatters.
        calendar = Calendar.getInstance();
    }

    /**
     * Opens the datepicker dialog.
     */
    private void openDatePicker() {
        // A fresh calendar is made each time, so the picker opens on today and not on an earlier
        // choice. Calendar.DATE is the day of the month.
        setCalendar();
        new DatePickerDialog(DigitalDocumentDataActivity.this, datePickerDialog, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
    }

    /**
     * Opens the timepicker dialog.
     */
    private void openTimePicker() {
        setCalendar();
        // The time picker opens at the current time in 24-hour mode.
        new TimePickerDialog(DigitalDocumentDataActivity.this, timePickerDialog, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), true).show();
    }

    /**
     * Opens the date or the time picker for a datetime element depending on the current step.
     */
    private void openDateTimePicker() {
        // Step 2 opens the date picker and step 3 the time picker; any other value opens nothing.
        switch (dateTimePicked) {
            case 2:
                openDatePicker();
                break;
            case 3:
                openTimePicker();
                break;
        }
    }

    /**
     * Formats date set by picker and sets text to currentDateText.
     */
    private void setDate() {
        if (currentDateText != null) {
            // The picked date is formatted as "dd.MM.yyyy" in the default locale, then written to
            // the view and to the element in its tag.
            SimpleDateFormat sdformat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            String formattedDate = sdformat.format(calendar.getTime());
            currentDateText.setText(formattedDate);
            DigitalDocumentFormElement formElement = (DigitalDocumentFormElement) currentDateText.getTag();
            formElement.text = currentDateText.getText().toString();
        }
    }

    /**
     * Formats time set by picker and sets text to currentTimeText.
     */
    private void setTime() {
        if (currentTimeText != null) {
            // The picked time is formatted as "HH:mm" and written to the view and to its element.
            SimpleDateFormat sdformat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String formattedTime = sdformat.format(calendar.getTime());
            currentTimeText.setText(formattedTime);
            DigitalDocumentFormElement formElement = (DigitalDocumentFormElement) currentTimeText.getTag();
            formElement.text = currentTimeText.getText().toString();
        }
    }

    /**
     * Formats time set by picker and sets text to currentDateTimeText.
     */
    private void setDateTimeTime() {
        if (currentDateTimeText != null) {
            // The cached date and the new time are joined with one space, so "dd.MM.yyyy" plus
            // "14:05" gives "dd.MM.yyyy 14:05" in the same pattern as getCurrentDateTime(2).
            SimpleDateFormat sdformat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String formattedTime = sdformat.format(calendar.getTime()),
                    formattedDateTime = dateTimeDateCacheString + " " + formattedTime;
            currentDateTimeText.setText(formattedDateTime);
            DigitalDocumentFormElement formElement = (DigitalDocumentFormElement) currentDateTimeText.getTag();
            formElement.text = currentDateTimeText.getText().toString();
        }
    }

    /**
     * Caches the date set by picker and opens the time picker for the datetime element.
     */
    private void setDateTimeDate() {
        // Only the date is cached here. Then the step switches to 3 and the time picker opens; the
        // date picker listener calls saveForm after this returns, before the time is picked.
        SimpleDateFormat sdformat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        dateTimeDateCacheString = sdformat.format(calendar.getTime());
        dateTimePicked = 3;
        openDateTimePicker();
    }

    /**
     * Generates the current date/time as string depending on the given string mode.
     *
     * @param stringMode the mode: 0 for time, 1 for date, otherwise date and time.
     * @return the current date/time as string.
     */
    private String getCurrentDateTime(int stringMode) {
        // Mode 0 gives "HH:mm", mode 1 "dd.MM.yyyy", and any other value both joined by one space,
        // formatted for now in the default locale.
        String date, time, dateTime;
        date = "dd.MM.yyyy";
        time = "HH:mm";
        dateTime = date + " " + time;
        String targetDateString;
        switch (stringMode) {
            case 0:
                targetDateString = time;
                break;
            case 1:
                targetDateString = date;
                break;
            default:
                targetDateString = dateTime;
                break;
        }
        SimpleDateFormat sdformat = new SimpleDateFormat(targetDateString, Locale.getDefault());
        return sdformat.format(Calendar.getInstance().getTime());
    }

    /**
     * Inserts current date or time to the referenced view.
     *
     * @param v          the view.
     * @param stringMode the string mode to define the what to insert.
     */
    private void setCurrentDateTime(View v, int stringMode) {
        // The view must be a TextView whose tag is a form element; view and model get the same
        // string.
        TextView tv = (TextView) v;
        String currentDateTime = getCurrentDateTime(stringMode);
        tv.setText(currentDateTime);
        DigitalDocumentFormElement formElement = (DigitalDocumentFormElement) tv.getTag();
        formElement.text = currentDateTime;
    }

    /**
     * Opens photo application.
     */
    private void startPhoto() {
        // sconfig.simplePhoto is set before the camera screen starts, and onActivityResult clears
        // it again. The shared photo list is emptied so earlier photos do not carry over.
        sconfig.simplePhoto = true;
        if (sconfig.currentPhotoList != null) {
            sconfig.currentPhotoList.clear();
        }
        startActivityForResult(new Intent(this, PhotoActivity.class), REQUEST_CODE_PHOTO);
    }

    /**
     * Opens photo application.
     */
    private void startSketchPhoto() {
        // Same setup as startPhoto, but the result comes back under the sketch photo request code,
        // which sends it on to the drawing screen.
        sconfig.simplePhoto = true;
        if (sconfig.currentPhotoList != null) {
            sconfig.currentPhotoList.clear();
        }
        startActivityForResult(new Intent(this, PhotoActivity.class), REQUEST_CODE_OPEN_SKETCH_PHOTO);
    }

    /**
     * Processes clicks to defined photo object.
     *
     * @param parent   the parent GridView.
     * @param position the item position.
     * @param v        the clicked View.
     */
    private void processRoundPhotoClick(GridView parent, int position, View v) {
        // The clicked photo comes from the grid's adapter. The wrapper is found by comparing
        // GridView instances, so the PhotoView result later updates the right grid; with no match
        // the old currentGridViewObjectRoundPhoto stays.
        GridViewPhotoObject gridViewObject = (GridViewPhotoObject) parent.getAdapter().getItem(position);
        for (GridViewObjectRoundPhoto roundPhoto : config.gridViewObjectRoundPhotos) {
            if (roundPhoto.gridViewPhotos == parent) {
                currentGridViewObjectRoundPhoto = roundPhoto;
                break;
            }
        }
        if (gridViewObject != null) {
            config.selectedPhotoObject = gridViewObject;
            openPhoto(v);
        }
    }

    /**
     * Processes clicks to defined photo object.
     *
     * @param v               the clicked View.
     * @param photoBitmapData the photo element.
     */
    private void processRectPhotoClick(View v, GridViewPhotoObject photoBitmapData) {
        // The rect wrapper's photo object becomes the shared selection that PhotoView works on.
        if (photoBitmapData != null) {
            config.selectedPhotoObject = photoBitmapData;
            openPhoto(v);
        }
    }

    /**
     * Processes clicks to take a photo for a sketch.
     */
    private void processSketchPhotoClick() {
        startSketchPhoto();
    }

    /**
     * Opens photo in photoview to zoom and draw.
     *
     * @param animationView the view for transition.
     */
    private void openPhoto(View animationView) {
        // The deleted flag is reset before opening, so only a delete in this session rebuilds the
        // photos. The clicked view is used for the shared element transition named "profile".
        if (config.selectedPhotoObject != null) {
            config.photoDeleted = false;
            startActivityForResult(new Intent(this, PhotoView.class), REQUEST_CODE_OPEN_PHOTO,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this, animationView, "profile").toBundle());
        }
    }

    /**
     * Opens the sketch photo in the draw view.
     */
    private void openSketchPhoto() {
        // The drawing screen is opened in sketch mode with the base photo already in
        // config.currentSketchPhoto.
        startActivityForResult(new Intent(this, DrawElement.class).putExtra("caller", "sketch"), REQUEST_CODE_OPEN_SKETCH);
    }

    /**
     * Opens the activity to draw a sketch, passing the current sketch if present.
     */
    private void openSketch() {
        // An existing sketch is handed to the drawing screen through config so it can be drawn on
        // further. With no sketch, config.currentSketch keeps whatever it held before.
        if (currentSketchElement != null && currentSketchElement.sketchBitmap != null) {
            config.currentSketch = currentSketchElement.sketchBitmap;
        }
        startActivityForResult(new Intent(this, DrawElement.class).putExtra("caller", "sketch"), REQUEST_CODE_OPEN_SKETCH);
    }

    /**
     * Opens the activity to take sign from view.
     */
    private void openSign() {
        // The signature screen's result returns under REQUEST_CODE_OPEN_SIGN and is handled by
        // setSign.
        startActivityForResult(new Intent(this, DrawElement.class).putExtra("caller", "sign"), REQUEST_CODE_OPEN_SIGN);
    }

    /**
     * Get width of display.
     *
     * @return int.
     */
    private int getWidth() {
        // Returns the display width in pixels, which setSign and setSketch pass to Util.scaleDown.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Refreshes the view with new margin.
     *
     * @param image the imageview to refresh.
     */
    private void setNewMargin(ImageView image) {
        // Replaces the image's layout params with MATCH_PARENT FrameLayout params, stretches the
        // bitmap with FIT_XY and sets the bordered background. Saved images, new signatures and
        // sketches, and rect photos all use it.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setBackground(AppCompatResources.getDrawable(this, R.drawable.delivery_note_bordershadow_cell));
        image.setLayoutParams(param);
    }

    /**
     * Sets the signature in view.
     */
    private void setSign() {
        // The signature goes through Util.scaleDown with the display width and a factor of 0.2.
        // The scaled bitmap is both shown and encoded, so the stored signature is the scaled one.
        if (currentSignElement != null) {
            setNewMargin(currentSignElement.sign);
            double factor = 0.2;
            Bitmap placeHolder = Util.scaleDown(config.currentSign, getWidth(), (float) factor);
            currentSignElement.sign.setImageBitmap(placeHolder);
            currentSignElement.formElement.base64Sign = PhotoHelper.bitmapToBase64(placeHolder);
        }
    }

    /**
     * Sets the sketch in view.
     */
    private void setSketch() {
        // Same as setSign with a factor of 0.6. The scaled bitmap is also kept on the wrapper, so
        // the next openSketch continues from it.
        if (currentSketchElement != null) {
            setNewMargin(currentSketchElement.sketchImageView);
            double factor = 0.6;
            Bitmap placeHolder = Util.scaleDown(config.currentSketch, getWidth(), (float) factor);
            currentSketchElement.sketchImageView.setImageBitmap(placeHolder);
            currentSketchElement.sketchBitmap = placeHolder;
            currentSketchElement.formElement.base64Sketch = PhotoHelper.bitmapToBase64(placeHolder);
        }
    }

    /**
     * Clears form element photo array.
     */
    private void clearFormElementPhotos() {
        // currentPhotoRect must be set and carry its form element. The photo list is replaced with
        // a new empty list rather than cleared in place.
        DigitalDocumentFormElement formElement = (DigitalDocumentFormElement) currentPhotoRect.getTag();
        formElement.base64Photos = new ArrayList<>();
    }

    /**
     * Adds a view to the layout.
     * @param bitmap the bitmap to show.
     * @param thumbnail the bitmap for thumbnail.
     * @param savedObject the saved object, if null, there will be a new object instance.
     * @param addBase64Photo flag to indicate if base64Photo should be added.
     * @return the added imageview.
     */
    private ImageView setPhotoRectView(Bitmap bitmap, Bitmap thumbnail, GridViewObjectRectPhoto savedObject,
                                       boolean addBase64Photo) {
        // The view is limited to the rect photo dimensions and shows the thumbnail. With no
        // savedObject a new wrapper bound to currentPhotoRect is created and registered in config,
        // so currentPhotoRect must point to the target layout before this call.
        ImageView placeHolder = new ImageView(this);
        setNewMargin(placeHolder);
        placeHolder.setMaxWidth((int) getResources().getDimension(R.dimen.digital_document_element_photo_width));
        placeHolder.setMaxHeight((int) getResources().getDimension(R.dimen.digital_document_element_photo_height));
        placeHolder.setImageBitmap(thumbnail);
        placeHolder.setOnClickListener(rectPhotoClickListener);
        if (savedObject == null) {
            GridViewPhotoObject gridViewPhotoObject = new GridViewPhotoObject(bitmap, thumbnail);
            savedObject = new GridViewObjectRectPhoto(gridViewPhotoObject, currentPhotoRect);
            config.gridViewObjectRectPhotos.add(savedObject);
        }
        DigitalDocumentFormElement formElement = (DigitalDocumentFormElement) currentPhotoRect.getTag();
        // The base64 copy is encoded and appended right away, in call order. Callers pass false
        // when the string is already stored.
        if (formElement != null && addBase64Photo) {
            formElement.base64Photos.add(PhotoHelper.bitmapToBase64(bitmap));
        }
        // The wrapper in the tag lets rectPhotoClickListener find both the photo and its layout.
        placeHolder.setTag(savedObject);
        return placeHolder;
    }

    /**
     * Removes and adds again every photo of the layout.
     */
    private void rebuildPhotoLayout() {
        if (currentPhotoRect == null) {
            if (sconfig.debugMode) {
                Toast.makeText(this, "currentPhotoRect is null", Toast.LENGTH_LONG).show();
            }
            return;
        }
        // The views and the base64 list are both cleared, then refilled from the entries of
        // config.gridViewObjectRectPhotos that belong to this layout. This way deleted photos
        // drop out and drawn ones are encoded again.
        currentPhotoRect.removeAllViews();
        clearFormElementPhotos();
        for (GridViewObjectRectPhoto gridViewObjectRectPhoto : config.gridViewObjectRectPhotos) {
            // Wrappers are matched to this layout by identity, so photos of other photo elements
            // are skipped. Passing the existing wrapper avoids registering it twice: with three
            // wrappers, two of them for this layout, the row gets two views and the element two
            // base64 strings.
            if (gridViewObjectRectPhoto.photoLayout != currentPhotoRect) continue;
            ImageView newPhoto = setPhotoRectView(gridViewObjectRectPhoto.photoObject.photo,
                    gridViewObjectRectPhoto.photoObject.thumbnail, gridViewObjectRectPhoto, true);
            currentPhotoRect.addView(newPhoto);
        }
    }

    /**
     * Fills the used table data rows.
     *
     * @param tableElement the table element that has the rows.
     */
    private void fillTableDataRows(DigitalDocumentTableElement tableElement) {
        // A null table wrapper builds nothing.
        if (tableElement == null) {
            return;
        }
        loadTableDataHeader(tableElement);
    }

    /**
     * Creates a tab layout params view.
     * @return TableRow.LayoutParams.
     */
    private TableRow.LayoutParams getTableLayoutParams() {
        // Wrap-content width, full height and a dimen_middle margin on all four sides.
        // loadTableDataHeader uses one instance for all its header cells.
        TableRow.LayoutParams tableLayoutParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.MATCH_PARENT
        );
        tableLayoutParams.setMargins((int) getResources().getDimension(R.dimen.dimen_middle),
                (int) getResources().getDimension(R.dimen.dimen_middle),
                (int) getResources().getDimension(R.dimen.dimen_middle),
                (int) getResources().getDimension(R.dimen.dimen_middle));
        return tableLayoutParams;
    }

    /**
     * Creates a tab layout params view.
     * @return TableRow.LayoutParams.
     */
    private TableRow.LayoutParams getTableLayoutParamsEdit() {
        // Same size as getTableLayoutParams but without margins; used for editable cells.
        return new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.MATCH_PARENT
        );
    }

    /**
     * Gets a TableRow with our used layout.
     *
     * @return TableRow.
     */
    private TableRow getRow() {
        // Each row starts with the header row background. Data rows may then get the selected
        // background for rows added by hand.
        TableRow row = new TableRow(this);
        row.setBackground(AppCompatResources.getDrawable(this, R.drawable.delivery_note_header_row_shape));
        return row;
    }

    /**
     * Gets the defined text size.
     *
     * @return int.
     */
    private int getTextSize() {
        // Both sizes are pixel values and are used with COMPLEX_UNIT_PX, so they are not scaled a
        // second time.
        return (int) getResources().getDimension(R.dimen.digital_document_table_element_text_size);
    }

    /**
     * Gets the defined header text size.
     *
     * @return int.
     */
    private int getHeaderTextSize() {
        return (int) getResources().getDimension(R.dimen.digital_document_table_header_text_size);
    }

    /**
     * Gets a DigitalDocumentFormElement by given row and element link.
     *
     * @param tableFormRow       the row that is a collection of elements.
     * @param defaultTableLink the element link to search for.
     * @return DigitalDocumentFormElement.
     */
    private DigitalDocumentFormElement getTableFormRowElement(DigitalDocumentTableFormRow tableFormRow, String defaultTableLink) {
        // Linear search by link in the row's elements. Returns null when the row is null or no
        // element matches.
        if (tableFormRow == null) {
            return null;
        }
        for (DigitalDocumentFormElement element : tableFormRow.formElementList) {
            if (element.link.equals(defaultTableLink)) {
                return element;
            }
        }
        return null;
    }

    /**
     * Inserts header in header row of table.
     *
     * @param element the table element.
     */
    private void loadTableDataHeader(DigitalDocumentTableElement element) {
        // Without column definitions the table layout is left as it is. Otherwise it is cleared,
        // one bold header cell is made per column of a supported type, and the rows are built
        // below it. Columns of other types get no header cell.
        TableLayout tableLayout = element.tableLayout;
        DigitalDocumentFormElement formElement = element.formElement;
        if (formElement.tableData != null && formElement.tableData.size() != 0) {
            tableLayout.removeAllViews();
            TableRow.LayoutParams tableLayoutParams = getTableLayoutParams();
            TableRow rowHeader = getRow();

            for (DigitalDocumentTableForm tableForm : formElement.tableData) {
                switch (tableForm.type) {
                    case "text":
                    case "edit":
                    case "integer":
                    case "float":
                    case "check":
                    case "dropdown":
                    case "radio":
                    case "datetime":
                    case "date":
                    case "time":
                    case "scanner":
                        TextView headerText = new TextView(this);
                        headerText.setText(tableForm.value);
                        headerText.setGravity(Gravity.CENTER_VERTICAL);
                        headerText.setTypeface(headerText.getTypeface(), Typeface.BOLD);
                        headerText.setTextColor(getResources().getColor(R.color.raldavik_delivery_note_text_dark));
                        headerText.setLayoutParams(tableLayoutParams);
                        headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getHeaderTextSize());
                        rowHeader.addView(headerText);
                        break;
                }
            }
            tableLayout.addView(rowHeader);
            loadTableDataRows(tableLayout, formElement);
        }
    }

    /**
     * Checks if formElement should be get from currentSave (false) or currentData version.
     *
     * @return boolean.
     */
    private boolean emptyBuiltSavedFormOpened() {
        // True only for a form that was built empty and reopened from the list; its rows then come
        // from the form's own saved rows instead of the document.
        return fromListSelected && config.selectedForm.emptyBuilt;
    }

    /**
     * Inserts data into rows.
     *
     * @param tableLayout the layout of that element.
     * @param formElement the element.
     */
    private void loadTableDataRows(TableLayout tableLayout, DigitalDocumentFormElement formElement) {
        try {
            TableRow row;
            boolean manuallyAdded;
            // Saved-form path: each saved form row becomes one row, and its element at position i
            // is paired with column definition i, so the element order must match the column
            // order.
            if (emptyBuiltSavedFormOpened()) {
                for (DigitalDocumentTableFormRow formRow : formElement.tableRows) {
                    row = getRow();
                    manuallyAdded = formRow.manuallyAdded;
                    if (manuallyAdded) {
                        row.setBackground(AppCompatResources.getDrawable(this, R.drawable.digital_document_table_row_background_selected));
                    } else {
                        row.setBackground(AppCompatResources.getDrawable(this, R.drawable.delivery_note_header_row_shape));
                    }
                    int i = 0;
                    for (DigitalDocumentFormElement element : formRow.formElementList) {
                        DigitalDocumentTableForm tableForm = formElement.tableData.get(i);
                        addFormRowToLayout(formRow, element, row, tableForm);
                        i++;
                    }
                    tableLayout.addView(row);
                }
            } else {
                boolean formRowExists;
                DigitalDocumentTableFormRow formRow;
                // Document path: rows come from the document table with the same link, and form
                // rows are paired with them by index.
                for (DigitalDocumentTable table : config.selectedDocument.tableList) {
                    if (formElement.link.equals(table.link)) {
                        // When the form has more rows than the document, such as rows added by
                        // hand and saved, addAdditionalRows adds document rows until both lists
                        // have the same length.
                        if (table.tableRows.size() < formElement.tableRows.size()) {
                            addAdditionalRows(table.tableRows, formElement.tableRows);
                        }
                        int i = 0;
                        for (DigitalDocumentTableRow tableRow : table.tableRows) {
                            formRowExists = false;
                            row = getRow();
                            manuallyAdded = tableRow.manuallyAdded;
                            if (manuallyAdded) {
                                row.setBackground(AppCompatResources.getDrawable(this, R.drawable.digital_document_table_row_background_selected));
                            } else {
                                row.setBackground(AppCompatResources.getDrawable(this, R.drawable.delivery_note_header_row_shape));
                            }
                            // While the document still has more rows than the form, a new form row
                            // is created and appended after the cells are built. Otherwise the
                            // form row at the same index is reused.
                            if (table.tableRows.size() > formElement.tableRows.size()) {
                                formRow = new DigitalDocumentTableFormRow();
                            } else {
                                formRow = formElement.tableRows.get(i);
                                if (formRow != null) {
                                    formRowExists = true;
                                } else {
                                    //formRow was removed after manual deletion, but should exist
                                    formRow = new DigitalDocumentTableFormRow();
                                }
                            }
                            // The form row takes over the document row's manual flag, which later
                            // decides if the row can be removed.
                            formRow.manuallyAdded = tableRow.manuallyAdded;
                            addRowToLayout(tableRow, formElement, formRow, row);
                            i++;
                            if (!formRowExists) {
                                formElement.tableRows.add(formRow);
                            }
                            tableLayout.addView(row);
                        }
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Gets a textview for row data that need to be editable.
     *
     * @param formElement the DigitalDocumentFormElement.
     * @param layoutParams the TableRow.LayoutParams view.
     * @param defaultTableText the default text value.
     * @return TextView.
     */
    private EditText getRowTextViewAsEdit(DigitalDocumentFormElement formElement, TableRow.LayoutParams layoutParams,
                                          String defaultTableText) {
        // Editable cell for text columns in rows added by hand. The default text is only the hint,
        // the shown text comes from the stored text or the document value, and
        // editFocusChangedListener commits changes because addRowToLayout sets such elements to
        // type "edit".
        EditText rowEdit = new EditText(this);
        rowEdit.setGravity(Gravity.CENTER_VERTICAL);
        rowEdit.setTextColor(getResources().getColor(R.color.raldavik_delivery_note_text_dark));
        rowEdit.setLayoutParams(getTableLayoutParamsEdit());
        rowEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        rowEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        rowEdit.setTag(formElement); //saves form element inside edit, could be null
        rowEdit.setOnFocusChangeListener(editFocusChangedListener);
        rowEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        rowEdit.setHint(defaultTableText);
        rowEdit.setText(getTextByElementData(formElement, getHintByElementData(formElement)));
        formElement.text = rowEdit.getText().toString();
        return rowEdit;
    }

    /**
     * Gets a textview for row data.
     *
     * @param formElement the DigitalDocumentFormElement.
     * @param layoutParams the TableRow.LayoutParams view.
     * @param defaultTableText the default text value.
     * @return TextView.
     */
    private TextView getRowTextView(DigitalDocumentFormElement formElement, TableRow.LayoutParams layoutParams,
                                    String defaultTableText) {
        // Read-only cell showing the default text; the element's text is set to that same string.
        TextView headerText = new TextView(this);
        headerText.setText(defaultTableText);
        headerText.setGravity(Gravity.CENTER_VERTICAL);
        headerText.setTextColor(getResources().getColor(R.color.raldavik_delivery_note_text_dark));
        headerText.setLayoutParams(layoutParams);
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        formElement.text = headerText.getText().toString();
        return headerText;
    }

    /**
     * Builds and handles the data add for edittext rows.
     *
     * @param formElement     the DigitalDocumentFormElement.
     * @param layoutParams    the TableRow.LayoutParams.
     * @param defaultTableText the default text coming from table element.
     * @param elementType the element type.
     * @return EditText.
     */
    private EditText getRowEditText(DigitalDocumentFormElement formElement,
                                    TableRow.LayoutParams layoutParams, String defaultTableText, String elementType) {
        // The text falls back in this order: stored text, document value with the same link, the
        // column default, then an empty string. With no text, no document value and default "5"
        // the cell shows "5". The TextWatcher is added after setText, so the initial text does not
        // trigger it.
        EditText rowEdit = new EditText(this);
        rowEdit.setGravity(Gravity.CENTER_VERTICAL);
        rowEdit.setTextColor(getResources().getColor(R.color.raldavik_delivery_note_text_dark));
        rowEdit.setLayoutParams(getTableLayoutParamsEdit());
        rowEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        rowEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        String defaultValue = getHintByElementDataWithDefault(formElement, defaultTableText);
        rowEdit.setText(getTextByElementData(formElement, defaultValue));
        switch (elementType) {
            case "edit":
                rowEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case "integer":
                rowEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                rowEdit.addTextChangedListener(editTextChangedListener);
                break;
            case "float":
                rowEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                rowEdit.addTextChangedListener(editTextChangedListener);
                break;
        }
        rowEdit.setTag(formElement);
        rowEdit.setOnFocusChangeListener(editFocusChangedListener);
        formElement.text = rowEdit.getText().toString();
        return rowEdit;
    }

    /**
     * Builds the checkbox element and handles the data add.
     *
     * @param formElement   the DigitalDocumentFormElement.
     * @param manuallyAdded the boolean flag.
     * @param options       the option strings.
     * @return LinearLayout.
     */
    private LinearLayout getRowCheckBox(DigitalDocumentFormElement formElement, boolean manuallyAdded, List<String> options) {
        // A single checkbox labelled with the first option. The given options are appended to the
        // element's option list, which the checkbox listener uses to size the checked array. Its
        // state comes from checked[0], and the listener is attached afterwards.
        LinearLayout checkBoxLayout = new LinearLayout(this);
        if (manuallyAdded) {
            checkBoxLayout.setBackground(AppCompatResources.getDrawable(this, R.drawable.digital_document_table_row_background_selected_checkbox));
        } else {
            checkBoxLayout.setBackground(AppCompatResources.getDrawable(this, R.drawable.digital_document_check_box_background));
        }
        CheckBox cb = new CheckBox(this);
        if (options != null && options.size() > 0) {
            cb.setText(options.get(0));
        }
        cb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        cb.setGravity(Gravity.CENTER);
        if (options != null) {
            formElement.options.addAll(options);
        }
        DigitalDocumentCheckBoxElement checkBoxElement = new DigitalDocumentCheckBoxElement(0, formElement);
        if (formElement.checked != null) {
            cb.setChecked(formElement.checked[0]);
        }
        cb.setTag(checkBoxElement);
        cb.setOnCheckedChangeListener(checkBoxCheckedChangeListener);
        checkBoxLayout.addView(cb);
        return checkBoxLayout;
    }

    /**
     * Builds the spinner element and handles the data add.
     *
     * @param formElement   the DigitalDocumentFormElement.
     * @param manuallyAdded the boolean flag.
     * @param options       the given options as string.
     * @return LinearLayout.
     */
    private LinearLayout getRowSpinner(DigitalDocumentFormElement formElement, boolean manuallyAdded, List<String> options) {
        // The spinner shows the given options and starts on the element's selected index. Its tag
        // wrapper holds the cell layout and the element, so the shared selection listener writes
        // back to the right element.
        LinearLayout checkBoxLayout = new LinearLayout(this);
        if (manuallyAdded) {
            checkBoxLayout.setBackground(AppCompatResources.getDrawable(this, R.drawable.digital_document_table_row_background_selected_checkbox));
        } else {
            checkBoxLayout.setBackground(AppCompatResources.getDrawable(this, R.drawable.digital_document_check_box_background));
        }
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(spinner.getContext(),
                android.R.layout.simple_spinner_item, options);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        spinner.setPopupBackgroundDrawable(getResources().getDrawable(R.drawable.delivery_note_bordershadow_cell));
        spinner.setOnItemSelectedListener(dropDownItemSelectedListener);
        spinner.setSelection(formElement.selected);
        spinner.setTag(new DigitalDocumentSpinnerElement(checkBoxLayout, formElement));
        checkBoxLayout.addView(spinner);
        return checkBoxLayout;
    }

    /**
     * Builds the scanner element and handles the data add.
     *
     * @param formElement   the DigitalDocumentFormElement.
     * @param layoutParams  the params.
     * @return TextView.
     */
    private TextView getRowScanner(DigitalDocumentFormElement formElement, TableRow.LayoutParams layoutParams) {
        // Tapping the cell starts a scan in replace mode. Only the element's stored text is shown;
        // otherwise the scan hint appears.
        TextView headerText = new TextView(this);
        headerText.setHint(getString(R.string.scan_package));
        headerText.setGravity(Gravity.CENTER_VERTICAL);
        headerText.setTextColor(getResources().getColor(R.color.raldavik_delivery_note_text_dark));
        headerText.setLayoutParams(layoutParams);
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        headerText.setOnClickListener(scannerClickListenerRow);
        headerText.setTag(formElement);
        headerText.setText(getTextByElementData(formElement));
        formElement.text = headerText.getText().toString();
        return headerText;
    }

    /**
     * Builds and a colum for date, time or datetim and handles the data add.
     *
     * @param formElement     the DigitalDocumentFormElement.
     * @param layoutParams    the TableRow.LayoutParams.
     * @param defaultText the default text coming from table element.
     * @param hintText the text used if no default text is given.
     * @param elementType the element type: 0 for date, 1 for time, 2 for datetime.
     * @return TextView.
     */
    private TextView getRowDateAndTime(DigitalDocumentFormElement formElement, TableRow.LayoutParams layoutParams,
                                       String defaultText, String hintText, int elementType) {
        // elementType chooses the row listener: 0 date, 1 time, 2 datetime. The text falls back
        // from stored text to document value to defaultText to hintText, so an empty time cell
        // shows and stores "HH:MM".
        TextView headerText = new TextView(this);
        headerText.setGravity(Gravity.CENTER_VERTICAL);
        headerText.setTextColor(getResources().getColor(R.color.raldavik_delivery_note_text_dark));
        headerText.setLayoutParams(layoutParams);
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        switch (elementType) {
            case 0:
                headerText.setOnClickListener(getDateClickListenerRow);
                break;
            case 1:
                headerText.setOnClickListener(getTimeClickListenerRow);
                break;
            case 2:
                headerText.setOnClickListener(getDateTimeClickListenerRow);
                break;
        }
        headerText.setTag(formElement);
        String defaultVal = getHintByElementDataWithDefault(formElement, defaultText);
        if (defaultVal.equals("")) {
            defaultVal = hintText;
        }
        headerText.setText(getTextByElementData(formElement, defaultVal));
        formElement.text = headerText.getText().toString();
        return headerText;
    }

    /**
     * Builds the given form element data and adds it to the return layout in the given order.
     *
     * @param formElement   the DigitalDocumentFormElement.
     * @param row           the TableRow returned layout.
     * @param tableForm the Table form.
     */
    private void addFormRowToLayout(DigitalDocumentTableFormRow formRow, DigitalDocumentFormElement formElement, TableRow row, DigitalDocumentTableForm tableForm) {
        // Rebuilds one cell from a saved form row element by that element's type. tableForm
        // supplies the dropdown options, and the row's manual flag decides if a text cell can be
        // edited.
        TableRow.LayoutParams tableLayoutParams = getTableLayoutParams();
        switch (formElement.type) {
            case "date":
                row.addView(getRowDateAndTime(formElement, tableLayoutParams, formElement.text, DATE, 0));
                break;
            case "time":
                row.addView(getRowDateAndTime(formElement, tableLayoutParams, formElement.text, TIME, 1));
                break;
            case "datetime":
                row.addView(getRowDateAndTime(formElement, tableLayoutParams, formElement.text, DATETIME, 2));
                break;
            case "check":
                row.addView(getRowCheckBox(formElement, formRow.manuallyAdded, formElement.options));
                break;
            case "dropdown":
                row.addView(getRowSpinner(formElement, formRow.manuallyAdded, tableForm.options));
                break;
            case "text":
                if (formRow.manuallyAdded) {
                    row.addView(getRowTextViewAsEdit(formElement, tableLayoutParams, formElement.text));
                } else {
                    row.addView(getRowTextView(formElement, tableLayoutParams, formElement.text));
                }
                break;
            case "edit":
            case "float":
            case "integer":
                row.addView(getRowEditText(formElement, tableLayoutParams, formElement.text, formElement.type));
                break;
            case "scanner":
                row.addView(getRowScanner(formElement, tableLayoutParams));
                break;
        }
    }

    /**
     * Builds the given form element data and adds it to the return layout in the given order.
     *
     * @param tableRow   the table row.
     * @param formElement   the DigitalDocumentFormElement.
     * @param tableFormRow           the TableRow returned layout.
     * @param row TableRow.
     */
    private void addRowToLayout(DigitalDocumentTableRow tableRow, DigitalDocumentFormElement formElement, DigitalDocumentTableFormRow tableFormRow, TableRow row) {
        // For each document element the column with the same link is looked up, and the matching
        // element of the form row is reused or a new one is created. The cell is built by column
        // type with the document value as default. Elements whose link matches no column get no
        // cell.
        TableRow.LayoutParams tableLayoutParams = getTableLayoutParams();
        boolean formRowExists = false;
        for (DigitalDocumentElement element : tableRow.elementList) {
            for (DigitalDocumentTableForm tableForm : formElement.tableData) {
                if (element.link.equals(tableForm.link)) {
                    //add data to tableRows layout, add some if data.size() is bigger than tableFormRows
                    DigitalDocumentFormElement nFormElement = getTableFormRowElement(tableFormRow, tableForm.link);
                    if (nFormElement == null) {
                        nFormElement = new DigitalDocumentFormElement(element.link);
                    } else {
                        formRowExists = true;
                    }
                    switch (tableForm.type) {
                        case "date":
                            row.addView(getRowDateAndTime(nFormElement, tableLayoutParams, element.value, DATE, 0));
                            break;
                        case "time":
                            row.addView(getRowDateAndTime(nFormElement, tableLayoutParams, element.value, TIME, 1));
                            break;
                        case "datetime":
                            row.addView(getRowDateAndTime(nFormElement, tableLayoutParams, element.value, DATETIME, 2));
                            break;
                        case "text":
                            if (element.manuallyAdded) {
                                row.addView(getRowTextViewAsEdit(nFormElement, tableLayoutParams, element.value));
                            } else {
                                row.addView(getRowTextView(nFormElement, tableLayoutParams, element.value));
                            }
                            break;
                        case "float":
                        case "integer":
                        case "edit":
                            row.addView(getRowEditText(nFormElement, tableLayoutParams, element.value, tableForm.type));
                            break;
                        case "scanner":
                            row.addView(getRowScanner(nFormElement, tableLayoutParams));
                            break;
                        case "check":
                            row.addView(getRowCheckBox(nFormElement, tableRow.manuallyAdded, tableForm.options));
                            break;
                        case "dropdown":
                            row.addView(getRowSpinner(nFormElement, tableRow.manuallyAdded, tableForm.options));
                            break;
                    }
                    // Text columns in rows added by hand become type "edit", so
                    // editFocusChangedListener commits what the user types. All others take the
                    // column type.
                    switch (tableForm.type) {
                        case "text":
                            if (element.manuallyAdded) {
                                nFormElement.type = "edit";
                            } else {
                                nFormElement.type = tableForm.type;
                            }
                            break;
                        default:
                            nFormElement.type = tableForm.type;
                            break;
                    }
                    // A new element is added to the form row only while no existing element has
                    // been found earlier in this row. The break stops after the first matching
                    // column.
                    if (!formRowExists) {
                        tableFormRow.formElementList.add(nFormElement);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Adds a table row to the layout.
     *
     * @param tableElement the element.
     */
    private void addTableRow(DigitalDocumentTableElement tableElement) {
        // A new document row gets one empty, hand-added element per column and is appended to the
        // first document table with the same link, then drawn at once.
        if (tableElement == null) {
            return;
        }
        for (DigitalDocumentTable table : config.selectedDocument.tableList) {
            if (tableElement.formElement.link.equals(table.link)) {
                //fill jsonTable.tableRow.elementList with tableForm
                DigitalDocumentTableRow tableRow = new DigitalDocumentTableRow();
                for (DigitalDocumentTableForm tableForm : tableElement.formElement.tableData) {
                    DigitalDocumentElement element = new DigitalDocumentElement(tableForm.link, "", true);
                    tableRow.elementList.add(element);
                }
                tableRow.manuallyAdded = true;
                table.tableRows.add(tableRow);
                addRowToTableLayout(tableElement, table, tableRow);
                break;
            }
        }
    }

    /**
     * Adds the row to the used table layout.
     *
     * @param tableElement the element.
     * @param table the table.
     * @param tableRow the table row.
     */
    private void addRowToTableLayout(DigitalDocumentTableElement tableElement, DigitalDocumentTable table, DigitalDocumentTableRow tableRow) {
        // Builds and appends the row for a document row that was just added. Any missing argument
        // builds nothing.
        if (tableElement == null) {
            return;
        }
        TableLayout tableLayout = tableElement.tableLayout;
        if (tableLayout == null || table == null || tableRow == null) {
            return;
        }
        TableRow.LayoutParams tableLayoutParams = getTableLayoutParams();
        TableRow row;
        boolean manuallyAdded;
        DigitalDocumentTableFormRow formRow;
        row = getRow();
        manuallyAdded = tableRow.manuallyAdded;
        if (manuallyAdded) {
            row.setBackground(AppCompatResources.getDrawable(this, R.drawable.digital_document_table_row_background_selected));
        } else {
            row.setBackground(AppCompatResources.getDrawable(this, R.drawable.delivery_note_header_row_shape));
        }
        //set tableRows
        boolean formRowExists = false;
        // Since the document row was just added, the document usually has more rows than the form,
        // and a new form row is created. Otherwise the last form row is reused.
        if (table.tableRows.size() > tableElement.formElement.tableRows.size()) {
            formRow = new DigitalDocumentTableFormRow();
        } else {
            //formRow was removed after manual deletion, but should exist
            formRow = tableElement.formElement.tableRows.get(tableElement.formElement.tableRows.size() - 1);
            if (formRow != null) {
                formRowExists = true;
            } else {
                formRow = new DigitalDocumentTableFormRow();
            }
        }
        formRow.manuallyAdded = tableRow.manuallyAdded;
        addRowToLayout(tableRow, tableElement.formElement, formRow, row);
        if (!formRowExists) {
            tableElement.formElement.tableRows.add(formRow);
        }
        tableLayout.addView(row);
    }

    /**
     * Removes the last added table row from layout.
     *
     * @param tableElement the table element that has the layout.
     */
    private void removeTableRow(DigitalDocumentTableElement tableElement) {
        // Only the last row can be removed, and only if it was added by hand; an original row
        // shows a toast and is kept.
        if (tableElement == null) {
            return;
        }
        if (tableElement.formElement.tableRows.size() == 0) {
            return;
        }
        int lastRowIndex = tableElement.formElement.tableRows.size() - 1;
        if (!tableElement.formElement.tableRows.get(lastRowIndex).manuallyAdded) {
            Toast.makeText(this, getString(R.string.remove_manually_added_only), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The last document row is removed from every document table with the same link. A
            // failure is logged, and the form row and the view are removed anyway.
            for (DigitalDocumentTable table : config.selectedDocument.tableList) {
                if (tableElement.formElement.link.equals(table.link)) {
                    //remove the element from table.tableRows
                    if (table.tableRows.size() > 0) {
                        table.tableRows.remove(table.tableRows.size() - 1);
                    }
                }
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
        //remove the element from formRows and remove the last row from tableLayout
        tableElement.formElement.tableRows.remove(tableElement.formElement.tableRows.size() - 1);
        // The header is the layout's first child, so with at least one form row the last child is
        // a data row: header plus three rows removes child index 3.
        tableElement.tableLayout.removeView(tableElement.tableLayout.getChildAt(tableElement.tableLayout.getChildCount() - 1));
    }

    /**
     * Adds additional rows to introduced table rows list
     *
     * @param tableRows     the new tableRow list.
     * @param tableFormRows the current tableFormRows.
     */
    private void addAdditionalRows(List<DigitalDocumentTableRow> tableRows, List<DigitalDocumentTableFormRow> tableFormRows) {
        // Form rows at or beyond the old document row count become new document rows built from
        // their elements' links and texts and marked as added by hand. With two document rows and
        // four form rows, rows for indexes 2 and 3 are appended.
        int i = 0, tableRowSize;
        tableRowSize = tableRows.size();
        DigitalDocumentTableRow row;
        for (DigitalDocumentTableFormRow formRow : tableFormRows) {
            if (i > (tableRowSize - 1)) {
                //add a new row for each form row beyond the old table row count
                row = new DigitalDocumentTableRow();
                for (DigitalDocumentFormElement formElement : formRow.formElementList) {
                    DigitalDocumentElement element = new DigitalDocumentElement(formElement.link, formElement.text, true);
                    row.elementList.add(element);
                }
                row.manuallyAdded = true;
                tableRows.add(row);
            }
            i++;
        }
    }

    /**
     * Shows a msg dlg.
     */
    private void showMsgDlgModified() {
        // The dialog cannot be dismissed without a choice. Accept restores the saved version,
        // cancel deletes it and clones the form fresh, and both then build the views.
        String title, description;
        title = getString(R.string.delivery_note_modified);
        description = getString(R.string.digital_document_modified_text);
        MaterialDialog dlgMsg = new MaterialDialog(this, title, description);
        dlgMsg.setAccept(R.string.load_title);
        dlgMsg.setCancel(R.string.delete_title);
        dlgMsg.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean choice) {
                if (choice) {
                    config.setSavedDocumentVersion();
                } else {
                    config.deleteSavedDocumentVersion();
                    config.cloneFormWithDataId();
                }
                loadData();
                dlgMsg.dismiss();
            }
        });
        dlgMsg.setCancelable(false);
        dlgMsg.show();
    }

    /**
     * Prepares to send the document. Simply tries to save data as last version and sends the data to the server.
     */
    private void prepareSendDocument() {
        // Saves first so the latest input is stored. getPosition then checks the mandatory fields
        // before the location lookup and the send.
        saveForm();
        getPosition();
    }

    /**
     * Attempts to send the document to the server.
     */
    private void sendDigitalDocument() {
        // The connection is checked once, before sending starts. The 500 ms delay lets the overlay
        // show, and the overlay is hidden right after the send call starts, not when it ends.
        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.digital_document_sending));
        final boolean isInternetConnection = sconfig.isStrongInternetConnectionAvailable(this);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        config.sendDigitalDocument(new NetworkOperation.OperationDoneListener() {
                            @Override
                            public void operationExecuted(boolean success) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // With a connection, the callback shows success or failure
                                        // and then finishes the same way in both cases. Without
                                        // one, the callback does nothing and the offline branch
                                        // below finishes instead.
                                        if (isInternetConnection) {
                                            if (success) {
                                                Toast.makeText(getBaseContext(), getString(R.string.digital_document_sent), Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(getBaseContext(), getString(R.string.digital_document_sending_failed), Toast.LENGTH_LONG).show();
                                            }
                                            // formWasSent is set before handleDocumentSent so a
                                            // following onBackPressed does not save the sent form
                                            // again.
                                            formWasSent = true;
                                            handleDocumentSent();
                                        }
                                    }
                                });
                            }
                        });
                        toggleLoadingOverlay(false);
                        if (!isInternetConnection) {
                            //without internet, delete the saved version and finish all the same
                            config.deleteSavedDocumentVersion();
                            formWasSent = true;
                            handleDocumentSent();
                        }
                    }
                });
            }
        }, 500);
    }

    /**
     * Checks if all the data is filled for mandatory fields.
     *
     * @return boolean,
     */
    private boolean checkMandatoryFields() {
        // A missing form fails the check and blocks sending. An empty document opened from order
        // management passes without any check.
        if (config.selectedForm == null) {
            return false;
        }
        if (config.openEmptyDocumentFromOrdermanagement) {
            return true;
        }
        boolean mandatoryFieldEmpty, signatureFieldEmpty, photoFieldEmpty;
        mandatoryFieldEmpty = false;
        signatureFieldEmpty = true;
        photoFieldEmpty = true;
        for (DigitalDocumentContainer container : config.selectedForm.containerList) {
            for (DigitalDocumentFormElement formElement : container.elementList) {
                // Only mandatory elements are checked. Text-like types need non-empty text,
                // checkboxes need at least one checked option, and a sketch needs saved data.
                // Dropdown, radio and table elements are not checked.
                if (formElement.isMandatory) {
                    //check whether data is stored
                    switch (formElement.type) {
                        case "edit":
                        case "date":
                        case "time":
                        case "datetime":
                        case "integer":
                        case "float":
                        case "position":
                        case "scanner":
                        case "text":
                            if (formElement.text == null || formElement.text.equals("")) {
                                mandatoryFieldEmpty = true;
                            }
                            break;
                        case "check":
                            boolean anyChecked = false;
                            if (formElement.checked != null) {
                                for (boolean isChecked : formElement.checked) {
                                    anyChecked = anyChecked || isChecked;
                                }
                            }
                            if (!anyChecked) {
                                mandatoryFieldEmpty = true;
                            }
                            break;
                        case "photo":
                            if (formElement.base64Photos == null || formElement.base64Photos.size() == 0) {
                                //with photoOrSign a missing photo is accepted if a signature is given
                                if (!photoOrSign) {
                                    mandatoryFieldEmpty = true;
                                }
                            } else {
                                photoFieldEmpty = false;
                            }
                            break;
                        case "signature":
                            if (formElement.base64Sign == null || formElement.base64Sign.equals("")) {
                                //with photoOrSign a missing signature is accepted if a photo is given
                                if (!photoOrSign) {
                                    mandatoryFieldEmpty = true;
                                }
                            } else {
                                signatureFieldEmpty = false;
                            }
                            break;
                        case "sketch":
                            if (formElement.base64Sketch == null || formElement.base64Sketch.equals("")) {
                                mandatoryFieldEmpty = true;
                            }
                            break;
                    }
                }
            }
        }
        // With photoOrSign, single missing photos or signatures are allowed, but at least one
        // mandatory photo or signature element must hold data. A missing photo with a given
        // signature passes.
        if (photoOrSign) {
            if (signatureFieldEmpty && photoFieldEmpty) {
                mandatoryFieldEmpty = true;
            }
        }
        return !mandatoryFieldEmpty;
    }

    /**
     * Shows message dialog if mandatory field is not filled.
     */
    private void showMsgDlgMandatory() {
        // With photoOrSign a different text explains that a photo or a signature is enough.
        String title, description;
        title = getString(R.string.digital_document_fill_mandatory);
        description = getString(R.string.digital_document_fill_mandatory_text);
        if (photoOrSign) {
            description = getString(R.string.digital_document_mandatory_sign_photo);
        }
        final MaterialDialog dlg = new MaterialDialog(this, title, description);
        dlg.setAccept(R.string.ok_title);
        dlg.removeCancelButton();
        dlg.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean choice) {
                dlg.dismiss();
            }
        });
        dlg.setCancelable(false);
        dlg.show();
    }

    /**
     * Shows menu buttons.
     */
    private void showMenuButtons() {
        // Shows the send and abort rows, switches the menu icon to its open form and records the
        // state for the toggle.
        layoutMenuSend.setVisibility(View.VISIBLE);
        layoutMenuAbort.setVisibility(View.VISIBLE);
        menuButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_kioskmode_menu_open_24));
        buttonsShown = true;
    }

    /**
     * Hides menu buttons.
     */
    private void hideMenuButtons() {
        // Hides both rows, restores the closed menu icon and records the state.
        layoutMenuSend.setVisibility(View.GONE);
        layoutMenuAbort.setVisibility(View.GONE);
        menuButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_kioskmode_menu_24));
        buttonsShown = false;
    }

    /**
     * Closes this screen or continues to the next screen depending on the state of order management operation.
     */
    private void handleDocumentSent() {
        // With an order-management link there are three cases. An empty document whose order
        // management flag is also set returns to the document list and keeps the other links. An
        // empty document otherwise returns to the stored order-management intent. An order
        // document sets "set_next_state" on that intent, plus "finish_order_from_document" once
        // when sendAndFinishOrder was set.
        if (config.isFromOrderManagement(true)) {
            if (config.openEmptyDocumentFromOrdermanagement && config.fromOrderManagement) {
                Intent intent = new Intent(this, DigitalDocumentListActivity.class);
                startActivity(intent);
                config.openEmptyDocumentFromOrdermanagement = false;
                resetConfigData(false);
                finish();
                return;
            }
            if (config.openEmptyDocumentFromOrdermanagement) {
                startActivity(config.orderManagementIntent);
                finish();
            } else {
                if (sconfig.sendAndFinishOrder) {
                    config.orderManagementIntent.putExtra("finish_order_from_document", true);
                    sconfig.sendAndFinishOrder = false;
                }
                config.orderManagementIntent.putExtra("set_next_state", true);
                startActivity(config.orderManagementIntent);
                finish();
            }
        } else {
            // Without an order-management link, an empty document goes to the order-management
            // main screen. Otherwise onBackPressed navigates, which skips saving because
            // formWasSent is set.
            if (config.openEmptyDocumentFromOrdermanagement) {
                startActivity(new Intent(this, MainActivity.class));
                resetConfigData(true);
                finish();
                return;
            }
            onBackPressed();
        }
        // Paths that reach this line have already started their next screen, so clearing the links
        // here does not affect that navigation.
        resetConfigData(true);
    }

    /**
     * Opens given form and closes this one.
     */
    @Override
    protected void openMultiboxGlobal(Order order) {
        // After the base class, the screen to return to is chosen: the order-management intent, or
        // the document list with the global-main flag. The form named in app config is then opened
        // with that return intent.
        super.openMultiboxGlobal(order);
        Intent intent;
        if (config.isFromOrderManagement(true)) {
            intent = config.orderManagementIntent;
        } else {
            intent = new Intent(this, DigitalDocumentListActivity.class);
            intent.putExtra("from_global_main", config.fromGlobalMain);
        }
        config.openStandardFormFromOrderManagement(this, digitalDocumentFormName, intent);
    }

    /**
     * Gets the customer position.
     */
    private void getPosition() {
        // Mandatory fields gate both sending and the standard abort. The location is read on a
        // worker thread with a prepared Looper, coordinates are stored on the form only with a
        // fix, and the send always goes on on the UI thread.
        if (!checkMandatoryFields()) {
            showMsgDlgMandatory();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                LocationHelper locationHelper = new LocationHelper(getBaseContext());
                locationHelper.getLocation(new LocationResultListener() {
                    @Override
                    public void onResult(boolean isGPSFix, Location location) {
                        if (isGPSFix) {
                            config.selectedForm.longitude = location.getLongitude();
                            config.selectedForm.latitude = location.getLatitude();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sendDigitalDocument();
                            }
                        });
                    }

                    @Override
                    public boolean tryOneTime() {
                        return true;
                    }
                });
            }
        }).start();
    }

    /**
     * Shows a dlg with methods to abort.
     * Gets data over network or sets it offline.
     */
    private void showMsgDlgAbort() {
        // A configured standard abort reason skips the dialog and goes straight to getPosition and
        // the send.
        String message, abortString, saveString;
        if (config.selectedForm == null) {
            return;
        }
        if (standardAbortReason != null && !standardAbortReason.equals("")) {
            config.abortReason = standardAbortReason;
            getPosition();
            return;
        }
        // Reasons are loaded at most once. Online, the dialog is built again from the load
        // callback. alreadyLoaded stops a second load even if the first one failed. Offline, they
        // are loaded at once and the dialog goes on.
        if (!alreadyLoaded && config.abortReasons == null) {
            if (isConnectedToInternet) {
                config.loadAbortReasons(new NetworkOperation.OperationDoneListener() {
                    @Override
                    public void operationExecuted(boolean success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMsgDlgAbort();
                            }
                        });
                    }
                });
                alreadyLoaded = true;
                return;
            } else {
                config.loadAbortReasonsOffline();
                alreadyLoaded = true;
            }
        }
        String[] abortReasons;
        // The spinner list is the loaded reasons plus one "other" entry at the end. With no
        // reasons a free text field is used instead.
        if (config.abortReasons != null && config.abortReasons.length > 0) {
            abortReasons = new String[config.abortReasons.length + 1];
            System.arraycopy(config.abortReasons, 0, abortReasons, 0, config.abortReasons.length);
            abortReasons[config.abortReasons.length] = getResources().getString(R.string.other_reason);
        } else {
            abortReasons = null;
        }
        if (abortReasons != null) {
            message = getString(R.string.delivery_note_abort_text_spinner);
        } else {
            message = getString(R.string.delivery_note_abort_text);
        }
        abortString = getString(R.string.abort_title);
        saveString = getString(R.string.save_title);
        MaterialDialog dlgMsg = new MaterialDialog(this, getString(R.string.delivery_note_abort),
                message, abortString, saveString);
        if (abortReasons == null) {
            dlgMsg.showEditText();
            dlgMsg.setDialogInterfaceText(new MaterialDialogInterfaceText() {
                @Override
                public void getText(boolean accepted, String text) {
                    if (accepted) {
                        config.abortReason = text;
                    }
                    hideMenuButtons();
                    dlgMsg.dismiss();
                }
            });
        } else {
            dlgMsg.showSpinner(getString(R.string.delivery_note_abort), abortReasons);
            dlgMsg.setSelectedSpinnerItem(config.abortReason);
            dlgMsg.setDialogInterfaceSpinnerAndText(new MaterialDialogInterfaceSpinnerAndText() {
                @Override
                public void getSpinnerAndText(boolean accepted, String spinnerData, String editData) {
                    // An empty or "other" choice uses the typed text, joined as the spinner text,
                    // a space, then the typed text. With no typed text the previous reason stays.
                    // The dialog only records the reason and closes the menu; it does not send.
                    if (accepted) {
                        if (spinnerData == null || spinnerData.equals("")
                                || spinnerData.equals(getResources().getString(R.string.other_reason))) {
                            if (editData != null && !editData.equals("")) {
                                config.abortReason = spinnerData + " " + editData;
                            }
                        } else {
                            config.abortReason = spinnerData;
                        }
                    }
                    hideMenuButtons();
                    dlgMsg.dismiss();
                }
            });
        }
        dlgMsg.setCancelable(false);
        dlgMsg.show();
    }

    /**
     * This method simulates a scanner click if an auto scan is set inside the parsed default values.
     * Auto scanner should be activated inside the order management with set default values.
     */
    private void initAutoScan() {
        // Runs only for empty documents from order management with auto scan set, and starts the
        // scanner for the first scanner element whose view was built.
        if (config.initAutoScan && config.openEmptyDocumentFromOrdermanagement) {
            if (config.selectedForm == null) {
                return;
            }
            for (DigitalDocumentContainer ddc : config.selectedForm.containerList) {
                for (DigitalDocumentFormElement ddfe : ddc.elementList) {
                    if (ddfe.type.equals("scanner") && ddfe.scannerTextView != null) {
                        currentScannerTextView = ddfe.scannerTextView;
                        initializeScanFunction();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Parsed values are checked by set element data.
     *
     * @param formElement the DigitalDocumentFormElement to check.
     */
    private void checkValuesByData(DigitalDocumentFormElement formElement) {
        // Each 1 in the document's checked values sets the option at the same index to true. The
        // array is created when needed with the values' length, and existing true entries are
        // never cleared: [0,1,1] gives [false,true,true].
        for (DigitalDocumentElement element : config.selectedDocument.elementList) {
            if (element.link.equals(formElement.link)) {
                int i = 0;
                for (int iValue : element.checkedValues) {
                    if (iValue == 1) {
                        if (formElement.checked == null) {
                            formElement.checked = new boolean[element.checkedValues.length];
                        }
                        formElement.checked[i] = true;
                    }
                    i++;
                }
            }
        }
    }

    /**
     * Returns the element with correct selected index position.
     *
     * @param formElement the accoding DigitalDocumentFormElement.
     */
    private void setSelectedByData(DigitalDocumentFormElement formElement) {
        // No break, so the last document element with a matching link wins. Without a match the
        // element's selected index stays as it is.
        for (DigitalDocumentElement element : config.selectedDocument.elementList) {
            if (element.link.equals(formElement.link)) {
                formElement.selected = element.selected;
            }
        }
    }

    /**
     * Shows or hides views if swipe by given mode.
     *
     * @param swipeMode boolean mode.
     */
    private void setViewPagerVisibility(boolean swipeMode) {
        // Swipe mode shows the pager and its tabs and hides the list; list mode does the opposite.
        // setViewPager may still hide the tabs when there is only one page.
        if (swipeMode) {
            containerViewPager.setVisibility(View.VISIBLE);
            layoutViewPagerTabs.setVisibility(View.VISIBLE);
            layoutInclude.setVisibility(View.GONE);
        } else {
            containerViewPager.setVisibility(View.GONE);
            layoutViewPagerTabs.setVisibility(View.GONE);
            layoutInclude.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Listener for radiobuttons on checked change.
     */
    CompoundButton.OnCheckedChangeListener radioButtonCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the newly checked button writes its index. The button that was unchecked also
            // fires, but only saves.
            DigitalDocumentRadioButtonElement rbElement = (DigitalDocumentRadioButtonElement) buttonView.getTag();
            if (isChecked) {
                rbElement.formElement.selected = rbElement.index;
            }
            saveForm();
        }
    };

    /**
     * Listener for checkbox on checked change.
     */
    CompoundButton.OnCheckedChangeListener checkBoxCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The checked array is created when needed with one entry per option, then the state
            // is stored at the checkbox's index and the form is saved.
            DigitalDocumentCheckBoxElement cbElement = (DigitalDocumentCheckBoxElement) buttonView.getTag();
            if (cbElement.formElement.checked == null) {
                cbElement.formElement.checked = new boolean[cbElement.formElement.options.size()];
            }
            cbElement.formElement.checked[cbElement.checkId] = isChecked;
            saveForm();
        }
    };
}
