/*
 * Main menu that lays out the configuration parts as a grid of tiles inside a scroll view, and
 * adds a settings tile for logged-in users. onCreate starts the background services and registers
 * this activity as the tile reloader. It may then forward at once to another activity and finish:
 * a pending start configuration, a deep link, or a form set for automatic opening. Tiles are first
 * drawn in onWindowFocusChanged, because the cell size comes from the scroll view's measured size,
 * and reloadTiles redraws them on the UI thread. drawFunctions places tiles cell by cell and
 * returns the next free cell, so the settings tile and the disabled tiles continue the same grid.
 */
package raldavik.de.cotrislauncher;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.Logger;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.config.ReloadTiles;
import raldavik.de.cotrislauncher.util.visual.VisualFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends StandardActivity implements ReloadTiles {
    private static final String TAG = "MainActivityMain";

    ScrollView mainScroll;
    RelativeLayout mainScrollContent;

    /**
     * Holds every tile drawn in the current pass; loadVisualFunctions clears it before each
     * redraw.
     */
    public List<VisualFunction> functions = new ArrayList<>();

    /**
     * Columns and rows of the grid, set in loadVisualFunctions and used by drawFunctions to wrap
     * to the next row.
     */
    int itemCountX = 0;
    int itemCountY = 0;


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Tiles are built only on the first focus gain; later redraws go through reloadTiles.
        if(drawn) {
            return;
        }

        loadVisualFunctions();
        drawn = true;
    }

    /**
     * Id of the channel registered in createNotificationChannel.
     */
    String CHANNEL_ID = "4711";
    public boolean drawn = false;

    @Override
    protected void onResume() {
        // A user whose trial has ended must not see the menu.
        if(sconfig.trialEnded) {
            finish();
        }

        // super.onResume still runs after finish(), as Android requires of every onResume
        // override.
        super.onResume();
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "MainActivity: onCreate -> entered (AutoLogoutService)");
        // The overlay permission check runs 2 seconds after creation, not during onCreate.
        startCheckOverlayPermissionHandler();

        this.createNotificationChannel();

        // The services are started before the blockOnCreate check, so they also start when the
        // rest of onCreate is skipped.
        sconfig.startLogoutService(this);
        sconfig.startCleanupService(this);
        sconfig.startBreakMonitoringService(this);
        sconfig.setReloadTiles(this);

        // Returns before setContentView, so neither the layout nor the scroll view fields are set
        // up in this case.
        if(blockOnCreate) {
            return;
        }

        // On the first logged-in start IntroActivity is opened on top, and the flag is cleared and
        // saved so this happens once. The menu keeps loading underneath.
        if (sconfig.isLogged && sconfig.firstTime) {
            Intent iAL = new Intent(this, IntroActivity.class);
            sconfig.currentConfigurationPart = null;
            sconfig.firstTime = false;
            sconfig.saveFirstTime();
            startActivity(iAL);
        }

        setContentView(R.layout.standard_activity_main);

        mainScrollContent = findViewById(R.id.maViewMain);
        mainScroll = findViewById(R.id.maScrollViewMain);

        int enabledCount = 0;
        for (ConfigurationPart part : sconfig.configurationParts.values()) {
            if(part.enabled) {
                enabledCount++;
            }

            if(enabledCount > 1) {
                break;
            }
        }

        // A part left as current by an earlier launch is reset and cleared whenever the menu is
        // created.
        if(sconfig.currentConfigurationPart != null) {
            Logger.getInstance().log("Configuration reset for " + sconfig.currentConfigurationPart.getAppName(), Logger.LogLevel.VERBOSE);
            sconfig.currentConfigurationPart.reset(this);
            sconfig.currentConfigurationPart = null;
        }

        setTitle(getString(R.string.main_menu_title));

        // Precedence is startAppConfiguration, then Document, Delivery and DeliveryBasic. The
        // first one only clears itself, while the other three clear all three fields through
        // resetStartAppConfigs.
        if(sconfig.startAppConfiguration != null) {
            Intent intent = new Intent(this, sconfig.startAppConfiguration.getStartActivity());
            sconfig.startAppConfiguration = null;
            startActivity(intent);
            finish();
            return;
        }

        if(sconfig.startAppConfigurationDocument != null) {
            Intent intent = new Intent(this, sconfig.startAppConfigurationDocument.getStartActivity());
            resetStartAppConfigs();
            startActivity(intent);
            finish();
            return;
        }else if(sconfig.startAppConfigurationDelivery != null) {
            Intent intent = new Intent(this, sconfig.startAppConfigurationDelivery.getStartActivity());
            resetStartAppConfigs();
            startActivity(intent);
            finish();
            return;
        }else if(sconfig.startAppConfigurationDeliveryBasic != null) {
            Intent intent = new Intent(this, sconfig.startAppConfigurationDeliveryBasic.getStartActivity());
            resetStartAppConfigs();
            startActivity(intent);
            finish();
            return;
        }

        // startFromDeepLink may already have finished the menu; this check keeps openFormAuto from
        // opening a second activity.
        startFromDeepLink();
        if(isFinishing()) {
            return;
        }
        openFormAuto();
    }

    private void resetStartAppConfigs() {
        sconfig.startAppConfigurationDocument = null;
        sconfig.startAppConfigurationDelivery = null;
        sconfig.startAppConfigurationDeliveryBasic = null;
    }

    /**
     * Needs the scroll view's measured width and height, so it must run after layout;
     * onWindowFocusChanged and reloadTiles call it.
     */
    public void loadVisualFunctions() {

        // Alle functions löschen (vorsichtshalber)
        functions.clear();

        if(mainScrollContent != null) {
            mainScrollContent.removeAllViews();
        }

        int scrollWidth = mainScroll.getWidth();
        int scrollHeight = mainScroll.getHeight();

        // Portrait uses 2 columns. Landscape uses 3, or 4 from 1000 px upward; the 1200 and
        // 600/800 steps give the same values. Example: landscape width 1100 gives 4 columns of 275
        // px.
        if(getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            itemCountX = 2;
        }
        else {
            itemCountX = 3;
            if (scrollWidth >= 1200) {
                itemCountX = 4;
            } else if (scrollWidth >= 1000) {
                itemCountX = 4;
            } else if (scrollWidth >= 800) {
                itemCountX = 3;
            } else if (scrollWidth >= 600) {
                itemCountX = 3;
            }
        }

        // Landscape uses 2 rows. Otherwise it uses 2, 3 from 800 px and 4 from 1000 px. Example:
        // portrait height 900 gives 3 rows of 300 px.
        if(getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            itemCountY = 2;
        }
        else {
            itemCountY = 2;
            if (scrollHeight >= 1200) {
                itemCountY = 4;
            } else if (scrollHeight >= 1000) {
                itemCountY = 4;
            } else if (scrollHeight >= 800) {
                itemCountY = 3;
            } else if (scrollHeight >= 600) {
                itemCountY = 2;
            }
        }

        // Integer division drops leftover pixels, for example 1081 / 4 = 270.
        int itemWidth = scrollWidth / itemCountX;
        int itemHeight = scrollHeight / itemCountY;

        int indexX = 0;
        int indexY = 0;

        //Available functions first, followed by the settings icon (see below)
        Point nextCoordinates = drawFunctions(indexX, indexY, true, itemWidth, itemHeight);
        indexX = nextCoordinates.x;
        indexY = nextCoordinates.y;

        if (sconfig.isLogged) {
            // The settings tile follows the enabled tiles. launchActivity is assigned after
            // construction and read when the tile is clicked, and the click closes the menu.
            final VisualFunction v = new VisualFunction(getBaseContext(), this) {
                @Override
                public void onClicked(VisualFunction f) {

                    Intent newIntent = new Intent(MainActivity.this, launchActivity);
                    MainActivity.this.startActivity(newIntent);
                    MainActivity.this.finish();
                }};

            v.name = getString(R.string.settings_title);

            v.launchActivity = SettingsActivity.class;
            v.enabled = true;
            v.imgRessource = R.drawable.standard_settings;

            v.createVisual(mainScrollContent, indexX, indexY, itemWidth, itemHeight);
            functions.add(v);

            // Wraps after the last column. With 2 columns, cell (1,0) is followed by (0,1).
            if (indexX >= itemCountX - 1) {
                indexY++;
                indexX = 0;
            } else {
                indexX++;
            }
        }

        //Show disabled maps only when the switch "show_disabled_icons" is enabled
        if (sconfig.isLogged && sconfig.appConfig.getBoolean("show_disabled_icons")) {

            // The second pass draws disabled tiles after the settings tile in the same grid; the
            // position it returns is not needed.
            drawFunctions(indexX, indexY, false, itemWidth, itemHeight);
        }
    }

    /**
     * Collects the parts whose show flag is set, in map iteration order; drawFunctions sorts them
     * afterwards.
     */
    private ArrayList<ConfigurationPart> buildConfigList() {
        ArrayList<ConfigurationPart> shownFunctions = new ArrayList<>();

        if(sconfig.configurationParts.size() > 0) {
            for(ConfigurationPart part : sconfig.configurationParts.values()) {
                if(!part.show) {
                    continue;
                }

                shownFunctions.add(part);
            }
        }

        return shownFunctions;
    }

    /**
     * With showAvailableConfigs true it draws enabled tiles, otherwise disabled ones. Each drawn
     * tile takes one cell, and the method returns the next free cell.
     */
    Point drawFunctions(int indexX, int indexY, boolean showAvailableConfigs, int itemWidth, int itemHeight) {
        Util.writeLog(Util.LOG_TYPE.INFO, "draw_tiles", "drawFunctions");

        ArrayList<ConfigurationPart> shownFunctions = buildConfigList();
        List<ConfigurationPart> list = new ArrayList<>(shownFunctions);

        // Ascending positionIndex; Collections.sort is stable, so parts with equal indexes keep
        // their map order.
        Collections.sort(list, new Comparator<ConfigurationPart>()
        {

            @Override
            public int compare(ConfigurationPart o1, ConfigurationPart o2)
            {
                if(o1.positionIndex < o2.positionIndex) {
                    return -1;
                }else if(o1.positionIndex > o2.positionIndex) {
                    return 1;
                }
                return 0;
            }
        });

        for (final ConfigurationPart configurationPart : list)
        {
            String appName = configurationPart.getAppNameDisplay(MainActivity.this);

            //account specific title for the file explorer
            if (appName.equals(getString(R.string.app_file_explorer_title)) && sconfig.sharedConfiguration.accountAccount.toLowerCase().equals("acme")) {
                appName = getString(R.string.app_file_explorer_title_goetz);
            }

            boolean enabled = false;

            // For admins only the departure, license and worktime parts stay as they are, with " -
            // EDITOR" appended. All others get enabled = false written on the part object itself,
            // not on a local copy.
            if (sconfig.isAdmin()) {
                if(appName.equals(getString(R.string.app_departure_title)) || appName.equals(getString(R.string.app_license_title)) || appName.equals(getString(R.string.app_worktime_title)))
                {
                    appName = appName + " - EDITOR";
                }
                else {
                    configurationPart.enabled = false;
                }
            }

            // Logged-out users see every part as enabled.
            if (configurationPart.enabled || !sconfig.isLogged) {
                enabled = true;
            }

            //Draw only selected functions
            if ((showAvailableConfigs && enabled) || (!showAvailableConfigs && !enabled)) {

                //Invisible configs are only shown to logged-in users and only when enabled
                if (!configurationPart.isInvisible() || sconfig.isLogged) {

                    // Together with the check above, an invisible part is drawn only for a
                    // logged-in user and only when it is enabled.
                    if((configurationPart.isInvisible() && !enabled)) {
                        continue;
                    }

                    final VisualFunction func = new VisualFunction(getBaseContext(), this) {
                        @Override
                        public void onClicked(VisualFunction f) {
                            // Set before launching; the next MainActivity onCreate resets and
                            // clears it.
                            MainActivity.this.sconfig.currentConfigurationPart = f.launchConfiguration;

                            // This part is launched through an implicit action. The menu stays
                            // open and the part is not reset, and a failed start, such as no app
                            // handling the action, is only logged.
                            if(f.launchConfiguration.getAppName().equals("webfleet_nav")) {
                                Util.writeLog(Util.LOG_TYPE.DEBUG, "WEBFLEET NAV", "WEBFLEET NAV");
                                try {
                                    Intent LaunchIntent = new Intent("com.obsatro.navapp.ACTION_LAUNCH_NAVAPP");
                                    MainActivity.this.startActivity(LaunchIntent);
                                } catch(Exception e) {
                                    Util.writeLog(Util.LOG_TYPE.DEBUG, "WEBFLEET NAV", "WEBFLEET NAV FAIL");
                                }
                            } else {
                                if(f.launchConfiguration != null) {
                                    Logger.getInstance().log("Configuration '" + f.launchConfiguration.getAppName() + "' was reset before launch", Logger.LogLevel.VERBOSE);
                                    f.launchConfiguration.reset(MainActivity.this);
                                }
                                // launchActivity is set only for logged-in users, so a logged-out
                                // click opens IntroActivity instead.
                                if(f.launchActivity != null) {
                                    Intent newIntent = new Intent(MainActivity.this, f.launchActivity);
                                    newIntent.putExtra("from_global_main", true);
                                    MainActivity.this.startActivity(newIntent);
                                }
                                else {
                                    Intent newIntent = new Intent(MainActivity.this, IntroActivity.class);
                                    MainActivity.this.startActivity(newIntent);
                                }
                                MainActivity.this.finish();
                            }
                        }
                    };

                    func.name = appName;

                    if (sconfig.isLogged) {
                        func.launchActivity = configurationPart.getStartActivity();
                    }

                    func.launchConfiguration = configurationPart;
                    func.imgRessource = configurationPart.getImageResource();
                    func.enabled = enabled;

                    // A disabled handover report tile is skipped before it takes a grid cell.
                    if (func.name.equals(getString(R.string.app_handover_report_title)) && !func.enabled) continue;

                    func.createVisual(mainScrollContent, indexX, indexY, itemWidth, itemHeight);
                    functions.add(func);

                    if (indexX >= itemCountX - 1) {
                        indexY++;
                        indexX = 0;
                    } else {
                        indexX++;
                    }
                }
            }
        }
        return new Point(indexX, indexY);
    }

    @Override
    public void onBackPressed() {
        // A logged-out user is sent to LoginActivity, and the default back handling still runs
        // after that.
        if (!sconfig.isLogged) {
            Intent iLogin = new Intent(this, LoginActivity.class);
            startActivity(iLogin);
            finish();
        }
        super.onBackPressed();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String description = getString(R.string.notification_enable);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Runs on every onCreate; creating a channel again with an existing id is allowed.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Tourmanagement", importance);
            channel.setDescription(description);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

    }


    /**
     * Returns false when there is no appConfig or its "break_monitoring" flag is off, and true
     * otherwise.
     */
    public boolean breakMonitoringIsEnabled() {

        if(Configuration.getInstance().appConfig == null) {
            return false;
        }

        if(!Configuration.getInstance().appConfig.getBoolean("break_monitoring")) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: BreakMonitoringService startBreakMonitoringService -> break_monitoring not active");
            return false;
        }
        return true;
    }

    @Override
    public void reloadTiles() {
        // The ReloadTiles callback may arrive on any thread, and views may only be changed on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "reloadTiles entered");
                loadVisualFunctions();
            }
        });
    }

    private void startCheckOverlayPermissionHandler() {
        // Created on the main thread, this Handler posts the check to the main looper 2 seconds
        // later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkOverlayPermission();
            }
        }, 2000L);
    }

    /**
     * Matches each app name as a case-insensitive substring of the URI. The first match in map
     * order is opened and the menu closes. A part without a name (break monitoring) matches no URI.
     */
    private void startFromDeepLink() {
        Uri uri = getIntent().getData();
        if(uri != null) {
            for (ConfigurationPart config : sconfig.configurationParts.values()) {
                if (!config.getAppName().isEmpty() && uri.toString().toLowerCase().contains(config.getAppName().toLowerCase())) {
                    //Form in App laden, wenn angegeben
                    Intent newIntent = new Intent(this, config.getStartActivity());
                    newIntent.putExtra("from_global_main", true);
                    // Only the forms app also gets the full URI, so it can open the linked form.
                    if(config.getAppName().equals("forms_app")) {
                        newIntent.putExtra("deep_link_form", uri.toString());
                    }
                    startActivity(newIntent);
                    finish();
                    return;
                }
            }
        }
    }

    /**
     * Opens the first part, in map order, whose app name contains autoOpenForm, ignoring case. For
     * example, "Departure" matches "departure_app", but only if openDepartureControl() allows it.
     * The "departure" test is case-sensitive.
     */
    private void openFormAuto() {
        //Formular soll vom State-Report geöffnet werden
        if(sconfig.autoOpenForm != null && !sconfig.autoOpenForm.equals("")) {
            //Departure-Formulare nur öffnen, wenn openDepartureControl() es erlaubt
            if(sconfig.autoOpenForm.contains("departure") && !sconfig.openDepartureControl()) {
                // This early return leaves autoOpenForm unchanged; every other path clears it.
                return;
            }

            for (ConfigurationPart config : sconfig.configurationParts.values()) {
                if (config.getAppName().toLowerCase().contains(sconfig.autoOpenForm.toLowerCase())) {
                    Intent newIntent = new Intent(this, config.getStartActivity());
                    newIntent.putExtra("from_global_main", true);
                    startActivity(newIntent);
                    finish();
                    break;
                }
            }

            sconfig.autoOpenForm = "";
        }

        sconfig.autoOpenForm = "";
    }
}
