/*
 * Links a DigitalDocumentFormElement to an ImageView and optionally a Bitmap; the constructor sets
 * only the first two, so sketchBitmap stays null until setSketchBitmap is called.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class DigitalDocumentSketchElement {

    public DigitalDocumentFormElement formElement;
    public ImageView sketchImageView;
    public Bitmap sketchBitmap;

    public DigitalDocumentSketchElement(DigitalDocumentFormElement form, ImageView img)
    {
        this.formElement = form;
        this.sketchImageView = img;
    }

    public void setSketchBitmap(Bitmap bmp)
    {
        this.sketchBitmap = bmp;
    }

}
