/*
 * Renders Tour items as list rows and reports taps on each row's info icon. getView inflates a row
 * once, caches its views in a ViewHolder stored as the row's tag, and on every bind writes the
 * tour name, a date converted by getDateTime, and the row position as a tag on the clickable
 * views. onClick reads that position back and passes it to the ListViewClickHandler given to
 * setListViewClickHandler. onTouch meanwhile tints the pressed view.
 */
package raldavik.de.cotrislauncher.ordermanagement.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TourListAdapter extends ArrayAdapter<Tour> implements View.OnClickListener, View.OnTouchListener{

    private ArrayList<Tour> tourList;
    Context mContext;

    private ListViewClickHandler listViewClickHandler;

    /**
     * Until a handler is set here, onClick returns without doing anything.
     */
    public void setListViewClickHandler(ListViewClickHandler listViewClickHandler){
        this.listViewClickHandler = listViewClickHandler;
    }

    // to make the rows pressed!
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(v == null || mContext == null) return false;

        // On press the view gets the light background colour. On release or cancel it returns to
        // the tile colour, so a gesture that is cancelled also restores it.
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundColor(mContext.getResources().getColor(R.color.raldavik_om_background_color_light));
                v.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(mContext.getResources().getColor(R.color.raldavik_om_tile_color_background));
                v.invalidate();
                break;
        }// event

        // Returning false leaves the touch event unconsumed, so the view still gets the click that
        // onClick handles.
        return false;
    }//function onTouch

    private static class ViewHolder {
        TextView omlvTextViewTourContent;
        TextView omlvTextViewDateContent;
        FrameLayout omlvFrameLayoutImageInfo;
        ImageView omlvImageTour, omtlvImageInfo;
    }// class ViewHolder

    public TourListAdapter(Context context, int textViewResourceId, List<Tour> objects){
        super(context, textViewResourceId, objects);
        tourList = new ArrayList<>(objects);
        mContext = context;
    }//constructor TourListAdapter

    @Override
    public void add(Tour t){
        super.add(t);
    }//function add

    @Override
    public void onClick(View v) {
        if(listViewClickHandler == null) return;

        // The tag is the row position written in getView; a negative value is discarded.
        int position = (Integer)v.getTag();
        if(position < 0) return;

        switch (v.getId()){
            case R.id.omlvFrameLayoutImageInfo:
            case R.id.omtlvImageInfo:
                // Both the info image and its surrounding frame report the position together with
                // the constant 2; any other view id does nothing.
                listViewClickHandler.getClickHandler(position, 2);
            break;
        }// switch
    }//function onClick

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        Tour item = getItem(position);
        ViewHolder viewHolder;

        // Rows are recycled: only a fresh row is inflated and has its views looked up, while a
        // reused row hands back its ViewHolder from its tag.
        if(convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.ordermanagement_listview_tour, parent, false);

            viewHolder.omlvTextViewTourContent = (TextView) convertView.findViewById(R.id.omlvTextViewTourContent);
            viewHolder.omlvTextViewDateContent = (TextView)convertView.findViewById(R.id.omlvTextViewDateContent);
            viewHolder.omlvImageTour = (ImageView)convertView.findViewById(R.id.omlvImageTour);
            viewHolder.omlvFrameLayoutImageInfo = (FrameLayout)convertView.findViewById(R.id.omlvFrameLayoutImageInfo);
            viewHolder.omtlvImageInfo = (ImageView)convertView.findViewById(R.id.omtlvImageInfo);

            convertView.setTag(viewHolder);
        } else{
            viewHolder = (ViewHolder) convertView.getTag();
        }// else

        if(item != null){
            viewHolder.omlvTextViewTourContent.setText(item.getName());
            viewHolder.omlvTextViewDateContent.setText(getDateTime(0,item.date));
            // Listeners and position tags are set again on every bind, because a recycled row may
            // have shown a different position before.
            viewHolder.omlvImageTour.setTag(position);
            viewHolder.omtlvImageInfo.setOnClickListener(this);
            viewHolder.omlvFrameLayoutImageInfo.setOnClickListener(this);
            viewHolder.omtlvImageInfo.setOnTouchListener(this);
            viewHolder.omlvFrameLayoutImageInfo.setOnTouchListener(this);
            viewHolder.omtlvImageInfo.setTag(position);
            viewHolder.omlvFrameLayoutImageInfo.setTag(position);
        }// if

        return convertView;
    }//function getView

    /**
     * Mode 0 reads the timestamp as UTC and prints only the day in the device's time zone, so a
     * UTC time late in the evening can show as the next day in a zone ahead of UTC. Input that
     * cannot be parsed, or a mode other than 0 or 1, yields an empty string.
     */
    private String getDateTime(int i, String date){
        SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        SimpleDateFormat sdfOutputDate = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat sdfOutputTime = new SimpleDateFormat("HH:mm:ss");

        switch (i){
            case 0:
                try{
                    sdfInput.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date result = sdfInput.parse(date);
                    sdfOutputDate.setTimeZone(TimeZone.getDefault());
                    return sdfOutputDate.format(result);
                } catch (ParseException e){
                }// catch
            break;

            case 1:
                try{
                    Date result = sdfInput.parse(date);
                    return sdfOutputTime.format(result);
                } catch (ParseException e){
                }// catch
            break;
        }// switch

        return "";
    }//function getDateTime

}//class TourListAdapter
