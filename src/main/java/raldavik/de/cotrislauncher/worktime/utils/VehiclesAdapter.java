/*
 * Binds a list of Vehicle items to rows inflated from the worktime_listview_vehicles layout,
 * showing each vehicle's text and a check image that reflects its checked flag. Rows are recycled
 * through a ViewHolder stored as the row's tag, so the findViewById lookups run only when a row is
 * first inflated. The adapter itself handles clicks on each row's check image: the row position is
 * stored as that image's tag, and onClick passes it to the registered ListViewClickHandler.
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

public class VehiclesAdapter extends ArrayAdapter<Vehicle> implements View.OnClickListener{

    private ArrayList<Vehicle> vehicles;
    Context mContext;
    /**
     * Receives the positions of clicked rows; while it is null, clicks are ignored.
     */
    private ListViewClickHandler listViewClickHandler;

    public void setListViewClickHandler(ListViewClickHandler listViewClickHandler){
        this.listViewClickHandler = listViewClickHandler;
    }

    @Override
    public void onClick(View v) {
        if(listViewClickHandler != null) {
            // getView sets this tag to the row position, so the cast holds for check images bound
            // by this adapter.
            int position = (Integer)v.getTag();
            if(position >= 0){
                listViewClickHandler.getClickHandler(position);
            }
        }
    }

    private static class ViewHolder {
        ImageView wlvImageCheck;
        ImageView wlvImageSave;
        TextView wlvTextViewVehicle;
        TextView wlvTextViewVehicleNumber;
    }

    public VehiclesAdapter(Context context, int textViewResourceId, List<Vehicle> objects) {
        super(context, textViewResourceId, objects);
        // Copies the given list, so later changes to the caller's list do not reach this field.
        this.vehicles = new ArrayList<>(objects);
        mContext = context;
    }

    @Override
    public void add(Vehicle object) {
        super.add(object);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Vehicle vehicle = getItem(position);
        ViewHolder holder;

        if(convertView == null) {
            holder = new ViewHolder();

            LayoutInflater vi = LayoutInflater.from(getContext());
            convertView = vi.inflate(R.layout.worktime_listview_vehicles, parent, false);

            holder.wlvTextViewVehicle = (TextView) convertView.findViewById(R.id.wlvTextViewVehicle);
            holder.wlvTextViewVehicleNumber = (TextView) convertView.findViewById(R.id.wlvTextViewVehicleNumber);
            holder.wlvImageSave = (ImageView) convertView.findViewById(R.id.wlvImageSave);
            holder.wlvImageCheck = (ImageView) convertView.findViewById(R.id.wlvImageCheck);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Listener and tag are set on every bind because a recycled row may still carry the
        // position of a different item.
        holder.wlvImageCheck.setOnClickListener(this);
        holder.wlvImageCheck.setTag(position);

        if(vehicle != null) {
            holder.wlvTextViewVehicleNumber.setText(vehicle.getText());

            if(mContext != null){
                // A checked vehicle gets the green done icon; an unchecked one has its icon
                // cleared and shows the bordered shadow background.
                if(vehicle.checked){
                    holder.wlvImageCheck.setImageDrawable(mContext.getDrawable(R.drawable.ic_done_green));
                }else{
                    holder.wlvImageCheck.setImageDrawable(null);
                    holder.wlvImageCheck.setBackground(mContext.getDrawable(R.drawable.bordershadow));
                }

            }
        }

        return  convertView;
    }
}
