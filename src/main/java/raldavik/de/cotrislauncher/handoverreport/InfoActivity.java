/*
 * Shows the vehicle-info step of a handover report. The user enters mileage, tank level, four
 * tread depths and battery, picks three spinner values, and takes a left and a right photo. The
 * layout holds a landscape copy and a portrait copy of the form, and only one of them is visible
 * at a time. Values pass between the two copies through the shared config.infoData:
 * saveDataInConfig reads the visible copy and fillRotatingFields writes both. On Next the input is
 * saved, then checked, the photos are optionally stored in the background, and CheckListActivity
 * replaces this screen.
 */
package raldavik.de.cotrislauncher.handoverreport;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import raldavik.de.cotrislauncher.PhotoActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.handoverreport.utils.BitmapSizer;
import raldavik.de.cotrislauncher.handoverreport.utils.CheckList;
import raldavik.de.cotrislauncher.handoverreport.utils.HandoverReportConfiguration;
import raldavik.de.cotrislauncher.handoverreport.utils.HandoverReportStandardActivity;
import raldavik.de.cotrislauncher.util.PhotoHelper;

import java.io.File;

public class InfoActivity extends HandoverReportStandardActivity implements View.OnClickListener {

    /**
     * Landscape copy of the form. It is read by saveDataInConfig only while isLandscape() is true.
     */
    private TextView hraiTextViewPlate;
    private ImageView hraiImageViewLeft;
    private ImageView hraiImageViewRight;
    private EditText  hraiTextViewMileage;
    private EditText  hraiTextViewTankLevel;
    private EditText hraiTextViewTreadDepthVL;
    private EditText hraiTextViewTreadDepthVR;
    private EditText hraiTextViewTreadDepthHL;
    private EditText hraiTextViewTreadDepthHR;
    private EditText  hraiTextViewBattery;
    private Spinner hraiSpinnerCondition;
    private Spinner hraiSpinnerTireCondition;
    private Spinner hraiSpinnerTireSet;
    private Button hraiButtonNext;

    /**
     * Portrait copy of the same fields. fillRotatingFields fills it together with the landscape
     * copy, so the hidden copy is already current when the orientation flips.
     */
    private EditText  hraiTextViewMileagePort;
    private EditText  hraiTextViewTankLevelPort;
    private EditText hraiTextViewTreadDepthVLPort;
    private EditText hraiTextViewTreadDepthVRPort;
    private EditText hraiTextViewTreadDepthHLPort;
    private EditText hraiTextViewTreadDepthHRPort;
    private EditText  hraiTextViewBatteryPort;
    private Spinner hraiSpinnerConditionPort;
    private Spinner hraiSpinnerTireConditionPort;
    private Spinner hraiSpinnerTireSetPort;

    /**
     * Each adapter is shared by the landscape and portrait spinner of one pair, so a single
     * getPosition lookup selects the same entry in both.
     */
    private ArrayAdapter<String> conditionAdapter;
    private ArrayAdapter<String> tireConditionAdapter;
    private ArrayAdapter<String> tireSetAdapter;

    private LinearLayout hraiLayoutLandscape;
    private LinearLayout hraiLayoutPort;

    /**
     * Holds the tag ("left" or "right") of the tapped image view. onClick sets it before
     * PhotoActivity starts, and onActivityResult reads it to pick where the new bitmap goes.
     */
    private String imageFrom;

    /**
     * When true, Next stores the photos locally, unless config.imagesSaved is already set. It
     * starts as the negation of config.saveLoaded and becomes true whenever a new photo arrives.
     */
    private boolean saveImages;
    /**
     * Mirrors whether the battery row is shown. checkBatteryValue uses it to decide whether an
     * empty battery value is accepted.
     */
    private boolean batteryVisible;
    private LinearLayout hraiLinearLayoutBatteryPort;
    /**
     * Mileage text captured when a mileage field gains focus, used as the baseline for the
     * decrease check. Both copies share it.
     */
    private String currentMileAge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.handover_report_activity_info);
        findViews();
        setKeyListener();
        setSpinner();
        showInfoData();

        // If the report was loaded from local storage (saveLoaded), its images came from there, so
        // Next stores them again only after a new photo sets saveImages to true.
        saveImages = !config.saveLoaded;
    }

    /**
     * Binds both form copies and wires the click and focus listeners. It must run before any other
     * setup method touches the fields.
     */
    private void findViews() {
        hraiTextViewPlate = (TextView) findViewById(R.id.hraiTextViewPlate);
        hraiImageViewLeft = (ImageView) findViewById(R.id.hraiImageViewLeft);
        hraiImageViewRight = (ImageView) findViewById(R.id.hraiImageViewRight);
        hraiTextViewMileage = (EditText) findViewById(R.id.hraiTextViewMileage);
        hraiTextViewTankLevel = (EditText) findViewById(R.id.hraiTextViewTankLevel);
        hraiTextViewTreadDepthVL = (EditText) findViewById(R.id.hraiTextViewTreadDepthVL);
        hraiTextViewTreadDepthVR = (EditText) findViewById(R.id.hraiTextViewTreadDepthVR);
        hraiTextViewTreadDepthHL = (EditText) findViewById(R.id.hraiTextViewTreadDepthHL);
        hraiTextViewTreadDepthHR = (EditText) findViewById(R.id.hraiTextViewTreadDepthHR);
        hraiSpinnerCondition = (Spinner) findViewById(R.id.hraiSpinnerCondition);
        hraiSpinnerTireCondition = (Spinner) findViewById(R.id.hraiSpinnerTireCondition);
        hraiSpinnerTireSet = (Spinner) findViewById(R.id.hraiSpinnerTireSet);

        hraiLayoutLandscape = (LinearLayout) findViewById(R.id.hraiLayoutLandscape);

        hraiTextViewBattery = (EditText) findViewById(R.id.hraiTextViewBattery);

        hraiTextViewMileagePort = (EditText) findViewById(R.id.hraiTextViewMileagePort);
        hraiTextViewTankLevelPort = (EditText) findViewById(R.id.hraiTextViewTankLevelPort);
        hraiTextViewTreadDepthVLPort = (EditText) findViewById(R.id.hraiTextViewTreadDepthVLPort);
        hraiTextViewTreadDepthVRPort = (EditText) findViewById(R.id.hraiTextViewTreadDepthVRPort);
        hraiTextViewTreadDepthHLPort = (EditText) findViewById(R.id.hraiTextViewTreadDepthHLPort);
        hraiTextViewTreadDepthHRPort = (EditText) findViewById(R.id.hraiTextViewTreadDepthHRPort);
        hraiSpinnerConditionPort = (Spinner) findViewById(R.id.hraiSpinnerConditionPort);
        hraiSpinnerTireConditionPort = (Spinner) findViewById(R.id.hraiSpinnerTireConditionPort);
        hraiSpinnerTireSetPort = (Spinner) findViewById(R.id.hraiSpinnerTireSetPort);

        hraiTextViewBatteryPort = (EditText) findViewById(R.id.hraiTextViewBatteryPort);

        // This row is looked up by R.id.hraiLinearLayoutBattery. It is the only row that
        // setBatteryVisibility toggles.
        hraiLinearLayoutBatteryPort = (LinearLayout) findViewById(R.id.hraiLinearLayoutBattery);

        hraiLayoutPort = (LinearLayout) findViewById(R.id.hraiLayoutPort);

        hraiButtonNext = (Button) findViewById(R.id.hraiButtonNext);
        hraiButtonNext.setOnClickListener(this);

        hraiImageViewLeft.setOnClickListener(this);
        hraiImageViewRight.setOnClickListener(this);

        // These tags become imageFrom in onClick and must match the case labels in
        // onActivityResult.
        hraiImageViewLeft.setTag("left");
        hraiImageViewRight.setTag("right");

        // On focus gain the field remembers its text. On focus loss both texts are parsed, and a
        // lower new value is rejected. Example: focus with "12000", type "11500", leave: a warning
        // shows and the field goes back to "12000".
        hraiTextViewMileage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && currentMileAge != null) {
                    try {
                        int currentMile = Integer.parseInt(currentMileAge);
                        int curInput = Integer.parseInt(hraiTextViewMileage.getText().toString());
                        if (curInput < currentMile) { // wenn der neu eingegebene Wert kleiner ist als der vorherige, dann warnen
                            showMessage(InfoActivity.this, getString(R.string.mileage_info), R.drawable.ic_attention, 2000);
                            hraiTextViewMileage.setText(currentMileAge);
                        }
                    } catch (Exception ex) {
                        showMessage(InfoActivity.this, ex.getMessage());
                    }
                }
                if (hasFocus) {
                    currentMileAge = hraiTextViewMileage.getText().toString();
                }
            }
        });

        // Same decrease check for the portrait mileage field. It shares currentMileAge with the
        // landscape field.
        hraiTextViewMileagePort.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && currentMileAge != null) {
                    try {
                        int currentMile = Integer.parseInt(currentMileAge);
                        int curInput = Integer.parseInt(hraiTextViewMileagePort.getText().toString());
                        if (curInput < currentMile) { // wenn der neu eingegebene Wert kleiner ist als der vorherige, dann warnen
                            showMessage(InfoActivity.this, getString(R.string.mileage_info), R.drawable.ic_attention, 2000);
                            hraiTextViewMileagePort.setText(currentMileAge);
                        }
                    } catch (Exception ex) {
                        showMessage(InfoActivity.this, ex.getMessage());
                    }
                }
                if (hasFocus) {
                    currentMileAge = hraiTextViewMileagePort.getText().toString();
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        // saveDataInConfig runs first so that every check reads the current input of the visible
        // copy. The checks then run in order: required fields and spinners, battery (which shows
        // its own message), then photos. The first failure returns before anything is stored or
        // started.
        if (v == hraiButtonNext) {
            saveDataInConfig();

            if (!checkValues() || !checkSpinner()) {
                showMessage(this, getString(R.string.fill_fields), R.drawable.ic_attention, 2000);
                return;
            }

            if (!checkBatteryValue()) {
                return;
            }

            if (!checkImages()) {
                showMessage(this, getString(R.string.images_left_right), R.drawable.ic_attention, 2000);
                return;
            }

            // Both conditions must hold: saveImages is true and the images have not yet been
            // saved.
            if (saveImages) {
                if (!config.imagesSaved)
                    saveImagesLocal();
            }

            startActivity(new Intent(this, CheckListActivity.class));
            // Finishing removes this screen, so Back from the checklist does not return here.
            finish();
        }

        // The simplePhoto flag and the cleared photo list prepare PhotoActivity for a single shot.
        // onActivityResult resets the flag afterwards.
        if (v == hraiImageViewLeft || v == hraiImageViewRight) {
            imageFrom = v.getTag().toString();
            sconfig.simplePhoto = true;
            if (sconfig.currentPhotoList != null)
                sconfig.currentPhotoList.clear();
            startActivityForResult(new Intent(this, PhotoActivity.class), 0);
        }
    }

    @Override
    public void onBackPressed() {
        if (!config.cin.equals(HandoverReportConfiguration.dummyCin) && isNetworkAvailable() && !config.isDummy) {
            startActivity(new Intent(this, VehicleAcitivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    private void showInfoData() {
        // Loads the info data from the first checklist only for a report that was not loaded from
        // storage and not loaded before. alreadyLoaded keeps a later onCreate from overwriting the
        // user's edits.
        if (!config.saveLoaded && !config.alreadyLoaded) {
            if (config.currentCheckListStorage.currentCheckList.size() == 0)
                return;
            CheckList checkList = config.currentCheckListStorage.currentCheckList.get(0);
            if (checkList == null)
                return;
            checkList.setInfoData();
            // config.infoData now refers to the same object as the checklist's infoData, so
            // resetTreadDepths below also clears the depths that the form shows.
            config.infoData = checkList.infoDataJSON.infoData;

            resetTreadDepths(checkList);

            config.alreadyLoaded = true;
        }

        // Replaces the "%1" placeholder in the localized string with the vehicle's cin.
        hraiTextViewPlate.setText(getString(R.string.handover_cin).replace("%1", config.cin));

        fillRotatingFields();

        // Bitmaps kept in config win. Only when one of them is missing and the report came from
        // storage are both reloaded asynchronously.
        if (config.imageLeft != null && config.imageRight != null) {
            hraiImageViewLeft.setImageBitmap(config.imageLeft);
            hraiImageViewRight.setImageBitmap(config.imageRight);
        } else {
            if (config.saveLoaded) {
                loadImagesLocal();
            }
        }
    }

    // hier müssen die Profiltiefen zurückgesetzt werden
    private void resetTreadDepths(CheckList checkList) {
        // Emptying the depths makes checkValues fail until the user enters all four depths again.
        if (checkList != null) {
            checkList.infoDataJSON.infoData.tread_depth_hl = "";
            checkList.infoDataJSON.infoData.tread_depth_hr = "";
            checkList.infoDataJSON.infoData.tread_depth_vl = "";
            checkList.infoDataJSON.infoData.tread_depth_vr = "";
        }
    }

    private void fillRotatingFields() {
        // Writes both copies from config.infoData. The battery text goes through getBatteryText,
        // so null shows as empty and "X" shows as "0".
        hraiTextViewMileage.setText(config.infoData.mileage);
        hraiTextViewTankLevel.setText(config.infoData.tank_level);
        hraiTextViewTreadDepthVL.setText(config.infoData.tread_depth_vl);
        hraiTextViewTreadDepthVR.setText(config.infoData.tread_depth_vr);
        hraiTextViewTreadDepthHL.setText(config.infoData.tread_depth_hl);
        hraiTextViewTreadDepthHR.setText(config.infoData.tread_depth_hr);
        hraiTextViewBattery.setText(getBatteryText());

        hraiTextViewMileagePort.setText(config.infoData.mileage);
        hraiTextViewTankLevelPort.setText(config.infoData.tank_level);
        hraiTextViewTreadDepthVLPort.setText(config.infoData.tread_depth_vl);
        hraiTextViewTreadDepthVRPort.setText(config.infoData.tread_depth_vr);
        hraiTextViewTreadDepthHLPort.setText(config.infoData.tread_depth_hl);
        hraiTextViewTreadDepthHRPort.setText(config.infoData.tread_depth_hr);
        hraiTextViewBatteryPort.setText(getBatteryText());

        String condition = config.infoData.vehicle_condition;
        // Spinners are only positioned for a non-empty stored value. Otherwise they keep their
        // current selection.
        if (condition != null && !condition.equals("")) {
            hraiSpinnerCondition.setSelection(conditionAdapter.getPosition(condition));
            hraiSpinnerConditionPort.setSelection(conditionAdapter.getPosition(condition));
        }

        String tireSet = config.infoData.tire_set;
        if (tireSet != null && !tireSet.equals("")) {
            hraiSpinnerTireSet.setSelection(tireSetAdapter.getPosition(tireSet));
            hraiSpinnerTireSetPort.setSelection(tireSetAdapter.getPosition(tireSet));
        }

        String tireCondition = config.infoData.tire_condition;
        if (tireCondition != null && !tireCondition.equals("")) {
            hraiSpinnerTireCondition.setSelection(tireConditionAdapter.getPosition(tireCondition));
            hraiSpinnerTireConditionPort.setSelection(tireConditionAdapter.getPosition(tireCondition));
        }

        // Runs after the battery text is set, and decides from the raw stored value whether the
        // battery row is shown.
        setBatteryVisibility();
    }

    /**
     * The item arrays come from resources. Their first entries matter because checkSpinner treats
     * position 0 as no choice.
     */
    private void setSpinner() {
        conditionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.vehicle_condition_array));
        conditionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hraiSpinnerCondition.setAdapter(conditionAdapter);
        hraiSpinnerConditionPort.setAdapter(conditionAdapter);

        tireConditionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.tire_conditions));
        tireConditionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hraiSpinnerTireCondition.setAdapter(tireConditionAdapter);
        hraiSpinnerTireConditionPort.setAdapter(tireConditionAdapter);

        tireSetAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.handover_tires_set));
        tireSetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hraiSpinnerTireSet.setAdapter(tireSetAdapter);
        hraiSpinnerTireSetPort.setAdapter(tireSetAdapter);
    }

    private void setKeyListener() {
        // The editor action on the battery field moves focus to the condition spinner and opens
        // its dropdown. Returning false leaves the default editor handling in place.
        hraiTextViewBattery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hraiSpinnerCondition.requestFocus();
                hraiSpinnerCondition.performClick();
                return false;
            }
        });
        hraiTextViewBatteryPort.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hraiSpinnerConditionPort.requestFocus();
                hraiSpinnerConditionPort.performClick();
                return false;
            }
        });
    }

    private void saveDataInConfig() {
        // Only the visible copy is read, and it overwrites every field of config.infoData,
        // including the battery and the three spinner values as their display strings.
        if (isLandscape()) {
            config.infoData.mileage = hraiTextViewMileage.getText().toString();
            config.infoData.tank_level = hraiTextViewTankLevel.getText().toString();
            config.infoData.tread_depth_vl = hraiTextViewTreadDepthVL.getText().toString();
            config.infoData.tread_depth_vr = hraiTextViewTreadDepthVR.getText().toString();
            config.infoData.tread_depth_hl= hraiTextViewTreadDepthHL.getText().toString();
            config.infoData.tread_depth_hr= hraiTextViewTreadDepthHR.getText().toString();
            config.infoData.battery = hraiTextViewBattery.getText().toString();
            config.infoData.vehicle_condition = hraiSpinnerCondition.getSelectedItem().toString();
            config.infoData.tire_condition = hraiSpinnerTireCondition.getSelectedItem().toString();
            config.infoData.tire_set = hraiSpinnerTireSet.getSelectedItem().toString();
        } else {
            config.infoData.mileage = hraiTextViewMileagePort.getText().toString();
            config.infoData.tank_level = hraiTextViewTankLevelPort.getText().toString();
            config.infoData.tread_depth_vl = hraiTextViewTreadDepthVLPort.getText().toString();
            config.infoData.tread_depth_vr = hraiTextViewTreadDepthVRPort.getText().toString();
            config.infoData.tread_depth_hl= hraiTextViewTreadDepthHLPort.getText().toString();
            config.infoData.tread_depth_hr= hraiTextViewTreadDepthHRPort.getText().toString();
            config.infoData.battery = hraiTextViewBatteryPort.getText().toString();
            config.infoData.vehicle_condition = hraiSpinnerConditionPort.getSelectedItem().toString();
            config.infoData.tire_condition = hraiSpinnerTireConditionPort.getSelectedItem().toString();
            config.infoData.tire_set = hraiSpinnerTireSetPort.getSelectedItem().toString();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sconfig.simplePhoto = false;

        File photoFile = sconfig.currentPhotoFile;
        if (photoFile == null)
            return;
        Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
        if (bitmap == null)
            return;

        Matrix mat = new Matrix();
        // The bitmap is rotated by 90 degrees in portrait and 270 in landscape. createBitmap then
        // applies the matrix with filtering enabled.
        if (!isLandscape())
            mat.postRotate(90);
        else
            mat.postRotate(270);

        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);

        // The size limit passed is 1024. A null result leaves both image views and config
        // unchanged.
        bitmap = BitmapSizer.getScaledDownBitmap(bitmap, 1024, false);
        if (bitmap == null)
            return;

        saveImages = true;

        // The bitmap goes to the image view and the config slot named by the tapped tag. Any other
        // tag leaves both unchanged.
        switch (imageFrom) {
            case "left":
                hraiImageViewLeft.setImageBitmap(bitmap);
                config.imageLeft = bitmap;
                break;

            case "right":
                hraiImageViewRight.setImageBitmap(bitmap);
                config.imageRight = bitmap;
                break;
        }
    }

    /**
     * Both photos are required. One of them alone fails the Next check.
     */
    private boolean checkImages() {
        if (config.imageLeft == null || config.imageRight == null) {
            return false;
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        saveDataInConfig();
        fillRotatingFields();

        showLayout();
    }

    /**
     * Treats the network as available only when there is an active network and it reports being
     * connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        boolean isAvailable = false;
        if (networkInfo != null && networkInfo.isConnected()) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Exactly one of the two form copies is visible at any time.
     */
    private void showLayout() {
        if (isLandscape()) {
            hraiLayoutLandscape.setVisibility(View.VISIBLE);
            hraiLayoutPort.setVisibility(View.GONE);
        } else {
            hraiLayoutLandscape.setVisibility(View.GONE);
            hraiLayoutPort.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each of the six values fails when it is exactly "0" or empty. The comparison is on strings,
     * so "0.0" or "00" passes. The battery value is checked separately, in checkBatteryValue.
     */
    private boolean checkValues() {
        if (config.infoData.mileage.equals("0") || config.infoData.mileage.equals("")) {
            return false;
        }

        if (config.infoData.tank_level.equals("0") || config.infoData.tank_level.equals("")) {
            return false;
        }

        if (config.infoData.tread_depth_vl.equals("0") || config.infoData.tread_depth_vl.equals("")) {
            return false;
        }

        if (config.infoData.tread_depth_vr.equals("0") || config.infoData.tread_depth_vr.equals("")) {
            return false;
        }

        if (config.infoData.tread_depth_hl.equals("0") || config.infoData.tread_depth_hl.equals("")) {
            return false;
        }

        if (config.infoData.tread_depth_hr.equals("0") || config.infoData.tread_depth_hr.equals("")) {
            return false;
        }
        return true;
    }

    /**
     * Both bitmaps are Base64-encoded and stored under "image_left" and "image_right" on a
     * background thread. imagesSaved is set as soon as the thread starts, not when it finishes.
     */
    private void saveImagesLocal() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                config.saveImagesCurrentValue("image_left", PhotoHelper.bitmapToBase64(config.imageLeft), true);
                config.saveImagesCurrentValue("image_right", PhotoHelper.bitmapToBase64(config.imageRight), true);
            }
        });
        thread.start();

        config.imagesSaved = true;
    }

    private void loadImagesLocal() {
        // The loading overlay is shown before the thread starts and hidden on the UI thread once
        // both loads return. The image views are updated only if both bitmaps were loaded.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                config.imageLeft = config.loadImageByName("image_left", true);
                config.imageRight = config.loadImageByName("image_right", true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (config.imageLeft != null && config.imageRight != null) {
                            hraiImageViewLeft.setImageBitmap(config.imageLeft);
                            hraiImageViewRight.setImageBitmap(config.imageRight);
                        }
                        toggleLoadingOverlay(false);
                    }
                });
            }
        });
        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.loading_images));
        thread.start();
    }

    private boolean checkBatteryValue() {
        // Examples: "85" passes; "120" shows the warning and fails; "abc" throws, shows the same
        // warning and fails; "-5" passes because only the upper bound is checked. An empty value
        // passes only while the battery row is hidden.
        boolean checked = false;
        try {
            if (!config.infoData.battery.isEmpty()) {
                if (Integer.parseInt(config.infoData.battery) > 100) {
                    showMessage(this, getString(R.string.valid_value_battery), R.drawable.ic_attention, 2000);
                } else {
                    checked = true;
                }
            } else {
                checked = !batteryVisible;
            }
        } catch (Exception ex) {
            showMessage(this, getString(R.string.valid_value_battery), R.drawable.ic_attention, 2000);
        }
        return checked;
    }

    private void setBatteryVisibility() {
        // A null or empty stored battery value hides the row and clears batteryVisible. Any other
        // value shows the row.
        if (config.infoData.battery == null) {
            hraiLinearLayoutBatteryPort.setVisibility(View.GONE);
            batteryVisible = false;
        } else if (config.infoData.battery.isEmpty()) {
            hraiLinearLayoutBatteryPort.setVisibility(View.GONE);
            batteryVisible = false;
        } else {
            hraiLinearLayoutBatteryPort.setVisibility(View.VISIBLE);
            batteryVisible = true;
        }
    }

    /**
     * Only the tire condition and tire set spinners are checked, so any vehicle condition is
     * accepted.
     */
    private boolean checkSpinner() {
        // Position 0 counts as no choice, so the first entry of each array can't be submitted.
        // The spinners of the shown copy are read, as saveDataInConfig() does.
        if ((isLandscape() ? hraiSpinnerTireCondition : hraiSpinnerTireConditionPort).getSelectedItemPosition() == 0) {
            return false;
        }
        if ((isLandscape() ? hraiSpinnerTireSet : hraiSpinnerTireSetPort).getSelectedItemPosition() == 0) {
            return false;
        }
        return true;
    }

    private String getBatteryText() {
        // Maps null to an empty field and "X" to "0", and returns any other value unchanged. After
        // the next save the field's text, such as "0", replaces the stored value.
        if (config.infoData.battery == null) {
            return "";
        } else if (config.infoData.battery.equals("X")) {
            return "0";
        } else {
            return config.infoData.battery;
        }
    }
}
