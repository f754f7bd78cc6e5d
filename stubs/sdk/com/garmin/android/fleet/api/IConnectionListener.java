// Stand-in for the Garmin fleet API (com.garmin.android.fleet.api, on Garmin fleet devices only), which no registry serves:
// told when a provider's service connects or disconnects.
package com.garmin.android.fleet.api;

public interface IConnectionListener<T> {
    void onServiceConnected(T provider);

    void onServiceDisconnected(T provider);
}
