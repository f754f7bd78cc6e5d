/*
 * Holds one reported damage (name, note and plate) and can build a row view that shows it.
 * generateVisual inflates the layout, keeps its text views in transient fields and calls update.
 * Later calls to update push changed damage and note text into those same views.
 */
package raldavik.de.cotrislauncher.departure.util.model;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import raldavik.de.cotrislauncher.R;

public class DepartureDamage {

    /**
     * Transient, so these view references stay out of the serialized form; they stay null until
     * generateVisual runs.
     */
    transient public TextView nameView;
    transient public TextView commentView;
    transient public ImageView vdIconView;

    public String damage;
    public String note;
    public String plate;

    public DepartureDamage() {
    }

    public DepartureDamage(String name, String comment, String plate) {
        this.damage = name;
        this.note = comment;
        this.plate = plate;
    }

    public LinearLayout generateVisual(AppCompatActivity parentActivity) {
        LinearLayout visualDamage =
                (LinearLayout) parentActivity.getLayoutInflater().inflate(R.layout.departure_visual_damage, null);
        nameView = visualDamage.findViewById(R.id.vdNameView);
        commentView = visualDamage.findViewById(R.id.vdCommentView);
        vdIconView = visualDamage.findViewById(R.id.vdIconView);
        vdIconView.setImageResource(R.drawable.ic_report_problem);
        update();
        return visualDamage;
    }

    /**
     * Before generateVisual has run the views are null, so update does nothing.
     */
    public void update() {
        if (nameView != null) {
            nameView.setText(damage);
        }
        if (commentView != null) {
            commentView.setText(note);
        }
    }

}
