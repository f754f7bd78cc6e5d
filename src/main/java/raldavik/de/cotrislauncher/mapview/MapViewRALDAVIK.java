/*
 * Shows a Google map inside an embedded MapView and keeps it in step with this activity. onCreate
 * checks Play Services availability, restores the map view's nested state bundle, creates the view
 * and asks for the map asynchronously, which later arrives in onMapReady. Start and resume are
 * forwarded to the map view after the superclass call, while pause, stop and destroy are forwarded
 * before it, so the map is set up inside the activity's active span and torn down before the
 * activity leaves it. onSaveInstanceState stores the map view's state under its own key for the
 * next onCreate.
 */
package raldavik.de.cotrislauncher.mapview;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import raldavik.de.cotrislauncher.R;

public class MapViewRALDAVIK extends MapViewStandardActivity implements OnMapReadyCallback {

    private MapView mapView;

    private GoogleMap gmap;

    /**
     * The map view's state is nested in the activity's saved bundle under this key, and onCreate
     * and onSaveInstanceState must use the same one.
     */
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";

    private void initMap() {

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_view_raldavik);
        // The result only decides the toast; the map view below is created and requested either
        // way.
        if (googleServicesAvailable()) {

                Toast.makeText(this, "Karte initialisiert!", Toast.LENGTH_LONG).show();

            initMap();
        }


        Bundle mapViewBundle = null;
        // On a first launch savedInstanceState is null, so the map view gets a null bundle and
        // starts fresh.
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
        }

        mapView = findViewById(R.id.mvcMapViewOrder);
        // MapView needs its onCreate before getMapAsync and before the lifecycle calls forwarded
        // in the other overrides.
        mapView.onCreate(mapViewBundle);
        mapView.getMapAsync(this);



    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An existing nested bundle is reused, otherwise a new one is attached first, so the map
        // view always writes into a bundle that is inside outState.
        Bundle mapViewBundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle);
        }

        mapView.onSaveInstanceState(mapViewBundle);
    }

    /**
     * Returns true only on SUCCESS. For an error the user can resolve it shows the Play Services
     * dialog with request code 0, otherwise a toast, and returns false in both cases.
     */
    public boolean googleServicesAvailable() {
        GoogleApiAvailability api= GoogleApiAvailability.getInstance();

        int isAvailable= api.isGooglePlayServicesAvailable(this);
        if(isAvailable == ConnectionResult.SUCCESS) {
            return true;
        }  else if(api.isUserResolvableError(isAvailable)) {
            Dialog dialog= api.getErrorDialog(this, isAvailable, 0);
            dialog.show();
        }   else {
            Toast.makeText(this, "Karte konnte nicht initalisiert werden. Keine Verbindung zu google play services", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gmap= googleMap;

        gmap.setMinZoomPreference(12);

        LatLng ny= new LatLng(40.7143528, -74.0059731);
        gmap.moveCamera(CameraUpdateFactory.newLatLng(ny));
    }
}
