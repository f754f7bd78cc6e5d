/*
 * Shows a form's time field as a text label plus a button that opens a 24-hour TimePickerDialog.
 * The chosen hour and minute are joined by a colon into value and pushed to the label by
 * updateValue. fromJson restores a saved time, and generateVisual fills in the current time only
 * when value is empty. The element never reports itself as filled or modified.
 */
package raldavik.de.cotrislauncher.multibox.forms.elements;

import android.app.TimePickerDialog;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.StandardActivity;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class FormElementTimeBox extends FormElement
{
    // TextView
    protected TextView view;
    // Time
    public String value;
    // Image
    public Bitmap image;

    @Override
    public FormElementTypes getType()
    {
        return FormElementTypes.TIMEBOX;
    }

    @Override
    public LinearLayout generateVisual(final StandardActivity parent, boolean hidden, boolean imageOnly)
    {
        // Create base layout
        LinearLayout linearLayout = createBaseLayout(parent, hidden, imageOnly);
        if (!hidden)
        {
            // Load layout
            LayoutInflater layoutInflater = parent.getLayoutInflater();
            LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.multibox_style_timebox, null);
            // Get necessary instances
            view = (TextView) layout.findViewById(R.id.tbTimeValueTextView);
            Button btn = (Button) layout.findViewById(R.id.tbTimeShowImageButton);
            // Sets the clock icon on the base layout built just above.
            setIcon(R.drawable.ic_action_clock);
            // Add layout to parent element(the linear layout which is generated and returned by the parent(formelement) class above)
            contentLinearLayout.addView(layout);
            // Match parent
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            // Generate time string if empty
            if (value == null || value.equals(""))
            {
                // Uses the device's current hour of day (0 to 23) and minute, each passed through
                // makeRightLength with length 2.
                Calendar cal = Calendar.getInstance();
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                value = makeRightLength(hour + "", 2) + ":" + makeRightLength(minute + "", 2);
            }
            // Bind time to view
            view.setText(value);


            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The dialog always opens at the current time, not at the stored value.
                    Calendar cal = Calendar.getInstance();
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int minute = cal.get(Calendar.MINUTE);
                    // generate dialog and handler
                    TimePickerDialog dialog = new TimePickerDialog(parent, android.R.style.Theme_DeviceDefault_Dialog, new TimePickerDialog.OnTimeSetListener()
                    {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute)
                        {
                            // Generate time string
                            value = makeRightLength(hour + "", 2) + ":" + makeRightLength(minute + "", 2);
                            updateValue();
                        }
                    }, hour, minute, true);
                    dialog.show();
                }
            });
        }
        return linearLayout;
    }

    @Override
    public void setParams(ParamObject instance)
    {
        // Ignore
    }

    @Override
    public boolean fromJson(JSONObject jsonElem)
    {
        // "value" is read back from JSON, so a saved time is restored. generateVisual only
        // fills in the current time when it is empty.
        boolean result = super.fromJson(jsonElem);
        // A missing value key gives an empty string; value is read even when the base parse
        // failed, and result passes that failure on.
        value = jsonElem.optString("value", "");
        return result;
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject jsonElem = super.toJson();
        jsonElem.put("value", value == null ? "" : value);
        return jsonElem;
    }

    @Override
    public void reset()
    {
        // Empties value without touching the label; the next generateVisual fills in the current
        // time again.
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
        if (view != null)
        {
            view.setText(value == null ? "" : value);
        }

    }

    @Override
    public void resetValue()
    {
        reset();
    }

    @Override
    public void clearViews()
    {
        super.clearViews();
        // With the label dropped, updateValue only keeps value until a new view is bound.
        view = null;
    }

    @Override
    public boolean isFilled()
    {
        // Always false, so a time field never counts as filled or changed.
        return false;
    }

    @Override
    public boolean wasModified()
    {
        return false;
    }
}
