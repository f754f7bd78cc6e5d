package raldavik.de.cotrislauncher.deliverynotebasic.utils;

import android.os.Bundle;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;

public class DeliveryNoteBasicStandardActivity extends StandardActivity {

    /**
     * Looked up under "deliverynotebasic" when the activity is constructed. The cast fails if that
     * entry has another type.
     */
    public DeliveryNoteBasicConfiguration config = (DeliveryNoteBasicConfiguration) Configuration.getInstance().getConfig("deliverynotebasic");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.app_delivery_note_basic_title);
    }
}
