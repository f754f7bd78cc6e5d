// Stand-in for iText 5 (com.itextpdf.text, AGPL, not used here): a thin facade handing each call on to
// OpenPDF (com.lowagie.text), which writes and reads the PDF.
package com.itextpdf.text;

import com.lowagie.text.Rectangle;

/** OpenPDF's Document (open, newPage, close, getPageSize, margins), plus add(Image) of the facade. */
public class Document extends com.lowagie.text.Document {

    public Document(Rectangle pageSize, float marginLeft, float marginRight, float marginTop, float marginBottom) {
        super(pageSize, marginLeft, marginRight, marginTop, marginBottom);
    }

    public boolean add(Image image) throws DocumentException {
        try {
            return super.add(image.image);
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
    }
}
