package raldavik.de.cotrislauncher.multibox.forms.elements;

/**
 * Receives the text of a barcode box after a camera scan fills it.
 */
public interface BarcodeListener {
	/**
	 * Call this method in order to make the result of the scan available
	 * to the implementing class
	 * @param result The result of the barcode scan
	 */
	void processBarcodeResult(String result);
}
