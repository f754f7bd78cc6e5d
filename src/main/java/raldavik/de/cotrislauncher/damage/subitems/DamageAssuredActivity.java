/*
 * Edits the name, street, zip, city, phone and tax flag of one of two assured parties, held in the
 * shared damage container reached through the inherited config. onCreate loads the layout, keeps
 * the soft keyboard hidden and binds the widgets. If config.driverNr is 0 it fills them from
 * assuredAElement, otherwise from assuredBElement. Pressing save reads the widgets into a new
 * DamageAssured, stores it in the same slot and closes the screen, so the calling screen finds the
 * result in the container rather than in an activity result.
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
import raldavik.de.cotrislauncher.damage.util.DamageAssured;
import raldavik.de.cotrislauncher.damage.util.DamageStandardActivity;

public class DamageAssuredActivity extends DamageStandardActivity {
    /*
        Class to show the assured parameter and store it in the damage container
    */

    private TextView adaTitelDrivertTextView;
    /**
     * Five text inputs match the five string fields of DamageAssured, loaded and saved one to one.
     */
    private EditText adaAsssuredNameEditText;
    private EditText adaAsssuredStreetEditText;
    private EditText adaAsssuredZipEditText;
    private EditText adaAsssuredCityEditText;
    private EditText adaAsssuredTelEditText;

    /**
     * Yes/no pair for the tax flag; save reads only the yes button, so the no button matters only
     * for display.
     */
    private RadioButton adaTaxYesRadioButton;
    private RadioButton adaTaxNoRadioButton;

    private Button adaSaveAssuredButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.damage_activity_damage_assured);
        // The keyboard stays hidden when the form opens, so the whole form is visible until the
        // user taps a field.
        hideSoftKeyboard();

        //Initialize Widgets
        adaTitelDrivertTextView = (TextView) findViewById(R.id.adaTitelDrivertTextView);
        adaAsssuredNameEditText = (EditText) findViewById(R.id.adaAsssuredNameEditText);
        adaAsssuredStreetEditText = (EditText) findViewById(R.id.adaAsssuredStreetEditText);
        adaAsssuredZipEditText = (EditText) findViewById(R.id.adaAsssuredZipEditText);
        adaAsssuredCityEditText = (EditText) findViewById(R.id.adaAsssuredCityEditText);
        adaAsssuredTelEditText = (EditText) findViewById(R.id.adaAsssuredTelEditText);
        adaTaxYesRadioButton = (RadioButton) findViewById(R.id.adaTaxYesRadioButton);
        adaTaxNoRadioButton = (RadioButton) findViewById(R.id.adaTaxNoRadioButton);

        adaSaveAssuredButton = (Button) findViewById(R.id.adaSaveAssuredButton);

        // Only 0 selects party A; any other value falls through to B. With no saved element yet,
        // the inputs keep their layout defaults and neither radio button is set here.
        if (config.driverNr == 0){
            DamageAssured darkA = config.damageContainer.assuredAElement;
            if (darkA != null){
                adaAsssuredNameEditText.setText(darkA.assuredName);
                adaAsssuredStreetEditText.setText(darkA.assuredStreet);
                adaAsssuredZipEditText.setText(darkA.assuredZip);
                adaAsssuredCityEditText.setText(darkA.assuredCity);
                adaAsssuredTelEditText.setText(darkA.assuredTel);
                // This code checks only one of the two buttons, the one matching the stored flag.
                if(darkA.assuredTax){
                    adaTaxYesRadioButton.setChecked(true);
                } else {
                    adaTaxNoRadioButton.setChecked(true);
                }
            }
        } else {
            DamageAssured darkB = config.damageContainer.assuredBElement;
            if (darkB != null){
                adaAsssuredNameEditText.setText(darkB.assuredName);
                adaAsssuredStreetEditText.setText(darkB.assuredStreet);
                adaAsssuredZipEditText.setText(darkB.assuredZip);
                adaAsssuredCityEditText.setText(darkB.assuredCity);
                adaAsssuredTelEditText.setText(darkB.assuredTel);
                if(darkB.assuredTax){
                    adaTaxYesRadioButton.setChecked(true);
                } else {
                    adaTaxNoRadioButton.setChecked(true);
                }
            }
        }


        adaSaveAssuredButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are taken as typed: an empty input becomes an empty string, and nothing
                // is trimmed or validated.
                String name = adaAsssuredNameEditText.getText().toString();
                String street = adaAsssuredStreetEditText.getText().toString();
                String zip = adaAsssuredZipEditText.getText().toString();
                String city = adaAsssuredCityEditText.getText().toString();
                String tel = adaAsssuredTelEditText.getText().toString();
                // Starts false, so a form with neither button checked saves as no tax.
                Boolean tax = false;
                if (adaTaxYesRadioButton.isChecked()){
                    tax = true;
                }

                // The slot is chosen again at click time from config.driverNr, so the save goes to
                // whichever party that value names when the button is pressed.
                if (config.driverNr == 0) {
                    // A new object replaces the old one rather than editing it, so any other
                    // reference to the previous element keeps its old values.
                    DamageAssured darkA = new DamageAssured(name, street, zip, city, tel, tax);
                    config.damageContainer.assuredAElement = darkA;
                    // Closing returns to the previous screen; the saved data reaches it only
                    // through the shared container.
                    finish();
                } else{
                    DamageAssured darkB = new DamageAssured(name, street, zip, city, tel, tax);
                    config.damageContainer.assuredBElement = darkB;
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
