/*
 * Wraps one branch name in a MoshiObject so it can be serialized.
 */
package raldavik.de.cotrislauncher.packing.utils;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class Branch extends MoshiObject {
    public String branch;

    public Branch(String branch) {
        this.branch = branch;
    }
}
