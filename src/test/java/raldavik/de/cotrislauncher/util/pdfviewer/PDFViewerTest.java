package raldavik.de.cotrislauncher.util.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.util.Configuration;

public class PDFViewerTest extends LauncherTestBase {

    @Test
    public void opensTheContentUriItsCallersPass() throws Exception {
        loginAsDriver();
        File pdf = new File(Environment.getExternalStorageDirectory(), "Documents/RALDAVIK/Auftrag/lieferschein.pdf");
        pdf.getParentFile().mkdirs();
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(pdf));
        document.open();
        document.add(new Paragraph("Lieferschein 4711"));
        document.close();
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", pdf);
        System.out.println("URI " + uri);
        Intent intent = new Intent(app, PDFViewerActivity.class).putExtra("URI", uri.toString())
                .putExtra("NAME", pdf.getName()).putExtra("MODE", "");
        PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, intent).setup().get();
        for (int i = 0; i < 30; i++) { idleFor(100); Thread.sleep(50); }
        System.out.println("failed=" + org.robolectric.util.ReflectionHelpers.getField(viewer, "failed")
            + " renderer=" + org.robolectric.util.ReflectionHelpers.getField(viewer, "pdfRenderer")
            + " pfd=" + org.robolectric.util.ReflectionHelpers.getField(viewer, "parcelFileDescriptor")
            + " bitmaps=" + org.robolectric.util.ReflectionHelpers.getField(viewer, "bitmaps"));
    }
}
