/*
 * Lets the user enter three vehicle fields for one party and stores them in the shared damage
 * container. The value of config.driverNr selects the party: 0 addresses vehicleAElement, and any
 * other value addresses vehicleBElement. This choice is used both to prefill the fields and to
 * save them. Saving builds a new DamageVehicle from the three texts, replaces the stored element
 * and closes the screen.
 */
package raldavik.de.cotrislauncher.damage.subitems;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.damage.util.DamageStandardActivity;
import raldavik.de.cotrislauncher.damage.util.DamageVehicle;

public class DamageVehicleActivity extends DamageStandardActivity {

    private TextView advTruckTitelTextView;
    private EditText advTruckBrandEditText;
    private EditText advTruckTypEditText;
    private EditText advTruckCINEditText;
    private Button advTruckSaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.damage_activity_damage_vehicle);
        // Stops the soft keyboard from opening on its own when this screen appears.
        this.hideSoftKeyboard();

        // get all widgets
        advTruckTitelTextView = (TextView) findViewById(R.id.advTruckTitelTextView);
        advTruckBrandEditText = (EditText) findViewById(R.id.advTruckBrandEditText);
        advTruckTypEditText = (EditText) findViewById(R.id.advTruckTypEditText);
        advTruckCINEditText = (EditText) findViewById(R.id.advTruckCINEditText);
        advTruckSaveButton = (Button) findViewById(R.id.advTruckSaveButton);

        // PREFILL
        if(config.driverNr == 0) {
            DamageVehicle vAE = config.damageContainer.vehicleAElement;
            if (vAE != null) {
                advTruckBrandEditText.setText(vAE.vehicleBrand);
                advTruckTypEditText.setText(vAE.vehicleTyp);
                advTruckCINEditText.setText(vAE.vehicleCIN);
            }
        } else {
            DamageVehicle vBE = config.damageContainer.vehicleBElement;
            if (vBE != null) {
                advTruckBrandEditText.setText(vBE.vehicleBrand);
                advTruckTypEditText.setText(vBE.vehicleTyp);
                advTruckCINEditText.setText(vBE.vehicleCIN);
            }
        }

        advTruckSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String brand = advTruckBrandEditText.getText().toString();
                String typ = advTruckTypEditText.getText().toString();
                String cin = advTruckCINEditText.getText().toString();

                // An empty field is stored as an empty string, not null, because
                // getText().toString() returns "". Each save puts a new object in place of any
                // earlier one for this party.
                if(config.driverNr == 0) {
                    DamageVehicle vAE = new DamageVehicle(brand, typ, cin);
                    config.damageContainer.vehicleAElement = vAE;
                    finish();
                }
                else {
                    DamageVehicle vBE = new DamageVehicle(brand, typ, cin);
                    config.damageContainer.vehicleBElement = vBE;
                    finish();
                }
            }
        });

    }

    @Override
    public void hideSoftKeyboard() {
        getWindow().setSoftInputMode(  WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
