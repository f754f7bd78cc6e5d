/*
 * Feeds a GridView from a list of photo objects. The count and items come straight from that list,
 * and getView inflates a tile only when no recycled view is passed in, then puts the item's full
 * photo into the tile's image view.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils.model;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import raldavik.de.cotrislauncher.R;

import java.util.List;

public class GridViewPhotoRectAdapater extends BaseAdapter {

    private final List <GridViewPhotoObject> gridViewPhotoObjects;
    private final Context mContext;
    private Point gridViewSize;
    private final GridView gridView;

    /**
     * Keeps the caller's list itself, not a copy, so changes to that list become visible to the
     * grid.
     */
    public GridViewPhotoRectAdapater(Context context, List <GridViewPhotoObject> gridViewPhotos, GridView gridView){
        this.mContext = context;
        this.gridViewPhotoObjects = gridViewPhotos;
        this.gridView = gridView;
    }

    /**
     * Sets the size of the gridview (for the photos).
     * @param gridViewSize
     */
    public void setGridViewSize(Point gridViewSize)
    {
        this.gridViewSize = gridViewSize;
    }

    @Override
    public int getCount() {
        return gridViewPhotoObjects.size();
    }

    @Override
    public Object getItem(int i) {
        return gridViewPhotoObjects.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // get photo-object
        GridViewPhotoObject gridViewPhotoObject = gridViewPhotoObjects.get(i);

        // open the layout for the photo
        if(view == null)
        {
            // With no parent passed, the layout_ attributes on the tile's root are not applied
            // when it is inflated.
            view = LayoutInflater.from(mContext).inflate(R.layout.digital_document_round_photo_tile, null);
        }

        ConstraintLayout layoutTileMain = (ConstraintLayout) view.findViewById(R.id.ddrptLayoutTileMain);
        CardView cardViewOuter = (CardView) view.findViewById(R.id.ddrptCardViewOuter);
        ImageView imageViewPhoto = (ImageView) view.findViewById(R.id.ddrptImageViewPhoto);

        // set photo to image-view
        imageViewPhoto.setImageBitmap(gridViewPhotoObject.photo);
        return view;
    }
}
