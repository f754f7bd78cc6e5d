/*
 * Drives the main accident-report form: it collects the report's top-level fields and opens one
 * sub-screen per section for driver A or driver B, marking finished sections green. The
 * sub-screens are not handed data through Intent extras. Instead they share state through
 * `config`: `config.driverNr` says which driver is being edited, and `config.damageContainer`
 * holds every section, signature and image entered so far. On create, the form pre-fills date,
 * time and (asynchronously) place from the device location. On send, it serialises the whole
 * container to JSON on a worker thread, resets the container, submits it with the coordinates and
 * returns to `MainActivity` after a short delay.
 */
package raldavik.de.cotrislauncher.damage;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import raldavik.de.cotrislauncher.MainActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.damage.subitems.DamageAssuredActivity;
import raldavik.de.cotrislauncher.damage.subitems.DamageCheckListActivity;
import raldavik.de.cotrislauncher.damage.subitems.DamageDriverActivity;
import raldavik.de.cotrislauncher.damage.subitems.DamageInsurerActivity;
import raldavik.de.cotrislauncher.damage.subitems.DamageVehicleActivity;
import raldavik.de.cotrislauncher.damage.subitems.DraftActivity;
import raldavik.de.cotrislauncher.damage.subitems.PointOfImpactActivity;
import raldavik.de.cotrislauncher.damage.util.CheckValue;
import raldavik.de.cotrislauncher.damage.util.DamageContainer;
import raldavik.de.cotrislauncher.damage.util.DamageMain;
import raldavik.de.cotrislauncher.damage.util.DamageMainComment;
import raldavik.de.cotrislauncher.damage.util.DamageMainVisibleDamages;
import raldavik.de.cotrislauncher.damage.util.DamageReportConfiguration;
import raldavik.de.cotrislauncher.damage.util.DamageStandardActivity;
import raldavik.de.cotrislauncher.damage.util.Signature;
import raldavik.de.cotrislauncher.damage.util.TutorialElement;
import raldavik.de.cotrislauncher.util.LocationHelper;
import raldavik.de.cotrislauncher.util.LocationResultListener;
import raldavik.de.cotrislauncher.util.Logger;
import raldavik.de.cotrislauncher.util.PhotoHelper;
import raldavik.de.cotrislauncher.util.RetrieveGoogleMapsCityName;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Theme;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.network.NetworkApi;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tourguide.tourguide.ChainTourGuide;

/**
 * Implements `View.OnClickListener` itself, so `findViews` registers `this` on every tappable view
 * and `onClick` tells them apart by reference comparison.
 */
public class DamageReportActivity extends DamageStandardActivity implements View.OnClickListener {
    /**
     * Log tag used when `setButtonColor` catches a runtime exception.
     */
    private static final String TAG = "DamageReport";

    private Button adrAssuredAButton;
    private Button adrAssuredBButton;
    private Button adrVehicleAButton;
    private Button adrVehicleBButton;
    private Button adrInsurerAButton;
    private Button adrInsurerBButton;
    private Button adrDriverAButton;
    private Button adrDriverBButton;
    private Button adrPointOfImpactDriverAButton;
    private Button adrPointOfImpactDriverBButton;
    private Button adrCheckDriverAButton;
    private Button adrCheckDriverBButton;
    private Button adrDraftDriverAButton;
    private Button adrDraftDriverBButton;
    private Button adrSendButton;
    private EditText adrDayOfAccidentEditText;
    private EditText adrTimeOfAccidentEditText;
    private EditText adrPlaceOfAccidentEditText;
    private RadioButton adrCasualtiesYesRadioButton;
    private RadioButton adrCasualtiesNoRadioButton;
    private RadioButton adrOtherDamagesYesRadioButton;
    private RadioButton adrOtherDamagesNoRadioButton;
    private EditText adrWitnessesEditText;
    private ImageView adrSignaturePreviewA;
    private ImageView adrSignaturePreviewB;
    private EditText adrCommentAEditText;
    private EditText adrCommentBEditText;
    private Button adrVisibleDamageAButton;
    private Button adrVisibleDamageBButton;
    private TextView adrDriver1;
    private TextView adrDriver2;
    private Animation mEnterAnimation;
    private Animation mExitAnimation;
    public ChainTourGuide mTourGuideHandler;

    /**
     * Used to restore the scroll offset after returning from a sub-screen or closing the signature
     * dialog.
     */
    private ScrollView mainScroll;
    /**
     * Saved in `onPause` and at the start of `onClick`, then reapplied by `handleScroll`; 0 (the
     * top) is never reapplied because no scroll is needed.
     */
    private int scrollPosition;

    /**
     * Built once in `setDateTimeField` and shown each time the date field is tapped.
     */
    private DatePickerDialog fromDatePickerDialog;

    /**
     * Two-digit day, two-digit month and four-digit year joined by hyphens; used both for the
     * initial date text and for picker results.
     */
    private SimpleDateFormat dateFormatter;
    /**
     * Starts at the current moment, so `onCreate` can format today's date before any pick;
     * `onDateSet` overwrites only year, month and day on this same instance.
     */
    private Calendar newDate = Calendar.getInstance();

    /**
     * Alias of `config.damageContainer`; it must be reassigned whenever the shared container is
     * replaced, as the send path does, or `setButtonColor` and `onActivityResult` would keep using
     * the old object.
     */
    private DamageContainer dmc;

    /**
     * The no-argument constructor binds to the looper of the thread creating the activity, so
     * `exitRunnable` runs on the UI thread even though the send thread posts it.
     */
    private Handler handler = new Handler();
    /**
     * Posted 2000 ms after a send; it first drops any other pending copy of itself, then opens
     * `MainActivity` and finishes this screen so it leaves the back stack.
     */
    private Runnable exitRunnable = new Runnable() {

        @Override
        public void run() {
            handler.removeCallbacks(exitRunnable);
            Intent oIntent = new Intent(DamageReportActivity.this, MainActivity.class);
            startActivity(oIntent);
            finish();
        }
    };

    /**
     * Location Objekt
     */
    protected Location location;


    /**
     * The order of steps matters: views must be found before they are styled or filled, and
     * `dateFormatter` must exist before the date text is formatted. `dmc` must be set before
     * `setButtonColor`, otherwise its null checks throw and the catch only logs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.damage_activity_damage_report);

        dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.GERMAN);

        // Sets a flag inherited from `DamageStandardActivity`; how the close confirmation uses it
        // lives in that base class, and `onDialogClose` below is this screen's reaction.
        confirmClose = true;

        findViews();

        // Both previews start with a themed touch icon as a tap hint; the checks further down
        // replace it with a stored signature bitmap if one exists.
        adrSignaturePreviewA.setImageDrawable(Theme.getThemedColoredDrawable(getBaseContext(), R.drawable.ic_touch_app, true));
        adrSignaturePreviewB.setImageDrawable(Theme.getThemedColoredDrawable(getBaseContext(), R.drawable.ic_touch_app, true));

        // Fills the time field with the current hour and minute, then prepares the date picker;
        // the date field itself is filled on the next line from `newDate`.
        setActuallyDateAndTime();
        setDateTimeField();

        adrDayOfAccidentEditText.setText(dateFormatter.format(newDate.getTime()));

        // The container outlives this activity inside `config`, so data from earlier visits is
        // kept; a fresh one is made only when none exists yet.
        if (config.damageContainer == null) {
            config.damageContainer = new DamageContainer();
        }

        dmc = config.damageContainer;

        // Letting the scroll view take focus ahead of its children, and pulling focus to it on
        // each touch, moves focus away from the edit texts when the user taps elsewhere. Returning
        // false leaves the touch unconsumed so scrolling still works.
        mainScroll.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        mainScroll.setFocusable(true);
        mainScroll.setFocusableInTouchMode(true);
        mainScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocusFromTouch();
                return false;
            }
        });

        // The location lookup runs off the UI thread. `Looper.prepare` gives that thread a looper,
        // which `LocationHelper` and its callbacks may need to create handlers there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                new LocationHelper(getBaseContext()).getLocation(new LocationResultListener() {
                    @Override
                    public void onResult(boolean success, final Location location_) {
                        // The result is moved to the UI thread because it writes the `location`
                        // field and starts a lookup that updates a view. On failure `location`
                        // stays null, and the send path then reports "0" for both coordinates.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!success) return;

                                // Get location!
                                location = location_;

                                // The completion runnable does not read any response itself; it
                                // copies `config.cityName` into the place field on the UI thread
                                // once the lookup task finishes.
                                RetrieveGoogleMapsCityName rgmc = new RetrieveGoogleMapsCityName(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Just take the address
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                adrPlaceOfAccidentEditText.setText(config.cityName);
                                            }
                                        });
                                    }
                                });

                                try {
                                    // Coordinates are joined as latitude then longitude with ",+"
                                    // between them, for example 52.5 and 13.4 give
                                    // "latlng=52.5,+13.4". If the URL cannot be built, the
                                    // exception is swallowed and the place field keeps whatever it
                                    // held.
                                    String url = NetworkApi.geocodeUrl + "maps/api/geocode/json?latlng=" + location_.getLatitude() + ",+" + location_.getLongitude() + "&key=YOUR_GOOGLE_MAPS_API_KEY";
                                    URL callURL = new URL(url);
                                    rgmc.execute(callURL);
                                } catch (MalformedURLException ex) {

                                }
                            }
                        });
                    }

                    @Override
                    public boolean tryOneTime() {
                        return false;
                    }
                });
            }
        }).start();

        setButtonColor();

        // Signatures stored in the shared container are shown again when the form is reopened,
        // stretched with FIT_XY to fill the preview like freshly drawn ones.
        if (config.damageContainer.sign1 != null) {
            adrSignaturePreviewA.setImageBitmap(config.damageContainer.sign1);
            adrSignaturePreviewA.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        if (config.damageContainer.sign2 != null) {
            adrSignaturePreviewB.setImageBitmap(config.damageContainer.sign2);
            adrSignaturePreviewB.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        // `showTutorial` repeats this check itself, so calling it from elsewhere is also guarded.
        if (!tutorialWatched()) {
            showTutorial();
        }
    }

    /**
     * Left-pads to two digits for the time field: 7 gives "07", 14 gives "14". Only values from 0
     * upward are expected here, since hours and minutes are never negative.
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    /**
     * The array order is the order of the tour steps, each tied to a view and to `mainScroll` so
     * the guide can scroll to it. The watched flag is set right after the tour starts, not when
     * the user finishes it, so an interrupted tour is not shown again.
     */
    public void showTutorial() {
        if (tutorialWatched()) return;

        TutorialElement[] elems = new TutorialElement[]{
                new TutorialElement(getString(R.string.field_date_title), getString(R.string.field_automatic_filled), adrDayOfAccidentEditText, mainScroll),
                new TutorialElement(getString(R.string.field_time_title), getString(R.string.field_automatic_filled), adrTimeOfAccidentEditText, mainScroll),
                new TutorialElement(getString(R.string.field_location_title), getString(R.string.location_automatic_filled), adrPlaceOfAccidentEditText, mainScroll),
                new TutorialElement(getString(R.string.seperation_driver_a), getString(R.string.driver_a_own_driver), adrDriver1, mainScroll),
                new TutorialElement(getString(R.string.seperation_driver_b), getString(R.string.driver_b_external_driver), adrDriver2, mainScroll),
                new TutorialElement(getString(R.string.send_form_title), getString(R.string.sign_form_and_send), adrSignaturePreviewA, mainScroll)
        };

        generateTourGuide(null, elems[0],elems[1],elems[2],elems[3],elems[4],elems[5]);

        setTutorialWatched(true);
    }

    /**
     * Remembers the scroll offset so `onResume` can restore it after a sub-screen returns.
     */
    @Override
    protected void onPause() {
        super.onPause();

        scrollPosition = mainScroll.getScrollY();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Only request code 6 (visible damages) copies data back here. It reads `config.currentEdited`
     * and ignores `resultCode`, so leaving the detail screen in any way stores whatever that
     * object holds for the driver in `config.driverNr` (0 for A, otherwise B). For request code 1
     * nothing is read; the button colours are simply refreshed from the container.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 6 && config.currentEdited != null) {
            if (config.driverNr == 0) {
                dmc.mainVisibleDamagesAElement = new DamageMainVisibleDamages(config.currentEdited.images, config.currentEdited.reason);
            } else {
                dmc.mainVisibleDamagesBElement = new DamageMainVisibleDamages(config.currentEdited.images, config.currentEdited.reason);
            }
        }

        setButtonColor();
    }

    @Override
    protected void onResume() {
        super.onResume();

        handleScroll();
    }

    /**
     * Offsets of 0 or less are skipped because the view already starts at the top.
     */
    private void handleScroll() {
        if (scrollPosition > 0) {
            mainScroll.scrollTo(0, scrollPosition);
        }
    }

    /**
     * Closing through the confirmation dialog throws away everything entered by replacing the
     * shared container, then returns to `MainActivity` and finishes this screen.
     */
    @Override
    protected void onDialogClose() {
        super.onDialogClose();

        config.damageContainer = new DamageContainer();

        Intent oIntent = new Intent(DamageReportActivity.this, MainActivity.class);
        startActivity(oIntent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * `setContentView` must already have run, because every lookup assumes the view exists in the
     * inflated layout.
     */
    private void findViews() {
        adrAssuredAButton = (Button) findViewById(R.id.adrAssuredAButton);
        adrAssuredBButton = (Button) findViewById(R.id.adrAssuredBButton);
        adrVehicleAButton = (Button) findViewById(R.id.adrVehicleAButton);
        adrVehicleBButton = (Button) findViewById(R.id.adrVehicleBButton);
        adrInsurerAButton = (Button) findViewById(R.id.adrInsurerAButton);
        adrInsurerBButton = (Button) findViewById(R.id.adrInsurerBButton);
        adrDriverAButton = (Button) findViewById(R.id.adrDriverAButton);
        adrDriverBButton = (Button) findViewById(R.id.adrDriverBButton);
        adrPointOfImpactDriverAButton = (Button) findViewById(R.id.adrPointOfImpactDriverAButton);
        adrPointOfImpactDriverBButton = (Button) findViewById(R.id.adrPointOfImpactDriverBButton);
        adrCheckDriverAButton = (Button) findViewById(R.id.adrCheckDriverAButton);
        adrCheckDriverBButton = (Button) findViewById(R.id.adrCheckDriverBButton);
        adrDraftDriverAButton = (Button) findViewById(R.id.adrDraftDriverAButton);
        adrDraftDriverBButton = (Button) findViewById(R.id.adrDraftDriverBButton);
        adrSendButton = (Button) findViewById(R.id.adrSendButton);
        adrSignaturePreviewB = (ImageView) findViewById(R.id.adrSignaturePreviewB);
        adrSignaturePreviewA = (ImageView) findViewById(R.id.adrSignaturePreviewA);
        adrDayOfAccidentEditText = (EditText) findViewById(R.id.adrDayOfAccidentEditText);
        // `TYPE_NULL` keeps the soft keyboard from opening on the date field; its value is changed
        // only through the picker opened by a click.
        adrDayOfAccidentEditText.setInputType(InputType.TYPE_NULL);
        adrDayOfAccidentEditText.requestFocus();
        adrTimeOfAccidentEditText = (EditText) findViewById(R.id.adrTimeOfAccidentEditText);
        adrPlaceOfAccidentEditText = (EditText) findViewById(R.id.adrPlaceOfAccidentEditText);
        adrCasualtiesYesRadioButton = (RadioButton) findViewById(R.id.adrCasualtiesYesRadioButton);
        adrCasualtiesNoRadioButton = (RadioButton) findViewById(R.id.adrCasualtiesNoRadioButton);
        adrOtherDamagesYesRadioButton = (RadioButton) findViewById(R.id.adrOtherDamagesYesRadioButton);
        adrOtherDamagesNoRadioButton = (RadioButton) findViewById(R.id.adrOtherDamagesNoRadioButton);
        adrWitnessesEditText = (EditText) findViewById(R.id.adrWitnessesEditText);
        adrVisibleDamageAButton = (Button) findViewById(R.id.adrVisibleDamageAButton);
        adrVisibleDamageBButton = (Button) findViewById(R.id.adrVisibleDamageBButton);
        adrCommentAEditText = (EditText) findViewById(R.id.adrCommentAEditText);
        adrCommentBEditText = (EditText) findViewById(R.id.adrCommentBEditText);
        adrDriver1 = (TextView) findViewById(R.id.adrDriver1);
        adrDriver2 = (TextView) findViewById(R.id.adrDriver2);

        adrAssuredAButton.setOnClickListener(this);
        adrAssuredBButton.setOnClickListener(this);
        adrVehicleAButton.setOnClickListener(this);
        adrVehicleBButton.setOnClickListener(this);
        adrInsurerAButton.setOnClickListener(this);
        adrInsurerBButton.setOnClickListener(this);
        adrDriverAButton.setOnClickListener(this);
        adrDriverBButton.setOnClickListener(this);
        adrPointOfImpactDriverAButton.setOnClickListener(this);
        adrPointOfImpactDriverBButton.setOnClickListener(this);
        adrCheckDriverAButton.setOnClickListener(this);
        adrCheckDriverBButton.setOnClickListener(this);
        adrDraftDriverAButton.setOnClickListener(this);
        adrDraftDriverBButton.setOnClickListener(this);
        adrSignaturePreviewA.setOnClickListener(this);
        adrSignaturePreviewB.setOnClickListener(this);
        adrDayOfAccidentEditText.setOnClickListener(this);
        adrVisibleDamageAButton.setOnClickListener(this);
        adrVisibleDamageBButton.setOnClickListener(this);
        adrSendButton.setOnClickListener(this);

        // Assigned last, but `onCreate` configures `mainScroll` only after this method returns, so
        // the order is sufficient.
        mainScroll = (ScrollView) findViewById(R.id.adrMainScroll);
    }

    /**
     * The scroll offset is saved before any branch so that returning from the opened screen or
     * closing the dialog lands at the same place. Every sub-screen branch sets `config.driverNr`
     * (0 for A, 1 for B) before starting, because the sub-screen reads that shared value rather
     * than an Intent extra.
     */
    @Override
    public void onClick(View view) {
        scrollPosition = mainScroll.getScrollY();

        if (view == adrAssuredAButton) {
            Intent oIntent = new Intent(this, DamageAssuredActivity.class);
            config.driverNr = 0;
            startActivityForResult(oIntent, 1);
        } else if (view == adrAssuredBButton) {
            Intent oIntent = new Intent(this, DamageAssuredActivity.class);
            config.driverNr = 1;
            startActivityForResult(oIntent, 1);
        } else if (view == adrVehicleAButton) {
            Intent oIntent = new Intent(this, DamageVehicleActivity.class);
            config.driverNr = 0;
            startActivityForResult(oIntent, 1);
        } else if (view == adrVehicleBButton) {
            Intent oIntent = new Intent(this, DamageVehicleActivity.class);
            config.driverNr = 1;
            startActivityForResult(oIntent, 1);
        } else if (view == adrInsurerAButton) {
            Intent oIntent = new Intent(this, DamageInsurerActivity.class);
            config.driverNr = 0;
            startActivityForResult(oIntent, 1);
        } else if (view == adrInsurerBButton) {
            Intent oIntent = new Intent(this, DamageInsurerActivity.class);
            config.driverNr = 1;
            startActivityForResult(oIntent, 1);
        } else if (view == adrDriverAButton) {
            Intent oIntent = new Intent(this, DamageDriverActivity.class);
            config.driverNr = 0;
            startActivityForResult(oIntent, 1);
        } else if (view == adrDriverBButton) {
            Intent oIntent = new Intent(this, DamageDriverActivity.class);
            config.driverNr = 1;
            startActivityForResult(oIntent, 1);
        } else if (view == adrPointOfImpactDriverAButton) {
            Intent oIntent = new Intent(this, PointOfImpactActivity.class);
            config.driverNr = 0;
            startActivityForResult(oIntent, 1);
        } else if (view == adrPointOfImpactDriverBButton) {
            Intent oIntent = new Intent(this, PointOfImpactActivity.class);
            config.driverNr = 1;
            startActivityForResult(oIntent, 1);
        } else if (view == adrCheckDriverAButton) {
            Intent oIntent = new Intent(this, DamageCheckListActivity.class);
            config.driverNr = 0;
            startActivityForResult(oIntent, 1);
        } else if (view == adrCheckDriverBButton) {
            Intent oIntent = new Intent(this, DamageCheckListActivity.class);
            config.driverNr = 1;
            startActivityForResult(oIntent, 1);
        } else if (view == adrDraftDriverAButton) {
            Intent oIntent = new Intent(this, DraftActivity.class);
            config.driverNr = 0;
            startActivityForResult(oIntent, 1);
        } else if (view == adrVisibleDamageAButton) {
            // Visible damages use request code 6 so that `onActivityResult` knows to copy
            // `config.currentEdited` back into the container.
            Intent oIntent = new Intent(this, DetailActivity.class);
            config.driverNr = 0;
            // A new editing object is created on each open. When driver A already has visible
            // damages, their images and text are copied into it so the detail screen starts from
            // the previous entry rather than empty.
            config.currentEdited = new CheckValue(-2);
            if (config.damageContainer.mainVisibleDamagesAElement != null) {
                config.currentEdited.images = config.damageContainer.mainVisibleDamagesAElement.mainVisibleImages;
                config.currentEdited.reason = config.damageContainer.mainVisibleDamagesAElement.mainVisibleDamages;
            }
            startActivityForResult(oIntent, 6);
        } else if (view == adrVisibleDamageBButton) {
            Intent oIntent = new Intent(this, DetailActivity.class);
            config.driverNr = 1;
            // Same preparation as for driver A, but it reads from and later returns to the B
            // element.
            config.currentEdited = new CheckValue(-2);
            if (config.damageContainer.mainVisibleDamagesBElement != null) {
                config.currentEdited.images = config.damageContainer.mainVisibleDamagesBElement.mainVisibleImages;
                config.currentEdited.reason = config.damageContainer.mainVisibleDamagesBElement.mainVisibleDamages;
            }
            startActivityForResult(oIntent, 6);
        } else if (view == adrDraftDriverBButton) {
            Intent oIntent = new Intent(this, DraftActivity.class);
            config.driverNr = 1;
            startActivityForResult(oIntent, 1);
        } else if (view == adrSignaturePreviewA || view == adrSignaturePreviewB) {
            scrollPosition = mainScroll.getScrollY();

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            final Signature sign = new Signature(DamageReportActivity.this, null);
            sign.setLayoutParams(layoutParams);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DamageReportActivity.this, R.style.standardDialogStyle);
            alertDialogBuilder.setTitle(R.string.signature_title);
            // A white background gives the drawn strokes a fixed backdrop independent of the
            // dialog theme, and it is also what the preview and report will contain.
            sign.setBackgroundColor(Color.parseColor("#ffffff"));
            alertDialogBuilder.setView(sign);

            alertDialogBuilder
                    .setPositiveButton(R.string.ok_title, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (view == adrSignaturePreviewA) {
                                config.damageContainer.sign1 = sign.getBitmap();
                                adrSignaturePreviewA.setImageBitmap(config.damageContainer.sign1);
                                adrSignaturePreviewA.setScaleType(ImageView.ScaleType.FIT_XY);
                            } else {
                                config.damageContainer.sign2 = sign.getBitmap();
                                adrSignaturePreviewB.setImageBitmap(config.damageContainer.sign2);
                                adrSignaturePreviewB.setScaleType(ImageView.ScaleType.FIT_XY);
                            }

                            handleScroll();
                        }
                    }).setNegativeButton(R.string.abort_title, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    handleScroll();
                }
            });


            // create alert dialog
            final AlertDialog alertDialog = alertDialogBuilder.create();
            // Window features must be requested before the dialog is shown.
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            alertDialog.show();
            // The layout is set after `show()` because the dialog window gets its final size only
            // once shown; this makes the signature area fill the screen.
            alertDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            StandardActivity.styleDialog(this, alertDialog, true);
        } else if (view == adrDayOfAccidentEditText) {
            fromDatePickerDialog.show();
        } else if (view == adrSendButton) {
            // Disabling the button before the work starts blocks a second submission while the
            // background thread runs; the activity closes afterwards, so the button is never
            // enabled again.
            adrSendButton.setEnabled(false);

            toggleLoadingOverlayOutput(getString(R.string.send_form_title));
            toggleLoadingOverlay(true);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject object = new JSONObject();

                    // A local copy of the shared container, so the reset below does not affect the
                    // object being serialised.
                    DamageContainer dmc = config.damageContainer;

                    String acdDateStr = adrDayOfAccidentEditText.getText().toString();
                    String acdTimeStr = adrTimeOfAccidentEditText.getText().toString();
                    String acdPlaceStr = adrPlaceOfAccidentEditText.getText().toString();
                    Boolean acdCasualtiesYes = adrCasualtiesYesRadioButton.isChecked();
                    Boolean acdOtherDamagesYes = adrOtherDamagesYesRadioButton.isChecked();
                    String acdWitnesses = adrWitnessesEditText.getText().toString();

                    // The top-level form fields and both comments are stored into the container
                    // only at send time, not while they are being edited.
                    dmc.mainElements = new DamageMain(acdDateStr, acdTimeStr, acdPlaceStr, acdCasualtiesYes, acdOtherDamagesYes, acdWitnesses);

                    String commentA = adrCommentAEditText.getText().toString();
                    dmc.mainCommentAElement = new DamageMainComment(commentA);
                    String commentB = adrCommentBEditText.getText().toString();
                    dmc.mainCommentBElement = new DamageMainComment(commentB);

                    // Every key is always present: a missing section becomes an empty JSON object
                    // and a missing image becomes an empty string. If a `put` throws, the keys
                    // after it are skipped, but the partial object is still sent.
                    try {
                        object.put("main", dmc.mainElements != null ? dmc.mainElements.toJson() : new JSONObject());
                        object.put("assuredA", dmc.assuredAElement != null ? dmc.assuredAElement.toJson() : new JSONObject());
                        object.put("assuredB", dmc.assuredBElement != null ? dmc.assuredBElement.toJson() : new JSONObject());
                        object.put("vehicleA", dmc.vehicleAElement != null ? dmc.vehicleAElement.toJson() : new JSONObject());
                        object.put("vehicleB", dmc.vehicleBElement != null ? dmc.vehicleBElement.toJson() : new JSONObject());
                        object.put("insurerA", dmc.insurerAElement != null ? dmc.insurerAElement.toJson() : new JSONObject());
                        object.put("insurerB", dmc.insurerBElement != null ? dmc.insurerBElement.toJson() : new JSONObject());
                        object.put("driverA", dmc.driverAElement != null ? dmc.driverAElement.toJson() : new JSONObject());
                        object.put("driverB", dmc.driverBElement != null ? dmc.driverBElement.toJson() : new JSONObject());

                        // Point-of-impact, draft and signature bitmaps are embedded as Base64 text
                        // inside the same JSON payload.
                        object.put("podA", (dmc.damagePointOfImpactImage1 == null) ? "" : PhotoHelper.bitmapToBase64(dmc.damagePointOfImpactImage1));
                        object.put("podB", (dmc.damagePointOfImpactImage2 == null) ? "" : PhotoHelper.bitmapToBase64(dmc.damagePointOfImpactImage2));

                        object.put("visibleDamagesA", dmc.mainVisibleDamagesAElement != null ? dmc.mainVisibleDamagesAElement.toJson() : new JSONObject());
                        object.put("visibleDamagesB", dmc.mainVisibleDamagesBElement != null ? dmc.mainVisibleDamagesBElement.toJson() : new JSONObject());

                        object.put("checkListA", dmc.checkListAElement != null ? dmc.checkListAElement.toJson() : new JSONObject());
                        object.put("checkListB", dmc.checkListBElement != null ? dmc.checkListBElement.toJson() : new JSONObject());

                        object.put("draftA", (dmc.damageDraftImage1 == null) ? "" : PhotoHelper.bitmapToBase64(dmc.damageDraftImage1));
                        object.put("draftB", (dmc.damageDraftImage2 == null) ? "" : PhotoHelper.bitmapToBase64(dmc.damageDraftImage2));

                        object.put("commentA", dmc.mainCommentAElement != null ? dmc.mainCommentAElement.toJson() : new JSONObject());
                        object.put("commentB", dmc.mainCommentBElement != null ? dmc.mainCommentBElement.toJson() : new JSONObject());

                        object.put("signA", (dmc.sign1 == null) ? "" : PhotoHelper.bitmapToBase64(dmc.sign1));
                        object.put("signB", (dmc.sign2 == null) ? "" : PhotoHelper.bitmapToBase64(dmc.sign2));
                    } catch (JSONException e) {
                        Logger.getInstance().log(e);
                    }

                    // Send!
                    final String jsonStr = object.toString();

                    // Just clean it here!
                    config.damageContainer = new DamageContainer();
                    DamageReportActivity.this.dmc = config.damageContainer;

                    // The payload goes out as three parameters: longitude, latitude and the JSON
                    // string. When no location fix arrived, both coordinates are sent as "0". The
                    // result listener is empty, so the outcome does not affect what follows.
                    config.networkExecute(DamageReportConfiguration.Operations.SEND_DATA_REPORT, new String[]{"longitude=" + (location != null ? location.getLongitude() : "0"), "latitude=" + (location != null ? location.getLatitude() : "0"), "data=" + jsonStr}, true, new NetworkOperation.OperationResultListener() {
                        @Override
                        public void operationExecuted(NetworkOperation operation, boolean returnStatus, JSONObject returnJson) {
                        }
                    }, true);

                    // The overlay is hidden and the saved message shown as soon as
                    // `networkExecute` returns. The screen then closes two seconds later through
                    // `exitRunnable`.
                    toggleLoadingOverlay(false);
                    showMessage(DamageReportActivity.this, getString(R.string.data_saved));
                    handler.postDelayed(exitRunnable, 2000);
                }
            }).start();
        }
    }

    /**
     * Despite the name, only the time field is filled here, in 24-hour form: 9:05 in the morning
     * gives "09:05", 21:30 gives "21:30". The date field is filled separately in `onCreate`.
     */
    private void setActuallyDateAndTime() {
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        adrTimeOfAccidentEditText.setText(new StringBuilder().append(pad(hour)).append(":").append(pad(minute)));
    }

    /**
     * The picker opens on today's date. Its month value is zero-based, and it is passed unchanged
     * to `Calendar.set`, which uses the same numbering, so no adjustment is needed.
     */
    private void setDateTimeField() {
        adrDayOfAccidentEditText.setOnClickListener(this);

        Calendar newCalendar = Calendar.getInstance();

        fromDatePickerDialog = new DatePickerDialog(this, android.R.style.Theme_DeviceDefault_Dialog, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                newDate.set(year, monthOfYear, dayOfMonth);
                adrDayOfAccidentEditText.setText(dateFormatter.format(newDate.getTime()));
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Each section or image that is present, and for sections also reports `isFilled()`, turns its
     * button green. Nothing is ever reset to the default background, so a button stays green for
     * the life of this activity. A runtime exception, such as `dmc` being null, is logged by
     * message and stops the remaining checks.
     */
    private void setButtonColor() {
        try {
            if (dmc.assuredAElement != null && dmc.assuredAElement.isFilled()) {
                adrAssuredAButton.setBackgroundResource(R.drawable.departure_button_pressed_green);
            }
            if (dmc.assuredBElement != null && dmc.assuredBElement.isFilled()) {
                adrAssuredBButton.setBackgroundResource(R.drawable.departure_button_pressed_green);
            }
            if (dmc.vehicleAElement != null && dmc.vehicleAElement.isFilled()) {
                adrVehicleAButton.setBackgroundResource(R.drawable.departure_button_pressed_green);
            }
            if (dmc.vehicleBElement != null && dmc.vehicleBElement.isFilled()) {
                adrVehicleBButton.setBackgroundResource(R.drawable.departure_button_pressed_green);
            }
            if (dmc.insurerAElement != null && dmc.insurerAElement.isFilled()) {
                adrInsurerAButton.setBackgroundResource(R.drawable.departure_button_pressed_green);
            }
            if (dmc.insurerBElement != null && dmc.insurerBElement.isFilled()) {
                adrInsurerBButton.setBackgroundResource(R.drawable.departure_button_pressed_green);
            }
            if (dmc.driverAElement != null && dmc.driverAElement.isFilled()) {
                adrDriverAButton.setBackgroundResource(R.drawable.departure_button_pressed_green);
            }
            if (dmc.driverBElement != null && dmc.driverBElement.isFilled()) {
                adrDriverBButton.setBackgroundResource(R.drawable.departure_button_pressed_green);
            }
            if (dmc.damagePointOfImpactImage1 != null) {
                adrPointOfImpactDriverAButton.setBackgroundResource(R.drawable.departure_button_pressed_green);
            }
            if (dmc.damagePointOfImpactImage2 != null) {
                adrPointOfImpactDriverBButton.setBackgroundResource(R.drawable.departure_button_pressed_green);
            }
            if (dmc.checkListAElement != null && dmc.checkListAElement.isFilled()) {
                adrCheckDriverAButton.setBackgroundResource(R.drawable.departure_button_pressed_green);
            }
            if (dmc.checkListBElement != null && dmc.checkListBElement.isFilled()) {
                adrCheckDriverBButton.setBackgroundResource(R.drawable.departure_button_pressed_green);
            }
            if (dmc.damageDraftImage1 != null) {
                adrDraftDriverAButton.setBackgroundResource(R.drawable.departure_button_pressed_green);
            }
            if (dmc.damageDraftImage2 != null) {
                adrDraftDriverBButton.setBackgroundResource(R.drawable.departure_button_pressed_green);
            }
            if (dmc.mainVisibleDamagesAElement != null && dmc.mainVisibleDamagesAElement.isFilled()) {
                adrVisibleDamageAButton.setBackgroundResource(R.drawable.departure_button_pressed_green);
            }

            if (dmc.mainVisibleDamagesBElement != null && dmc.mainVisibleDamagesBElement.isFilled()) {
                adrVisibleDamageBButton.setBackgroundResource(R.drawable.departure_button_pressed_green);
            }
        } catch (RuntimeException ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
        }
    }
}
