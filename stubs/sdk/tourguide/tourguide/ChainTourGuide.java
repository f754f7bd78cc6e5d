// Stand-in for the TourGuide library (tourguide.tourguide, step-by-step UI tours), which no registry here serves:
// one tour step, and the player of a sequence of steps.
package tourguide.tourguide;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A step (tooltip + overlay over a target view, set up with playLater) or, after
 * playInSequence, the player that shows the steps of a Sequence one after another. Each step is a
 * full-screen overlay added to the activity's decor view, with the tooltip's title and description
 * in a box above or below the target; next() (or a click on the overlay, see
 * Sequence.ContinueMethod) moves on, and after the last step the tour ends.
 */
public class ChainTourGuide {
    private final Activity activity;
    private ToolTip toolTip;
    private Overlay overlay;
    private View target;

    private Sequence sequence;
    private int current = -1;
    private View shownView;

    private ChainTourGuide(Activity activity) {
        this.activity = activity;
    }

    public static ChainTourGuide init(Activity activity) {
        return new ChainTourGuide(activity);
    }

    public ChainTourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public ChainTourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    /** Sets the step's target; it is shown once a sequence reaches it. */
    public ChainTourGuide playLater(View target) {
        this.target = target;
        return this;
    }

    /** Starts the sequence with its first step; this object then controls it (next()). */
    public ChainTourGuide playInSequence(Sequence sequence) {
        this.sequence = sequence;
        current = -1;
        next();
        return this;
    }

    /** Closes the step shown and shows the next one, if any. */
    public void next() {
        if (sequence == null) {
            return;
        }
        hide();
        current++;
        if (current < sequence.steps.size()) {
            show(sequence.steps.get(current));
        }
    }

    private ViewGroup decor() {
        return (ViewGroup) activity.getWindow().getDecorView();
    }

    private void hide() {
        final View old = shownView;
        shownView = null;
        if (old == null) {
            return;
        }
        ChainTourGuide step = sequence.steps.get(current);
        Animation exit = step.overlay == null ? null : step.overlay.exitAnimation;
        if (exit != null && exit.getDuration() > 0) {
            old.startAnimation(exit);
            old.postDelayed(new Runnable() {
                @Override
                public void run() {
                    decor().removeView(old);
                }
            }, exit.getDuration());
        } else {
            decor().removeView(old);
        }
    }

    private void show(final ChainTourGuide step) {
        final Overlay ov = step.overlay != null ? step.overlay : new Overlay();
        final ToolTip tip = step.toolTip != null ? step.toolTip : new ToolTip();
        ViewGroup decor = decor();

        final Rect targetRect = new Rect();
        if (step.target != null) {
            int[] loc = new int[2];
            int[] decorLoc = new int[2];
            step.target.getLocationInWindow(loc);
            decor.getLocationInWindow(decorLoc);
            targetRect.set(loc[0] - decorLoc[0], loc[1] - decorLoc[1],
                    loc[0] - decorLoc[0] + step.target.getWidth(), loc[1] - decorLoc[1] + step.target.getHeight());
        }

        // Touches on the target pass through unless the overlay disables clicks.
        FrameLayout overlayView = new FrameLayout(activity) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (!ov.disableClick && targetRect.contains((int) event.getX(), (int) event.getY())) {
                    return false;
                }
                return super.dispatchTouchEvent(event);
            }
        };
        overlayView.setBackgroundColor(ov.backgroundColor);
        overlayView.setClickable(true);
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sequence.continueMethod == Sequence.ContinueMethod.OverlayListener && ov.onClickListener != null) {
                    ov.onClickListener.onClick(v);
                } else {
                    next();
                }
            }
        });

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(tip.backgroundColor);
        int pad = dp(12);
        box.setPadding(pad, pad, pad, pad);
        if (tip.title != null && tip.title.length() > 0) {
            TextView title = new TextView(activity);
            title.setText(tip.title);
            title.setTextColor(0xFFFFFFFF);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            box.addView(title);
        }
        if (tip.description != null && tip.description.length() > 0) {
            TextView description = new TextView(activity);
            description.setText(tip.description);
            description.setTextColor(0xFFFFFFFF);
            description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            box.addView(description);
        }

        // Box width at most the screen's less a margin; placed above the target for
        // Gravity.TOP (if there is room), else below it, centred horizontally on it.
        int margin = dp(8);
        int decorWidth = decor.getWidth() > 0 ? decor.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        box.measure(View.MeasureSpec.makeMeasureSpec(decorWidth - 2 * margin, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int w = box.getMeasuredWidth();
        int h = box.getMeasuredHeight();
        int y = targetRect.bottom + margin;
        if ((tip.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP && targetRect.top - margin - h >= 0) {
            y = targetRect.top - margin - h;
        }
        int x = targetRect.centerX() - w / 2;
        x = Math.max(margin, Math.min(x, decorWidth - margin - w));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = x;
        lp.topMargin = y;
        lp.rightMargin = margin;
        overlayView.addView(box, lp);

        decor.addView(overlayView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (ov.enterAnimation != null) {
            overlayView.startAnimation(ov.enterAnimation);
        }
        shownView = overlayView;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }
}
