/*
 * Data for one grid cell: a label, an icon and an active flag.
 */
package raldavik.de.cotrislauncher.kioskmode.utils.model;

import android.graphics.drawable.Drawable;

public class GridViewObject {
    public String name;
    public Drawable icon;
    public boolean active;

    public GridViewObject(String name, Drawable icon, boolean active) {
        super();
        this.name = name;
        this.icon = icon;
        this.active = active;
    }

}
