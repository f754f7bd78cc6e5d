/*
 * Callback that receives a Base64 PNG of the entered text with its pixel size.
 */
package raldavik.de.cotrislauncher.util.pdfviewer;

public interface TextSaveListener {
    public void onTextSaveListener(String base64, int width, int height);
}
