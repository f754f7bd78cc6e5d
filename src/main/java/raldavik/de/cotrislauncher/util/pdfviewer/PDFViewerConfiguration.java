package raldavik.de.cotrislauncher.util.pdfviewer;

import android.content.Context;
import android.content.SharedPreferences;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import org.json.JSONObject;

/**
 * Settings of the PDF viewer (key "show_message": zoom hint still shown) and the upload of the
 * edited pages. The viewer opens files of the file explorer, so it sends under that app's path.
 */
public class PDFViewerConfiguration {
    private static final String TAG = "PDFViewerConfiguration";

    public static final String APP_PATH_NETWORK = "file-explorer";
    public static final String APP_NAME = "file_explorer";
    public static final String PREFERENCES_NAME = "pdf_viewer";

    public SharedPreferences sharedPreferences;

    /**
     * Each constant's string is the operation name handed to the network API.
     */
    public enum Operations {
        SEND_PDF_DOCUMENT("send-pdf-document");

        private final String name;

        Operations(String name) {
            this.name = name;
        }

        public String getValue() {
            return name;
        }
    }

    public PDFViewerConfiguration(Context context) {
        this.sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Posts jsonData ({"name", "images":[Base64 per page]}) as "data". The listener gets true only
     * when the server answered with result 1; it runs on the network thread.
     */
    public void sendData(final NetworkOperation.OperationDoneListener listener, String jsonData) {
        NetworkOperation operation = Configuration.getInstance().networkApi.generateNetworkOperation(
                Operations.SEND_PDF_DOCUMENT.getValue(), false, new String[]{"data=" + jsonData}, true, false,
                APP_PATH_NETWORK, APP_NAME, new NetworkOperation.OperationResultListener() {
                    @Override
                    public void operationExecuted(NetworkOperation op, boolean success, JSONObject response) {
                        boolean accepted = success && response != null && Util.checkServerResult(response);
                        if (!accepted) {
                            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "sendData: document not accepted");
                        }
                        if (listener != null) {
                            listener.operationExecuted(accepted);
                        }
                    }
                });
        Configuration.getInstance().networkApi.execute(operation);
    }
}
