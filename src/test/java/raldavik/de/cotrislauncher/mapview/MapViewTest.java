/*
 * Opens the map tile through openTile and checks that the resulting screen contains the order view
 * mvcMapViewOrder.
 */
package raldavik.de.cotrislauncher.mapview;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.R;

public class MapViewTest extends LauncherTestBase {

    @Test
    public void mapScreenOpensWithoutPlayServices() {
        MapViewRALDAVIK map = openTile("mapview", MapViewRALDAVIK.class);
        assertNotNull(map.findViewById(R.id.mvcMapViewOrder));
    }
}
