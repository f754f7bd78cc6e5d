/*
 * A StorableObject that holds a list of DigitalDocumentForm. The list starts empty, so callers can
 * add forms without a null check.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

public class DigitalDocumentFormsStorage extends StorableObject {
    public List<DigitalDocumentForm> digitalDocumentForms;

    public DigitalDocumentFormsStorage() {
        digitalDocumentForms = new ArrayList<>();
    }
}
