/*
 * Feeds a list of device apps to an adapter view, showing each app's name and icon in an inflated
 * tile. It keeps the caller's list itself rather than a copy, so both sides see the same entries.
 */
package raldavik.de.cotrislauncher.kioskmode.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.kioskmode.utils.model.DeviceApp;

import java.util.List;

public class AllowedAppsAdapter extends BaseAdapter {

    private final List<DeviceApp> allowedApps;
    private final Context mContext;

    public AllowedAppsAdapter(Context context, List<DeviceApp> gridViewObjects)
    {
        this.mContext = context;
        this.allowedApps = gridViewObjects;
    }

    @Override
    public int getCount() {
        return this.allowedApps.size();
    }

    @Override
    public Object getItem(int index)
    {
        return this.allowedApps.get(index);
    }

    @Override
    public long getItemId(int index)
    {
        // Every item reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup)
    {
        DeviceApp deviceApp = allowedApps.get(index);

        // A recycled view is reused as given. Only a null view is inflated fresh, without a
        // parent.
        if (view == null)
        {
            view = LayoutInflater.from(mContext).inflate(R.layout.kiosk_mode_allowed_app, null);
        }

        ImageView imageViewIcon = view.findViewById(R.id.kmaaImageViewIcon);
        TextView textViewSettingName = view.findViewById(R.id.kmaaTextViewAppName);
        FrameLayout frameLayoutIcon = view.findViewById(R.id.kmaaFrameLayoutIcon);


        // With a null app, the tile keeps whatever name and icon it already held, which for a
        // recycled view belongs to an earlier item.
        if (deviceApp != null && mContext != null)
        {
            textViewSettingName.setText(deviceApp.appName);
            imageViewIcon.setImageDrawable(deviceApp.icon);
        }
        return view;
    }
}
