/*
 * Receives true when accept's frame is clicked, false for cancel.
 */
package raldavik.de.cotrislauncher.util.materialdialog;

@SuppressWarnings("EmptyMethod")
public interface MaterialDialogInterface {
    void onChoiceMade(boolean bPossitive);
}
