/*
 * Acts as a pass-through screen: on creation it opens the form selection and finishes itself, so
 * the form selection takes its place on the back stack.
 */
package raldavik.de.cotrislauncher.plugins.layer;

import android.content.Intent;
import android.os.Bundle;

import raldavik.de.cotrislauncher.multibox.SelectFormActivity;
import raldavik.de.cotrislauncher.multibox.util.MultiboxStandardActivity;

/**
 * Activity that immediately forwards to the form selection and closes itself.
 */
public class LayerMainActivity extends MultiboxStandardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SelectFormActivity.class));
        this.finish();
    }
}
