// Stand-in for the TourGuide library (tourguide.tourguide, step-by-step UI tours), which no registry here serves:
// the shade laid over the screen during one tour step.
package tourguide.tourguide;

import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;

public class Overlay {
    int backgroundColor = Color.parseColor("#55000000");
    Animation enterAnimation;
    Animation exitAnimation;
    /** True: the highlighted view beneath cannot be clicked either. */
    boolean disableClick;
    View.OnClickListener onClickListener;

    public Overlay setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public Overlay setEnterAnimation(Animation animation) {
        this.enterAnimation = animation;
        return this;
    }

    public Overlay setExitAnimation(Animation animation) {
        this.exitAnimation = animation;
        return this;
    }

    public Overlay disableClick(boolean disableClick) {
        this.disableClick = disableClick;
        return this;
    }

    public Overlay setOnClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
        return this;
    }
}
