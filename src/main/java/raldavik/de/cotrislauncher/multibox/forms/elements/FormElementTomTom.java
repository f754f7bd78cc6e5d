/*
 * Shows a read-only field for TomTom data, reusing the textbox layout with editing disabled.
 * fromJson matches the element's heading against tomtomTypeNames to pick dataType. value reaches
 * the field through updateValue, whose setText fires the watcher that copies the text back into
 * value. toJson writes value, and the element never reports being filled or modified.
 */
package raldavik.de.cotrislauncher.multibox.forms.elements;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.StandardActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class FormElementTomTom extends FormElement
{
    /**
     * Index i matches the ordinal of FormElementTomTomTypes constant i; both list eight entries in
     * the same order, so fromJson can store the matching index as dataType.
     */
    public static final String[] tomtomTypeNames = {"Auftragsnummer", "Auftragsziel", "Auftragstyp",
            "Auftragsdatum", "Auftragsstatus", "Auftragstext", "Fahrernummer", "Fahrername"};
    // View
    private EditText textBox;
    // TomTom value
    public String value = null;
    // TomTom type
    public int dataType = FormElementTomTomTypes.DRIVER_NAME.ordinal();

    @Override
    public void setParams(ParamObject paramObject)
    {
    }

    @Override
    public FormElementTypes getType()
    {
        return FormElementTypes.TOMTOMFIELD;
    }

    @Override
    public LinearLayout generateVisual(final StandardActivity parent, boolean hidden, boolean imageOnly)
    {
        // hidden goes to the base layout, but the text field is built either way.
        LinearLayout linearLayout = createBaseLayout(parent, hidden, imageOnly);
        setIcon(R.drawable.standard_tomtom);
        // Load layout to reuse
        LayoutInflater li = parent.getLayoutInflater();
        LinearLayout finalLayout = (LinearLayout) li.inflate(R.layout.multibox_style_textbox, null);
        // Add inflated view
        contentLinearLayout.addView(finalLayout);
        // Get necessary instances
        textBox = (EditText) finalLayout.findViewById(R.id.stValueEditText);
        // Insert value if called from JSON
        textBox.setText(value);
        // Disable editing
        textBox.setEnabled(false);
        // Fetch changes done to view
        textBox.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Ignore
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Write changes into the value field
                value = s.toString();
            }
        });
        return linearLayout;
    }

    @Override
    public boolean fromJson(JSONObject jsonElem)
    {
        // Call super
        boolean val = super.fromJson(jsonElem);
        if (!val)
            return false;

        // count tracks the array index; a heading matches at most one entry, since the names are
        // distinct.
        int count = 0;
        for (String s : tomtomTypeNames)
        {
            if (s.equals(heading))
            {
                dataType = count;
            }
            count++;
        }

        return true;
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        // Call super
        JSONObject jsonElem = super.toJson();
        // Put value
        jsonElem.put("value", value == null ? "" : value);
        return jsonElem;
    }

    @Override
    public void reset()
    {
        // Clears only value; resetValue also pushes the change to the field.
        value = "";
    }

    @Override
    public void hardReset()
    {
        reset();
    }

    @Override
    public void updateValue()
    {
        // setText here also fires the watcher, which copies the same text back into value.
        if (textBox != null)
            textBox.setText(value);
    }

    @Override
    public void resetValue()
    {
        reset();
        updateValue();
    }

    @Override
    public void clearViews()
    {
        super.clearViews();
        // Dropping the field reference makes updateValue a no-op until generateVisual runs again.
        textBox = null;
    }

    @Override
    public boolean isFilled()
    {
        return false;
    }

    @Override
    public boolean wasModified()
    {
        return false;
    }
}
