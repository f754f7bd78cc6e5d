/*
 * Downloads the file at the URL given as the first task parameter into "version.apk" under
 * savePath on a background thread, reporting percentage progress and then a single result with a
 * success flag and the saved path. savePath and resultListener must be set before the task is
 * executed, while progressListener may stay null. Any exception during the download is caught and
 * reported as failure with a null path.
 */
package raldavik.de.cotrislauncher.util.network;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class UpdateOperation extends AsyncTask<String, Void, Void>
{
    public interface UpdateAppResult {
        void onResult(boolean success, String path);
    }

    public interface UpdateAppProgress {
        void onResult(int progress);
    }

    public UpdateOperation() {

    }

    public String savePath;

    public UpdateAppResult       resultListener;
    public UpdateAppProgress     progressListener;

    @Override
    protected Void doInBackground(String ... params)
    {
        // downloads the apk at the given url into savePath
        try
        {
            File path = new File(savePath, "");

            // A missing directory that cannot be created ends the task with a failure result
            // before any network access.
            if(!path.exists() && !path.mkdirs()){
                resultListener.onResult(false, null);
                return null;
            }

            File file = new File(savePath, "version.apk");

            if(file.exists()){
                file.delete();
            }

            URL url = new URL(params[0]);

            URLConnection connection = url.openConnection();

            connection.connect();

            // This is -1 when the server sends no length, which turns off progress reporting
            // below.
            int fileLength = connection.getContentLength();

            try (InputStream input = new BufferedInputStream(url.openStream());
                 OutputStream output = new FileOutputStream(file)) {
                byte data[] = new byte[1024];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    total += count;

                    // progress is only known when the server sent a content length
                    if(progressListener != null && fileLength > 0) {
                        // For example, 512 of 2048 bytes gives 512 * 100 / 2048 = 25; total is a
                        // long, so the multiplication cannot overflow on large files.
                        progressListener.onResult((int) (total * 100 / fileLength));
                    }

                    output.write(data, 0, count);
                }

                output.flush();
            }

            // Both listeners are called on the background thread, not on the UI thread.
            resultListener.onResult(true, file.getPath());
        }
        catch (Exception e){
            resultListener.onResult(false, null);
        }

        return null;
    }
}
