package raldavik.de.cotrislauncher.digitaldocument.utils.model;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import raldavik.de.cotrislauncher.R;

import java.util.List;

/**
 * Shows photos as a square grid whose column count and tile size depend on the number of photos.
 * setGridViewSize must be called before the grid draws, because getView reads gridViewSize without
 * a null check.
 */
public class GridViewPhotoRoundAdapter extends BaseAdapter {
    // photo
    private final List <GridViewPhotoObject> gridViewPhotoObjects;
    private final Context mContext;
    private Point gridViewSize;
    private final GridView gridView;

    public GridViewPhotoRoundAdapter(Context context, List <GridViewPhotoObject> gridViewPhotos, GridView gridView){
        this.mContext = context;
        this.gridViewPhotoObjects = gridViewPhotos;
        // The list is held by reference, so removals done elsewhere change getCount and the tile
        // sizes.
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
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // get photo-object
        GridViewPhotoObject gridViewPhotoObject = gridViewPhotoObjects.get(i);

        // open the layout for the photo
        if(view == null)
        {
            view = LayoutInflater.from(mContext).inflate(R.layout.digital_document_round_photo_tile, null);
        }

        ConstraintLayout layoutTileMain = (ConstraintLayout) view.findViewById(R.id.ddptLayoutTileMain);
        CardView cardViewOuter = (CardView) view.findViewById(R.id.ddptCardViewOuter);
        ImageView imageViewPhoto = (ImageView) view.findViewById(R.id.ddptImageViewPhoto);

        // set the size of the tile
        setLayoutTileSize(layoutTileMain);

        // set the column width of the grid view
        setGridViewColumnWidth();

        // set sizes of card-view
        setCardViewSizes(cardViewOuter);

        // set photo to image-view
        imageViewPhoto.setImageBitmap(gridViewPhotoObject.photo);
        return view;
    }

    /**
     * Sets the column width of the gridview.
     */
    private void setGridViewColumnWidth()
    {
        if(gridView != null)
        {
            gridView.setColumnWidth(gridViewSize.x);
        }
    }

    /**
     * Sets the layout-width and height of the tile.
     * @param layoutTileMain
     */
    private void setLayoutTileSize(ConstraintLayout layoutTileMain)
    {
        LinearLayout.LayoutParams layoutParamsHeader;
        layoutParamsHeader = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParamsHeader.gravity = Gravity.CENTER;
        layoutTileMain.setLayoutParams(layoutParamsHeader);
    }

    /**
     * Sets the size of the card-view.
     * @param cardViewOuter
     */
    private void setCardViewSizes(CardView cardViewOuter)
    {
        ConstraintLayout.LayoutParams cardParams;
        cardParams = (ConstraintLayout.LayoutParams) cardViewOuter.getLayoutParams();
        cardParams.height = getCardViewSize();
        cardParams.width = getCardViewSize();
        // The 6-pixel left and right margins add up to the 12 pixels subtracted per column in
        // getCardViewSize.
        cardParams.setMargins(6,6,6,0);
        cardViewOuter.setLayoutParams(cardParams);
        cardViewOuter.setElevation(0);
    }

    /**
     * Returns the card-view-size depending on the gridview-size and the number of photos.
     * @return int size
     */
    private int getCardViewSize()
    {
        // n columns hold up to n*n photos in at most n rows, so the tiles fit the square grid. For
        // example, 10 photos on a 612 grid give 4 columns and tiles of (612-48)/4 = 141. For 0 or
        // more than 64 photos the size stays 0 and the column count is not changed. The method
        // sets the column count as a side effect on every call.
        int size = 0;
        if(getCount() == 1)
        {
            gridView.setNumColumns(1);
            // y is used as the side length, since getGridViewSize returns a square.
            size = gridViewSize.y - 12;
        }
        else if(getCount() > 1 && getCount() <= 4)
        {
            gridView.setNumColumns(2);
            size = (gridViewSize.y - 12 * 2) / 2;
        }
        else if(getCount() > 4 && getCount() <= 16)
        {
            gridView.setNumColumns(4);
            size = (gridViewSize.y - 12 * 4) / 4;
        }
        else if(getCount() > 16 && getCount() <= 36)
        {
            gridView.setNumColumns(6);
            size = (gridViewSize.y - 12 * 6) / 6;
        }
        else if(getCount() > 36 && getCount() <= 64)
        {
            gridView.setNumColumns(8);
            size = (gridViewSize.y - 12 * 8) / 8;
        }

        return size;
    }
}
