/*
 * Device-admin broadcast receiver with no overridden callbacks. getComponentName builds the
 * ComponentName that names this receiver within the app's package, for device-policy calls.
 */
package raldavik.de.cotrislauncher.util.security;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;

public class CustomDeviceAdminReceiver extends DeviceAdminReceiver {

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(
                context.getApplicationContext(),
                CustomDeviceAdminReceiver.class
        );
    }

}
