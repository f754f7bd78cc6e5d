/*
 * Shows a searchable, tabbed list of vehicles and tours, and optionally a list of forms, fetched
 * through a ListDataConfiguration, and lets the user pick one entry before a subclass shows the
 * items for it. onCreate reads the intent and app config flags, hides the tab bar and the
 * empty-document buttons, and starts the connection handler; handleConnectedState then sets the
 * listeners and calls loadData. loadData either asks the subclass for forms or runs the chain
 * loadVehicles → loadTours → showData, with each network callback moved onto the UI thread. A row
 * click or a single-entry list sets the selection and calls processItemClick, which sets
 * itemClicked so later showData calls go to the subclass's filterInChild. The shared flags
 * (formsLoaded, itemClicked, vehiclesRequested, toursRequested, tabSelected) decide which branch
 * each pass takes, so reload and back reset them before calling loadData again.
 */
package raldavik.de.cotrislauncher.util.listdata;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Objects;

/**
 * Base list screen: the empty protected hooks (loadForms, filterInChild, saveSelectedTour,
 * saveSelectedVehicle, openEmptyDocument and others) do nothing here, so everything past choosing
 * a vehicle, tour or form comes from a subclass.
 */
public class ListDataActivity extends StandardActivity
{
    private static final String TAG = "ListDataAct";

    /**
     * Holds the vehicle, tour and form storage; created in setConfig during onCreate, before any
     * load or show method reads it.
     */
    private ListDataConfiguration config;

    protected TextInputEditText searchText;
    protected ImageView searchButton;
    protected ImageView backButton;
    protected ConstraintLayout layoutMain;
    protected TableLayout tableListData;
    protected LinearLayout layoutScrollList;
    protected FloatingActionButton reloadButton;
    protected FloatingActionButton emptyDocument;
    protected LinearLayout emptyDocumentLayout;
    protected FloatingActionButton emptyDeliveryNote;
    protected LinearLayout emptyDeliveryNoteLayout;
    protected TabLayout tabLayoutList;
    protected ScrollView scrollViewList;
    /**
     * True only when app config "show_list_tabs" is set and skipTabsAndLoading returns false; it
     * picks the vehicle/tour route in loadData and the tab branch in showData.
     */
    protected boolean showTabs;
    /**
     * When true, the tours tab is removed in onCreate, showTours returns at once and the vehicle
     * callback ends the chain instead of calling loadTours.
     */
    protected boolean loadVehiclesOnly;
    protected boolean initAutoScan;
    /**
     * Position of the current tab, 0 for vehicles and 1 for tours; showData and nextClickListener
     * switch on it, and any other value draws nothing.
     */
    protected int tabSelected = 0;

    // read from the intent extra "from_global_main"
    protected boolean fromGlobalMain = false;

    // set to true, if user clicks on one item
    // prevent showing second or more tabs
    protected boolean itemClicked;

    // wird auf true gesetzt, wenn keine Daten geladen werden sollen
    protected boolean skipLoadingData;

    // wird auf true gesetzt, wenn die Forms geladen werden sollen
    protected boolean loadForms = false;

    // wird auf true gesetzt, wenn die Forms geladen wurden
    protected boolean formsLoaded = false;

    // reset on back pressed
    protected boolean tourAndVehicleDataLoaded;

    // set to true once a vehicle or tour request has answered
    private boolean vehiclesRequested;
    /**
     * Like vehiclesRequested: once a tour request has answered, an empty tour list shows the
     * no-data message instead of starting another request. This class never sets either flag back
     * to false.
     */
    private boolean toursRequested;

    /**
     * Set by a form row click or, in showForms, to the only form when exactly one exists.
     */
    private ListDataForm selectedForm;

    /**
     * Set from a clicked row's tag or, when the list holds exactly one entry, to that entry; it
     * stays set until the next selection.
     */
    protected Tour selectedTour;
    protected Vehicle selectedVehicle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_data_activity_list);

        // Must come before the hooks below, because it fills fromGlobalMain, which
        // setFromGlobalMain can then use in a subclass.
        getExtras();

        setConfig();

        // Reads the flags that hideTabLayoutTab and loadData need, so it has to run before
        // findViews and the hide calls.
        loadAppConfigs();

        loadAdditionalParams();

        setFromGlobalMain(); // nach loadAdditionalParams

        setInitAutoScan(); // nach loadAdditionalParams

        checkOpenEmptyDocumentFromOrdermanagement();

        // Views must be found before the hide calls below touch them.
        findViews();
        hideTabLayoutTab();
        // Mode 1 makes the tab bar INVISIBLE, so it keeps its space until showTabLayout makes it
        // visible.
        hideTabLayout(1);
        hideEmptyDocumentButton();
        hideEmptyDeliveryNoteButton();

        // Listeners and data loading wait for handleConnectedState and are not started here.
        startConnectionHandler();
    }

    protected void getExtras()
    {
        try
        {
            // Bundle.getBoolean returns false when the key is missing, so a plain start leaves
            // fromGlobalMain false.
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                // The flag is read once and then removed from the intent, so a later read of the
                // intent's extras sees false.
                fromGlobalMain = extras.getBoolean("from_global_main");

                // remove global main flag
                getIntent().removeExtra("from_global_main");
            }
        }
        catch (Exception e)
        {
            // Any failure is only logged, and fromGlobalMain keeps its previous value, false by
            // default.
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    protected void setFromGlobalMain()
    {
        // override it in sub class
    }

    // --------------------------------------------
    // load additional params in sub class
    // --------------------------------------------
    protected void loadAdditionalParams()
    {
        // add code in sub class to use additional params
    }

    private void loadAppConfigs()
    {
        // With no app config, showTabs, loadVehiclesOnly and initAutoScan keep their default
        // false, so loadData takes the route without tabs.
        if (sconfig.appConfig == null)
            return;
        showTabs = sconfig.appConfig.getBoolean("show_list_tabs") && !skipTabsAndLoading();
        loadVehiclesOnly = sconfig.appConfig.getBoolean("load_vehicles_only");
        initAutoScan = sconfig.appConfig.getBoolean("init_auto_scan");
    }

    /**
     * Hook: returning true turns tabs off in loadAppConfigs and makes showForms skip the form list
     * and call setChildFormByType.
     */
    protected boolean skipTabsAndLoading()
    {
        return false;
    }


    protected void setInitAutoScan()
    {
        // override it in sub class to scan automatically after
        // starting activity, enabled by property "init_auto_scan"
    }

    protected void checkOpenEmptyDocumentFromOrdermanagement()
    {
        // override in subclass
    }

    /**
     * Every view that later code uses comes from here; the casts depend on these ids being in
     * list_data_activity_list.
     */
    protected void findViews()
    {
        tableListData = (TableLayout) findViewById(R.id.ldalTableListData);
        reloadButton = (FloatingActionButton) findViewById(R.id.ldalButtonReload);
        emptyDocument = (FloatingActionButton) findViewById(R.id.ldalButtonEmptyDocument);
        emptyDocumentLayout = (LinearLayout) findViewById(R.id.ldalLayoutMenuEmptyDocument);
        emptyDeliveryNote = (FloatingActionButton) findViewById(R.id.ldalButtonEmptyDeliveryNote);
        emptyDeliveryNoteLayout = (LinearLayout) findViewById(R.id.ldalLayoutMenuEmptyDeliveryNote);
        backButton = (ImageView) findViewById(R.id.ldalImageBack);
        searchButton = (ImageView) findViewById(R.id.ldalImageSearchLense);
        searchText = (TextInputEditText) findViewById(R.id.ldalEditTextSearch);
        scrollViewList = (ScrollView) findViewById(R.id.ldalScrollViewList);
        layoutScrollList = (LinearLayout) findViewById(R.id.ldalLayoutScrollList);
        layoutMain = (ConstraintLayout) findViewById(R.id.ldalLayoutMain);
        tabLayoutList = (TabLayout) findViewById(R.id.ldalTabLayoutList);
    }

    @Override
    protected void handleConnectedState()
    {
        // Listeners are attached before loadData so that the tab and search handlers are ready
        // when data arrives.
        setListener();
        loadData();
    }

    // set touch tint listener for the buttons
    private void setOnTouchListener()
    {
        // Gathers the clickable icons so the shared helper gives each one the light/dark touch
        // tint.
        List<View> imageViews = new ArrayList<>();
        imageViews.add(searchButton);
        imageViews.add(backButton);
        imageViews.add(reloadButton);
        imageViews.add(emptyDocument);
        imageViews.add(emptyDeliveryNote);
        setOnTouchListenerViewsTints(imageViews, getResources().getColor(R.color.raldavik_delivery_note_text_light), getResources().getColor(R.color.raldavik_delivery_note_text_dark));
    }

    private void setOnClickListener()
    {
        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The search icon redraws with the current text; typing alone redraws only when
                // the field becomes empty.
                showData();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        reloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing both flags makes loadData start again from form loading (if enabled)
                // and show the tab list again instead of the item list.
                formsLoaded = false;
                itemClicked = false;
                loadData();
            }
        });

        emptyDocument.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openEmptyDocument();
            }
        });

        emptyDeliveryNote.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openEmptyDeliveryNote();
            }
        });
    }

    protected void openEmptyDocument()
    {
        // override in sub class
    }

    protected void openEmptyDeliveryNote()
    {
        // override in sub class
    }

    protected void setListener()
    {
        setOnClickListener();
        setOnTouchListener();

        searchText.addTextChangedListener(editTextChangedListenerSearch);

        // A tab change stores the position and redraws; reselecting the same tab does nothing.
        tabLayoutList.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                tabSelected = tab.getPosition();
                showData();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });
    }

    /**
     * Each row fills its parent, with top and bottom margins equal to getCellPadding.
     */
    protected TableRow.LayoutParams getTableLayoutParams()
    {
        TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        tableRowParams.setMargins(0, getCellPadding(), 0, getCellPadding());
        return tableRowParams;
    }

    /**
     * The dimension in pixels is cut down to an int; landscape uses the "small" margin and
     * portrait the "smaller" one.
     */
    protected int getCellPadding()
    {
        int cellPadding = (int) (isLandscape() ? this.getResources().getDimension(R.dimen.delivery_note_margin_small) : this.getResources().getDimension(R.dimen.delivery_note_margin_smaller));
        return cellPadding;
    }

    protected int getRowTextSize()
    {
        int rowTextSize = (int) (isLandscape() ? this.getResources().getDimension(R.dimen.delivery_note_text_size_list_land_big) : this.getResources().getDimension(R.dimen.delivery_note_text_size_list_big));
        return rowTextSize;
    }

    /**
     * The table is always emptied; with noDataFound the info message is shown as well.
     */
    protected void resetView(boolean noDataFound)
    {
        if (noDataFound)
            showMessage(ListDataActivity.this, getString(R.string.no_data_found), R.drawable.ic_info);
        tableListData.removeAllViews();
    }

    /**
     * Copies the current constraints so that only the scroll list's top anchor and height change;
     * its top is pinned under the tab view's bottom with zero margin.
     */
    private void setListSize(int size)
    {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layoutMain);

        constraintSet.connect(R.id.ldalLayoutScrollList, ConstraintSet.TOP, R.id.ldalLayoutTabView, ConstraintSet.BOTTOM, 0);
        constraintSet.constrainHeight(R.id.ldalLayoutScrollList, size);

        constraintSet.applyTo(layoutMain);
    }

    // list height: from top of the scroll list down to the bottom of the reload button
    private void setListViewHeight()
    {
        int buttonBottom;
        int scrollListTop;
        int[] loc = new int[2];


        // getLocationOnScreen writes x and y into loc; for example, a button top of 1500 plus
        // height 150 gives bottom 1650, and with a list top of 300 the list gets 1350 px.
        reloadButton.getLocationOnScreen(loc);
        buttonBottom = loc[1] + reloadButton.getHeight();

        layoutScrollList.getLocationOnScreen(loc);
        scrollListTop = loc[1];

        int h = buttonBottom - scrollListTop;

        setListSize(h);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Recomputed on each focus change, once the views have screen positions; during onCreate
        // they are not yet measured.
        super.onWindowFocusChanged(hasFocus);
        setListViewHeight();
    }

    // --------------------------------------------------------------
    // load functions
    // --------------------------------------------------------------

    protected void loadData()
    {
        // order of method calls is important here !!!
        // control gets from loadData -> showData -> loadData
        // that is why we should handle empty Forms, Tours and Vehicles here
        if(!loadForms && formsLoaded)
        {
            // Runs only when forms are not to be loaded but formsLoaded is still true: with tabs
            // the tab bar is shown again, otherwise the cached tour and vehicle data is reset.
            if(showTabs)
                showTabLayout();
            else
                resetTourVehicleData();
        }

        // Offline, or when a subclass sets skipLoadingData, nothing is fetched here; the form
        // reset hook runs, then either form loading or processItemClick with the values kept from
        // before.
        if (!isConnectedToInternet || skipLoadingData)
        {
            resetFormData();

            // wenn Forms geladen werden sollen und noch nicht geladen
            // die Methode zum Laden wird in subklass ueberschrieben
            if(loadForms && !formsLoaded)
                loadForms();
            else
                processItemClick(); // use old values
        }
        else
        {
            // wenn Forms geladen werden sollen und noch nicht geladen
            // die Methode zum Laden wird in subklass ueberschrieben
            if(loadForms && !formsLoaded)
            {
                loadForms();
            }
            else
            {
                // Forms are in use and already loaded, so the form rows are removed before the
                // vehicle/tour list or the item list replaces them.
                if(loadForms)
                    tableListData.removeAllViews();

                // The tab route starts loadVehicles, whose callback goes on to loadTours and
                // showData; without tabs processItemClick goes straight to the subclass's item
                // list.
                if (showTabs)
                {
                    // first load vehicles, then tours (unless only vehicles are loaded)
                    showTabLayout();
                    loadVehicles();
                } else
                {
                    processItemClick();
                }
            }
        }

    }

    protected void resetFormData()
    {
        // override in sub class
    }

    protected void loadForms()
    {
        // override in sub class
    }

    protected void loadVehicles()
    {
        // The overlay turned on here is turned off by the last callback in the chain: by this one
        // when only vehicles load, otherwise by loadTours.
        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.loading_vehicles));

        config.getVehicles(new NetworkOperation.OperationDoneListener()
        {
            @Override
            public void operationExecuted(boolean success)
            {
                // The listener may be called off the main thread, so the view work is posted to
                // the UI thread.
                ListDataActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Set whatever the value of success is, so a later empty vehicle list
                        // shows the no-data message instead of asking again.
                        vehiclesRequested = true;
                        if (!loadVehiclesOnly)
                            loadTours();
                        else
                        {
                            toggleLoadingOverlay(false);
                            showData();
                        }
                    }
                });

            }
        });
    }

    protected void loadTours()
    {
        // Only changes the overlay text; the callback below hides the overlay and draws the list.
        toggleLoadingOverlayOutput(getString(R.string.tours_loading));

        config.getTours(new NetworkOperation.OperationDoneListener()
        {
            @Override
            public void operationExecuted(boolean success)
            {
                ListDataActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // From here on an empty tour list counts as answered, and showTours shows
                        // the no-data message.
                        toursRequested = true;
                        toggleLoadingOverlay(false);
                        showData();
                    }
                });
            }
        });
    }


    protected void showData()
    {
        // With tabs and no item picked yet, the selected tab is drawn and the hook is notified;
        // after an item click, drawing goes to the subclass.
        if (showTabs && !itemClicked)
        {
            switch (tabSelected)
            {
                case 0:
                    showVehicles();
                    break;
                case 1:
                    showTours();
                    break;
            }

            setToursAndVehiclesDataLoaded();
        }
        else
        {
            filterInChild();
        }
    }

    // called after vehicles or tours are shown
    protected void setToursAndVehiclesDataLoaded()
    {
        // override in subclass
    }

    /**
     * will be overriden in sub classes
     */
    protected void filterInChild()
    {
    }

    /**
     * Acts only when the text becomes empty, to bring back the unfiltered list; non-empty
     * filtering waits for the search icon.
     */
    TextWatcher editTextChangedListenerSearch = new TextWatcher()
    {
        public void afterTextChanged(Editable s)
        {
            if (s != null && s.toString().equals(""))
                showData();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }
    };

    protected void showTours()
    {
        if (loadVehiclesOnly)
            return;

        // With no tours online and no answer yet, loadTours starts and this pass draws an empty
        // table. The list is filled when loadTours' callback calls showData.
        if (config.toursStorage.tours.size() == 0)
        {
            if (!isConnectedToInternet || toursRequested)
            {
                resetView(true);
                return;
            }
            loadTours();
        }

        try
        {
            tableListData.removeAllViews();
            // A single tour is chosen without drawing a row: with the list [T1], selectedTour
            // becomes T1, is saved, and processItemClick moves on.
            if (config.toursStorage.tours.size() == 1)
            {
                selectedTour = config.toursStorage.tours.get(0);

                if (selectedTour != null)
                    saveSelectedTour(selectedTour.name);

                processItemClick();
            }
            else
            {
                // Otherwise one row is added for each tour whose name contains the search text,
                // ignoring case; for example, "nor" matches "North-2".
                for (Tour tour : config.toursStorage.tours)
                {
                    if (searchText.getText() == null || filterTour(searchText.getText().toString(), tour))
                    {
                        TableRow row = new TableRow(ListDataActivity.this);
                        row.addView(getListViewTour(tour));

                        tableListData.addView(row);
                    }
                }
            }
        }
        catch (ConcurrentModificationException e)
        {
            // If the list changes while it is iterated, the exception is logged and the table
            // keeps the rows added so far.
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    protected void showVehicles()
    {
        try
        {
            // With no vehicles online and no answer yet, loadVehicles starts and this pass draws
            // an empty table. The callback chain ends in showData, which redraws it.
            if (config.vehiclesStorage.vehicles.size() == 0)
            {
                if (!isConnectedToInternet || vehiclesRequested)
                {
                    resetView(true);
                    return;
                }
                loadVehicles();
            }

            tableListData.removeAllViews();
            // A single vehicle is chosen at once, like a single tour in showTours, and no row is
            // drawn.
            if (config.vehiclesStorage.vehicles.size() == 1)
            {
                selectedVehicle = config.vehiclesStorage.vehicles.get(0);

                if (selectedVehicle != null)
                    saveSelectedVehicle(selectedVehicle.number, selectedVehicle.cin);

                processItemClick();
            }
            else
            {
                // A vehicle matches when its number or its cin contains the search text, ignoring
                // case; "12" matches number "AB-123".
                for (Vehicle vehicle : config.vehiclesStorage.vehicles)
                {
                    if (searchText.getText() == null || filterVehicle(searchText.getText().toString(), vehicle))
                    {
                        TableRow row = new TableRow(ListDataActivity.this);
                        row.addView(getListViewVehicle(vehicle));

                        tableListData.addView(row);
                    }
                }
            }
        }
        catch (ConcurrentModificationException e)
        {
            // As in showTours, a change to the list during iteration leaves the rows added so far.
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }


    private View getListViewVehicle(Vehicle vehicle)
    {
        // Inflated with no parent because the view is added to a new TableRow by the caller.
        LayoutInflater inflater = LayoutInflater.from(this);
        View listViewItem = inflater.inflate(R.layout.list_data_list_view_item, null);

        LinearLayout layoutMain = listViewItem.findViewById(R.id.ldlviLayoutMain);
        TextView textViewName1 = listViewItem.findViewById(R.id.ldlviTextViewName1);
        TextView textViewValue1 = listViewItem.findViewById(R.id.ldlviTextViewValue1);

        textViewName1.setText(this.getResources().getString(R.string.vehicle_title));
        // The value reads "number [cin]", for example "AB-123 [4711]".
        textViewValue1.setText(vehicle.number + " [" + vehicle.cin + "]");

        FrameLayout layoutNext = listViewItem.findViewById(R.id.ldlviLayoutNext);
        ImageView imageViewNext = listViewItem.findViewById(R.id.ldlviImageViewNext);

        // All three areas share one listener and carry the same vehicle tag, so a tap anywhere on
        // the row selects it.
        layoutNext.setOnClickListener(nextClickListener);
        imageViewNext.setOnClickListener(nextClickListener);
        layoutMain.setOnClickListener(nextClickListener);
        // set the vehicle as a tag to get it later in nextClickListener
        imageViewNext.setTag(vehicle);
        layoutNext.setTag(vehicle);
        layoutMain.setTag(vehicle);

        return listViewItem;
    }

    /**
     * Builds a row like getListViewVehicle, labelled with tour_title and the tour name, with the
     * Tour as tag.
     */
    private View getListViewTour(Tour tour)
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        View listViewItem = inflater.inflate(R.layout.list_data_list_view_item, null);

        LinearLayout layoutMain = listViewItem.findViewById(R.id.ldlviLayoutMain);
        TextView textViewName1 = listViewItem.findViewById(R.id.ldlviTextViewName1);

        TextView textViewValue1 = listViewItem.findViewById(R.id.ldlviTextViewValue1);

        textViewName1.setText(this.getResources().getString(R.string.tour_title));

        textViewValue1.setText(tour.name);

        FrameLayout layoutNext = listViewItem.findViewById(R.id.ldlviLayoutNext);
        ImageView imageViewNext = listViewItem.findViewById(R.id.ldlviImageViewNext);

        layoutNext.setOnClickListener(nextClickListener);
        imageViewNext.setOnClickListener(nextClickListener);
        layoutMain.setOnClickListener(nextClickListener);

        imageViewNext.setTag(tour);
        layoutNext.setTag(tour);
        layoutMain.setTag(tour);

        return listViewItem;
    }

    protected void saveSelectedTour(String tourName)
    {
        // fuer Subklasse
    }

    protected void saveSelectedVehicle(String number, String cin)
    {
        // fuer Subklasse
    }

    /**
     * Reads the row's tag by the current tab, so the cast assumes vehicle rows are only shown on
     * tab 0 and tour rows on tab 1. With a null tag nothing is saved, but processItemClick still
     * runs.
     */
    View.OnClickListener nextClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (tabSelected)
            {
                case 0:
                    selectedVehicle = (Vehicle) v.getTag();

                    if (selectedVehicle != null)
                        saveSelectedVehicle(selectedVehicle.number, selectedVehicle.cin);
                    break;

                case 1:
                    selectedTour = (Tour) v.getTag();

                    if (selectedTour != null)
                        saveSelectedTour(selectedTour.name);
                    break;
            }

            processItemClick();
        }
    };

    /**
     * Handles a form row: stores the form and passes its name to the subclass.
     */
    View.OnClickListener nextFormClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            selectedForm = (ListDataForm) v.getTag();
            setChildForm(selectedForm.name);
            // Search text is cleared so the form filter does not carry over; setText fires the
            // search watcher, which can call showData before loadData.
            clearSearchText();
            // formsLoaded is already true here, so loadData goes past form loading to the tab list
            // or the item list.
            loadData();
        }
    };

    protected void setChildForm(String formName)
    {

    }

    /**
     * Hook: with the default true, back always reloads and never reaches the default back
     * handling; a subclass returns false to allow that.
     */
    protected boolean getBackPressedCondition()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Resets the three flags so that loadData starts again from forms (if used) and the tab
        // list.
        if (getBackPressedCondition())
        {
            formsLoaded = false;
            itemClicked = false;
            tourAndVehicleDataLoaded = false;
            loadData();
        } else
        {
            super.onBackPressed();
        }
    }

    /**
     * Routes later showData calls to filterInChild; mode 0 sets the tab bar to GONE, so it gives
     * up its space, unlike the INVISIBLE used at start.
     */
    protected void processItemClick()
    {
        itemClicked = true;
        hideTabLayout(0);
    }

    /**
     * Uses the application context, so the configuration is not tied to this activity instance.
     */
    protected void setConfig()
    {
        // may be overridden in sub class
        config = new ListDataConfiguration(getApplicationContext());
    }

    /**
     * A null or empty search matches every vehicle; otherwise both sides are lowercased and
     * compared as substrings, which needs number and cin to be non-null.
     */
    private boolean filterVehicle(String searchText, Vehicle vehicle)
    {
        return searchText == null || searchText.equals("") ? true : vehicle.number.toLowerCase().contains(searchText.toLowerCase()) || vehicle.cin.toLowerCase().contains(searchText.toLowerCase());
    }

    /**
     * The same rule as filterVehicle, applied to the tour name only.
     */
    private boolean filterTour(String searchText, Tour tour)
    {
        return searchText == null || searchText.equals("") ? true : tour.name.toLowerCase().contains(searchText.toLowerCase());
    }

    /**
     * The same rule, applied to the form name.
     */
    private boolean filterForm(String searchText, ListDataForm form)
    {
        return searchText == null || searchText.equals("") ? true : form.name.toLowerCase().contains(searchText.toLowerCase());
    }

    private void hideEmptyDocumentButton()
    {
        emptyDocumentLayout.setVisibility(View.GONE);
    }

    private void hideEmptyDeliveryNoteButton()
    {
        emptyDeliveryNoteLayout.setVisibility(View.GONE);
    }

    /**
     * Tab index 1 is the tours tab; Objects.requireNonNull throws NullPointerException if the
     * layout has no second tab.
     */
    private void hideTabLayoutTab()
    {
        if (loadVehiclesOnly)
        {
            tabLayoutList.removeTab(Objects.requireNonNull(tabLayoutList.getTabAt(1)));
        }
    }

    /**
     * The argument is a mode, not a tab index: 0 hides with GONE, 1 with INVISIBLE, and any other
     * value is ignored.
     */
    private void hideTabLayout(int tab)
    {
        switch (tab)
        {
            case 0:
                tabLayoutList.setVisibility(View.GONE);
                break;

            case 1:
                tabLayoutList.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void showTabLayout()
    {
        tabLayoutList.setVisibility(View.VISIBLE);
    }

    /**
     * Clearing is left to config.fullReset; subclasses may override this to reset more.
     */
    protected void resetTourVehicleData()
    {
        config.fullReset();
    }

    /**
     * Takes the forms supplied by the subclass, stores and saves them, and sets formsLoaded before
     * choosing a branch.
     */
    protected void showForms(List<ListDataForm> forms)
    {
        config.formsStorage.forms = forms;
        config.saveFormsStorage();
        formsLoaded = true;

        // No forms and offline: the no-data message is shown. No forms and online: loadForms runs
        // again and the code below goes on with the empty list.
        if (config.formsStorage.forms.size() == 0)
        {
            // show no data found message only if internet is NOT active
            if(!isConnectedToInternet)
            {
                resetView(true);
                return;
            }
            loadForms();
        }
        else if (config.formsStorage.forms.size() == 1)
        {
            // Exactly one form is chosen without showing a list, and loadData moves on past forms.
            selectedForm = config.formsStorage.forms.get(0);
            setChildForm(selectedForm.name);
            loadData();
            return;
        }

        // skip choosing tours and vehicle, select by document type and just start item list
        if (skipTabsAndLoading())
        {
            // With skipTabsAndLoading, the subclass picks the form by document type and loadData
            // goes on.
            setChildFormByType();
            loadData();
        }
        else
        {
            // Otherwise one row is drawn for each form matching the search text, and the tab bar
            // is removed while forms are listed.
            tableListData.removeAllViews();
            for (ListDataForm form : config.formsStorage.forms)
            {
                if (searchText.getText() == null || filterForm(searchText.getText().toString(), form))
                {
                    TableRow row = new TableRow(ListDataActivity.this);
                    row.addView(getListViewForm(form));
                    tableListData.addView(row);
                }
            }

            hideTabLayout(0);
        }
    }

    protected void setChildFormByType()
    {
        // override in sub class
    }


    /**
     * Builds a row like the vehicle row, but its click goes to nextFormClickListener and its tag
     * is the ListDataForm.
     */
    private View getListViewForm(ListDataForm form)
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        View listViewItem = inflater.inflate(R.layout.list_data_list_view_item, null);

        LinearLayout layoutMain = listViewItem.findViewById(R.id.ldlviLayoutMain);
        TextView textViewName1 = listViewItem.findViewById(R.id.ldlviTextViewName1);

        TextView textViewValue1 = listViewItem.findViewById(R.id.ldlviTextViewValue1);

        textViewName1.setText(this.getResources().getString(R.string.digital_document_list_title));
        textViewValue1.setText(form.name);

        FrameLayout layoutNext = listViewItem.findViewById(R.id.ldlviLayoutNext);
        ImageView imageViewNext = listViewItem.findViewById(R.id.ldlviImageViewNext);

        layoutNext.setOnClickListener(nextFormClickListener);
        imageViewNext.setOnClickListener(nextFormClickListener);
        layoutMain.setOnClickListener(nextFormClickListener);

        imageViewNext.setTag(form);
        layoutNext.setTag(form);
        layoutMain.setTag(form);

        return listViewItem;
    }

    protected void clearSearchText()
    {
        // Setting the text fires the search TextWatcher, which calls showData when the text is
        // empty.
        searchText.setText("");
    }
}
