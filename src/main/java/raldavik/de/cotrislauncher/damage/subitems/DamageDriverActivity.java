/*
 * Edits the personal and licence details of one of two drivers, held as nine text values in the
 * shared damage container of the inherited config. onCreate loads the layout, keeps the keyboard
 * hidden and binds the inputs. If config.driverNr is 0 it fills them from driverAElement,
 * otherwise from driverBElement. The add button copies all nine inputs into a new DamageDriver,
 * stores it in the same slot and closes the screen. Every value, including the dates, is kept as
 * plain text.
 */
package raldavik.de.cotrislauncher.damage.subitems;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.damage.util.DamageDriver;
import raldavik.de.cotrislauncher.damage.util.DamageStandardActivity;

public class DamageDriverActivity extends DamageStandardActivity {
    /*
        Class to show the driver parameter and store it in the damage container
    */

    private TextView addDriverTextView;
    /**
     * These nine inputs line up, in declaration order, with the nine DamageDriver constructor
     * arguments used on save.
     */
    private EditText addDriverNameEditText;
    private EditText addDriverStreetEditText;
    private EditText addDriverZipEditText;
    private EditText addDriverCityEditText;
    private EditText addDriverDLNrEditText;
    private EditText addDriverClassEditText;
    private EditText addDriverIssuedThroughtEditText;
    /**
     * The validity dates are free text; nothing here parses them, checks their format or checks
     * that the start comes before the end.
     */
    private EditText addDriverEffictiveFromEditText;
    private EditText addDriverEffictiveUntilEditText;

    private Button addDamageDriverAddButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.damage_activity_damage_driver);
        // Keeps the soft keyboard hidden when the form opens, until the user taps an input.
        hideSoftKeyboard();

        //Initialize Widgets
        addDriverTextView = (TextView) findViewById(R.id.addDriverTextView);
        addDriverNameEditText = (EditText) findViewById(R.id.addDriverNameEditText);
        addDriverStreetEditText = (EditText) findViewById(R.id.addDriverStreetEditText);
        addDriverZipEditText = (EditText) findViewById(R.id.addDriverZipEditText);
        addDriverCityEditText = (EditText) findViewById(R.id.addDriverCityEditText);
        addDriverDLNrEditText = (EditText) findViewById(R.id.addDriverDLNrEditText);
        addDriverClassEditText = (EditText) findViewById(R.id.addDriverClassEditText);
        addDriverIssuedThroughtEditText = (EditText) findViewById(R.id.addDriverIssuedThroughtEditText);
        addDriverEffictiveFromEditText = (EditText) findViewById(R.id.addDriverEffictiveFromEditText);
        addDriverEffictiveUntilEditText = (EditText) findViewById(R.id.addDriverEffictiveUntilEditText);

        addDamageDriverAddButton = (Button) findViewById(R.id.addDamageDriverAddButton);

        // 0 selects driver A and any other value selects driver B. With no saved driver, the
        // inputs keep their layout text.
        if (config.driverNr == 0) {
            DamageDriver driverA = config.damageContainer.driverAElement;
            if (driverA != null) {
                addDriverNameEditText.setText(driverA.driverName);
                addDriverStreetEditText.setText(driverA.driverStreet);
                addDriverZipEditText.setText(driverA.driverZip);
                addDriverCityEditText.setText(driverA.driverCity);
                // Licence number, class, issuing body and validity dates follow the address
                // fields, in the same order as on save.
                addDriverDLNrEditText.setText(driverA.driverDLNr);
                addDriverClassEditText.setText(driverA.driverClass);
                addDriverIssuedThroughtEditText.setText(driverA.driverIssuedThrought);
                addDriverEffictiveFromEditText.setText(driverA.driverEffictiveFrom);
                addDriverEffictiveUntilEditText.setText(driverA.driverEffictiveUntil);
            }
        } else {
            // Same loading as the A branch; both branches must be kept in step when a field is
            // added.
            DamageDriver driverB = config.damageContainer.driverBElement;
            if (driverB != null) {
                addDriverNameEditText.setText(driverB.driverName);
                addDriverStreetEditText.setText(driverB.driverStreet);
                addDriverZipEditText.setText(driverB.driverZip);
                addDriverCityEditText.setText(driverB.driverCity);
                addDriverDLNrEditText.setText(driverB.driverDLNr);
                addDriverClassEditText.setText(driverB.driverClass);
                addDriverIssuedThroughtEditText.setText(driverB.driverIssuedThrought);
                addDriverEffictiveFromEditText.setText(driverB.driverEffictiveFrom);
                addDriverEffictiveUntilEditText.setText(driverB.driverEffictiveUntil);
            }
        }

        addDamageDriverAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is taken as typed, so an empty field saves as an empty string and does not
                // keep the earlier value.
                String name = addDriverNameEditText.getText().toString();
                String street = addDriverStreetEditText.getText().toString();
                String zip = addDriverZipEditText.getText().toString();
                String city = addDriverCityEditText.getText().toString();
                String dlnr = addDriverDLNrEditText.getText().toString();
                String dlclass = addDriverClassEditText.getText().toString();
                String issuedthrough = addDriverIssuedThroughtEditText.getText().toString();
                String fromDate = addDriverEffictiveFromEditText.getText().toString();
                String untilDate = addDriverEffictiveUntilEditText.getText().toString();

                // Read again at click time, so the driver is written to the slot that
                // config.driverNr names when the button is pressed.
                if (config.driverNr == 0) {
                    // The arguments are positional strings; swapping two, such as zip and city,
                    // compiles but stores the values under the wrong fields.
                    DamageDriver driverA = new DamageDriver(name, street, zip, city, dlnr, dlclass, issuedthrough, fromDate, untilDate);
                    // The previous driver object is replaced, not updated.
                    config.damageContainer.driverAElement = driverA;
                    finish();
                } else {
                    DamageDriver driverB = new DamageDriver(name, street, zip, city, dlnr, dlclass, issuedthrough, fromDate, untilDate);
                    config.damageContainer.driverBElement = driverB;
                    // Returns to the previous screen; the new driver reaches it only through the
                    // shared container.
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
