/*
 * Shows one delivery note as an editable form and keeps the note object held by config up to date
 * with each edit. onCreate reads the launch flag and app settings, caches the selected note from
 * config and binds the views. loadData then fills the logo, address blocks, extra fields, item
 * table, signature slots, order and footer data and up to four photos from that note. When the
 * window first gains focus, the table's column widths are recalculated, either by percentage or
 * from the screen width, and the table is rebuilt. Signatures and photos come back from child
 * activities through config and sconfig fields and are written into the note as base64. saveForm
 * persists the note except while loadData runs, and the floating menu leads to photo capture,
 * viewer and drawing modes, sending after a mandatory-field check, and an abort dialog that
 * records a reason.
 */
package raldavik.de.cotrislauncher.deliverynote;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import raldavik.de.cotrislauncher.PhotoActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.deliverynote.forms.CompanyData;
import raldavik.de.cotrislauncher.deliverynote.forms.CustomerData;
import raldavik.de.cotrislauncher.deliverynote.forms.DeliveryNoteData;
import raldavik.de.cotrislauncher.deliverynote.forms.DeliveryTableRow;
import raldavik.de.cotrislauncher.deliverynote.forms.ExtraData;
import raldavik.de.cotrislauncher.deliverynote.forms.ExtraDataList;
import raldavik.de.cotrislauncher.deliverynote.forms.FooterData;
import raldavik.de.cotrislauncher.deliverynote.forms.OrderData;
import raldavik.de.cotrislauncher.deliverynote.forms.PhotoData;
import raldavik.de.cotrislauncher.deliverynote.forms.SignatureData;
import raldavik.de.cotrislauncher.deliverynote.forms.SignatureDataList;
import raldavik.de.cotrislauncher.deliverynote.forms.TableData;
import raldavik.de.cotrislauncher.deliverynote.forms.TableDataList;
import raldavik.de.cotrislauncher.deliverynote.forms.TableRowValue;
import raldavik.de.cotrislauncher.deliverynote.forms.TableRows;
import raldavik.de.cotrislauncher.deliverynote.utils.DeliveryNote;
import raldavik.de.cotrislauncher.deliverynote.utils.DeliveryNoteStandardActivity;
import raldavik.de.cotrislauncher.deliverynote.utils.PhotoView;
import raldavik.de.cotrislauncher.deliverynote.utils.Signature;
import raldavik.de.cotrislauncher.handoverreport.utils.BitmapSizer;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.LocationHelper;
import raldavik.de.cotrislauncher.util.LocationResultListener;
import raldavik.de.cotrislauncher.util.PhotoHelper;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterfaceSpinnerAndText;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterfaceText;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses the inherited config, sconfig, isLandscape, isConnectedToInternet, overlay and home-button
 * helpers. Bitmaps produced by child activities are read from config and sconfig fields, not from
 * the result intents.
 */
public class MainActivity extends DeliveryNoteStandardActivity {

    private static final String TAG = "DeliveryNote";

    private ConstraintLayout layoutMain;
    private FrameLayout layoutLogo, layoutPhotos, layoutHeaderData, layoutOrderData, layoutDeliveryNoteData, layoutAddress, layoutTableData, layoutExtraData,
            layoutFooter, layoutPlaceHolder;
    private LinearLayout layoutMenuSend, layoutMenuAbort, layoutMenuPhoto, layoutMenuView, layoutMenuDraw, layoutPhotos1, layoutPhotos2;
    private ConstraintLayout layoutPhoto1, layoutPhoto2, layoutPhoto3, layoutPhoto4;
    private FloatingActionButton menuButton, sendButton, abortButton, photoButton, viewButton, drawButton;
    private ImageView photo1, photo2, photo3, photo4;
    private ImageView sign1, sign2, sign3, sign4;
    private TextView signText1, signText2, signText3, signText4;
    private ImageView imageViewDelete1, imageViewDelete2, imageViewDelete3, imageViewDelete4;
    private ImageView imageViewFullScreen1, imageViewFullScreen2, imageViewFullScreen3, imageViewFullScreen4;
    private ImageView imageViewRepeatPhoto1, imageViewRepeatPhoto2, imageViewRepeatPhoto3, imageViewRepeatPhoto4;
    LinearLayout layoutSigns1, layoutSigns2, layoutSign1, layoutSign2, layoutSign3, layoutSign4;
    private TableLayout tableDataTable, extraDataTable;
    private ScrollView scrollViewMain;
    private RelativeLayout layoutViewer;
    private TextView companyAddress, customerName, customerStreet, customerZipCity;
    private TextView headerPos1, headerPos2, headerPos3, headerPos4, headerPos5, headerPos6, headerPos7, headerPos8, headerPos9, headerPos10;
    private TextView pos1, pos2, pos3, pos4, pos5, pos6, pos7;
    private TextView val1, val2, val3, val4, val5, val6, val7;
    private TextView footer1, footer2, footer3, footer4, footer5, footer6, footer7, footer8, footer9, footer10, footer11, footer12, footer13, footer14, footer15;

    /**
     * Edge length in pixels passed to BitmapSizer for photo previews. setImageSize overwrites it
     * with 256 in landscape and 128 in portrait before photos are shown.
     */
    private int imageSize = 256;
    /**
     * Latch for onWindowFocusChanged, so the width calculation runs once. Once it is true, table
     * cells built afterwards use the MATCH_PARENT layout params.
     */
    private boolean heightSet = false;
    /**
     * Pixels subtracted from each inner cell's measured width when calculateRowSize cannot absorb
     * the overflow in the widest cell alone; 0 means no shrinking.
     */
    private int minimizeWidth = 0;
    private int tableRowCount = 0;
    /**
     * Set by calculateRowSize when the computed table width exceeds the screen width.
     */
    private boolean cellLineBreaks = false;
    /**
     * Holds the same object reference as config.selectedDeliveryNote, so every value the load and
     * save helpers write here lands in the note that config persists.
     */
    private DeliveryNote selectedDeliveryNote;
    /**
     * fromListSelected stays true only until loadData finishes; after that, photo and signature
     * helpers use the in-memory config bitmaps. buttonsShown drives the menu toggle. alreadyLoaded
     * stops the abort dialog from fetching reasons twice. The other three flags come from app
     * config.
     */
    private boolean fromListSelected, buttonsShown, alreadyLoaded, showViewButton, showDrawButton, tablePercentage;
    /**
     * True only while loadData runs. saveForm returns early during that window, so listeners that
     * fire while views are being filled persist nothing.
     */
    private boolean initializing;
    /**
     * Set by checkMandatory when it meets a mandatory signature slot; read by showMsgDlgMandatory
     * to add the signature hint.
     */
    private boolean showSignMandatoryText;
    /**
     * Target size passed to BitmapSizer for the stored version of a captured photo. It is read
     * from image_scale_factor, with 1024 as the default.
     */
    private int scaleFactor = 1024;

    /**
     * Request codes for the four signature slots; onActivityResult matches each one to its slot.
     * The code relies only on all request codes in this class being distinct.
     */
    private static final int DELIVERY_NOTE_SIGN_RES_1 = 5161;
    private static final int DELIVERY_NOTE_SIGN_RES_2 = 5162;
    private static final int DELIVERY_NOTE_SIGN_RES_3 = 5163;
    private static final int DELIVERY_NOTE_SIGN_RES_4 = 5164;

    /**
     * Code 0 puts a new photo into the first empty slot, and codes 1 to 4 overwrite the photo in
     * that slot.
     */
    private static final int PHOTO_REQUEST_CODE_0 = 6170;
    private static final int PHOTO_REQUEST_CODE_1 = 6171;
    private static final int PHOTO_REQUEST_CODE_2 = 6172;
    private static final int PHOTO_REQUEST_CODE_3 = 6173;
    private static final int PHOTO_REQUEST_CODE_4 = 6174;

    /**
     * Request code of the full-screen photo viewer. When it returns, the previews are rebuilt from
     * config.
     */
    private static final int DELIVERY_NOTE_PHOTO_RES = 8407;

    /**
     * The last EditText that received a focus event. The text watchers write into this view's tag,
     * and the focus listener compares its text with currentEditString, the snapshot taken on focus
     * gain.
     */
    private EditText currentEdit;
    private String currentEditString;
    /**
     * Last fix from getPosition, written from its worker thread and also passed to
     * config.setLocation.
     */
    double longitude = 0;
    double latitude = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.delivery_note_activity_main);

        // The order matters. The launch flag and settings are read first, the note is cached
        // before the views are bound, and loadData needs both, so it comes last.
        getExtras();
        loadAppConfigs();
        config.resetMaxWidths();
        setDeliveryNote();
        findViews();
        setClickListener();
        setOnTouchListener();
        startConnectionHandler();

        // A plain open loads right away. When opened from the list and config reports the note as
        // modified, a dialog first lets the user pick the saved or the original version, and
        // loadData then runs from that dialog's callback.
        if (!fromListSelected) {
            // Get data from selected activity
            loadData();
        } else {
            if (config.isModified()) {
                showMsgDlgModified();
            } else {
                loadData();
            }
        }
    }

    // Get the extras
    private void getExtras() {
        Bundle extras = getIntent().getExtras();
        // Without extras, fromListSelected keeps its default of false.
        if (extras != null) {
            fromListSelected = extras.getBoolean("from_list");
            // The flag is removed from the intent, so a later read of getIntent() no longer finds
            // it.
            getIntent().removeExtra("from_list");
        }
    }

    // Load the app configs
    private void loadAppConfigs() {

        // Without an app config the defaults stay: no view or draw button, tablePercentage false
        // (so widths are computed from the screen), and scale factor 1024.
        if (Configuration.getInstance().appConfig == null) {
            return;
        }

        // Check if the config has a specific entry for displaying the view button
        showViewButton = Configuration.getInstance().appConfig.getBoolean("delivery_show_button_view");

        // Check if the config has a specific entry for displaying the draw button
        showDrawButton = Configuration.getInstance().appConfig.getBoolean("delivery_show_button_draw");

        // Inverted flag. When delivery_table_calc_screen is true, widths come from the screen in
        // calculateRowSize; otherwise they come from each column's percentage.
        tablePercentage = !Configuration.getInstance().appConfig.getBoolean("delivery_table_calc_screen");

        // Check if the config has a specific entry for the image scale factor
        scaleFactor = Configuration.getInstance().appConfig.getInt("image_scale_factor", 1024);
    }

    // Find all views and set them to the instance variables
    private void findViews() {
        // All ids belong to delivery_note_activity_main. This must run after setContentView and
        // before any method that touches these fields.
        layoutViewer = findViewById(R.id.dnamLayoutViewer);
        layoutMain = findViewById(R.id.dnamLayoutMain);
        layoutLogo = findViewById(R.id.dnamLayoutLogo);
        layoutPhotos = findViewById(R.id.dnamLayoutPhotos);
        layoutFooter = findViewById(R.id.dnamLayoutFooter);
        layoutPlaceHolder = findViewById(R.id.dnamLayoutPlaceHolder);

        layoutPhotos1 = findViewById(R.id.dnamLayoutPhotos1);
        layoutPhotos2 = findViewById(R.id.dnamLayoutPhotos2);
        layoutPhoto1 = findViewById(R.id.dnamLayoutPhoto1);
        layoutPhoto2 = findViewById(R.id.dnamLayoutPhoto2);
        layoutPhoto3 = findViewById(R.id.dnamLayoutPhoto3);
        layoutPhoto4 = findViewById(R.id.dnamLayoutPhoto4);
        imageViewDelete1 = findViewById(R.id.dnamImageViewDelete1);
        imageViewFullScreen1 = findViewById(R.id.dnamImageViewFullScreen1);
        imageViewRepeatPhoto1 = findViewById(R.id.dnamImageViewRepeatPhoto1);
        imageViewDelete2 = findViewById(R.id.dnamImageViewDelete2);
        imageViewFullScreen2 = findViewById(R.id.dnamImageViewFullScreen2);
        imageViewRepeatPhoto2 = findViewById(R.id.dnamImageViewRepeatPhoto2);
        imageViewDelete3 = findViewById(R.id.dnamImageViewDelete3);
        imageViewFullScreen3 = findViewById(R.id.dnamImageViewFullScreen3);
        imageViewRepeatPhoto3 = findViewById(R.id.dnamImageViewRepeatPhoto3);
        imageViewDelete4 = findViewById(R.id.dnamImageViewDelete4);
        imageViewFullScreen4 = findViewById(R.id.dnamImageViewFullScreen4);
        imageViewRepeatPhoto4 = findViewById(R.id.dnamImageViewRepeatPhoto4);

        menuButton = findViewById(R.id.dnamButtonMenu);
        sendButton = findViewById(R.id.dnamButtonSend);
        abortButton = findViewById(R.id.dnamButtonAbort);
        photoButton = findViewById(R.id.dnamButtonPhoto);
        viewButton = findViewById(R.id.dnamButtonView);
        drawButton = findViewById(R.id.dnamButtonDraw);
        layoutMenuSend = findViewById(R.id.dnamLayoutMenuSend);
        layoutMenuAbort = findViewById(R.id.dnamLayoutMenuAbort);
        layoutMenuPhoto = findViewById(R.id.dnamLayoutMenuPhoto);
        layoutMenuView = findViewById(R.id.dnamLayoutMenuView);
        layoutMenuDraw = findViewById(R.id.dnamLayoutMenuDraw);
        photo1 = findViewById(R.id.dnamImageViewPhoto1);
        photo2 = findViewById(R.id.dnamImageViewPhoto2);
        photo3 = findViewById(R.id.dnamImageViewPhoto3);
        photo4 = findViewById(R.id.dnamImageViewPhoto4);
        scrollViewMain = findViewById(R.id.dnamScrollViewMain);
        companyAddress = findViewById(R.id.dnamTextViewCompanyAddress);
        customerName = findViewById(R.id.dnamTextViewCustomerName);
        customerStreet = findViewById(R.id.dnamTextViewCustomerStreet);
        customerZipCity = findViewById(R.id.dnamTextViewCustomerZipCity);
        headerPos1 = findViewById(R.id.dnamTextViewHeader1);
        headerPos2 = findViewById(R.id.dnamTextViewHeader2);
        headerPos3 = findViewById(R.id.dnamTextViewHeader3);
        headerPos4 = findViewById(R.id.dnamTextViewHeader4);
        headerPos5 = findViewById(R.id.dnamTextViewHeader5);
        headerPos6 = findViewById(R.id.dnamTextViewHeader6);
        headerPos7 = findViewById(R.id.dnamTextViewHeader7);
        headerPos8 = findViewById(R.id.dnamTextViewHeader8);
        headerPos9 = findViewById(R.id.dnamTextViewHeader9);
        headerPos10 = findViewById(R.id.dnamTextViewHeader10);
        pos1 = findViewById(R.id.dnamTextViewPos1);
        pos2 = findViewById(R.id.dnamTextViewPos2);
        pos3 = findViewById(R.id.dnamTextViewPos3);
        pos4 = findViewById(R.id.dnamTextViewPos4);
        pos5 = findViewById(R.id.dnamTextViewPos5);
        pos6 = findViewById(R.id.dnamTextViewPos6);
        pos7 = findViewById(R.id.dnamTextViewPos7);
        tableDataTable = findViewById(R.id.dnamTableData);
        extraDataTable = findViewById(R.id.dnamTableExtraData);

        layoutSigns1 = findViewById(R.id.layoutSigns1);
        layoutSigns2 = findViewById(R.id.layoutSigns2);
        layoutSign1 = findViewById(R.id.layoutSign1);
        layoutSign2 = findViewById(R.id.layoutSign2);
        layoutSign3 = findViewById(R.id.layoutSign3);
        layoutSign4 = findViewById(R.id.layoutSign4);
        signText1 = findViewById(R.id.dnamTextViewSign1);
        signText2 = findViewById(R.id.dnamTextViewSign2);
        signText3 = findViewById(R.id.dnamTextViewSign3);
        signText4 = findViewById(R.id.dnamTextViewSign4);
        sign1 = findViewById(R.id.dnamImageViewSign1);
        sign2 = findViewById(R.id.dnamImageViewSign2);
        sign3 = findViewById(R.id.dnamImageViewSign3);
        sign4 = findViewById(R.id.dnamImageViewSign4);
        val1 = findViewById(R.id.dnamTextViewVal1);
        val2 = findViewById(R.id.dnamTextViewVal2);
        val3 = findViewById(R.id.dnamTextViewVal3);
        val4 = findViewById(R.id.dnamTextViewVal4);
        val5 = findViewById(R.id.dnamTextViewVal5);
        val6 = findViewById(R.id.dnamTextViewVal6);
        val7 = findViewById(R.id.dnamTextViewVal7);
        footer1 = findViewById(R.id.dnamTextViewFooterVal1);
        footer2 = findViewById(R.id.dnamTextViewFooterVal2);
        footer3 = findViewById(R.id.dnamTextViewFooterVal3);
        footer4 = findViewById(R.id.dnamTextViewFooterVal4);
        footer5 = findViewById(R.id.dnamTextViewFooterVal5);
        footer6 = findViewById(R.id.dnamTextViewFooterVal6);
        footer7 = findViewById(R.id.dnamTextViewFooterVal7);
        footer8 = findViewById(R.id.dnamTextViewFooterVal8);
        footer9 = findViewById(R.id.dnamTextViewFooterVal9);
        footer10 = findViewById(R.id.dnamTextViewFooterVal10);
        footer11 = findViewById(R.id.dnamTextViewFooterVal11);
        footer12 = findViewById(R.id.dnamTextViewFooterVal12);
        footer13 = findViewById(R.id.dnamTextViewFooterVal13);
        footer14 = findViewById(R.id.dnamTextViewFooterVal14);
        footer15 = findViewById(R.id.dnamTextViewFooterVal15);
    }

    // Set the click listener of views
    private void setClickListener() {

        // Each signature image opens the Signature activity with its 0-based slot in from_sign and
        // its own request code. onActivityResult then reads the drawn bitmap from config.sign1 to
        // config.sign4, not from the returned intent.
        sign1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(MainActivity.this, Signature.class).putExtra("from_sign", 0), DELIVERY_NOTE_SIGN_RES_1);
            }
        });

        sign2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(MainActivity.this, Signature.class).putExtra("from_sign", 1), DELIVERY_NOTE_SIGN_RES_2);
            }
        });

        sign3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(MainActivity.this, Signature.class).putExtra("from_sign", 2), DELIVERY_NOTE_SIGN_RES_3);
            }
        });

        sign4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(MainActivity.this, Signature.class).putExtra("from_sign", 3), DELIVERY_NOTE_SIGN_RES_4);
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // buttonsShown decides whether this tap opens or closes the sub-menu.
                if (buttonsShown) {
                    hideMenuButtons();
                } else {
                    showMenuButtons();
                }
            }
        });

        // The four photo slots share three listeners, which identify the slot by comparing the
        // clicked view with the fields. Tapping a photo itself also opens the full-screen view.
        photoButton.setOnClickListener(photoClickListener);
        viewButton.setOnClickListener(viewClickListener);
        drawButton.setOnClickListener(drawClickListener);
        sendButton.setOnClickListener(sendClickListener);
        abortButton.setOnClickListener(abortClickListener);
        imageViewDelete1.setOnClickListener(deletePhotoClickListener);
        imageViewFullScreen1.setOnClickListener(showFullScreenPhotoClickListener);
        imageViewRepeatPhoto1.setOnClickListener(repeatPhotoClickListener);
        imageViewDelete2.setOnClickListener(deletePhotoClickListener);
        imageViewFullScreen2.setOnClickListener(showFullScreenPhotoClickListener);
        imageViewRepeatPhoto2.setOnClickListener(repeatPhotoClickListener);
        imageViewDelete3.setOnClickListener(deletePhotoClickListener);
        imageViewFullScreen3.setOnClickListener(showFullScreenPhotoClickListener);
        imageViewRepeatPhoto3.setOnClickListener(repeatPhotoClickListener);
        imageViewDelete4.setOnClickListener(deletePhotoClickListener);
        imageViewFullScreen4.setOnClickListener(showFullScreenPhotoClickListener);
        imageViewRepeatPhoto4.setOnClickListener(repeatPhotoClickListener);
        photo1.setOnClickListener(showFullScreenPhotoClickListener);
        photo2.setOnClickListener(showFullScreenPhotoClickListener);
        photo3.setOnClickListener(showFullScreenPhotoClickListener);
        photo4.setOnClickListener(showFullScreenPhotoClickListener);
    }

    // Set the onTouchListener of views
    private void setOnTouchListener() {
        // Only the six floating buttons get touch tinting; the light and dark colours are passed
        // to the inherited helper.
        List<View> viewList = new ArrayList<>();
        viewList.add(menuButton);
        viewList.add(sendButton);
        viewList.add(abortButton);
        viewList.add(photoButton);
        viewList.add(viewButton);
        viewList.add(drawButton);

        setOnTouchListenerViewsTints(viewList, getResources().getColor(R.color.raldavik_delivery_note_text_light), getResources().getColor(R.color.raldavik_delivery_note_text_dark));
    }

    // Set the signatures, loaded from the note if it was selected from the list
    private void setSigns() {
        // From the list, the config signatures are cleared and rebuilt from the base64 stored in
        // the note. Otherwise the bitmaps already in config are shown, scaled to the display
        // width.
        if (fromListSelected) {
            config.resetSigns();
            loadSignsFromNote();
        } else {
            setSign1();
            setSign2();
            setSign3();
            setSign4();
        }
    }

    // Load the signatures saved in the note
    private void loadSignsFromNote() {
        setNoteSign1();
        setNoteSign2();
        setNoteSign3();
        setNoteSign4();
    }

    // Save the signature as base64 to the note
    private void saveSign1() {

        // Runs only when a bitmap exists and the note defines at least one signature slot. Two
        // encodings are stored: signature at the full display width and signatureSend at half of
        // it, for example 1080 and 540 pixels on a display 1080 wide. checkMandatory looks only at
        // signatureSend.
        if (config.sign1 != null && selectedDeliveryNote.signatureDataList.signatureDataList != null && selectedDeliveryNote.signatureDataList.signatureDataList.size() > 0) {
            selectedDeliveryNote.signatureDataList.signatureDataList.get(0).signature = PhotoHelper.bitmapToBase64(Util.scaleDown(config.sign1, getWidth(), 0.2f));
            selectedDeliveryNote.signatureDataList.signatureDataList.get(0).signatureSend = PhotoHelper.bitmapToBase64(Util.scaleDown(config.sign1, getWidth() / 2, 0.2f));
        }
        // saveForm runs even when nothing was written, so the note is persisted after every
        // signature result.
        saveForm();
    }

    // Save the signature as base64 to the note
    private void saveSign2() {

        // Same as saveSign1 for the second slot; the size check needs at least two defined slots.
        if (config.sign2 != null && selectedDeliveryNote.signatureDataList.signatureDataList != null && selectedDeliveryNote.signatureDataList.signatureDataList.size() > 1) {
            selectedDeliveryNote.signatureDataList.signatureDataList.get(1).signature = PhotoHelper.bitmapToBase64(Util.scaleDown(config.sign2, getWidth(), 0.2f));
            selectedDeliveryNote.signatureDataList.signatureDataList.get(1).signatureSend = PhotoHelper.bitmapToBase64(Util.scaleDown(config.sign2, getWidth() / 2, 0.2f));
        }
        saveForm();
    }

    // Save the signature as base64 to the note
    private void saveSign3() {

        // Same as saveSign1 for the third slot; needs at least three defined slots.
        if (config.sign3 != null && selectedDeliveryNote.signatureDataList.signatureDataList != null && selectedDeliveryNote.signatureDataList.signatureDataList.size() > 2) {
            selectedDeliveryNote.signatureDataList.signatureDataList.get(2).signature = PhotoHelper.bitmapToBase64(Util.scaleDown(config.sign3, getWidth(), 0.2f));
            selectedDeliveryNote.signatureDataList.signatureDataList.get(2).signatureSend = PhotoHelper.bitmapToBase64(Util.scaleDown(config.sign3, getWidth() / 2, 0.2f));
        }
        saveForm();
    }

    // Save the signature as base64 to the note
    private void saveSign4() {

        // Same as saveSign1 for the fourth slot; needs all four slots defined.
        if (config.sign4 != null && selectedDeliveryNote.signatureDataList.signatureDataList != null && selectedDeliveryNote.signatureDataList.signatureDataList.size() > 3) {
            selectedDeliveryNote.signatureDataList.signatureDataList.get(3).signature = PhotoHelper.bitmapToBase64(Util.scaleDown(config.sign4, getWidth(), 0.2f));
            selectedDeliveryNote.signatureDataList.signatureDataList.get(3).signatureSend = PhotoHelper.bitmapToBase64(Util.scaleDown(config.sign4, getWidth() / 2, 0.2f));
        }
        saveForm();
    }

    // Load the back saved signature from the note
    private void setNoteSign1() {
        // A missing list, a missing entry or an empty base64 string leaves the placeholder image
        // and any mandatory tint in place.
        if (selectedDeliveryNote.signatureDataList.signatureDataList != null && selectedDeliveryNote.signatureDataList.signatureDataList.size() > 0) {
            String b64 = selectedDeliveryNote.signatureDataList.signatureDataList.get(0).signature;

            if (b64 != null && !b64.equals("")) {
                setNewMargin(sign1);
                // The tint is cleared because loadSignatureData may have tinted a mandatory
                // placeholder red, and that tint would colour the signature bitmap.
                sign1.setImageTintList(null);
                // The decoded bitmap is kept in config.sign1 unscaled, so later saves and setSign1
                // calls work from it.
                config.sign1 = PhotoHelper.base64toBitmap(b64);
                sign1.setImageBitmap(config.sign1);
            }
        }
    }

    // Load the back saved signature from the note
    private void setNoteSign2() {
        // Second slot, same rules as setNoteSign1.
        if (selectedDeliveryNote.signatureDataList.signatureDataList != null && selectedDeliveryNote.signatureDataList.signatureDataList.size() > 1) {
            String b64 = selectedDeliveryNote.signatureDataList.signatureDataList.get(1).signature;

            if (b64 != null && !b64.equals("")) {
                setNewMargin(sign2);
                sign2.setImageTintList(null);
                config.sign2 = PhotoHelper.base64toBitmap(b64);
                sign2.setImageBitmap(config.sign2);
            }
        }
    }

    // Load the back saved signature from the note
    private void setNoteSign3() {
        // Third slot, same rules as setNoteSign1.
        if (selectedDeliveryNote.signatureDataList.signatureDataList != null && selectedDeliveryNote.signatureDataList.signatureDataList.size() > 2) {
            String b64 = selectedDeliveryNote.signatureDataList.signatureDataList.get(2).signature;

            if (b64 != null && !b64.equals("")) {
                setNewMargin(sign3);
                sign3.setImageTintList(null);
                config.sign3 = PhotoHelper.base64toBitmap(b64);
                sign3.setImageBitmap(config.sign3);
            }
        }
    }

    // Load the back saved signature from the note
    private void setNoteSign4() {
        // Fourth slot, same rules as setNoteSign1.
        if (selectedDeliveryNote.signatureDataList.signatureDataList != null && selectedDeliveryNote.signatureDataList.signatureDataList.size() > 3) {
            String b64 = selectedDeliveryNote.signatureDataList.signatureDataList.get(3).signature;

            if (b64 != null && !b64.equals("")) {
                setNewMargin(sign4);
                sign4.setImageTintList(null);
                config.sign4 = PhotoHelper.base64toBitmap(b64);
                sign4.setImageBitmap(config.sign4);
            }
        }
    }

    // Set the signature into its view
    private void setSign1() {
        // Unlike setNoteSign1, the view gets a version scaled to the display width, while
        // config.sign1 keeps the bitmap used for saving. A null bitmap leaves the placeholder
        // unchanged.
        if (config.sign1 != null) {
            setNewMargin(sign1);
            sign1.setImageTintList(null);
            sign1.setImageBitmap(Util.scaleDown(config.sign1, getWidth(), 0.2f));
        }
    }

    // Set the signature into its view
    private void setSign2() {
        if (config.sign2 != null) {
            setNewMargin(sign2);
            sign2.setImageTintList(null);
            sign2.setImageBitmap(Util.scaleDown(config.sign2, getWidth(), 0.2f));
        }
    }

    // Set the signature into its view
    private void setSign3() {
        if (config.sign3 != null) {
            setNewMargin(sign3);
            sign3.setImageTintList(null);
            sign3.setImageBitmap(Util.scaleDown(config.sign3, getWidth(), 0.2f));
        }
    }

    // Set the signature into its view
    private void setSign4() {
        if (config.sign4 != null) {
            setNewMargin(sign4);
            sign4.setImageTintList(null);
            sign4.setImageBitmap(Util.scaleDown(config.sign4, getWidth(), 0.2f));
        }
    }

    // Check if photos are set and set them if they are, otherwise make them invisible
    private void checkAndSetPhotos() {
        // Preview size depends on orientation, so it is set before any preview is built.
        setImageSize();

        // A list launch rebuilds the config photos from the note. Otherwise the config bitmaps are
        // previewed and written back to the note; this is the path taken after the photo viewer
        // returns and after a deletion.
        if (fromListSelected) {
            config.resetPhotos();
            loadPhotosFromNote();
            showPhotoPanel();
        } else {
            showPhotoPanel();
            photo1.setImageBitmap(BitmapSizer.getScaledDownBitmap(config.photo1, imageSize, true));
            photo2.setImageBitmap(BitmapSizer.getScaledDownBitmap(config.photo2, imageSize, true));
            photo3.setImageBitmap(BitmapSizer.getScaledDownBitmap(config.photo3, imageSize, true));
            photo4.setImageBitmap(BitmapSizer.getScaledDownBitmap(config.photo4, imageSize, true));
            savePhotos();
        }
    }

    // Set the indexes of the photos if one empty
    private void resetPhotoIndexes() {
        // Shifts photos toward slot 1 to close a gap left by a deletion or a cancelled capture.
        // Trace for [empty, B, empty, D]: the first step gives [B, empty, D, empty], the second
        // gives [B, D, empty, empty], and the third changes nothing.
        if (config.photo1 == null && config.photo2 != null) {
            config.photo1 = config.photo2;
            config.photo2 = config.photo3;
            config.photo3 = config.photo4;
            config.photo4 = null;
        }

        if (config.photo2 == null && config.photo3 != null) {
            config.photo2 = config.photo3;
            config.photo3 = config.photo4;
            config.photo4 = null;
        }

        if (config.photo3 == null && config.photo4 != null) {
            config.photo3 = config.photo4;
            config.photo4 = null;
        }
        // The shifted slots are written back to the note, and panel visibility is recomputed for
        // the new layout.
        savePhotos();
        showPhotoPanel();
    }

    // Save all photos to the note
    private void savePhotos() {
        // Each savePhotoN calls saveForm itself, so one call here persists the note four times
        // unless initializing is set.
        savePhoto1();
        savePhoto2();
        savePhoto3();
        savePhoto4();
    }

    // Save the photo as base64 (string)
    private void savePhoto1() {
        // Photo list indexes here are 1-based (1 to 4 for photo1 to photo4), unlike the 0-based
        // numbers used by the delete dialog and the full-screen extra. The entry under the index
        // is deleted before the new base64 is added under it.
        if (config.photo1 != null) {
            selectedDeliveryNote.photoDataList.deleteByIndex(1);
            selectedDeliveryNote.photoDataList.addWithIndex(1, PhotoHelper.bitmapToBase64(config.photo1));
        } else {
            // An empty slot is reset through config instead of being encoded.
            config.resetPhoto(1);
        }
        saveForm();
    }

    // Save the photo as base64 (string)
    private void savePhoto2() {
        // Same as savePhoto1 for index 2.
        if (config.photo2 != null) {
            selectedDeliveryNote.photoDataList.deleteByIndex(2);
            selectedDeliveryNote.photoDataList.addWithIndex(2, PhotoHelper.bitmapToBase64(config.photo2));
        } else {
            config.resetPhoto(2);
        }
        saveForm();
    }

    // Save the photo as base64 (string)
    private void savePhoto3() {
        // Same as savePhoto1 for index 3.
        if (config.photo3 != null) {
            selectedDeliveryNote.photoDataList.deleteByIndex(3);
            selectedDeliveryNote.photoDataList.addWithIndex(3, PhotoHelper.bitmapToBase64(config.photo3));
        } else {
            config.resetPhoto(3);
        }
        saveForm();
    }

    // Save the photo as base64 (string)
    private void savePhoto4() {
        // Same as savePhoto1 for index 4.
        if (config.photo4 != null) {
            selectedDeliveryNote.photoDataList.deleteByIndex(4);
            selectedDeliveryNote.photoDataList.addWithIndex(4, PhotoHelper.bitmapToBase64(config.photo4));
        } else {
            config.resetPhoto(4);
        }
        saveForm();
    }

    // Load the back saved photo from the note
    private void setNotePhoto1() {
        // Reads the note entry under 1-based index 1. A missing list, a missing entry or an empty
        // string leaves the slot empty after config.resetPhotos.
        if (selectedDeliveryNote.photoDataList.photoDataList != null && selectedDeliveryNote.photoDataList.getByIndex(1) != null) {
            String b64 = selectedDeliveryNote.photoDataList.getByIndex(1).photo;

            if (b64 != null && !b64.equals("")) {
                config.photo1 = PhotoHelper.base64toBitmap(b64);
                // config keeps the full decoded bitmap; only the view gets the smaller imageSize
                // preview.
                Bitmap photo = BitmapSizer.getScaledDownBitmap(config.photo1, imageSize, true);
                photo1.setImageBitmap(photo);
            }
        }
    }

    // Load the back saved photo from the note
    private void setNotePhoto2() {
        // Index 2, same rules as setNotePhoto1.
        if (selectedDeliveryNote.photoDataList.photoDataList != null && selectedDeliveryNote.photoDataList.getByIndex(2) != null) {
            String b64 = selectedDeliveryNote.photoDataList.getByIndex(2).photo;

            if (b64 != null && !b64.equals("")) {
                config.photo2 = PhotoHelper.base64toBitmap(b64);
                Bitmap photo = BitmapSizer.getScaledDownBitmap(config.photo2, imageSize, true);
                photo2.setImageBitmap(photo);
            }
        }
    }

    // Load the back saved photo from the note
    private void setNotePhoto3() {
        // Index 3, same rules as setNotePhoto1.
        if (selectedDeliveryNote.photoDataList.photoDataList != null && selectedDeliveryNote.photoDataList.getByIndex(3) != null) {
            String b64 = selectedDeliveryNote.photoDataList.getByIndex(3).photo;

            if (b64 != null && !b64.equals("")) {
                config.photo3 = PhotoHelper.base64toBitmap(b64);
                Bitmap photo = BitmapSizer.getScaledDownBitmap(config.photo3, imageSize, true);
                photo3.setImageBitmap(photo);
            }
        }
    }

    // Load the back saved photo from the note
    private void setNotePhoto4() {
        // Index 4, same rules as setNotePhoto1.
        if (selectedDeliveryNote.photoDataList.photoDataList != null && selectedDeliveryNote.photoDataList.getByIndex(4) != null) {
            String b64 = selectedDeliveryNote.photoDataList.getByIndex(4).photo;

            if (b64 != null && !b64.equals("")) {
                config.photo4 = PhotoHelper.base64toBitmap(b64);
                Bitmap photo = BitmapSizer.getScaledDownBitmap(config.photo4, imageSize, true);
                photo4.setImageBitmap(photo);
            }
        }
    }

    // Load the back saved photo from the note
    private void loadPhotosFromNote() {
        setNotePhoto1();
        setNotePhoto2();
        setNotePhoto3();
        setNotePhoto4();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Signature results count only with RESULT_OK, so a cancelled signature leaves the slot
        // and the note unchanged. Each branch shows the bitmap first and then encodes and saves
        // it.
        if (requestCode == DELIVERY_NOTE_SIGN_RES_1 && resultCode == RESULT_OK) {
            setSign1();
            saveSign1();
        }

        if (requestCode == DELIVERY_NOTE_SIGN_RES_2 && resultCode == RESULT_OK) {
            setSign2();
            saveSign2();
        }

        if (requestCode == DELIVERY_NOTE_SIGN_RES_3 && resultCode == RESULT_OK) {
            setSign3();
            saveSign3();
        }

        if (requestCode == DELIVERY_NOTE_SIGN_RES_4 && resultCode == RESULT_OK) {
            setSign4();
            saveSign4();
        }

        // Check if it is a photo request
        if (requestCode == PHOTO_REQUEST_CODE_0 || requestCode == PHOTO_REQUEST_CODE_1 || requestCode == PHOTO_REQUEST_CODE_2 || requestCode == PHOTO_REQUEST_CODE_3
                || requestCode == PHOTO_REQUEST_CODE_4) {
            // Reset here because startPhoto set it before launching the capture activity.
            sconfig.simplePhoto = false;
            // Check for OK response code, else reorder the remaining photos
            if (resultCode == RESULT_OK) {
                // The capture is read from the file named in sconfig.currentPhotoFile. A missing
                // file reference, an undecodable file or a failed preview each return without
                // touching the slots or the panel.
                if (sconfig.currentPhotoFile == null) {
                    return;
                }

                Bitmap bitmapOriginal = BitmapFactory.decodeFile(sconfig.currentPhotoFile.getAbsolutePath());
                if (bitmapOriginal == null) {
                    return;
                }

                // Scale the photo down and create a smaller preview of it
                final Matrix mat = new Matrix();

                // createBitmap with a fresh, identity Matrix keeps the pixels and size. The result
                // is reduced to scaleFactor for storage (workPhoto) and again to imageSize for the
                // preview, for example 1024 and then 128 in portrait.
                Bitmap workPhoto = BitmapSizer.getScaledDownBitmap(Bitmap.createBitmap(bitmapOriginal, 0, 0, bitmapOriginal.getWidth(), bitmapOriginal.getHeight(), mat, true),
                        scaleFactor, true);
                Bitmap photo = BitmapSizer.getScaledDownBitmap(workPhoto, imageSize, true);

                if (photo == null) {
                    return;
                }

                // Code 0 fills the first empty slot in the order 1 to 4. When all four are filled,
                // the capture is dropped and a toast reports the limit.
                if (requestCode == PHOTO_REQUEST_CODE_0) {
                    if (config.photo1 == null) {
                        photo1.setImageBitmap(photo);
                        config.photo1 = workPhoto;
                        savePhoto1();
                    } else if (config.photo2 == null) {
                        photo2.setImageBitmap(photo);
                        config.photo2 = workPhoto;
                        savePhoto2();
                    } else if (config.photo3 == null) {
                        photo3.setImageBitmap(photo);
                        config.photo3 = workPhoto;
                        savePhoto3();
                    } else if (config.photo4 == null) {
                        photo4.setImageBitmap(photo);
                        config.photo4 = workPhoto;
                        savePhoto4();
                    } else {
                        Toast.makeText(this, getString(R.string.delivery_note_max_4_photos), Toast.LENGTH_LONG).show();
                    }
                } else if (requestCode == PHOTO_REQUEST_CODE_1) {
                    // Codes 1 to 4 overwrite their own slot whether or not it already held a
                    // photo.
                    photo1.setImageBitmap(photo);
                    config.photo1 = workPhoto;
                    savePhoto1();
                } else if (requestCode == PHOTO_REQUEST_CODE_2) {
                    photo2.setImageBitmap(photo);
                    config.photo2 = workPhoto;
                    savePhoto2();
                } else if (requestCode == PHOTO_REQUEST_CODE_3) {
                    photo3.setImageBitmap(photo);
                    config.photo3 = workPhoto;
                    savePhoto3();
                } else if (requestCode == PHOTO_REQUEST_CODE_4) {
                    photo4.setImageBitmap(photo);
                    config.photo4 = workPhoto;
                    savePhoto4();
                }

                // Recomputes which rows and slots are visible now that a slot may have been
                // filled.
                showPhotoPanel();
            } else { // capture photo cancelled
                // After a cancelled capture the slots are compacted, which also re-saves all four
                // photos.
                resetPhotoIndexes();
            }
        }

        // Check if the photo has been changed in the view photo mode
        if (requestCode == DELIVERY_NOTE_PHOTO_RES) {

            // The viewer gets only a slot number. Previews and note entries are rebuilt from the
            // config bitmaps once it returns.
            checkAndSetPhotos();
        }
    }

    // Get the width of the display
    private int getWidth() {
        // Width in pixels of the default display, used as the target width for signature bitmaps.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    // Set the new margins of the sign image views
    private void setNewMargin(ImageView image) {
        // Replaces the placeholder's layout params. The image fills both directions with weight 1,
        // gets 12-pixel top and bottom margins (raw pixels, not dp) and FIT_XY, so the signature
        // is stretched to the box, plus a bordered background.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        layoutParams.setMargins(0, 12, 0, 12);
        layoutParams.weight = (float) 1.0;
        image.setBackground(AppCompatResources.getDrawable(this, R.drawable.bordershadow));
        image.setLayoutParams(layoutParams);
    }

    // Show the menu buttons
    private void showMenuButtons() {
        // Send, abort and photo always appear; view and draw appear only when enabled in app
        // config. buttonsShown is what the menu button's listener checks.
        layoutMenuSend.setVisibility(View.VISIBLE);
        layoutMenuAbort.setVisibility(View.VISIBLE);
        layoutMenuPhoto.setVisibility(View.VISIBLE);

        if (showViewButton) {
            layoutMenuView.setVisibility(View.VISIBLE);
        } else {
            layoutMenuView.setVisibility(View.GONE);
        }

        if (showDrawButton) {
            layoutMenuDraw.setVisibility(View.VISIBLE);
        } else {
            layoutMenuDraw.setVisibility(View.GONE);
        }
        menuButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_kioskmode_menu_open_24));
        buttonsShown = true;
    }

    // Hide the menu buttons
    private void hideMenuButtons() {
        // All five entries are hidden whatever the config flags say, and the menu icon switches
        // back to the closed state.
        layoutMenuSend.setVisibility(View.GONE);
        layoutMenuAbort.setVisibility(View.GONE);
        layoutMenuPhoto.setVisibility(View.GONE);
        layoutMenuView.setVisibility(View.GONE);
        layoutMenuDraw.setVisibility(View.GONE);
        menuButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_kioskmode_menu_24));
        buttonsShown = false;
    }

    // Hide the menu button, call when in view or draw mode
    private void hideMenuButton() {
        // Hides the sub-menu and then removes the menu button itself, before view or draw mode
        // starts.
        hideMenuButtons();
        menuButton.setVisibility(View.GONE);
    }

    // Shows the photo panel
    private void showPhotoPanel() {
        // Photos sit in two rows of two. A row whose two slots are both empty is GONE, and an
        // empty slot in a visible row is INVISIBLE, so it still takes its half of the row.
        // Example: with only photo3 set, row 1 is gone, row 2 is visible, photo3 is shown and
        // photo4 is invisible.
        if (config.photo1 == null && config.photo2 == null && config.photo3 == null && config.photo4 == null) {
            layoutPhotos.setVisibility(View.GONE);
        } else {
            if (config.photo1 == null && config.photo2 == null) {
                layoutPhotos1.setVisibility(View.GONE);
            }
            if (config.photo3 == null && config.photo4 == null) {
                layoutPhotos2.setVisibility(View.GONE);
            }

            if (config.photo1 != null || config.photo2 != null) {
                layoutPhotos.setVisibility(View.VISIBLE);
                layoutPhotos1.setVisibility(View.VISIBLE);
                layoutPhotos1.requestFocus();
            }

            if (config.photo1 != null) {
                layoutPhoto1.setVisibility(View.VISIBLE);
            } else {
                layoutPhoto1.setVisibility(View.INVISIBLE);
            }

            if (config.photo2 != null) {
                layoutPhoto2.setVisibility(View.VISIBLE);
            } else {
                layoutPhoto2.setVisibility(View.INVISIBLE);
            }

            if (config.photo3 != null || config.photo4 != null) {
                layoutPhotos.setVisibility(View.VISIBLE);
                layoutPhotos2.setVisibility(View.VISIBLE);
                layoutPhotos2.requestFocus();
            }

            if (config.photo3 != null) {
                layoutPhoto3.setVisibility(View.VISIBLE);
            } else {
                layoutPhoto3.setVisibility(View.INVISIBLE);
            }

            if (config.photo4 != null) {
                layoutPhoto4.setVisibility(View.VISIBLE);
            } else {
                layoutPhoto4.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs the width calculation once, on the first focus change, when the table has been laid
        // out and its views report real widths. heightSet is set before the calculation, so the
        // table rebuilt by redrawTable uses the MATCH_PARENT layout params.
        super.onWindowFocusChanged(hasFocus);
        if (!heightSet) {
            heightSet = true;
            // Without a note the latch is still set, so no later focus change retries the
            // calculation.
            if (selectedDeliveryNote == null) {
                return;
            }

            if (tablePercentage) {
                calculateRowSizeByPercentage();
            } else {
                calculateRowSize();
            }
        }
    }

    // Set minHeight for place holder if not filled to bottom
    private void calculatePlaceHolder() {
        // Portrait only. Stretches the placeholder to fill the space between the bottom of the
        // main layout and the bottom of the screen. Example: a screen 1920 high with the main
        // layout at top 200 and 1500 high gives bottom 1700 and a minimum height of 220. A layout
        // reaching past the screen gives 0.
        if (!isLandscape()) {
            DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();
            display.getMetrics(dm);
            int height = dm.heightPixels;
            int[] locations = new int[2];
            layoutMain.getLocationOnScreen(locations);
            int bottom = locations[1] + layoutMain.getHeight();

            int gap = height - bottom;

            if (gap > 0) {
                layoutPlaceHolder.setMinimumHeight(gap);
            } else {
                layoutPlaceHolder.setMinimumHeight(0);
            }
        }
    }

    // OnClickListener for the photo button
    View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only slot 4 is checked before starting a capture with code 0; onActivityResult
            // places the result in the first free slot.
            if (config.photo4 != null) {
                Toast.makeText(MainActivity.this, getString(R.string.delivery_note_max_4_photos), Toast.LENGTH_LONG).show();
            } else {
                startPhoto(PHOTO_REQUEST_CODE_0);
            }
        }
    };

    // OnClickListener for the delete photo button
    View.OnClickListener deletePhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Maps the delete icon to a 0-based slot. Any view other than icons 2 to 4, which
            // means icon 1, gives 0.
            int photoToDelete = 0;
            if (view == imageViewDelete2) {
                photoToDelete = 1;
            } else if (view == imageViewDelete3) {
                photoToDelete = 2;
            } else if (view == imageViewDelete4) {
                photoToDelete = 3;
            }

            showMsgDlgDelete(photoToDelete);
        }
    };

    // OnClickListener for the show full screen photo button
    View.OnClickListener showFullScreenPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same 0-based mapping for either the full-screen icon or the photo itself, passed to
            // the viewer as from_photo.
            int fromPhotoInt = 0;
            if (view == imageViewFullScreen2 || view == photo2) {
                fromPhotoInt = 1;
            } else if (view == imageViewFullScreen3 || view == photo3) {
                fromPhotoInt = 2;
            } else if (view == imageViewFullScreen4 || view == photo4) {
                fromPhotoInt = 3;
            }

            startActivityForResult(new Intent(MainActivity.this, PhotoView.class).putExtra("from_photo", fromPhotoInt), DELIVERY_NOTE_PHOTO_RES);
        }
    };

    // OnClickListener for the repeat photo button
    View.OnClickListener repeatPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Codes 1 to 4 make onActivityResult overwrite exactly that slot.
            if (view == imageViewRepeatPhoto1) {
                startPhoto(PHOTO_REQUEST_CODE_1);
            } else if (view == imageViewRepeatPhoto2) {
                startPhoto(PHOTO_REQUEST_CODE_2);
            } else if (view == imageViewRepeatPhoto3) {
                startPhoto(PHOTO_REQUEST_CODE_3);
            } else if (view == imageViewRepeatPhoto4) {
                startPhoto(PHOTO_REQUEST_CODE_4);
            }
        }
    };

    // OnClickListener for the view button
    View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showInViewMode();
        }
    };

    // OnClickListener for the draw button
    View.OnClickListener drawClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showInDrawMode();
        }
    };

    // OnClickListener for the send button
    View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            sendDeliveryNote();
        }
    };

    // OnClickListener for the abort button
    View.OnClickListener abortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showMsgDlgAbort();
        }
    };

    // Show message dialog to ask for deleting the photo
    private void showMsgDlgDelete(final int fromPhoto) {
        // fromPhoto is 0-based: 0 clears photo1, and so on up to 3 for photo4.
        String title = getString(R.string.delete_image);
        String message = getString(R.string.really_delete_image);

        final MaterialDialog dialog = new MaterialDialog(this, title, message);

        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean accepted) {

                if (accepted) {
                    switch (fromPhoto) {
                        case 0:
                            config.photo1 = null;
                            break;
                        case 1:
                            config.photo2 = null;
                            break;
                        case 2:
                            config.photo3 = null;
                            break;
                        case 3:
                            config.photo4 = null;
                            break;
                    }
                }

                // Runs on accept and on cancel alike. The slots are compacted before the previews
                // are rebuilt; for example, deleting slot 0 from [A, B, C, empty] gives [B, C,
                // empty, empty]. checkAndSetPhotos then writes the slots to the note.
                dialog.dismiss();
                resetPhotoIndexes();
                checkAndSetPhotos();

            }
        });
        dialog.show();
    }

    // Starts the get image activity.
    private void startPhoto(int request) {
        // sconfig.simplePhoto stays true until onActivityResult resets it, and any earlier photo
        // list in sconfig is cleared first. The request code alone tells onActivityResult which
        // slot the capture goes to.
        sconfig.simplePhoto = true;
        if (sconfig.currentPhotoList != null) {
            sconfig.currentPhotoList.clear();
        }

        startActivityForResult(new Intent(this, PhotoActivity.class), request);
    }

    // Set the image size
    private void setImageSize() {
        // Landscape previews are 256 pixels and portrait previews 128.
        if (isLandscape()) {
            imageSize = 256;
        } else {
            imageSize = 128;
        }
    }

    // Set the delivery note which was clicked on
    private void setDeliveryNote() {
        // Called in onCreate and again after the modified-note dialog switches to the saved
        // version, so the field points at whichever note config holds at that moment.
        selectedDeliveryNote = config.selectedDeliveryNote;
    }

    private void loadData() {

        // initializing blocks saveForm while listeners fire during filling, including the
        // savePhotos run inside checkAndSetPhotos.
        initializing = true;

        setLogo(selectedDeliveryNote.logo.base64);
        loadCompanyData(selectedDeliveryNote.companyData);
        loadCustomerData(selectedDeliveryNote.customerData);
        loadDeliveryNoteData(selectedDeliveryNote.deliveryNoteData);
        loadExtraData(selectedDeliveryNote.extraDataList);
        loadTableData(selectedDeliveryNote.tableDataList);
        // loadSignatureData runs before setSigns. A mandatory slot that already has a signature
        // therefore first gets the red tint and then loses it when its bitmap is set.
        loadSignatureData(selectedDeliveryNote.signatureDataList);
        loadOrderData(selectedDeliveryNote.orderData);
        loadFooterData(selectedDeliveryNote.footerData);
        setSigns();
        checkAndSetPhotos();

        // From here on, photo and signature reloads use the config bitmaps rather than the note's
        // base64.
        fromListSelected = false;
        initializing = false;
    }

    // Set the logo which will be loaded from the note
    private void setLogo(String value) {
        // The decoded logo is limited to a quarter of the screen width, for example 270 pixels on
        // a screen 1080 wide. A null result leaves the logo area unchanged.
        Bitmap logo = BitmapSizer.getScaledDownBitmap(PhotoHelper.base64toBitmap(value), getLogoWidth(), false);
        if (logo != null) {
            layoutLogo.setBackground(new BitmapDrawable(getResources(), logo));
            setLogoSize(logo.getWidth(), logo.getHeight());
        }
    }

    // Set the logo view size
    private void setLogoSize(int width, int height) {
        // Pins the logo to the top and end of the main layout with the medium margin and fixes the
        // box to the bitmap's size, so the background drawable keeps the bitmap's proportions.
        ConstraintSet set = new ConstraintSet();
        set.clone(layoutMain);

        set.connect(R.id.dnamLayoutLogo, ConstraintSet.END, R.id.dnamLayoutMain, ConstraintSet.END, (int) getResources().getDimension(R.dimen.delivery_note_margin_medium));
        set.connect(R.id.dnamLayoutLogo, ConstraintSet.TOP, R.id.dnamLayoutMain, ConstraintSet.TOP, (int) getResources().getDimension(R.dimen.delivery_note_margin_medium));
        set.constrainWidth(R.id.dnamLayoutLogo, width);
        set.constrainHeight(R.id.dnamLayoutLogo, height);
        set.applyTo(layoutMain);
    }

    // Get the max width which the logo should be, 25% of the screen width
    private int getLogoWidth() {
        return getScreenWidth() / 4;
    }

    // Build the address of the company together
    private String buildCompanyAddressByData(CompanyData companyData) {
        // Example: name "Example Ltd", street "Main St 1" and city "12345 Town" give "Example
        // Ltd", a line break, then "Main St 1, 12345 Town".
        return companyData.name + "\n" + companyData.street + ", " + companyData.city;
    }

    // Set the company data which will be loaded from the note
    private void loadCompanyData(CompanyData companyData) {
        companyAddress.setText(buildCompanyAddressByData(companyData));
    }

    // Set the customer data which will be loaded from the note
    private void loadCustomerData(CustomerData customerData) {
        customerName.setText(customerData.name);
        customerStreet.setText(customerData.street);
        customerZipCity.setText(customerData.city);
    }

    // Set the delivery note data which will be loaded from the note
    private void loadDeliveryNoteData(DeliveryNoteData deliveryNoteData) {
        pos1.setText(deliveryNoteData.pos_1);
        pos2.setText(deliveryNoteData.pos_2);
        pos3.setText(deliveryNoteData.pos_3);
        pos4.setText(deliveryNoteData.pos_4);
        pos5.setText(deliveryNoteData.pos_5);
        pos6.setText(deliveryNoteData.pos_6);
        pos7.setText(deliveryNoteData.pos_7);
    }

    private int getExtraDataMaxWidth() {
        // Screen width minus the table's left offset, cell margin and cell padding, each taken
        // twice for both sides. Example: a screen 1080 wide, the table at x 24, margin 8 and
        // padding 4 give 1080 - 48 - 16 - 8 = 1008.
        int screenWidth = getScreenWidth();
        int[] locations = new int[2];
        extraDataTable.getLocationOnScreen(locations);

        return screenWidth - (locations[0] * 2) - (getCellMargin() * 2) - (getCellPadding() * 2);
    }

    // Add the extra data from the note which will be loaded
    private void loadExtraData(ExtraDataList extraDataList) {
        // Builds one TableRow per extra field. The single layout params object is shared by every
        // view built here.
        TableRow.LayoutParams extraDataLayoutParams = getExtraDataLayoutParams();
        getExtraDataEditLayoutParams();

        for (raldavik.de.cotrislauncher.deliverynote.forms.ExtraData extraData : extraDataList.extraDataList) {
            TableRow extraDataRow = new TableRow(this);
            // An entry whose type matches no case below still adds an empty row to the table.
            switch (extraData.type) {
                case "check": // Checkbox (boolean value)
                    LinearLayout layoutCheck = new LinearLayout(this);
                    layoutCheck.setBackground(AppCompatResources.getDrawable(this, R.drawable.delivery_note_bordershadow_checkbox));
                    CheckBox checkBox = new CheckBox(this);
                    checkBox.setText(extraData.value);
                    checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, getExtraDataTextSize());
                    checkBox.setGravity(Gravity.CENTER_VERTICAL);
                    checkBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.raldavik_delivery_note_text_hint)));
                    // The listener is attached before setChecked, so a stored true state fires it
                    // and applies the checked tint. No save happens, because initializing is true
                    // during loadData.
                    checkBox.setOnCheckedChangeListener(checkBoxCheckedChangeListenerExtraData);
                    // The tag carries the ExtraData entry, which is how the listener writes the
                    // new state back into the note.
                    checkBox.setTag(extraData);
                    checkBox.setChecked(extraData.checked);
                    layoutCheck.addView(checkBox);
                    extraDataRow.addView(layoutCheck);
                    break;

                case "integer": // Integer value
                case "float": // Float value
                case "edit": // Editable value
                    // integer, float and edit share a bold label and an input field side by side;
                    // only the keyboard input type differs.
                    LinearLayout layoutRow = new LinearLayout(this);
                    layoutRow.setLayoutParams(extraDataLayoutParams);
                    layoutRow.setOrientation(LinearLayout.HORIZONTAL);

                    TextView textView = new TextView(this);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getExtraDataTextSize());
                    textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                    textView.setPadding(getCellPadding(), getCellPadding(), getCellPadding(), getCellPadding());
                    // Uniform auto-sizing is applied only on API 26 and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 26
                        TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                    }
                    textView.setText(extraData.value);
                    textView.setMaxWidth(getExtraDataMaxWidth());
                    textView.setLayoutParams(extraDataLayoutParams);
                    textView.setTextColor(getResources().getColor(R.color.raldavik_delivery_note_text_dark));

                    EditText editText = new EditText(this);
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getExtraDataTextSize());
                    editText.setTypeface(editText.getTypeface(), Typeface.BOLD);
                    editText.setPadding(getCellPadding(), getCellPadding(), getCellPadding(), getCellPadding());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 26
                        TextViewCompat.setAutoSizeTextTypeWithDefaults(editText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                    }
                    switch (extraData.type) {
                        case "edit":
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            break;
                        case "float":
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                            break;
                        case "integer":
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                            break;
                    }
                    editText.setHint(getString(R.string.digital_document_input_text));
                    editText.setHintTextColor(getResources().getColor(R.color.raldavik_delivery_note_text_hint));
                    editText.setMaxWidth(getExtraDataMaxWidth());
                    editText.setLayoutParams(extraDataLayoutParams);
                    editText.setSingleLine(false);

                    // Together with setSingleLine(false), IME_FLAG_NO_ENTER_ACTION lets Enter
                    // insert a line break instead of triggering an editor action.
                    editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                    editText.setTextColor(getResources().getColor(R.color.raldavik_delivery_note_text_edit));
                    editText.setBackground(AppCompatResources.getDrawable(this, R.drawable.delivery_note_bordershadow_cell));
                    editText.setTag(extraData);
                    // The watcher is attached before the stored text is set. It writes into the
                    // tag of currentEdit, which is still null during the first load, so filling
                    // the field writes nothing back.
                    editText.addTextChangedListener(editTextChangedListenerExtraData);
                    editText.setOnFocusChangeListener(editFocusChangedListener);
                    // Null or empty stored text leaves the field empty, so the hint shows.
                    if (extraData.text != null && !extraData.text.equals("")) {
                        editText.setText(extraData.text);
                    }
                    layoutRow.addView(textView);
                    layoutRow.addView(editText);
                    extraDataRow.addView(layoutRow);
                    break;

                case "text": // Cannot be edited, statically set with given value of system
                    // Read-only entry: a bold label capped at the same maximum width as the
                    // editable rows.
                    TextView staticText = new TextView(this);
                    staticText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getExtraDataTextSize());
                    staticText.setTypeface(staticText.getTypeface(), Typeface.BOLD);
                    staticText.setPadding(getCellPadding(), getCellPadding(), getCellPadding(), getCellPadding());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 26
                        TextViewCompat.setAutoSizeTextTypeWithDefaults(staticText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                    }
                    staticText.setText(extraData.value);
                    staticText.setMaxWidth(getExtraDataMaxWidth());
                    staticText.setLayoutParams(extraDataLayoutParams);
                    staticText.setTextColor(getResources().getColor(R.color.raldavik_delivery_note_text_dark));
                    extraDataRow.addView(staticText);
                    break;
            }
            extraDataTable.addView(extraDataRow);
        }
    }

    // Add the table data from the note which will be loaded
    private void loadTableData(TableDataList tableDataList) {
        // Builds the header row from the column definitions; loadTableRows then appends one row
        // per item. Column 0 uses params without a start margin and with full padding, while later
        // columns get a start margin and no left padding.
        TableRow rowHeader = new TableRow(this);
        rowHeader.setBackground(AppCompatResources.getDrawable(this, R.drawable.delivery_note_header_row_shape));
        TableRow.LayoutParams layoutParams = getTableLayoutParams();
        TableRow.LayoutParams layoutParamsHeightSet = getTableLayoutParamsHeightSet();
        TableRow.LayoutParams layoutParamsLeft = getTableLayoutParamsLeft();
        TableRow.LayoutParams layoutParamsLeftHeightSet = getTableLayoutParamsLeftHeightSet();

        int countTableRow = 0;
        // Index of the last column, which gets no cell border
        int arraySize = tableDataList.tableDataList.size() - 1;

        for (TableData tableData : tableDataList.tableDataList) {
            switch (tableData.type) {
                case "text":
                case "edit":
                case "check":
                case "integer":
                case "float":
                    // All five known types render as a bold label in the header. Other types add
                    // no view but still advance countTableRow.
                    TextView textView = new TextView(this);
                    textView.setText(tableData.value);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getCellTextSize());
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    textView.setTypeface(textView.getTypeface(), Typeface.BOLD);

                    // A width from the percentage calculation wins. Otherwise, when
                    // calculateRowSize asked for shrinking, every column but the last is measured
                    // unconstrained and reduced; for example, 200 measured minus 30 gives a
                    // maximum of 170.
                    if (tableData.maxWidth > 0) {
                        textView.setMaxWidth(tableData.maxWidth);
                    } else if (minimizeWidth > 0) {
                        if (countTableRow < arraySize) {
                            textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                            textView.setMaxWidth(textView.getMeasuredWidth() - minimizeWidth);
                        }
                    }

                    if (countTableRow > 0) {
                        textView.setPadding(0, getCellPadding(), getCellPadding(), getCellPadding());
                        // heightSet is true after the first width calculation, so rebuilt header
                        // cells fill the row height.
                        if (heightSet) {
                            textView.setLayoutParams(layoutParamsHeightSet);
                        } else {
                            textView.setLayoutParams(layoutParams);
                        }
                    } else {
                        textView.setPadding(getCellPadding(), getCellPadding(), getCellPadding(), getCellPadding());
                        if (heightSet) {
                            textView.setLayoutParams(layoutParamsLeftHeightSet);
                        } else {
                            textView.setLayoutParams(layoutParamsLeft);
                        }
                    }

                    textView.setTextColor(getResources().getColor(R.color.raldavik_delivery_note_text_dark));

                    // The last column gets no cell border drawable.
                    if (countTableRow < arraySize) {
                        textView.setBackground(AppCompatResources.getDrawable(this, R.drawable.delivery_note_header_cell_shape));
                    }
                    rowHeader.addView(textView);
                    break;
            }
            countTableRow++;
        }
        tableDataTable.addView(rowHeader);
        // Item rows are added under the header, using the column definitions to resolve each
        // cell's type.
        loadTableRows(selectedDeliveryNote.tableRows, selectedDeliveryNote.tableDataList);
    }

    // Load the table rows of the order
    private void loadTableRows(TableRows tableRowList, TableDataList tableDataList) {
        TableRow.LayoutParams layoutParams = getTableLayoutParams();
        TableRow.LayoutParams layoutParamsHeightSet = getTableLayoutParamsHeightSet();
        TableRow.LayoutParams layoutParamsLeft = getTableLayoutParamsLeft();
        TableRow.LayoutParams layoutParamsLeftHeightSet = getTableLayoutParamsLeftHeightSet();

        // Get all table rows from the list
        for (DeliveryTableRow deliveryTableRow : tableRowList.tableRows) {
            // Each item row uses its own counter and last index, so the border and width rules
            // depend on the cell's position within that row.
            TableRow row = new TableRow(this);
            row.setBackground(AppCompatResources.getDrawable(this, R.drawable.delivery_note_row_shape));
            int countTableRow = 0;
            // Index of the last cell, which gets no cell border
            int arraySize = deliveryTableRow.rowCells.size() - 1;

            // Add every cell together in one row
            for (TableRowValue rowValue : deliveryTableRow.rowCells) {
                // The cell type is looked up by config from the cell name and the column
                // definitions, not stored on the cell.
                String rowType = config.getRowType(rowValue.name, tableDataList);

                switch (rowType) {
                    case "edit":
                    case "integer":
                    case "float":
                        EditText edit = new EditText(this);
                        // With no value, the column name becomes the hint.
                        if (rowValue.value == null || rowValue.value.equals("")) {

                            edit.setHint(rowValue.name);
                        } else {
                            edit.setHint(rowValue.value);
                        }
                        edit.setHintTextColor(getResources().getColor(R.color.raldavik_delivery_note_text_hint));
                        edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getCellTextSize());
                        edit.setGravity(Gravity.CENTER_VERTICAL);

                        switch (rowType) {
                            case "edit":
                                edit.setInputType(InputType.TYPE_CLASS_TEXT);
                                break;
                            case "float":
                                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                                break;
                            case "integer":
                                edit.setInputType(InputType.TYPE_CLASS_NUMBER);
                                break;
                        }

                        // Edit cells use the MATCH_PARENT params whatever heightSet holds.
                        if (countTableRow > 0) {
                            edit.setLayoutParams(layoutParamsHeightSet);
                        } else {
                            edit.setLayoutParams(layoutParamsLeftHeightSet);

                        }
                        edit.setTextColor(getResources().getColor(R.color.raldavik_delivery_note_text_edit));

                        // Inner edit cells get the border and, when shrinking is active, a reduced
                        // maximum width. The last cell gets a plain white background instead.
                        if (countTableRow < arraySize) {
                            edit.setBackground(AppCompatResources.getDrawable(this, R.drawable.delivery_note_cell_shape));
                            if (minimizeWidth > 0) {
                                edit.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                                edit.setMaxWidth(edit.getMeasuredWidth() - minimizeWidth);
                            }
                        } else {
                            edit.setBackgroundColor(getColor(R.color.raldavik_color_white));
                        }
                        edit.setTag(rowValue);

                        // Stored text is set before the watcher is added, so filling the cell does
                        // not trigger it.
                        if (rowValue.text != null && !rowValue.text.equals("")) {
                            edit.setText(rowValue.text);
                        }
                        edit.addTextChangedListener(editTextChangedListenerRow);
                        edit.setOnFocusChangeListener(editFocusChangedListener);
                        row.addView(edit);
                        break;

                    case "text":
                        TextView text = new TextView(this);
                        text.setText(rowValue.value);
                        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getCellTextSize());
                        text.setGravity(Gravity.CENTER_VERTICAL);

                        // rowValue.maxWidth is filled in by getAndSetMaxWidthForRow during the
                        // width calculation. While it is not positive, the shrink rule or the
                        // natural width applies.
                        if (rowValue.maxWidth > 0) {
                            text.setMaxWidth(rowValue.maxWidth);
                        } else if (minimizeWidth > 0) {
                            if (countTableRow < arraySize) {
                                text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                                text.setMaxWidth(text.getMeasuredWidth() - minimizeWidth);
                            }
                        }

                        if (countTableRow > 0) {
                            if (heightSet) {
                                text.setLayoutParams(layoutParamsHeightSet);
                            } else {
                                text.setLayoutParams(layoutParams);

                            }
                        } else {
                            if (heightSet) {
                                text.setLayoutParams(layoutParamsLeftHeightSet);
                            } else {
                                text.setLayoutParams(layoutParamsLeft);

                            }
                        }

                        text.setPadding(getCellPadding(), getCellPadding(), getCellPadding(), getCellPadding());
                        text.setTextColor(getResources().getColor(R.color.raldavik_delivery_note_text_dark));

                        if (countTableRow < arraySize) {
                            text.setBackground(AppCompatResources.getDrawable(this, R.drawable.delivery_note_cell_shape));
                        }
                        row.addView(text);
                        break;

                    case "check":
                        CheckBox checkBox = new CheckBox(this);
                        checkBox.setText(rowValue.value);
                        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, getCellTextSize());
                        checkBox.setGravity(Gravity.CENTER_VERTICAL);
                        // Check cells use the left, MATCH_PARENT params even when they are not in
                        // column 0.
                        checkBox.setLayoutParams(layoutParamsLeftHeightSet);
                        checkBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.raldavik_delivery_note_text_hint)));

                        if (countTableRow < arraySize) {
                            checkBox.setBackground(AppCompatResources.getDrawable(this, R.drawable.delivery_note_checkbox_shape));
                            if (minimizeWidth > 0) {
                                checkBox.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                                checkBox.setMaxWidth(checkBox.getMeasuredWidth() - minimizeWidth);
                            }
                        }
                        // The listener is attached before setChecked, so a stored true state
                        // applies the checked tint. During a redrawTable rebuild initializing is
                        // false, so this also calls saveForm.
                        checkBox.setOnCheckedChangeListener(checkBoxCheckedChangeListenerRow);
                        checkBox.setTag(rowValue);
                        checkBox.setChecked(rowValue.checked);
                        row.addView(checkBox);
                        break;
                }
                countTableRow++;
            }
            tableDataTable.addView(row);
        }
    }

    // Return the width of the screen
    private int getScreenWidth() {
        // Width in pixels from the default display's metrics, used for logo and extra-field limits
        // and the overflow check.
        DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        return dm.widthPixels;
    }

    // Returns the max width of the cell
    private int getMaxWidthByPercentage(String percentage, int index) {
        // The percentage string loses its % sign and is truncated to a whole number. Example: a
        // table 900 wide with "33.5%" gives 900 * 33 / 100 = 297, minus one cell margin for column
        // 0 or two for other columns. Any failure, including a null string, is logged and yields
        // 0, which later code treats as no limit.
        int tableWidth = tableDataTable.getWidth();

        try {
            int widthByPercentage = tableWidth * (int) Float.parseFloat(percentage.replace("%", "")) / 100;

            if (index == 0) {
                return widthByPercentage - (getCellMargin());
            } else {
                return widthByPercentage - (getCellMargin() * 2);
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            return 0;
        }
    }

    // Calculate the max width of the cell by percentage
    private void calculateRowSizeByPercentage() {
        // Each column's computed width is stored on the column, where the header uses it, and on
        // every item cell named after the column's value, where text cells use it. The table is
        // then rebuilt.
        int countCells = 0;
        for (TableData tableData : selectedDeliveryNote.tableDataList.tableDataList) {

            int maxWidth = getMaxWidthByPercentage(tableData.width, countCells);
            getAndSetMaxWidthForRow(tableData.value, maxWidth);
            tableData.maxWidth = maxWidth;
            countCells++;
        }

        redrawTable();
    }

    // Calculate the row size of all rows
    private void calculateRowSize() {
        // Works from the laid-out table in three passes: find the widest TextView cell, tag the
        // first row holding a cell of that width as max_row, and sum the widths of that row's
        // cells. The sum plus spacing is then compared with the screen width.
        int screenWidth = getScreenWidth();
        tableRowCount = tableDataTable.getChildCount();
        int maxRowSizeSet = 0;
        int totalInnerWidth = 0;
        int totalMarginCount = 0;
        int tableInnerWidth;
        int tableX = 0;
        boolean tableXSet = false;
        boolean breakPoint = false;

        // Iterate over table layout rows to find the widest cell
        for (int i = 0; i < tableRowCount; i++) {
            View childTableRow = tableDataTable.getChildAt(i);

            if (childTableRow instanceof TableRow) {
                TableRow tableRow = (TableRow) childTableRow;
                // First set X position of table layout
                if (!tableXSet) {
                    int[] locations = new int[2];
                    tableRow.getLocationOnScreen(locations);
                    tableX = locations[0];
                    tableXSet = true;
                }
                int childRowCount = tableRow.getChildCount();

                // Iterate over columns of the row
                for (int j = 0; j < childRowCount; j++) {
                    View childTableColumn = tableRow.getChildAt(j);

                    if (childTableColumn instanceof TextView) {
                        TextView childTableColumnTextView = (TextView) childTableColumn;
                        // Only TextView children count here. That includes EditText and CheckBox,
                        // since both extend TextView.
                        if (maxRowSizeSet < childTableColumnTextView.getWidth()) {
                            maxRowSizeSet = childTableColumnTextView.getWidth();
                        }
                    }
                }
            }
        }

        TextView text = null;
        // Search for the widest cell and tag its row
        for (int i = 0; i < tableRowCount; i++) {
            View childTableRow = tableDataTable.getChildAt(i);

            if (childTableRow instanceof TableRow) {
                TableRow tableRow = (TableRow) childTableRow;
                int childRowCount = tableRow.getChildCount();

                // Iterate over columns of the row
                for (int j = 0; j < childRowCount; j++) {
                    View childTableColumn = tableRow.getChildAt(j);

                    if (childTableColumn instanceof TextView) {
                        TextView childTableColumnTextView = (TextView) childTableColumn;
                        // The first cell whose width equals the maximum ends the search. Its text
                        // is kept as the name passed to getAndSetMaxWidthForRow.
                        if (maxRowSizeSet == childTableColumnTextView.getWidth()) {
                            tableRow.setTag("max_row");
                            breakPoint = true;
                            text = childTableColumnTextView;
                            break;
                        }
                    }
                }
            }
            if (breakPoint) {
                break;
            }
        }

        // Calculate the table width by all inner cells and margins
        for (int i = 0; i < tableRowCount; i++) {
            View childTableRow = tableDataTable.getChildAt(i);

            if (childTableRow instanceof TableRow) {
                TableRow tableRow = (TableRow) childTableRow;

                if (tableRow.getTag() == "max_row") {
                    int childRowCount = tableRow.getChildCount();

                    totalInnerWidth = 0;
                    totalMarginCount = 0;
                    // Here every child counts whatever its type, and each one adds one unit of
                    // margin and padding.
                    for (int j = 0; j < childRowCount; j++) {

                        View childTableColumn = tableRow.getChildAt(j);
                        int childTableColumnWidth = childTableColumn.getWidth();
                        totalInnerWidth += childTableColumnWidth;
                        totalMarginCount++;
                    }

                    break;
                }
            }
        }

        // Left offset plus one margin and two paddings per cell. Example: x 16, margin 8, padding
        // 4 and 5 cells give 16 + 40 + 40 = 96.
        tableInnerWidth = tableX + (getCellMargin() * totalMarginCount) + ((getCellPadding() * totalMarginCount) * 2);

        // Check if the table width plus the inner cells width is greater than the screen size
        if (screenWidth < totalInnerWidth + tableInnerWidth) {
            // Continuing the example, with a screen 1080 wide and cells summing to 1100, the
            // overflow is 96 + 1100 - 1080 = 116 pixels.
            int reducedByMarginAndPadding = tableInnerWidth + totalInnerWidth - screenWidth;

            cellLineBreaks = reducedByMarginAndPadding > 0;

            if (cellLineBreaks) {
                // If the widest cell can absorb the overflow, for example 300 - 116 = 184, item
                // cells named after it get 184 plus two margins and two paddings (208) as their
                // maximum width. Otherwise the overflow is split evenly, 116 / 5 = 23 pixels, and
                // minimizeWidth shrinks every inner cell by that amount.
                int newValue = maxRowSizeSet - reducedByMarginAndPadding;

                if (newValue > 0) {
                    newValue = newValue + (getCellMargin() * 2) + (getCellPadding() * 2);

                    if (text != null) {
                        getAndSetMaxWidthForRow(text.getText().toString(), newValue);
                    }
                } else {

                    reducedByMarginAndPadding = reducedByMarginAndPadding / totalMarginCount;
                    minimizeWidth = reducedByMarginAndPadding;
                }
            }
        }
        // The table is rebuilt even without overflow, so heightSet now takes effect on every cell.
        redrawTable();
    }

    // Set the calculated max width of the inner cell
    private void getAndSetMaxWidthForRow(String nameOfRow, int maxWidth) {

        // Sets maxWidth on the first cell in each item row whose name equals the given text; other
        // cells keep their value. A null note or an empty row list does nothing.
        if (selectedDeliveryNote != null) {
            if (selectedDeliveryNote.tableRows.tableRows != null && selectedDeliveryNote.tableRows.tableRows.size() != 0) {

                for (DeliveryTableRow deliveryTableRow : selectedDeliveryNote.tableRows.tableRows) {
                    for (TableRowValue rowValue : deliveryTableRow.rowCells) {
                        if (rowValue.name.equals(nameOfRow)) {
                            rowValue.maxWidth = maxWidth;
                            break;
                        }
                    }
                }
            }
        }
    }

    // Reload the table and redraw it
    private void redrawTable() {
        // Only the item table is rebuilt, from the note's data, so it picks up new maxWidth
        // values, minimizeWidth and heightSet.
        tableDataTable.removeAllViews();
        loadTableData(selectedDeliveryNote.tableDataList);

        // The placeholder is measured in a message posted to the main looper 1 ms later, not
        // inside this call, so the rebuilt table can be laid out first. The inner runOnUiThread
        // runs directly, because the message is already delivered on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        calculatePlaceHolder();
                    }
                });
            }
        }, 1);
    }

    // Return the cell margin
    private int getCellMargin() {
        // Landscape uses the medium margin and portrait the small one; the dimension is truncated
        // to whole pixels.
        return (int) (isLandscape() ? getResources().getDimension(R.dimen.delivery_note_margin_medium) : getResources().getDimension(R.dimen.delivery_note_margin_small));
    }

    // Return the cell padding
    private int getCellPadding() {
        // Landscape uses the small dimension and portrait the smaller one, again truncated to
        // whole pixels.
        return (int) (isLandscape() ? getResources().getDimension(R.dimen.delivery_note_margin_small) : getResources().getDimension(R.dimen.delivery_note_margin_smaller));
    }

    // Get the table layout params per row
    private TableRow.LayoutParams getTableLayoutParams() {
        // A new params object is created per call. loadTableData and loadTableRows each create one
        // set and share it across their cells.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        layoutParams.setMarginStart(getCellMargin());
        return layoutParams;
    }

    // Get the table layout params per row with specific height
    private TableRow.LayoutParams getTableLayoutParamsHeightSet() {
        // MATCH_PARENT in both directions lets cells fill the row height once heightSet is true.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMarginStart(getCellMargin());
        return layoutParams;
    }

    // Get the table layout params per row
    private TableRow.LayoutParams getTableLayoutParamsLeft() {
        // The column 0 variant has no start margin.
        return new TableRow.LayoutParams();
    }

    // Get the table layout params per row with specific height
    private TableRow.LayoutParams getTableLayoutParamsLeftHeightSet() {
        return new TableRow.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
    }

    // Get the layout params of the extra data views
    private TableRow.LayoutParams getExtraDataLayoutParams() {
        // WRAP_CONTENT with vertical margins equal to the cell padding, shared by all extra-field
        // views.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, getCellPadding(), 0, getCellPadding());
        return layoutParams;
    }

    // Get the layout params of the extra data edit views
    private TableRow.LayoutParams getExtraDataEditLayoutParams() {
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, getCellPadding(), 0, getCellPadding());
        return layoutParams;
    }

    // Return the text size of the inner cells
    private int getCellTextSize() {
        // Item table text size in pixels, larger in landscape.
        return (int) (isLandscape() ? getResources().getDimension(R.dimen.delivery_note_text_size_land_medium) : getResources().getDimension(R.dimen.delivery_note_text_size_medium));
    }

    // Return the text size of the extra data
    private int getExtraDataTextSize() {
        // Extra-field text size in pixels, larger in landscape.
        return (int) (isLandscape() ? getResources().getDimension(R.dimen.delivery_note_text_size_land_big) : getResources().getDimension(R.dimen.delivery_note_text_size_big));
    }

    // Set the signature data panels
    private void loadSignatureData(SignatureDataList signatureDataList) {

        // Show one panel per given signature and mark the mandatory ones red
        if (signatureDataList.signatureDataList.size() == 0) {
            showSignaturePanels(0);
        } else {
            showSignaturePanels(signatureDataList.signatureDataList.size());
        }

        // Only indices 0 to 3 are filled in. A count above 4 matches no case in
        // showSignaturePanels and leaves the layout defaults.
        for (int i = 0; i < signatureDataList.signatureDataList.size(); i++) {
            SignatureData signatureData = signatureDataList.signatureDataList.get(i);

            switch (i) {
                case 0:
                    signText1.setText(signatureData.value);

                    // A mandatory slot's placeholder image is tinted red until a signature bitmap
                    // replaces it.
                    if (signatureData.isMandatory) {
                        sign1.setImageTintList(ColorStateList.valueOf(getColor(R.color.raldavikColorRed)));
                    }
                    break;
                case 1:
                    signText2.setText(signatureData.value);

                    if (signatureData.isMandatory) {
                        sign2.setImageTintList(ColorStateList.valueOf(getColor(R.color.raldavikColorRed)));
                    }
                    break;
                case 2:
                    signText3.setText(signatureData.value);

                    if (signatureData.isMandatory) {
                        sign3.setImageTintList(ColorStateList.valueOf(getColor(R.color.raldavikColorRed)));
                    }
                    break;
                case 3:
                    signText4.setText(signatureData.value);

                    if (signatureData.isMandatory) {
                        sign4.setImageTintList(ColorStateList.valueOf(getColor(R.color.raldavikColorRed)));
                    }
                    break;
            }
        }
    }

    // Show the needed signature panels
    private void showSignaturePanels(int size) {
        // Two rows of two slots. An unused slot in a visible row is INVISIBLE, so the used one
        // keeps half the row width, and an unused row is GONE. Example: 3 shows both rows with
        // slot 4 invisible.
        switch (size) {
            case 2:
                layoutSigns1.setVisibility(View.VISIBLE);
                layoutSigns2.setVisibility(View.GONE);
                layoutSign1.setVisibility(View.VISIBLE);
                layoutSign2.setVisibility(View.VISIBLE);
                break;
            case 1:
                layoutSigns1.setVisibility(View.VISIBLE);
                layoutSigns2.setVisibility(View.GONE);
                layoutSign1.setVisibility(View.VISIBLE);
                layoutSign2.setVisibility(View.INVISIBLE);
                break;
            case 0:
                layoutSigns1.setVisibility(View.GONE);
                layoutSigns2.setVisibility(View.GONE);
                break;
            case 3:
                layoutSigns1.setVisibility(View.VISIBLE);
                layoutSigns2.setVisibility(View.VISIBLE);
                layoutSign1.setVisibility(View.VISIBLE);
                layoutSign2.setVisibility(View.VISIBLE);
                layoutSign3.setVisibility(View.VISIBLE);
                layoutSign4.setVisibility(View.INVISIBLE);
                break;
            case 4:
                layoutSigns1.setVisibility(View.VISIBLE);
                layoutSigns2.setVisibility(View.VISIBLE);
                layoutSign1.setVisibility(View.VISIBLE);
                layoutSign2.setVisibility(View.VISIBLE);
                layoutSign3.setVisibility(View.VISIBLE);
                layoutSign4.setVisibility(View.VISIBLE);
                break;
        }
    }

    // Set the order data which will be loaded from the note
    private void loadOrderData(OrderData orderData) {
        val1.setText(orderData.val_1);
        val2.setText(orderData.val_2);
        val3.setText(orderData.val_3);
        val4.setText(orderData.val_4);
        val5.setText(orderData.val_5);
        val6.setText(orderData.val_6);
        val7.setText(orderData.val_7);
    }

    // Set the footer data which will be loaded from the note
    private void loadFooterData(FooterData footerData) {
        // The fifteen footer views map row by row: footer1 to footer5 take pos_1_1 to pos_1_5,
        // footer6 to footer10 take row 2, and footer11 to footer15 take row 3.
        footer1.setText(footerData.pos_1_1);
        footer2.setText(footerData.pos_1_2);
        footer3.setText(footerData.pos_1_3);
        footer4.setText(footerData.pos_1_4);
        footer5.setText(footerData.pos_1_5);
        footer6.setText(footerData.pos_2_1);
        footer7.setText(footerData.pos_2_2);
        footer8.setText(footerData.pos_2_3);
        footer9.setText(footerData.pos_2_4);
        footer10.setText(footerData.pos_2_5);
        footer11.setText(footerData.pos_3_1);
        footer12.setText(footerData.pos_3_2);
        footer13.setText(footerData.pos_3_3);
        footer14.setText(footerData.pos_3_4);
        footer15.setText(footerData.pos_3_5);
    }

    // Start the DeliveryNoteViewActivity
    private void showInViewMode() {

        // The main scroll view is handed over through config.viewerLayout. This activity is not
        // finished, so it stays underneath.
        hideMenuButton();
        config.viewerLayout = scrollViewMain;

        startActivity(new Intent(this, DeliveryNoteViewActivity.class));
    }

    // Start the DeliveryNoteDrawActivity
    private void showInDrawMode() {

        // Same hand-over as view mode, through config.drawerLayout.
        hideMenuButton();
        config.drawerLayout = scrollViewMain;

        startActivity(new Intent(this, DeliveryNoteDrawActivity.class));
    }

    // Override the back button action
    @Override
    public void onBackPressed() {
        // A stored order-management intent takes precedence over returning to the note list.
        if (checkFromOrderManagement()) {
            return;
        }

        startActivity(new Intent(this, DeliveryNoteListActivity.class));
        finish();
    }

    private void finishForm() {
        // Called after sending. Without an order-management intent it goes through the inherited
        // home-button action before finishing.
        if (checkFromOrderManagement()) {
            return;
        }

        doHomeButtonClick();
        finish();
    }

    private boolean checkFromOrderManagement() {
        // A non-null config.orderManagementIntent is started as it is, and this activity finishes.
        if (config.orderManagementIntent != null) {
            startActivity(config.orderManagementIntent);
            finish();
            return true;
        }

        return false;
    }

    // Save the current settings to the object and note
    private void saveForm() {

        // Skipped while loadData fills the views, so listeners and save helpers can call this
        // freely. Otherwise the note in config is persisted, with a toast in debug mode.
        if (initializing) {
            return;
        }
        config.saveCurrentDeliveryNote();

        if (sconfig.debugMode) {
            Toast.makeText(this, getString(R.string.data_saved), Toast.LENGTH_LONG).show();
        }
    }

    // Show message dialog to tell the user the note was loaded from a save instance
    private void showMsgDlgModified() {
        // Shown when opening from the list finds a modified note. Load switches config to the
        // saved version and re-reads it; delete drops the saved version. Either path then calls
        // loadData, and setCancelable(false) keeps back presses from dismissing the dialog.
        String title = getString(R.string.delivery_note_modified);
        String message = getString(R.string.delivery_note_modified_text);

        final MaterialDialog dialog = new MaterialDialog(this, title, message);
        dialog.setAccept(R.string.load_title);
        dialog.setCancel(R.string.delete_title);
        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean accepted) {
                if (accepted) {
                    config.setSavedNoteVersion();
                    setDeliveryNote();
                } else {
                    config.deleteSavedNoteVersion(true);
                }
                loadData();
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    private void getPosition() {
        // Requests a location fix on a worker thread, which prepares a looper before creating the
        // LocationHelper. The listener answers true to tryOneTime.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                LocationHelper locationHelper = new LocationHelper(getBaseContext());

                locationHelper.getLocation(new LocationResultListener() {
                    @Override
                    public void onResult(boolean result, Location location) {
                        // A failed lookup leaves the previous coordinates and the config location
                        // untouched.
                        if (result) {
                            longitude = location.getLongitude();
                            latitude = location.getLatitude();
                            config.setLocation(latitude, longitude);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }

                    @Override
                    public boolean tryOneTime() {
                        return true;
                    }
                });
            }

        });
        thread.start();
    }

    // Set the note to send and send the note
    private void sendDeliveryNote() {

        // The location request is started but not waited on; the 1500 ms delay below is the only
        // gap before sending.
        getPosition();

        // A missing mandatory signature or photo stops here with an explanatory dialog, before the
        // overlay appears.
        if (!checkMandatory()) {
            showMsgDlgMandatory();
            return;
        }

        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.delivery_note_sending));

        // After 1500 ms the send starts. The overlay is removed and the form finished right after
        // the send call returns, not in its callback; the callback only shows a toast, using the
        // base context.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Everything is filled, send it away
                        config.sendDeliveryNote(new NetworkOperation.OperationDoneListener() {
                            @Override
                            public void operationExecuted(final boolean result) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (result) {
                                                    Toast.makeText(getBaseContext(), getString(R.string.delivery_note_sent), Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(getBaseContext(), getString(R.string.delivery_note_sending_failed), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });

                                    }
                                });
                            }
                        });
                        toggleLoadingOverlay(false);

                        finishForm();
                    }
                });
            }
        }, 1500);
    }

    // Show message dialog to ask the user why he wants to abort
    private void showMsgDlgAbort() {

        // Without a note there is nothing to abort.
        if (selectedDeliveryNote == null) {
            return;
        }

        // If the list is null and not loaded yet, try to load it, otherwise the user needs to write the reason in himself
        if (!alreadyLoaded && config.abortReasons == null) {

            // When online, the reasons are fetched and this method is called again on the UI
            // thread once the fetch finishes. That second call finds alreadyLoaded true and goes
            // on with whatever reasons config then holds.
            if (isConnectedToInternet) {
                config.loadAbortReasons(new NetworkOperation.OperationDoneListener() {
                    @Override
                    public void operationExecuted(boolean result) {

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
            } else {
                // When offline, config loads its offline reasons and the dialog is built in this
                // same call.
                config.loadAbortReasonsOffline();
                alreadyLoaded = true;
            }
        }

        String[] abortReasons = null;
        boolean isSpinner;

        // Copy into new array and append other and set it to list
        if (config.abortReasons != null && config.abortReasons.length > 0) {
            // With at least one reason, a copy gets the localized other-reason entry appended; for
            // example, [Damaged, Refused] becomes [Damaged, Refused, Other]. With no reasons,
            // abortReasons stays null and a free-text dialog is used.
            abortReasons = new String[config.abortReasons.length + 1];
            System.arraycopy(config.abortReasons, 0, abortReasons, 0, config.abortReasons.length);
            abortReasons[config.abortReasons.length] = getResources().getString(R.string.other_reason);
        }

        String message;

        if (abortReasons != null) {
            isSpinner = true;
            message = getString(R.string.delivery_note_abort_text_spinner);
        } else {
            isSpinner = false;
            message = getString(R.string.delivery_note_abort_text);
        }
        final MaterialDialog dialog = new MaterialDialog(this, getString(R.string.delivery_note_abort), message, getString(R.string.abort_title), getString(R.string.save_title));
        if (isSpinner) {
            dialog.showSpinner(getString(R.string.delivery_note_abort), abortReasons);
            // The previously stored reason, if any, is preselected in the spinner.
            dialog.setSelectedSpinnerItem(config.abortReason);

            dialog.setDialogInterfaceSpinnerAndText(new MaterialDialogInterfaceSpinnerAndText() {
                @Override
                public void getSpinnerAndText(boolean accepted, String selected, String text) {
                    if (accepted) {
                        // A normal reason is stored as it is. For the other-reason entry, typed
                        // text is appended, for example "Other customer absent". With no text, the
                        // old reason stays.
                        if (selected != null && !selected.equals("") && !selected.equals(getResources().getString(R.string.other_reason))) {
                            config.abortReason = selected;
                        } else if (text != null && !text.equals("")) {
                            config.abortReason = selected + " " + text;
                        }
                    }
                    // Whether accepted or cancelled, the menu closes and the dialog is dismissed;
                    // nothing here sends or finishes the note.
                    hideMenuButtons();
                    dialog.dismiss();
                }
            });
        } else {
            dialog.showEditText();
            dialog.setDialogInterfaceText(new MaterialDialogInterfaceText() {
                @Override
                public void getText(boolean accepted, String text) {
                    if (accepted) {
                        // Free-text variant: accepted text replaces the stored reason, even when
                        // it is empty.
                        config.abortReason = text;
                    }
                    hideMenuButtons();
                    dialog.dismiss();
                }
            });
        }
        dialog.setCancelable(false);
        dialog.show();
    }

    // Check if all mandatory fields are filled of the note
    private boolean checkMandatory() {

        // Fails without a note. Signatures are judged by signatureSend: an empty one in a
        // mandatory slot fails at once, and any non-empty one sets filledOne.
        if (config.selectedDeliveryNote == null) {
            return false;
        }
        boolean filledOne = false;

        for (SignatureData signatureData : config.selectedDeliveryNote.signatureDataList.signatureDataList) {
            if (signatureData.isMandatory) {
                showSignMandatoryText = true;
                if (signatureData.signatureSend.equals("")) {
                    return false;
                } else {
                    filledOne = true;
                }
            } else {
                if (signatureData.signatureSend.equals("")) {
                    continue;
                }
                filledOne = true;
            }
        }

        boolean filledPhoto = false;

        // filledPhoto becomes true as soon as any photo entry is non-empty. With photoMandatory
        // set, having no such entry fails the check.
        if (config.selectedDeliveryNote.photoMandatory) {
            for (PhotoData photoData : config.selectedDeliveryNote.photoDataList.photoDataList) {
                filledPhoto = !photoData.photo.equals("");
                if (filledPhoto) {
                    break;
                }
            }
            if (!filledPhoto) {
                return false;
            }
        } else {
            for (PhotoData photoData : config.selectedDeliveryNote.photoDataList.photoDataList) {
                filledPhoto = !photoData.photo.equals("");
                if (filledPhoto) {
                    break;
                }
            }
        }

        // With photoOrSign, a photo alone is enough; without a photo, any signature is. Example:
        // no mandatory slots, one signature and no photos give true.
        if (config.selectedDeliveryNote.photoOrSign) {
            if (!filledPhoto) {
                return filledOne;
            }
        }
        return true;
    }

    // Show an error message when there are mandatory fields which need to be filled out
    private void showMsgDlgMandatory() {

        // Builds the message from the flags. photoOrSign replaces whatever text was collected with
        // its own message.
        String title = getString(R.string.delivery_note_fill_mandatory);
        String message = "";

        if (showSignMandatoryText) {
            message = getString(R.string.delivery_note_fill_mandatory_sign);
        }

        if (config.selectedDeliveryNote.photoMandatory) {
            if (message.equals("")) {
                message = getString(R.string.delivery_note_fill_mandatory_photo);
            } else {
                message += "\n" + getString(R.string.delivery_note_fill_mandatory_photo);
            }
        }

        if (config.selectedDeliveryNote.photoOrSign) {
            message = getString(R.string.delivery_note_mandatory_sign_photo);
        }

        final MaterialDialog dialog = new MaterialDialog(this, title, message);
        dialog.setAccept(R.string.ok_title);
        dialog.removeCancelButton();
        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean accepted) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    // OnCheckedChangeListener for the click of a checkbox of the row cells
    CompoundButton.OnCheckedChangeListener checkBoxCheckedChangeListenerRow = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
            // Checked boxes get the edit colour and unchecked ones the hint colour. The new state
            // goes into the TableRowValue in the tag and is saved at once.
            if (isChecked) {
                checkBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.raldavik_delivery_note_text_edit)));
            } else {
                checkBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.raldavik_delivery_note_text_hint)));
            }
            TableRowValue checkBoxTag = (TableRowValue) checkBox.getTag();

            checkBoxTag.checked = isChecked;

            saveForm();
        }
    };

    // OnCheckedChangeListener for the click of a checkbox of the extra data cell
    CompoundButton.OnCheckedChangeListener checkBoxCheckedChangeListenerExtraData = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
            // Same as the row listener, but writes into the ExtraData entry held in the tag.
            if (isChecked) {
                checkBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.raldavik_delivery_note_text_edit)));
            } else {
                checkBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.raldavik_delivery_note_text_hint)));
            }
            raldavik.de.cotrislauncher.deliverynote.forms.ExtraData checkBoxTag = (raldavik.de.cotrislauncher.deliverynote.forms.ExtraData) checkBox.getTag();

            checkBoxTag.checked = isChecked;

            saveForm();
        }
    };

    // To check if the focus of the edit text was changed
    View.OnFocusChangeListener editFocusChangedListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {

            // The text is snapshotted when an edit gains focus and saved on focus loss only if it
            // changed. The watchers have already written each keystroke into the data object, so
            // focus loss is when it is persisted. Example: editing 5 to 12 updates the cell on
            // each keystroke and saves once on leaving.
            currentEdit = (EditText) view;

            if (hasFocus) {
                currentEditString = currentEdit.getText().toString();
            } else {
                if (!currentEditString.equals(currentEdit.getText().toString())) {
                    saveForm();
                }
            }
        }
    };

    // TextChangedListener to listen to the changes of the TableRowValue editText cell
    TextWatcher editTextChangedListenerRow = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Writes into the tag of currentEdit, the last view with a focus event, not into a
            // view passed to the watcher. That tag must be a TableRowValue for this watcher.
            if (currentEdit != null) {
                ((TableRowValue) currentEdit.getTag()).text = s.toString();
            }
        }
    };


    // TextChangedListener to listen to the changes of the ExtraData editText cell
    TextWatcher editTextChangedListenerExtraData = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Same approach for extra fields; the tag of currentEdit must be an ExtraData entry
            // here.
            if (currentEdit != null) {
                ((raldavik.de.cotrislauncher.deliverynote.forms.ExtraData) currentEdit.getTag()).text = s.toString();
            }
        }
    };

    /**
     * Connection changes reported by the inherited handler, started in onCreate, trigger nothing
     * on this screen.
     */
    @Override
    protected void handleConnectedState() {
    }
}
