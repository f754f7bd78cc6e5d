/*
 * Base activity for order screens: at construction it takes the part registered as "order" from
 * the Configuration singleton and casts it to OrderConfiguration, and onCreate sets the order app
 * title.
 */
package raldavik.de.cotrislauncher.order.utils;

import android.os.Bundle;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;

/**
 * Verbindung von Standard Aktivity mit Order Functionen
 */
public class OrderStandardActivity extends StandardActivity {

    public OrderConfiguration config;

    public OrderStandardActivity() {
        config = (OrderConfiguration) Configuration.getInstance().getConfig("order");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_order_title));
    }
}
