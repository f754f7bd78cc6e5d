/*
 * Lays out form element views on a grid 20 cells wide, inside a RelativeLayout. A cell's width
 * comes from this view's measured width, and its height from the grandparent LinearLayout's
 * measured height divided by a row count based on screen height. init needs this view to be
 * measured already and placed under two parents, the outer one a LinearLayout. Each element's view
 * is then sized and offset by its raster position and scale. markField moves the single marked
 * state to one element and posts a focus request for it.
 */
package raldavik.de.cotrislauncher.multibox.forms;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import raldavik.de.cotrislauncher.multibox.forms.elements.FormElement;
import raldavik.de.cotrislauncher.util.StandardActivity;

import java.util.ArrayList;
import java.util.List;

public class NormalGrid extends RelativeLayout
{
    private Context context;
    public int cellCountX = 20;
    public float cellSizeX;
    public float cellSizeY;

    public List<FormElement> elements = new ArrayList<>();
    public Activity parent;

    private Drawable standardBackground;

    public boolean alreadyDrawn;

    public NormalGrid(Context context)
    {
        super(context);
        this.context = context;
    }

    public void init(StandardActivity act, boolean isFilterForm)
    {
        parent = act;

        // If this view has not been measured yet its width is 0, so every element gets x offset 0
        // and width 0.
        handleResize();
        // All the terms are integer divisions. For example, 1920 px at 320 dpi gives 6, times 3 is
        // 18, capped to 8 rows. With a grandparent height of 1600 that makes cellSizeY 200. A 800
        // px screen at 320 dpi gives 2, times 3, so 6 rows.
        cellSizeY = ((LinearLayout)this.getParent().getParent()).getMeasuredHeight() / Math.max(1, Math.min(((context.getResources().getDisplayMetrics().heightPixels / context.getResources().getDisplayMetrics().densityDpi) * 3), 8));

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // place every element on the grid by its raster position and scale
        for ( FormElement element : this.elements )
        {
            LinearLayout visual = element.generateVisual(act, false, isFilterForm);

            this.addView(visual);
            // For example, raster position 5 with cellSizeX 54 gives a left margin of 270, and
            // raster scale 4 gives a width of 216.
            float startx = Math.round(element.rasterPositionX * cellSizeX);
            float starty = Math.round(element.rasterPositionY * cellSizeY);

            float width = Math.round(element.rasterScaleX * cellSizeX);
            float height = Math.round(element.rasterScaleY * cellSizeY);

            RelativeLayout.LayoutParams layoutParams = new LayoutParams((int) width, (int) height);
            layoutParams.setMargins((int)startx, (int)starty, 0, 0);
            // onResized gets truncated sizes, while the layout params use rounded ones, so the two
            // can differ by one pixel.
            element.onResized((int)(element.rasterScaleX * cellSizeX), (int)(element.rasterScaleY * cellSizeY));
            visual.setLayoutParams(layoutParams);
        }
    }

    public void markField( final FormElement element )
    {
        // The mark is cleared on every element of this grid first, so at most one of them stays
        // marked.
        for ( FormElement ele : elements )
            ele.setMarked(false);

        element.setMarked(true);
        focusOnElement(element);
    }

    public void focusOnElement(final FormElement item)
    {
        // Handler() binds to the looper of the calling thread. The request runs after the current
        // pass and asks the ancestors to bring the element's container into view.
        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                NormalGrid.this.requestChildFocus(item.overallContainer, item.overallContainer);
            }
        };

        handler.post(r);
    }

    private void handleResize( )
    {
        // For example, a width of 1080 over 20 cells gives 54.
        cellSizeX = (float) this.getMeasuredWidth() / cellCountX;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Only cellSizeX is recomputed here. The layout params of children placed by init keep
        // their old sizes.
        handleResize();
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
    }
}
