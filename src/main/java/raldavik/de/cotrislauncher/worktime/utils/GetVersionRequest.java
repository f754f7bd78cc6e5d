/*
 * Fetches a URL with a GET request on a background thread and hands the response body text to a
 * listener. doInBackground reports every outcome it catches through resultListener from the worker
 * thread and returns nothing for onPostExecute.
 */
package raldavik.de.cotrislauncher.worktime.utils;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetVersionRequest extends AsyncTask<String, Void, Void> {

    /**
     * Must be set before execute. It receives false on a non-200 status or any IOException, and
     * true with the body otherwise.
     */
    public GetVersionResult resultListener;

    @Override
    protected Void doInBackground(String... strings) {
        String jsonResponse = null;
        HttpURLConnection httpConnection = null;
        try {
            // Only strings[0] is used as the URL; further arguments are ignored.
            URL url = new URL(strings[0]);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("GET");
            // Connect and read are each capped at 5000 ms; a timeout surfaces as an IOException
            // and so as a false result.
            httpConnection.setConnectTimeout(5000);
            httpConnection.setReadTimeout(5000);
            httpConnection.connect();

            int respCode = httpConnection.getResponseCode();
            if (respCode != HttpURLConnection.HTTP_OK) {
                // jsonResponse is still null here, so the listener gets false and null.
                resultListener.onResult(false, jsonResponse);
                return null;
            }

            InputStream inStream = httpConnection.getInputStream();
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            int bytesRead = -1;
            byte[] buffer = new byte[4096];

            // Copies the body in 4096-byte chunks until read returns -1 at end of stream.
            while ((bytesRead = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }

            outStream.close();
            inStream.close();
            // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
            jsonResponse = outStream.toString();
            resultListener.onResult(true, jsonResponse);
        } catch (IOException e) {
            resultListener.onResult(false, jsonResponse);
        } finally {
            // Runs on every path, including the early return for a non-200 status, to release the
            // connection.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }

        return null;
    }

    /**
     * bUpdate is true only when a 200 response body was read completely; json is null whenever
     * bUpdate is false.
     */
    public interface GetVersionResult {
        void onResult(boolean bUpdate, String json);
    }
}
