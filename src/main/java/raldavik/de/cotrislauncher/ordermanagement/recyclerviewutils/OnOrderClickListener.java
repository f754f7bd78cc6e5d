package raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils;

import raldavik.de.cotrislauncher.ordermanagement.utils.Order;

/**
 * Receives taps on a whole order row, with the order and position from its last bind.
 */
public interface OnOrderClickListener {
    /**
     * Wird für Click-Event auf Order Elementen verwendet
     * Wird im ListViewHolder nach OnClick verwendet
     * @param order
     * @param position
     */
    void onOrderClickListener(Order order, int position);
}
