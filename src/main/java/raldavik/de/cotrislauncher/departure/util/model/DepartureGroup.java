/*
 * A numbered group of DepartureElements, shown as a header with a check-all button above one row
 * for each enabled element. generateVisual inflates the container, fills in the number and title,
 * styles the check-all button for the current orientation, and builds the element rows. The click
 * handler later reads each element's button field, which only the rows built here set, and moves
 * every built button to the same value.
 */
package raldavik.de.cotrislauncher.departure.util.model;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.departure.util.DepartureMultiStateToggleButton;
import raldavik.de.cotrislauncher.util.Theme;

import java.util.ArrayList;
import java.util.List;

public class DepartureGroup {

    public String name;
    public int index;
    @Json(name = "hide_group_button")
    public boolean hideCheckAllButton = false;

    /**
     * List order is display order; disabled elements stay in the list but get no row here.
     */
    public List<DepartureElement> elements = new ArrayList<>();

    public LinearLayout generateVisual(Activity parentActivity) {
        LinearLayout groupContainer =
                (LinearLayout) parentActivity.getLayoutInflater().inflate(R.layout.departure_group_layout, null);

        LinearLayout departureGroup = groupContainer.findViewById(R.id.dglContainer);
        LinearLayout departureHeader = groupContainer.findViewById(R.id.dglHeader);
        TextView number = groupContainer.findViewById(R.id.dglNumber);
        TextView title = groupContainer.findViewById(R.id.dglTitle);
        Button checkAll = groupContainer.findViewById(R.id.dglCheckAll);
        LinearLayout content = groupContainer.findViewById(R.id.dglContent);

        // Concatenating with an empty string turns the int into its decimal text, so an index of 3
        // shows as "3".
        number.setText(""+index);
        boolean isPortrait = (parentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        // In portrait the button text is a check-mark character; in landscape the themed check
        // icon is placed at the button's start instead.
        if (isPortrait) {
            checkAll.setText("\u2713");
        } else {
            checkAll.setCompoundDrawablesWithIntrinsicBounds(Theme.getThemedColoredDrawable(parentActivity,
                R.drawable.ic_check), null, null, null);
        }

        checkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first rendered element alone sets the direction, or the first element when
                // none is rendered. If its value is 2, every button is set to 0; otherwise every
                // button is set to 2. Its checkValue must be non-null.
                if (elements.size() > 0) {
                    DepartureElement first = elements.get(0);
                    for (DepartureElement elem : elements) {
                        if (elem.button != null) {
                            first = elem;
                            break;
                        }
                    }
                    boolean check = first.checkValue.value == 2;
                    for (DepartureElement elem : elements) {
                        if (elem.button == null) {
                            continue;
                        }
                        // In landscape the label also switches to the all-checked or
                        // not-all-checked text; in portrait the check mark stays. For example,
                        // rendered values 2, 0, 1 make the first one 2, so all three are set to 0.
                        if (!check) {
                            elem.button.setValue(2);
                            if (parentActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                                checkAll.setText(parentActivity.getString(R.string.all_checked_title));
                            }
                        } else {
                            elem.button.setValue(0);
                            if (parentActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                                checkAll.setText(parentActivity.getString(R.string.not_all_checked_title));
                            }
                        }
                    }
                }
            }
        });

        // The button is hidden but still takes up space, and its click listener stays attached.
        if (hideCheckAllButton) {
            checkAll.setVisibility(View.INVISIBLE);
        }

        title.setText(name);
        // Counts only enabled elements, so for elements that are enabled, disabled and enabled,
        // the two rows get positions 0 and 1.
        int visiblePosition = 0;
        for (DepartureElement elem : elements) {
            if (elem.enabled) {
                content.addView(elem.generateVisual(parentActivity, visiblePosition++));
            }
        }

        return groupContainer;
    }

}
