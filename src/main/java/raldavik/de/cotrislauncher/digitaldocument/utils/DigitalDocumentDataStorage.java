/*
 * A StorableObject that holds a list of DigitalDocumentData. The list starts empty, so callers can
 * add entries without a null check.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

public class DigitalDocumentDataStorage extends StorableObject {
    public List<DigitalDocumentData> digitalDocumentData;

    public DigitalDocumentDataStorage() {
        digitalDocumentData = new ArrayList<>();
    }
}
