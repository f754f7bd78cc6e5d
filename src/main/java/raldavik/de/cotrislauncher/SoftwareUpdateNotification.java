/*
 * Dialog telling the user that a newer version exists, showing the installed and remote version
 * strings stored in Configuration. Download opens SoftwareUpdate and closes the dialog; Later only
 * closes it.
 */
package raldavik.de.cotrislauncher;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardDialog;

/**
 * This activity is shown as a dialogue over the current activity to indicate that a new version is
 * available online.
 */
public class SoftwareUpdateNotification extends StandardDialog {

        private TextView asunCurrentVersion;
        private TextView asunRemoteVersion;

        private Button asunDownload;
        private Button asunLater;

        @Override
        protected void onCreate(Bundle savedInstanceState) {

                super.onCreate(savedInstanceState);
                setContentView(R.layout.basic_activity_software_update_notification);

                asunCurrentVersion = (TextView)findViewById(R.id.asunCurrentVersion);
                asunRemoteVersion = (TextView)findViewById(R.id.asunRemoteVersion);

                asunDownload = (Button)findViewById(R.id.asunDownload);
                asunLater = (Button)findViewById(R.id.asunLater);

                asunCurrentVersion.setText(Configuration.getInstance().currentVersion);
                // Shows the values as Configuration holds them now; remoteVersion is written there
                // when a version check succeeds.
                asunRemoteVersion.setText(Configuration.getInstance().remoteVersion);


                // start the software update
                asunDownload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // Starts SoftwareUpdate without extras, so showUpdateButton stays
                                // false there and its info text shows instead of the update
                                // button.
                                startActivity(new Intent(SoftwareUpdateNotification.this, SoftwareUpdate.class));
                                finish();
                        }
                });

                // close the notification
                asunLater.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // Closes the dialog and changes no state.
                                finish();
                        }
                });

                this.setTitle(getString(R.string.new_version_available_title));

                adjustToScreen(20);
        }

}
