/*
 * Models one checklist item of a handover group and builds its row view. generateVisual inflates
 * the row, shows the name and binds the toggle button to the item's check value. setGroupName
 * copies the owning group's name into that same value.
 */
package raldavik.de.cotrislauncher.handoverreport.utils.model;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.handoverreport.utils.HandoverMultiStateToggleButton;
import raldavik.de.cotrislauncher.util.CheckValue;

public class HandoverElement {
    public String name;
    public CheckValue checkValue;

    /**
     * Transient, so it is left out of serialization; it is assigned only by generateVisual.
     */
    public transient HandoverMultiStateToggleButton button;

    public LinearLayout generateVisual(Activity activity)
    {
        LinearLayout handoverElementLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.handover_element_layout, null);

        TextView  helTitle  = handoverElementLayout.findViewById(R.id.helTitle);
        HandoverMultiStateToggleButton helButton = handoverElementLayout.findViewById(R.id.helButton);
        ImageView helMandatory = handoverElementLayout.findViewById(R.id.helMandatory);


        helTitle.setText(this.name);


        this.button = helButton;

        // checkValue must already be set before this call. Its name is overwritten with the
        // element name, so the value bound to the button carries it.
        checkValue.name = this.name;

        this.button.identValue = checkValue;
        this.button.setValue(checkValue.value);

        return handoverElementLayout;
    }


    public HandoverElement(String name)
    {
        this.name = name;
    }

    void setGroupName(String gn) {
        // A null or empty group name leaves the existing group name unchanged, as does a missing
        // checkValue.
        if (gn == null)
            return;
        if (gn.isEmpty())
            return;

        if (this.checkValue != null) {
            this.checkValue.groupName = gn;
        }
    }
}
