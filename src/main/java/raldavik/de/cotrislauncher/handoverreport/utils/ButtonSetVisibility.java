/*
 * Callback that answers whether buttons of a given category should be visible.
 */
package raldavik.de.cotrislauncher.handoverreport.utils;

public interface ButtonSetVisibility {
    public boolean getButtonVisibilityHandler(String category);
}
