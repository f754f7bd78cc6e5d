/*
 * Reinitializes the Configuration singleton from the application context on every broadcast it
 * receives. When an account is registered, it also completes login and boot handling, and it then
 * always starts BootupService. The intent's action is never checked, so any broadcast routed here
 * runs the whole sequence.
 */
package raldavik.de.cotrislauncher.util.tomtom.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.Logger;
import raldavik.de.cotrislauncher.util.services.BootupService;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Configuration.getInstance().configurationInitialized = false;
        Context con = context.getApplicationContext ();
        Configuration.getInstance().start (con);
        Logger.getInstance().log ("dbg BootUpReceiver: App started from boot", Logger.LogLevel.VERBOSE);

            // registered?
            if (Configuration.getInstance().sharedConfiguration.accountRegistered) {

                Logger.getInstance().log ("dbg BootUpReceiver: account registered", Logger.LogLevel.VERBOSE);

                // Both calls run only for a registered account, onLogged before handleBootup, and
                // only after start above has run on the application context.
                Configuration.getInstance().onLogged ();

                Configuration.getInstance().handleBootup(con);

            } else {
                Logger.getInstance().log ("dbg BootUpReceiver: no registered account", Logger.LogLevel.VERBOSE);
            }

            Intent serviceIntent = new Intent(con, BootupService.class);
            // The caller extra is set to RebootReceiver, and the service is started whether or not
            // an account is registered.
            serviceIntent.putExtra("caller", "RebootReceiver");

            // From Android O on, a service started from the background must go through
            // startForegroundService, which obliges the service to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                con.startForegroundService(serviceIntent);
            } else {
                con.startService(serviceIntent);
            }
    }
}
