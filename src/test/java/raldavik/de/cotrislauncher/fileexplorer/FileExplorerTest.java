/*
 * Robolectric tests of the launcher's file explorer, covering browsing, filtering, the view
 * choice, opening files, deletion and the FTP background sync. Each test gets its own test FTP
 * server, built from the login in the backend's state before any test changes that state. Local
 * tests drop that login so that only files written under the public Documents folder's RALDAVIK
 * directory are shown. Sync tests put files on the server and wait until the app mirrors them. The
 * teardown first waits for any running download, then stops the server.
 */
package raldavik.de.cotrislauncher.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.fileexplorer.utils.FTPDownloadService;
import raldavik.de.cotrislauncher.fileexplorer.utils.FileExplorerConfiguration;
import raldavik.de.cotrislauncher.fileexplorer.utils.model.FileExplorerViewObject;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.NotificationActivity;
import raldavik.de.cotrislauncher.util.pdfviewer.PDFViewerActivity;

public class FileExplorerTest extends LauncherTestBase {
    /**
     * Test FTP server for the current test; files put on it under home/export appear locally under
     * the same relative path once synced.
     */
    private FtpTestServer ftp;

    @Before
    public void ftpServer() throws Exception {
        // Runs before each test body, so the server is built from the login even in tests that
        // remove that login afterwards.
        ftp = new FtpTestServer(access().getJSONObject("login"));
    }

    /** Lets a download that is still running end inside this test, then stops the FTP server. */
    @After
    public void stopFtp() throws Exception {
        // config() is null when a test never got its configuration registered; the reader is read
        // by reflection, and get throws after 20 seconds, failing the teardown, if the download
        // never ends.
        AsyncTask<?, ?, ?> reader = config() == null ? null : ReflectionHelpers.getField(config(), "ftpReader");
        if (reader != null) reader.get(20, TimeUnit.SECONDS);
        // Lets the main thread handle what the finished task posted before the server it talked to
        // goes away.
        idle();
        ftp.stop();
    }

    /** The local tests: the account has no FTP access, so the background sync stays out of them. */
    private void noFtp() throws Exception {
        // Changes the backend's state, so a later login hands the account no FTP credentials and
        // no sync starts.
        access().remove("login");
    }

    /** The driver's account's FTP access in the backend's state. */
    private JSONObject access() throws Exception {
        // The returned object is the live backend state, so edits such as removing or restoring
        // "login" change the backend's next answers.
        return ((JSONObject) server.data("fileexplorer-ftp")).getJSONObject("spedition");
    }

    private static FileExplorerConfiguration config() {
        return (FileExplorerConfiguration) Configuration.getInstance().getConfig(FileExplorerConfiguration.APP_NAME);
    }

    /**
     * Every local path is relative to Documents/RALDAVIK; local("") is that root itself, which the
     * delete test checks.
     */
    private static File local(String path) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "RALDAVIK/" + path);
    }

    private static File write(String path, String text) throws Exception {
        File file = local(path);
        // Creates the missing folders first, because Files.write fails when the parent does not
        // exist; an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Logs in, waits until the backend's folder rights have arrived and opens the file explorer's tile. */
    private MainActivity openExplorer() {
        raldavik.de.cotrislauncher.MainActivity main = home().get();
        // Until the folder rights have arrived, the explorer would have no allowed folders to
        // show.
        waitFor(() -> !config().directories.isEmpty());
        tile(main, FileExplorerConfiguration.APP_NAME).container.performClick();
        return follow(MainActivity.class);
    }

    /**
     * Reads the grid's adapter, not its views, so names are in adapter order even when the grid is
     * hidden in list mode.
     */
    private static List<String> names(MainActivity explorer) {
        GridView grid = explorer.findViewById(R.id.feamGridViewFileExplorer);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((FileExplorerViewObject) grid.getAdapter().getItem(i)).name);
        }
        return names;
    }

    private static void tap(MainActivity explorer, int position) {
        ((GridView) explorer.findViewById(R.id.feamGridViewFileExplorer)).performItemClick(null, position, position);
    }

    /**
     * Sorts in place and returns the same list, for results whose order the test does not fix.
     */
    private static List<String> sorted(List<String> names) {
        Collections.sort(names);
        return names;
    }

    /** The text of the next message the app shows (NotificationActivity). */
    private String message() {
        return nextStarted(NotificationActivity.class).getStringExtra("message");
    }

    @Test
    public void browsesTheAllowedFoldersAndOpensAFile() throws Exception {
        noFtp();
        File plan = write("Touren/Woche1/plan.txt", "Montag: Hamburg");
        write("Touren/liste.doc", "Liste");
        write("Privat/notiz.txt", "nicht freigegeben");
        MainActivity explorer = openExplorer();
        // Privat holds files but is not an allowed folder, so only Touren shows at the top level.
        assertEquals(Arrays.asList("Touren"), names(explorer));
        // Without the account setting used in deleteButtonRemovesAllLocalFiles, the delete button
        // stays hidden.
        assertEquals(View.INVISIBLE, explorer.findViewById(R.id.feamDeleteImage).getVisibility());

        tap(explorer, 0);
        assertEquals(Arrays.asList("Woche1", "liste.doc"), names(explorer));
        assertEquals("/Touren", text(explorer, R.id.feamTextViewAbsolutePath));
        tap(explorer, 0);
        assertEquals(Arrays.asList("plan.txt"), names(explorer));
        tap(explorer, 0);
        // A .txt file goes to an outside app as ACTION_VIEW with a FileProvider URI and a MIME
        // type taken from its extension.
        Intent view = shadowOf(explorer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", plan), view.getData());

        explorer.findViewById(R.id.feamImageBack).performClick();
        assertEquals(Arrays.asList("Woche1", "liste.doc"), names(explorer));
        explorer.findViewById(R.id.feamImageBack).performClick();
        assertEquals(Arrays.asList("Touren"), names(explorer));
        // The third back press at the top level closes the explorer instead of navigating.
        explorer.findViewById(R.id.feamImageBack).performClick();
        assertTrue(explorer.isFinishing());
    }

    @Test
    public void filterFindsFilesByNameInTheWholeTree() throws Exception {
        noFtp();
        write("Touren/Woche1/plan.txt", "1");
        write("Touren/Woche2/Plan-B.txt", "2");
        write("Touren/liste.doc", "3");
        MainActivity explorer = openExplorer();
        // The first tap on search only shows the filter box; the tap after typing applies it.
        explorer.findViewById(R.id.feamImageSearch).performClick();
        assertEquals(View.VISIBLE, explorer.findViewById(R.id.feamFilterBox).getVisibility());
        type(explorer, R.id.feamFilterBox, "plan");
        explorer.findViewById(R.id.feamImageSearch).performClick();
        // The filter matches without regard to case and searches every subfolder, so "plan" finds
        // both files in different weeks.
        assertEquals(Arrays.asList("Plan-B.txt", "plan.txt"), sorted(names(explorer)));
        assertEquals("2 " + explorer.getString(R.string.filter_files) + " " + explorer.getString(R.string.filter_found),
                text(explorer, R.id.feamTextViewAbsolutePath));

        // back clears the filter first and shows the top level again
        explorer.findViewById(R.id.feamImageBack).performClick();
        assertEquals(Arrays.asList("Touren"), names(explorer));
        assertFalse(explorer.isFinishing());
    }

    @Test
    public void chosenListViewIsKeptForTheNextVisit() throws Exception {
        noFtp();
        write("Touren/plan.txt", "1");
        MainActivity explorer = openExplorer();
        assertEquals(View.VISIBLE, explorer.findViewById(R.id.feamLayoutGridView).getVisibility());
        explorer.findViewById(R.id.feamSelectViewImage).performClick();
        assertEquals(View.GONE, explorer.findViewById(R.id.feamLayoutGridView).getVisibility());
        assertEquals(View.VISIBLE, explorer.findViewById(R.id.feamLayoutListView).getVisibility());

        // A fresh activity instance reads the kept choice, so the list view shows, listing the
        // single top-level folder.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.feamLayoutListView).getVisibility());
        assertEquals(1, ((ListView) again.findViewById(R.id.feamListViewFileExplorer)).getAdapter().getCount());
    }

    @Test
    public void pdfIsCheckedThenShownInTheAppsViewer() throws Exception {
        noFtp();
        // With the SDK's device mode set, the PDF goes to the app's own viewer, as asserted below.
        ProConnectSdk.setDeviceMode(app, true);
        File pdf = local("Touren/lieferschein.pdf");
        pdf.getParentFile().mkdirs();
        // Writes a real one-page PDF with OpenPDF so the app's check accepts it.
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(pdf));
        document.open();
        document.add(new Paragraph("Lieferschein 4711"));
        document.close();
        MainActivity explorer = openExplorer();
        // The first tap enters Touren, the second opens the only file in it.
        tap(explorer, 0);
        tap(explorer, 0);
        Intent viewer = nextStarted(PDFViewerActivity.class);
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", pdf).toString(), viewer.getStringExtra("URI"));
        assertEquals("lieferschein.pdf", viewer.getStringExtra("NAME"));
    }

    @Test
    public void corruptPdfIsOfferedForDeletion() throws Exception {
        noFtp();
        ProConnectSdk.setDeviceMode(app, true);
        // Plain text with a .pdf name, so the app's PDF check fails on it.
        File pdf = write("Touren/kaputt.pdf", "kein PDF");
        MainActivity explorer = openExplorer();
        tap(explorer, 0);
        tap(explorer, 0);
        // The check ends on its own schedule, so the test waits until a dialog with a message view
        // exists.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.material_dialog_message) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(explorer.getString(R.string.corrupt_file_text_del),
                ((TextView) dialog.findViewById(R.id.material_dialog_message)).getText().toString());
        dialog.findViewById(R.id.material_dialog_fl_accept).performClick();
        assertFalse(pdf.exists());
        // The success text's "%1" placeholder carries the file name.
        assertEquals(explorer.getString(R.string.del_file_success).replace("%1", "kaputt.pdf"), message());
        // the deleted file stays listed but is not opened again
        tap(explorer, 0);
        assertEquals(explorer.getString(R.string.file_was_deleted), message());
    }

    @Test
    public void deleteButtonRemovesAllLocalFiles() throws Exception {
        noFtp();
        // This account setting makes the delete button visible.
        accountConfig("file_explorer_delete_files", "1");
        write("Touren/plan.txt", "1");
        MainActivity explorer = openExplorer();
        assertEquals(View.VISIBLE, explorer.findViewById(R.id.feamDeleteImage).getVisibility());
        explorer.findViewById(R.id.feamDeleteImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.material_dialog_fl_accept).performClick();
        // The whole RALDAVIK root is gone, not just the listed file.
        assertFalse(local("").exists());
        assertTrue(names(explorer).isEmpty());
    }

    @Test
    public void backgroundSyncMirrorsTheAllowedFtpFolders() throws Exception {
        ftp.put("home/export/Touren/Woche1/plan.txt", "Montag: Hamburg");
        ftp.put("home/export/Touren/info.txt", "Info");
        ftp.put("home/export/Privat/notiz.txt", "nicht freigegeben");
        MainActivity explorer = openExplorer();
        // Waits for both the folder list from the backend and the time stamp that a finished sync
        // sets.
        waitFor(() -> config().fileExplorerFolders != null && !config().lastSynchronization.isEmpty());
        assertEquals("Montag: Hamburg", read(local("home/export/Touren/Woche1/plan.txt")));
        // Privat is on the server but not allowed, so it is never downloaded.
        assertFalse(local("home/export/Privat").exists());
        // The grid refreshes only after the sync, so the test waits for it rather than asserting
        // at once.
        waitFor(() -> names(explorer).equals(Arrays.asList("Touren")));
        assertEquals(explorer.getString(R.string.ftp_data_loaded).replace("%1", config().lastSynchronization),
                text(explorer, R.id.feamTextViewDownloadState));
    }

    @Test
    public void actualizeLoadsNewFilesAndSaysWhenALoadIsRunning() throws Exception {
        ftp.put("home/export/Touren/plan.txt", "alt");
        MainActivity explorer = openExplorer();
        waitFor(() -> local("home/export/Touren/plan.txt").exists());
        // Waits until the first sync has finished, so the next tap starts a new load.
        waitFor(() -> !config().lastSynchronization.isEmpty());
        ftp.put("home/export/Touren/neu.txt", "neu");
        explorer.findViewById(R.id.feamActualizeImage).performClick();
        // Advances the clock a second so the load started by the tap is running when the second
        // tap comes.
        idleFor(1000);
        // the download started above is still running
        explorer.findViewById(R.id.feamActualizeImage).performClick();
        assertEquals(explorer.getString(R.string.data_currently_loading), message());
        // Three bytes is the length of "neu", so the new file has been fully written.
        waitFor(() -> local("home/export/Touren/neu.txt").length() == 3);
    }

    @Test
    public void actualizeWithoutNetworkSaysSo() throws Exception {
        MainActivity explorer = openExplorer();
        // Fakes a disconnected Wi-Fi as both the active network and the Wi-Fi entry; the type name
        // is set by reflection because the shadow's factory leaves it empty.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(off, "mTypeName", "WIFI");
        shadowOf(connectivity).setActiveNetworkInfo(off);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, off);
        explorer.findViewById(R.id.feamActualizeImage).performClick();
        assertEquals(explorer.getString(R.string.no_internet_title), message());
        // The download service still shows its foreground notification with the loading title,
        // even though no network was found.
        FTPDownloadService service = ReflectionHelpers.getField(config(), "ftpDownloadService");
        assertEquals(explorer.getString(R.string.load_ftp_data_title),
                shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
    }

    @Test
    public void refusedFtpLoginIsAskedForAgainAfterFiveMinutes() throws Exception {
        // Keeps the login so it can be restored after the refused attempts.
        JSONObject login = access().getJSONObject("login");
        access().remove("login");
        ftp.put("home/export/Touren/plan.txt", "1");
        home();
        waitFor(() -> !server.received("get-ftp-directories").isEmpty());
        // Counts login requests so far, so a later retry shows up as a larger count.
        int asked = server.received("get-ftp-login").size();
        idleFor(60 * 1000);
        // A minute later nothing has been downloaded, since no new login has been asked for yet.
        assertFalse(local("home/export").exists());
        access().put("login", login);
        // Together with the minute above, five minutes pass, after which the app asks again, now
        // gets the login and syncs.
        idleFor(4 * 60 * 1000);
        waitFor(() -> local("home/export/Touren/plan.txt").exists());
        assertTrue(server.received("get-ftp-login").size() > asked);
    }

    @Test
    public void removeModeDeletesLocalFilesNoLongerOnTheServer() throws Exception {
        // Mode "2" in the login makes the sync also delete local files that are missing on the
        // server.
        access().getJSONObject("login").put("ftp_files", "2");
        // Written before login, so the first sync finds it locally but not on the server and
        // removes it.
        File stale = write("home/export/Touren/alt.txt", "alt");
        ftp.put("home/export/Touren/plan.txt", "neu");
        home();
        waitFor(() -> local("home/export/Touren/plan.txt").exists());
        assertFalse(stale.exists());
    }
}
