/*
 * Pairs a display title with one of six input-method tags; the no-argument constructor leaves both
 * fields null.
 */
package raldavik.de.cotrislauncher.container.util.model;

public class ContainerButton {

    public enum BUTTON_TAG {
        NFC,QR_CODE, BARCODE, OCR, TEXT, VOICE
    }

    public  String title;
    public BUTTON_TAG button_tag;

    public ContainerButton() {}

    public ContainerButton(String name, BUTTON_TAG tag) {
        this.title = name;
        this.button_tag = tag;
    }
}
