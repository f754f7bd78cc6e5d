/*
 * Holds one HTTP request (URL, GET or POST type, parameters, persistence flag) and runs it
 * synchronously on the calling thread. execute starts a SyncHttpClient request whose handler
 * callbacks store the body or set hasError and then clear inExecute. It polls until inExecute
 * clears or 60 seconds pass, then parses the body as a JSONObject. Every path ends in cleanup,
 * which resets per-run state, sets executed and builds the NetworkOperationResult. toJson and
 * fromJson convert only url, type, data and persistent, so the listener and counters keep their
 * defaults after restoring.
 */
package raldavik.de.cotrislauncher.util.network;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import raldavik.de.cotrislauncher.util.Logger;
import raldavik.de.cotrislauncher.util.Util;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class keeps all data for a request to the server.
 *
 * @see SyncHttpClient
 */
public class NetworkOperation {

    /**
     * Called by NetworkApi's worker with the parsed JSON object on success, or with false and null
     * on failure.
     */
    public static interface OperationResultListener {
        void operationExecuted(NetworkOperation operation, boolean success, JSONObject response);
    }

    public static interface OperationDoneListener {
        void operationExecuted(boolean success);
    }

    public OperationResultListener listener;

    private static final String TAG = "NetworkOperation";

    public String networkUrl;
    public CustomRequestParams postData;
    public boolean persistent = false;
    /**
     * 0 means GET; any other value goes down the POST branch of execute.
     */
    public Integer type = 0;
    public boolean fromLocalStorage = false;
    /**
     * Set by cleanup after every run, whatever its outcome; NetworkApi's timed scheduler re-queues
     * an operation only while this is true.
     */
    public boolean executed;
    private boolean hasError = false;
    public long addedAt = 0;
    public int failedAttempts = 0;
    /**
     * Polled by the wait loop in execute and cleared by either callback, or by the POST error
     * path.
     */
    private boolean inExecute = false;
    private byte[] responseData;

    // =========================== NETWORK OPERATION ==========================================

    /**
     * Executes this operation synchronously and returns the result as json object if data was returned
     *
     * @return the server response as json object
     */
    protected NetworkOperationResult execute() {
        SyncHttpClient client = new SyncHttpClient();

        long time = System.currentTimeMillis();

        inExecute = true;
        hasError = false;
        // response handler for GET request
        if (type == 0) {
            // With setUsePoolThread(true) the callbacks run on the thread doing the request
            // instead of being posted to the main looper, so they do not wait on the main thread.
            AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] response) {
                    Logger.getInstance().log("NetworkOperation: step 2", Logger.LogLevel.NORMAL);
                    responseData = response;
                    inExecute = false;
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] errorResponse, Throwable e) {
                    Logger.getInstance().log("NetworkOperation: step 2", Logger.LogLevel.NORMAL);
                    hasError = true;
                    Logger.getInstance().log(e.getMessage(), Logger.LogLevel.NORMAL);
                    inExecute = false;
                }
            };
            handler.setUsePoolThread(true);

            // GET requests carry postData in the query string via buildUrl(0).
            client.get(buildUrl(type), handler);
        } else {
            // response handler for POST request
            AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] response) {
                    Logger.getInstance().log("NetworkOperation: step 2", Logger.LogLevel.NORMAL);
                    responseData = response;
                    inExecute = false;
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] errorResponse, Throwable e) {
                    Logger.getInstance().log("NetworkOperation: step 2", Logger.LogLevel.NORMAL);
                    Logger.getInstance().log(e.getMessage(), Logger.LogLevel.ERROR);
                    inExecute = false;
                    hasError = true;
                }
            };
            handler.setUsePoolThread(true);

			try {
				String url = buildUrl(type);
				// Spaces are turned into plus signs before posting, e.g. "a b" becomes "a+b".
				if (url.contains(" ")) {
					url = url.replace(" ", "+");
					Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "replaced white space in url with plus sign");
				}
				client.post(url, postData, handler);
				Util.writeLog(Util.LOG_TYPE.INFO, TAG, "client post url " + maskPassword(url));
			} catch (Exception e) {
				// an invalid url is only logged, the exception is not thrown further
				Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "uri parsing error");
				hasError = true;
				inExecute = false;
			}
        }
        // wait for response
        while (inExecute) {
            // Hard cap of 60000 ms; the loop checks every 1 ms, and an interrupt also ends the
            // wait as a failure.
            if ((System.currentTimeMillis() - time) > 60000) {
                Logger.getInstance().log("Hard timeout reached", Logger.LogLevel.ERROR);
                hasError = true;
                break;
            }

            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                hasError = true;
                break;
            }
        }

        // call callback if set
        if (!hasError) {

            try {
                long duration = System.currentTimeMillis() - time;
                Logger.getInstance().log("Executed in " + duration + "ms", Logger.LogLevel.VERBOSE);
                // A success callback with no body still counts as a failure.
                if (responseData == null) {
                    Logger.getInstance().log("NetworkOperation: responseData is null, networkUrl = "+maskPassword(networkUrl), Logger.LogLevel.NORMAL);
                    return cleanup(false, null);
                } else {
                    String jsonString = new String(responseData, Charset.forName("UTF-8"));
                    // Only the first 100 characters of the body are logged.
                    Logger.getInstance().log("Data: " + (jsonString.length() < 100 ? jsonString : (jsonString.substring(0, 100) + "...")), Logger.LogLevel.VERBOSE);
                    time = System.currentTimeMillis();
                    // The body must be a JSON object; an array or non-JSON text throws
                    // JSONException and gives a failed result.
                    final JSONObject json = new JSONObject(jsonString);
                    duration = System.currentTimeMillis() - time;
                    Logger.getInstance().log("Json Parse in " + duration + "ms", Logger.LogLevel.VERBOSE);
                    return cleanup(true, json);

                }
            } catch (JSONException e1) {
                Logger.getInstance().log("JSON parse error", Logger.LogLevel.NORMAL);
                return cleanup(false, null);
            }
        } else {
            return cleanup(false, null);
        }
    }

    /**
     * Clearing responseData and hasError keeps a later execute on the same object from seeing this
     * run's state.
     */
    public NetworkOperationResult cleanup(boolean worked, JSONObject result) {
        responseData = null;
        hasError = false;
        executed = true;
        return new NetworkOperationResult(worked, result);
    }

    /**
     * Serializes the important fields of networkOperation as json object
     *
     * @return a json object with data of networkOperation
     */
    public JSONObject toJson() {
        // Putting a null value removes the "data" key, and fromJson's isNull check treats a
        // missing key as null, so a null postData restores as null.
        try {
            JSONObject json = new JSONObject();
            json.put("url", networkUrl);
            json.put("type", type);
            if (postData == null)
                json.put("data", null);
            else
                json.put("data", postData.toJson());
            json.put("persistent", persistent);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Builds and initializes networkOperation from json object
     *
     * @param json the json object
     * @return true if building was successful
     */
    public boolean fromJson(JSONObject json) {
        try {
            networkUrl = json.getString("url");
            type = json.getInt("type");
            postData = json.isNull("data") ? null : CustomRequestParams.fromJson(json.getString("data"));
            persistent = json.getBoolean("persistent");
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * For GET the string form of postData is appended after "&", e.g. "...&caller=X" plus params
     * "k=v" gives "...&caller=X&k=v"; for POST the URL is returned unchanged.
     */
    public String buildUrl(int type) {
        String url = networkUrl;
        if (type == 0) {
            url += "&" + postData.toString();
        }

        return url;
    }

    /**
     * Hides the password query value of an url for logging
     */
    static String maskPassword(String url) {
        if (url == null) return null;
        // Masks everything up to the next "&": "a=1&password=secret&b=2" becomes
        // "a=1&password=***&b=2".
        return url.replaceAll("password=[^&]*", "password=***");
    }

}
