/*
 * Shows the escalation notice for the level stored in GeigerConfiguration. It returns RESULT_OK
 * when the read button is pressed, which makes the departure form send its data.
 */
package raldavik.de.cotrislauncher.plugins.geiger;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.StandardActivity;

public class GeigerEscalationActivity extends StandardActivity {

    public int escalationLevel = 0;

    private TextView aeEscalationTextView;
    private TextView aeEscalationExtraTextView;
    private Button aeReadButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.geiger_departure_activity_escalation);

        setTitle(getString(R.string.geiger_string_1));

        aeEscalationTextView = ((TextView) findViewById(R.id.aeEscalationTextView));
        aeReadButton = ((Button) findViewById(R.id.aeReadButton));
        aeEscalationExtraTextView = ((TextView) findViewById(R.id.aeEscalationExtraTextView));

        // Read from the shared configuration, which the departure form sets just before starting
        // this screen.
        escalationLevel = GeigerConfiguration.getInstance().escalationLevel;

        // Levels other than 0, 1 and 2 leave both texts as the layout defines them.
        if (escalationLevel == 0) {
            aeEscalationTextView.setText("1");
            aeEscalationExtraTextView.setText(R.string.geiger_string_2);
        } else if (escalationLevel == 1) {
            aeEscalationTextView.setText(R.string.geiger_string_3);
            aeEscalationExtraTextView.setText(R.string.geiger_string_4);
        } else if (escalationLevel == 2) {
            aeEscalationTextView.setText(R.string.geiger_string_5);
            aeEscalationExtraTextView.setText(R.string.geiger_string_6);
        }

        aeReadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // return ok
                setResult(RESULT_OK);
                // Closing any other way, for example with Back, returns no RESULT_OK, so the
                // departure form does not send.
                finish();
            }
        });
    }

}
