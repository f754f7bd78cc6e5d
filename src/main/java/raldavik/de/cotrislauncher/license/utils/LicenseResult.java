/*
 * A StorableObject with three public string fields and no methods of its own.
 */
package raldavik.de.cotrislauncher.license.utils;

import raldavik.de.cotrislauncher.util.StorableObject;

public class LicenseResult extends StorableObject {
    public String timestamp;
    public String result;
    public String next_timestamp;
}
