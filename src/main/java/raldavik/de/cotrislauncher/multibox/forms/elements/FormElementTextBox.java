/*
 * Shows a form's single-line text field and keeps its text in value. fromJson loads value and
 * remembers it as originalValue, generateVisual binds it into an EditText from the textbox layout,
 * and each edit copies the text back into value. inputType picks the keyboard type, and tapping
 * anywhere in the element's content area focuses the field and forces the soft keyboard open.
 * reset returns to the loaded text, resetValue empties it, and wasModified compares value with the
 * loaded text.
 */
package raldavik.de.cotrislauncher.multibox.forms.elements;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.StandardActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class FormElementTextBox extends FormElement
{
    /**
     * Null until generateVisual runs; updateValue checks for that.
     */
    private EditText textBox;
    /**
     * Text loaded by fromJson, used by reset and wasModified; it is left unchanged when the JSON
     * has no value key.
     */
    private String originalValue;
    // This is the textbox value
    public String value;

    @Override
    public FormElementTypes getType()
    {
        return FormElementTypes.TEXTBOX;
    }

    @Override
    public LinearLayout generateVisual(final StandardActivity parent, boolean hidden, boolean imageOnly)
    {
        LinearLayout linearLayout = createBaseLayout(parent, hidden, imageOnly);
        // generate specific layout
        if (!hidden)
        {
            // Inflate layout
            LayoutInflater layoutInflater = parent.getLayoutInflater();
            LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.multibox_style_textbox, null);
            // Add inflated layout
            contentLinearLayout.addView(layout);
            // Get necessary instances
            textBox = (EditText)layout.findViewById(R.id.stValueEditText);
            // Bind model
            textBox.setText(value);
            // Now set the correct input type
            if (inputType == 1)
            {
                textBox.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }
            else if (inputType == 2)
            {
                textBox.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_SIGNED);
            }
            else if (inputType == 3)
            {
                textBox.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
            }
            else if (inputType == 4)
            {
                textBox.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
            }
            // Text view was edited
            textBox.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Keeps value in step with every change, including setText calls from
                    // updateValue.
                    value = s.toString();
                }
            });
            // If the user taps on the element, focus the text box and show the keyboard
            contentLinearLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The keyboard is shown only when the field actually took focus.
                    if (textBox.requestFocus())
                    {
                        InputMethodManager keyboard = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyboard.showSoftInput(textBox, InputMethodManager.SHOW_FORCED);
                    }
                }
            });
        }
        return linearLayout;
    }

    @Override
    public void setParams(ParamObject paramObject)
    {
        // ignore
    }

    @Override
    public boolean fromJson(JSONObject jsonElem)
    {
        // Call super
        boolean val = super.fromJson(jsonElem);
        if (!val)
        {
            return false;
        }
        try
        {
            // A missing value key leaves value null and originalValue unchanged, and the method
            // still returns true.
            value = jsonElem.getString("value");
            originalValue = value;
        } catch (JSONException ex)
        {
            value = null;
        }
        return true;
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        // Call super
        JSONObject jsonElem = super.toJson();
        // Put in value
        jsonElem.put("value", value == null ? "" : value);
        return jsonElem;
    }

    @Override
    public void reset()
    {
        // Restores the loaded text in value only; the EditText shows it after updateValue.
        value = originalValue;
    }

    @Override
    public void hardReset()
    {
        reset();
    }

    @Override
    public void updateValue()
    {
        // Also refreshes the title from heading; both views are null until generateVisual runs.
        if (titleView != null)
        {
            titleView.setText(heading);
        }
        if (textBox != null)
        {
            textBox.setText(value);
        }
    }

    @Override
    public void resetValue()
    {
        // Unlike reset, this clears to empty rather than to the loaded text, then pushes the
        // result to the views.
        value = "";
        updateValue();
    }

    @Override
    public void clearViews()
    {
        super.clearViews();
    }

    @Override
    public boolean isFilled()
    {
        // Null and empty text both count as not filled.
        return value != null && !value.equals("");
    }

    @Override
    public boolean wasModified()
    {
        // Modified only if the field is non-empty, was loaded with a value, and now differs from
        // it; clearing it to empty therefore reports no change.
        if (isFilled() && originalValue != null)
        {
            return !originalValue.equals(value);
        }
        return false;
    }
}
