/*
 * Login screen that hides the account field and fills in the fixed Geiger account name, so only
 * the remaining fields are shown.
 */
package raldavik.de.cotrislauncher.plugins.geiger;

import android.os.Bundle;
import android.view.View;

import raldavik.de.cotrislauncher.LoginActivity;

public class GeigerLoginActivity extends LoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (loginAccount != null) {
            loginAccount.setVisibility(View.GONE);
            loginAccount.setText(GeigerConfiguration.PRESAVED_ACCOUNT_NAME);
        }
    }
}
