/*
 * Holds one signature entry: its index, its value text and a mandatory flag. It also has two more
 * strings, signatureSend, which starts empty, and signature, which starts as null.
 */
package raldavik.de.cotrislauncher.deliverynote.forms;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class SignatureData extends MoshiObject {
    public int index;
    public String value;
    public String signatureSend = "";
    public String signature;
    public boolean isMandatory;

    public SignatureData(int index, String value, boolean isMandatory) {
        this.index = index;
        this.value = value;
        this.isMandatory = isMandatory;
    }
}
