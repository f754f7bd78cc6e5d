/*
 * Renders Vehicle items as list rows, each showing a fixed title from string resources, the
 * vehicle number and its cin. getView inflates the row layout only for fresh rows and keeps the
 * views it finds in a ViewHolder stored as the row's tag, so recycled rows skip the lookups. The
 * vehicle image gets this adapter as click listener and is tagged with its row position.
 */
package raldavik.de.cotrislauncher.ordermanagement.utils;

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

public class VehicleListAdapter extends ArrayAdapter<Vehicle> implements View.OnClickListener {

    private ArrayList<Vehicle> vehicleList;
    private int lastPosition = -1;
    Context mContext;

    private static class ViewHolder {
        TextView omlvvTextViewVehicle;
        TextView omlvvTextViewVehicleCin;
        TextView omlvvTextViewVehicleContent;
        ImageView omlvvImageVehicle;
    }// class ViewHolder

    public VehicleListAdapter(Context context, int textViewResourceId, List<Vehicle> objects){
        super(context, textViewResourceId, objects);
        vehicleList = new ArrayList<>(objects);
        mContext = context;
    }//constructor

    @Override
    public void add(Vehicle v){
        super.add(v);
    }//function add

    @Override
    public void onClick(View v) {
    }// function onClick

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        Vehicle item = getItem(position);
        ViewHolder viewHolder;

        // A reused row already carries its ViewHolder; only a new row is inflated and has its
        // views looked up.
        if(convertView == null){
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.ordermanagement_listview_vehicles, parent, false);

            viewHolder.omlvvTextViewVehicle = (TextView)convertView.findViewById(R.id.omlvvTextViewVehicle);
            viewHolder.omlvvTextViewVehicleContent = (TextView)convertView.findViewById(R.id.omlvvTextViewVehicleContent);
            viewHolder.omlvvImageVehicle = (ImageView)convertView.findViewById(R.id.omlvvImageVehicle);
            viewHolder.omlvvTextViewVehicleCin = (TextView) convertView.findViewById(R.id.omlvvTextViewVehilceCin);

            convertView.setTag(viewHolder);
        } else{
            viewHolder = (ViewHolder)convertView.getTag();
        }// else

        lastPosition = position;

        // Every bind rewrites the texts, the listener and the tag, because a recycled row may have
        // shown another vehicle before.
        if(item != null){
            viewHolder.omlvvTextViewVehicle.setText(R.string.vehicle_title);
            viewHolder.omlvvTextViewVehicleContent.setText(item.number);
            viewHolder.omlvvImageVehicle.setOnClickListener(this);
            viewHolder.omlvvImageVehicle.setTag(position);
            viewHolder.omlvvTextViewVehicleCin.setText(item.cin);
        }// if

        return convertView;
    }// function getView
}// class VehicleListAdapter
