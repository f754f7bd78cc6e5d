/*
 * Pairs a success flag with the parsed JSON response that execute returns and listeners receive.
 */
package raldavik.de.cotrislauncher.util.network;

import org.json.JSONObject;

public class NetworkOperationResult {
    public boolean worked;
    public JSONObject result;

    public NetworkOperationResult(boolean worked, JSONObject result) {
        this.worked = worked;
        this.result = result;
    }
}
