/*
 * Shows a dialog in which the user draws a signature on a SignatureView and then saves or cancels
 * it. Saving takes the view's image and encodes it as a Base64 PNG. It passes that string with the
 * image size to the SignatureSaveListener and closes the dialog. Cancel first clears any strokes
 * and closes the dialog only when nothing is drawn. The dialog fills the screen width, has no
 * title, and forwards its dismissal to a parent fragment that listens for it.
 */
package raldavik.de.cotrislauncher.util.pdfviewer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Util;

import java.io.ByteArrayOutputStream;

public class SignatureFragment extends DialogFragment {

    /**
     * Inflated layout root; connectUiElements looks up every child view from it, so it must be set
     * before that call.
     */
    View rootView;
    private FloatingActionButton save, cancel;
    private SignatureView signatureView;
    private Bitmap bitmap;
    private SignatureSaveListener signatureSaveListener;
    /**
     * Set true after save is pressed and false when cancel closes the dialog; read through
     * isSignatureDrawn.
     */
    private boolean signatureDrawn;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_signature, container, false);
        connectUiElements();

        return rootView;
    }

    public void connectUiElements() {


        signatureView = (SignatureView) rootView.findViewById(R.id.fsig_v_sign);

        // Minimum height is 3/7 of the width, e.g. a width of 700 px gives 300 px.
        signatureView.setMinimumHeight((int) (signatureView.getWidth() * 3f / 7f));

        save = (FloatingActionButton) rootView.findViewById(R.id.fsig_fab_save);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSignature();
                signatureDrawn = true;
            }
        });

        cancel = (FloatingActionButton) rootView.findViewById(R.id.fsig_fab_cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, "signature drawn", signatureView.isSignatureDrawn() + "");
                // A cancel with strokes present only wipes them; a cancel on an empty pad closes
                // the dialog without notifying the listener.
                if (signatureView.isSignatureDrawn()) {


                    // Clear image
                    signatureView.clear();
                } else {

                    signatureDrawn = false;
                    getDialog().dismiss();
                    dismiss();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the dialog window to the full screen width while its height follows the
            // content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed here because requestWindowFeature must be called before the
        // dialog gets its content.
        dialog.requestWindowFeature(STYLE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        final Fragment fragment = getParentFragment();
        // A parent fragment is told about the close only if it implements
        // DialogInterface.OnDismissListener; other parents are not notified.
        if (fragment instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) fragment).onDismiss(dialog);
        }
    }


    private void saveSignature() {
        // The white background pixels come back transparent from getImage.
        bitmap = signatureView.getImage();
        Matrix matrix = new Matrix();
        // The matrix is left as identity, so the result keeps the source width and height that are
        // reported to the listener.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteArray = baos.toByteArray();
        // PNG is lossless, so the quality value 100 has no effect; Base64.DEFAULT wraps the output
        // with line breaks.
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);


        // The listener is called without a null check, so setSignatureSaveListener must be called
        // before save is pressed.
        signatureSaveListener.onSignatureSave(encoded, rotatedBitmap.getWidth(), rotatedBitmap.getHeight());

        // Dismiss & Exit fragment
        getDialog().dismiss();
        dismiss();
    }


    public void setSignatureSaveListener(SignatureSaveListener signatureSaveListener) {
        this.signatureSaveListener = signatureSaveListener;
    }

    public boolean isSignatureDrawn() {
        return signatureDrawn;
    }


}
