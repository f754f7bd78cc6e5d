/*
 * Callback the adapter calls when scrolling nears the end of the loaded orders.
 */
package raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils;

public interface OnLoadMoreDataListener {
    void onLoadMore();
}
