/*
 * Runs the screen shown after a trial ends, where the user can open one of three panels: request a
 * callback, view contact details, or redeem a voucher code. enableContainer shows exactly one of
 * four containers and records it in state, and onBackPressed uses state to return from a panel to
 * the menu. A voucher that the server accepts sets sconfig.preLogin and, after a 2 s delay, opens
 * LoginActivity. A callback request goes to LoginActivity after the same delay whether or not it
 * succeeded.
 */
package raldavik.de.cotrislauncher;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.splunk.mint.Mint;

import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import org.json.JSONException;
import org.json.JSONObject;

public class TrialEndedActivity extends StandardActivity implements View.OnClickListener
{
    private Button ateGetContacted;
    private Button ateContact;
    private Button ateCode;
    private LinearLayout ateCodeLayout;
    private EditText ateCodeBox;
    private Button ateCheckCode;
    private LinearLayout ateContactLayout;
    private LinearLayout ateGetContactedLayout;
    private CheckBox ateAcceptDataCheckbox;
    private Button ateAcceptDataButton;
    /**
     * Menu container shown for state 0; the other three layouts belong to states 1, 2 and 3.
     */
    private LinearLayout ateMenu1;
    private RadioButton ateWithEmail;
    private RadioButton ateWithPhone;

    /**
     * 0 means the menu is showing and 1 to 3 mean a panel is showing. Only enableContainer writes
     * it, and onBackPressed reads it; it starts at 0 as an int default.
     */
    public int state;

    /**
     * Created during activity construction, so it is bound to the main looper and finishRunnable
     * runs on the UI thread even when it is posted from a network callback.
     */
    private Handler handler = new Handler();

    /**
     * Posted with a 2000 ms delay after a voucher is accepted or a callback is requested, so the
     * message stays on screen before the switch to login.
     */
    private Runnable finishRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Drops any other queued posts of this runnable, so LoginActivity is started only once
            // even if the runnable was posted twice.
            handler.removeCallbacks(finishRunnable);

            startActivity(new Intent(TrialEndedActivity.this, LoginActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trial_ended);
        setTitle(getString(R.string.trial_ended_title));

        // These action bar buttons come from StandardActivity and have no use on this screen.
        actionBarTestButton.setVisibility(View.GONE);
        actionBarMenuButton.setVisibility(View.GONE);

        // Must follow setContentView, because findViewById only searches the layout that is
        // already set.
        findViews();
    }

    private void findViews()
    {
        ateGetContacted = (Button)findViewById(R.id.ateGetContacted);
        ateContact = (Button)findViewById(R.id.ateContact);
        ateCode = (Button)findViewById(R.id.ateCode);
        ateCodeLayout = (LinearLayout)findViewById(R.id.ateCodeLayout);
        ateCodeBox = (EditText)findViewById(R.id.ateCodeBox);
        ateCheckCode = (Button)findViewById(R.id.ateCheckCode);
        ateContactLayout = (LinearLayout)findViewById(R.id.ateContactLayout);
        ateGetContactedLayout = (LinearLayout)findViewById(R.id.ateGetContactedLayout);
        ateAcceptDataCheckbox = (CheckBox)findViewById(R.id.ateAcceptDataCheckbox);
        ateAcceptDataButton = (Button)findViewById(R.id.ateAcceptDataButton);
        ateMenu1 = (LinearLayout)findViewById(R.id.ateMenu1);
        ateWithEmail = (RadioButton)findViewById(R.id.ateWithMail);
        ateWithPhone = (RadioButton)findViewById(R.id.ateWithPhone);

        // Only the buttons get listeners; the e-mail radio button is read when the request is
        // sent.
        ateGetContacted.setOnClickListener(this);
        ateContact.setOnClickListener(this);
        ateCode.setOnClickListener(this);
        ateCheckCode.setOnClickListener(this);
        ateAcceptDataButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View v)
    {
        // Clicks are told apart by comparing references with the stored views.
        if(v == ateGetContacted) {
            enableContainer(1);
        } else if(v == ateContact) {
            enableContainer(2);
        } else if(v == ateCode) {
            enableContainer(3);
        } else if(v == ateCheckCode) {
            // The overlay is shown before the empty check, so each branch must hide it: the empty
            // branch hides it at once, and the request branch hides it in its callback.
            toggleLoadingOverlay(true);

            // Only the exact empty string is rejected; a code made of spaces is still sent.
            if(!ateCodeBox.getText().toString().equals(""))
            {
                networkApi.execute("send-voucher", true, new String[]{"voucher=" + ateCodeBox.getText().toString()}, false, false, null, null, new NetworkOperation.OperationResultListener()
                {
                    @Override
                    public void operationExecuted(NetworkOperation operation, boolean success, JSONObject resultObject)
                    {
                        toggleLoadingOverlay(false);

                        // When success is false the overlay is hidden and no message is shown.
                        if(success)
                        {
                            try
                            {
                                // Only a result of 1 counts as accepted; any other number, such as
                                // 0, shows code_failed. If the "result" key is missing, a
                                // JSONException is thrown and logged, and the user sees no
                                // message.
                                if(resultObject.getInt("result") == 1)
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showMessage(TrialEndedActivity.this, getResources().getString(R.string.code_accepted));
                                            // Set before the delayed switch, so the flag is
                                            // already in place when LoginActivity starts.
                                            sconfig.preLogin = true;
                                            handler.postDelayed(finishRunnable, 2000);
                                        }
                                    });
                                }
                                else
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showMessage(TrialEndedActivity.this, getResources().getString(R.string.code_failed), R.drawable.ic_attention);
                                        }
                                    });
                                }
                            }
                            catch (JSONException e)
                            {
                                Mint.logException(e);
                            }
                        }
                    }
                });
            }
            else
            {
                toggleLoadingOverlay(false);
                // Here "this" is the activity itself, because this branch runs directly in onClick
                // and not inside an anonymous listener.
                showMessage(this, getResources().getString(R.string.enter_code_title), R.drawable.ic_attention);
            }
        }
        else if(v == ateAcceptDataButton)
        {
            toggleLoadingOverlay(true);

            // The contact type is "1" when the e-mail option is checked, and "0" otherwise, which
            // covers both phone and no choice made.
            networkApi.execute("contact", true, new String[]{"contact_type=" + (ateWithEmail.isChecked() ? "1" : "0")}, false, false, null, null, new NetworkOperation.OperationResultListener()
            {
                @Override
                public void operationExecuted(NetworkOperation operation, boolean success, JSONObject resultObject)
                {
                    toggleLoadingOverlay(false);

                    if(success)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showMessage(TrialEndedActivity.this, getResources().getString(R.string.contact_success), R.drawable.ic_success);
                            }
                        });
                    }

                    // This runs outside the success check, so a failed request also leads to login
                    // after 2 s, just without the success message.
                    handler.postDelayed(finishRunnable, 2000);
                }
            });
        }
    }

    /**
     * For i from 0 to 3, exactly one container is visible. Any other value hides all four but is
     * still stored in state.
     */
    public void enableContainer(int i)
    {
        state = i;

        ateMenu1.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
        ateGetContactedLayout.setVisibility(i == 1 ? View.VISIBLE : View.GONE);
        ateContactLayout.setVisibility(i == 2 ? View.VISIBLE : View.GONE);
        ateCodeLayout.setVisibility(i == 3 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed()
    {
        // A panel is open, so back returns to the menu and the activity stays open.
        if(state > 0)
        {
            enableContainer(0);
        }
        else
        {
            super.onBackPressed();
        }
    }
}
