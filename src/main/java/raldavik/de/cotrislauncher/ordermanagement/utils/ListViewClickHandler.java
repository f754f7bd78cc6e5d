package raldavik.de.cotrislauncher.ordermanagement.utils;

/**
 * Interface for clickable ListView items
 */
public interface ListViewClickHandler {

    /**
     * Get the click handler from the clicked list element and perform an action
     * @param item_id Id of the list element to perform an action
     * @param position Position of where the list element has been clicked
     */
    void getClickHandler(int item_id, int position);
}
