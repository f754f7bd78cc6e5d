/*
 * Groups the DigitalDocumentFormElement objects of one row with a manuallyAdded flag; cloneRow
 * builds a new row whose list holds the cloneElement result of each element, in the same order.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

import java.util.ArrayList;
import java.util.List;

public class DigitalDocumentTableFormRow {

    public List<DigitalDocumentFormElement> formElementList;
    public boolean manuallyAdded;


    public DigitalDocumentTableFormRow()
    {
        formElementList = new ArrayList<>();
    }

    public DigitalDocumentTableFormRow cloneRow()
    {
        DigitalDocumentTableFormRow copy = new DigitalDocumentTableFormRow();

        for(DigitalDocumentFormElement elem : formElementList) {
            DigitalDocumentFormElement cpy = elem.cloneElement();
            copy.formElementList.add(cpy);
        }

        return copy;
    }


}
