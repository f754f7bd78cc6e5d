package raldavik.de.cotrislauncher.deliverynotebasic.utils;

/**
 * Undo of the last mark on a page, called by the back button of the edit screen.
 */
public interface BackButtonInterface {
    void performBackPressed();
}
