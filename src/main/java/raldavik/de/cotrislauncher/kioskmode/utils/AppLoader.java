/*
 * Collects the apps that a launcher can start. The constructor queries the package manager for
 * activities handling ACTION_MAIN in CATEGORY_LAUNCHER and wraps each result as a DeviceApp with
 * its label, package name and icon. The list is filled once, during construction.
 */
package raldavik.de.cotrislauncher.kioskmode.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import raldavik.de.cotrislauncher.kioskmode.utils.model.DeviceApp;

import java.util.ArrayList;
import java.util.List;

public class AppLoader {
    public List<DeviceApp> appList;
    private Context mContext;
    private List<ResolveInfo> deviceAppList;
    public PackageManager packageManager;

    public AppLoader(Context context)
    {
        this.appList = new ArrayList<>();
        this.deviceAppList = new ArrayList<>();
        this.mContext = context;
        this.loadApps();
    }

    private void loadApps()
    {
        // A null context leaves appList empty and packageManager null.
        if (this.mContext == null)
        {
            return;
        }

        // Clearing first keeps a repeated load from duplicating entries.
        this.appList.clear();
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        this.packageManager = this.mContext.getPackageManager();
        // Flag 0 requests no extra match filtering.
        this.deviceAppList = packageManager.queryIntentActivities(i, 0);
        for (ResolveInfo ri : this.deviceAppList)
        {
            DeviceApp deviceApp = new DeviceApp(mContext, ri.loadLabel(this.packageManager), ri.activityInfo.packageName, ri.activityInfo.loadIcon(this.packageManager));
            this.appList.add(deviceApp);
        }

    }
}
