/*
 * Lets an admin link an unrecognised NFC key to a driver that has no key yet. The key comes from
 * the launching intent's "key" extra or from saved instance state, and is saved again in
 * onSaveInstanceState. showDrivers lists config.drivers entries with an empty key, narrowed by a
 * case-insensitive name filter applied when Enter or Done is pressed. onCombine assigns the key at
 * once, sends it with config.sendNfc, and either returns to the license main screen or restores
 * the old key on failure.
 */
package raldavik.de.cotrislauncher.license;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.license.utils.Driver;
import raldavik.de.cotrislauncher.license.utils.LicenseStandardActivity;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

public class NFCDriversActivity extends LicenseStandardActivity {

    private LinearLayout driverList;
    private EditText filter;
    private Driver driver;
    /**
     * NFC key to assign; null when the activity was started without a "key" extra.
     */
    private String key;
    /**
     * Stored lowercased, so matching in showDrivers is case-insensitive.
     */
    private String filterText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_activity_driverlist);

        getKey(savedInstanceState);

        findViews();
        showDrivers();
        setFilter();
        hideSoftKeyboard();
    }

    private void findViews(){
        driverList = findViewById(R.id.ladScrollView);
        filter = findViewById(R.id.ladFilterDriver);
    }

    private void showDrivers(){

        // With no drivers there is nothing to assign; the return is needed because onBackPressed
        // only finishes the activity and does not stop this method.
        if(config.drivers==null||config.drivers.size()==0){
            Toast.makeText(this, R.string.no_drivers_found, Toast.LENGTH_LONG).show();
            onBackPressed();
            return;
        }

        driverList.removeAllViews();

        // only drivers without a key, matching the filter
        for(final Driver d : config.drivers) {

            // Drivers that already hold a key are never offered again.
            if(!d.key.equals("")) continue;

            // Substring match on the lowercased name: typing "ER" matches any name containing "er"
            // anywhere. A null or empty filter shows all keyless drivers.
            if(filterText!=null&&!filterText.equals(""))
                if (!d.name.toLowerCase().contains(filterText)) continue;

            LinearLayout driverLayout = d.generateVisual(this);
            driverList.addView(driverLayout);
        }
    }

    public void onCombine(final Driver d){
        // The key is set before the request so sendNfc sends the driver with its new key;
        // previousKey allows it to be undone if the request fails.
        final String previousKey = d.key;
        driver = d;
        driver.key = key;
        driverList.invalidate();

        config.sendNfc(new NetworkOperation.OperationDoneListener() {
            @Override
            public void operationExecuted(boolean successful) {
                if(successful){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The callback can arrive after the user has left, so finishing
                            // activities are neither toasted nor redrawn.
                            if(!isFinishing()) {
                                Toast.makeText(NFCDriversActivity.this, R.string.driver_combined, Toast.LENGTH_LONG).show();
                                onBackPressed();
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Restores the old key so the driver shows as keyless again in the
                            // redrawn list.
                            d.key = previousKey;
                            if(!isFinishing()) showDrivers();
                        }
                    });
                }
            }
        }, d);
    }

    @Override
    public void onBackPressed(){
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();

        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("key", key);
    }

    private void getKey(Bundle savedInstanceState){
        // Saved state takes precedence over the intent extra, so a recreated activity keeps the
        // key it was given.
        if(savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras== null) {
                key= null;
            } else {
                key= extras.getString("key");
            }
        } else {
            key= (String) savedInstanceState.getSerializable("key");
        }
    }

    private void setFilter(){

        filter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Triggered either by a hardware Enter key event or by the keyboard's Done action;
                // returning false lets the default editor handling run too.
                if((keyEvent!=null&&keyEvent.getKeyCode()==KeyEvent.KEYCODE_ENTER)||i==EditorInfo.IME_ACTION_DONE){
                    filterText = textView.getText().toString().toLowerCase();
                    showDrivers();
                }

                return false;
            }
        });
    }

    private void loadDriver(){}

}
