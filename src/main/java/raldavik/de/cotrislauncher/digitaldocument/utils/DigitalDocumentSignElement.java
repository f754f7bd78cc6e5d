/*
 * Links a DigitalDocumentFormElement to the ImageView named sign; the constructor stores both
 * references without checking them.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

import android.widget.ImageView;

public class DigitalDocumentSignElement {

    public DigitalDocumentFormElement formElement;
    public ImageView sign;

    public DigitalDocumentSignElement(DigitalDocumentFormElement form, ImageView img)
    {
        this.formElement = form;
        this.sign = img;
    }

}
