/*
 * Pairs a TableLayout with a DigitalDocumentFormElement; the constructor stores both references as
 * given.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

import android.widget.TableLayout;

public class DigitalDocumentTableElement {

    public TableLayout tableLayout;
    public DigitalDocumentFormElement formElement;

    public DigitalDocumentTableElement(TableLayout table, DigitalDocumentFormElement form)
    {
        this.tableLayout = table;
        this.formElement = form;
    }

}
