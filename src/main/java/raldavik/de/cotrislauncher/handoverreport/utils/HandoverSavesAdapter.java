package raldavik.de.cotrislauncher.handoverreport.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.handoverreport.utils.model.HandoverResult;
import raldavik.de.cotrislauncher.worktime.utils.ListViewClickHandler;

import java.util.List;

/**
 * Binds saved handover results to rows of handover_listview_saves: cin and type, the selected row
 * highlighted, the check image showing whether the result is marked for sending. Taps on the check
 * image reach the handler as that row's position.
 */
public class HandoverSavesAdapter extends ArrayAdapter<HandoverResult> implements View.OnClickListener {

    private Context mContext;
    private ListViewClickHandler listViewClickHandler;

    private static class ViewHolder {
        TextView hlsTextViewCin;
        TextView hlsTextViewType;
        ImageView hlsImageCheck;
    }

    public HandoverSavesAdapter(Context context, int resource, List<HandoverResult> objects) {
        super(context, resource, objects);
        mContext = context;
    }

    public void setListViewClickHandler(ListViewClickHandler listViewClickHandler) {
        this.listViewClickHandler = listViewClickHandler;
    }

    @Override
    public void onClick(View v) {
        if (listViewClickHandler != null) {
            // The tag is the position stored in getView; only the check image gets this listener.
            int position = (Integer) v.getTag();
            if (position >= 0) {
                listViewClickHandler.getClickHandler(position);
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        HandoverResult result = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.handover_listview_saves, parent, false);
            holder.hlsTextViewCin = convertView.findViewById(R.id.hlsTextViewCin);
            holder.hlsTextViewType = convertView.findViewById(R.id.hlsTextViewType);
            holder.hlsImageCheck = convertView.findViewById(R.id.hlsImageCheck);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rows are recycled, so the position tag is rewritten on every bind.
        holder.hlsImageCheck.setOnClickListener(this);
        holder.hlsImageCheck.setTag(position);

        if (result != null) {
            holder.hlsTextViewCin.setText(result.cin);
            holder.hlsTextViewType.setText(getTypeName(result.handover_type));
            convertView.setBackgroundColor(result.selected ? mContext.getResources().getColor(R.color.raldavikColorBrightBlue) : Color.TRANSPARENT);

            if (result.checked) {
                holder.hlsImageCheck.setImageDrawable(mContext.getDrawable(R.drawable.ic_done_green));
                holder.hlsImageCheck.setBackground(null);
            } else {
                // Clears the check icon a recycled row may still show.
                holder.hlsImageCheck.setImageDrawable(null);
                holder.hlsImageCheck.setBackground(mContext.getDrawable(R.drawable.bordershadow));
            }
        }

        return convertView;
    }

    /**
     * Display name of a handover type as on the buttons of the main screen.
     */
    private static String getTypeName(String type) {
        if (type == null) {
            return "";
        }
        switch (type) {
            case "quickcheck":
                return "Quickcheck";
            case "handover":
                return "Übergabe";
            case "return":
                return "Rücknahme";
            default:
                return type;
        }
    }
}
