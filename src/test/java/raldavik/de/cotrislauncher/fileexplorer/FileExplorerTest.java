package raldavik.de.cotrislauncher.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.GridView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.fileexplorer.utils.FileExplorerConfiguration;
import raldavik.de.cotrislauncher.fileexplorer.utils.model.FileExplorerViewObject;
import raldavik.de.cotrislauncher.util.Configuration;

public class FileExplorerTest extends LauncherTestBase {
    private FtpTestServer ftp;

    @Before
    public void ftpServer() throws Exception {
        ftp = new FtpTestServer(access().getJSONObject("login"));
    }

    @After
    public void stopFtp() {
        ftp.stop();
    }

    /** The driver's account's FTP access in the backend's state. */
    private JSONObject access() throws Exception {
        return ((JSONObject) server.data("fileexplorer-ftp")).getJSONObject("spedition");
    }

    private static FileExplorerConfiguration config() {
        return (FileExplorerConfiguration) Configuration.getInstance().getConfig(FileExplorerConfiguration.APP_NAME);
    }

    private static File local(String path) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "RALDAVIK/" + path);
    }

    private static String names(GridView grid) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.append(i == 0 ? "" : ",").append(((FileExplorerViewObject) grid.getAdapter().getItem(i)).name);
        }
        return names.toString();
    }

    @Test
    public void backgroundSyncMirrorsTheAllowedFtpFolders() throws Exception {
        ftp.put("home/export/Touren/Woche1/plan.txt", "Montag: Hamburg");
        ftp.put("home/export/Touren/info.txt", "Info");
        ftp.put("home/export/Privat/notiz.txt", "nicht freigegeben");
        MainActivity explorer = openTile(FileExplorerConfiguration.APP_NAME, MainActivity.class);
        waitFor(() -> local("home/export/Touren/Woche1/plan.txt").exists() && config().fileExplorerFolders != null);
        GridView grid = explorer.findViewById(R.id.feamGridViewFileExplorer);
        waitFor(() -> names(grid).equals("Touren"));
        assertEquals("Montag: Hamburg", new String(Files.readAllBytes(local("home/export/Touren/Woche1/plan.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(local("home/export/Privat").exists());
    }
}
