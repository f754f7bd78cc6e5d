/*
 * Edits the insurer details of one of two parties: four text values and a yes/no VDI flag, stored
 * in the shared damage container of the inherited config. onCreate loads the layout, keeps the
 * keyboard hidden and binds the widgets. If config.driverNr is 0 it fills them from
 * insurerAElement, otherwise from insurerBElement. The save button, the field adiDriverAddButton
 * bound to id adiInsurerAddButton, builds a new DamageInsurer from the widgets, writes it to the
 * same slot and closes the screen.
 */
package raldavik.de.cotrislauncher.damage.subitems;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.damage.util.DamageInsurer;
import raldavik.de.cotrislauncher.damage.util.DamageStandardActivity;

public class DamageInsurerActivity extends DamageStandardActivity {
    /*
        Class to show the insurer parameter and store it in the damage container
    */

    private TextView adiInsurerTextView;
    /**
     * Text inputs for the name, contract number, green card number and card validity, passed to
     * the constructor in that order.
     */
    private EditText adiInsurerNameEditText;
    private EditText adiInsurerVerNrEditText;
    private EditText adiInsurerGreenCNrEditText;
    private EditText adiInsurerCardValidThruEditText;

    /**
     * Yes/no pair for the VDI flag; save reads only the yes button.
     */
    private RadioButton adiInsurerVDIYesRadioButton;
    private RadioButton adiInsurerVDINoRadioButton;

    private Button adiDriverAddButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.damage_activity_damage_insurer);
        // Keeps the soft keyboard hidden when the form opens, until the user taps an input.
        hideSoftKeyboard();

        //Initialize Widgets
        adiInsurerTextView = (TextView) findViewById(R.id.adiInsurerTextView);
        adiInsurerNameEditText = (EditText) findViewById(R.id.adiInsurerNameEditText);
        adiInsurerVerNrEditText = (EditText) findViewById(R.id.adiInsurerVerNrEditText);
        adiInsurerGreenCNrEditText = (EditText) findViewById(R.id.adiInsurerGreenCNrEditText);
        adiInsurerCardValidThruEditText = (EditText) findViewById(R.id.adiInsurerCardValidThruEditText);

        adiInsurerVDIYesRadioButton = (RadioButton) findViewById(R.id.adiInsurerVDIYesRadioButton);
        adiInsurerVDINoRadioButton = (RadioButton) findViewById(R.id.adiInsurerVDINoRadioButton);

        adiDriverAddButton = (Button) findViewById(R.id.adiInsurerAddButton);

        // 0 selects party A and any other value selects party B. With no saved insurer, the inputs
        // keep their layout state and neither button is set here.
        if (config.driverNr == 0) {
            DamageInsurer insurerA = config.damageContainer.insurerAElement;
            if (insurerA != null) {
                adiInsurerNameEditText.setText(insurerA.insurerName);
                adiInsurerVerNrEditText.setText(insurerA.insurerVerNr);
                adiInsurerGreenCNrEditText.setText(insurerA.insurerGreenCNr);
                adiInsurerCardValidThruEditText.setText(insurerA.insurerCardValidThru);
                // This code checks only one of the two buttons, the one matching the stored flag.
                if(insurerA.insurerVDI){
                    adiInsurerVDIYesRadioButton.setChecked(true);
                } else {
                    adiInsurerVDINoRadioButton.setChecked(true);
                }
            }
        } else {
            DamageInsurer insurerB = config.damageContainer.insurerBElement;
            if (insurerB != null) {
                adiInsurerNameEditText.setText(insurerB.insurerName);
                adiInsurerVerNrEditText.setText(insurerB.insurerVerNr);
                adiInsurerGreenCNrEditText.setText(insurerB.insurerGreenCNr);
                adiInsurerCardValidThruEditText.setText(insurerB.insurerCardValidThru);
                if(insurerB.insurerVDI){
                    adiInsurerVDIYesRadioButton.setChecked(true);
                } else {
                    adiInsurerVDINoRadioButton.setChecked(true);
                }
            }
        }

        adiDriverAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are taken as typed; the card validity stays free text and is not parsed.
                String name = adiInsurerNameEditText.getText().toString();
                String vernr = adiInsurerVerNrEditText.getText().toString();
                String greenCNr = adiInsurerGreenCNrEditText.getText().toString();
                String cVT = adiInsurerCardValidThruEditText.getText().toString();
                // Defaults to false, so a form with neither button checked saves the flag as no.
                Boolean vdi = false;
                if (adiInsurerVDIYesRadioButton.isChecked()){
                    vdi = true;
                }

                // The slot is chosen again at click time from config.driverNr, so the save goes to
                // the party that value names when the button is pressed.
                if (config.driverNr == 0) {
                    // A new object replaces the slot's previous insurer; the arguments are
                    // positional, so their order must match the constructor.
                    DamageInsurer insurerA = new DamageInsurer(name, vernr, greenCNr, cVT, vdi);
                    config.damageContainer.insurerAElement = insurerA;
                    finish();
                } else{
                    DamageInsurer insurerB = new DamageInsurer(name, vernr, greenCNr, cVT, vdi);
                    config.damageContainer.insurerBElement = insurerB;
                    // Returns to the previous screen; the data reaches it only through the shared
                    // container.
                    finish();
                }
            }
        });
    }

    @Override
    public void hideSoftKeyboard() {
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
