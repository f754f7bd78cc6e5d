/*
 * Shows one location from the launching Intent on a Google map. onCreate first checks Google Play
 * services and sets the layout only when they are usable. The Activity lifecycle callbacks are
 * forwarded to the embedded MapView, whose state is saved in a nested Bundle. When the map reports
 * ready, setMarker reads the "lat" and "lng" extras, drops a cyan marker there and moves the
 * camera onto it.
 */
package raldavik.de.cotrislauncher.ordermanagement.utils;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import raldavik.de.cotrislauncher.R;

public class OrderMapView extends AppCompatActivity implements OnMapReadyCallback{

    private MapView mapView;
    private double lat, lng;
    private GoogleMap gmap;

    /**
     * Key under which the MapView's own state is nested inside the Activity's saved-state Bundle.
     */
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Without usable Play services the content view is never set, so the Activity stays blank
        // behind the error dialog or toast.
        if(googleServicesAvailable()) {
            setContentView(R.layout.ordermanagement_activity_main);
            initMap();
        }
    }// function onCreate

    private void initMap(){
    }// function initMap

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Reuses a bundle already stored under the key, or creates one and attaches it first, so
        // what the MapView writes below ends up inside outState.
        Bundle mapViewBundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY);
        if(mapViewBundle == null){
            mapViewBundle = new Bundle();
            outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle);
        }//if

        mapView.onSaveInstanceState(mapViewBundle);
    }//function onSaveInstanceState

    /**
     * Returns true only for ConnectionResult.SUCCESS. For any other status it shows the Play
     * services error dialog (request code 0) when the user can resolve the error, otherwise a long
     * toast, and then returns false.
     */
    public boolean googleServicesAvailable(){
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int isAvailable = apiAvailability.isGooglePlayServicesAvailable(this);
        if(isAvailable == ConnectionResult.SUCCESS) return true;
        else{
            if(apiAvailability.isUserResolvableError(isAvailable)){
                Dialog dialog = apiAvailability.getErrorDialog(this, isAvailable, 0);
                dialog.show();
            }//if
            else{
                Toast.makeText(this, "Karte konnte nicht initalisiert werden. Keine Verbindung zu google play services", Toast.LENGTH_LONG).show();
            }//else
        }//else

        return false;
    }//function googleServicesAvailable

    @Override
    protected void onResume(){
        super.onResume();
        mapView.onResume();
    }//function onResume

    @Override
    protected void onStart(){
        super.onStart();
        mapView.onStart();
    }//function onStart

    @Override
    protected void onStop(){
        super.onStop();
        mapView.onStop();
    }//function onStop

    @Override
    protected void onPause(){
        // Pause and destroy reach the MapView before super, while start, resume and low-memory
        // reach it after super, so the map is set up after the Activity and torn down before it.
        mapView.onPause();
        super.onPause();
    }//function onPause

    @Override
    protected void onDestroy(){
        mapView.onDestroy();
        super.onDestroy();
    }//function onDestroy

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        mapView.onLowMemory();
    }//function onLowMemory

    @Override
    public void onMapReady(GoogleMap googleMap){
        this.gmap = googleMap;
        // The minimum zoom preference of 20 stops the user from zooming out below that level.
        googleMap.setMinZoomPreference(20);
        setMarker();
    }//function onMapReady

    private void showPoint(){

        Intent i = getIntent();
        lat = i.getDoubleExtra("lat", 0);
        lng = i.getDoubleExtra("lng", 0);
        LatLng cp = new LatLng(lat, lng);

        if(cp.latitude == 0 && cp.longitude == 0) return;
        this.gmap.moveCamera(CameraUpdateFactory.newLatLng(cp));
    }//function showPoint

    private void setMarker(){

        Intent i = getIntent();
        // Missing extras default to 0, and the values are also kept in the lat and lng fields.
        lat = i.getDoubleExtra("lat", 0);
        lng = i.getDoubleExtra("lng", 0);
        LatLng cp = new LatLng(lat, lng);

        // A pair of 0, 0 is taken as no location and nothing is drawn, but only when both are
        // zero: lat 0 with lng 13.4 still gets a marker.
        if(cp.latitude == 0 && cp.longitude == 0) return;
        // The marker has an empty title and cannot be dragged.
        this.gmap.addMarker(new MarkerOptions()
                .position(cp)
                .title("")
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN))
                .draggable(false)
                .visible(true)
        );
        this.gmap.moveCamera(CameraUpdateFactory.newLatLng(cp));
    }//function setMarker
}
