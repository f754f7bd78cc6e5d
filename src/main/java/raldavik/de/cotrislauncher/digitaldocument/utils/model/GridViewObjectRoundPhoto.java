/*
 * Ties a GridView to a round-photo adapter that shares this object's photo list, so whatever is
 * added to gridViewPhotoObjects is what the grid shows. Call setAdapterGridViewSize after the grid
 * has been laid out and before tiles are drawn, because it makes the grid square and gives the
 * adapter the side length that tile sizes are computed from.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils.model;

import android.content.Context;
import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

public class GridViewObjectRoundPhoto {
    public GridView gridViewPhotos;
    public List<GridViewPhotoObject> gridViewPhotoObjects;
    public GridViewPhotoRoundAdapter gridViewPhotoRoundAdapter;
    public GridViewObjectRoundPhoto(Context context, GridView gridViewPhotos) {
        this.gridViewPhotos = gridViewPhotos;
        gridViewPhotoObjects = new ArrayList<>();
        gridViewPhotoRoundAdapter = new GridViewPhotoRoundAdapter(context,gridViewPhotoObjects,this.gridViewPhotos);
        this.gridViewPhotos.setAdapter(gridViewPhotoRoundAdapter);
    }

    /**
     * Returns the size of the photo-grid-view.
     * @return point
     */
    private Point getGridViewSize()
    {
        if(gridViewPhotos != null )
        {
            int size;
            // Uses the shorter side; for example, a 720 x 612 grid gives (612, 612), and before
            // layout both sides are 0.
            if(gridViewPhotos.getWidth() < gridViewPhotos.getHeight())
            {
                size = gridViewPhotos.getWidth();
            }
            else
            {
                size  = gridViewPhotos.getHeight();
            }
            return new Point(size,size);
        }
        return new Point(0,0);
    }

    /**
     * Correcting the grid-view-height.
     */
    private void setNewGridViewHeight()
    {
        if(gridViewPhotos != null)
        {
            ViewGroup.LayoutParams layoutParams = gridViewPhotos.getLayoutParams();
            // The height becomes the current width, but getHeight only reports it after the next
            // layout pass, so the size read right afterwards may still use the old height.
            layoutParams.height = gridViewPhotos.getWidth();
            gridViewPhotos.setLayoutParams(layoutParams);
        }
    }

    /**
     * Sets the adapter-grid-view-size of the round-photo-adapter.
     */
    public void setAdapterGridViewSize()
    {
        setNewGridViewHeight();
        if(gridViewPhotoRoundAdapter != null)
        {
            gridViewPhotoRoundAdapter.setGridViewSize(getGridViewSize());
        }
    }
}
