/*
 * Links a DigitalDocumentFormElement to an optional LinearLayout; the one-argument constructor
 * leaves spinnerLayout null, so code using it must assign the layout before touching it.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

import android.widget.LinearLayout;

public class DigitalDocumentSpinnerElement {

    public LinearLayout spinnerLayout;
    public DigitalDocumentFormElement formElement;

    public DigitalDocumentSpinnerElement(DigitalDocumentFormElement form)
    {
        this.formElement = form;
    }

    public DigitalDocumentSpinnerElement(LinearLayout ll, DigitalDocumentFormElement form)
    {
        this.spinnerLayout = ll;
        this.formElement = form;
    }

}
