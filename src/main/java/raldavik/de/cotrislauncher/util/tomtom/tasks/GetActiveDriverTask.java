/*
 * Fetches the active driver from the SDK's driver client and passes it to the result listener
 * before returning it. On failure the result listener gets null first. Then the optional error
 * listener receives the exception message, which may itself be null, and the task returns null.
 */
package raldavik.de.cotrislauncher.util.tomtom.tasks;

import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;
import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;

import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;

public class GetActiveDriverTask extends OwnProConnectTask<Driver> {

    private TomTomSDKHelper.DriverTaskResultListener resultListener;
    private TomTomSDKHelper.DriverTaskErrorListener errorListener;

    public GetActiveDriverTask(TomTomSDKHelper.DriverTaskResultListener resultListener,
                               TomTomSDKHelper.DriverTaskErrorListener errorListener) {
        this.resultListener = resultListener;
        this.errorListener = errorListener;
    }

    @Override
    protected Driver doInProConnectSdk(ProConnectSdk proConnectSdk) {
        try {
            final Driver d = proConnectSdk.getDriverClient().getDriver();

            // Run inline, so the listener finishes on the task's thread before the driver is
            // returned.
            new Runnable() {
                @Override
                public void run() {
                    resultListener.onResult(d);
                }
            }.run();

            return d;
        } catch (Exception e) {
            resultListener.onResult(null);

            TomTomSDKHelper.DriverTaskErrorListener result = errorListener;
            // The error listener is optional; without it a failure shows only as the null result.
            if (result != null) {
                result.onError(e.getMessage());
            }

            return null;
        }
    }

}
