/*
 * Renders kiosk-mode quick-setting tiles in a grid. Each GridViewObject's name picks an icon and
 * label, and its active flag picks the active or inactive icon and the circle background behind
 * it. The volume tile instead reads a mode from its GridViewObjectVolume subtype. The adapter
 * keeps the caller's list itself, not a copy.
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

import androidx.core.content.ContextCompat;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.kioskmode.utils.model.GridViewObject;
import raldavik.de.cotrislauncher.kioskmode.utils.model.GridViewObjectVolume;

import java.util.List;

public class GridViewAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<GridViewObject> gridViewObjects;

    public GridViewAdapter(Context context, List<GridViewObject> gridViewObjects)
    {
        this.mContext = context;
        this.gridViewObjects = gridViewObjects;
    }

    @Override
    public int getCount() {
        return this.gridViewObjects.size();
    }

    @Override
    public Object getItem(int index)
    {
        return this.gridViewObjects.get(index);
    }

    @Override
    public long getItemId(int index)
    {
        // All items report id 0, so ids cannot tell tiles apart.
        return 0;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup)
    {
        GridViewObject gridViewObject = gridViewObjects.get(index);

        // Only when no recycled view is supplied is a new tile inflated, without a parent.
        if (view == null)
        {
            view = LayoutInflater.from(mContext).inflate(R.layout.kiosk_mode_tile, null);
        }

        ImageView imageViewFolder = view.findViewById(R.id.kmtImageViewFolder);
        TextView textViewSettingName = view.findViewById(R.id.kmtTextViewSettingName);
        FrameLayout frameLayoutIcon = view.findViewById(R.id.kmtFrameLayoutIcon);


        // With a null tile, the view is returned as it was, including any icon and label left from
        // earlier use.
        if (gridViewObject != null && mContext != null)
        {
            // Matches on the tile's name, which must not be null, because a switch on a null
            // String throws NullPointerException. An unlisted name leaves the icon and label as
            // the view already had them, while the background below is still set.
            switch (gridViewObject.name)
            {
                case "flash_light":
                    // For example, flash_light with active true shows the active flashlight icon
                    // here and the active circle below.
                    if(gridViewObject.active)
                        imageViewFolder.setImageResource(R.drawable.ic_kioskmode_flashlight_active_24);
                    else
                        imageViewFolder.setImageResource(R.drawable.ic_kioskmode_flashlight_inactive_24);
                    textViewSettingName.setText(mContext.getString(R.string.kiosk_mode_flash_light));
                    break;
                case "wifi_mode":
                    if(gridViewObject.active)
                        imageViewFolder.setImageResource(R.drawable.ic_kioskmode_wifi_active_24);
                    else
                        imageViewFolder.setImageResource(R.drawable.ic_kioskmode_wifi_inactive_24);
                    textViewSettingName.setText(mContext.getString(R.string.kiosk_mode_wifi));
                    break;
                case "bluetooth_mode":
                    if(gridViewObject.active)
                        imageViewFolder.setImageResource(R.drawable.ic_kioskmode_bluetooth_active_24);
                    else
                        imageViewFolder.setImageResource(R.drawable.ic_kioskmode_bluetooth_inactive_24);
                    textViewSettingName.setText(mContext.getString(R.string.kiosk_mode_bluetooth));
                    break;
                // Rotation has one icon whatever its state; only the background below reflects
                // active.
                case "rotate_screen":
                    imageViewFolder.setImageResource(R.drawable.ic_kioskmode_screen_rotation_24);
                    textViewSettingName.setText(mContext.getString(R.string.kiosk_mode_screen_rotation));
                    break;
                case "gps_mode":
                    if(gridViewObject.active)
                        imageViewFolder.setImageResource(R.drawable.ic_kioskmode_location_active_24);
                    else
                        imageViewFolder.setImageResource(R.drawable.ic_kioskmode_location_inactive_24);
                    textViewSettingName.setText(mContext.getString(R.string.kiosk_mode_gps));
                    break;
                case "volume_mode":
                {
                    // The cast assumes every tile named volume_mode is a GridViewObjectVolume; any
                    // other type throws ClassCastException.
                    int mode = ((GridViewObjectVolume)gridViewObject).mode;
                    // Mode 0 is muted, 1 vibrate and 2 volume on; for example, mode 1 shows the
                    // vibrate icon and label. Any other mode changes neither icon nor label.
                    switch (mode)
                    {
                        case 0:
                            imageViewFolder.setImageResource(R.drawable.ic_kioskmode_volume_muted_24);
                            textViewSettingName.setText(mContext.getString(R.string.kiosk_mode_mute));
                            break;
                        case 1:
                            imageViewFolder.setImageResource(R.drawable.ic_kioskmode_volume_vibrate_24);
                            textViewSettingName.setText(mContext.getString(R.string.kiosk_mode_vibrate));
                            break;
                        case 2:
                            imageViewFolder.setImageResource(R.drawable.ic_kioskmode_volume_high_24);
                            textViewSettingName.setText(mContext.getString(R.string.kiosk_mode_volume_on));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }

            // Runs for every non-null tile after the name switch, including volume and rotation.
            // Here active only chooses the circle background.
            if(gridViewObject.active)
                frameLayoutIcon.setBackground(ContextCompat.getDrawable(mContext, R.drawable.kioskmode_icon_circle_active));
            else
                frameLayoutIcon.setBackground(ContextCompat.getDrawable(mContext, R.drawable.kioskmode_icon_circle_inactive));
        }

        return view;
    }
}
