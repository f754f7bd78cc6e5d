/*
 * Holds the list of handover groups as a storable object. load passes the JSON text and target
 * type to the inherited fromJson and casts the result.
 */
package raldavik.de.cotrislauncher.handoverreport.utils.model;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

public class HandoverContainer extends StorableObject {

    public List<HandoverGroup> groups;

    public static StorableObject load(String json, Type type) throws IOException {
        return (StorableObject) fromJson(type, json);
    }
}
