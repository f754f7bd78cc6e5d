/*
 * Shows one delivery-note page bitmap and lets the user zoom it, draw on it, or tap to stamp a
 * signature, typed text or a check mark into it. The mode comes from flags in the shared
 * DeliveryNoteBasicConfiguration, and setFragmentByMode switches the visible layers and touch
 * handling to match. Taps are converted from view to image coordinates and stored in the
 * configuration, where the stamping methods read them. Before each stamp a copy of the bitmap is
 * pushed onto a version stack that performBackPressed pops to undo. setImage and setConfig must be
 * called before the view is created, or no tap listeners are attached.
 */
package raldavik.de.cotrislauncher.deliverynotebasic.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.State;
import com.alexvasilkov.gestures.views.GestureImageView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PageFragment extends Fragment implements BackButtonInterface {

    /**
     * Called on a tap in sign mode. If it is null, a sign-mode tap falls through to the text and
     * check handling.
     */
    public SignatureInterface signatureInterface;

    private static final String TAG = "PageFragment";
    private FrameLayout frameLayoutView;
    private FrameLayout frameLayoutDraw;
    private FrameLayout frameLayoutText;
    private FrameLayout frameLayoutSave;
    private GestureImageView mainView;
    private ImageDrawActivity mainDraw;
    private EditText mainText;
    private EditText mainTextSize;
    private Bitmap currentImage;
    private DeliveryNoteBasicConfiguration config;
    private int position;
    private View fragmentView;
    /**
     * Undo stack of bitmap copies. lastVersion is kept equal to its size minus one by
     * saveCurrentImageVersion and deleteLastImageVersion, so -1 means empty.
     */
    private List<Bitmap> imageVersions = new ArrayList<>();
    private boolean wasDrawn = false;
    private int lastVersion = -1;
    private Context mContext;
    /**
     * Zoom and offset fields are filled by the gesture listener. A value of 0 means no state has
     * been seen yet, so initialZoomFactor acts as a "captured" marker.
     */
    private float zoomFactor = 0f;
    private float initialZoomFactor = 0f;
    private boolean zoomFactorChanged;
    private float initialImageOffsetY = 0f;
    private float initialImageOffsetX = 0f;
    private float imageOffsetY = 0f;
    private float imageOffsetX = 0f;
    /**
     * Text size in pixels passed to Paint. -1 means none chosen yet.
     */
    private int selectedTextSize = -1;
    private ImageView imageViewTextSize12;
    private ImageView imageViewTextSize24;
    private ImageView imageViewTextSize36;
    private FrameLayout frameLayoutTextSize12;
    private FrameLayout frameLayoutTextSize24;
    private FrameLayout frameLayoutTextSize36;
    private TextView textViewSave;
    private ImageView saveButton;
    private GestureController.OnStateChangeListener stateChangeListener;

    /**
     * Returns quietly when config or its activity is missing, because the input method service is
     * looked up through that activity.
     */
    private void hideSoftKeyboard() {
        if(fragmentView == null || config == null || config.mainActivity == null)
            return;
        InputMethodManager imm = (InputMethodManager) config.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(fragmentView.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment host adds the returned view itself.
        fragmentView = inflater.inflate(R.layout.basic_del_note_swipe_view, container, false);

        // Views must be looked up before setListener runs, because it calls methods on them.
        findFragmentViews();

        setListener();

        setCurrentPageFragment();

        // Runs last so the first visible layer and listeners follow the configuration's current
        // flags.
        setFragmentByMode();

        return fragmentView;
    }

    /**
     * The bitmap is kept by reference and drawn into in place. position is the key used to write
     * it back to the configuration.
     */
    public void setImage(Bitmap image, int position){
        this.currentImage = image;
        this.position = position;
    }

    /**
     * Hands currentImage to the draw view as its background and sets wasDrawn, so the next
     * setFragmentByMode reads the drawn result back before switching modes.
     */
    private void setFragmentDrawMode(){
        // check if fragment view exists and if all views are found
        if (fragmentView == null || frameLayoutView == null || frameLayoutDraw == null || currentImage == null || mainView == null || mainDraw == null){
            return;
        }
        frameLayoutView.setVisibility(View.GONE);
        frameLayoutDraw.setVisibility(View.VISIBLE);
        frameLayoutText.setVisibility(View.GONE);
        mainDraw.setConfig(config);
        mainDraw.setOriginalBitmap(currentImage);
        mainDraw.setBitmapAsBackground();
        mainDraw.setStrokeWidth(2f);
        mainDraw.setDrawColor(fragmentView.getContext(), R.color.raldavik_delivery_note_text_dark);
        wasDrawn = true;
    }

    /**
     * Failures are logged rather than thrown, so a bad bitmap leaves the previous layer state in
     * place.
     */
    private void setFragmentViewMode(){
        try {
            if (fragmentView == null || frameLayoutView == null || frameLayoutDraw == null || currentImage == null || mainView == null) {
                return;
            }
            frameLayoutView.setVisibility(View.VISIBLE);
            frameLayoutDraw.setVisibility(View.GONE);
            frameLayoutText.setVisibility(View.GONE);
            mainView.setImageBitmap(currentImage);
        } catch (Exception e){
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    private void findFragmentViews() {
        // check if fragment View exists
        if (fragmentView == null) {
            return;
        }
        frameLayoutView = fragmentView.findViewById(R.id.bdnsvFrameLayoutView);
        frameLayoutDraw = fragmentView.findViewById(R.id.bdnsvFrameLayoutDraw);
        frameLayoutText = fragmentView.findViewById(R.id.bdnsvFrameLayoutText);
        mainView = fragmentView.findViewById(R.id.bdnsvImageViewMain);
        mainDraw = fragmentView.findViewById(R.id.bdnsvDrawViewMain);
        mainText = fragmentView.findViewById(R.id.bdnsvEditTextInput);
        imageViewTextSize12 = fragmentView.findViewById(R.id.bdnsvImageViewTextSize12);
        imageViewTextSize24 = fragmentView.findViewById(R.id.bdnsvImageViewTextSize24);
        imageViewTextSize36 = fragmentView.findViewById(R.id.bdnsvImageViewTextSize36);
        frameLayoutTextSize12 = fragmentView.findViewById(R.id.bdnsvLayoutTextSize12);
        frameLayoutTextSize24 = fragmentView.findViewById(R.id.bdnsvLayoutTextSize24);
        frameLayoutTextSize36 = fragmentView.findViewById(R.id.bdnsvLayoutTextSize36);
        textViewSave = fragmentView.findViewById(R.id.bdnsvTextViewSave);
        frameLayoutSave = fragmentView.findViewById(R.id.bdnsvLayoutSave);
        saveButton = fragmentView.findViewById(R.id.bdnsvImageViewButtonSave);

    }

    public void setConfig(DeliveryNoteBasicConfiguration config) {
        this.config = config;
    }

    private void setCurrentPageFragment(){
        if (config != null) {
            config.addCurrentPageFragmentToList(this);
        }
    }

    /**
     * Stores the current bitmap in the configuration first, so the change of mode never drops the
     * latest edits.
     */
    public void setFragmentByMode(){
        if (config == null) {
            return;
        }

        // if an existing image was drawn,
        // get the bitmap, before switching the mode
        if(wasDrawn && fragmentView != null && mainDraw != null)
            currentImage = mainDraw.getBitmap(currentImage);

        // set current image as bitmap in configuration
        setCurrentImageInConfig();

        // now check, which mode should be shown
        if (config.isDrawMode) {
            setFragmentDrawMode();
        } else {
            setFragmentViewMode();
            // Tap modes need the touch listener. Removing it first resets the touch listener
            // before setListener installs a fresh one.
            if (config.isSignMode || config.isTextMode || config.isCheckMode) {
                removeListener();
                setListener();
            }
            else {
                // With no touch listener, events reach the gesture view's own handling again, so
                // pan and zoom work in plain view mode.
                removeListener();
                setGestureListener();
            }
        }
    }

    private void setGestureListener() {
        if (mainView == null) {
            Util.writeLog(Util.LOG_TYPE.WARNING, TAG, "setGestureListener method canceled, mainView is null!");
            return;
        }

        // Removes the earlier listener so repeated mode switches do not stack several listeners on
        // the controller.
        if (stateChangeListener != null)
            mainView.getController().removeOnStateChangeListener(stateChangeListener);

        stateChangeListener = new GestureController.OnStateChangeListener() {
            @Override
            public void onStateChanged(State state) {
                // The first state seen becomes the baseline that zoomFactorChanged is compared
                // against.
                if(initialZoomFactor == 0f) {
                    initialZoomFactor = state.getZoom();
                    initialImageOffsetY = state.getY();
                    initialImageOffsetX = state.getX();
                }

                zoomFactor = state.getZoom();
                imageOffsetY = state.getY();
                imageOffsetX = state.getX();
            }

            @Override
            public void onStateReset(State oldState, State newState) {
            }
        };
        mainView.getController().addOnStateChangeListener(stateChangeListener);
    }

    private void setListener() {
        // check if all views are found
        if (mainView == null || frameLayoutView == null || config == null || currentImage == null){
            Util.writeLog(Util.LOG_TYPE.WARNING, TAG, "setListener method canceled, mainView, frameLayout, config or currentImage is null");
            return;
        }

        // Only ACTION_DOWN is handled. The view coordinates are converted to image pixels and
        // stored in config.touchX and config.touchY for the stamping methods.
        mainView.setOnTouchListener((view, motionEvent) -> {
            if(motionEvent.getAction() != MotionEvent.ACTION_DOWN)
                return false;

            try {
                // map the touch event between the view and the image
                int touchY = (int)motionEvent.getY();
                int touchX = (int)motionEvent.getX();
                int heightView = mainView.getHeight();
                int widthView = mainView.getWidth();
                int heightCurrentImage = currentImage.getHeight();
                int widthCurrentImage = currentImage.getWidth();

                Util.writeLog(Util.LOG_TYPE.VERBOSE, "PageFragment_TOUCH_EVENT_DEBUG","####### touch Event #######");
                Util.writeLog(Util.LOG_TYPE.VERBOSE, "PageFragment_TOUCH_EVENT_DEBUG","init zoom factor is " + initialZoomFactor);
                Util.writeLog(Util.LOG_TYPE.VERBOSE, "PageFragment_TOUCH_EVENT_DEBUG","zoom factor is " + zoomFactor);
                Util.writeLog(Util.LOG_TYPE.VERBOSE, "PageFragment_TOUCH_EVENT_DEBUG", String.format(Locale.GERMANY,"Touch at X:%d, Y:%d", touchX, touchY));
                Util.writeLog(Util.LOG_TYPE.VERBOSE, "PageFragment_TOUCH_EVENT_DEBUG", String.format(Locale.GERMANY,"MainViewDimensions W:%d, H:%d", widthView, heightView));
                Util.writeLog(Util.LOG_TYPE.VERBOSE, "PageFragment_TOUCH_EVENT_DEBUG", String.format(Locale.GERMANY,"CurrentImage W:%d, H:%d", widthCurrentImage, heightCurrentImage));

                // If no gesture state has arrived yet, the controller's current state is read
                // directly, so the division below does not use zero.
                if (zoomFactor == 0f) {
                    State state = mainView.getController().getState();
                    zoomFactor = state.getZoom();
                    imageOffsetY = state.getY();
                    imageOffsetX = state.getX();
                }
                // Undoes the pan and zoom. For example, with zoom 2 and state X -100, a touch at X
                // 300 gives 300/2 + 50 = image X 200.
                float tempImageOffsetY = -1f * (imageOffsetY / zoomFactor);
                float tempImageOffsetX = -1f * (imageOffsetX / zoomFactor);
                config.touchY = (int) (touchY / zoomFactor + tempImageOffsetY);
                config.touchX = (int) (touchX / zoomFactor + tempImageOffsetX);
                zoomFactorChanged = zoomFactor != initialZoomFactor;

                // for signature only!
                if (config.isSignMode && signatureInterface != null){
                    signatureInterface.showSignature();
                    return true;
                }

                if (config.isTextMode){
                    showTextBox();
                    return true;
                }

                if (config.isCheckMode){
                    drawCheck();
                    return true;
                }
            }
            catch(Exception e){
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            }
            // The down event is consumed even when no mode matched or an exception was logged.
            return true;
        });

        // Both this button and the save text or layout run saveText, which stamps the text and
        // leaves text mode.
        saveButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              saveText();
                                          }
                                      }
        );

        imageViewTextSize12.setOnClickListener(setSize12ClickListener);
        frameLayoutTextSize12.setOnClickListener(setSize12ClickListener);

        imageViewTextSize24.setOnClickListener(setSize24ClickListener);
        frameLayoutTextSize24.setOnClickListener(setSize24ClickListener);

        imageViewTextSize36.setOnClickListener(setSize36ClickListener);
        frameLayoutTextSize36.setOnClickListener(setSize36ClickListener);

        textViewSave.setOnClickListener(saveTextClickListener);
        frameLayoutSave.setOnClickListener(saveTextClickListener);

    }

    private void removeListener() {
        // check if all views are found
        if (mainView == null)
            return;
        mainView.setOnTouchListener(null);
    }

    /**
     * Puts the signature's bottom-left corner at the tapped point. For example, touchY 500 and a
     * 120 px tall signature give a top edge at 380. A Canvas needs currentImage to be a mutable
     * bitmap.
     */
    public void setSignature(){

        // check if a signature exists
        if (config.signature == null)
            return;

        // save the current image version
        saveCurrentImageVersion();

        // draw the bitmap signature on the mainBitmap
        Canvas canvas = new Canvas(currentImage);
        int startY = config.touchY - config.signature.getHeight();
        canvas.drawBitmap(config.signature, config.touchX, startY, null);

        // set updated mainBitmap in configuration
        setCurrentImageInConfig();
    }

    /**
     * The text panel is shown over the view layer, not in place of it, so the page stays visible
     * while typing.
     */
    private void showTextBox(){
        frameLayoutView.setVisibility(View.VISIBLE);
        frameLayoutDraw.setVisibility(View.GONE);
        frameLayoutText.setVisibility(View.VISIBLE);
        setInitialTextSize();
    }

    private void setInitialTextSize() {
        // The default of 24 applies only on the first show. Later shows keep the size chosen
        // before.
        if (selectedTextSize == -1){
            selectedTextSize = 24;
            setTextSize();
        }
    }

    /*
        Method to set the selected text size in TextMode
     */
    View.OnClickListener setSize12ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            selectedTextSize = 12;

            setTextSize();
        }
    };

    /*
    Method to set the selected text size in TextMode
 */
    View.OnClickListener setSize24ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            selectedTextSize = 24;

            setTextSize();
        }
    };

    /*
    Method to set the selected text size in TextMode
 */
    View.OnClickListener setSize36ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            selectedTextSize = 36;

            setTextSize();
        }
    };

    /**
     * Only updates the icon tints. All three get the normal colour, then the selected one gets the
     * hint colour. The size actually used is read from selectedTextSize in setText.
     */
    private void setTextSize() {
        int colorHint = getResources().getColor(R.color.raldavik_delivery_note_text_hint);
        int colorEditText = getResources().getColor(R.color.raldavik_delivery_note_text_edit);

        imageViewTextSize12.setImageTintList(ColorStateList.valueOf(colorEditText));
        imageViewTextSize24.setImageTintList(ColorStateList.valueOf(colorEditText));
        imageViewTextSize36.setImageTintList(ColorStateList.valueOf(colorEditText));

        switch (selectedTextSize){
            case 12:
                imageViewTextSize12.setImageTintList(ColorStateList.valueOf(colorHint));
                break;
            case 24:
                imageViewTextSize24.setImageTintList(ColorStateList.valueOf(colorHint));
                break;
            case 36:
                imageViewTextSize36.setImageTintList(ColorStateList.valueOf(colorHint));
                break;

        }
    }

    /*
    Draws the entered text on the image,
    leaves the text mode and hides the keyboard.
     */
    View.OnClickListener saveTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            saveText();
        }
    };

    /**
     * isCheckMode is not cleared here, so setFragmentByMode still installs the tap listener if
     * check mode was on.
     */
    private void saveText() {

        setText();

        config.isDrawMode = false;
        config.isSignMode = false;
        config.isTextMode = false;

        setFragmentByMode();

        hideSoftKeyboard();
    }

    /**
     * Returns without saving a version when the input is empty, so an empty save leaves nothing to
     * undo.
     */
    public void setText(){

        // check if a text was entered
        if (mainText.getText().toString().equals(""))
            return;

        // save the current image version
        saveCurrentImageVersion();

        // draw the text on the main bitmap
        Canvas canvas = new Canvas(currentImage);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(selectedTextSize);

        int startX = config.touchX;
        int startY = config.touchY;

        Rect bounds = new Rect();
        int textHeight = 0;

        // The CharSequence overload of getTextBounds exists only from API level 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            paint.getTextBounds(mainText.getText(), 0, mainText.getText().length(), bounds);
            textHeight = bounds.height();
        }

        // drawText treats startY as the text baseline, so the text sits just above the tapped
        // point.
        canvas.drawText(mainText.getText().toString(), startX, startY, paint);

        // Clears the field so the next tap starts with empty input.
        mainText.setText("");
    }

    /**
     * Falls back to 28 on any failure, including an unparsable or empty field or a null
     * mainTextSize, because every exception is caught.
     */
    private int getTextSize(){
        int size = 28;
        try {
            size = Integer.parseInt(mainTextSize.getText().toString());
        }
        catch (Exception ignore){}
        return size;
    }

    private void setCurrentImageInConfig(){
        if(config != null)
            config.setImageByPosition(currentImage, position);
    }

    /**
     * Does nothing without a context from setContext, because the vector drawable is loaded
     * through it.
     */
    private void drawCheck(){

        if (mContext == null)
            return;

        // save the current image version
        saveCurrentImageVersion();

        // draw the check mark centered at the touch point on the mainBitmap
        Canvas canvas = new Canvas(currentImage);

        Bitmap checkImage = Util.getBitmapFromVectorDrawable(this.mContext, R.drawable.ic_check_black_24dp);
        if(checkImage == null)
            return;

        // Centers the mark on the tap. A 48×48 mark at tap (200, 300) is drawn from (176, 276).
        int startY = config.touchY - (checkImage.getHeight() / 2);
        int startX = config.touchX - (checkImage.getWidth() / 2);
        canvas.drawBitmap(checkImage, startX, startY, null);

        // The bitmap was changed in place, so the view is told to redraw it.
        mainView.invalidate();
    }

    public void setContext(Context context){
        this.mContext = context;
    }

    /**
     * Each stamp pushes a mutable deep copy first, so the original pixels survive later drawing
     * into currentImage.
     */
    private void saveCurrentImageVersion() {
        this.imageVersions.add(this.copyCurrentImage());
        this.lastVersion++;
    }

    private Bitmap copyCurrentImage(){
        return this.currentImage.copy(this.currentImage.getConfig(), true);
    }

    /**
     * Returns null when the stack is empty or lastVersion is out of range, which makes back-press
     * a no-op.
     */
    private Bitmap getLastImageVersion(){
        if(lastVersion < 0)
            return null;
        if(lastVersion > this.imageVersions.size() - 1)
            return null;
        return this.imageVersions.get(this.lastVersion);
    }

    private void deleteLastImageVersion(){
        if(this.imageVersions.size() > 0) {
            this.imageVersions.remove(imageVersions.size() - 1);
            this.lastVersion--;
        }
        else
            this.lastVersion = -1;
    }

    /**
     * Undoes one stamp. With two saved versions, lastVersion 1 restores entry 1, then the stack
     * shrinks to one entry and lastVersion becomes 0.
     */
    @Override
    public void performBackPressed() {
        // get the image pixel data of the last image version
        Bitmap lastImageVersion = getLastImageVersion();
        if(lastImageVersion == null)
            return;

        // set the current image with the last version
        this.currentImage = lastImageVersion;
        setCurrentImageInConfig();

        // delete last image version
        deleteLastImageVersion();

        // reload the fragment view
        setFragmentViewMode();
    }
}
