/*
 * A named form made of DepartureGroups that can build its own header view. generateVisual inflates
 * the header, sets the title and wires the settings button to the settingsRunnable field. The
 * click handler reads that field when it is clicked, not when it is wired, so replacing the field
 * later changes what a click runs.
 */
package raldavik.de.cotrislauncher.departure.util.model;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.departure.util.DepartureStandardActivity;
import raldavik.de.cotrislauncher.util.ObjectRunnable;
import raldavik.de.cotrislauncher.util.Theme;

import java.util.List;

public class DepartureForm {

    public String name;
    public List<DepartureGroup> groups;

    /**
     * Transient, so it is not serialized; when it is null, clicks on settings do nothing.
     */
    public transient ObjectRunnable settingsRunnable;

    public LinearLayout generateVisual(DepartureStandardActivity parentActivity, boolean showSettings,
                                       ObjectRunnable settingsRunnable) {

        this.settingsRunnable = settingsRunnable;
        LinearLayout departureForm =
                (LinearLayout) parentActivity.getLayoutInflater().inflate(R.layout.departure_form_element, null);
        TextView formTitle = departureForm.findViewById(R.id.dpFormTitle);
        ImageButton settings = departureForm.findViewById(R.id.dpSettings);
        settings.setImageDrawable(Theme.getThemedColoredDrawable(parentActivity, R.drawable.ic_settings));
        // INVISIBLE hides the button but keeps its space in the layout, and the click listener set
        // below is still attached.
        if (!showSettings) {
            settings.setVisibility(View.INVISIBLE);
        }

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DepartureForm.this.settingsRunnable != null) {
                    DepartureForm.this.settingsRunnable.run();
                }
            }
        });

        formTitle.setText(name);
        return departureForm;
    }
}
