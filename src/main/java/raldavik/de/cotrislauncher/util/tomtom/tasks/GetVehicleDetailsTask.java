/*
 * Reads vehicle details from the SDK's vehicle details client, hands them to the result listener
 * synchronously and returns them. On any exception it reports twice, in a fixed order. First the
 * result listener receives null, then the optional error listener gets the exception message. The
 * task then returns null.
 */
package raldavik.de.cotrislauncher.util.tomtom.tasks;

import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;
import com.obsatro.telematics.proconnectsdk.commons.vehicledetails.parcelable.VehicleDetails;

import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;

public class GetVehicleDetailsTask extends OwnProConnectTask<VehicleDetails> {

    private TomTomSDKHelper.VehicleDetailsTaskResultListener resultListener;
    private TomTomSDKHelper.VehicleDetailsTaskErrorListener errorListener;

    public GetVehicleDetailsTask(TomTomSDKHelper.VehicleDetailsTaskResultListener resultListener,
                                 TomTomSDKHelper.VehicleDetailsTaskErrorListener errorListener) {
        this.resultListener = resultListener;
        this.errorListener = errorListener;
    }

    @Override
    protected VehicleDetails doInProConnectSdk(ProConnectSdk proConnectSdk) {
        try {
            final VehicleDetails result = proConnectSdk.getVehicleDetailsClient().getVehicleDetails();

            // Executed inline, so the listener sees the details before the method returns them.
            new Runnable() {
                @Override
                public void run() {
                    resultListener.onResult(result);
                }
            }.run();

            return result;
        } catch (Exception e) {
            resultListener.onResult(null);
            TomTomSDKHelper.VehicleDetailsTaskErrorListener result = errorListener;
            // The error listener may be null; the result listener has already been told of the
            // failure by then.
            if (result != null) {
                result.onError(e.getMessage());
            }
            return null;
        }
    }

}
