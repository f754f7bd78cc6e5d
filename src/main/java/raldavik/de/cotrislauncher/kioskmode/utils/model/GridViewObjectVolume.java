/*
 * Grid cell that also carries an integer mode.
 */
package raldavik.de.cotrislauncher.kioskmode.utils.model;

import android.graphics.drawable.Drawable;

public class GridViewObjectVolume extends GridViewObject {
    public int mode;

    /**
     * Leaves mode at its default of 0.
     */
    public GridViewObjectVolume(String name, Drawable icon, boolean active) {
        super(name, icon, active);
    }

    public GridViewObjectVolume(String name, Drawable icon, boolean active, int mode) {
        super(name, icon, active);
        this.mode = mode;
    }
}
