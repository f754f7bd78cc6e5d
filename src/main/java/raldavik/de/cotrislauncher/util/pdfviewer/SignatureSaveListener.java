/*
 * Callback that receives a Base64 PNG of the signature with its pixel size.
 */
package raldavik.de.cotrislauncher.util.pdfviewer;

public interface SignatureSaveListener {
    public void onSignatureSave(String base64, int width, int height);
}
