/*
 * Base activity for kiosk-mode screens: it sets the kiosk title and gives subclasses the
 * registered kiosk configuration.
 */
package raldavik.de.cotrislauncher.kioskmode.utils;

import android.os.Bundle;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;

public class KioskModeStandardActivity extends StandardActivity {

    public KioskModeConfiguration config;

    public KioskModeStandardActivity() {
        // Looked up under the key "kioskmode" while the activity object is constructed. The cast
        // fails if that key holds any other type.
        config = (KioskModeConfiguration) Configuration.getInstance().getConfig("kioskmode");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_kiosk_mode_title);
    }

}
