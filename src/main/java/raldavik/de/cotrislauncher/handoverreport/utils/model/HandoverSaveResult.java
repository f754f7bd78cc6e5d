/*
 * Serializable outcome of saving one handover: an integer result together with its cin and
 * handover type.
 */
package raldavik.de.cotrislauncher.handoverreport.utils.model;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class HandoverSaveResult extends MoshiObject {

    public int result;
    public String cin;
    public String handover_type;

}
