/*
 * StorableObject whose only state is a mutable list of delivery notes, starting empty.
 */
package raldavik.de.cotrislauncher.deliverynote.utils;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

public class DeliveryNotesStorage extends StorableObject {

    public List<DeliveryNote> deliveryNotes = new ArrayList<>();
}
