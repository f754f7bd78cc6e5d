/*
 * Binds Standstill items to list rows that show the reason, the time span and a check icon. Taps
 * on that icon are forwarded to a ListViewClickHandler as list positions. getView tags each check
 * icon with its row position and registers the adapter as its listener, and onClick reads that tag
 * back. Rows are recycled through a ViewHolder stored in each row's tag.
 */
package raldavik.de.cotrislauncher.worktime.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;

import java.util.ArrayList;
import java.util.List;

public class StandstillsAdapter extends ArrayAdapter<Standstill> implements View.OnClickListener {

    Context mContext;
    private ArrayList<Standstill> standstills;
    /**
     * Optional; while it is null, taps on check icons do nothing.
     */
    private ListViewClickHandler listViewClickHandler;

    public void setListViewClickHandler(final ListViewClickHandler listViewClickHandler) {
        this.listViewClickHandler = listViewClickHandler;
    }

    // View lookup cache
    private static class ViewHolder {
        TextView wlssTextViewStandstill;
        TextView wlssTextViewStandstillDate;
        ImageView wlssImageSave;
        ImageView wlssImageCheck;
    }

    @Override
    public void onClick(View v) {
        if (listViewClickHandler != null) {
            int position = (Integer) v.getTag();
            if (position >= 0) {
                listViewClickHandler.getClickHandler(position);
            }
        }
    }

    /**
     * textViewResourceId goes only to ArrayAdapter, because getView inflates its own row layout.
     */
    public StandstillsAdapter(Context context, int textViewResourceId, List<Standstill> standstills) {
        super(context, textViewResourceId, standstills);
        this.standstills = new ArrayList<>(standstills);
        this.mContext=context;
    }

    @Override
    public void add(Standstill object) {
        super.add(object);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        Standstill dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // A null convertView means a new row. It is inflated with the parent for layout params but
        // not attached, and its four child views are cached in a ViewHolder stored as the row's
        // tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.worktime_listview_standstills, parent, false);
            viewHolder.wlssTextViewStandstill = (TextView) convertView.findViewById(R.id.wlssTextViewStandstill);
            viewHolder.wlssTextViewStandstillDate = (TextView) convertView.findViewById(R.id.wlssTextViewStandstillDate);
            viewHolder.wlssImageSave = (ImageView) convertView.findViewById(R.id.wlssImageSave);
            viewHolder.wlssImageCheck = (ImageView) convertView.findViewById(R.id.wlssImageCheck);
            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries its ViewHolder in the tag, so no findViewById lookups
            // are repeated.
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        // The listener and the position tag are set on every bind, because a recycled row may have
        // shown another position before.
        viewHolder.wlssImageCheck.setOnClickListener(this);
        viewHolder.wlssImageCheck.setTag(position);
        if (dataModel != null) {
            viewHolder.wlssTextViewStandstill.setText(dataModel.reason);
            viewHolder.wlssTextViewStandstillDate.setText(dataModel.getTimeSpan());
            // Without a context, the icon state is left as it was.
            if (mContext != null) {
                // Checked items get the ic_done_green icon; unchecked items clear the image and
                // use the bordershadow background.
                if (dataModel.checked) {
                    viewHolder.wlssImageCheck.setImageDrawable(mContext.getDrawable(R.drawable.ic_done_green));
                } else {
                    viewHolder.wlssImageCheck.setImageDrawable(null);
                    viewHolder.wlssImageCheck.setBackground(mContext.getDrawable(R.drawable.bordershadow));
                }

            }
        }

        return result;
    }
}
