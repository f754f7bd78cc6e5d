/*
 * Base activity for the map screen: on construction it fetches the configuration part registered
 * as "mapview" and in onCreate sets the window title.
 */
package raldavik.de.cotrislauncher.mapview;

import android.os.Bundle;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;

public class MapViewStandardActivity extends StandardActivity {

    /**
     * The cast throws ClassCastException if the part under "mapview" is of another type.
     */
    public MapViewRALDAVIKConfiguration config = (MapViewRALDAVIKConfiguration)Configuration.getInstance().getConfig("mapview");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.app_ordermanagement_title));
    }


}
