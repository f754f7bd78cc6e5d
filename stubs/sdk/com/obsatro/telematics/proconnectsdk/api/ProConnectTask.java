// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// a unit of work run against the SDK.
package com.obsatro.telematics.proconnectsdk.api;

/**
 * Work handed to {@link ProConnectSdk#executeTask}; it runs on a thread of its own (without a
 * Looper), so it may block on the SDK calls.
 */
public abstract class ProConnectTask<RESULT> {
    protected abstract RESULT doInProConnectSdk(ProConnectSdk proConnectSdk);
}
