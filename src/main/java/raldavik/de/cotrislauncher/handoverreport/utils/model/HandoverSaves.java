/*
 * Storable list of handover results. It starts empty, so entries can be added without a null
 * check.
 */
package raldavik.de.cotrislauncher.handoverreport.utils.model;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

public class HandoverSaves extends StorableObject {

    public List<HandoverResult> results = new ArrayList<>();


}
