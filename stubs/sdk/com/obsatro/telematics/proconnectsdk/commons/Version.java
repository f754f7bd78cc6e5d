// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// protocol version of the SDK's parcels.
package com.obsatro.telematics.proconnectsdk.commons;

/**
 * Protocol versions, oldest first. A field introduced in a version is only parcelled when the
 * parcel's version is at least that one.
 */
public enum Version {
    V_1_4;

    /** The version this SDK writes. */
    public static final Version CURRENT = V_1_4;
}
