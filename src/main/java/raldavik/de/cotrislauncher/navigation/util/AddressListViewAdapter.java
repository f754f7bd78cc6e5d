/*
 * Shows an array of VisualAddress objects as list rows. Each row inflates
 * navigation_visual_address, puts the address's toString into nvaName, and gets the themed
 * Element1Selected background only while its selected flag is set. Rows are recycled through
 * convertView, and item ids equal positions.
 */
package raldavik.de.cotrislauncher.navigation.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Theme;

public class AddressListViewAdapter extends BaseAdapter {

    Context context;
    VisualAddress[] data;
    /**
     * Static, so every adapter instance shares it and each constructor overwrites it.
     */
    private static LayoutInflater inflater = null;

    public AddressListViewAdapter(Context context, VisualAddress[] data) {
        this.context = context;
        this.data = data;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public Object getItem(int position) {
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.navigation_visual_address, null);
        }
        TextView name = (TextView) view.findViewById(R.id.nvaName);
        name.setText(data[position].toString());

        // Starting from null clears any highlight a recycled row still carries from an earlier
        // selected item.
        Drawable d=null;
        if(data[position].selected) d = Theme.getThemedDrawable(context, R.attr.Element1Selected);
        view.setBackgroundDrawable(d);

        int d_small= (int)context.getResources().getDimension(R.dimen.dimen_small);
        view.setPadding(d_small, d_small, d_small, d_small);
        return view;
    }
}
