/*
 * Renders ContainerButton entries as list rows through ArrayAdapter, which holds the list passed
 * to the constructor. getView inflates container_activity_type_list rows, caches their two views
 * in a ViewHolder kept as the row tag, and fills them with the button title and an icon chosen by
 * button_tag.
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
import raldavik.de.cotrislauncher.container.util.model.ContainerButton;

import java.util.ArrayList;
import java.util.List;

public class ContainerListAdapterButtons extends ArrayAdapter<ContainerButton> {
    Context mContext;
    private ArrayList<ContainerButton> containerButtons = new ArrayList<ContainerButton>();

    public ContainerListAdapterButtons(Context context, int textViewResourceId, List<ContainerButton> containerButtons) {
        super(context, textViewResourceId, containerButtons);
        mContext = context;
    }

    @Override
    public void add(ContainerButton object) {
        super.add(object);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder v = null;

        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // params without attaching it; the holder spares later findViewById calls when the row is
        // recycled.
        if (convertView == null) {
            v = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.container_activity_type_list, parent, false);
            v.catlTextViewFolderName = convertView.findViewById(R.id.catlTextViewFolderName);
            v.catlImageViewFolder = convertView.findViewById(R.id.catlImageViewFolder);
            convertView.setTag(v);
        } else {
            // A recycled row is expected to carry the ViewHolder tag set above.
            v = (ViewHolder) convertView.getTag();
        }

        ContainerButton dc = getItem(position);
        // A null item leaves the recycled row's earlier text and icon in place.
        if (dc != null) {
            v.catlTextViewFolderName.setText(dc.title);

            if (mContext != null) {
                // A tag outside the six cases, or a null context, leaves the icon the row already
                // showed.
                switch (dc.button_tag) {
                    case TEXT:
                        v.catlImageViewFolder.setImageDrawable(mContext.getDrawable(R.drawable.container_button_text));
                        break;
                    case BARCODE:
                        v.catlImageViewFolder.setImageDrawable(mContext.getDrawable(R.drawable.ic_barcode));
                        break;
                    case QR_CODE:
                        v.catlImageViewFolder.setImageDrawable(mContext.getDrawable(R.drawable.container_button_qr_code));
                        break;
                    case NFC:
                        v.catlImageViewFolder.setImageDrawable(mContext.getDrawable(R.drawable.container_button_nfc));
                        break;
                    case OCR:
                        v.catlImageViewFolder.setImageDrawable(mContext.getDrawable(R.drawable.container_button_ocr));
                        break;
                    case VOICE:
                        v.catlImageViewFolder.setImageDrawable(mContext.getDrawable(R.drawable.container_button_voice));
                        break;
                }
            }
        }

        return convertView;
    }

    /**
     * Static, so it holds no reference to the adapter; one instance is made per inflated row.
     */
    private static class ViewHolder {
        TextView catlTextViewFolderName;
        ImageView catlImageViewFolder;
    }
}
