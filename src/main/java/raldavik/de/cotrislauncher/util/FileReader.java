/*
 * Writes a text file into the Configuration.LOCALHOMEFOLDER folder inside the shared Documents
 * directory, creating that folder first when it does not exist.
 */
package raldavik.de.cotrislauncher.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes text files into the app folder under the public Documents folder (read there by the updater).
 */
public class FileReader {

    private static final String TAG = "FileReader";

    private final Context context;

    public FileReader(Context context) {
        this.context = context;
    }

    /**
     * Replaces fileName in that folder with content.
     */
    public void writeToFilePublic(String content, String fileName) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), Configuration.LOCALHOMEFOLDER);
        // Stops with an error log when the folder is missing and cannot be created, so nothing is
        // written.
        if (!dir.exists() && !dir.mkdirs()) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "cannot create " + dir.getAbsolutePath());
            return;
        }
        File file = new File(dir, fileName);
        // The append flag false truncates an existing file; the writer encodes UTF-8 and
        // try-with-resources closes it, which flushes the text.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8)) {
            // A null content yields an empty file.
            writer.write(content == null ? "" : content);
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "written " + file.getAbsolutePath());
        } catch (IOException e) {
            // IO failures are only logged; the caller gets no signal.
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }
}
