/*
 * Extends the fleet library's BaseProvider and builds intents for its navigation app. Creating an
 * instance immediately broadcasts the STARTUP_COMPLETED action with the given context. That
 * context is also kept for package queries. getNavigationIntent only builds the intent; the caller
 * must send it.
 */
package raldavik.de.cotrislauncher.util.garmin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.garmin.android.fleet.api.BaseProvider;
import com.garmin.android.fleet.api.NavigationProvider;

import java.util.List;

public class GarminSDKHelper extends BaseProvider<NavigationProvider> {
    private Context context;

    public GarminSDKHelper(Context context) {
        this.context = context;
        context.sendBroadcast(new Intent("com.garmin.android.fleet.intent.action.STARTUP_COMPLETED"));
    }

    @Override
    protected String getServicePackageName() {
        return null;
    }

    @Override
    protected String getBindServiceAction() {
        return null;
    }

    @Override
    protected void connectServiceInterface(IBinder service) {

    }

    @Override
    protected void disconnectServiceInterface() {

    }

    @Override
    protected boolean checkServiceReady() throws RemoteException {
        return false;
    }

    public Intent getNavigationIntent(Uri uri) {
        Intent intent = new Intent("com.garmin.android.fleet.intent.action.START_NAVIGATION", uri);
        // Setting the package makes the intent explicit, so only that one app can receive it.
        intent.setPackage("com.garmin.pnd.hydra");
        // The two flags travel as boolean extras; how they are used is up to the receiving app.
        intent.putExtra("com.garmin.android.fleet.intent.extra.SHOW_MAP", false);
        intent.putExtra("com.garmin.android.fleet.intent.extra.SHOW_WHOLE_ROUTE_VIEW", true);
        return intent;
    }

    // Builds an explicit intent for the single service resolving the billing action, or null
    private Intent getExplicitIapIntent()
    {
        PackageManager pm = this.context.getPackageManager();
        final Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        List<ResolveInfo> list = pm.queryIntentServices(serviceIntent, 0);
        // A component is built only when exactly one service answers; zero or several matches give
        // null, since the choice would be ambiguous.
        if (list != null && list.size() == 1)
        {
            final ResolveInfo ri = list.get(0);
            final String packageName = ri.serviceInfo.packageName;
            final String className = ri.serviceInfo.name;
            // Binding to a service on current Android versions needs an explicit intent, so the
            // resolved package and class are pinned here.
            final ComponentName componentName = new ComponentName(packageName, className);
            Intent intent = new Intent();
            intent.setComponent(componentName);
            return intent;
        }
        return null;
    }
}
