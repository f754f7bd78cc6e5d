package raldavik.de.cotrislauncher.navigation.util;

import android.os.Bundle;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;

/**
 * The standard activity for the navigation App. It only sets the configuration and the default title of the App.
 */
public class NavigationStandardActivity extends StandardActivity {
    public NavigationConfiguration config = (NavigationConfiguration) Configuration.getInstance().getConfig("navigation");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.app_navigation_title);
    }
}
