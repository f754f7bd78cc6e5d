/*
 * Base activity for order-management screens. It fetches the "ordermanagement" configuration when
 * constructed and sets the screen title in onCreate.
 */
package raldavik.de.cotrislauncher.ordermanagement.utils;

import android.os.Bundle;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;

public class OrderManagementStandardActivity extends StandardActivity {

    public OrderManagementConfiguration config;

    public OrderManagementStandardActivity() {
        // The cast throws ClassCastException if the stored config is not an
        // OrderManagementConfiguration.
        config = (OrderManagementConfiguration) Configuration.getInstance()
                .getConfig("ordermanagement");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_ordermanagement_title));
    }
}
