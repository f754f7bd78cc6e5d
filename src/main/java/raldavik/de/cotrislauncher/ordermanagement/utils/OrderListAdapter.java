/*
 * Renders Order objects as list rows showing number, address, customer, info, status and an index
 * badge, reusing rows through a ViewHolder kept in the row tag. Each row has four icon frames that
 * carry the row position as their tag. The adapter is both their touch and click listener. Touches
 * recolor the pressed frame, and clicks become a position plus an action code passed to the
 * ListViewClickHandler set through setListViewClickHandler. Badge and row colors come from the
 * order type, the selected flag and the paused state "299".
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import raldavik.de.cotrislauncher.R;

import java.util.ArrayList;
import java.util.List;

public class OrderListAdapter
        extends ArrayAdapter<Order>
        implements View.OnClickListener, View.OnTouchListener {


    /**
     * Separate copy of the constructor's list. getView reads items through getItem, not from this
     * copy.
     */
    private ArrayList<Order> orderList;

    Context mContext;

    /**
     * May stay null, in which case onClick does nothing.
     */
    private ListViewClickHandler listViewClickHandler;

    public void setListViewClickHandler(ListViewClickHandler listViewClickHandler) {
        this.listViewClickHandler = listViewClickHandler;
    }

    // View lookup cache
    private static class ViewHolder {
        TextView omlvTextViewOrderNumber, omlvTextViewOrderNumberContent, omlvTextViewAddressContent, omlvTextViewInfo, omlvTextViewInfoContent, omlvTextViewCustomerNameContent, omlvTextViewStatus;
        ConstraintLayout omclFrameLayoutCircle;
        FrameLayout omamlvframeImageInfo, omamlvframeImageMultibox, omamlvframeImageFile, omamlvframeImageUrl;
        LinearLayout omllFrame;
        ImageView omamivClient, omamivLocation, omamivInfo;
    }

    public OrderListAdapter(Context context, int resource, List<Order> objects) {
        super(context, resource, objects);

        this.orderList = new ArrayList<>(objects);
        this.mContext = context;
    }

    @Override
    public void add(Order object) {
        super.add(object);
    }

    /**
     * Reads the position that getView stored in the frame's tag. That tag must be an Integer,
     * which holds for the four frames because getView sets it on every bind. The file, info and
     * URL frames report action 0, the multibox frame reports action 1, and any other view id
     * reports nothing.
     */
    @Override
    public void onClick(View v) {
        if (listViewClickHandler != null) {
            int position = (Integer) v.getTag();
            if (position >= 0) {
                if (v.getId() == R.id.omamlvframeImageFile || v.getId() == R.id.omamlvframeImageInfo || v.getId() == R.id.omamlvframeImageUrl) {
                    listViewClickHandler.getClickHandler(position, 0);
                } else if (v.getId() == R.id.omamlvframeImageMultibox) {
                    listViewClickHandler.getClickHandler(position, 1);
                }
            }
        }
    }

    /**
     * Listeners and position tags are rebound on every call, even for a null item, so a recycled
     * row's frames always point at the current position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Order order = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // attachToRoot is false because the ListView attaches the row itself.
            convertView = inflater.inflate(R.layout.ordermanagement_listview_order, parent, false);

            viewHolder.omlvTextViewOrderNumber = (TextView) convertView.findViewById(R.id.omlvTextViewOrderNumber);
            viewHolder.omlvTextViewOrderNumberContent = (TextView) convertView.findViewById(R.id.omlvTextViewOrderNumberContent);
            viewHolder.omlvTextViewAddressContent = (TextView) convertView.findViewById(R.id.omlvTextViewAddressContent);
            viewHolder.omlvTextViewInfo = (TextView) convertView.findViewById(R.id.omlvTextViewInfo);
            viewHolder.omlvTextViewInfoContent = (TextView) convertView.findViewById(R.id.omlvTextViewInfoContent);
            viewHolder.omlvTextViewCustomerNameContent = (TextView) convertView.findViewById(R.id.omlvTextViewCustomerNameContent);
            viewHolder.omlvTextViewStatus = (TextView) convertView.findViewById(R.id.omlvTextViewStatus);

            viewHolder.omclFrameLayoutCircle = (ConstraintLayout) convertView.findViewById(R.id.omclFrameLayoutCircle);
            viewHolder.omamivClient = (ImageView) convertView.findViewById(R.id.omamivClient);
            viewHolder.omamivLocation = (ImageView) convertView.findViewById(R.id.omamivLocation);
            viewHolder.omamivInfo = (ImageView) convertView.findViewById(R.id.omamivInfo);
            viewHolder.omamlvframeImageFile = (FrameLayout) convertView.findViewById(R.id.omamlvframeImageFile);
            viewHolder.omamlvframeImageUrl = (FrameLayout) convertView.findViewById(R.id.omamlvframeImageUrl);
            viewHolder.omamlvframeImageInfo = (FrameLayout) convertView.findViewById(R.id.omamlvframeImageInfo);
            viewHolder.omamlvframeImageMultibox = (FrameLayout) convertView.findViewById(R.id.omamlvframeImageMultibox);
            viewHolder.omllFrame = (LinearLayout) convertView.findViewById(R.id.omllFrame);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.omamlvframeImageInfo.setOnClickListener(this);
        viewHolder.omamlvframeImageMultibox.setOnClickListener(this);
        viewHolder.omamlvframeImageFile.setOnClickListener(this);
        viewHolder.omamlvframeImageUrl.setOnClickListener(this);

        viewHolder.omamlvframeImageInfo.setOnTouchListener(this);
        viewHolder.omamlvframeImageMultibox.setOnTouchListener(this);
        viewHolder.omamlvframeImageFile.setOnTouchListener(this);
        viewHolder.omamlvframeImageUrl.setOnTouchListener(this);

        viewHolder.omamlvframeImageInfo.setTag(position);
        viewHolder.omamlvframeImageMultibox.setTag(position);
        viewHolder.omamlvframeImageFile.setTag(position);
        viewHolder.omamlvframeImageUrl.setTag(position);

        // Only a non-null item updates the texts, visibility and colors. For a null item, a
        // recycled row keeps its previous content.
        if (order != null) {
            viewHolder.omlvTextViewOrderNumberContent.setText(order.getNumber());
            viewHolder.omlvTextViewAddressContent.setText(order.getAddress());

            // A missing customer name or info shows "-", so no stale text is left over from a
            // recycled row.
            String customerName = order.getCustomerName();
            if (customerName == null) {
                customerName = "-";
            }
            viewHolder.omlvTextViewCustomerNameContent.setText(customerName);

            String info = order.getInfo();
            if (info == null) {
                info = "-";
            }
            viewHolder.omlvTextViewInfoContent.setText(info);

            viewHolder.omlvTextViewOrderNumber.setText(order.getIndex());


            // Types 0 and 1 and any unknown value use the plain badge, while types 2 and 3 each
            // get their own. For example, ordertype 3 gives numbercircle_delivery.
            switch (order.ordertype) {
                case 0:
                case 1:
                    viewHolder.omlvTextViewOrderNumber.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.numbercircle));
                    break;
                case 2:
                    viewHolder.omlvTextViewOrderNumber.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.numbercircle_pickup));
                    break;
                case 3:
                    viewHolder.omlvTextViewOrderNumber.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.numbercircle_delivery));
                    break;
                default:
                    viewHolder.omlvTextViewOrderNumber.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.numbercircle));
                    break;
            }

            // A null result from getState is shown as "-".
            String status = order.getState(order.state);

            if (status != null) {
                viewHolder.omlvTextViewStatus.setText(status);
            } else {
                viewHolder.omlvTextViewStatus.setText("-");
            }

            // files must be non-null, because equals is called on it. The file frame appears only
            // for the exact string "1", so "01" or "true" hide it.
            if (order.files.equals("1")) {
                viewHolder.omamlvframeImageFile.setVisibility(View.VISIBLE);
            } else {
                viewHolder.omamlvframeImageFile.setVisibility(View.GONE);
            }

            if (order.hasValidUrl()) {
                viewHolder.omamlvframeImageUrl.setVisibility(View.VISIBLE);
            } else {
                viewHolder.omamlvframeImageUrl.setVisibility(View.GONE);
            }

            // Row background depends on selection and state
            if (order.selected) {
                // Selection takes priority over state, so a selected order in state "299" gets the
                // selected color, not the paused color.
                viewHolder.omclFrameLayoutCircle.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.raldavik_om_green));
                viewHolder.omllFrame.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.raldavik_om_green));

            } else {
                // Paused order
                if (order.state.equals("299")) {
                    viewHolder.omclFrameLayoutCircle.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.raldavik_om_list_paused_order));
                    viewHolder.omllFrame.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.raldavik_om_list_paused_order));

                } else {
                    viewHolder.omclFrameLayoutCircle.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.raldavik_om_background_color_light));
                    viewHolder.omllFrame.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.raldavikColorBrightBlue));
                }
            }
        }
        return convertView;
    }

    /**
     * Gives pressed feedback on the four frames. ACTION_DOWN sets raldavik_om_background_color,
     * and ACTION_UP or ACTION_CANCEL restores raldavik_om_background_color_light. Other actions,
     * such as ACTION_MOVE, change nothing.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {


        if (view != null && mContext != null) {

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.setBackgroundColor(mContext.getResources().getColor(R.color.raldavik_om_background_color));
                    view.invalidate();
                    break;
                case MotionEvent.ACTION_UP: //finish
                case MotionEvent.ACTION_CANCEL:
                    view.setBackgroundColor(mContext.getResources().getColor(R.color.raldavik_om_background_color_light));
                    view.invalidate();
                    break;
            }
        }
        // Returning false leaves the event unconsumed, so the frame's own touch handling still
        // runs and onClick is still delivered.
        return false;
    }
}
