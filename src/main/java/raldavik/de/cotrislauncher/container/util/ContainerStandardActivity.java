/*
 * Base for container screens: gives each subclass the shared container configuration and sets the
 * module title when the activity is created.
 */
package raldavik.de.cotrislauncher.container.util;

import android.os.Bundle;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;

public class ContainerStandardActivity extends StandardActivity {
    /**
     * Looked up when the activity object is constructed, before onCreate, so the global
     * Configuration must already exist and hold a "container" entry of this type.
     */
    public ContainerConfiguration config = (ContainerConfiguration) Configuration.getInstance().getConfig("container");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.app_container_title));
    }
}
