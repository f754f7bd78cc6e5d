/*
 * Shows a basic delivery note as a swipeable pager of page images and lets the user annotate the
 * current page in view, draw, sign, text or check mode, record an abort reason or a remark, attach
 * extra photos and send the note. onCreate reads the empty-note flag, loads the scale setting,
 * wires the views and then does one of two things: if the note has no images it launches the
 * camera for a first page, otherwise it builds the pager from the note's bitmaps. Modes, the
 * current page fragment, the selected note, the photo entries and the texts live in the shared
 * config and sconfig objects, and every mode change is pushed to the current fragment through
 * setFragmentMode. Camera, signature and photo-viewer results return through onActivityResult,
 * told apart by request code. Leaving goes to the order management intent if one is set, or else
 * to the list screen, after a confirmation unless a send or a failed first photo has already ended
 * the work.
 */
package raldavik.de.cotrislauncher.deliverynotebasic;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import raldavik.de.cotrislauncher.PhotoActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.deliverynotebasic.utils.BackButtonInterface;
import raldavik.de.cotrislauncher.deliverynotebasic.utils.DeliveryNoteBasicStandardActivity;
import raldavik.de.cotrislauncher.deliverynotebasic.utils.PageAdapter;
import raldavik.de.cotrislauncher.deliverynotebasic.utils.PhotoView;
import raldavik.de.cotrislauncher.deliverynotebasic.utils.Signature;
import raldavik.de.cotrislauncher.deliverynotebasic.utils.SignatureInterface;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentFormElement;
import raldavik.de.cotrislauncher.digitaldocument.utils.model.GridViewObjectRectPhoto;
import raldavik.de.cotrislauncher.digitaldocument.utils.model.GridViewPhotoObject;
import raldavik.de.cotrislauncher.handoverreport.utils.BitmapSizer;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.PhotoHelper;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterfaceCheckBox;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterfaceSpinnerAndText;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterfaceText;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.util.ArrayList;

public class MainActivity extends DeliveryNoteBasicStandardActivity implements SignatureInterface {

    private static final String TAG = "DelNoteBasic";
    /**
     * Request codes that tell onActivityResult which launched screen is answering: the signature
     * pad, the camera for a new page (…70), the camera for a photo-box photo (…71), and the
     * full-size photo viewer.
     */
    private static final int DELIVERY_NOTE_SIGN_RES = 5161;
    private static final int PHOTO_REQUEST_CODE_0 = 6170;
    private static final int PHOTO_REQUEST_CODE_1 = 6171;
    private static final int REQUEST_CODE_OPEN_PHOTO = 2249;

    private FloatingActionButton menuButton, sendButton, viewButton, drawButton, signButton, textButton, checkButton, abortButton, infoButton, backButton;
    private LinearLayout layoutMenuSend, layoutMenuView, layoutMenuDraw, layoutMenuSign, layoutMenuText, layoutMenuCheck, layoutMenuAbort, layoutMenuInfo;

    /**
     * buttonsShown tracks whether the menu entries are expanded, photoBoxIsOpen makes the second
     * send press actually send, and alreadyLoaded stops showMsgDlgAbort from fetching abort
     * reasons more than once.
     */
    private boolean drawMode = true, buttonsShown, photoBoxIsOpen = false, alreadyLoaded;

    private ViewPager2 pageViewPager;
    private TabLayout layoutViewPagerTabs;
    private PageAdapter pageAdapter;

    /**
     * scaleFactor is the target size for photo-box photos and can be overridden by the app config;
     * imageSize is the thumbnail size and is replaced by a dimension resource in onCreate.
     */
    private int scaleFactor = 1024, imageSize = 256;
    /**
     * When true, onBackPressed leaves at once without the confirmation dialog; it is set after
     * sending and after a failed first photo.
     */
    private boolean doNotShowFinishMsg = false;

    /**
     * While true, the menu button ignores taps and only the view entry is visible (set by check
     * mode); hideMenuButtons clears it.
     */
    private boolean zoomButtonIsShown = false;

    /**
     * Points at the current page fragment once setFragmentMode has run; the back button undoes the
     * last action through it and does nothing while it is null.
     */
    public BackButtonInterface backButtonInterface;

    private TextView photoButtonSend, photoButtonCancel;
    private FrameLayout photoLayoutButtonSend, photoLayoutButtonCancel;

    private ConstraintLayout layoutPhotoBoxMain;
    private LinearLayout layoutPhotoBox;
    /**
     * The photo row that new photo-box photos are added to and that rebuildPhotoLayout refills; it
     * is set from the photo button's tag or from a tapped thumbnail's entry.
     */
    private LinearLayout currentPhotoRect;

    /**
     * Read once from the launching intent; when true, onCreate offers the form for creating an
     * empty note.
     */
    private boolean emptyDeliveryNoteOpened = false;

    //______________________________________________________________________________________________
    //_Activity Callbacks__________________________________________________________________________

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: sizes must be loaded before any photo is scaled, views must be found
        // before listeners are set, and getBitMaps comes last because it either starts the camera
        // or builds the pager.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basic_del_note_activity_main);

        getExtras();

        loadAppConfigs();
        setImageSize();

        findViews();
        setClickListener();

        checkAndCreateEmptyDeliveryNote();
        getBitMaps();
    }

    private void getExtras() {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // A missing key reads as false, so a normal launch does not open the empty-note form.
            emptyDeliveryNoteOpened = extras.getBoolean("empty_delivery_note");
            // The extra is removed after reading so that a later read of the same Intent no longer
            // sees the flag.
            getIntent().removeExtra("empty_delivery_note");
        }
    }

    private void finishInitializationPart() {

        // Runs only once the page bitmaps are in config.pageViews, and again each time a new page
        // photo is added. hideMenuButtons also resets the zoom state, and the tablet check stores
        // its result in config.isTabletSize.
        setViewPager();
        hideMenuButtons();

        setConfigActivity();

        setScreenDimensions();
        setTabletMode();
    }

    private void loadAppConfigs() {

        // Without an app config the default of 1024 stays in place; the same default is used when
        // the key is missing.
        if (Configuration.getInstance().appConfig == null) {
            return;
        }
        scaleFactor = Configuration.getInstance().appConfig.getInt("image_scale_factor", 1024);
    }

    private void findViews() {

        menuButton = findViewById(R.id.bdnamButtonMenu);
        sendButton = findViewById(R.id.bdnamButtonSend);
        viewButton = findViewById(R.id.bdnamButtonView);
        drawButton = findViewById(R.id.bdnamButtonDraw);
        signButton = findViewById(R.id.bdnamButtonSign);
        textButton = findViewById(R.id.bdnamButtonText);
        checkButton = findViewById(R.id.bdnamButtonCheck);
        abortButton = findViewById(R.id.bdnamButtonAbort);
        infoButton = findViewById(R.id.bdnamButtonInfo);

        backButton = findViewById(R.id.bdnamButtonBack);

        layoutMenuSend = findViewById(R.id.bdnamLayoutMenuSend);
        layoutMenuView = findViewById(R.id.bdnamLayoutMenuView);
        layoutMenuDraw = findViewById(R.id.bdnamLayoutMenuDraw);
        layoutMenuSign = findViewById(R.id.bdnamLayoutMenuSign);
        layoutMenuText = findViewById(R.id.bdnamLayoutMenuText);
        layoutMenuCheck = findViewById(R.id.bdnamLayoutMenuCheck);
        layoutMenuAbort = findViewById(R.id.bdnamLayoutMenuAbort);
        layoutMenuInfo = findViewById(R.id.bdnamLayoutMenuInfo);

        photoButtonSend = findViewById(R.id.bdnamButtonPhotoSend);
        photoButtonCancel = findViewById(R.id.bdnamButtonPhotoCancel);

        photoLayoutButtonSend = findViewById(R.id.bdnamLayoutPhotoButtonSend);
        photoLayoutButtonCancel = findViewById(R.id.bdnamLayoutPhotoButtonCancel);

        layoutPhotoBoxMain = findViewById(R.id.bdnamLayoutPhoto);
        layoutPhotoBox = findViewById(R.id.bdnamLayoutPhotoBox);

        pageViewPager = findViewById(R.id.bdnamViewPager2Container);
        layoutViewPagerTabs = findViewById(R.id.bdnamTabLayoutViewPager);
    }

    private void setClickListener() {

        // Tapping the menu button toggles the expanded entries, but while check mode shows the
        // lone zoom entry the tap is ignored. The user then leaves check mode through the view
        // entry, whose listener calls hideMenuButtons and so clears zoomButtonIsShown.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (zoomButtonIsShown) {
                    return;
                }
                if (buttonsShown) {
                    hideMenuButtons();
                }
                else {
                    showMenuButtons();
                }
            }
        });

        sendButton.setOnClickListener(sendClickListener);
        viewButton.setOnClickListener(viewClickListener);
        drawButton.setOnClickListener(drawClickListener);
        signButton.setOnClickListener(signClickListener);
        textButton.setOnClickListener(textClickListener);
        checkButton.setOnClickListener(checkClickListener);
        abortButton.setOnClickListener(abortClickListener);
        infoButton.setOnClickListener(infoClickListener);
        backButton.setOnClickListener(backClickListener);

        photoButtonSend.setOnClickListener(photoButtonSendClickListener);
        photoButtonCancel.setOnClickListener(photoButtonCancelClickListener);

        photoLayoutButtonSend.setOnClickListener(photoButtonSendClickListener);
        photoLayoutButtonCancel.setOnClickListener(photoButtonCancelClickListener);
    }

    public void viewLayout() {

        // View mode is the state with no edit flag set; setFragmentMode then applies it to the
        // current page.
        config.isDrawMode = false;
        config.isSignMode = false;
        config.isTextMode = false;
        config.isCheckMode = false;

        setFragmentMode();
    }

    public void drawLayout() {

        // Draw is the only mode that toggles, so a second press returns to plain view mode; every
        // other flag is cleared.
        config.isDrawMode = !config.isDrawMode;
        config.isSignMode = false;
        config.isTextMode = false;
        config.isCheckMode = false;

        setFragmentMode();
    }

    public void signLayout() {

        // Sign, text and check each set their own flag and clear the other three, so at most one
        // edit mode is active at a time.
        config.isDrawMode = false;
        config.isSignMode = true;
        config.isTextMode = false;
        config.isCheckMode = false;

        setFragmentMode();
    }

    public void textLayout() {

        config.isDrawMode = false;
        config.isSignMode = false;
        config.isTextMode = true;
        config.isCheckMode = false;

        setFragmentMode();
    }

    public void checkLayout() {

        config.isDrawMode = false;
        config.isSignMode = false;
        config.isTextMode = false;
        config.isCheckMode = true;

        setFragmentMode();
    }

    @Override
    protected void doHomeButtonClick() {

        // The home button shares the back logic, which is what finishForm relies on to leave after
        // sending.
        onBackPressed();
    }

    @Override
    public void onBackPressed() { // Verlassen dieser Activity

        // A caller from order management is always returned to, even when the confirmation would
        // otherwise be shown.
        if (checkFromOrderManagement()) {
            return;
        }

        if (!doNotShowFinishMsg) {
            showMsgDlgFinish();
        }
        else {
            // Reached when leaving needs no confirmation: the selection and modes are cleared
            // before switching to the list screen, so that screen does not start with stale state.
            resetMode();
            startActivity(new Intent(this, DeliveryNoteBasicListActivity.class));
            finish();
        }
    }

    private boolean checkFromOrderManagement() {

        // When order management launched this screen, its stored intent is restarted and this
        // activity finishes; the return value tells the caller to stop.
        if (config.orderManagementIntent != null) {
            startActivity(config.orderManagementIntent);
            finish();
            return true;
        }
        return false;
    }

    //______________________________________________________________________________________________
    //_Hide & Show Buttons_________________________________________________________________________

    private void showMenuButtons() {

        // The view entry stays hidden in the expanded menu, and the draw entry is not touched
        // here, so it keeps the GONE state that hideMenuButtons gives it.
        layoutMenuSend.setVisibility(View.VISIBLE);
        layoutMenuView.setVisibility(View.GONE);
        layoutMenuSign.setVisibility(View.VISIBLE);
        layoutMenuText.setVisibility(View.VISIBLE);
        layoutMenuCheck.setVisibility(View.VISIBLE);
        layoutMenuAbort.setVisibility(View.VISIBLE);
        layoutMenuInfo.setVisibility(View.VISIBLE);

        menuButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_kioskmode_menu_open_24));
        buttonsShown = true;
    }

    private void hideMenuButtons() {

        // Any full hide also ends the zoom state, which is why showZoomButton sets the flag only
        // after calling this.
        zoomButtonIsShown = false;

        layoutMenuSend.setVisibility(View.GONE);
        layoutMenuDraw.setVisibility(View.GONE);
        layoutMenuView.setVisibility(View.GONE);
        layoutMenuSign.setVisibility(View.GONE);
        layoutMenuText.setVisibility(View.GONE);
        layoutMenuCheck.setVisibility(View.GONE);
        layoutMenuAbort.setVisibility(View.GONE);
        layoutMenuInfo.setVisibility(View.GONE);

        menuButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_kioskmode_menu_24));
        buttonsShown = false;
    }

    private void showZoomButton() {

        // Collapses everything first and then shows only the view entry, so in check mode the user
        // has exactly one button to return to view mode.
        hideMenuButtons();
        zoomButtonIsShown = true;

        layoutMenuView.setVisibility(View.VISIBLE);

        menuButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_kioskmode_menu_24));
        buttonsShown = false;
    }

    //______________________________________________________________________________________________
    //_Send & Finish buttons_______________________________________________________________________

    private void sendDeliveryNoteBasic() {

        // On the first send press for a note that allows images, the photo box opens instead and
        // nothing is sent. Its own send button calls back in with photoBoxIsOpen true, and that
        // second call goes on to the actual send.
        if (!photoBoxIsOpen &&
                config.selectedDeliveryNoteBasic != null &&
                config.selectedDeliveryNoteBasic.imagesAllowed) {

            showPhotoBox();
            return;
        }

        // The overlay stays up for the 1500 ms delay before the send is started.
        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.delivery_note_sending));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() { // Weil hier auf dem Hauptthread gerendert werden muss

                    @Override
                    public void run() {

                        // The current mode is applied to the page once more before config builds
                        // and sends the note.
                        setFragmentMode();

                        config.sendDeliveryNoteBasic(new NetworkOperation.OperationDoneListener() {

                            @Override
                            public void operationExecuted(boolean worked) {

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // The outcome only appears as a toast built on the
                                                // base context, because finishForm runs right after
                                                // the send call returns, without waiting for this
                                                // listener.
                                                if (worked) {
                                                    Toast.makeText(getBaseContext(), getString(R.string.delivery_note_sent), Toast.LENGTH_LONG).show();
                                                }
                                                else {
                                                    Toast.makeText(getBaseContext(), getString(R.string.delivery_note_sending_failed), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        });

                        toggleLoadingOverlay(false);
                        // Setting this before finishForm lets the back path leave straight to the
                        // list screen instead of asking for confirmation.
                        doNotShowFinishMsg = true;

                        finishForm();
                    }
                });
            }
        }, 1500);
    }

    private void finishForm() {

        if (checkFromOrderManagement()) {
            return;
        }

        // doHomeButtonClick goes through onBackPressed, which with doNotShowFinishMsg set resets
        // the state, starts the list screen and finishes.
        doHomeButtonClick();
        finish();
    }

    //______________________________________________________________________________________________
    //_Pages_______________________________________________________________________________________

    private void checkAndCreateEmptyDeliveryNote() {

        // When the user accepts the form, it replaces this activity. getBitMaps still runs
        // afterwards in onCreate, because this call does not return early.
        if (emptyDeliveryNoteOpened) {
            showMsgDlgEmptyDeliveryNote();
        }
    }
    
    private void getBitMaps() {

        // Because && binds tighter than ||, the camera starts when a note is selected and either
        // it is an empty PDF with no image list, or the list exists but holds zero images. For
        // example, isEmptyPDF false with an empty list still opens the camera.
        if (config.selectedDeliveryNoteBasic != null &&
                (config.selectedDeliveryNoteBasic.isEmptyPDF && config.selectedDeliveryNoteBasic.realImages == null ||
                        config.selectedDeliveryNoteBasic.realImages != null &&
                        config.selectedDeliveryNoteBasic.realImages.size() == 0)) {

            startPhoto();
            return;
        }

        // The page list is rebuilt from scratch on each call, so adding a photo page and calling
        // this again does not duplicate the earlier pages.
        config.pageViews.clear();

        if (config.selectedDeliveryNoteBasic != null &&
                config.selectedDeliveryNoteBasic.realImages != null &&
                config.selectedDeliveryNoteBasic.realImages.size() > 0) {

            for (Bitmap bitmap : config.selectedDeliveryNoteBasic.realImages) {

                // Null entries are skipped, so the page count can be lower than realImages.size().
                if (bitmap == null) {
                    continue;
                }
                // Pages get mutable copies, presumably so the fragments can draw on them; the
                // note's own images are not drawn into directly.
                config.pageViews.add(Util.convertToMutable(bitmap));
            }
        }

        finishInitializationPart();
    }

    //______________________________________________________________________________________________
    //_ViewPager___________________________________________________________________________________

    private void setViewPager() { // Erzeugt alle Views

        // Old fragment references are dropped before the new adapter creates fresh fragments for
        // the current page list.
        config.clearCurrentPageFragments();

        pageAdapter = new PageAdapter(this, config.pageViews, config, this);
        pageViewPager.setAdapter(pageAdapter);

        final ViewPager2.OnPageChangeCallback callback = new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                //--- Jedesmal wenn eine neue Seite ausgewaehlt wurde, das aktuelle Fragment setzen & Modus auf aktuelles Fragment setzen
                config.setCurrentPageFragment(position);
                // Every swipe makes the newly selected page the target for mode changes, so the
                // active mode carries over to the page the user sees.
                config.setCurrentPageFragmentMode();
            }
        };
        pageViewPager.registerOnPageChangeCallback(callback);

        // The tab strip is linked to the pager with an empty configuration, so the tabs carry no
        // labels and only indicate the page position.
        TabLayoutMediator mediator = new TabLayoutMediator(layoutViewPagerTabs, pageViewPager, true, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
            }
        });
        mediator.attach();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 500 ms the first page is made current directly, so config has a current
                // fragment even if no page selection event named one.
                config.setCurrentPageFragment(0);
            }
        }, 500);

        // Tabs nur bei mehreren Seiten anzeigen
        if (config.pageViews.size() < 2) {
            // INVISIBLE keeps the strip's space in the layout; for example a one-page note hides
            // the tabs, while a two-page note shows two.
            layoutViewPagerTabs.setVisibility(View.INVISIBLE);
        }
    }
    
    private void setFragmentMode() {

        // Without a current page fragment nothing happens, and backButtonInterface keeps its
        // previous value.
        if (config.getCurrentPageFragment() != null) {

            config.getCurrentPageFragment().setFragmentByMode();
            // Each application also re-registers this activity as the fragment's signature handler
            // and the fragment as the back-button target, so these follow page changes.
            config.getCurrentPageFragment().signatureInterface = this;

            backButtonInterface = config.getCurrentPageFragment();
        }
    }

    // _SignatureInterface__________________________________________________________________________

    @Override
    public void showSignature() {

        Intent signatureIntent = new Intent(this, Signature.class);
        // The result returns under DELIVERY_NOTE_SIGN_RES, and only RESULT_OK applies the
        // signature.
        startActivityForResult(signatureIntent, DELIVERY_NOTE_SIGN_RES);
    }

    @Override
    public void setSignature() {

        if (config.getCurrentPageFragment() != null) {

            // The fragment applies the captured signature, and the screen then drops back to view
            // mode so the next touch does not start another signature.
            config.getCurrentPageFragment().setSignature();
            viewLayout();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //--- Activity for result Signatur Kameras -------------------------------------------------

        if (requestCode == DELIVERY_NOTE_SIGN_RES && resultCode == RESULT_OK) {
            // A cancelled signature leaves the page and the current mode unchanged.
            setSignature();
        }

        // Without a first photo an empty note has no page to show, so the screen is left.
        if (requestCode == PHOTO_REQUEST_CODE_0 && (resultCode != RESULT_OK || sconfig.currentPhotoFile == null)) {
            doNotShowFinishMsg = true;
            onBackPressed();
            return;
        }

        if ((requestCode == PHOTO_REQUEST_CODE_0 || requestCode == PHOTO_REQUEST_CODE_1) && resultCode == RESULT_OK) {

            //--- Bild in fullSizeImage laden ------------------------------------------------------
            if (sconfig.currentPhotoFile == null) {
                return;
            }

            // The camera wrote its image to sconfig.currentPhotoFile, so the photo is decoded from
            // that path. A decode failure on a first page leaves the screen, while a failure on a
            // box photo is ignored.
            Bitmap cameraBitmap = BitmapFactory.decodeFile(sconfig.currentPhotoFile.getAbsolutePath());
            if (cameraBitmap == null && requestCode == PHOTO_REQUEST_CODE_0) {

                doNotShowFinishMsg = true;
                onBackPressed();
                return;
            }
            else if (cameraBitmap == null) {
                return;
            }

            Matrix bitmapMatrix = new Matrix(); // Bild je nach Ausrichtung drehen

            // The captured image is turned 90 degrees in portrait and 270 degrees in landscape
            // before it is used.
            if (!isLandscape()) {
                bitmapMatrix.postRotate(90);
            }
            else {
                bitmapMatrix.postRotate(270);
            }

            Bitmap fullSizeImage = Bitmap.createBitmap(cameraBitmap, 0, 0, cameraBitmap.getWidth(), cameraBitmap.getHeight(), bitmapMatrix, true);

            // Only photo-box photos are reduced to scaleFactor; a new page keeps the full rotated
            // resolution.
            if (requestCode == PHOTO_REQUEST_CODE_1) {
                fullSizeImage = BitmapSizer.getScaledDownBitmap(fullSizeImage, scaleFactor, true);
            }

            //--- Thumbnail erzeugen ---------------------------------------------------------------
            boolean filter = true;

            // A small copy bounded by imageSize is made for both cases, but only the photo box
            // uses it.
            Bitmap thumbnailImage = BitmapSizer.getScaledDownBitmap(fullSizeImage, imageSize, filter); // Thumbnail Bild

            if (fullSizeImage == null) {
                return;
            }

            //--- requestCode == 6170: neue Seite in ViewPager einfuegen
            if (requestCode == PHOTO_REQUEST_CODE_0) {
                // The photo becomes a new page: it is appended to the note's images and the pager
                // is rebuilt.
                addPhotoAsPage(fullSizeImage);
            }

            //--- requestCode == 6171: Original Bild & Thumbnail in die Foto-Box einfuegen
            else if (requestCode == PHOTO_REQUEST_CODE_1) {
                // The new thumbnail view is added to the row the photo button or the tapped
                // thumbnail pointed at. Passing null as the entry makes setPhotoRectView register
                // a new entry in config.gridViewObjectRectPhotos.
                currentPhotoRect.addView(setPhotoRectView(fullSizeImage, thumbnailImage, null, true));
            }
        }

        //--- Activity for result PhotoView ---------------------------------------------------------

        if (requestCode == REQUEST_CODE_OPEN_PHOTO && resultCode == RESULT_OK) {

            //--- Falls Photo geloescht wurde
            if (config.photoDeleted) {
                rebuildPhotoLayout();
            }
            //--- Falls Photo veraendert wurde
            if (config.photoDrawn) {

                if (config.selectedPhotoObject != null && config.selectedPhotoObject.photo != null) {
                    // Editing in the viewer changes the full photo, so the thumbnail is recomputed
                    // from it at imageSize before the row is redrawn.
                    config.selectedPhotoObject.thumbnail = BitmapSizer.
                            getScaledDownBitmap(config.selectedPhotoObject.photo, imageSize, true);
                }
                rebuildPhotoLayout();
            }
            // Both flags are cleared so the next viewer result starts from a clean state.
            config.photoDrawn = false;
            config.photoDeleted = false;
        }
    }

    private void rebuildPhotoLayout() {

        // The row can only be rebuilt after a photo button or thumbnail has set currentPhotoRect;
        // otherwise the rebuild is skipped, with a toast in debug mode.
        if (currentPhotoRect == null) {
            if (sconfig.debugMode) {

                Toast.makeText(this, "currentPhotoRect is null", Toast.LENGTH_LONG).show();
            }
            return;
        }

        currentPhotoRect.removeAllViews();

        // Every stored entry is re-added with its existing entry passed in, so the list is not
        // extended again. Deleted photos are gone because the viewer's deletion is reflected in
        // this list.
        for (GridViewObjectRectPhoto po : config.gridViewObjectRectPhotos) {

            currentPhotoRect.addView(setPhotoRectView(po.photoObject.photo, po.photoObject.thumbnail, po, true));
        }
    }

    private void setConfigActivity() {

        // Gives config a reference back to this activity.
        config.mainActivity = this;
    }

    private void setScreenDimensions() {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Stored as raw pixel counts of the default display.
        config.screenHeight = metrics.heightPixels;
        config.screenWidth = metrics.widthPixels;
    }

    private void resetMode() {

        config.selectedDeliveryNoteBasic = null;
        config.isDrawMode = false;
        config.isSignMode = false;
        config.isTextMode = false;
        config.isCheckMode = false;

        config.abortReason = "";
        config.customResponse = "";
        config.gridViewObjectRectPhotos = new ArrayList<>();
    }

    private void setTabletMode() {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Pixel counts divided by dpi give inches; for example 1080 x 2340 px at 440 dpi gives
        // 2.45 x 5.32 in and a diagonal of about 5.86, which is below 6.5 and so not a tablet.
        float yInches = metrics.heightPixels / metrics.ydpi;
        float xInches = metrics.widthPixels / metrics.xdpi;
        double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);

        if (diagonalInches >= 6.5) {
            config.isTabletSize = true;
        }
        else {
            config.isTabletSize = false;
        }
    }

    //______________________________________________________________________________________________
    //_AlertDialog_________________________________________________________________________________

    private void showMsgDlgAbort() {

        // Without a selected note there is nothing to abort, so no dialog opens.
        if (config.selectedDeliveryNoteBasic == null) {
            return;
        }
        // Reasons are fetched at most once per activity. Online, the fetch is asynchronous and
        // this method calls itself again on the UI thread when it finishes. alreadyLoaded, set
        // right away, makes that second pass skip the loading even if the fetch failed, so a
        // failed fetch falls back to free text.
        if (!alreadyLoaded && config.abortReasons == null) {

            //--- Abbruchgruende online laden, ohne Internetverbindung offline laden
            if (isConnectedToInternet) {
                config.loadAbortReasons(new NetworkOperation.OperationDoneListener() {
                    @Override
                    public void operationExecuted(boolean worked) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                showMsgDlgAbort();
                            }
                        });
                    }
                });
                alreadyLoaded = true;
                return;
            }
            else {
                // Offline, the reasons are loaded synchronously and the dialog continues in the
                // same call.
                config.loadAbortReasonsOffline();
                alreadyLoaded = true;
            }
        }

        String[] reasons = null;

        if (config.abortReasons != null && config.abortReasons.length > 0) {
            // One slot is added for the "other reason" choice; for example 3 loaded reasons give a
            // 4-entry spinner with that choice last.
            reasons = new String[config.abortReasons.length + 1];
            System.arraycopy(config.abortReasons, 0, reasons, 0, config.abortReasons.length);
            reasons[config.abortReasons.length] = getResources().getString(R.string.other_reason);
        }
        String infoText = reasons != null ? getString(R.string.delivery_note_abort_text_spinner) : getString(R.string.delivery_note_abort_text);

        final MaterialDialog dialog = new MaterialDialog(this, getString(R.string.delivery_note_abort), infoText, getString(R.string.abort_title), getString(R.string.save_title));

        if (reasons == null) {

            // Without a reason list, the user types free text, starting from the previously saved
            // abort reason.
            dialog.setEditText(config.abortReason);
            dialog.showEditText();
            dialog.setDialogInterfaceText(new MaterialDialogInterfaceText() {

                @Override
                public void getText(boolean userWantsToSave, String liveAbortReason) {

                    if (userWantsToSave) {
                        config.abortReason = liveAbortReason;
                    }
                    hideMenuButtons();
                    dialog.dismiss();
                }
            });
        }
        else {
            dialog.showSpinner(getString(R.string.delivery_note_abort), reasons);
            // The previously saved reason is preselected in the spinner.
            dialog.setSelectedSpinnerItem(config.abortReason);
            dialog.setDialogInterfaceSpinnerAndText(new MaterialDialogInterfaceSpinnerAndText() {

                @Override
                public void getSpinnerAndText(boolean userWantsToSave, String spinnerText, String editText) {

                    if (userWantsToSave) {

                        // A concrete reason is stored as it is. For the "other" choice or an empty
                        // choice, the spinner text plus a space plus the typed text is stored; if
                        // nothing was typed, the old reason is kept.
                        if (spinnerText != null &&
                                !spinnerText.equals("") &&
                                !spinnerText.equals(getResources().getString(R.string.other_reason))) {

                            config.abortReason = spinnerText;
                        }
                        else if (editText != null && !editText.equals("")) {

                            config.abortReason = spinnerText + " " + editText;
                        }
                    }
                    hideMenuButtons();
                    dialog.dismiss();
                }
            });
        }
        dialog.setCancelable(false);
        dialog.show();
    }
    private void showMsgDlgInfo() {

        if (config.selectedDeliveryNoteBasic == null) {
            return;
        }
        // The remark dialog starts with the current customResponse and overwrites it only on save;
        // cancel keeps the old text.
        final MaterialDialog dialog = new MaterialDialog(this, getString(R.string.annotation_title), getString(R.string.delivery_note_info_text), getString(R.string.abort_title), getString(R.string.save_title));
        dialog.showEditText();
        dialog.setEditText(config.customResponse);
        dialog.setDialogInterfaceText(new MaterialDialogInterfaceText() {

            @Override
            public void getText(boolean userWantsToSave, String liveCustomResponse) {

                if (userWantsToSave) {
                    config.customResponse = liveCustomResponse;
                }
                hideMenuButtons();
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showMsgDlgFinish() {

        String title = getString(R.string.attention);
        String text = getString(R.string.warning_leave_delivery_note);

        final MaterialDialog dialog = new MaterialDialog(this, title, text);
        dialog.setAccept(R.string.close);
        dialog.setCancel(R.string.abort_title);
        dialog.setDialogInterface(new MaterialDialogInterface() {

            @Override
            public void onChoiceMade(boolean userWantsToSave) {

                if (userWantsToSave) {
                    // Only the accept button leaves: it clears the shared state and switches to
                    // the list screen. Cancel just closes the dialog.
                    resetMode();

                    startActivity(new Intent(MainActivity.this, DeliveryNoteBasicListActivity.class));
                    finish();
                }
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    // _Other default functions_____________________________________________________________________

    private void removeLastAction() {

        if (backButtonInterface != null) {
            // The current page fragment decides what the last action was and undoes it.
            backButtonInterface.performBackPressed();
        }
    }

    private void startPhoto() {

        // The cleared list and the simplePhoto flag prepare PhotoActivity for a single fresh shot.
        // The first-page request code makes a failure or cancel leave this screen.
        sconfig.simplePhoto = true;

        if (sconfig.currentPhotoList != null) {
            sconfig.currentPhotoList.clear();
        }
        Intent photoActivityIntent = new Intent(this, PhotoActivity.class);
        startActivityForResult(photoActivityIntent, PHOTO_REQUEST_CODE_0);
    }

    // Neues Bild als neue Seite in ViewPager einfuegen
    private void addPhotoAsPage(Bitmap fullSizeImage) {

        if (fullSizeImage == null) {
            return;
        }
        // The note's image list is created on demand, which covers an empty PDF that had none.
        if (config.selectedDeliveryNoteBasic.realImages == null) {
            config.selectedDeliveryNoteBasic.realImages = new ArrayList<>();
        }
        config.selectedDeliveryNoteBasic.realImages.add(fullSizeImage);
        // getBitMaps now finds an image and rebuilds the pager instead of restarting the camera.
        getBitMaps();
    }

    // _Photo box layout____________________________________________________________________________

    private void showPhotoBox() {

        if (layoutPhotoBoxMain == null) {
            return;
        }
        // Opening the box also collapses the menu, and sets the flag that makes the next send go
        // through.
        layoutPhotoBoxMain.setVisibility(View.VISIBLE);
        photoBoxIsOpen = true;
        hideMenuButtons();

        // The photo element is added only once and kept with its photos when the box reopens.
        if (layoutPhotoBox.findViewById(R.id.ddeButtonRectPhoto) != null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        // The layout is inflated into layoutPhotoBox, so the returned view is the box itself and
        // the lookups below search within it.
        View layout = inflater.inflate(R.layout.digital_document_element_photo, layoutPhotoBox);
        ((TextView)layout.findViewById(R.id.ddeTextViewElementName)).setText(getResources().getString(R.string.take_picture));

        FloatingActionButton buttonRectPhoto = layout.findViewById(R.id.ddeButtonRectPhoto);
        buttonRectPhoto.setOnClickListener(photoClickListener);
        // The photo button's tag carries the row that its photos go into; photoClickListener reads
        // it back as currentPhotoRect.
        buttonRectPhoto.setTag((LinearLayout)layout.findViewById(R.id.ddeLayoutRectPhotos));
    }

    private void hidePhotoBox() {

        if (layoutPhotoBoxMain == null) {
            return;
        }
        // The box's views and their photos stay in place, so reopening it shows the same photos.
        layoutPhotoBoxMain.setVisibility(View.GONE);
        photoBoxIsOpen = false;
    }

    // _Photo feedback______________________________________________________________________________

    private void startPhotoFeedback() {

        sconfig.simplePhoto = true;

        if (sconfig.currentPhotoList != null) {
            sconfig.currentPhotoList.clear();
        }
        Intent photoActivityIntent = new Intent(this, PhotoActivity.class);
        // Uses the same setup as startPhoto, but the box request code routes the result to the
        // photo row and ignores failures.
        startActivityForResult(photoActivityIntent, PHOTO_REQUEST_CODE_1);
    }

    private void setImageSize() {

        Resources r = getResources();
        // The thumbnail size follows the element's width dimension, so thumbnails match the size
        // of the cells they appear in.
        imageSize = (int)r.getDimension(R.dimen.digital_document_element_photo_width);
    }

    private void setNewMargin(ImageView imageView) {

        // The image is stretched to fill its parent with FIT_XY and given the bordered cell
        // background.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackground(AppCompatResources.getDrawable(this, R.drawable.delivery_note_bordershadow_cell));
        imageView.setLayoutParams(params);
    }

    private ImageView setPhotoRectView(final Bitmap fullSizeImage, final Bitmap thumbnailImage, GridViewObjectRectPhoto po, boolean encodeBase64) {

        ImageView iv = new ImageView(this);
        final ImageView imageView = iv;

        setNewMargin(imageView);

        Resources r = getResources();
        int width = (int)r.getDimension(R.dimen.digital_document_element_photo_width);
        int height = (int)r.getDimension(R.dimen.digital_document_element_photo_height);
        // The max size bounds only apply because setMaxWidth and setMaxHeight take effect with
        // adjustViewBounds, which is not set here.
        imageView.setMaxWidth(width);
        imageView.setMaxHeight(height);

        imageView.setImageBitmap(thumbnailImage);
        imageView.setOnClickListener(rectPhotoClickListener);

        // Without an existing entry, a new one pairing the full photo and the thumbnail with the
        // current row is added to config.gridViewObjectRectPhotos; this is how a fresh photo joins
        // the list that rebuildPhotoLayout uses.
        if (po == null) {

            GridViewPhotoObject photoObject = new GridViewPhotoObject(fullSizeImage, thumbnailImage);
            GridViewObjectRectPhoto gvorp = new GridViewObjectRectPhoto(photoObject, currentPhotoRect);
            config.gridViewObjectRectPhotos.add(gvorp);
            po = gvorp;
        }
        // Base64 copies go to a form element only if the current row carries one as its tag. The
        // encoding runs on a new thread and appends to element.base64Photos when it is done.
        final DigitalDocumentFormElement element = (DigitalDocumentFormElement)currentPhotoRect.getTag();
        if (element != null && encodeBase64) {

            new Thread(new Runnable() {

                @Override
                public void run() {

                    element.base64Photos.add(PhotoHelper.bitmapToBase64(fullSizeImage));
                }
            }).start();
        }
        // The tag lets rectPhotoClickListener find the entry and its row when the thumbnail is
        // tapped.
        imageView.setTag(po);

        return imageView;
    }

    private void openPhoto(View v) {

        // The viewer works on config.selectedPhotoObject, so nothing opens until a thumbnail has
        // set it. photoDeleted is cleared first so a stale deletion cannot trigger a rebuild.
        if (config.selectedPhotoObject != null) {

            config.photoDeleted = false;

            Intent photoViewIntent = new Intent(this, PhotoView.class);
            // The tapped thumbnail is used as the shared element under the transition name
            // "profile".
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, v, "profile");

            Bundle optionsBundle = options.toBundle();
            startActivityForResult(photoViewIntent, REQUEST_CODE_OPEN_PHOTO, optionsBundle);
        }
    }

    private void processRectPhotoClick(View v, GridViewPhotoObject po) {

        if (po != null) {
            config.selectedPhotoObject = po;
            openPhoto(v);
        }
    }

    private void showMsgDlgCheckMode() {

        // Shown only while the stored preference allows it; ticking the checkbox saves the
        // opt-out, and the single button closes the dialog.
        if (!config.loadCheckShowMessage()) {
            return;
        }
        String title = getString(R.string.check_mode_title);
        String text = getString(R.string.check_mode_text);
        final MaterialDialog dialog = new MaterialDialog(this, title, text);
        dialog.removeCancelButton();
        dialog.showCheckBox();
        dialog.setDialogInterfaceCheckBox(new MaterialDialogInterfaceCheckBox() {

            @Override
            public void onCheckBoxChoiceMade(boolean userWantsToSave, boolean checked) {

                if (checked) {
                    config.saveCheckShowMessage();
                }
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showMsgDlgEmptyDeliveryNote() {

        // With the message enabled, the form opens only if the user accepts; with it disabled, the
        // form opens right away.
        if (config.loadEmptyShowMessage()) {
            String title = getString(R.string.delivery_note_empty_fields);
            String text = getString(R.string.delivery_note_empty_fields_form);
            final MaterialDialog dialog = new MaterialDialog(this, title, text);
            dialog.showCheckBox();
            dialog.setDialogInterfaceCheckBox(new MaterialDialogInterfaceCheckBox() {

                @Override
                public void onCheckBoxChoiceMade(boolean userWantsToSave, boolean checked) {

                    if (checked) {
                        config.saveEmptyShowMessage();
                    }
                    if (userWantsToSave) {
                        showEmptyDeliveryNoteForm();
                    }
                    dialog.dismiss();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
            return;
        }
        showEmptyDeliveryNoteForm();
    }

    private void showEmptyDeliveryNoteForm() {

        // The form replaces this activity rather than sitting on top of it.
        startActivity(new Intent(MainActivity.this, CreateEmptyDeliveryNoteActivity.class));
        finish();
    }

    //______________________________________________________________________________________________
    //_ClickListeners______________________________________________________________________________

    View.OnClickListener sendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Goes through the same path as the photo box send, so with images allowed the first
            // press opens the box.
            sendDeliveryNoteBasic();
        }
    };

    View.OnClickListener viewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Each mode button switches the mode on the current page and then collapses the menu.
            viewLayout();
            hideMenuButtons();
        }
    };

    View.OnClickListener drawClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            drawLayout();
            hideMenuButtons();
        }
    };

    View.OnClickListener signClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            signLayout();
            hideMenuButtons();
        }
    };

    View.OnClickListener textClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            textLayout();
            hideMenuButtons();
        }
    };

    View.OnClickListener checkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Check mode also shows its one-time hint and leaves only the view entry visible, with
            // the menu button locked until view mode is chosen.
            checkLayout();
            showMsgDlgCheckMode();
            showZoomButton();
        }
    };

    View.OnClickListener abortClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The abort dialog may first load the reasons and open only when they arrive.
            showMsgDlgAbort();
        }
    };

    View.OnClickListener infoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            showMsgDlgInfo();
        }
    };

    View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Undoes the last action on the current page through the fragment.
            removeLastAction();
        }
    };

    View.OnClickListener photoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag set in showPhotoBox is the row the new photo will be added to when the
            // camera returns.
            currentPhotoRect = (LinearLayout)v.getTag();
            startPhotoFeedback();
        }
    };

    View.OnClickListener rectPhotoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            GridViewObjectRectPhoto tagGvorp = (GridViewObjectRectPhoto)v.getTag();
            if (tagGvorp == null) {
                return;
            }
            // Pointing currentPhotoRect at the tapped photo's own row ensures that a delete or
            // edit in the viewer rebuilds that row.
            currentPhotoRect = tagGvorp.photoLayout;
            processRectPhotoClick(v, tagGvorp.photoObject);
        }
    };

    View.OnClickListener photoButtonSendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // With the box open, photoBoxIsOpen is true, so this press sends the note instead of
            // reopening the box.
            sendDeliveryNoteBasic();
        }
    };

    View.OnClickListener photoButtonCancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Cancelling only hides the box; the taken photos and their entries remain for the
            // next attempt.
            hidePhotoBox();
        }
    };
}
