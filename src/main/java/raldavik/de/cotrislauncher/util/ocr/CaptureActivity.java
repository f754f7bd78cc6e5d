/*
 * Collects a container number typed by the user and hands it back to the starting activity.
 * onCreate builds the view in code and presets RESULT_CANCELED, so any exit without confirming
 * reports a cancel. The OK button runs returnResult, which cleans the entry with normalize and
 * finishes with RESULT_OK only when something remains.
 */
package raldavik.de.cotrislauncher.util.ocr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Util;

import java.util.Locale;

/**
 * Captures a container number for the caller (started for a result). No text recognition engine
 * is available, so the number is taken from the entry field. Returns RESULT_OK with the String
 * extra "ocr_result_string" (upper case, without blanks and dashes), or RESULT_CANCELED.
 */
public class CaptureActivity extends StandardActivity {

    private static final String TAG = "CaptureActivity";
    public static final String EXTRA_RESULT = "ocr_result_string";

    /**
     * Set in buildLayout and read in returnResult, so it holds a field only after onCreate has
     * built the layout.
     */
    private EditText numberEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class sets blockOnCreate, no layout is built and no result is preset.
        if (blockOnCreate)
            return;

        setContentView(buildLayout());
        setTitle(getString(R.string.container_number));
        // Preset here so that leaving with the back button, without pressing a button, still
        // returns a cancel to the caller.
        setResult(Activity.RESULT_CANCELED);
    }

    /**
     * Built in code: label, entry field and the confirm/abort buttons.
     */
    private View buildLayout() {
        // Converts 16 dp to pixels; at density 2.0 this gives 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView label = new TextView(this);
        label.setText(R.string.container_number);
        layout.addView(label);

        numberEditText = new EditText(this);
        numberEditText.setSingleLine(true);
        numberEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // The input type only asks the keyboard for capitals; the AllCaps filter also upper-cases
        // pasted text.
        numberEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        layout.addView(numberEditText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);

        Button abortButton = new Button(this);
        abortButton.setText(R.string.abort_title);
        abortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        buttons.addView(abortButton);

        Button okButton = new Button(this);
        okButton.setText(R.string.ok_title);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult();
            }
        });
        buttons.addView(okButton);

        layout.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    private void returnResult() {
        String number = normalize(numberEditText.getText().toString());
        // An entry of only blanks and dashes also normalizes to "", so it is rejected here and the
        // activity stays open.
        if (number.isEmpty()) {
            // The "%1" placeholder in the message is replaced with the field's name.
            Toast.makeText(this, getString(R.string.please_fill_field).replace("%1", getString(R.string.container_number)), Toast.LENGTH_SHORT).show();
            return;
        }
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "captured container number " + number);
        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT, number);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * "abcu 123456-7" becomes "ABCU1234567".
     */
    static String normalize(String text) {
        if (text == null)
            return "";
        // Removes all whitespace and hyphens; Locale.ROOT keeps upper-casing the same on every
        // device language.
        return text.replaceAll("[\\s\\-]", "").toUpperCase(Locale.ROOT);
    }
}
