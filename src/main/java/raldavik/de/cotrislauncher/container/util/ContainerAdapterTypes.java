/*
 * Adapts a list of ContainerType entries for an adapter view: each cell is inflated from
 * container_activity_type or reused, and only its text is set, from the entry's type string. The
 * icon view is looked up but not changed, so it shows what the layout or an earlier use of the
 * cell left there.
 */
package raldavik.de.cotrislauncher.container.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.container.util.model.ContainerType;
import raldavik.de.cotrislauncher.util.Util;

import java.util.List;

public class ContainerAdapterTypes extends BaseAdapter {
    private static final String TAG = "ContAdaptType";

    private final Context mContext;
    private final List<ContainerType> containerTypes;

    public ContainerAdapterTypes(Context c, List<ContainerType> containerTypes) {
        mContext = c;
        this.containerTypes = containerTypes;
    }

    @Override
    public int getCount() {
        return containerTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return containerTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows report id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(mContext == null){
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "no context found");
        }

        ContainerType containerType = containerTypes.get(position);

        // A reused cell keeps its views and only its text is rewritten below.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.container_activity_type, null);
        }

        ImageView catImageViewFolder = convertView.findViewById(R.id.catImageViewFolder);
        TextView catTextViewFolderName = convertView.findViewById(R.id.catTextViewFolderName);

        catTextViewFolderName.setText(getFolderName(containerType.type));

        return convertView;
    }

    /**
     * A type of exactly "modified" is shown as the localized my_files string; other values pass
     * through unchanged.
     */
    private String getFolderName(String folderName){
        if (folderName.equals("modified")){
            folderName = mContext.getString(R.string.my_files);
        }
        return folderName;
    }
}
