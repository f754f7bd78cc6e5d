/*
 * Callback contract for an object that can reload its forms on request.
 */
package raldavik.de.cotrislauncher.multibox.util;

public interface DataLoader {

    void reloadForms();
}
