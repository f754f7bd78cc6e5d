// Stand-in for the NavApp client library (com.obsatro.navapp, the device navigation app), which no registry serves:
// an error reported by the navigation app.
package com.obsatro.navapp;

public class NavAppError {
    private final String message;

    public NavAppError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "NavAppError: " + message;
    }
}
