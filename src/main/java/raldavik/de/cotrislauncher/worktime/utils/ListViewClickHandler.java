/*
 * Callback that receives the list position of a clicked row.
 */
package raldavik.de.cotrislauncher.worktime.utils;

public interface ListViewClickHandler {
    void getClickHandler(int position);
}
