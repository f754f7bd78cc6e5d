/*
 * Opens PDFViewerActivity on a real one-page PDF through a FileProvider content URI, as the file
 * explorer does. It then stands in for PdfRenderer by adding one page bitmap and calling
 * prepareForm. The tests send the document to file-explorer/send-pdf-document and see a failed
 * send reported by toast. They also check that VIEW mode hides the editing and send buttons, and
 * that back removes a placed item from the page.
 */
package raldavik.de.cotrislauncher.util.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.core.content.FileProvider;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import backend.StandInServer;
import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;

public class PDFViewerTest extends LauncherTestBase {

    /**
     * The viewer opened as its callers (file explorer, order files) open it: a FileProvider content URI. PdfRenderer
     * has no native back end under Robolectric, so the test checks that the viewer got the file's descriptor, then
     * hands it the page the renderer would have drawn and sends the document.
     */
    @Test
    public void opensTheCallersContentUriAndSendsThePages() throws Exception {
        PDFViewerActivity viewer = openWithOnePage("");
        // the render thread ended (PdfRenderer fails here) with the file's descriptor opened
        assertNotNull(ReflectionHelpers.getField(viewer, "parcelFileDescriptor"));
        // The page count reads 1 because openWithOnePage added exactly one bitmap before
        // prepareForm.
        assertEquals("1", text(viewer, R.id.tv_numberOfPages));
        // fab_menu is clicked before fab_send, the order a user takes to reach the send button.
        viewer.findViewById(R.id.fab_menu).performClick();
        viewer.findViewById(R.id.fab_send).performClick();
        waitFor(() -> !server.received("send-pdf-document").isEmpty());
        StandInServer.Request sent = server.received("send-pdf-document").get(0);
        assertEquals("file-explorer/send-pdf-document", sent.path);
        JSONObject data = sent.data();
        assertEquals("lieferschein.pdf", data.getString("name"));
        // One image per page: the single added bitmap gives one entry.
        assertEquals(1, data.getJSONArray("images").length());
        waitFor(viewer::isFinishing);
    }

    @Test
    public void aSendThatFailsIsReportedAsNotSent() throws Exception {
        PDFViewerActivity viewer = openWithOnePage("");
        // the backend can't be reached
        ReflectionHelpers.setField(Configuration.getInstance().networkApi, "serverUrl", "http://127.0.0.1:1/api/");
        viewer.findViewById(R.id.fab_menu).performClick();
        viewer.findViewById(R.id.fab_send).performClick();
        // waitLong, not waitFor, leaves time for the failed connection to come back before the
        // toast appears.
        waitLong(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(viewer.getString(R.string.digital_document_sending_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewModeShowsThePagesWithoutEditingOrSending() throws Exception {
        PDFViewerActivity viewer = openWithOnePage("VIEW");
        // VIEW mode hides both the add button and the menu that holds send, so nothing can be
        // placed or sent.
        assertEquals(View.GONE, viewer.findViewById(R.id.fab_add).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.fab_menu).getVisibility());
    }

    @Test
    public void backFromAPlacedItemTakesItOffThePageAndFreesThePage() throws Exception {
        PDFViewerActivity viewer = openWithOnePage("");
        viewer.findViewById(R.id.fab_add).performClick();
        // fab_add then fab_check places a check item on the page, which also brings up the zoom
        // hint dialog.
        viewer.findViewById(R.id.fab_check).performClick();
        // the zoom hint
        ShadowDialog.getLatestDialog().dismiss();
        View item = ReflectionHelpers.getField(viewer, "siv_spacer");
        assertNotNull(item.getParent());
        viewer.onBackPressed();
        assertNull(item.getParent());
        // mScrollEnabled and mScaleEnabled being true again show that back turns panning and
        // zooming of the page image back on.
        assertTrue(ReflectionHelpers.getField(viewer.findViewById(R.id.iv_background), "mScrollEnabled"));
        assertTrue(ReflectionHelpers.getField(viewer.findViewById(R.id.iv_background), "mScaleEnabled"));
    }

    /** Opens a one-page PDF as the file explorer does, with the page the renderer would have drawn. */
    private PDFViewerActivity openWithOnePage(String mode) throws Exception {
        loginAsDriver();
        File pdf = new File(Environment.getExternalStorageDirectory(), "Documents/RALDAVIK/Auftrag/lieferschein.pdf");
        pdf.getParentFile().mkdirs();
        Document document = new Document();
        // The lowagie PdfWriter writes a real one-paragraph PDF, so the viewer opens an actual
        // file descriptor.
        PdfWriter.getInstance(document, new FileOutputStream(pdf));
        document.open();
        document.add(new Paragraph("Lieferschein 4711"));
        document.close();
        // The authority must match the one the app's FileProvider is registered under, or
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", pdf);
        Intent intent = new Intent(app, PDFViewerActivity.class).putExtra("URI", uri.toString())
                .putExtra("NAME", pdf.getName()).putExtra("MODE", mode);
        PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, intent).setup().get();
        // failed turns true once the render thread gives up, which it does here because
        // PdfRenderer has no back end under Robolectric. Only then is the bitmap list filled by
        // hand.
        waitFor(() -> (Boolean) ReflectionHelpers.getField(viewer, "failed"));
        List<Bitmap> pages = ReflectionHelpers.getField(viewer, "bitmaps");
        viewer.runOnUiThread(() -> {
            // 595 × 842 is an A4 page in PDF points. The page and prepareForm are posted to the UI
            // thread, where the activity's views live, and idle() then runs that posted work.
            pages.add(Bitmap.createBitmap(595, 842, Bitmap.Config.ARGB_8888));
            ReflectionHelpers.callInstanceMethod(viewer, "prepareForm");
        });
        idle();
        return viewer;
    }
}
