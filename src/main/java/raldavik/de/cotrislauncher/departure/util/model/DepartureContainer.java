/*
 * Groups a departure's damages and forms in one StorableObject, and offers a static load that
 * parses a string into a given type.
 */
package raldavik.de.cotrislauncher.departure.util.model;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DepartureContainer extends StorableObject {

    public List<DepartureDamage> damages = new ArrayList<>();
    public List<DepartureForm> forms;

    /**
     * Passes type and data to the inherited fromJson and casts the result; a result that is not a
     * StorableObject throws ClassCastException.
     */
    public static StorableObject load(String data, Type type) throws IOException {
        return (StorableObject) fromJson(type, data);
    }

}
