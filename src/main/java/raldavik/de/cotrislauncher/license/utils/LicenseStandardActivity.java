/*
 * Base activity for license screens: it fetches the shared license configuration at construction
 * and sets the license title on create.
 */
package raldavik.de.cotrislauncher.license.utils;

import android.os.Bundle;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;

public class LicenseStandardActivity extends StandardActivity {
    public LicenseControlConfiguration config;

    public LicenseStandardActivity() {
        // Runs before onCreate; the cast fails if the entry registered as "license" is another
        // type.
        config = (LicenseControlConfiguration) Configuration.getInstance().getConfig("license");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.app_license_title));
    }
}
