/*
 * Builds a clickable list row with a receipt icon and a name, and passes each click with the
 * stored name and index to onClicked.
 */
package raldavik.de.cotrislauncher.multibox.util;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import raldavik.de.cotrislauncher.R;

public class MultiboxExtraElement {

    public int index2;
    public String name2;

    /**
     * Set only by generateVisual; transient keeps these view references out of Java serialization.
     */
    public transient TextView nameView;
    public transient ImageView vdIconView;


    public MultiboxExtraElement(int indx2, String name2) {
        this.name2 = name2;
        this.index2 = indx2;
    }

    public LinearLayout generateVisual(final AppCompatActivity act) {

        LayoutInflater inflater = act.getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.multibox_visual_extra_element, null);


        nameView = (TextView) layout.findViewById(R.id.vdNameView);
        vdIconView = (ImageView) layout.findViewById(R.id.vdIconView);
        vdIconView.setImageResource(R.drawable.ic_receipt);

        // The listener reads name2 and index2 at click time, so later changes to them are passed
        // on.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClicked(v, MultiboxExtraElement.this.name2, MultiboxExtraElement.this.index2);
            }
        });

        update();
        return layout;

    }

    public void update() {
        // Before generateVisual runs, nameView is null and this does nothing.
        if (nameView != null) nameView.setText(this.name2);
    }

    /**
     * Empty here, so a click has no effect unless a subclass overrides it.
     */
    public void onClicked(View v,String name2, int index2) {

    }
}
