// Stand-in for iText 5 (com.itextpdf.text, AGPL, not used here): a thin facade handing each call on to
// OpenPDF (com.lowagie.text), which writes and reads the PDF.
package com.itextpdf.text.pdf;

import java.io.IOException;

public class PdfReader {
    private final com.lowagie.text.pdf.PdfReader reader;

    /** Opens and parses the PDF file; a file that is no PDF throws IOException. */
    public PdfReader(String filename) throws IOException {
        reader = new com.lowagie.text.pdf.PdfReader(filename);
    }

    /** Hands on the OpenPDF reader (for the text extractor of this facade). */
    public com.lowagie.text.pdf.PdfReader getReader() {
        return reader;
    }

    /** Releases the opened file. */
    public void close() {
        reader.close();
    }
}
