/*
 * Switches the device torch on and off through the camera2 CameraManager, always using the first
 * camera id the system lists. Each call fetches the camera service again. A CameraAccessException
 * is logged rather than thrown to the caller.
 */
package raldavik.de.cotrislauncher.kioskmode.utils;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import raldavik.de.cotrislauncher.util.Util;

public class FlashLightProvider {

    private static final String TAG = "FlashLightProvider";

    private Context context;
    private Camera mCamera;
    private CameraManager camManager;
    private Camera.Parameters parameters;


    public FlashLightProvider(Context context)
    {
        this.context = context;
    }

    public void turnFlashlightOn()
    {
        try
        {
            camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if(camManager != null)
            {
                // An empty id list makes index 0 throw ArrayIndexOutOfBoundsException, which this
                // catch does not handle.
                String cameraId = camManager.getCameraIdList()[0];
                camManager.setTorchMode(cameraId, true);
            }
        }
        catch (CameraAccessException e)
        {
            // Logs the whole exception text, whereas turnFlashlightOff logs only its message.
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.toString());
        }
    }

    public void turnFlashlightOff()
    {
        try
        {
            camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if(camManager != null)
            {
                // Uses the same first camera id as turnFlashlightOn, so on and off act on the same
                // torch.
                String cameraId = camManager.getCameraIdList()[0];
                camManager.setTorchMode(cameraId, false);
            }
        }
        catch (CameraAccessException e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }



}
