/*
 * Shows an editable row for one EmailReceiver and keeps its email field in step with the text box.
 * Validity changes and delete-icon taps go to hook methods that do nothing here. generateVisualRow
 * inflates and attaches the row once; later calls only refresh it from the model.
 */
package raldavik.de.cotrislauncher.multibox.util;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Theme;

public class VisualEmailReceiver {

    public LinearLayout visualrow;
    public ImageView verDeleteImageView;
    public EmailReceiver myEmailReceiver;
    public EditText emailEditText;
    public Activity sourceActivity;


    public VisualEmailReceiver(Activity act, EmailReceiver er) {
        this.myEmailReceiver = er;
        this.sourceActivity = act;
    }


    public void generateVisualRow(Activity c, LinearLayout parent) {

        // Repeated calls refresh the existing row instead of inflating it again and adding a
        // second copy to parent.
        if (visualrow != null) {
            updateVisualRow(c);
            return;
        }

        LayoutInflater inflater = c.getLayoutInflater();

        visualrow = (LinearLayout) inflater.inflate(R.layout.multibox_visual_email_receiver, null);
        parent.addView(visualrow);

        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Padding and margins are raw pixel values, not density-independent units.
        visualrow.setPadding(10,10,10,10);
        lparam.setMargins(5, 5, 5, 0);
        visualrow.setLayoutParams(lparam);



        emailEditText = (EditText) visualrow.findViewById(R.id.verEmailEditText);
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Each keystroke writes straight into the model and checks validity again, so
                // there is no separate save step.
                myEmailReceiver.email = s.toString();
                designValidEmail(myEmailReceiver.isValidEmail());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        verDeleteImageView = (ImageView) visualrow.findViewById(R.id.verDeleteImageView);
        verDeleteImageView.setImageDrawable(Theme.getThemedColoredDrawable(c,R.drawable.ic_action_trash));
        verDeleteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes this wrapper to onClick, which is empty here, so a tap on the delete icon
                // removes nothing by itself.
                VisualEmailReceiver.this.onClick(VisualEmailReceiver.this);
            }
        });
        updateVisualRow(c);


    }

    public void designValidEmail(Boolean b) {
    }

    /**
     * Needs generateVisualRow to have run first, since emailEditText is null until then; setText
     * also fires the text watcher, which writes the same text back into the model.
     */
    public void updateVisualRow(Context c) {
        designValidEmail(myEmailReceiver.isValidEmail());
        emailEditText.setText(myEmailReceiver.email);
    }

    public void onClick(VisualEmailReceiver emailReceiver) {
    }

    /**
     * GONE also frees the row's layout space; before the row exists this does nothing.
     */
    public void toggleVisibility(boolean b) {
        if (visualrow != null) {
            if (b) {
                visualrow.setVisibility(View.VISIBLE);
            } else {
                visualrow.setVisibility(View.GONE);
            }
        }
    }
}
