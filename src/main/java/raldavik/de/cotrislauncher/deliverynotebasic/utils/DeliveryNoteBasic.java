package raldavik.de.cotrislauncher.deliverynotebasic.utils;

import android.graphics.Bitmap;

import raldavik.de.cotrislauncher.deliverynote.forms.StartEventList;
import raldavik.de.cotrislauncher.util.MoshiObject;
import raldavik.de.cotrislauncher.util.PhotoHelper;
import raldavik.de.cotrislauncher.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A basic delivery note: a PDF delivered as page images that the driver signs, marks and sends back.
 * The pages are stored as base64 (images); realImages holds them as bitmaps and is not stored, so
 * restoreImages() rebuilds it after a note was read from storage.
 */
public class DeliveryNoteBasic extends MoshiObject {

    private static final String TAG = "DeliveryNoteBasic";

    public int id;
    public String externNumber;
    public String pdfName;
    public String customer;
    public String orderName;
    public String groupName;
    public String mail;
    public boolean imagesAllowed;
    public boolean photoSignatureAllowed;
    public boolean isEmptyPDF;
    public StartEventList startEvents;
    public int orderType;

    /**
     * Page images as base64, null when the note came without images.
     */
    public List<String> images;

    /**
     * Page images as bitmaps, null when the note has no images.
     */
    public transient List<Bitmap> realImages;

    public DeliveryNoteBasic() {
    }

    public void initialize(int id, String externNumber, String pdfName, JSONArray images, String customer, String orderName, String groupName, int feedbackImagesAllowed, int photoSignatureAllowed, boolean emptyPdf, StartEventList startEvents, int orderType, String mail) {
        this.id = id;
        this.externNumber = externNumber;
        this.pdfName = pdfName;
        this.customer = customer;
        this.orderName = orderName;
        this.groupName = groupName;
        this.imagesAllowed = feedbackImagesAllowed == 1;
        this.photoSignatureAllowed = photoSignatureAllowed == 1;
        this.isEmptyPDF = emptyPdf;
        this.startEvents = startEvents;
        this.orderType = orderType;
        this.mail = mail;

        this.images = null;
        if (images != null) {
            this.images = new ArrayList<>();
            for (int i = 0; i < images.length(); i++) {
                try {
                    this.images.add(images.getString(i));
                } catch (JSONException e) {
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                }
            }
        }
        restoreImages();
    }

    /**
     * Builds realImages from the stored base64 pages. Pages that cannot be decoded stay null.
     */
    public void restoreImages() {
        if (images == null) {
            realImages = null;
            return;
        }
        realImages = new ArrayList<>();
        for (String image : images) {
            realImages.add(PhotoHelper.base64toBitmap(image));
        }
    }
}
