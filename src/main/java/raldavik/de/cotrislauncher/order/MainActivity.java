/*
 * Order-entry screen. On create it finds the form views and fills a spinner from the stored
 * address list, fetching that list over the network first only when it is empty. It also prefills
 * the current date and time and hides the keyboard. Picking a spinner entry copies that address's
 * number, street, zip and city into the form, while entry 0 is a placeholder that clears them. The
 * send button passes the form values to config.sendOrder, shows a confirmation and, two seconds
 * later, opens the launcher's main activity and finishes this one.
 */
package raldavik.de.cotrislauncher.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.navigation.util.VisualAddress;
import raldavik.de.cotrislauncher.order.utils.OrderStandardActivity;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Order-Activity
 *
 *  The user can select whether he want to fill all information manually or he can create a new
 *  order with already known address information.
 */
public class MainActivity extends OrderStandardActivity implements View.OnClickListener {

    private LinearLayout    oamOrderLayout;
    private Spinner         oamSpinner;
    private EditText        oamTbStreet;
    private EditText        oamTbZip;
    private EditText        oamTbCity;
    private EditText        oamDtDate;
    private EditText        oamTbTime;
    private EditText        oamTbOrdertext;
    private Button          oamSendButton;
    /**
     * Assigned only in fillFields, so until the spinner reports a selection it is null and
     * sendOrder receives null.
     */
    private String          addressNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_activity_main);

        /* Initialize necessary objects */
        findViews();
        // findViews must come first because the following steps write into the views it looks up.
        loadAddresses();
        fillDateTime();
        hideSoftKeyboard();
    }

    /*  Get the necessary objects */
    private void findViews(){
        oamOrderLayout =    (LinearLayout) findViewById(R.id.oamOrderLayout);
        oamSpinner =        (Spinner) findViewById(R.id.oam_spinner);
        oamTbStreet =       (EditText) findViewById(R.id.oam_tb_street);
        oamTbZip =          (EditText) findViewById(R.id.oam_tb_zip);
        oamTbCity =         (EditText) findViewById(R.id.oam_tb_city);
        oamDtDate =         (EditText) findViewById(R.id.oam_dt_date);
        oamTbTime =         (EditText) findViewById(R.id.oam_tb_time);
        oamTbOrdertext =    (EditText) findViewById(R.id.oam_tb_ordertext);
        oamSendButton =     (Button) findViewById(R.id.oamSendButton);

        oamSendButton.setOnClickListener(this);
    }

    /* Shows the stored addresses and only loads them from the network if there is no address yet */
    private void loadAddresses(){
        /* Do not have to load addresses, or no connection available */
        if(config.storage.addressList.size() > 0){
            // Stored addresses are used as they are; the network is asked only when the list is
            // empty.
            generateVisual();
        }
        else {
            // Without a strong connection the spinner gets no adapter, and the address fields must
            // be typed in by hand.
            if(!sconfig.isStrongInternetConnectionAvailable(MainActivity.this)){
                showMessage(MainActivity.this, getString(R.string.no_internet_title), R.drawable.ic_attention, 2000);
                return;
            }
            toggleLoadingOverlay(true);
            toggleLoadingOverlayOutput(getString(R.string.addresses_loading));
            // UI changes are posted with runOnUiThread because views may only be changed on the UI
            // thread. On failure only the overlay is closed, so no spinner list appears.
            config.loadAddresses(new NetworkOperation.OperationDoneListener(){
                @Override
                public void operationExecuted(boolean success){
                    if(!success){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toggleLoadingOverlay(false);
                            }
                        });
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            generateVisual();
                            toggleLoadingOverlay(false);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        /* Information about a new order is filled in*/
        if(v == oamSendButton){
            // Disabled before sending so repeated taps cannot send the order twice; it is not
            // enabled again because the activity finishes.
            oamSendButton.setEnabled(false);
            // Date and time are joined with a space, giving "dd.MM.yyyy HH:mm" as fillDateTime
            // writes them unless the user edited the text.
            config.sendOrder(addressNumber,
                    oamTbStreet.getText().toString(),
                    oamTbZip.getText().toString(),
                    oamTbCity.getText().toString(),
                    0,
                    oamDtDate.getText().toString() + " " + oamTbTime.getText().toString(),
                    oamTbOrdertext.getText().toString());

            showMessage(MainActivity.this, getString(R.string.order_sent));

            /* Delay before going back to the main menu */
            Timer t = new Timer(true);
            // Timer(true) runs on a daemon thread; after 2000 ms this task opens the launcher's
            // main activity and finishes this one.
            TimerTask mTimerTask1 = new TimerTask() {
                @Override
                public void run() {
                    Intent newIntent = new Intent(MainActivity.this, raldavik.de.cotrislauncher.MainActivity.class);
                    MainActivity.this.startActivity(newIntent);
                    MainActivity.this.finish();
                }
            };
            t.schedule(mTimerTask1, 2000);
        }
    }

    /* Auto-completion on Spinner-Select */
    private void fillFields(int index) {
        // Position 0 is the placeholder, so it clears the fields. Position n maps to address n -
        // 1; for example, position 2 fills from addressList.get(1).
        if(index == 0) {
            addressNumber =     "";
            oamTbStreet.setText("");
            oamTbZip.setText("");
            oamTbCity.setText("");
        }
        else {
            VisualAddress vs =  config.storage.addressList.get(index - 1);
            addressNumber =     vs.number;
            oamTbStreet.setText(vs.street);
            oamTbZip.setText(vs.zip);
            oamTbCity.setText(vs.city);
        }
    }

    /* Fill in the current date (dd.MM.yyyy) and time (HH:mm) */
    private void fillDateTime() {
        // Both formats use the device's default locale and time zone.
        SimpleDateFormat sdf_date = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm");

        Calendar cal = Calendar.getInstance();
        Date now = cal.getTime();

        oamDtDate.setText(sdf_date.format(now));
        oamTbTime.setText(sdf_time.format(now));
    }

    /* Generate the possible addresses */
    public void generateVisual(){
        // With no addresses the spinner keeps no adapter and nothing below runs.
        if(config.storage.addressList.size() == 0) return;

        /* Format the addresses with number, street, zip and city */
        final String[] addressStrings;
        // One extra slot holds the placeholder label at index 0; three addresses give an array of
        // four.
        addressStrings = new String[config.storage.addressList.size() + 1];
        addressStrings[0] = getResources().getString(R.string.select_address);
        for(int i = 0; i < config.storage.addressList.size(); i++){
            VisualAddress ad = config.storage.addressList.get(i);
            // Any null field appears as the text "null" through string concatenation.
            addressStrings[i + 1] = ad.number + " " + ad.street + ", " + ad.zip + " " + ad.city;
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, addressStrings);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        oamSpinner.setAdapter(spinnerArrayAdapter);

        oamSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                fillFields(position);

                // After an address is picked the cursor goes to the order text; picking the
                // placeholder sends it to the street field for manual entry.
                if(position > 0)
                    oamTbOrdertext.requestFocus();
                else
                    oamTbStreet.requestFocus();

                /* Prevent "No Address"-selection from Spinner-list */
                addressStrings[0] = getResources().getString(R.string.select_address);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        oamSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When a touch on the spinner ends, the placeholder label in the array shared with
                // the adapter is switched to no_address; onItemSelected switches it back.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    /* Change the Auto-Select title on click */
                    addressStrings[0] = getResources().getString(R.string.no_address);
                }
                // Returning false leaves the event to the spinner so its own touch handling still
                // runs.
                return false;
            }
        });
    }
}
