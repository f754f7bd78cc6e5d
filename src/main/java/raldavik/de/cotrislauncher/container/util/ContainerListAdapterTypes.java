/*
 * Renders ContainerType entries as container_activity_type_list rows through ArrayAdapter, reusing
 * rows through a ViewHolder kept as the row tag. Only the text is set, from the entry's type; the
 * icon is never set here, unlike in the buttons adapter.
 */
package raldavik.de.cotrislauncher.container.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.container.util.model.ContainerType;

import java.util.ArrayList;
import java.util.List;

public class ContainerListAdapterTypes extends ArrayAdapter<ContainerType> {
    Context mContext;
    private ArrayList<ContainerType> containerTypes = new ArrayList<ContainerType>();

    public ContainerListAdapterTypes(Context context, int textViewResourceId, List<ContainerType> containerTypes) {
        super(context, textViewResourceId, containerTypes);
        mContext = context;
    }

    @Override
    public void add(ContainerType object) {
        super.add(object);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder v = null;

        // New rows are inflated against the parent without being attached, and their views are
        // cached in a holder kept as the row tag.
        if (convertView == null) {
            v = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.container_activity_type_list, parent, false);
            v.catlTextViewFolderName = convertView.findViewById(R.id.catlTextViewFolderName);
            v.catlImageViewFolder = convertView.findViewById(R.id.catlImageViewFolder);
            convertView.setTag(v);
        } else {
            v = (ViewHolder) convertView.getTag();
        }

        ContainerType dc = getItem(position);
        // The icon view keeps what the layout or an earlier item gave it, and a null item leaves
        // the earlier text as well.
        if (dc != null) {
            v.catlTextViewFolderName.setText(dc.type);
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView catlTextViewFolderName;
        ImageView catlImageViewFolder;
    }
}
