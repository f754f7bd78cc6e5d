// Stand-in for iText 5 (com.itextpdf.text, AGPL, not used here): a thin facade handing each call on to
// OpenPDF (com.lowagie.text), which writes and reads the PDF.
package com.itextpdf.text;

/** Checked, as in iText 5; OpenPDF's unchecked DocumentException is turned into this one. */
public class DocumentException extends Exception {
    public DocumentException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
