/*
 * Receives which button was clicked and the text field's current content.
 */
package raldavik.de.cotrislauncher.util.materialdialog;

public interface MaterialDialogInterfaceText {
    void getText(boolean bPossitive, String sText);
}
