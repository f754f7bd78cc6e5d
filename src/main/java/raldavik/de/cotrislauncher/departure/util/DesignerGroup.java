/*
 * generateVisual builds the view, and update draws nothing until generateVisual has run. The up,
 * down and add buttons take the runnable fields' values when they are created, so those three must
 * be assigned before generateVisual, while the title reads settingsRunnable only at tap time.
 * Removing an element changes the group's own element list and then redraws all rows.
 */
package raldavik.de.cotrislauncher.departure.util;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.departure.util.model.DepartureElement;
import raldavik.de.cotrislauncher.departure.util.model.DepartureGroup;
import raldavik.de.cotrislauncher.util.ObjectRunnable;
import raldavik.de.cotrislauncher.util.OnSwipeTouchListener;

/**
 * Editable view of one DepartureGroup in the form designer: number and title (a tap on the title
 * runs settingsRunnable), buttons to move the group up or down and to add an element, and one row
 * per element; swiping an element row to the left or right removes the element.
 */
public class DesignerGroup {
    public DepartureGroup group;
    public LinearLayout layout;

    public ObjectRunnable settingsRunnable;
    public ObjectRunnable upRunnable;
    public ObjectRunnable downRunnable;
    public ObjectRunnable addRunnable;

    private Activity activity;
    private TextView number;
    private TextView title;
    private LinearLayout content;

    /**
     * Only the group is stored here; generateVisual replaces it with the group it is given.
     */
    public DesignerGroup(DepartureGroup group) {
        this.group = group;
    }

    public LinearLayout generateVisual(Activity activity, DepartureGroup group) {
        this.activity = activity;
        this.group = group;

        // The layout is inflated with no parent; the caller must add the returned layout to the
        // screen.
        layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.departure_group_layout, null);
        LinearLayout header = layout.findViewById(R.id.dglHeader);
        number = layout.findViewById(R.id.dglNumber);
        title = layout.findViewById(R.id.dglTitle);
        content = layout.findViewById(R.id.dglContent);
        // the check-all button of the form has no use while designing
        layout.findViewById(R.id.dglCheckAll).setVisibility(View.GONE);

        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at tap time, so settingsRunnable can also be assigned after
                // generateVisual.
                run(settingsRunnable);
            }
        });
        // The current field value is passed, so a runnable assigned later does not reach this
        // button.
        header.addView(createHeaderButton("\u25B2", upRunnable));
        header.addView(createHeaderButton("\u25BC", downRunnable));
        header.addView(createHeaderButton("+", addRunnable));

        update();
        return layout;
    }

    private Button createHeaderButton(String text, final ObjectRunnable runnable) {
        Button button = new Button(activity);
        button.setText(text);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                run(runnable);
            }
        });
        return button;
    }

    /**
     * A null runnable makes its button do nothing.
     */
    private static void run(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Redraws number, title and element rows from the group.
     */
    public void update() {
        // Before generateVisual the views are null, so an early call does nothing.
        if (layout == null) {
            return;
        }
        // Concatenating with "" makes the int a String; setText with a bare int would look it up
        // as a resource id.
        number.setText("" + group.index);
        title.setText(group.name);

        // The rows are cleared first, so a repeated update does not add duplicate rows.
        content.removeAllViews();
        for (final DepartureElement element : group.elements) {
            TextView row = new TextView(activity);
            row.setText(element.isMandatory ? element.name + " *" : element.name);
            row.setPadding(24, 16, 24, 16);
            if (element.isMandatory) {
                row.setTypeface(null, Typeface.BOLD);
            }
            // Each listener captures its own element, and a swipe in either direction removes it.
            row.setOnTouchListener(new OnSwipeTouchListener(activity) {
                @Override
                protected void onSwipeLeft() {
                    removeElement(element);
                }

                @Override
                protected void onSwipeRight() {
                    removeElement(element);
                }
            });
            content.addView(row);
        }
    }

    private void removeElement(DepartureElement element) {
        // remove(Object) removes the first equal element from the model list; update then rebuilds
        // the rows from that list.
        group.elements.remove(element);
        update();
    }
}
