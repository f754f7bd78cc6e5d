/*
 * Supplies the tile views for a grid of file explorer entries backed by a list of
 * FileExplorerViewObject. getView reuses a recycled view when one is passed in and otherwise
 * inflates the file_explorer_tile layout. It then sets the icon from the entry's type and the
 * label from its name. getFolderName shows the localized my_files string in place of the name
 * "modified".
 */
package raldavik.de.cotrislauncher.fileexplorer.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.fileexplorer.utils.model.FileExplorerViewObject;

import java.util.List;

public class FileExplorerAdapter extends BaseAdapter {

    /**
     * The adapter keeps the caller's list reference, so getCount and getItem follow later changes
     * to that list. The widget redraws only after the data set is reported as changed.
     */
    private final List<FileExplorerViewObject> fileExplorerViewObjects;
    private final Context mContext;

    public FileExplorerAdapter(final Context context, List<FileExplorerViewObject> fileExplorerViewObjects) {
        this.mContext = context;
        this.fileExplorerViewObjects = fileExplorerViewObjects;
    }

    @Override
    public int getCount() {
        return fileExplorerViewObjects.size();
    }

    @Override
    public Object getItem(int i) {
        return fileExplorerViewObjects.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every position reports id 0, so ids cannot tell entries apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        View view1 = view;
        FileExplorerViewObject fileExplorerViewObject = this.fileExplorerViewObjects.get(position);
        // Inflation happens only when no view is recycled. A recycled tile keeps its old icon and
        // text until they are overwritten below.
        if (view1 == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view1 = inflater.inflate(R.layout.file_explorer_tile, null);
        }

        ImageView imageViewFolder = view1.findViewById(R.id.fetImageViewFolder);
        // Type 0 is a folder and types 1 to 6 pick specific file icons, while 7, 8 and 9 all use
        // ic_file_main. Type 2 shows ic_deleted instead of the pdf icon when deleted is set. Any
        // other type sets no image, so a recycled tile keeps the icon it showed before.
        switch (fileExplorerViewObject.type) {
            case 0:
                imageViewFolder.setImageResource(R.drawable.ic_outline_folder);
                break;
            case 1:
                imageViewFolder.setImageResource(R.drawable.ic_file_txt);
                break;
            case 2:
                if (fileExplorerViewObject.deleted) {
                    imageViewFolder.setImageResource(R.drawable.ic_deleted);
                }
                else {
                    imageViewFolder.setImageResource(R.drawable.ic_file_pdf);
                }
                break;
            case 3:
                imageViewFolder.setImageResource(R.drawable.ic_file_gif);
                break;
            case 4:
                imageViewFolder.setImageResource(R.drawable.ic_file_image);
                break;
            case 5:
                imageViewFolder.setImageResource(R.drawable.ic_file_movie);
                break;
            case 6:
                imageViewFolder.setImageResource(R.drawable.ic_file_music);
                break;
            case 7:
                imageViewFolder.setImageResource(R.drawable.ic_file_main);
                break;
            case 8:
                imageViewFolder.setImageResource(R.drawable.ic_file_main);
                break;
            case 9:
                imageViewFolder.setImageResource(R.drawable.ic_file_main);
                break;
            default:
                break;
        }

        final TextView textViewFolderName = view1.findViewById(R.id.fetTextViewFolderName);
        textViewFolderName.setText(getFolderName(fileExplorerViewObject.name));

        return view1;
    }

    /**
     * name must not be null, since equals is called on it. For example, "modified" is shown as the
     * my_files string and "Invoices" is shown unchanged.
     */
    private String getFolderName(String name) {
        return name.equals("modified") ?  this.mContext.getString(R.string.my_files) : name;
    }
}
