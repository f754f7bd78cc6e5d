/*
 * Pre-fills a departure form's driver and license-plate fields, using the vehicle SDK when the
 * shared configuration allows it and falling back to values stored in the app otherwise. The
 * departure settings are fetched once when the activity is constructed. fillDriverInformation sets
 * the driver field first and then hands off to fillCIN, so the plate is filled only after the
 * driver has been handled. SDK answers arrive through listener callbacks, and every field update
 * and error message from them is posted to the UI thread.
 */
package raldavik.de.cotrislauncher.departure.util;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.vehicledetails.parcelable.VehicleDetails;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;

public class DepartureStandardActivity extends StandardActivity {

    public DepartureControlConfiguration config;

    public DepartureStandardActivity() {
        // The constructor runs before onCreate, so both fill methods can rely on config being set;
        // the cast throws ClassCastException if the "departure" entry is of another type.
        config = (DepartureControlConfiguration) Configuration.getInstance().getConfig("departure");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(this.getString(R.string.app_departure_title));
    }

    /**
     * Fills the driver field from the SDK's current driver, or from the login user when the SDK is
     * off or fails, and then fills the plate; does nothing at all if either field is null.
     */
    protected void fillDriverInformation(final EditText driverEditText, final EditText licensePlateEditText) {
        if (driverEditText != null && licensePlateEditText != null) {
            // The SDK is queried only when the setup is TomTom and the SDK is not disabled; in
            // every other case the login user is used at once.
            if (sconfig.isTomTom() && !sconfig.disableSDK) {
                sconfig.sdkHelper.getCurrentDriver(new TomTomSDKHelper.DriverTaskResultListener() {
                    @Override
                    public void onResult(final Driver driver) {
                        // SDK listeners may be called off the main thread, and EditText and Toast
                        // must be touched on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (driver != null) {
                                    // The driver name is upper-cased, just like the login-user
                                    // fallback, so the field looks the same whichever source it
                                    // came from.
                                    driverEditText.setText(driver.name.toUpperCase());
                                } else {
                                    if (config.showErrors) {
                                        Toast.makeText(DepartureStandardActivity.this, getString(R.string.driver_no_sdk), Toast.LENGTH_LONG).show();
                                    }
                                    driverEditText.setText(sconfig.loginUser.toUpperCase());
                                }
                                // fillCIN runs in each branch only after the driver text is set,
                                // which keeps the order driver first, plate second.
                                fillCIN(licensePlateEditText);
                            }
                        });
                    }
                }, new TomTomSDKHelper.DriverTaskErrorListener() {
                    @Override
                    public void onError(final String msg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (config.showErrors) {
                                    Toast.makeText(DepartureStandardActivity.this, msg, Toast.LENGTH_LONG).show();
                                }
                                // An SDK error gets the same fallback as a null driver, except
                                // that the SDK's own message is shown instead of the resource
                                // text.
                                driverEditText.setText(sconfig.loginUser.toUpperCase());
                                fillCIN(licensePlateEditText);
                            }
                        });
                    }
                });
            } else {
                driverEditText.setText(sconfig.loginUser.toUpperCase());
                fillCIN(licensePlateEditText);
            }
        }
    }

    /**
     * Fills the plate field only when the app config flag "departure_fill_plate" is true;
     * otherwise the field is left untouched.
     */
    protected void fillCIN(final EditText licensePlateEditText) {
        if (sconfig.appConfig.getBoolean("departure_fill_plate")) {
            if (sconfig.isTomTom() && !sconfig.disableSDK) {
                sconfig.sdkHelper.getVehicleDetails(new TomTomSDKHelper.VehicleDetailsTaskResultListener() {
                    @Override
                    public void onResult(final VehicleDetails vehicleDetails) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null VehicleDetails is treated as an empty plate, so it
                                // follows the same stored-plate fallback as an empty number.
                                String licensePlate = vehicleDetails != null ? vehicleDetails.licensePlateNumber : "";

                                if (licensePlate.equals("")) {
                                    if (config.showErrors) {
                                        Toast.makeText(DepartureStandardActivity.this, getString(R.string.cin_no_sdk), Toast.LENGTH_LONG).show();
                                        showMessage(DepartureStandardActivity.this, "Fehler beim Laden des Kennzeichens über das SDK! Lade das in der App gespeicherte Kennzeichen. (1)", R.drawable.failed_icon, 2000);
                                    }
                                    // Example: the SDK returns "" and loadVehicleCIN returns null,
                                    // so the check below fails and, with showErrors on, message
                                    // (1) is shown while the field stays unchanged.
                                    licensePlate = config.loadVehicleCIN();
                                }

                                // Both null and empty stored plates are rejected, so the field is
                                // never overwritten with an empty value.
                                if (licensePlate != null && !licensePlate.equals("")) {
                                    licensePlateEditText.setText(licensePlate);
                                } else if (config.showErrors) {
                                    showMessage(DepartureStandardActivity.this, "Kein in der App gespeichertes Kennzeichen gefunden. (1)", R.drawable.failed_icon, 2000);
                                }
                            }
                        });
                    }
                }, new TomTomSDKHelper.VehicleDetailsTaskErrorListener() {
                    @Override
                    public void onError(final String msg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (config.showErrors) {
                                    Toast.makeText(DepartureStandardActivity.this, msg, Toast.LENGTH_LONG).show();
                                    showMessage(DepartureStandardActivity.this, "Fehler beim Laden des Kennzeichens über das SDK! Lade das in der App gespeicherte Kennzeichen. (2)", R.drawable.failed_icon, 2000);
                                }

                                // On an SDK error the stored plate is loaded directly, with the
                                // same null-or-empty check as the result path.
                                String CIN = config.loadVehicleCIN();

                                if (CIN != null && !CIN.equals("")) {
                                    licensePlateEditText.setText(CIN);
                                } else if (config.showErrors) {
                                    showMessage(DepartureStandardActivity.this, "Kein in der App gespeichertes Kennzeichen gefunden. (2)", R.drawable.failed_icon, 2000);
                                }
                            }
                        });
                    }
                });
            } else {
                // Without the SDK the stored plate is the only source.
                String CIN = config.loadVehicleCIN();

                if (CIN != null && !CIN.equals("")) {
                    licensePlateEditText.setText(CIN);
                } else if (config.showErrors) {
                    showMessage(this, "Kein in der App gespeichertes Kennzeichen gefunden. (3)", R.drawable.failed_icon, 2000);
                }
            }
        }
    }
}
