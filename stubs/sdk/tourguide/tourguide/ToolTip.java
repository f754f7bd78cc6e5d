// Stand-in for the TourGuide library (tourguide.tourguide, step-by-step UI tours), which no registry here serves:
// the text box of one tour step.
package tourguide.tourguide;

import android.graphics.Color;
import android.view.Gravity;

public class ToolTip {
    String title;
    String description;
    int backgroundColor = Color.parseColor("#3498db");
    /** Gravity.TOP puts the box above the highlighted view, anything else below it. */
    int gravity = Gravity.BOTTOM;

    public ToolTip setTitle(String title) {
        this.title = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        this.description = description;
        return this;
    }

    public ToolTip setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public ToolTip setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }
}
