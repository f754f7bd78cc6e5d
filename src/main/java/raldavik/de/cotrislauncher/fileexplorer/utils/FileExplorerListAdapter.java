/*
 * Provides list rows for file explorer entries on top of ArrayAdapter, which holds and serves the
 * items. getView inflates file_explorer_row only when no row is recycled. It caches the row's icon
 * and label views in a ViewHolder stored as the row's tag, so recycled rows skip findViewById. The
 * icon comes from the entry type and the label from its name, with "modified" shown as the
 * my_files string.
 */
package raldavik.de.cotrislauncher.fileexplorer.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.fileexplorer.utils.model.FileExplorerViewObject;

import java.util.ArrayList;
import java.util.List;

public class FileExplorerListAdapter extends ArrayAdapter<FileExplorerViewObject> {

    Context mContext;

    private ArrayList<FileExplorerViewObject> fileExplorerViewObjects = new ArrayList<>();
    /**
     * textViewResourceId is handed to ArrayAdapter, but getView here inflates its own row layout,
     * so that id does not shape these rows.
     */
    public FileExplorerListAdapter(Context context, int textViewResourceId,
                                   List<FileExplorerViewObject> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
    }

    /**
     * Delegates to ArrayAdapter.add, which appends to the adapter's list and by default notifies
     * observers of the change.
     */
    public void add(FileExplorerViewObject object) {
        super.add(object);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        FileExplorerListAdapter.ViewHolder holder;
        FileExplorerViewObject fileExplorerViewObject = getItem(position);
        // The row and its holder are created together, so a row from this adapter carries its
        // holder in the tag.
        if (row == null) {
            holder = new FileExplorerListAdapter.ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(R.layout.file_explorer_row, parent, false);
            holder.ferTextViewFolderName = row.findViewById(R.id.ferTextViewFolderName);
            holder.ferImageViewFolder = row.findViewById(R.id.ferImageViewFolder);
            row.setTag(holder);
        } else {
            holder = (FileExplorerListAdapter.ViewHolder) row.getTag();
        }

        // A null item leaves a recycled row showing its previous contents.
        if (fileExplorerViewObject != null) {
            holder.ferTextViewFolderName.setText(getFolderName(fileExplorerViewObject.name));

            // Uses the same mapping as FileExplorerAdapter except that folders use the white
            // folder icon. Types 7 to 9 share ic_file_main, type 2 shows ic_deleted when deleted
            // is set, and unknown types keep the previous icon.
            switch (fileExplorerViewObject.type) {
                case 0:
                    holder.ferImageViewFolder.setImageResource(R.drawable.ic_outline_folder_white);
                    break;
                case 1:
                    holder.ferImageViewFolder.setImageResource(R.drawable.ic_file_txt);
                    break;
                case 2:
                    if (fileExplorerViewObject.deleted) {
                        holder.ferImageViewFolder.setImageResource(R.drawable.ic_deleted);
                    }
                    else {
                        holder.ferImageViewFolder.setImageResource(R.drawable.ic_file_pdf);
                    }
                    break;
                case 3:
                    holder.ferImageViewFolder.setImageResource(R.drawable.ic_file_gif);
                    break;
                case 4:
                    holder.ferImageViewFolder.setImageResource(R.drawable.ic_file_image);
                    break;
                case 5:
                    holder.ferImageViewFolder.setImageResource(R.drawable.ic_file_movie);
                    break;
                case 6:
                    holder.ferImageViewFolder.setImageResource(R.drawable.ic_file_music);
                    break;
                case 7:
                    holder.ferImageViewFolder.setImageResource(R.drawable.ic_file_main);
                    break;
                case 8:
                    holder.ferImageViewFolder.setImageResource(R.drawable.ic_file_main);
                    break;
                case 9:
                    holder.ferImageViewFolder.setImageResource(R.drawable.ic_file_main);
                    break;
                default:
                    break;
            }
        }
        return row;
    }

    /**
     * Holds the row's views so they are looked up once for each inflated row.
     */
    private static class ViewHolder {
        ImageView ferImageViewFolder;
        TextView ferTextViewFolderName;
    }

    /**
     * name must not be null, since equals is called on it.
     */
    private String getFolderName(String name) {
        return name.equals("modified") ?  this.mContext.getString(R.string.my_files) : name;
    }
}
