/*
 * Supplies cells for a list of ContainerButton entries through the BaseAdapter contract. getCount
 * and getItem read straight from the list given to the constructor. getView inflates or reuses a
 * container_activity_type cell, picks an icon from the button's button_tag and shows the button
 * title. The list is kept by reference, so changes the caller makes to it are seen by later calls.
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
import raldavik.de.cotrislauncher.container.util.model.ContainerButton;
import raldavik.de.cotrislauncher.util.Util;

import java.util.List;

public class ContainerAdapterButtons extends BaseAdapter {
    private static final String TAG = "ContAdaptBtn";

    private final Context mContext;
    private final List<ContainerButton> containerButtons;

    /**
     * Keeps the context and the list exactly as given; neither is checked for null here.
     */
    public ContainerAdapterButtons(Context c, List<ContainerButton> containerButtons) {
        mContext = c;
        this.containerButtons = containerButtons;
    }

    @Override
    public int getCount() {
        return containerButtons.size();
    }

    @Override
    public Object getItem(int position) {
        return containerButtons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A missing context is only logged and execution continues; the icon switch below has its
        // own null check.
        if (mContext == null) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "no context found");
        }

        ContainerButton containerButton = containerButtons.get(position);

        // A recycled cell is reused as is and its icon and text are overwritten below; a new cell
        // is inflated without a parent.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.container_activity_type, null);
        }

        ImageView catImageViewFolder = convertView.findViewById(R.id.catImageViewFolder);
        TextView catTextViewFolderName = convertView.findViewById(R.id.catTextViewFolderName);

        if (mContext != null) {
            // Each of the six tags picks its own drawable; a tag outside these cases leaves
            // whatever icon the cell already had, which on a reused cell is the icon of an earlier
            // row.
            switch (containerButton.button_tag) {
                case TEXT:
                    catImageViewFolder.setImageDrawable(mContext.getDrawable(R.drawable.container_button_text));
                    break;
                case BARCODE:
                    catImageViewFolder.setImageDrawable(mContext.getDrawable(R.drawable.ic_barcode));
                    break;
                case QR_CODE:
                    catImageViewFolder.setImageDrawable(mContext.getDrawable(R.drawable.container_button_qr_code));
                    break;
                case NFC:
                    catImageViewFolder.setImageDrawable(mContext.getDrawable(R.drawable.container_button_nfc));
                    break;
                case OCR:
                    catImageViewFolder.setImageDrawable(mContext.getDrawable(R.drawable.container_button_ocr));
                    break;
                case VOICE:
                    catImageViewFolder.setImageDrawable(mContext.getDrawable(R.drawable.container_button_voice));
                    break;
            }
        }

        catTextViewFolderName.setText(getFolderName(containerButton.title));

        return convertView;
    }

    /**
     * Replaces the literal title "modified" with the localized my_files string and returns any
     * other title unchanged; equals is case-sensitive, so "Modified" is shown as is.
     */
    private String getFolderName(String folderName){
        if (folderName.equals("modified")){
            folderName = mContext.getString(R.string.my_files);
        }
        return folderName;
    }
}
