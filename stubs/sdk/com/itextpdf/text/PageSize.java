// Stand-in for iText 5 (com.itextpdf.text, AGPL, not used here): a thin facade handing each call on to
// OpenPDF (com.lowagie.text), which writes and reads the PDF.
package com.itextpdf.text;

import com.lowagie.text.Rectangle;

public final class PageSize {
    public static final Rectangle A4 = com.lowagie.text.PageSize.A4;

    private PageSize() {
    }
}
