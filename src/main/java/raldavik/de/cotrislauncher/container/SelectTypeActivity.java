/*
 * Runs a step-by-step container workflow in one activity: pick an object type, pick a dropped
 * container from a navigation list to route to, pick how to capture a container number (typed,
 * barcode or QR scan, NFC tag), then show a data form holding that number. The step lives in
 * currentForm; processClick and the dialogs move it forward, and processBackClick moves it back. A
 * single ViewStub is inflated once, and from then on each step swaps the children of the
 * LinearLayout found inside it. The tile/list mode in currentView is persisted through config, and
 * each toggle rebuilds the layout and adapter. NFC foreground dispatch is active only between
 * onResume and onPause.
 */
package raldavik.de.cotrislauncher.container;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.container.util.ContainerAdapterButtons;
import raldavik.de.cotrislauncher.container.util.ContainerAdapterTypes;
import raldavik.de.cotrislauncher.container.util.ContainerListAdapterButtons;
import raldavik.de.cotrislauncher.container.util.ContainerListAdapterTypes;
import raldavik.de.cotrislauncher.container.util.ContainerStandardActivity;
import raldavik.de.cotrislauncher.container.util.NavigationListViewAdapter;
import raldavik.de.cotrislauncher.container.util.model.Container;
import raldavik.de.cotrislauncher.container.util.model.ContainerButton;
import raldavik.de.cotrislauncher.container.util.model.ContainerType;
import raldavik.de.cotrislauncher.navigation.util.VisualAddress;
import raldavik.de.cotrislauncher.util.Theme;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;
import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;

import java.util.ArrayList;
import java.util.List;

public class SelectTypeActivity extends ContainerStandardActivity implements View.OnClickListener {

    private LinearLayout camLayoutTitleList;
    private LinearLayout camHeader;
    private ImageView camImageBack;
    private TextView camTitleListTextView;
    private ImageView camSelectViewImage;
    private ImageView camActualizeImage;
    private TextView camTextViewAbsolutePath;
    private EditText camFilterBox;
    private ImageView camImageSearch;
    private LinearLayout camLayoutGridView;
    private LinearLayout camLayoutListView;
    private ViewStub camViewStubList;

    // container data
    private EditText cadEditTextCIN;

    // 0 = tile view, 1 = list view
    private int currentView;
    /**
     * Root returned by the single ViewStub inflate; later layouts are added beneath it, so lookups
     * through it still find their views.
     */
    private View inflatedView;
    /**
     * Becomes true after the first inflate; a ViewStub can be inflated only once, so later
     * rebuilds must go through camLinearLayoutViewStub instead.
     */
    private boolean isInflated;

    /**
     * Host whose children are replaced by each step (grid, list, navigation list, data form);
     * found by the id that matches the mode used on the first inflate.
     */
    private LinearLayout camLinearLayoutViewStub;

    private GridView camGridViewContainer;
    private ListView camListViewContainer;

    /**
     * processBackClick walks these backwards: DATA_LIST to CAPTURE_MODE to NAVIGATION_LIST to
     * OBJECT_TYPE, and from OBJECT_TYPE leaves the activity.
     */
    public enum CURRENT_FORM { OBJECT_TYPE, NAVIGATION_LIST, CAPTURE_MODE, OBJECT_HANDLE, DATA_LIST }
    /**
     * Holds the last intent delivered to onNewIntent.
     */
    protected Intent myIntent;

    /**
     * Row picked in the navigation list; the navigate button acts only when this is non-null, and
     * selectedView is the row whose highlight gets cleared on the next pick.
     */
    public VisualAddress selectedAddress;
    public View selectedView;

    /**
     * Rebuilt in the same order as config.container.droppedContainers, so a list position picks
     * the address of the container shown at that row.
     */
    List<VisualAddress> navigationFilterList = new ArrayList<>();

    private CURRENT_FORM currentForm = CURRENT_FORM.OBJECT_TYPE;

    private EditText namFilterBox;

    private ListView namMainContainer;
    private Button namNavigateButton;
    private Button namMultiboxButton;

    private int searchState = 0;

    // NFC data
    private String containerNumber;
    NfcAdapter mAdapter;
    PendingIntent mPendingIntent;
    IntentFilter[] readTagFilters;

    private ImageButton namActualize;

    /**
     * Sources for the type and capture-button adapters; processClick reads them by the clicked
     * position, so their order is the on-screen order.
     */
    List<ContainerType> containerTypeList = new ArrayList<>();
    List<ContainerButton> containerButtonList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.container_activity_main);

        // Order matters: views must be found before setListView sets the toggle icon, and the
        // lists must be filled before the adapters are built over them.
        findViews();
        fillLists();
        setListView();
        setListener();
        initNFC();
    }

    private void findViews() {

        camLayoutTitleList = (LinearLayout) findViewById(R.id.camLayoutTitleList);
        camHeader = (LinearLayout) findViewById(R.id.camHeader);
        camImageBack = (ImageView) findViewById(R.id.camImageBack);
        camTitleListTextView = (TextView) findViewById(R.id.camTitleListTextView);
        camSelectViewImage = (ImageView) findViewById(R.id.camSelectViewImage);
        camActualizeImage = (ImageView) findViewById(R.id.camActualizeImage);
        camTextViewAbsolutePath = (TextView) findViewById(R.id.camTextViewAbsolutePath);
        camFilterBox = (EditText) findViewById(R.id.camFilterBox);
        camImageSearch = (ImageView) findViewById(R.id.camImageSearch);

        camLayoutGridView = (LinearLayout) findViewById(R.id.camLayoutGridView);
        camLayoutListView = (LinearLayout) findViewById(R.id.camLayoutListView);
        camViewStubList = (ViewStub) findViewById(R.id.camViewStubList);
    }

    /**
     * Must run after findListView, because the grid or list it looks up is the one just added
     * under inflatedView; the item listener is then attached to that new instance.
     */
    private void findInflatedViews() {

        switch (currentView) {
            case 0:
                camGridViewContainer = (GridView) inflatedView.findViewById(R.id.camGridViewContainer);
                break;
            case 1:
                camListViewContainer = (ListView) inflatedView.findViewById(R.id.camListViewContainer);
                break;
        }

        setInflatedViewListener();
    }

    /**
     * Appends five ContainerType entries with fixed labels in a fixed order; run once from
     * onCreate, so the type grid holds five tiles.
     */
    private void generateTestData() {
        String text = "";
        for (int i = 0; i < 5; i++) {
            switch (i) {
                case 0:
                    text = "Container";
                    break;
                case 1:
                    text = "Wechselbrücke";
                    break;
                case 2:
                    text = "Mulde";
                    break;
                case 3:
                    text = "Palette";
                    break;
                case 4:
                    text = "Anhänger";
                    break;
            }
            containerTypeList.add(new ContainerType(text));
        }
    }

    /**
     * Reads the persisted mode, updates the toggle icon, rebuilds the grid or list, binds its
     * click listener and assigns the adapter for the current step.
     */
    private void setListView() {

        currentView = config.loadCurrentView();
        setListButtonImage();
        findListView();
        findInflatedViews();

        // create the adapter and assign the adapter to the list view
        initAdapter();
    }

    /**
     * Only OBJECT_TYPE and CAPTURE_MODE have grid/list adapters; on other steps nothing is
     * assigned. Grid adapters get the activity, and list adapters get the application context plus
     * the row layout.
     */
    private void initAdapter() {

        switch (currentForm) {
            case OBJECT_TYPE:
                switch (currentView) {
                    case 0:
                        ContainerAdapterTypes adapterTypes = new ContainerAdapterTypes(this, containerTypeList);
                        camGridViewContainer.setAdapter(adapterTypes);
                        break;
                    case 1:
                        ContainerListAdapterTypes listAdapterTypes = new ContainerListAdapterTypes(getApplicationContext(), R.layout.file_explorer_row, containerTypeList);
                        camListViewContainer.setAdapter(listAdapterTypes);
                        break;
                }
                break;
            case CAPTURE_MODE:
                switch (currentView) {
                    case 0:
                        ContainerAdapterButtons adapterButtons = new ContainerAdapterButtons(this, containerButtonList);
                        camGridViewContainer.setAdapter(adapterButtons);
                        break;
                    case 1:
                        ContainerListAdapterButtons listAdapterButtons = new ContainerListAdapterButtons(getApplicationContext(), R.layout.file_explorer_row, containerButtonList);
                        camListViewContainer.setAdapter(listAdapterButtons);
                        break;
                }
                break;

        }
    }

    /**
     * The first call inflates the stub with the tile or row layout and keeps its inner
     * LinearLayout as host. Later calls clear that host and add a freshly inflated tile or row
     * layout; for example, toggling from tile to list removes the grid and adds
     * container_row_list.
     */
    private void findListView() {

        if (isInflated) {
            // remove all views from the viewstub (to avoid the multiple adding of children to the main layout)
            camLinearLayoutViewStub.removeAllViews();
            switch (currentView) {
                case 0:
                    // attachToRoot is false so the view is added exactly once, by addView, after
                    // the old children were removed.
                    camLinearLayoutViewStub.addView(LayoutInflater.from(this).inflate(R.layout.container_tile_list, camLinearLayoutViewStub, false));
                    break;
                case 1:
                    camLinearLayoutViewStub.addView(LayoutInflater.from(this).inflate(R.layout.container_row_list, camLinearLayoutViewStub, false));
                    break;
            }
        } else {

            switch (currentView) {
                case 0:
                    camViewStubList.setLayoutResource(R.layout.container_tile_list);
                    inflatedView = camViewStubList.inflate();
                    camLinearLayoutViewStub = (LinearLayout) inflatedView.findViewById(R.id.camLayoutGridView);
                    break;
                case 1:
                    camViewStubList.setLayoutResource(R.layout.container_row_list);
                    inflatedView = camViewStubList.inflate();
                    camLinearLayoutViewStub = (LinearLayout) inflatedView.findViewById(R.id.camLayoutListView);
                    break;
            }
            isInflated = true;
        }
    }

    /**
     * Flips 0 to 1 or 1 to 0 and persists it. setListView puts a grid or list back into the host,
     * so the navigation and data steps must redraw their own layouts afterwards.
     */
    private void setCurrentListView() {

        switch (currentView) {
            case 0:
                currentView = 1;
                break;
            case 1:
                currentView = 0;
                break;
        }

        config.saveCurrentView(currentView);
        setListView();
        if (currentForm == CURRENT_FORM.NAVIGATION_LIST) {
            showNavigationList();
        } else if (currentForm == CURRENT_FORM.DATA_LIST) {
            loadDataForm();
        }
    }

    private void setListButtonImage() {

        switch (currentView) {
            case 0:
                // The icon shows the mode a click switches to: tile mode shows the list icon, and
                // list mode shows the grid icon.
                camSelectViewImage.setImageResource(R.drawable.ic_list_view);
                break;
            case 1:
                camSelectViewImage.setImageResource(R.drawable.ic_grid_view);
                break;
        }
    }

    private void setListener() {

        camActualizeImage.setOnClickListener(this);
        camImageBack.setOnClickListener(this);
        camImageSearch.setOnClickListener(this);
        camSelectViewImage.setOnClickListener(this);

        // Filters when Enter or the IME done action fires, and on any editor action while the box
        // is empty; returning false leaves the event unconsumed, so default handling still runs.
        camFilterBox.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // check pressed key/button
                // pressed enter key?
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    // show filtered list
                    showFilter();

                    // hide keyboard
                    hideKeyboard(SelectTypeActivity.this);
                } else if (camFilterBox.getText().toString().equals("")) {

                    // show filtered list
                    showFilter();

                    // hide keyboard
                    hideKeyboard(SelectTypeActivity.this);
                }

                return false;
            }
        });
    }

    /**
     * Each rebuild creates a new grid or list instance, so the click listener has to be attached
     * again.
     */
    private void setInflatedViewListener() {
        switch (currentView) {
            case 0:
                camGridViewContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                        processClick(pos);
                    }
                });
                break;
            case 1:
                camListViewContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                        processClick(pos);
                    }
                });
                break;
        }
    }

    /**
     * On OBJECT_TYPE a click opens the navigation list; on CAPTURE_MODE it starts the chosen
     * capture method. List.get throws for an out-of-range position, so the null checks catch only
     * null entries. initAdapter afterwards does nothing for NAVIGATION_LIST and rebinds the
     * buttons for CAPTURE_MODE.
     */
    private void processClick(int position) {

        switch (currentForm) {
            case OBJECT_TYPE:
                ContainerType selectedConType = containerTypeList.get(position);
                if (selectedConType == null) return;

                currentForm = CURRENT_FORM.NAVIGATION_LIST;
                showNavigationList();
                break;
            case CAPTURE_MODE:
                ContainerButton selectedConButton = containerButtonList.get(position);
                if (selectedConButton == null) return;

                getContainerNumber(selectedConButton);
                break;
        }

        initAdapter();
    }

    /**
     * An empty box lists all data and returns false; otherwise the text is passed to
     * setFilter(String) and true is returned.
     */
    private boolean setFilter() {
        if (camFilterBox.getText().toString().isEmpty()) {
            listData();
            return false;
        } else {
            setFilter(camFilterBox.getText().toString());
            return true;
        }
    }

    @Override
    public void onClick(View v) {

        if (v == camActualizeImage) {
        } else if (v == camImageBack) {
            processBackClick();
        } else if (v == camImageSearch) {

            // hide keyboard
            hideKeyboard(this);

            // process filter
            showFilter();
        } else if (v == camSelectViewImage) {
            setCurrentListView();
        }
    }

    // Hide the keyboard
    private static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView == null)
            currentFocusedView = new View(activity);

        inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }

    /**
     * Called once from onCreate; the lists are never cleared, so a second call would append
     * duplicates.
     */
    private void fillLists() {
        createCaptureButtons();
        generateTestData();
    }

    /**
     * One button per BUTTON_TAG value, and the case order sets the grid order: text, barcode, QR
     * code, NFC, OCR, voice.
     */
    private void createCaptureButtons() {
        for (int i = 0; i < ContainerButton.BUTTON_TAG.values().length; i++) {
            ContainerButton containerButton = new ContainerButton();
            switch (i) {
                case 0:
                    containerButton.button_tag = ContainerButton.BUTTON_TAG.TEXT;
                    containerButton.title = getString(R.string.button_text);
                    break;
                case 1:
                    containerButton.button_tag = ContainerButton.BUTTON_TAG.BARCODE;
                    containerButton.title = getString(R.string.button_barcode);
                    break;
                case 2:
                    containerButton.button_tag = ContainerButton.BUTTON_TAG.QR_CODE;
                    containerButton.title = getString(R.string.button_qr_code);
                    break;
                case 3:
                    containerButton.button_tag = ContainerButton.BUTTON_TAG.NFC;
                    containerButton.title = getString(R.string.button_nfc);
                    break;
                case 4:
                    containerButton.button_tag = ContainerButton.BUTTON_TAG.OCR;
                    containerButton.title = getString(R.string.button_ocr);
                    break;
                case 5:
                    containerButton.button_tag = ContainerButton.BUTTON_TAG.VOICE;
                    containerButton.title = getString(R.string.button_voice);
                    break;
            }
            containerButtonList.add(containerButton);
        }
    }

    /**
     * Steps that show a grid or list (OBJECT_TYPE, CAPTURE_MODE) are restored through setListView;
     * the navigation list is redrawn into the current host through showNavigationList.
     */
    private void processBackClick() {

        switch (currentForm) {
            case OBJECT_TYPE:
                // Calls the superclass directly because onBackPressed here routes back into this
                // method, so calling this.onBackPressed would recurse.
                super.onBackPressed();
                break;
            case NAVIGATION_LIST:
                currentForm = CURRENT_FORM.OBJECT_TYPE;
                setListView();
                break;
            case CAPTURE_MODE:
                currentForm = CURRENT_FORM.NAVIGATION_LIST;
                showNavigationList();
                break;
            case DATA_LIST:
                currentForm = CURRENT_FORM.CAPTURE_MODE;
                setListView();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        processBackClick();
    }

    /**
     * The "%1" placeholder in the message is replaced by containerNumber, which must be set first
     * because String.replace throws on a null replacement. Confirming opens the data form, and the
     * "repeat" button rebinds the capture buttons so another method can be chosen.
     */
    private void setContainerNumberMsgDlg() {
        String title = getString(R.string.container_number);
        String msg = getString(R.string.captured_container_number);
        msg = msg.replace("%1", containerNumber);
        final MaterialDialog dialog = new MaterialDialog(this, title, msg);
        dialog.setCancel(getString(R.string.repeat));
        dialog.setDialogInterface(new MaterialDialogInterface() {

            @Override
            public void onChoiceMade(boolean val) {
                if (val) {
                    currentForm = CURRENT_FORM.DATA_LIST;
                    loadDataForm();
                } else {
                    initAdapter();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Only tells the user to present a tag; the read itself arrives through onNewIntent.
     */
    private void setNFCMsgDlg() {
        String title = getString(R.string.nfc);
        String msg = getString(R.string.place_nfc);
        final MaterialDialog dialog = new MaterialDialog(this, title, msg);
        dialog.setCancel(getString(R.string.repeat));
        dialog.setDialogInterface(new MaterialDialogInterface() {

            @Override
            public void onChoiceMade(boolean val) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Confirming opens the data form with whatever containerNumber currently holds; cancelling
     * just closes the dialog.
     */
    private void setTextMsgDlg() {
        String title = getString(R.string.button_text);
        String msg = getString(R.string.container_open_next_form);
        final MaterialDialog dialog = new MaterialDialog(this, title, msg);
        dialog.setDialogInterface(new MaterialDialogInterface() {

            @Override
            public void onChoiceMade(boolean val) {
                if (val) {
                    currentForm = CURRENT_FORM.DATA_LIST;
                    loadDataForm();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * OCR and VOICE have no action, so clicking them leaves the screen unchanged.
     */
    private void getContainerNumber(ContainerButton selectedConButton) {

        switch (selectedConButton.button_tag) {
            case TEXT:
                setTextMsgDlg();
                break;
            case BARCODE:
            case QR_CODE:
                initiateScan();
                break;
            case NFC:
                setNFCMsgDlg();
                break;
            case OCR:
                break;
            case VOICE:
                break;
        }
    }

    /**
     * Launches the ZXing scan through IntentIntegrator, and the result comes back in
     * onActivityResult under IntentIntegrator.REQUEST_CODE. A failed launch is swallowed and the
     * capture grid stays as it was.
     */
    private void initiateScan() {
        try {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.initiateScan();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only successful scans are handled; a cancelled scan leaves containerNumber and the form
        // unchanged. SCAN_RESULT carries the decoded text.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                containerNumber = intent.getStringExtra("SCAN_RESULT");
                setContainerNumberMsgDlg();
            }
        }
    }

/**
     * NFC reader code
     */
    protected void initNFC() {
        // Returns null on devices without NFC; mPendingIntent then stays unset, and onResume and
        // onPause skip dispatch.
        mAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mAdapter == null) return;
        // SINGLE_TOP delivers the tag intent to this running instance through onNewIntent instead
        // of starting a new one; FLAG_MUTABLE lets the system add the tag extras.
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        readTagFilters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED), new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),};
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        myIntent = newIntent;
        // Intents without a tag extra are ignored.
        Tag tag = myIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return;
        }
        byte[] tagId = tag.getId();
        StringBuilder builder = new StringBuilder();
        // Renders the tag id as colon-separated uppercase hex, e.g. bytes 0x04, 0xA1, 0x3F give
        // "04:A1:3F"; %02X on a Byte adds 256 to negative values, so 0xA1 prints as A1, not a
        // sign.
        for (int i = 0; i < tagId.length; i++) {
            builder.append(String.format("%02X", tagId[i]));
            builder.append(i < tagId.length - 1 ? ":" : "");
        }
        containerNumber = builder.toString();
        setContainerNumberMsgDlg();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mAdapter != null) {
            // Dispatch is allowed only while resumed, so it is paired with the disable in onPause;
            // null filters and tech lists make every discovered tag come to this activity.
            mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mAdapter != null) {
            mAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Show data form
     */

    private void loadDataForm() {
        if (isInflated) {
            // remove all views from the viewstub (to avoid the multiple adding of children to the main layout)
            camLinearLayoutViewStub.removeAllViews();
            if (currentForm == CURRENT_FORM.DATA_LIST) {
                camLinearLayoutViewStub.addView(LayoutInflater.from(this).inflate(R.layout.container_activity_data, camLinearLayoutViewStub, false));
                findDataViews();
                fillDataValues();
            }
        }
    }

    private void findDataViews() {
        // Looks the field up under inflatedView, where the data layout was just added.
        if (inflatedView != null) {
            cadEditTextCIN = (EditText) inflatedView.findViewById(R.id.cadEditTextCIN);
        }
    }

    private void fillDataValues() {
        if (cadEditTextCIN != null) {
            cadEditTextCIN.setText(containerNumber);
        }
    }

/************************************************************************************ Navigation list *********************************************************************************/

    private void showNavigationList() {
        if (isInflated) {
            // remove all views from the viewstub (to avoid the multiple adding of children to the main layout)
            camLinearLayoutViewStub.removeAllViews();
            if (currentForm == CURRENT_FORM.NAVIGATION_LIST) {
                camLinearLayoutViewStub.addView(LayoutInflater.from(this).inflate(R.layout.container_activity_objects_row, camLinearLayoutViewStub, false));
                findNavigationViews();
                enableNavigationButtons(false);
                setNavigationListener();
                showNavigationListData();
            }
        }
    }

    private void findNavigationViews() {
        // These lookups search the whole activity content, which includes the navigation layout
        // just added to the host.
        if (inflatedView != null) {
            namFilterBox = (EditText) findViewById(R.id.namFilterBox);
            namMainContainer = (ListView) findViewById(R.id.namMainContainer);
            namNavigateButton = (Button) findViewById(R.id.namNavigateButton);
            namMultiboxButton = (Button) findViewById(R.id.namMultiboxButton);
            namActualize = (ImageButton) findViewById(R.id.namActualize);
        }
    }

    /**
     * Enabled buttons get the button drawable; disabled ones get a flat inactive color.
     */
    private void enableNavigationButtons(boolean enable) {
        namNavigateButton.setEnabled(enable);
        namMultiboxButton.setEnabled(enable);

        if (enable) {
            namNavigateButton.setBackground(getDrawable(R.drawable.raldavik_button2));
            namMultiboxButton.setBackground(getDrawable(R.drawable.raldavik_button2));
        } else {
            namNavigateButton.setBackgroundColor(getResources().getColor(R.color.raldavik_inactive_button));
            namMultiboxButton.setBackgroundColor(getResources().getColor(R.color.raldavik_inactive_button));
        }
    }

    private void setNavigationListener() {

        namNavigateButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View arg0)
            {
                // The TomTom helper is created lazily and kept in the shared sconfig.
                if (sconfig.sdkHelper == null)
                    sconfig.sdkHelper = new TomTomSDKHelper(SelectTypeActivity.this);

                if (selectedAddress != null) {
                    // Navigation-list addresses have empty zip, city and street, so for container
                    // "ABC" this gives " , , ABC".
                    String navigateDescription = selectedAddress.zip + " " + selectedAddress.city + ", " + selectedAddress.street + ", " + selectedAddress.description;

                    if (!sconfig.sdkHelper.navSupported) {
                        // Without TomTom navigation support, a geo URI such as
                        // "geo:0,0?q=52.52,13.405 ( , , ABC)" opens any map app that handles it.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + selectedAddress.latitude + "," + selectedAddress.longitude + " (" + navigateDescription + ")"));
                        startActivity(intent);
                    } else {
                        // Coordinates are stored as strings and parsed here, so a value that can't
                        // be parsed throws NumberFormatException; sendTrip takes longitude first.
                        float latitude = Float.parseFloat(selectedAddress.latitude);
                        float longitude = Float.parseFloat(selectedAddress.longitude);
                        sconfig.sdkHelper.sendTrip(longitude, latitude);
                        // After the trip is sent, the home screen is brought forward; either
                        // branch then finishes this activity.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intent);
                    }
                    finish();
                }
            }
        });
    }

    private void showNavigationListData() {
        // Clearing first keeps repeated shows from duplicating entries; the adapter is built over
        // droppedContainers, and navigationFilterList mirrors it index for index.
        namMainContainer.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        navigationFilterList.clear();
        for (Container container : config.container.droppedContainers) {
            VisualAddress address = new VisualAddress();
            address.zip = address.city = address.street = "";
            // Stored coordinates are divided by one million as floats, e.g. 52520000 becomes
            // "52.52".
            address.latitude = String.valueOf((float) container.latitude / 1000000);
            address.longitude = String.valueOf((float) container.longitude / 1000000);
            address.description = container.number;
            navigationFilterList.add(address);
        }
        NavigationListViewAdapter listViewAdapter = new NavigationListViewAdapter(this, config.container.droppedContainers);
        namMainContainer.setAdapter(listViewAdapter);
        namMainContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // unmark the previously selected row
                if (selectedView != null) {
                    // Clears the highlight of the previously picked row before marking the new
                    // one.
                    selectedView.setBackground(null);
                }
                selectedView = v;

                // Only one address carries selected=true at a time: the old one is cleared before
                // the new one is set.
                if (selectedAddress != null) {
                    selectedAddress.selected = false;
                }
                selectedAddress = navigationFilterList.get(pos);
                selectedAddress.selected = true;

                enableNavigationButtons(true);

                // mark the selected row
                v.setBackgroundDrawable(Theme.getThemedDrawable(SelectTypeActivity.this, R.attr.Element1Selected));
                // Padding is reapplied after the background change so the row keeps its spacing.
                int padding = (int) getResources().getDimension(R.dimen.dimen_small);
                v.setPadding(padding, padding, padding, padding);
            }
        });
    }

    private void listData() {
    }

    private void setFilter(String filter) {
    }

    private void showFilter() {
    }
}
