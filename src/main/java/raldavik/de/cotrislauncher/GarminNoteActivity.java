package raldavik.de.cotrislauncher;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import raldavik.de.cotrislauncher.util.StandardActivity;

public class GarminNoteActivity extends StandardActivity {
    TextView title, text, decline, accept;
    FrameLayout acceptFl, declineFl;
    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hideTitleBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_garmin_note);
        findViews();
    }

    /**
     * Sets every label from resources and wires the decline and accept choices.
     */
    private void findViews() {
        title = findViewById(R.id.garmin_note_title);
        title.setText(getResources().getString(R.string.garmin_loaction_title));
        text = findViewById(R.id.garmin_note_text);
        text.setText(getResources().getString(R.string.garmin_location_text));
        decline = findViewById(R.id.garmin_note_decline_text);
        decline.setText(getResources().getString(R.string.garmin_cancel));
        accept = findViewById(R.id.garmin_note_accept_text);
        accept.setText(getResources().getString(R.string.garmin_accept));
        declineFl = findViewById(R.id.garmin_note_decline);
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining closes this activity and every activity below it in the task.
                finishAffinity();
            }
        });
        acceptFl = findViewById(R.id.garmin_note_accept);
        // Accepting moves on to PermissionActivity without finishing, so this note stays on the
        // back stack.
        acceptFl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), PermissionActivity.class));
            }
        });
        imageView = findViewById(R.id.garmin_note_image);

    }
}
