/*
 * Base activity for packing screens that looks up the packing configuration and sets the packing
 * title.
 */
package raldavik.de.cotrislauncher.packing.utils;

import android.os.Bundle;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;

public class PackingStandardActivity extends StandardActivity {

    public PackingConfiguration config;

    public PackingStandardActivity() {
        // Looked up in the constructor, so config is ready before onCreate; a part registered
        // under packing with another type makes the cast fail.
        this.config = (PackingConfiguration) Configuration.getInstance().getConfig("packing");
    }

    /////////////////////////////
    ///// BASE METHODS ///////////
    ///////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_packing_title);


    }
}
