/*
 * Receives which button was clicked plus the checkbox's checked state.
 */
package raldavik.de.cotrislauncher.util.materialdialog;

public interface MaterialDialogInterfaceCheckBox {
    void onCheckBoxChoiceMade(boolean bPossitive, boolean bChecked);
}
