/*
 * A single-choice element. defaultNames holds the option labels and values holds one flag per
 * option, matched by index. fromJson fills both from the "name" and "value" arrays and copies
 * values into originalValues; toJson writes them back with each flag as an integer. generateVisual
 * makes sure one option is selected, then builds a vertical RadioGroup from the names. Its
 * listener copies every button's checked state back into values. wasModified compares values with
 * that copy.
 */
package raldavik.de.cotrislauncher.multibox.forms.elements;

import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FormElement Typ fuer RadioButtons
 *
 */

public class FormElementRadioGroup extends FormElement
{
    /**
     * Identifier
     **/
    private static final String TAG = "feRadioGroup";

    /**
     * die Namen der Optionen
     **/
    private List<String> defaultNames = new ArrayList<>();

    /**
     * Originalwerte (Bool)
     **/
    private boolean[] originalValues;

    /**
     * ein boolean Wert je RadioButton
     */
    public boolean[] values;


    @Override
    public FormElementTypes getType()
    {
        return FormElementTypes.RADIOBOX;
    }


    @Override
    public LinearLayout generateVisual(StandardActivity parent, boolean readonly, boolean is_last_passant)
    {
        LinearLayout content_linear_layout = createBaseLayout(parent, readonly, is_last_passant);

        if (!readonly) {
            // Radio-Group (RAD)
            // -----------------
            if (values == null & defaultNames.size() > 0)
                values = new boolean[defaultNames.size()];

            // Wenn 0,0,0,0 => 1,0,0,0 setzen:
            boolean b = false;
            // If no flag is set, the first option is selected in values and in the copy, so this
            // default does not count as a change. For example, [false,false,false] becomes
            // [true,false,false] in both.
            for(boolean c : values) {
                if(c) {
                    b = true;
                    break;
                }
            }
            if (!b) {
                values[0] = true;
                originalValues[0] = true;
            }

            RadioGroup radioGroup = new RadioGroup(parent);
            RadioGroup.LayoutParams radioLayoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT);
            contentLinearLayout.addView(radioGroup);
            radioGroup.setLayoutParams(radioLayoutParams);

            radioLayoutParams.setMargins(10, 0 ,0 ,0);

            radioGroup.setOrientation(RadioGroup.VERTICAL);
            int pos = 0;
            // Buttons are added in name order, so child i of the group matches values[i] in the
            // listener.
            for(String item : defaultNames) {
                RadioButton rb = (RadioButton) parent.getLayoutInflater().inflate(R.layout.multibox_style_groupbox, null);
                rb.setText(item);
                radioGroup.addView(rb);
                rb.setChecked(values[pos]);

                LinearLayout.LayoutParams rbLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                rb.setLayoutParams(rbLayoutParams);

                pos++;

            }

            RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Every button is read again on each change, not just checkedId, so the
                    // previous choice is cleared in values too.
                    for (int i=0; i<group.getChildCount(); i++) {
                        RadioButton rb = (RadioButton) group.getChildAt(i);
                        values[i] = rb.isChecked();
                    }
                }
            };
            radioGroup.setOnCheckedChangeListener(listener);
        }

        return content_linear_layout;
    }

    @Override
    public boolean fromJson(JSONObject json)
    {
        if (!super.fromJson(json))
            return false;

        try {
            JSONArray vals;
            // With a "name" array, the labels come from it and "value" holds 1 or 0 per index.
            // Without it, "value" itself is read as the labels and every flag stays false.
            boolean preset = !json.isNull("name");
            if (preset)
                vals = json.getJSONArray("name");
            else
                vals = json.getJSONArray("value");
            // "value" must be an array in both cases; otherwise the load returns false.
            JSONArray sel = json.getJSONArray("value");
            values = new boolean[vals.length()];
            for (int i=0; i<vals.length(); i++) {
                String val = (String)vals.get(i);
                defaultNames.add(val);
                if (preset) {
                    try {
                        // Other numbers leave the flag false. A non-integer entry or a missing
                        // index is logged and skipped.
                        int has = (Integer) sel.get(i);
                        if (has == 1)
                            values[i] = true;
                        else if (has == 0)
                            values[i] = false;
                    } catch (Exception ex) {
                        Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
                    }
                }
            }
            // A clone, so later changes to values don't change the copy.
            originalValues = values.clone();
        } catch (JSONException ex) {
            return false;
        }

        return true;
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject json = super.toJson();

        // "name" is always written, so a reload takes the preset branch.
        json.put("name", stringListToJSONArray(defaultNames));
        json.put("value", booleanArrayToIntJSONArray(values));

        return json;
    }

    @Override
    public void reset()
    {
        // Needs at least one name. It leaves the first option selected and all others cleared.
        values = new boolean[defaultNames.size()];
        values[0] = true; // Defaultwert
    }

    @Override
    public void hardReset()
    {
        reset();
    }

    @Override
    public void resetValue() {
        reset();
    }

    @Override
    public void clearViews()
    {
        super.clearViews();
    }

    @Override
    public boolean wasModified()
    {
        // Reports false until fromJson has set both arrays.
        if (values != null && originalValues != null)
            return !Arrays.equals(originalValues, values);
        return false;
    }

    @Override
    public boolean isFilled()
    {
        return false;
    }

    @Override
    public void setParams(ParamObject params)
    {
    }

    @Override
    public void updateValue() {
    }
}
