/*
 * Shows a dialog with a text field and saves how the text looks, as an image, rather than its
 * characters. On save the EditText is drawn onto a bitmap of its own size and encoded as a Base64
 * PNG. That string and the size go to the TextSaveListener before the dialog closes. Cancel closes
 * the dialog without notifying the listener. The dialog is two thirds of the screen width and has
 * no title.
 */
package raldavik.de.cotrislauncher.util.pdfviewer;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Util;

import java.io.ByteArrayOutputStream;

public class TextFragment extends DialogFragment {

    View rootView;
    EditText text;
    FloatingActionButton fab_cancel, fab_save;
    private TextSaveListener textSaveListener;
    /**
     * True after a save and false after cancel; read through isTextWritten.
     */
    private boolean textWritten;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_text, container, false);
        connectUiElements();

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void connectUiElements() {
        text = (EditText) rootView.findViewById(R.id.ftext_et_text);
        fab_cancel = (FloatingActionButton) rootView.findViewById(R.id.ftext_fab_cancel);
        fab_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textWritten = false;
                getDialog().dismiss();
                dismiss();
            }
        });
        fab_save = (FloatingActionButton) rootView.findViewById(R.id.ftext_fab_save);
        fab_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveText();

            }
        });
    }

    public void saveText(){

        String textEntered = text.getText().toString();
        textEntered.split("\n");

        Util.writeLog(Util.LOG_TYPE.DEBUG, "Text", textEntered);

        // Pixel size of the field as laid out; it is also the bitmap size and what the listener
        // receives.
        int width = text.getWidth();
        int height = text.getHeight();

        // Hiding the cursor and removing the background keep them out of the captured image, so
        // only the text is drawn.
        text.setCursorVisible(false);
        text.setBackground(null);


        Bitmap b = Bitmap.createBitmap(text.getWidth(), text.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        // Renders the field as it currently looks, so line wrapping and font match the on-screen
        // layout.
        text.draw(c);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteArray = baos.toByteArray();
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

        textWritten = true;
        // The listener is called without a null check, so setTextSaveListener must be called
        // before save is pressed.
        textSaveListener.onTextSaveListener(encoded, width, height);

        // Dismiss & Exit fragment
        getDialog().dismiss();
        dismiss();
    }

    public int getPadding(int dp) {
        // Converts dp to pixels with the screen density, e.g. 16 dp at density 2.0 gives 32.
        return (int) Math.round(dp * getContext().getResources().getDisplayMetrics().density);
    }




    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Two thirds of the screen width, e.g. 1080 px gives 720 px.
            int width = (getContext().getResources().getDisplayMetrics().widthPixels * 2) / 3;
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(STYLE_NO_TITLE);
        return dialog;
    }





    public void setTextSaveListener(TextSaveListener textSaveListener) {
        this.textSaveListener = textSaveListener;
    }

    public boolean isTextWritten() {
        return textWritten;
    }


}
