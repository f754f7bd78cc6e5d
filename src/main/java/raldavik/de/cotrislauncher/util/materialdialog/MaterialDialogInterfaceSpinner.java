/*
 * Receives which button was clicked and the selected spinner item's text.
 */
package raldavik.de.cotrislauncher.util.materialdialog;

public interface MaterialDialogInterfaceSpinner {
    void onItemSelected(boolean bPossitive, String item);
}
