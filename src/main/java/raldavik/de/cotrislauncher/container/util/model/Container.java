/*
 * Holds one container's number and integer coordinates, plus runtime-only state (distance,
 * selection and status flags, view and animator handles) marked transient so serialization skips
 * it. generateVisual inflates a row and attaches it, then updateElement fills in the number, a
 * metre or kilometre distance, the background, the tinted icon, and restarts a red-to-blue colour
 * animation on the GPS icon. showImage later toggles that icon for dropped containers. The context
 * may be null, and every use of it is guarded; setContext supplies one, without which background,
 * tint and animation are skipped.
 */
package raldavik.de.cotrislauncher.container.util.model;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Theme;

public class Container  {
    public transient  long distance = 0;
    public transient boolean selected = false;
    /**
     * Both calculated and dropped must be true before updateElement writes the distance text.
     */
    public transient boolean calculated = false;
    public transient boolean dropped;
    public String number = "";
    public int longitude;
    public int latitude;
    private transient Context mContext;
    /**
     * Only the view bound by the most recent updateElement call is kept, so showImage and the
     * animator act on that view alone.
     */
    private transient ImageView cvcGPSImageView;
    private transient ValueAnimator mGpsAnimator;



    public  Container(Context context) {
        mContext = context;
    }

    public  Container(Context context, int longitude, int latitude, String number) {
        mContext = context;
        this.longitude = longitude;
        this.latitude = latitude;
        this.number = number;
    }


    /**
     * The row is attached to the given layout before being filled, and is always shown with its
     * delimiter.
     */
    public  LinearLayout generateVisual(final Activity activity, LinearLayout layout) {
        LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.container_visual_container, null);
        layout.addView(ll);
        updateElement(activity, ll, true);
        return ll;

    }


    /**
     * Can be called again on an existing row to refresh it; each call rebinds cvcGPSImageView to
     * this row's icon.
     */
    public void updateElement(final Activity activity, LinearLayout layout, boolean showDelimiter) {
        LinearLayout ill = (LinearLayout)layout.findViewById(R.id.cvcInnerContainer);
        TextView ntv = (TextView)ill.findViewById(R.id.cvcNumberTextView);
        TextView dtv = (TextView)ill.findViewById(R.id.cvcDistanceTextView);
        ImageView iv =  (ImageView)ill.findViewById(R.id.cvcIconImageView);
        cvcGPSImageView = (ImageView)ill.findViewById(R.id.cvcGPSImageView);
        ntv.setText(number);

        String ds = "";

        // Worked example: 1234 gives round(12.34) = 12, then 12 / 10.0 = 1.2 km; exactly 1000
        // falls into the metre branch as "1000 m".
        if(distance == 0) {
            ds = "0 m";
        } else if (distance > 1000) {
            // kilometres with one decimal place
            long cdis = 10;
            ds =  ""+Math.round(distance/(100.0))/(double)cdis + " " + activity.getString(R.string.distance_km);
        } else {
            ds =  ""+distance + " " + activity.getString(R.string.distance_meter);
        }

        // When the condition is false the text view keeps whatever it showed before, either the
        // layout default or a previous binding.
        if(calculated && dropped)
            dtv.setText(ds);
        LinearLayout dl = (LinearLayout)layout.findViewById(R.id.cvcDelimator);
        // The delimiter is only ever hidden here, never made visible again, so a reused row keeps
        // it GONE.
        if(!showDelimiter)
            dl.setVisibility(View.GONE);

        if(mContext != null) {
            if (this.selected)
                ill.setBackground(mContext.getResources().getDrawable(R.drawable.bordershadowlist));
            else
              ill.setBackground(mContext.getResources().getDrawable(R.drawable.main_panel1));
        }

        Drawable d = Theme.getThemedColoredDrawable(activity,R.drawable.ic_container_new);
        iv.setImageDrawable(d);

        if(mContext != null) {
            ((ImageView) iv).setColorFilter(mContext.getResources().getColor(R.color.raldavikColorPrimary));
        }

        // Each call restarts the endless animator on the GPS icon, cancelling the previous one.
        startAnimation();
    }

    public void setContext(Context context) {
        this.mContext = context;
    }


    /**
     * Has no effect unless the container is dropped and a row has already been bound by
     * updateElement.
     */
    public void showImage(boolean status) {
        if(dropped) {
            if (cvcGPSImageView != null) {
                if(!status)
                  cvcGPSImageView.setVisibility(View.GONE);
                else
                    cvcGPSImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Cancelling first keeps at most one animator per container running, and it happens even when
     * the early returns below then skip starting a new one.
     */
    private void startAnimation() {

        if(mGpsAnimator != null) {
            mGpsAnimator.cancel();
            mGpsAnimator = null;
        }
        if(cvcGPSImageView == null)
            return;
        if(mContext == null)
            return;

        final float[] from = new float[3],
                to =   new float[3];

        // The colours are fetched as strings and parsed, so the resource text must be in a format
        // Color.parseColor accepts.
        Color.colorToHSV(Color.parseColor(mContext.getResources().getString(R.color.raldavikColorRed)), from);
        Color.colorToHSV(Color.parseColor(mContext.getResources().getString(R.color.raldavikColorBlue)), to);

        // Runs 0 to 1 over 3000 ms and repeats without end, until cancelled by the next
        // startAnimation call.
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(3000);
        anim.setRepeatCount(ValueAnimator.INFINITE);

        // Fades the GPS icon between red and blue in HSV space
        final float[] hsv  = new float[3];
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each HSV component is interpolated linearly, so a fraction of 0.5 gives the
                // midpoint of hue, saturation and value; hue moves along the straight numeric path
                // between the two angles.
                hsv[0] = from[0] + (to[0] - from[0]) * animation.getAnimatedFraction();
                hsv[1] = from[1] + (to[1] - from[1]) * animation.getAnimatedFraction();
                hsv[2] = from[2] + (to[2] - from[2]) * animation.getAnimatedFraction();
                cvcGPSImageView.setColorFilter(Color.HSVToColor(hsv));
            }
        });

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                anim.reverse();
            }
        });

        // Stored so the next call can cancel this animator before starting another.
        mGpsAnimator = anim;
        anim.start();
    }

}
