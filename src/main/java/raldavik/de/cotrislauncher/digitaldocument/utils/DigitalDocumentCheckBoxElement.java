/*
 * Pairs an integer check id with the form element it belongs to, as a plain holder with public
 * fields and no logic of its own.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

public class DigitalDocumentCheckBoxElement {

    public int checkId;
    public DigitalDocumentFormElement formElement;

    public DigitalDocumentCheckBoxElement(int checkId, DigitalDocumentFormElement formElement) {
        this.checkId = checkId;
        this.formElement = formElement;
    }
}
