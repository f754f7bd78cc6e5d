/*
 * Supplies list rows for a list of Container objects: each row is inflated from the navigation
 * layout or reused, shows the container's toString() text, and gets a themed highlight background
 * only while the container's selected flag is set. The adapter reads the caller's list directly
 * rather than a copy, so count and contents always reflect that list's current state.
 */
package raldavik.de.cotrislauncher.container.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.container.util.model.Container;
import raldavik.de.cotrislauncher.util.Theme;

import java.util.ArrayList;
import java.util.List;

public class NavigationListViewAdapter extends BaseAdapter {

    Context context;
    List<Container> containers = new ArrayList<>();
    /**
     * Static, so it is shared by all instances and overwritten by each constructor call with the
     * service from the newest context.
     */
    private static LayoutInflater inflater=null;

    public NavigationListViewAdapter(Context context, List<Container> containers) {
        this.context = context;
        this.containers = containers;

        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return containers.size();
    }

    @Override
    public Object getItem(int position) {
        return containers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, final View convertView, ViewGroup parent) {

        View vi = convertView;
        if (vi == null) {
            vi = inflater.inflate(R.layout.navigation_visual_address, null);
        }

        TextView tv = (TextView) vi.findViewById(R.id.nvaName);

        tv.setText(containers.get(position).toString());

        // Setting null for unselected rows matters because a recycled convertView may still carry
        // the highlight of the row it showed before.
        vi.setBackgroundDrawable(containers.get(position).selected ? Theme.getThemedDrawable(context,R.attr.Element1Selected) : null);

        // Padding is reapplied on every bind, because setting a background drawable can replace
        // the view's padding with the drawable's own.
        int dimensSmall = (int)context.getResources().getDimension(R.dimen.dimen_small);

        vi.setPadding(dimensSmall,dimensSmall,dimensSmall,dimensSmall);

        return vi;
    }
}
