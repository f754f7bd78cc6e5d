/*
 * Binds a list of Order objects to a RecyclerView, drawing a null entry as a loading row with a
 * spinning progress bar and every other entry as an order row. The constructor adds a scroll
 * listener that asks OnLoadMoreDataListener for more data when the last visible row comes within
 * visibleThreshold of the end; isLoading blocks further requests until setLoaded is called. A
 * click on a whole row goes to OnOrderClickListener with the order and position stored at bind
 * time. Clicks on the four icon frames go to ListViewClickHandler with the position kept in the
 * view tag, and touches on those frames swap their background color.
 */
package raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.ordermanagement.utils.ListViewClickHandler;
import raldavik.de.cotrislauncher.ordermanagement.utils.Order;
import raldavik.de.cotrislauncher.util.Util;

import java.util.List;

public class OrderListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnTouchListener {

    /**
     * View types returned by getItemViewType; the loading type stands for a null entry in
     * orderList.
     */
    private final int           VIEW_TYPE_ITEM = 0;             // viewHolder type for order elements
    private final int           VIEW_TYPE_LOADING = 1;          // viewHolder type for loading element
    /**
     * Receives icon-frame clicks; while null those clicks are ignored.
     */
    private ListViewClickHandler listViewClickHandler;
    private OnOrderClickListener orderClickListener;
    /**
     * The same list object the caller passed in; a null list counts as zero items.
     */
    private List<Order>         orderList;
    private OnLoadMoreDataListener onLoadMoreDataListener;
    /**
     * Set when a load is requested or by setInitializing, cleared by setLoaded or when no load
     * listener exists; while true, scrolling requests nothing.
     */
    private boolean             isLoading;                      // loading = true, else = false
    /**
     * Rows of slack before the end that trigger a load; with 20 items, reaching last visible index
     * 15 gives 20 <= 15 + 5 and triggers one.
     */
    private int                 visibleThreshold = 5;
    private int                 lastVisibleItem;                // the last visible item in the list
    private int                 totalItemCount;                 // list size
    private Activity            activity;                       // activity where the Adapter is used
    private Context             mContext;

    private static final String TAG = "OrdRecyclerAdapt";

    public OrderListRecyclerAdapter(RecyclerView recyclerView, List<Order> orderList, Activity activity) {

        this.activity                   = activity;
        // Colors and drawables come from the application context, while onCreateViewHolder
        // inflates with the activity.
        this.mContext                   = activity.getApplicationContext();
        this.orderList                  = orderList;
        // Any layout manager that is not a LinearLayoutManager fails this cast at construction; a
        // null manager turns the scroll check into a no-op.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Any exception in the check is logged with its message and swallowed, so
                // scrolling goes on.
                try {
                    super.onScrolled(recyclerView, dx, dy);
                    if (layoutManager != null) {
                        // verbleibende items berechnen und ggf. neue anfordern
                        totalItemCount = layoutManager.getItemCount();
                        lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                        // With 30 items, last visible index 25 triggers a load (30 <= 30) but
                        // index 24 does not (30 <= 29 is false).
                        if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            // load next list with additional orders
                            isLoading = true;
                            // The flag is raised before calling out, so a listener that calls
                            // setLoaded right away leaves it cleared; without a listener it drops
                            // back so a listener set later can still fire.
                            if (onLoadMoreDataListener != null) {
                                onLoadMoreDataListener.onLoadMore();
                            } else {
                                isLoading = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * bindet den ClickHandler von der eigenen Listview
     * @param listViewClickHandler
     */
    public void setListViewClickHandler(ListViewClickHandler listViewClickHandler){
        this.listViewClickHandler = listViewClickHandler;
    }

    public void setOnOrderClickListener(OnOrderClickListener orderClickListener) {
        this.orderClickListener = orderClickListener;
    }

    private Context getContext() {
        return this.mContext;
    }

    public void setOnLoadMoreListener(OnLoadMoreDataListener onLoadMoreListener) {
        this.onLoadMoreDataListener = onLoadMoreListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(activity).inflate(R.layout.ordermanagement_listview_order, parent, false);
            return new OrderViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(activity).inflate(R.layout.ordermanagement_listview_loading, parent, false);
            return new LoadingViewHolder(view);
        }
        // Only reached for a view type other than the two constants, which getItemViewType never
        // returns.
        return null;
    }

    @Override
    public void onClick(View v) {
        // click handling is passed to the own ListViews ClickHandler
        if (listViewClickHandler != null) {
            // Reads back the adapter position that onBindViewHolder stores on all four frames.
            int pos = (int) v.getTag();
            if (pos >= 0) {
                // File, info and URL frames share action code 0, the multibox frame uses 1, and
                // any other view id does nothing.
                if (v.getId() == R.id.omamlvframeImageFile || v.getId() == R.id.omamlvframeImageInfo || v.getId() == R.id.omamlvframeImageUrl) {
                    listViewClickHandler.getClickHandler(pos, 0);
                } else if (v.getId() == R.id.omamlvframeImageMultibox) {
                    listViewClickHandler.getClickHandler(pos, 1);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v != null && mContext != null) {
            int action = event.getAction();

            // Pressing shows the normal background color; release or cancel restores the light
            // one.
            if (action == MotionEvent.ACTION_DOWN) {
                v.setBackgroundColor(mContext.getResources().getColor(R.color.raldavik_om_background_color));
                v.invalidate();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundColor(mContext.getResources().getColor(R.color.raldavik_om_background_color_light));
                v.invalidate();
            }
        }

        // Returning false leaves the event unconsumed, so the click listener still gets the tap.
        return false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof OrderViewHolder) {
            OrderViewHolder userViewHolder = (OrderViewHolder) holder;

            // Null entries get the loading view type, so an order row normally finds a non-null
            // order here.
            Order order = orderList.get(position);

            if (order != null) {
                // fill data from order in the ViewHolders elements
                userViewHolder.omlvTextViewOrderNumberContent.setText(order.getNumber());
                userViewHolder.omlvTextViewAddressContent.setText(order.getAddress());
                String customerName = order.getCustomerName();
                // A missing customer name or info text is shown as "-".
                if (customerName == null) { customerName = "-"; }
                userViewHolder.omlvTextViewCustomerNameContent.setText(customerName);
                String info = order.getInfo();
                if (info == null) info = "-";
                userViewHolder.omlvTextViewInfoContent.setText(info);
                userViewHolder.omlvTextViewOrderNumber.setText(order.getIndex());

                // Order type picks the circle drawable: 2 pickup, 3 delivery, any other value the
                // plain circle.
                switch(order.ordertype){
                    case 2: //Pickup
                        userViewHolder.omlvTextViewOrderNumber.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.numbercircle_pickup));
                        break;
                    case 3: //Delivery
                        userViewHolder.omlvTextViewOrderNumber.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.numbercircle_delivery));
                        break;
                    default: //None
                        userViewHolder.omlvTextViewOrderNumber.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.numbercircle));
                        break;
                }

                // Status text comes from getState, and null is shown as "-".
                String status = order.getState(order.state);
                if (status != null) {
                    userViewHolder.omlvTextViewStatus.setText(status);
                } else {
                    userViewHolder.omlvTextViewStatus.setText("-");
                }
                // files is compared as text, so only exactly "1" shows the file icon.
                if (order.files.equals("1")) {
                    userViewHolder.omamlvframeImageFile.setVisibility(View.VISIBLE);
                } else {
                    userViewHolder.omamlvframeImageFile.setVisibility(View.GONE);
                }
                if (order.hasValidUrl()) {
                    userViewHolder.omamlvframeImageUrl.setVisibility(View.VISIBLE);
                } else {
                    userViewHolder.omamlvframeImageUrl.setVisibility(View.GONE);
                }

                // Selection wins over pause: a selected order with state "299" is still drawn
                // green.
                if (order.selected) {
                    // change colorFilter on selected orders
                    userViewHolder.omclFrameLayoutCircle.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.raldavik_om_green));
                    userViewHolder.omllFrame.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.raldavik_om_green));
                } else if (order.state.equals("299")){
                    //paused Order
                    userViewHolder.omclFrameLayoutCircle.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.raldavik_om_list_paused_order));
                    userViewHolder.omllFrame.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.raldavik_om_list_paused_order));
                } else {
                    userViewHolder.omclFrameLayoutCircle.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.raldavik_om_background_color_light));
                    userViewHolder.omllFrame.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.raldavikColorBrightBlue));

                }

                // Listeners and tags are set on every bind because recycled holders come back at
                // new positions; the tag is what onClick reads.
                userViewHolder.omamlvframeImageInfo.setOnClickListener(this);
                userViewHolder.omamlvframeImageMultibox.setOnClickListener(this);
                userViewHolder.omamlvframeImageFile.setOnClickListener(this);
                userViewHolder.omamlvframeImageUrl.setOnClickListener(this);
                userViewHolder.omamlvframeImageInfo.setOnTouchListener(this);
                userViewHolder.omamlvframeImageMultibox.setOnTouchListener(this);
                userViewHolder.omamlvframeImageFile.setOnTouchListener(this);
                userViewHolder.omamlvframeImageUrl.setOnTouchListener(this);
                userViewHolder.omamlvframeImageInfo.setTag(position);
                userViewHolder.omamlvframeImageMultibox.setTag(position);
                userViewHolder.omamlvframeImageFile.setTag(position);
                userViewHolder.omamlvframeImageUrl.setTag(position);

                userViewHolder.setPosition(position);   // position of touched ViewHolder (e.g. needed to set order as selected)
                userViewHolder.setOrder(order);         // order associated with touched ViewHolder
            }

        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // A loading row only needs its progress bar spinning.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

    }

    /**
     * Returns null for a null list; otherwise indexes directly, so a loading slot yields null and
     * an out-of-range position throws.
     */
    public Order getOrder(int position){
        if(orderList == null)return null;
        return orderList.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty recycler instead of an error.
        return orderList == null ? 0 : orderList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry at any position is drawn as the loading row.
        return orderList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * Must be called once a requested load finishes; until then scrolling triggers no further
     * onLoadMore.
     */
    public void setLoaded() {
        isLoading = false;
    }

    public void setInitializing() {
        // Blocks scroll-triggered loading until setLoaded is called.
        isLoading = true;
    }

    /**
     * Holds the views of one order row plus the order and position last bound to it, which a row
     * click hands to OnOrderClickListener.
     */
    private class OrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView            omlvTextViewOrderNumber;                // order number
        TextView            omlvTextViewOrderNumberContent;         // order short number
        TextView            omlvTextViewAddressContent;             // order address
        TextView            omlvTextViewInfo;                       // order info text
        TextView            omlvTextViewInfoContent;                // order info text value
        TextView            omlvTextViewCustomerNameContent;        // order customer name
        TextView            omlvTextViewStatus;                     // order status
        ConstraintLayout    omclFrameLayoutCircle;
        ImageView           omamivClient;
        ImageView           omamivInfo;
        ImageView           omamivLocation;
        FrameLayout         omamlvframeImageInfo;
        FrameLayout         omamlvframeImageMultibox;
        FrameLayout         omamlvframeImageFile;
        FrameLayout         omamlvframeImageUrl;
        public Order        order;                                  // the order associated with the ViewHolder listed in the ListView
        public int          position;                               // position of the current ViewHolder
        LinearLayout        omllFrame;                              // Linear Layout als Hintergrund

        public OrderViewHolder(View v) {
            super(v);
            omlvTextViewOrderNumber = (TextView) v.findViewById(R.id.omlvTextViewOrderNumber);
            omlvTextViewOrderNumberContent = (TextView) v.findViewById(R.id.omlvTextViewOrderNumberContent);
            omlvTextViewAddressContent = (TextView) v.findViewById(R.id.omlvTextViewAddressContent);
            omlvTextViewInfo = (TextView) v.findViewById(R.id.omlvTextViewInfo);
            omlvTextViewInfoContent = (TextView) v.findViewById(R.id.omlvTextViewInfoContent);
            omlvTextViewCustomerNameContent = (TextView) v.findViewById(R.id.omlvTextViewCustomerNameContent);
            omlvTextViewStatus = (TextView) v.findViewById(R.id.omlvTextViewStatus);
            omclFrameLayoutCircle = (ConstraintLayout) v.findViewById(R.id.omclFrameLayoutCircle);
            omamivClient = (ImageView) v.findViewById(R.id.omamivClient);
            omamivLocation = (ImageView) v.findViewById(R.id.omamivLocation);
            omamivInfo = (ImageView) v.findViewById(R.id.omamivInfo);
            omamlvframeImageFile = (FrameLayout) v.findViewById(R.id.omamlvframeImageFile);
            omamlvframeImageUrl = (FrameLayout) v.findViewById(R.id.omamlvframeImageUrl);
            omamlvframeImageInfo = (FrameLayout) v.findViewById(R.id.omamlvframeImageInfo);
            omamlvframeImageMultibox = (FrameLayout) v.findViewById(R.id.omamlvframeImageMultibox);
            omllFrame = (LinearLayout) v.findViewById(R.id.omllFrame);
            // The whole row reports clicks here; the icon frames get their own listener in
            // onBindViewHolder.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // click handling is passed to the order click listener
            if (orderClickListener != null) {
                // Uses the order and position stored at bind time, not a fresh lookup in the list.
                orderClickListener.onOrderClickListener(order, position);
            }
        }

        /**
         * sets the order the ViewHolder is associated with
         * @param order     order that the ViewHolder is associated with
         */
        private void setOrder(Order order) {
            this.order = order;
        }

        /**
         * sets the position of the ViewHolder to store it for later use
         * @param position  position of the associated ViewHolder
         */
        private void setPosition(int position) {
            this.position = position;
        }

    }

    /**
     * Row shown for a null list entry, holding only the progress bar.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar  progressBar;

        public LoadingViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.ollProgressBarLoading);
        }

    }
}
