/*
 * Builds one clickable tile from an inflated layout and places it on a grid inside a
 * RelativeLayout. Callers set name, imgRessource, enabled and a launch target before calling
 * createVisual, because those fields are read only while the tile is built. Later changes to them
 * do not update the tile. A tap reaches the subclass's onClicked only when the tile is enabled and
 * has a launch target.
 */
package raldavik.de.cotrislauncher.util.visual;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.Theme;

/**
 * Represents a homescreen button/function for an activity
 */
public abstract class VisualFunction {

    public String name;
    public int imgRessource;
    public boolean enabled = false;
    private Context context;
    public Activity parentActivity;
    public boolean isDialog;

    //if this activity is going to be launched
    public Class<?> launchActivity;

    public LinearLayout container;

    private TextView titleTextView;
    private ImageView imageView;
    private TextView notiText;

    public ConfigurationPart launchConfiguration;

    public VisualFunction(Context context, Activity parentActivity) {
        this.context = context;
        this.parentActivity = parentActivity;
    }


    /**
     * x and y are grid cells, not pixels. The tile is placed by its top and left margins, so x=2
     * with visualWidth=100 gives a left margin of 200.
     */
    public void createVisual(RelativeLayout parent, int x, int y, int visualWidth, int visualHeight) {
        LayoutInflater inflater = parentActivity.getLayoutInflater();
        container = (LinearLayout) inflater.inflate(R.layout.standard_visual_function, parent, false);
        container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A disabled tile, or one with neither launchActivity nor launchConfiguration set,
                // ignores taps silently.
                if (enabled && (launchActivity != null || launchConfiguration != null)) {
                    onClicked(VisualFunction.this);
                }
            }
        });
        container.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                // Highlights the tile with the theme color while a finger is down, and goes back
                // to fully transparent on release or cancel.
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundColor(Theme.getThemedResource(parent.getContext(), R.attr.ColorOnMouse));
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setBackgroundColor(Color.parseColor("#00000000"));
                        v.invalidate();
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener above still
                // gets the tap.
                return false;
            }
        });


        titleTextView = (TextView) container.findViewById(R.id.vfTitleTextView);
        titleTextView.setText(this.name);

        imageView = (ImageView) container.findViewById(R.id.vfImageView);
        imageView.setImageResource(imgRessource);

        imageView.setBackgroundResource(R.drawable.element_shadow);

        // Disabled tiles are shown in gray (saturation 0) at 60% opacity, but they stay in the
        // layout.
        if (!enabled) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            imageView.setColorFilter(filter);
            imageView.setAlpha(0.6f);
        }

        // The view is added first and then given its sized, offset layout params, which replace
        // the ones the parent assigned on add.
        parent.addView(container);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(visualWidth, visualHeight);
        params.setMargins((x * visualWidth), (y * visualHeight), 0, 0);

        container.setLayoutParams(params);

    }

    /**
     * Called only from the click listener, after the enabled and launch-target check has passed.
     */
    public abstract void onClicked(VisualFunction function);

}
