/*
 * Pairs an integer index with a DigitalDocumentFormElement in two public fields set by the
 * constructor.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

public class DigitalDocumentRadioButtonElement {

    public int index;
    public DigitalDocumentFormElement formElement;

    public DigitalDocumentRadioButtonElement(int index, DigitalDocumentFormElement formElement)
    {
        this.index = index;
        this.formElement = formElement;
    }

}
