/*
 * Receives which button was clicked, the selected spinner item and field text.
 */
package raldavik.de.cotrislauncher.util.materialdialog;

public interface MaterialDialogInterfaceSpinnerAndText {
    void getSpinnerAndText(boolean bPossitive, String item, String sText);
}
