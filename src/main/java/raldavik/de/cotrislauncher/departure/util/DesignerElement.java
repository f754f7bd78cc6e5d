/*
 * Wraps a DepartureElement for use in a designer, and its generateVisual returns null for every
 * activity passed in.
 */
package raldavik.de.cotrislauncher.departure.util;

import android.widget.LinearLayout;

import raldavik.de.cotrislauncher.departure.util.model.DepartureElement;
import raldavik.de.cotrislauncher.util.StandardActivity;

public class DesignerElement {
    public DepartureElement element;

    public DesignerElement(DepartureElement element) {
        this.element = element;
    }

    public LinearLayout generateVisual(StandardActivity StandardActivity) {
        return null;
    }
}
