/*
 * Checks the server for a newer app version, shows the result and, on request, downloads the
 * package and hands it to the system installer. onCreate binds the views, reads the show_update
 * extra and calls sendRequest, which fetches version.txt and compares its text with the installed
 * version. runUpdate starts an UpdateOperation that reports back through the two onResult
 * overloads: progress values move the progress bar, and the final result either launches the
 * installer for the saved file or shows a failure title. Leaving while an update is known to be
 * available first asks whether to update. View changes from callbacks are posted with
 * runOnUiThread.
 */
package raldavik.de.cotrislauncher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;
import raldavik.de.cotrislauncher.util.network.GetVersionRequest;
import raldavik.de.cotrislauncher.util.network.UpdateOperation;

import java.io.File;
import java.io.IOException;

public class SoftwareUpdate extends StandardActivity implements UpdateOperation.UpdateAppProgress, UpdateOperation.UpdateAppResult {

        /**
         * Log tag for errors written through Util.writeLog.
         */
        private static final String TAG = "SoftwareUpdate";

        public TextView currentVersionTextView;
        public TextView remoteVersionTextView;
        public TextView patchLogTextView;
        public TextView infoTextView;
        public Button executeUpdateButton;
        public ProgressBar progressBar;
        public TextView titleTextView;
        public ScrollView updateContainer;
        /**
         * Filled from the "show_update" extra; stays false when the intent has no extras, which
         * hides the update button and shows the info text instead.
         */
        public boolean showUpdateButton;
        public boolean autoClose;
        public ProgressBar getVersionProgressBar;

        @Override
        public void onBackPressed() {

                // isUpToDate becomes true in this class only when sendRequest finds matching
                // versions; while it is false, back opens the update dialog instead of leaving.
                if(!sconfig.isUpToDate) {
                        showMsgDlgUpToDate();
                } else {

                        Intent intent;

                        // Otherwise return to the main screen when logged in, or to the login
                        // screen.
                        if(sconfig.isLogged)
                                intent = new Intent(this, MainActivity.class);
                        else
                                intent = new Intent(this, LoginActivity.class);

                        startActivity(intent);
                        finish();
                }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.standard_activity_software_update);

                this.setTitle("Software Update");

                // get passed params
                getExtras();

                // Replaces the process-wide VM policy with one built without any checks, so VM
                // policy violations are no longer detected from here on.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

                // setup views
                currentVersionTextView = (TextView)findViewById(R.id.softwareCurrentVersionTextView);
                remoteVersionTextView = (TextView)findViewById(R.id.softwareRemoteVersionTextView);
                infoTextView = (TextView)findViewById(R.id.infoTextView);
                patchLogTextView = (TextView)findViewById(R.id.softwareChangeLogTextView);
                executeUpdateButton = (Button) findViewById(R.id.softwareExecuteUpdate);
                progressBar = (ProgressBar) findViewById(R.id.softwareProgressBar);
                titleTextView = (TextView)findViewById(R.id.softwareTitle);
                updateContainer = (ScrollView) findViewById(R.id.softwareUpdateScrollContainer);
                getVersionProgressBar = (ProgressBar) findViewById(R.id.softwareVersionProgressBar);


                // Starts with the update section hidden; sendRequest shows it once a differing
                // remote version is known.
                hideSoftwareUpdate();
                patchLogTextView.setText(R.string.choose_when_title);

                hideMenuId(R.id.mainMenuSoftwareUpdateTextView);

                // The download bar stays invisible until runUpdate starts.
                progressBar.setVisibility(View.INVISIBLE);
                executeUpdateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                runUpdate();
                        }
                });

                // The version check starts as soon as the screen is created.
                sendRequest();
        }

        @Override
        public void onResult(final boolean success, final String path) {
                runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                                updateContainer.setVisibility(View.GONE);
                                if(success) {
                                        titleTextView.setText(R.string.download_version_title);

                                        try {
                                                // Sets owner read/write and read for everyone else
                                                // so the installer process can read the file; a
                                                // failure is only logged and the install attempt
                                                // goes on.
                                                Runtime.getRuntime().exec("chmod 644 " + path);
                                        } catch (IOException e) {
                                                raldavik.de.cotrislauncher.util.Util.writeLog(raldavik.de.cotrislauncher.util.Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                                        }

                                        Intent intent = new Intent();
                                        intent.setAction(android.content.Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(path));

                                        Context context = getApplication().getApplicationContext();

                                        String fAuthority = context.getApplicationContext().getPackageName() + ".fileprovider";

                                        File in = new File(path);
                                        // The authority is the package name plus ".fileprovider";
                                        // it must match a FileProvider declared for the app whose
                                        // paths cover the save folder, or getUriForFile throws.
                                        Uri contentUri = FileProvider.getUriForFile(
                                                context,
                                                fAuthority, in);

                                        // Lets the installer read the content link passed with
                                        // this intent.
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        // The installer reads content links from Android 7; before that it takes only file links.
                                        intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? contentUri : Uri.fromFile(in), "application/vnd.android.package-archive");

                                        // Hands the package to the installer; this screen stays
                                        // open behind it.
                                        SoftwareUpdate.this.startActivity(intent);
                                } else {
                                        // On failure only the title changes; the update container
                                        // is already hidden, so the button does not come back.
                                        titleTextView.setText(R.string.update_failed);
                                }
                        }
                });
        }

        @Override
        public void onResult(final int progress) {
                runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                progressBar.setProgress(progress);
                        }
                });
        }

        private void getExtras() {
                Bundle extras = getIntent().getExtras();

                if(extras != null) {
                        showUpdateButton = extras.getBoolean("show_update");
                }
        }

        /**
         * Asks whether to run the update: accepting starts runUpdate here, declining leaves for
         * the main or login screen, and both paths dismiss the dialog.
         */
        private void showMsgDlgUpToDate() {
                final MaterialDialog dialog;
                String title = getString(R.string.new_version_available_title);
                String message = getString(R.string.new_version_available);

                dialog = new MaterialDialog(this, title, message);
                dialog.setAccept(R.string.run_update);
                dialog.setDialogInterface(new MaterialDialogInterface() {
                        @Override
                        public void onChoiceMade(boolean accepted) {

                                if(accepted) {
                                        runUpdate();
                                } else {
                                        Class<?> cls;

                                        if(sconfig.isLogged)
                                                cls = MainActivity.class;
                                        else
                                                cls = LoginActivity.class;

                                        startActivity(new Intent(SoftwareUpdate.this, cls));
                                        SoftwareUpdate.this.finish();
                                }
                                dialog.dismiss();
                        }
                });

                dialog.show();
        }

        /**
         * Hides the button at once so the download cannot be started a second time from it.
         */
        private void runUpdate() {
                progressBar.setVisibility(View.VISIBLE);
                executeUpdateButton.setVisibility(View.GONE);

                UpdateOperation updateOperation = new UpdateOperation();
                updateOperation.progressListener = this;
                updateOperation.resultListener = this;

                // Saves into a RALDAVIK folder inside the public Documents directory; the path
                // ends with a slash.
                updateOperation.savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                        + "/RALDAVIK/";

                // The package address is the same base as the version check plus the configured
                // remote path.
                String url = Configuration.getInstance().updateUrl + Configuration.getInstance().remoteVersionPath;
                updateOperation.execute(url);
        }

        @Override
        protected void doHomeButtonClick() {
                // The toolbar home button behaves like back, including the update prompt.
                onBackPressed();
        }

        /**
         * Fetches version.txt and updates the screen from the result; a RuntimeException while
         * starting the request is only logged, and the screen keeps its initial state with the
         * version spinner showing.
         */
        private void sendRequest() {
                try {
                        GetVersionRequest getVersionRequest = new GetVersionRequest();
                        getVersionRequest.resultListener = new GetVersionRequest.GetVersionResult() {
                                @Override
                                public void onResult(boolean success, String version) {
                                        runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                        // The version spinner is hidden for both outcomes.
                                                        getVersionProgressBar.setVisibility(View.GONE);
                                                }
                                        });

                                        if(success) {
                                                // Stored in the shared Configuration, where
                                                // SoftwareUpdateNotification also reads it.
                                                Configuration.getInstance().remoteVersion = version;

                                                runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {

                                                                currentVersionTextView.setText(Configuration.getInstance().currentVersion);

                                                                // Exact text comparison of the shown current version
                                                                // with the remote one: "1.2" against "1.2" counts as
                                                                // up to date, while "1.2" against "1.2.0" counts as
                                                                // a new version.
                                                                if(currentVersionTextView.
                                                                        getText().toString().
                                                                        equals(Configuration.getInstance().remoteVersion)) {
                                                                        updateContainer.setVisibility(View.GONE);
                                                                        titleTextView.setText(getResources().getString(R.string.up_to_date_title) + " (" + Configuration.getInstance().currentVersion + ")");

                                                                        // Lets onBackPressed leave without the update
                                                                        // prompt.
                                                                        sconfig.isUpToDate = true;
                                                                } else {
                                                                        titleTextView.setText(R.string.new_version_title);
                                                                        remoteVersionTextView.setText(Configuration.getInstance().remoteVersion);


                                                                        // With show_update the user can start the download
                                                                        // here; otherwise only the info text is shown.
                                                                        if(showUpdateButton) {
                                                                                executeUpdateButton.setVisibility(View.VISIBLE);
                                                                                infoTextView.setVisibility(View.INVISIBLE);

                                                                        }else {
                                                                                executeUpdateButton.setVisibility(View.INVISIBLE);
                                                                                infoTextView.setVisibility(View.VISIBLE);
                                                                        }

                                                                        updateContainer.setVisibility(View.VISIBLE);
                                                                }
                                                        }
                                                });
                                        } else {

                                                runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                                // Without a version the screen offers no update; the
                                                                // inherited no-connectivity dialog is shown instead.
                                                                showNoConnectivityDialog(SoftwareUpdate.this);
                                                        }
                                                });
                                        }
                                }
                        };

                        // The version file address is updateUrl with "version.txt" appended
                        // directly.
                        getVersionRequest.execute(Configuration.getInstance().updateUrl + "version.txt");
                } catch (RuntimeException e) {
                        Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                }

        }
}
