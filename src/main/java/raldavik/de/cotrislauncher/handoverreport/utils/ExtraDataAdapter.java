package raldavik.de.cotrislauncher.handoverreport.utils;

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

/**
 * Header/value rows. ArrayAdapter uses the constructor's list as its backing store, so add and
 * clear change the caller's list.
 */
public class ExtraDataAdapter extends ArrayAdapter<CheckList.ExtraData> {

    private ArrayList<CheckList.ExtraData> extraDataList;
    Context mContext;

    // View Holder caching the row's views
    private static class ViewHolder{
        TextView hrledTextViewHeader;
        TextView hrledTextViewValue;
        ImageView hrledImageInfo;
    }

    // constructor
    public ExtraDataAdapter(Context context, int resource, List<CheckList.ExtraData> extraDataList){
        super(context, resource, extraDataList);
        // A copy taken at construction. getView reads rows through getItem, not from this field.
        this.extraDataList = new ArrayList<>(extraDataList);
        mContext = context;
    }

    @Override
    public void add(CheckList.ExtraData object) {
        //item count gets increased in here
        super.add(object);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // get the data item for this position
        CheckList.ExtraData extraData = getItem(position);
        ViewHolder viewHolder;

        // check if a view is already around, if not store it
        if(convertView == null){
            // get view holder
            viewHolder = new ViewHolder();

            // create view
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.handover_report_listview_extra_data, parent, false);
            viewHolder.hrledTextViewHeader = (TextView) convertView.findViewById(R.id.hrledTextViewHeader);
            viewHolder.hrledTextViewValue = (TextView) convertView.findViewById(R.id.hrledTextViewValue);
            // hrledImageInfo is looked up and kept in the holder, but getView never sets it.
            viewHolder.hrledImageInfo = (ImageView) convertView.findViewById(R.id.hrledImageInfo);
            convertView.setTag(viewHolder);

            // reuse the stored view holder
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // populate views
        if(extraData !=null){
            viewHolder.hrledTextViewHeader.setText(extraData.header);
            viewHolder.hrledTextViewValue.setText(extraData.value);
        }

        // return completed view to be rendered
        return convertView;
    }
}
