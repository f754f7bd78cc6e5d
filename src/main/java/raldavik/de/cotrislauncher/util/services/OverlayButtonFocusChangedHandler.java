package raldavik.de.cotrislauncher.util.services;

/**
 * interface to inform the overlay button service that the focus changed;
 * the implemented function will then be executed
 */
public interface OverlayButtonFocusChangedHandler {
    /**
     * OverlayButtonService reacts to this by removing its overlay views and stopping its polling.
     */
    void onFocusChanged();
}
