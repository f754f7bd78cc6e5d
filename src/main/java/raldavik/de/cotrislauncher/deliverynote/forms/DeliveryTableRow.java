/*
 * Holds the cells of one table row as an ordered list of TableRowValue objects, which starts out
 * empty.
 */
package raldavik.de.cotrislauncher.deliverynote.forms;

import raldavik.de.cotrislauncher.util.MoshiObject;

import java.util.ArrayList;
import java.util.List;

public class DeliveryTableRow extends MoshiObject {
    public List<TableRowValue> rowCells = new ArrayList<>();
}
