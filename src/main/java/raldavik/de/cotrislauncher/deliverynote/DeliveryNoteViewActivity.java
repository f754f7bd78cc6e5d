package raldavik.de.cotrislauncher.deliverynote;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.deliverynote.utils.DeliveryNoteStandardActivity;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterfaceCheckBox;

/**
 * DeliveryNoteViewActivity
 *
 * Used as viewing activity for the delivery note.
 */
public class DeliveryNoteViewActivity extends DeliveryNoteStandardActivity {

    // views
    private ScrollView mainLayout;
    private ImageView mainView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery_note_activity_view);

        findViews();
        drawLayout();
        showMsgDlgZoomView();
    }

    /**
     * Gets a reference to all views.
     */
    private void findViews() {
        // The layout held in config, not this activity's view, is what gets rendered into the
        // image.
        mainLayout = config.viewerLayout;
        mainView = (ImageView) findViewById(R.id.dnavImageViewMain);
    }

    /**
     * Bitmap size comes from the scroll view's first child.
     */
    public void drawLayout() {
        Bitmap b;
        int h = mainLayout.getChildAt(0).getHeight();
        b = Bitmap.createBitmap(mainLayout.getChildAt(0).getWidth(), h, Bitmap.Config.ARGB_8888);
        Canvas canv = new Canvas(b);
        mainLayout.draw(canv);
        mainView.setImageBitmap(b);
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
    private void showMsgDlgZoomView() {
        if (config.loadViewShowMessage()) {
            String title = getString(R.string.view_mode);
            String msg = getString(R.string.view_mode_text);
            final MaterialDialog dialog = new MaterialDialog(this, title, msg);
            dialog.removeCancelButton();
            dialog.showCheckBox();
            dialog.setDialogInterfaceCheckBox(new MaterialDialogInterfaceCheckBox() {
                @Override
                public void onCheckBoxChoiceMade(boolean positiveWasChosen, boolean checkBoxIsChecked) {
                    // Either button closes the dialog; only the checkbox state is stored, which
                    // hides it on later openings.
                    if(checkBoxIsChecked)
                        config.saveViewShowMessage();

                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            Toast.makeText(this, getString(R.string.view_mode_opened), Toast.LENGTH_LONG).show();
        }
    }
}
