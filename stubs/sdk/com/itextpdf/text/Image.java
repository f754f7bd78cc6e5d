// Stand-in for iText 5 (com.itextpdf.text, AGPL, not used here): a thin facade handing each call on to
// OpenPDF (com.lowagie.text), which writes and reads the PDF.
package com.itextpdf.text;

import java.io.IOException;

public class Image {
    public static final int MIDDLE = com.lowagie.text.Image.MIDDLE;
    public static final int TEXTWRAP = com.lowagie.text.Image.TEXTWRAP;

    final com.lowagie.text.Image image;

    private Image(com.lowagie.text.Image image) {
        this.image = image;
    }

    /** Reads an image file (PNG, JPEG, ...). */
    public static Image getInstance(String filename) throws DocumentException, IOException {
        try {
            return new Image(com.lowagie.text.Image.getInstance(filename));
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
    }

    public float getWidth() {
        return image.getWidth();
    }

    public void scalePercent(float percent) {
        image.scalePercent(percent);
    }

    public void setAlignment(int alignment) {
        image.setAlignment(alignment);
    }

    public void setAbsolutePosition(float absoluteX, float absoluteY) {
        image.setAbsolutePosition(absoluteX, absoluteY);
    }

    public float getScaledWidth() {
        return image.getScaledWidth();
    }

    public float getScaledHeight() {
        return image.getScaledHeight();
    }
}
