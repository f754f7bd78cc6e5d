package raldavik.de.cotrislauncher.multibox.util;

import android.os.Bundle;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;

/**
 * Base activity for the multibox screens: it sets the title and exposes the multibox configuration.
 */
public class MultiboxStandardActivity extends StandardActivity {

    /**
     * Looked up under "multibox" when the activity is constructed, so it can be read before
     * onCreate. The cast fails if that entry has another type.
     */
    public MultiboxConfiguration config = (MultiboxConfiguration) Configuration.getInstance().getConfig("multibox");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.app_multibox_title);
    }
}
