/*
 * Lets the user pick a calendar date and keeps it in value as day, month and year joined by dots.
 * generateVisual puts today's date in value when value is null or empty and shows it in an
 * inflated timebox layout. The button next to it opens a DatePickerDialog, whose result overwrites
 * both value and the label. fromJson and toJson carry value under the "value" key, and every reset
 * method sets it to an empty string, so the next generateVisual shows today again. wasModified and
 * isFilled return false whatever the value.
 */
package raldavik.de.cotrislauncher.multibox.forms.elements;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.StandardActivity;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eine Form Element fuer ein Datum
 *
 */

public class FormElementDateBox extends FormElement
{
    /**
     * Wert
     **/
    public String value = null;

    @Override
    public FormElementTypes getType()
    {
        return FormElementTypes.DATEBOX;
    }


    @Override
    public LinearLayout generateVisual(final StandardActivity parent, boolean readonly, boolean is_last_passant)
    {
        LinearLayout content_linear_layout = createBaseLayout(parent, readonly, is_last_passant);

        // In read-only mode only the base layout is returned, with no date label and no picker
        // button.
        if (!readonly) {
            // TIMEBOX:
            LinearLayout box = (LinearLayout) parent.getLayoutInflater().inflate(R.layout.multibox_style_timebox, null);
            contentLinearLayout.addView(box);
            box.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            final TextView tbTimeValueTextView = (TextView) box.findViewById(R.id.tbTimeValueTextView);
            Button tbTimeShowImageButton = (Button) box.findViewById(R.id.tbTimeShowImageButton);

            // Null and empty both count as no date here, which is why reset can store "" and still
            // get a default.
            if (value == null || value.equals("")) {
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                // Calendar.MONTH is zero-based, hence the +1. For example, day 5 and MONTH 2 give
                // "5" and "3", each passed through makeRightLength with length 2, then joined with
                // the year.
                value = makeRightLength("" + cal.get(Calendar.DAY_OF_MONTH), 2) + "." + makeRightLength("" + (month + 1), 2) + "." + year;
            }
            tbTimeValueTextView.setText(value);
            setIcon(R.drawable.ic_action_calendar_day);
            tbTimeShowImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker always opens at the current date, not at the date already stored
                    // in value.
                    Calendar cal = Calendar.getInstance();
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH); // 0..11
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog picker = new DatePickerDialog(parent, android.R.style.Theme_DeviceDefault_Dialog, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // monthOfYear is zero-based like Calendar.MONTH, so the same +1 and
                            // the same format keep picked dates and default dates in one shape.
                            value = makeRightLength("" + dayOfMonth, 2) + "." + makeRightLength("" + (monthOfYear + 1), 2) + "." + year;
                            tbTimeValueTextView.setText(value);
                        }
                    }, year, month, day);
                    // Hides the picker's calendar view.
                    picker.getDatePicker().setCalendarViewShown(false);
                    picker.show();
                }
            });
        }

        return content_linear_layout;
    }


    @Override
    public boolean fromJson(JSONObject json)
    {
        // The stored value is read back. If it is missing, value stays as it was, so a fresh
        // element shows today's date on first display.
        if (!super.fromJson(json))
            return false;

        value = json.optString("value", value);

        return true;
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject json = super.toJson();

        // value is still null if the element was neither shown nor loaded. org.json's put with
        // null removes the key instead of writing it.
        json.put("value", value);

        return json;
    }

    @Override
    public void reset()
    {
        // Stores an empty string rather than null; generateVisual treats both the same.
        value = "";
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
