/*
 * One checklist item: a name, enabled and mandatory flags, and a CheckValue that holds its state.
 * generateVisual inflates a row, shows or hides the mandatory marker, and links the row's toggle
 * button to the CheckValue, so the button starts from checkValue.value.
 */
package raldavik.de.cotrislauncher.departure.util.model;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.departure.util.DepartureMultiStateToggleButton;
import raldavik.de.cotrislauncher.util.CheckValue;

public class DepartureElement {

    public String name;
    public boolean enabled;
    @Json(name = "is_mandatory")
    public boolean isMandatory = false;

    /**
     * Transient and null until generateVisual runs; DepartureGroup's check-all handler skips any
     * element whose button is still null.
     */
    transient public DepartureMultiStateToggleButton button;
    public CheckValue checkValue;

    public DepartureElement(String name, int value) {
        this.name = name;
    }

    public LinearLayout generateVisual(Activity parentActivity, int position) {
        LinearLayout departureView = (LinearLayout) parentActivity.getLayoutInflater().inflate(R.layout.departure_element_layout, null);
        TextView title = departureView.findViewById(R.id.delTitle);
        DepartureMultiStateToggleButton button = departureView.findViewById(R.id.delButton);
        ImageView mandatory = departureView.findViewById(R.id.delMandatory);

        if (!isMandatory) {
            mandatory.setVisibility(View.GONE);
        }
        title.setText(name);
        this.button = button;
        this.button.identValue = checkValue;
        this.button.mustFilled = isMandatory;
        // checkValue must be non-null by this point, or this line throws NullPointerException.
        button.setValue(checkValue.value);
        return departureView;
    }
}
