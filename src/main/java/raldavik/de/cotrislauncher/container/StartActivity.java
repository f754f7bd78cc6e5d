/*
 * Entry screen of the container flow. It takes the license plate, lets the driver choose pickup or
 * placement, and opens PickupActivity with the choice stored in the shared config. On creation it
 * reads app config flags, asks the SDK helper for the current driver, and fills the plate from the
 * saved value, or fetches vehicle details asynchronously when none is saved. An optional switch
 * sets and persists sconfig.useGoogleGPS.
 */
package raldavik.de.cotrislauncher.container;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.vehicledetails.parcelable.VehicleDetails;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.container.util.ContainerStandardActivity;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;
import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;

public class StartActivity extends ContainerStandardActivity {
    private Button casPickupButton;
    private Button casPlaceButton;
    private EditText casPlateTextEditFull;
    private SwitchCompat casGPSSwitch;

    /**
     * False by default, so the switch stays hidden when appConfig is null. It is true only when
     * the config flag is set and sconfig.isTomTom() also returns true.
     */
    private boolean showGoogleGPSSwitch;

    /**************** BASIC METHODS ****************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container_activity_start);

        // Config flags are loaded before setGPSSwitch because the switch's visibility depends on
        // them.
        loadAppConfigs();
        checkOverlayPermission();

        findViews();
        setGPSSwitch();

        casPickupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPickupActivity(true);
            }
        });

        casPlaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPickupActivity(false);
            }
        });

        // The driver is stored whenever the callback arrives. If it has not arrived by the time a
        // container is sent, SelectedContainerActivity sends an empty driver name.
        sconfig.sdkHelper.getCurrentDriver(new TomTomSDKHelper.DriverTaskResultListener() {
            @Override
            public void onResult(Driver driver) {
                config.currentDriver = driver;
            }
        }, null);

        fillLicensePlate();
    }

    private void loadAppConfigs() {
        // With no app config, config.sendPositions keeps its previous value.
        if (sconfig.appConfig == null) {
            return;
        }

        config.sendPositions = sconfig.appConfig.getBoolean("container_send_positions");
        showGoogleGPSSwitch = sconfig.appConfig.getBoolean("container_show_switch") && sconfig.isTomTom();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void findViews() {
        casPickupButton = (Button) findViewById(R.id.casPickupButton);
        casPlaceButton = (Button) findViewById(R.id.casPlaceButton);
        casPlateTextEditFull = (EditText) findViewById(R.id.casPlateTextEditFull);
        casGPSSwitch = (SwitchCompat) findViewById(R.id.casGPSSwitch);
    }


    /**************** LICENSE PLATE METHODS ****************/

    private void fillLicensePlate() {
        // A saved plate wins and the vehicle is not queried. The vehicle lookup runs only when the
        // saved plate is empty.
        config.loadLicensePlate();

        if (!config.licensePlate.equals("")) {
            splitAndFillLicensePlateFields(config.licensePlate);
            return;
        }

        sconfig.sdkHelper.getVehicleDetails(new TomTomSDKHelper.VehicleDetailsTaskResultListener() {
            @Override
            public void onResult(final VehicleDetails vehicleDetails) {
                // The UI update is posted to the UI thread because the SDK callback may arrive on
                // another thread. A fetched plate is saved only when it is non-empty.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (vehicleDetails != null) {
                            String fullLicensePlate = vehicleDetails.licensePlateNumber;

                            if (splitAndFillLicensePlateFields(fullLicensePlate)) {
                                config.saveLicensePlate(fullLicensePlate);
                            }
                        }
                    }
                });
            }
        }, null);
    }

    /**
     * Puts the whole plate into the single text field and returns false for an empty plate,
     * leaving the field as it was.
     */
    private boolean splitAndFillLicensePlateFields(String fullLicensePlate) {
        if (!fullLicensePlate.equals("")) {
            casPlateTextEditFull.setText(fullLicensePlate);
            return true;
        }

        return false;
    }

    /**************** PICKUP METHODS ****************/

    private void startPickupActivity(boolean isPickup) {
        // The plate and the pickup flag are stored in config for the later screens;
        // SelectedContainerActivity reads isPickup for its button and the state it sends.
        if (!checkCIN()) {
            return;
        }

        config.licensePlate = casPlateTextEditFull.getText().toString();
        config.saveLicensePlate(config.licensePlate);
        config.isPickup = isPickup;

        Intent intentMain = new Intent(this, PickupActivity.class);
        startActivity(intentMain);
        finish();
    }

    /**
     * An empty plate shows a dialog that closes on either choice. The return value is whether the
     * field holds any text.
     */
    private boolean checkCIN() {
        if (casPlateTextEditFull.getText().toString().equals("")) {
            String title = getString(R.string.plate_short_title);
            String message = getString(R.string.enter_license_plate);

            final MaterialDialog dialog = new MaterialDialog(this, title, message);
            dialog.setDialogInterface(new MaterialDialogInterface() {
                @Override
                public void onChoiceMade(boolean choice) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }

        return !casPlateTextEditFull.getText().toString().equals("");
    }

    private void setGPSSwitch() {
        if (showGoogleGPSSwitch) {
            casGPSSwitch.setVisibility(View.VISIBLE);
        } else {
            casGPSSwitch.setVisibility(View.GONE);
            return;
        }

        // The listener is attached before setChecked, so a saved true state fires it at start: a
        // toast appears, sconfig.useGoogleGPS becomes true and the state is saved again. A saved
        // false causes no change and no callback.
        casGPSSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Toast.makeText(StartActivity.this, "Google GPS ist aktiviert!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(StartActivity.this, "WEBFLEET GPS ist aktiviert!", Toast.LENGTH_LONG).show();
                }

                sconfig.useGoogleGPS = isChecked;
                config.saveGoogleGPSState(isChecked);
            }
        });

        casGPSSwitch.setChecked(config.loadGoogleGPSState());
    }
}
