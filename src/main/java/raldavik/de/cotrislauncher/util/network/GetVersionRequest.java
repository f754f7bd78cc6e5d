package raldavik.de.cotrislauncher.util.network;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * With this class get requests are possible to get version data
 */
public class GetVersionRequest extends AsyncTask<String, Void, Void> {

    /**
     * Calls this method after a complete request to pass the answer of the server to this
     * class.
     */
    public interface GetVersionResult {
        /**
         * Is called after the request was complete.
         * Determines if the background task was successful of was not.
         * If not successful it is not possible to get a proper response from server.
         *
         * @param success flag which indicates if the download was successful
         */
        void onResult(boolean success, String response);
    }

    public GetVersionResult resultListener;


    /**
     * Downloads a string from passed string url.
     * Calls onResult on passed listener after downloading process.
     *
     * @param strings the url to the json string file
     * @return null
     */
    @Override
    protected Void doInBackground(String... strings) {

        HttpURLConnection urlConnection = null;
        URL url = null;
        try {

            url = new URL(strings[0]);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);

            urlConnection.connect();

            // if no response from server...
            if (urlConnection.getResponseCode() != 200) {
				resultListener.onResult(false, null);
				return null;
            }

            InputStream inputStream;
            inputStream = urlConnection.getInputStream();

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[4096];
            while ((nRead = inputStream.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }
            inputStream.close();
            buffer.flush();
            buffer.close();

            resultListener.onResult(true, buffer.toString());
        } catch (IOException e) {
            resultListener.onResult(false, null);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }
}
