package raldavik.de.cotrislauncher.deliverynote;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.deliverynote.utils.CreatePdfTask;
import raldavik.de.cotrislauncher.deliverynote.utils.DeliveryNoteStandardActivity;
import raldavik.de.cotrislauncher.util.DrawActivity;
import raldavik.de.cotrislauncher.util.StringFormatter;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterfaceCheckBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * DeliveryNoteDrawActivity
 * <p/>
 * Allows the employee to draw his signature onto the delivery note.
 *
 * Can create an pdf of the single delivery note.
 */
public class DeliveryNoteDrawActivity extends DeliveryNoteStandardActivity {

    // variables
    private static final String TAG = "DelNoteDrawAct";
    /**
     * Joined with ABSOLUTE_PATH under the public Documents folder this gives
     * <Documents>/RALDAVIK/Lieferscheine/BILD/.
     */
    private static final String LOCAL_HOME_FOLDER = "/RALDAVIK";
    private static final String ABSOLUTE_PATH = "/Lieferscheine/BILD/";

    // views
    private ScrollView mainLayout;
    private DrawActivity mainDraw;
    private FloatingActionButton menuButton;
    private FloatingActionButton pdfButton;
    private FloatingActionButton sendButton;
    private LinearLayout layoutMenuPdf;
    private LinearLayout layoutMenuSend;

    // specific variables
    private Bitmap drawBitmap;
    /**
     * The name is fixed, so each save replaces the image written by the previous save in the same
     * folder.
     */
    private String fileName = "delivery_note.png";
    /**
     * True while the PDF and send sub-menus are visible; the menu button flips it.
     */
    private boolean buttonsShown;

    /**
     * Click listener for the creation of the pdf
     */
    View.OnClickListener pdfClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveAsPDF(DeliveryNoteDrawActivity.this);
        }
    };

    /**
     * Click listener for sending the pdf
     */
    View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendAsPDF();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery_note_activity_draw);

        findViews();
        setClickListener();
        drawLayout();
        showMsgDlgDrawMode();
    }

    /**
     * Gets a reference to all views.
     */
    private void findViews() {
        // The layout rendered into the signature bitmap is the one held in config, not a view from
        // this activity's own layout.
        mainLayout = config.drawerLayout;
        mainDraw = (DrawActivity) findViewById(R.id.dnadDrawViewMain);
        menuButton = (FloatingActionButton) findViewById(R.id.dnadButtonMenu);
        sendButton = (FloatingActionButton) findViewById(R.id.dnadButtonSend);
        pdfButton = (FloatingActionButton) findViewById(R.id.dnadButtonPdf);
        layoutMenuSend = (LinearLayout) findViewById(R.id.dnadLayoutMenuSend);
        layoutMenuPdf = (LinearLayout) findViewById(R.id.dnadLayoutMenuPdf);
    }

    /**
     * Setup the click listener for the expandable button.
     */
    private void setClickListener() {
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonsShown) {
                    hideMenuButtons();
                } else {
                    showMenuButtons();
                }
            }
        });
        pdfButton.setOnClickListener(pdfClickListener);
        sendButton.setOnClickListener(sendClickListener);
    }

    /**
     * Renders the config layout into a bitmap the size of its first child and hands it to the draw
     * view as the surface to sign on.
     */
    public void drawLayout() {
        int h = mainLayout.getChildAt(0).getHeight();
        drawBitmap = Bitmap.createBitmap(mainLayout.getChildAt(0).getWidth(), h, Bitmap.Config.ARGB_8888);
        Canvas canv = new Canvas(drawBitmap);
        mainLayout.draw(canv);
        mainDraw.setBitmap(drawBitmap);
        // Signature strokes are 2.0 wide in the delivery note's dark text colour.
        mainDraw.setStrokeWidth(2.0f);
        mainDraw.setDrawColor(this, R.color.raldavik_delivery_note_text_dark);
    }

    @Override
    public void onBackPressed() {
        // Back and the home button both start MainActivity anew instead of the default back
        // behaviour; this screen and the form below it are closed.
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    protected void doHomeButtonClick() {
        onBackPressed();
    }

    /**
     * Shows a message when this mode is opened.
     * Can be removed by the user if needed (checkbox in dialog)
     */
    private void showMsgDlgDrawMode() {
        // The dialog appears only while config still asks for it; otherwise a toast is shown
        // instead.
        if (config.loadDrawShowMessage()) {
            String title = getString(R.string.draw_mode);
            String msg = getString(R.string.draw_mode_text);
            final MaterialDialog dialog = new MaterialDialog(this, title, msg);
            dialog.removeCancelButton();
            dialog.showCheckBox();
            dialog.setDialogInterfaceCheckBox(new MaterialDialogInterfaceCheckBox() {
                @Override
                public void onCheckBoxChoiceMade(boolean positiveWasChosen, boolean checkBoxIsChecked) {
                    // Either button closes the dialog; only the checkbox state is stored, which
                    // hides this dialog on later openings.
                    if(checkBoxIsChecked)
                        config.saveDrawShowMessage();

                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            Toast.makeText(this, getString(R.string.draw_mode_opened), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the expandable buttons
     */
    private void showMenuButtons() {
        layoutMenuSend.setVisibility(View.VISIBLE);
        layoutMenuPdf.setVisibility(View.VISIBLE);
        menuButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_kioskmode_menu_open_24));
        buttonsShown = true;
    }

    /**
     * Hides the expandable buttons
     */
    private void hideMenuButtons() {
        layoutMenuSend.setVisibility(View.GONE);
        layoutMenuPdf.setVisibility(View.GONE);
        menuButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_kioskmode_menu_24));
        buttonsShown = false;
    }


    /**
     * Creates the file from the bitmap
     *
     * @param context The general context
     * @param bitmap  The bitmap
     * @param folder  The folder where to save the file
     * @param name    The name of the file
     * @return The saved file or null if the file could not be saved
     */
    public static File bitmapToFile(Context context, Bitmap bitmap, File folder, String name) {
        File file = null;
        try {
            // Checking exists first keeps an existing folder from counting as a failure; mkdirs
            // also creates missing parent folders.
            if (!folder.exists() && !folder.mkdirs()) {
                return null;
            }
            file = new File(folder.getAbsolutePath() + File.separator + name);
            // Its return value is ignored; FileOutputStream truncates an existing file, so an
            // older image is overwritten.
            file.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            byte[] bitmapData = bos.toByteArray();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bitmapData);
                fos.flush();
            }
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
            return null;
        }
        return file;
    }

    /**
     * Gets the path to the folder, where the delivery note should be saved.
     *
     * @return the "File" object.
     */
    private File getFileName() {
        File baseFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        String folderPath = StringFormatter.convertUTF8ToString(LOCAL_HOME_FOLDER + ABSOLUTE_PATH);
        // Joins the folder string directly onto the base path's text.
        return new File(baseFile + folderPath);
    }

    /**
     * Saves the bitmap to a file and then converts it to a PDF.
     * The delivery note will not be send to any server.
     *
     * The image will be saved at:
     * internal shared storage -->> Documents -->> RALDAVIK -->> Lieferscheine -->> BILD -->> "delivery_note.png"
     *
     * @param context the general context.
     */
    private void saveAsPDF(Context context) {
        // Without a selected note there is no id for the PDF, so nothing is saved.
        if (config.selectedDeliveryNote == null) return;

        // save file on the device
        Bitmap b = mainDraw.getBitmap(context, false);
        File f = bitmapToFile(context, b, getFileName(), fileName);
        if (f == null) return;

        // convert the saved file to a pdf
        CreatePdfTask task = new CreatePdfTask(context, f, config.selectedDeliveryNote.id);
        // The PDF is built by the task after this method returns.
        task.execute();
    }

    /**
     * Sending the pdf is not available yet; only shows a notice.
     */
    private void sendAsPDF() {
        Toast.makeText(this, "not implemented", Toast.LENGTH_LONG).show();
    }
}
