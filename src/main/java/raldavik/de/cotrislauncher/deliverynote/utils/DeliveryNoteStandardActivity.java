/*
 * Base screen for delivery-note activities, giving each the same title and the shared
 * delivery-note configuration.
 */
package raldavik.de.cotrislauncher.deliverynote.utils;

import android.os.Bundle;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;

public class DeliveryNoteStandardActivity extends StandardActivity {

    /**
     * Read when the activity object is built, before onCreate; the cast fails if another type is
     * registered under this key.
     */
    public DeliveryNoteConfiguration config = (DeliveryNoteConfiguration) Configuration.getInstance().getConfig("deliverynote");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.app_delivery_note_title);
    }
}
