/*
 * Takes a PDF content URI from the intent extras, renders every page to a bitmap on a worker
 * thread, and shows the pages one at a time in a zoomable view with previous and next controls.
 * Once rendering ends, prepareForm opens the shared preferences and configuration, and findViews
 * wires every button to onViewClick, which moves the display state while updateVisibility shows
 * the matching buttons. A signature image, text image or checkbox is laid over the page as a
 * movable overlay. On save it is drawn into that page's bitmap at the position mapped back through
 * the view's image matrix. Sending encodes all page bitmaps as Base64 in one JSON object for
 * config.sendData, and exits record the failed and finished flags in sconfig.
 */
package raldavik.de.cotrislauncher.util.pdfviewer;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.handoverreport.utils.BitmapSizer;
import raldavik.de.cotrislauncher.util.PhotoHelper;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterfaceCheckBox;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that renders a PDF document page by page and lets the user place
 * signatures, checkboxes and text on the pages before sending them.
 */
public class PDFViewerActivity extends StandardActivity {

    private final static String TAG = "PDFViewerAct";
    /**
     * Preference file named images, opened in prepareForm; it carries the signature and text
     * images from their dialogs to addItem.
     */
    SharedPreferences sp;
    /**
     * Editor for sp, used by the dialog listeners to store the drawn image and its size.
     */
    SharedPreferences.Editor spEdit;
    /**
     * Created in prepareForm; it supplies the preferences for the zoom hint and performs the
     * upload in sendData.
     */
    PDFViewerConfiguration config;

    //PDF
    private PdfRenderer pdfRenderer;
    /**
     * Opened by openRenderer and closed by closeRenderer after the renderer, both on the rendering
     * worker thread.
     */
    private ParcelFileDescriptor parcelFileDescriptor;
    /**
     * Page being rendered, kept in a field so the OutOfMemoryError handler can close it.
     */
    private PdfRenderer.Page page;

    // DISPLAY MODES
    private DISPLAY display;

    // TOUCH AND ZOOM
    private int mode = NONE;
    private float oldDist = 1f;
    private float xCoOrdinate, yCoOrdinate;
    /**
     * Width and height in pixels of the overlay image built by addItem.
     */
    private float[] dimensions = new float[2];
    private float[] newDimensions = new float[2];

    //FIELDS
    private ConstraintLayout cl_main;
    private ImageViewTouch iv_background;
    private ScaleImageView siv_spacer;
    /**
     * 1-based number of the shown page; its bitmap sits at index currentPageNumber − 1 in bitmaps,
     * which holds one entry per page in document order.
     */
    private int currentPageNumber;

    private LinearLayout ll_pageSwitch, ll_close, ll_menu_add_items, ll_menu_send_close,
            ll_check, ll_text, ll_sign, ll_send;
    private FrameLayout fl_prev, fl_next;
    private ImageView iv_next, iv_prev;
    private FloatingActionButton fab_menu, fab_close, fab_add, fab_send, fab_save, fab_cancel;
    private TextView tv_totalPages, tv_currentPage, tv_sign, tv_check, tv_send, tv_close, tv_text;
    private FloatingActionButton fab_sign, fab_check, fab_text;
    private ConstraintLayout cl_cancel_save;

    //IMAGES
    private ArrayList<Bitmap> bitmaps = new ArrayList<>();
    /**
     * Kind of overlay last placed by addItem.
     */
    private ITEM addedItem;

    //INTENT
    Uri globalUri;
    /**
     * uriString, fileName and viewMode come from the URI, NAME and MODE extras; fileName is sent
     * as the name field of the upload.
     */
    String uriString, fileName, backgroundImage, viewMode;
    private final String HOME_PATH = "/RALDAVIK";

    //STATES
    private boolean isRenderedBefore;

    // ZOOM
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;

    /**
     * Kinds of overlay addItem can place on a page.
     */
    private enum ITEM {
        SIGNATURE, CHECKBOX, TEXT;
    }

    /**
     * What updateDocument does: step one page back or forward, or bake the overlay into the
     * current page.
     */
    private enum UPDATE {
        PAGE_PREV, PAGE_NEXT, DOCUMENT;
    }

    /**
     * UI states: DEFAULT shows only the two menu buttons, MENU_ITEMS and MENU_ACTION each open one
     * menu, SAVE shows cancel and save while an overlay is placed, and VIEW_ONLY allows no
     * editing.
     */
    private enum DISPLAY {
        DEFAULT, MENU_ITEMS, MENU_ACTION, SAVE, VIEW_ONLY;
    }

    /**
     * HIGH renders at screen density, POOR at one pixel per PDF point.
     */
    private enum Quality {
        HIGH, POOR;
    }

    /**
     * Created with the activity on the main thread, so runnables posted to it, such as
     * finishRunnable, run there.
     */
    private Handler mHandler = new Handler();
    /**
     * Set when no page could be rendered or rendering threw; setConfigResult passes it on to
     * sconfig.
     */
    private boolean failed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfviewer);
        // Rendering starts at once from the extras; the views are looked up only after rendering,
        // in findViews.
        setExtras();
        isRenderedBefore = false;
    }

    /**
     * Reads the intent extras and starts rendering. Without extras nothing is rendered and display
     * stays null, so back simply leaves the activity.
     */
    private void setExtras() {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            uriString = extras.getString("URI", null);
            globalUri = Uri.parse(uriString);
            fileName = extras.getString("NAME", null);
            viewMode = extras.getString("MODE", null);
            // Set before rendering so that findViews keeps view-only mode instead of switching to
            // DEFAULT.
            if ("VIEW".equals(viewMode)) display = DISPLAY.VIEW_ONLY;

            // TomTom devices render the pages at the native page size
            if (sconfig.isTomTom()) {
                getBitmaps(globalUri, Quality.POOR);
            } else {
                getBitmaps(globalUri, Quality.HIGH);
            }
        }
    }

    /**
     * Back steps out of a menu or the placement mode one level at a time. It leaves the activity
     * only from the default or view-only state. A null display means findViews has not run yet,
     * because the pages are not rendered yet.
     */
    @Override
    public void onBackPressed() {
        if (display == null) {
            super.onBackPressed();
        } else {
            switch (display) {
                case DEFAULT:
                case VIEW_ONLY:
                    // The outcome is recorded before leaving, as doFinish does for the other
                    // exits.
                    setConfigResult();
                    super.onBackPressed();
                    break;
                case MENU_ACTION:
                    display = DISPLAY.MENU_ACTION;
                    updateVisibility();
                    break;
                case MENU_ITEMS:
                    display = DISPLAY.DEFAULT;
                    updateVisibility();
                    break;
                // Drops the unsaved overlay and restores scrolling and scaling, as fab_cancel
                // does, but returns to the item menu rather than the default state.
                case SAVE:
                    display = DISPLAY.MENU_ITEMS;
                    updateVisibility();
                    cl_main.removeView(siv_spacer);
                    iv_background.setScrollEnabled(true);
                    iv_background.setScaleEnabled(true);
                    break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns true only when both storage permissions are missing; one granted permission is
     * enough to make it false.
     */
    private boolean checkPermissions() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED;

    }

    /**
     * This method finds all parts of the layout that can get used by the code
     * to display loaded documents in a layout.
     */
    private void findViews() {
        // CL_MAIN
        cl_main = findViewById(R.id.cl_main);

        // IV_BACKGROUND
        iv_background = (ImageViewTouch) findViewById(R.id.iv_background);

        // With no rendered pages there is nothing to show, so the else branch marks failure and
        // finishes.
        if (bitmaps.size() > 0) {
            iv_background.setImageBitmap(bitmaps.get(0));
            currentPageNumber = 1;

            // FAB_ADD_ITEMS
            fab_add = (FloatingActionButton) findViewById(R.id.fab_add);
            // Every button passes its view id to onViewClick, which holds all click handling.
            fab_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewClick(v.getId());
                }
            });

            // LL_MENU_ADD_ITEMS
            ll_menu_add_items = findViewById(R.id.ll_menu_add_items);
            ll_menu_add_items.setVisibility(View.GONE);

            // LL_SIGN
            ll_sign = (LinearLayout) findViewById(R.id.ll_sign);
            // TV_SIGN
            tv_sign = (TextView) findViewById(R.id.tv_sign);
            // FAB_SIGN
            fab_sign = (FloatingActionButton) findViewById(R.id.fab_sign);
            fab_sign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewClick(v.getId());
                }
            });

            // LL_CHECK
            ll_check = (LinearLayout) findViewById(R.id.ll_check);
            // TV_CHECK
            tv_check = (TextView) findViewById(R.id.tv_check);
            // FAB_CHECK
            fab_check = (FloatingActionButton) findViewById(R.id.fab_check);
            fab_check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewClick(v.getId());
                }
            });

            // LL_TEXT
            ll_text = (LinearLayout) findViewById(R.id.ll_text);
            // TV_TEXT
            tv_text = (TextView) findViewById(R.id.tv_text);
            // FAB_TEXT
            fab_text = (FloatingActionButton) findViewById(R.id.fab_text);
            fab_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewClick(v.getId());
                }
            });

            // LL_MENU_SEND_CLOSE
            ll_menu_send_close = findViewById(R.id.ll_menu_send_close);
            ll_menu_send_close.setVisibility(View.GONE);
            // FAB_MENU
            fab_menu = (FloatingActionButton) findViewById(R.id.fab_menu);
            fab_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewClick(v.getId());
                }
            });

            // LL_SEND
            ll_send = (LinearLayout) findViewById(R.id.ll_send);
            // TV_SEND
            tv_send = (TextView) findViewById(R.id.tv_send);
            // SEND_OUTPUT_FILES
            fab_send = (FloatingActionButton) findViewById(R.id.fab_send);
            fab_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewClick(v.getId());
                }
            });

            // LL_CLOSE
            ll_close = (LinearLayout) findViewById(R.id.ll_close);
            // TV_CLOSE
            tv_close = (TextView) findViewById(R.id.tv_close);
            // FAB_CLOSE
            fab_close = (FloatingActionButton) findViewById(R.id.fab_close);
            fab_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewClick(v.getId());
                }
            });

            // CL_CANCEL_SAVE
            cl_cancel_save = findViewById(R.id.cl_cancel_save);
            cl_cancel_save.setVisibility(View.GONE);
            // FAB_CANCEL
            fab_cancel = (FloatingActionButton) findViewById(R.id.fab_cancel);
            fab_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewClick(v.getId());
                }
            });

            // FAB_SAVE
            fab_save = (FloatingActionButton) findViewById(R.id.fab_save);
            fab_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewClick(v.getId());
                }
            });

            // LL_PAGE_SWITCH
            ll_pageSwitch = (LinearLayout) findViewById(R.id.ll_pageSwitch);
            // The page switch is shown only for documents with two or more pages.
            if (bitmaps.size() <= 1) {
                ll_pageSwitch.setVisibility(View.GONE);
            } else {
                ll_pageSwitch.setVisibility(View.VISIBLE);
            }

            // FL_PREV
            fl_prev = (FrameLayout) findViewById(R.id.fl_prev);
            fl_prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewClick(v.getId());
                }
            });
            // IV_PREV
            iv_prev = (ImageView) findViewById(R.id.iv_prev);

            // FL_NEXT
            fl_next = (FrameLayout) findViewById(R.id.fl_next);
            fl_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewClick(v.getId());
                }
            });
            // IV_NEXT
            iv_next = (ImageView) findViewById(R.id.iv_next);

            // TV_TOTAL_PAGES
            tv_totalPages = (TextView) findViewById(R.id.tv_numberOfPages);
            tv_totalPages.setText(Integer.toString(bitmaps.size()));

            // TV_CURRENT_PAGE
            tv_currentPage = (TextView) findViewById(R.id.tv_currentPage);
            tv_currentPage.setText(Integer.toString(1));

            // View-only mode hides both menu buttons, so no overlay can be placed and nothing can
            // be sent.
            if (display != DISPLAY.VIEW_ONLY) {
                display = DISPLAY.DEFAULT;
                fab_add.setVisibility(View.VISIBLE);
                fab_menu.setVisibility(View.VISIBLE);
            } else {
                fab_add.setVisibility(View.GONE);
                fab_menu.setVisibility(View.GONE);
            }
        } else {
            failed = true;
            doFinish();
        }
    }

    /**
     * Turns a click, identified by view id, into a display state change and its action.
     */
    private void onViewClick(int vId) {
        switch (vId) {
            case R.id.fab_send:
                display = DISPLAY.DEFAULT;
                updateVisibility();
                // The menus are closed before the worker thread starts encoding the pages.
                prepareData();
                break;
            case R.id.fab_close:
                doFinish();
                updateVisibility();
                break;
            case R.id.fab_text:
                // SAVE is set before the dialog opens; if the dialog closes without text, its
                // dismiss listener returns to MENU_ITEMS.
                display = DISPLAY.SAVE;
                updateVisibility();
                displayTextFragment();
                break;
            case R.id.fab_check:
                display = DISPLAY.SAVE;
                updateVisibility();
                // The checkbox needs no dialog, so its overlay is placed at once.
                addItem(ITEM.CHECKBOX);
                break;
            case R.id.fab_sign:
                display = DISPLAY.SAVE;
                updateVisibility();
                displaySignatureFragment();
                break;
            case R.id.fab_save:
                display = DISPLAY.DEFAULT;
                updateVisibility();
                // The overlay is drawn into the current page bitmap before scrolling and scaling
                // come back.
                updateDocument(UPDATE.DOCUMENT);
                iv_background.setScrollEnabled(true);
                iv_background.setScaleEnabled(true);
                break;
            case R.id.fab_cancel:
                display = DISPLAY.DEFAULT;
                updateVisibility();
                cl_main.removeView(siv_spacer);
                iv_background.setScrollEnabled(true);
                iv_background.setScaleEnabled(true);
                break;
            case R.id.fab_add:
                // A second tap on the same button closes its menu again.
                if (display == DISPLAY.MENU_ITEMS) display = DISPLAY.DEFAULT;
                else display = DISPLAY.MENU_ITEMS;
                updateVisibility();
                break;
            case R.id.fab_menu:
                if (display == DISPLAY.MENU_ACTION) display = DISPLAY.DEFAULT;
                else display = DISPLAY.MENU_ACTION;
                updateVisibility();
                break;
            case R.id.fl_prev:
                // These bounds checks keep updateDocument from reading index −1 or past the last
                // page; on page 3 of 3, for example, next does nothing.
                if (currentPageNumber == 1) return;
                updateDocument(UPDATE.PAGE_PREV);
                break;
            case R.id.fl_next:
                if (currentPageNumber == bitmaps.size()) return;
                updateDocument(UPDATE.PAGE_NEXT);
                break;
        }
    }

    /**
     * VIEW_ONLY has no case, so in that state the buttons stay as findViews left them.
     */
    private void updateVisibility() {
        switch (display) {
            case DEFAULT:
                fab_add.setVisibility(View.VISIBLE);

                cl_cancel_save.setVisibility(View.GONE);

                ll_menu_add_items.setVisibility(View.GONE);

                fab_menu.setVisibility(View.VISIBLE);
                ll_menu_send_close.setVisibility(View.GONE);
                break;
            case MENU_ITEMS:
                ll_menu_add_items.setVisibility(View.VISIBLE);
                cl_cancel_save.setVisibility(View.GONE);
                fab_add.setVisibility(View.VISIBLE);
                ll_menu_send_close.setVisibility(View.GONE);
                break;
            case MENU_ACTION:
                ll_menu_send_close.setVisibility(View.VISIBLE);
                cl_cancel_save.setVisibility(View.GONE);
                fab_menu.setVisibility(View.VISIBLE);
                ll_menu_add_items.setVisibility(View.GONE);
                break;
            case SAVE:
                fab_add.setVisibility(View.GONE);
                ll_menu_add_items.setVisibility(View.GONE);
                cl_cancel_save.setVisibility(View.VISIBLE);
                ll_menu_send_close.setVisibility(View.GONE);
                fab_menu.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Page numbers are 1-based and bitmap indices 0-based. A page step writes the shown bitmap
     * back to its slot before moving: on page 2, PAGE_NEXT stores the shown bitmap at index 1,
     * loads index 2 and sets the page number to 3.
     */
    private void updateDocument(UPDATE update) {
        Bitmap changedPage = null;
        Bitmap requestedPage = null;

        // The cast relies on the page view wrapping bitmaps set through setImageBitmap in a
        // FastBitmapDrawable.
        FastBitmapDrawable bitmapDrawable = (FastBitmapDrawable) iv_background.getDrawable();

        switch (update) {
            case DOCUMENT:
                // DOCUMENT replaces the current page with the page plus overlay and removes the
                // overlay view; the page number stays the same.
                Bitmap bitmap = siv_spacer.getImageBitmap();
                requestedPage = combineBitmaps(bitmapDrawable.getBitmap(), bitmap);
                bitmaps.set(currentPageNumber - 1, requestedPage);
                cl_main.removeView(siv_spacer);
                break;
            case PAGE_PREV:
                requestedPage = bitmaps.get(currentPageNumber - 2);
                changedPage = bitmapDrawable.getBitmap();
                bitmaps.set(currentPageNumber - 1, changedPage);
                currentPageNumber--;
                break;
            case PAGE_NEXT:
                requestedPage = bitmaps.get(currentPageNumber);
                changedPage = bitmapDrawable.getBitmap();
                bitmaps.set(currentPageNumber - 1, changedPage);
                currentPageNumber++;
                break;
        }
        if (requestedPage != null) {
            iv_background.setImageBitmap(requestedPage);
        }
        // The page label is refreshed in every case, including DOCUMENT.
        tv_currentPage.setText(Integer.toString(currentPageNumber));
    }

    /**
     * Encoding all pages can be slow, so it runs on a worker thread behind the loading overlay.
     * The JSON has a name field holding fileName and an images array with one Base64 string per
     * page in page order; sendData then runs on the main thread.
     */
    private void prepareData() {
        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.preparing_data));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject dataJSON = new JSONObject();
                    JSONArray array = new JSONArray();

                    dataJSON.put("name", fileName);
                    for (Bitmap bitmap : bitmaps) {
                        // Each page goes through resizeBitmapForTransfer before PhotoHelper
                        // encodes it.
                        array.put(PhotoHelper.bitmapToBase64(resizeBitmapForTransfer(bitmap)));
                    }
                    dataJSON.put("images", array);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendData(dataJSON.toString());
                        }
                    });
                } catch (JSONException e) {
                    toggleLoadingOverlay(false);
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Null in gives null out. Otherwise the page is drawn through an identity matrix with
     * filtering and then handed to BitmapSizer.getScaledDownBitmap with 2048 and false.
     */
    private Bitmap resizeBitmapForTransfer(@Nullable Bitmap bitmap) {
        if (bitmap == null) return null;

        Matrix matrix = new Matrix();
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        resultBitmap = BitmapSizer.getScaledDownBitmap(resultBitmap, 2048, false);
        return resultBitmap;
    }

    /**
     * A null string does nothing. Otherwise the success message shows at once, finishRunnable is
     * queued for one second later, and the upload runs through config.sendData, whose callback
     * shows a success or failure toast on the main thread and then calls doFinish.
     */
    private void sendData(final String jsonData) {
        if (jsonData != null) {
            toggleLoadingOverlay(false);
            showMessage(this, getString(R.string.data_saved), R.drawable.ic_success);
            mHandler.postDelayed(finishRunnable, 1000);

            config.sendData(new NetworkOperation.OperationDoneListener() {
                @Override
                public void operationExecuted(boolean isSuccess) {
                    Util.writeLog(Util.LOG_TYPE.DEBUG, "Send", isSuccess ? "SUCCESS" : "FAILED");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), getString(isSuccess ? R.string.file_sent : R.string.digital_document_sending_failed), Toast.LENGTH_LONG).show();
                            doFinish();
                        }
                    });
                }
            }, jsonData);
        }
    }

    /**
     * Removes any further queued copies of itself before finishing.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(finishRunnable);
            doFinish();
        }
    };

    /**
     * Opens the signature dialog. Its listener stores the drawn signature as a Base64 string with
     * its width and height under signature, signatureWidth and signatureHeight, where addItem
     * reads them back.
     */
    private void displaySignatureFragment() {
        FragmentManager fm = getSupportFragmentManager();
        final SignatureFragment signatureDrawFragment = new SignatureFragment();


        signatureDrawFragment.setSignatureSaveListener(new SignatureSaveListener() {
            @Override
            public void onSignatureSave(String sign, int width, int height) {
                spEdit.putString("signature", sign);
                spEdit.putInt("signatureWidth", width);
                spEdit.putInt("signatureHeight", height);
                spEdit.apply();
            }
        });
        signatureDrawFragment.show(fm, "set");

        // show only commits a transaction; running it now creates the dialog, so getDialog is not
        // null when the dismiss listener is attached.
        fm.executePendingTransactions();

        Objects.requireNonNull(signatureDrawFragment.getDialog()).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing without a signature returns to the item menu; with one, the overlay
                // is placed.
                if (!signatureDrawFragment.isSignatureDrawn()) {
                    display = DISPLAY.MENU_ITEMS;
                    updateVisibility();
                } else {
                    addItem(ITEM.SIGNATURE);
                }
            }
        });
    }

    /**
     * Same flow as the signature dialog, with the text image stored under text, textWidth and
     * textHeight.
     */
    private void displayTextFragment() {
        FragmentManager fm = getSupportFragmentManager();
        final TextFragment textFragment = new TextFragment();


        textFragment.setTextSaveListener(new TextSaveListener() {

            @Override
            public void onTextSaveListener(String text, int textWidth, int textHeight) {
                spEdit.putString("text", text);
                spEdit.putInt("textWidth", textWidth);
                spEdit.putInt("textHeight", textHeight);
                spEdit.apply();
            }
        });
        textFragment.show(fm, "set");

        fm.executePendingTransactions();

        Objects.requireNonNull(textFragment.getDialog()).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!textFragment.isTextWritten()) {
                    display = DISPLAY.MENU_ITEMS;
                    updateVisibility();
                } else {
                    addItem(ITEM.TEXT);
                }
            }
        });
    }

    /**
     * Places a new movable overlay the size of the page view above it. Scrolling and scaling of
     * the page are switched off so that gestures reach the overlay. fab_save, fab_cancel and back
     * switch them back on.
     */
    private void addItem(ITEM item) {
        // Shows the zoom hint first unless the user has turned it off.
        setMsgDlgZoom();
        siv_spacer = new ScaleImageView(PDFViewerActivity.this);
        iv_background.setScaleEnabled(false);
        iv_background.setScrollEnabled(false);

        switch (item) {
            case SIGNATURE:
                // Stored size of the signature, or 250 by 150 if none was saved; the decoded image
                // is scaled to this size.
                dimensions[0] = sp.getInt("signatureWidth", 250);
                dimensions[1] = sp.getInt("signatureHeight", 150);
                byte[] signatureBytes = Base64.decode(sp.getString("signature", null), Base64.DEFAULT);
                Bitmap signature = BitmapFactory.decodeByteArray(signatureBytes, 0, signatureBytes.length);
                siv_spacer.setImageBitmap(Bitmap.createScaledBitmap(signature, Math.round(dimensions[0]), Math.round(dimensions[1]), true));
                // The overlay view is as large as the page view, so the item can be moved anywhere
                // above the page.
                siv_spacer.setLayoutParams(new ConstraintLayout.LayoutParams(iv_background.getWidth(), iv_background.getHeight()));
                break;
            case CHECKBOX:
                // The checkbox drawable is drawn onto a fresh 150 by 150 ARGB bitmap and fills all
                // of it.
                dimensions[0] = 150;
                dimensions[1] = 150;
                Drawable checkbox = getResources().getDrawable(R.drawable.ic_checked_box);
                Bitmap bitmap = Bitmap.createBitmap(Math.round(dimensions[0]), Math.round(dimensions[1]), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                checkbox.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                checkbox.draw(canvas);
                siv_spacer.setImageBitmap(bitmap);
                siv_spacer.setLayoutParams(new ConstraintLayout.LayoutParams(iv_background.getWidth(), iv_background.getHeight()));
                break;
            case TEXT:
                // Size stored by the text dialog; the decoded text image is scaled to it.
                dimensions[0] = sp.getInt("textWidth", 0);
                dimensions[1] = sp.getInt("textHeight", 0);
                byte[] textBytes = Base64.decode(sp.getString("text", null), Base64.DEFAULT);
                Bitmap text = BitmapFactory.decodeByteArray(textBytes, 0, textBytes.length);
                siv_spacer.setImageBitmap(Bitmap.createScaledBitmap(text, Math.round(dimensions[0]), Math.round(dimensions[1]), true));
                siv_spacer.setLayoutParams(new ConstraintLayout.LayoutParams(iv_background.getWidth(), iv_background.getHeight()));
                break;
        }
        // The overlay stays in cl_main until fab_save combines it into the page or fab_cancel or
        // back removes it.
        addedItem = item;
        cl_main.addView(siv_spacer);
    }

    /**
     * Maps a view coordinate to a bitmap coordinate by adding the overlay padding, subtracting the
     * image translation and dividing by the scale. For example, coordinate 200, padding 10,
     * translation 50 and scale 0.5 give (200 + 10 − 50) / 0.5 = 320.
     */
    private float calculateOffset(float coordinate, int padding, float scale, float imageStartCoordinate) {
        float returnValue = coordinate + padding - imageStartCoordinate;
        return returnValue / scale;
    }

    /**
     * Copies the page bitmap, then draws the overlay onto the copy. Values 0, 2, 4 and 5 of the
     * image matrix are the x scale, x translation, y scale and y translation of the page view.
     */
    private Bitmap combineBitmaps(Bitmap bmp1, Bitmap bmp2) {
        Bitmap combinedBitmap = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(combinedBitmap);
        Matrix matrix = new Matrix();
        canvas.drawBitmap(bmp1, matrix, null);

        int[] location = new int[2];
        iv_background.getLocationInWindow(location);

        Matrix matrixImage = iv_background.getImageMatrix();
        float[] matrixValues = new float[9];
        matrixImage.getValues(matrixValues);

        // The overlay is sized in screen pixels, so both sides are divided by the page's x scale
        // to get page pixels; at scale 0.5 a 150 by 150 checkbox becomes 300 by 300.
        bmp2 = resizeBitmap(bmp2,
                bmp2.getWidth() / matrixValues[0],
                bmp2.getHeight() / matrixValues[0]);

        // The overlay's image position is mapped into page pixels the same way, x with the x scale
        // and translation and y with the y ones.
        float x = calculateOffset(siv_spacer.getImageX(), siv_spacer.getPadding(), matrixValues[0], matrixValues[2]);
        float y = calculateOffset(siv_spacer.getImageY(), siv_spacer.getPadding(), matrixValues[4], matrixValues[5]);

        canvas.drawBitmap(bmp2, x, y, null);
        return combinedBitmap;
    }


    /**
     * Scales by newWidth / width and newHeight / height through a matrix, without filtering; for
     * 150 by 150 to 300 by 300 both factors are 2.
     */
    private Bitmap resizeBitmap(Bitmap source, float newWidth, float newHeight) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = newWidth / sourceWidth;
        float scaleHeight = newHeight / sourceHeight;
        matrix.postScale(scaleWidth, scaleHeight);
        source = Bitmap.createBitmap(source, 0, 0, sourceWidth, sourceHeight, matrix, false);
        return source;
    }

    //PDF
    private void openRenderer(Uri globalUri) throws Exception {
        // The callers hand over FileProvider content URIs, which the content resolver opens.
        parcelFileDescriptor = getContentResolver().openFileDescriptor(globalUri, "r");
        // Without a file descriptor pdfRenderer stays null, which getBitmaps treats as failure.
        if (parcelFileDescriptor != null) {
            pdfRenderer = new PdfRenderer(parcelFileDescriptor);
        }
    }

    /**
     * Without a renderer, the descriptor is closed if there is one and the activity finishes;
     * otherwise the renderer is closed before its descriptor.
     */
    private void closeRenderer() throws IOException {
        if (pdfRenderer == null) {
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
            }
            doFinish();
            return;
        }
        pdfRenderer.close();
        parcelFileDescriptor.close();
    }

    /**
     * Renders every page into bitmaps on a background thread. The UI is built from the main thread
     * once the pages are rendered. The renderer is closed after the loop whether or not rendering
     * succeeded.
     */
    private void getBitmaps(Uri uri, Quality quality) {
        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.preparing_data_show));
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    openRenderer(uri);
                    if (pdfRenderer != null) {
                        // Pages are added to bitmaps in document order, so index i holds page i +
                        // 1.
                        final int pageCount = pdfRenderer.getPageCount();
                        for (int i = 0; i < pageCount; i++) {
                            final Bitmap pageBitmap;
                            page = pdfRenderer.openPage(i);

                            if (quality == Quality.HIGH) {
                                // PDF sizes are in points of 1/72 inch, so HIGH scales them to
                                // screen density: an A4 page of 595 by 842 points at 480 dpi gives
                                // 595 × 480 / 72 = 3966 by 5613 pixels after integer division,
                                // while POOR keeps 595 by 842.
                                pageBitmap = Bitmap.createBitmap(getResources().getDisplayMetrics().densityDpi * page.getWidth() / 72,
                                        getResources().getDisplayMetrics().densityDpi * page.getHeight() / 72, Bitmap.Config.ARGB_8888);
                            } else if (quality == Quality.POOR) {
                                pageBitmap = Bitmap.createBitmap(page.getWidth()
                                        , page.getHeight(), Bitmap.Config.ARGB_8888);
                            } else pageBitmap = null;


                            if (pageBitmap != null) {
                                final Canvas canvas = new Canvas(pageBitmap);
                                // The white fill gives areas the page leaves unpainted a white
                                // background instead of transparent pixels.
                                canvas.drawColor(Color.WHITE);
                                canvas.drawBitmap(pageBitmap, 0, 0,
                                        null);
                                page.render(pageBitmap, null, null,
                                        PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                bitmaps.add(pageBitmap);
                                // Each page is closed before the next openPage, since the renderer
                                // allows only one open page at a time.
                                page.close();
                            }
                        }
                    } else {
                        // A null renderer means the content resolver gave no file descriptor.
                        failed = true;
                    }
                } catch (OutOfMemoryError e) {
                    // page is the page that was open when memory ran out; pages rendered before it
                    // stay in bitmaps.
                    page.close();
                    failed = true;
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                } catch (Exception e) {
                    // Other errors hide the loading overlay; if the renderer was opened, the UI is
                    // still built from the pages rendered so far.
                    toggleLoadingOverlay(false);
                    failed = true;
                    e.printStackTrace();
                }
                // Posted once, after the last page or after rendering stopped early, so findViews
                // runs a single time with every page rendered. Without a renderer, closeRenderer
                // finishes the activity.
                if (pdfRenderer != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            prepareForm();
                        }
                    });
                }
                try {
                    // Closing runs on the worker thread after the UI has been posted; the rendered
                    // bitmaps do not need the renderer to stay open.
                    closeRenderer();
                } catch (IOException e) {
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Runs on the main thread after rendering. sp, spEdit and config must exist before findViews
     * enables the buttons, because addItem, the dialogs and sendData use them.
     */
    private void prepareForm() {
        toggleLoadingOverlay(false);
        sp = getSharedPreferences("images", MODE_PRIVATE);
        spEdit = sp.edit();
        spEdit.apply();
        config = new PDFViewerConfiguration(this);
        findViews();
    }

    private void setMsgDlgZoom() {
        // show_message defaults to true, so the hint appears until the user ticks the box.
        boolean showMessage = config.sharedPreferences.getBoolean("show_message", true);
        if (!showMessage) return;
        String title = getString(R.string.zooming_title);
        String text = getString(R.string.zooming_text);
        MaterialDialog dialog = new MaterialDialog(this, title, text);
        dialog.showCheckBox();
        // Ticking do-not-show-again stores show_message as false, which makes later calls return
        // early.
        dialog.setDialogInterfaceCheckBox(new MaterialDialogInterfaceCheckBox() {
            @Override
            public void onCheckBoxChoiceMade(boolean confirmed, boolean dontShowAgain) {
                if (dontShowAgain) {
                    config.sharedPreferences.edit().putBoolean("show_message", false).apply();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the no-internet message; any choice finishes the activity.
     */
    private void setMsgDlgNoConnection() {
        String title = getString(R.string.no_internet_title);
        String text = getString(R.string.no_internet_files);
        MaterialDialog dialog = new MaterialDialog(this, title, text);
        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean confirmed) {
                doFinish();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Records in sconfig whether rendering failed and that the viewer has finished.
     */
    private void setConfigResult() {
        sconfig.pdfViewerFailed = failed;
        sconfig.pdfViewerFinished = true;
    }

    /**
     * Each call to finish goes through here, so setConfigResult records the outcome first.
     */
    private void doFinish() {
        setConfigResult();
        finish();
    }
}
