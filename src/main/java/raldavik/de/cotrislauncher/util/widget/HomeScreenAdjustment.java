/*
 * Turns the widget configuration on or off by writing the bundled raw resource to widgets.json at
 * the root of external storage, or by deleting that file. Both paths resolve the same file
 * location.
 */
package raldavik.de.cotrislauncher.util.widget;

import android.content.Context;
import android.os.Environment;

import com.splunk.mint.Mint;

import raldavik.de.cotrislauncher.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Widget settings are stored in widgets.json on external storage
 * If switched on this class will write the RALDAVIK widget file there
 * If disabled the file is deleted
 */
public class HomeScreenAdjustment {

    public static void toggleWidget(Context ctx, boolean enabled) {
        if (enabled) {
            loadWidget(ctx);
        } else {
            loadDefault();
        }
    }

    private static void loadWidget(Context ctx) {
        File externalStorage = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        File gNowConfig = new File(externalStorage, "widgets.json");

        // Both streams are closed by try-with-resources. On an IOException the error is only
        // reported to Mint, and a partly written file may be left behind.
        try (BufferedInputStream in = new BufferedInputStream(ctx.getResources().openRawResource(R.raw.widgetsop));
             BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(gNowConfig))) {

            int c = -1;
            while ((c = in.read()) != -1) {
                // The value is copied one byte at a time. write(int) keeps only the low 8 bits, so
                // the char cast does not change the bytes.
                out.write((char) c);
            }
        } catch (IOException e) {
            Mint.logException(e);
        }
    }

    private static void loadDefault() {
        File externalStorage = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        File gNowConfig = new File(externalStorage, "widgets.json");

        // The result of delete is ignored, so a missing file and a failed delete look the same to
        // the caller.
        gNowConfig.delete();
    }
}
