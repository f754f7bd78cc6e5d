/*
 * Dialog-style screen for requesting a password reset by email. On tap, the typed address is
 * checked locally, wrapped in a ResetPasswordPacket and sent as JSON to the "reset-password"
 * network operation while a loading overlay is shown. The listener hides the overlay and reports
 * the outcome on the UI thread. A result of 1 confirms the instructions were sent, marks the
 * configuration as registered and closes the screen. Any other value reports that no account
 * matched and keeps the screen open, while a failed request shows an error and closes it.
 */
package raldavik.de.cotrislauncher;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import raldavik.de.cotrislauncher.util.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends raldavik.de.cotrislauncher.util.StandardDialog {
    private TextView fpTitle;
    private EditText fpEmail;
    private Button fpSendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);

        this.fpTitle = findViewById(R.id.fpTitle);
        this.fpEmail = findViewById(R.id.fpEmail);
        this.fpSendButton = findViewById(R.id.fpSendButton);

        hideSoftKeyboard();

        this.fpSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isValidEmail(fpEmail.getText().toString())) {
                    showMessage(ForgotPasswordActivity.this, getString(R.string.enter_valid_email), R.drawable.ic_attention);
                    return;
                }

                raldavik.de.cotrislauncher.util.network.model.ResetPasswordPacket rpPacket = new raldavik.de.cotrislauncher.util.network.model.ResetPasswordPacket();
                rpPacket.emailAddress = fpEmail.getText().toString();

                toggleLoadingOverlay(true);
                // The packet travels as a single "data=" parameter. Every UI update in the
                // listener is posted with runOnUiThread.
                ForgotPasswordActivity.this.config.networkApi.execute("reset-password", true, new String[]{"data=" + rpPacket.toJson(raldavik.de.cotrislauncher.util.network.model.ResetPasswordPacket.class)}, true, false, "", "",
                        new raldavik.de.cotrislauncher.util.network.NetworkOperation.OperationResultListener() {
                            @Override
                            public void operationExecuted(raldavik.de.cotrislauncher.util.network.NetworkOperation call,
                                                          boolean success, JSONObject result) {
                                // Runs before the success check, so the overlay is removed on
                                // every outcome.
                                toggleLoadingOverlay(false);

                                if (success) {
                                    try {
                                        // The integer "result" field picks the branch: 1 means the
                                        // address was found, and any other value means it was not.
                                        int securityDataAvailable = result.getInt("result");

                                        if (securityDataAvailable == 1) { // email was found
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showMessage(ForgotPasswordActivity.this, getString(R.string.email_instruction_sent));
                                                    // Later screens read this flag; IntroActivity, for
                                                    // example, adds the email tutorial slide only when
                                                    // it is true.
                                                    Configuration.getInstance().isRegistered = true;
                                                    finish();
                                                }
                                            });
                                        } else { // no account with this email
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showMessage(ForgotPasswordActivity.this, getString(R.string.no_email_found), R.drawable.ic_attention);
                                                }
                                            });
                                        }
                                    } catch (JSONException e) {
                                    }
                                } else { // error occured
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showMessage(ForgotPasswordActivity.this, getString(R.string.error_occured_try_again), R.drawable.ic_attention);
                                            // A failed request closes the screen, whereas the
                                            // not-found case leaves it open for another try.
                                            finish();
                                        }
                                    });
                                }
                            }
                        });
            }
        });
    }

    /**
     * TextUtils.isEmpty handles null and "" before the regex runs; otherwise the whole sequence
     * must match Android's EMAIL_ADDRESS pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

}
