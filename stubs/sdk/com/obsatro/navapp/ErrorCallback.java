// Stand-in for the NavApp client library (com.obsatro.navapp, the device navigation app), which no registry serves:
// callback for errors of the connection to the navigation app.
package com.obsatro.navapp;

public interface ErrorCallback {
    void onError(NavAppError error);
}
