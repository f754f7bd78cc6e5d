/*
 * Keeps the user on this screen until all Configuration.requiredPermissions are granted, then
 * opens LoginActivity and finishes. Missing permissions are requested when the activity is
 * created. If any is denied, a dialog that cannot be dismissed offers to exit or to open the app's
 * system settings page. When the settings page returns, onActivityResult checks again and either
 * forwards or requests the permissions again. This loop repeats until every permission is granted
 * or the user exits.
 */
package raldavik.de.cotrislauncher;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;

public class PermissionActivity extends StandardActivity {

    private static final int REQUEST_APP_SETTINGS = 168;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        hideTitleBar();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.standard_activity_permission);

        setTitle(getString(R.string.permission_title));


        // The else-if is just the negation, so exactly one branch runs. Request code 0 is not
        // checked in onRequestPermissionsResult.
        if (hasPermissions(Configuration.requiredPermissions)) {
            Intent iTimeE = new Intent(PermissionActivity.this, LoginActivity.class);
            startActivity(iTimeE);
            finish();
        }else if (!hasPermissions(Configuration.requiredPermissions)) {
            requestPermissions(Configuration.requiredPermissions, 0);
        }
    }

    /**
     * NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and the
     * recents list. Its result code is not read, only the permission state afterwards.
     */
    public void startInstalledAppDetailsActivity() {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        startActivityForResult(i, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Called when the settings page returns; the user may have granted the permissions there.
        if (hasPermissions(Configuration.requiredPermissions)) {
            Intent iTimeE = new Intent(PermissionActivity.this, LoginActivity.class);
            startActivity(iTimeE);
            finish();
        }else if (!hasPermissions(Configuration.requiredPermissions)) {
            requestPermissions(Configuration.requiredPermissions, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result, such as an interrupted request, does nothing: no dialog appears and the
        // activity stays open.
        if (grantResults.length > 0) {
            boolean permissionDenied = false;
            for (int g : grantResults) {
                // A single denied permission is enough to show the dialog.
                if (g == PackageManager.PERMISSION_DENIED) permissionDenied = true;
            }

            // Permission denied or canceled
            if (permissionDenied) {

                final AlertDialog dlg = new AlertDialog.Builder(this, R.style.standardDialogStyle)
                        .setMessage(R.string.app_allow_permission).setTitle(R.string.app_allow_permission_title).setPositiveButton(R.string.exit_app_title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PermissionActivity.this.finish();
                            }
                        }).setNegativeButton(R.string.open_settings_title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                               PermissionActivity.this.startInstalledAppDetailsActivity();
                            }
                        }).create();
                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Back and outside touches cannot close the dialog, so the user must choose to
                // exit or to open settings.
                dlg.setCancelable(false);
                dlg.show();

                // Called after show(), once the dialog's views and buttons exist.
                styleDialog(this, dlg, false);
            }else {
                Intent iTimeE = new Intent(PermissionActivity.this, LoginActivity.class);
                startActivity(iTimeE);
                finish();
            }
        }
    }

}
