/*
 * Shows seventeen check boxes for one of two parties and saves their states into the shared damage
 * container from the inherited config. onCreate loads the layout, keeps the keyboard hidden and
 * binds the boxes. If config.driverNr is 0 it ticks them from checkListAElement, otherwise from
 * checkListBElement. The add button reads every box, builds a new DamageCheckList from the
 * seventeen values in order, stores it in the same slot and closes the screen. Box N, field
 * vehicleN and the Nth constructor argument must stay aligned, or answers silently move between
 * items.
 */
package raldavik.de.cotrislauncher.damage.subitems;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.damage.util.DamageCheckList;
import raldavik.de.cotrislauncher.damage.util.DamageStandardActivity;

public class DamageCheckListActivity extends DamageStandardActivity {
    /*
        Class to show the checklist parameter and store it in the damage container
    */

    private CheckBox adcVehicle1CheckBox;
    /**
     * Boxes 1 to 17 pair one to one with vehicle1 to vehicle17. A new item needs matching lines in
     * the findViewById block, in both load branches and in the click handler.
     */
    private CheckBox adcVehicle2CheckBox;
    private CheckBox adcVehicle3CheckBox;
    private CheckBox adcVehicle4CheckBox;
    private CheckBox adcVehicle5CheckBox;
    private CheckBox adcVehicle6CheckBox;
    private CheckBox adcVehicle7CheckBox;
    private CheckBox adcVehicle8CheckBox;
    private CheckBox adcVehicle9CheckBox;
    private CheckBox adcVehicle10CheckBox;
    private CheckBox adcVehicle11CheckBox;
    private CheckBox adcVehicle12CheckBox;
    private CheckBox adcVehicle13CheckBox;
    private CheckBox adcVehicle14CheckBox;
    private CheckBox adcVehicle15CheckBox;
    private CheckBox adcVehicle16CheckBox;
    private CheckBox adcVehicle17CheckBox;

    private Button adcCheckListAddButton;

    private TextView adcVehicleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.damage_activity_damage_check_list);
        // The bound widgets are check boxes, a button and a text view, none of which take typed
        // text, so the soft keyboard is kept hidden.
        hideSoftKeyboard();

        //Initialize Widgets
        adcVehicle1CheckBox = (CheckBox) findViewById(R.id.adcVehicle1CheckBox);
        adcVehicle2CheckBox = (CheckBox) findViewById(R.id.adcVehicle2CheckBox);
        adcVehicle3CheckBox = (CheckBox) findViewById(R.id.adcVehicle3CheckBox);
        adcVehicle4CheckBox = (CheckBox) findViewById(R.id.adcVehicle4CheckBox);
        adcVehicle5CheckBox = (CheckBox) findViewById(R.id.adcVehicle5CheckBox);
        adcVehicle6CheckBox = (CheckBox) findViewById(R.id.adcVehicle6CheckBox);
        adcVehicle7CheckBox = (CheckBox) findViewById(R.id.adcVehicle7CheckBox);
        adcVehicle8CheckBox = (CheckBox) findViewById(R.id.adcVehicle8CheckBox);
        adcVehicle9CheckBox = (CheckBox) findViewById(R.id.adcVehicle9CheckBox);
        adcVehicle10CheckBox = (CheckBox) findViewById(R.id.adcVehicle10CheckBox);
        adcVehicle11CheckBox = (CheckBox) findViewById(R.id.adcVehicle11CheckBox);
        adcVehicle12CheckBox = (CheckBox) findViewById(R.id.adcVehicle12CheckBox);
        adcVehicle13CheckBox = (CheckBox) findViewById(R.id.adcVehicle13CheckBox);
        adcVehicle14CheckBox = (CheckBox) findViewById(R.id.adcVehicle14CheckBox);
        adcVehicle15CheckBox = (CheckBox) findViewById(R.id.adcVehicle15CheckBox);
        adcVehicle16CheckBox = (CheckBox) findViewById(R.id.adcVehicle16CheckBox);
        // Each id must exist in the checklist layout; otherwise findViewById returns null and the
        // load or save step below fails on that box.
        adcVehicle17CheckBox = (CheckBox) findViewById(R.id.adcVehicle17CheckBox);

        adcCheckListAddButton = (Button) findViewById(R.id.adcCheckListAddButton);

        adcVehicleTextView = (TextView) findViewById(R.id.adcVehicleTextView);

        // Only 0 selects party A; any other value selects B. While the slot is still null, the
        // boxes keep their initial layout states.
        if (config.driverNr == 0){
            DamageCheckList cla = config.damageContainer.checkListAElement;
            if (cla != null){
                // Each stored value restores that box's tick exactly as it was last saved for this
                // party.
                adcVehicle1CheckBox.setChecked(cla.vehicle1);
                adcVehicle2CheckBox.setChecked(cla.vehicle2);
                adcVehicle3CheckBox.setChecked(cla.vehicle3);
                adcVehicle4CheckBox.setChecked(cla.vehicle4);
                adcVehicle5CheckBox.setChecked(cla.vehicle5);
                adcVehicle6CheckBox.setChecked(cla.vehicle6);
                adcVehicle7CheckBox.setChecked(cla.vehicle7);
                adcVehicle8CheckBox.setChecked(cla.vehicle8);
                adcVehicle9CheckBox.setChecked(cla.vehicle9);
                adcVehicle10CheckBox.setChecked(cla.vehicle10);
                adcVehicle11CheckBox.setChecked(cla.vehicle11);
                adcVehicle12CheckBox.setChecked(cla.vehicle12);
                adcVehicle13CheckBox.setChecked(cla.vehicle13);
                adcVehicle14CheckBox.setChecked(cla.vehicle14);
                adcVehicle15CheckBox.setChecked(cla.vehicle15);
                adcVehicle16CheckBox.setChecked(cla.vehicle16);
                adcVehicle17CheckBox.setChecked(cla.vehicle17);
            }
        } else {
            // Mirrors the A branch field for field; a change to one branch needs the same change
            // in the other.
            DamageCheckList clb = config.damageContainer.checkListBElement;
            if (clb != null){
                adcVehicle1CheckBox.setChecked(clb.vehicle1);
                adcVehicle2CheckBox.setChecked(clb.vehicle2);
                adcVehicle3CheckBox.setChecked(clb.vehicle3);
                adcVehicle4CheckBox.setChecked(clb.vehicle4);
                adcVehicle5CheckBox.setChecked(clb.vehicle5);
                adcVehicle6CheckBox.setChecked(clb.vehicle6);
                adcVehicle7CheckBox.setChecked(clb.vehicle7);
                adcVehicle8CheckBox.setChecked(clb.vehicle8);
                adcVehicle9CheckBox.setChecked(clb.vehicle9);
                adcVehicle10CheckBox.setChecked(clb.vehicle10);
                adcVehicle11CheckBox.setChecked(clb.vehicle11);
                adcVehicle12CheckBox.setChecked(clb.vehicle12);
                adcVehicle13CheckBox.setChecked(clb.vehicle13);
                adcVehicle14CheckBox.setChecked(clb.vehicle14);
                adcVehicle15CheckBox.setChecked(clb.vehicle15);
                adcVehicle16CheckBox.setChecked(clb.vehicle16);
                adcVehicle17CheckBox.setChecked(clb.vehicle17);
            }
        }

        adcCheckListAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked gives a primitive boolean, boxed here into Boolean; the values are
                // read at click time, so they reflect the user's latest ticks.
                Boolean vehicle1 = adcVehicle1CheckBox.isChecked();
                Boolean vehicle2 = adcVehicle2CheckBox.isChecked();
                Boolean vehicle3 = adcVehicle3CheckBox.isChecked();
                Boolean vehicle4 = adcVehicle4CheckBox.isChecked();
                Boolean vehicle5 = adcVehicle5CheckBox.isChecked();
                Boolean vehicle6 = adcVehicle6CheckBox.isChecked();
                Boolean vehicle7 = adcVehicle7CheckBox.isChecked();
                Boolean vehicle8 = adcVehicle8CheckBox.isChecked();
                Boolean vehicle9 = adcVehicle9CheckBox.isChecked();
                Boolean vehicle10 = adcVehicle10CheckBox.isChecked();
                Boolean vehicle11 = adcVehicle11CheckBox.isChecked();
                Boolean vehicle12 = adcVehicle12CheckBox.isChecked();
                Boolean vehicle13 = adcVehicle13CheckBox.isChecked();
                Boolean vehicle14 = adcVehicle14CheckBox.isChecked();
                Boolean vehicle15 = adcVehicle15CheckBox.isChecked();
                Boolean vehicle16 = adcVehicle16CheckBox.isChecked();
                Boolean vehicle17 = adcVehicle17CheckBox.isChecked();

                // The slot is chosen again at click time from config.driverNr, so the list is
                // written for whichever party that value names when the button is pressed.
                if (config.driverNr == 0) {
                    // Arguments are positional, vehicle1 first through vehicle17 last; swapping
                    // two stores one box's answer under another item without any error.
                    DamageCheckList cl = new DamageCheckList(vehicle1, vehicle2, vehicle3, vehicle4,
                            vehicle5, vehicle6, vehicle7, vehicle8,
                            vehicle9, vehicle10, vehicle11, vehicle12, vehicle13,
                            vehicle14, vehicle15, vehicle16, vehicle17);
                    // The whole list is replaced, never merged, so a box unticked now overwrites
                    // an earlier tick.
                    config.damageContainer.checkListAElement = cl;
                    // Closing returns to the previous screen, which finds the result only in the
                    // shared container.
                    finish();
                } else{
                    DamageCheckList cl = new DamageCheckList(vehicle1, vehicle2, vehicle3, vehicle4,
                            vehicle5, vehicle6, vehicle7, vehicle8,
                            vehicle9, vehicle10, vehicle11, vehicle12, vehicle13,
                            vehicle14, vehicle15, vehicle16, vehicle17);
                    // Same list as above, built for party B; only the target slot differs from the
                    // A branch.
                    config.damageContainer.checkListBElement = cl;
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
