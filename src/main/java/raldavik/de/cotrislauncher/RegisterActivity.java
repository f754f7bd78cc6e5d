/*
 * Collects registration details, checks them locally in a fixed order and sends them as JSON to
 * the "register" network operation. Only the first failing check is reported, with a message and,
 * where it applies, a highlighted field. After a success code from the server, the account,
 * username, password and returned permissions are saved in the shared configuration and the user
 * is sent to LoginActivity. Codes 2 and 3 flag the account or email field. UI changes in the
 * network callback, apart from hiding the overlay, are posted through runOnUiThread.
 */
package raldavik.de.cotrislauncher;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.network.model.RegisterPacket;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends StandardActivity{
	
	
	private LinearLayout loginMainContainer;
	private ImageView registerImage;
	private ImageView registerFeatureImage;
	private TextView registerFeatureHeader;
	private TextView registerFeature1;
	private TextView registerFeature2;
	private EditText registerContact;
	private EditText registerEmail;
	private EditText registerCompany;
	private EditText registerPhone;
	private EditText registerAccount;
	private EditText registerUsername;
	private EditText registerPassword;
	private CheckBox registerRules;
	private TextView registerRules2;
	private TextView registerRulesText;
	private Button registerStart;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basic_activity_register);
		findViews();
		
		this.setTitle(getString(R.string.register_title));
		hideMenuContainer();
		setBackAction(new Intent(this,LoginActivity.class));
		hideSoftKeyboard();
		
		// Tapping the terms text flips the checkbox, so the label works as part of the box.
		registerRulesText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				registerRules.setChecked(!registerRules.isChecked());
			}
		});
		
		
		// The default typeface is set and a PasswordTransformationMethod masks the characters
		// entered.
		registerPassword.setTypeface(Typeface.DEFAULT);
		registerPassword.setTransformationMethod(new PasswordTransformationMethod());
		
		
		registerStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterPacket packet =  new RegisterPacket();
				packet.company = registerCompany.getText().toString();
				packet.email = registerEmail.getText().toString();
				packet.email = packet.email.replace(" ", "");
				packet.contactPerson = registerContact.getText().toString();
				packet.phoneNumber = registerPhone.getText().toString();
				packet.password = registerPassword.getText().toString();
				packet.username = registerUsername.getText().toString();
				packet.account=registerAccount.getText().toString();
				
				
				// Clears old highlights on the four fields this handler can flag, so only the
				// current failure is marked.
				markError(registerAccount, false);
				markError(registerUsername, false);
				markError(registerPassword, false);
				markError(registerEmail, false);
				
				// The rules for validate() are in RegisterPacket. A failure here shows a general
				// message and marks no field.
				if(!packet.validate()){
					showMessage(RegisterActivity.this,getString(R.string.please_fill_all_fields_title), R.drawable.ic_attention);
					return;
				}
				
				if (!registerRules.isChecked()) {
					showMessage(RegisterActivity.this,getString(R.string.please_accept_terms_title));
					return;
				}
				// Each of password, username and account needs at least five characters: "abcd"
				// fails and "abcde" passes.
				if (packet.password.length() < 5) {
					showMessage(RegisterActivity.this,getString(R.string.password_min_five_chars), R.drawable.ic_attention);
					markError(registerPassword, true);
					return;
				}
				
				if (packet.username.length() < 5) {
					showMessage(RegisterActivity.this,getString(R.string.username_min_five_chars), R.drawable.ic_attention);
					markError(registerUsername, true);
					return;
				}
				
				if (packet.account.length() < 5) {
					showMessage(RegisterActivity.this,getString(R.string.account_min_five_chars), R.drawable.ic_attention);
					markError(registerAccount, true);
					return;
				}
				
				// The username is lowercased before the check, so an uppercase Ä, Ö or Ü is
				// compared against the lowercase entries in the list.
				if(Util.containsCharOfString(packet.username.toLowerCase(),"äöü;:_,.-\'*#+ß?%&/()&%$§<>|}{[]@")){
					showMessage(RegisterActivity.this,getString(R.string.username_no_special_chars), R.drawable.ic_attention);
					markError(registerUsername, true);
					return;
				}
				
				if(Util.containsCharOfString(packet.account.toLowerCase(),"äöü;:_,.-\'*#+ß?%&/()&%$§<>|}{[]@")){
					showMessage(RegisterActivity.this,getString(R.string.account_no_special_chars), R.drawable.ic_attention);
					markError(registerAccount, true);
					return;
				}
				
				if (!isValidEmail(packet.email)) {
					showMessage(RegisterActivity.this,getString(R.string.enter_valid_email), R.drawable.ic_attention);
					markError(registerEmail, true);
					return;
				}
				// The overlay stays up until the callback runs, on both success and failure.
				toggleLoadingOverlay(true);
				// The whole packet goes as one "data=" parameter holding its JSON form.
				networkApi.execute("register", true, new String[] { "data="+packet.toJson(RegisterPacket.class)}, true, false, "", "", new NetworkOperation.OperationResultListener() {
					@Override
					public void operationExecuted(NetworkOperation opt, boolean succs, JSONObject data) {
						toggleLoadingOverlay(false);
						if (succs){
							try {
								// A missing "result" key throws JSONException and leads to the
								// retry message. Any value other than 1, 2 or 3 shows nothing, but
								// the overlay is still hidden.
								int result = data.getInt("result");
								if (result == 1) {
									// Credentials are read again from the views, not from the
									// packet, and the email is not stored.
									// sharedConfiguration.save() runs before the UI moves to the
									// login screen.
									sconfig.firstTime=true;
									String perms = data.getString("permissions");
									sconfig.sharedConfiguration.accountPermissionString = perms;
									sconfig.sharedConfiguration.accountAccount = registerAccount.getText().toString();
									sconfig.sharedConfiguration.accountUsername = registerUsername.getText().toString();
									sconfig.sharedConfiguration.accountPassword = registerPassword.getText().toString();
									sconfig.preLogin = true;
									sconfig.loginUser = registerUsername.getText().toString();
									sconfig.sharedConfiguration.save();
									runOnUiThread(new Runnable() {
										public void run() {
											showMessage(RegisterActivity.this,getString(R.string.account_created));
											Configuration.getInstance().isRegistered = true;
											Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
											startActivity(intent);
											finish();
										}
									});
									
								}else if(result == 2) {
									runOnUiThread(new Runnable() {
										public void run() {
											showMessage(RegisterActivity.this,getString(R.string.username_in_use_title), R.drawable.ic_attention);
											markError(registerAccount, true);
										}
									});
								}else if(result == 3) {
									runOnUiThread(new Runnable() {
										public void run() {
											markError(registerEmail, true);
											showMessage(RegisterActivity.this,getString(R.string.email_not_valid_to_send), R.drawable.ic_attention);
										}
									});

								}
							} catch (JSONException e) {
								runOnUiThread(new Runnable() {
									public void run() {
										showMessage(RegisterActivity.this,getString(R.string.register_error_try_again), R.drawable.ic_attention);
									}
								});
							}
						}else{
							runOnUiThread(new Runnable() {
								public void run() {
									showMessage(RegisterActivity.this,getString(R.string.register_error_try_again), R.drawable.ic_attention);
									
								}
							});
						}
						
					}

				});

			}
		});


		// Opens BrowserActivity, passing the privacy policy URL and title as "url" and "title"
		// extras.
		registerRules2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterActivity.this,BrowserActivity.class);
				intent.putExtra("url", getResources().getString(R.string.privacy_policy_url));
				intent.putExtra("title", getResources().getString(R.string.privacy_policy_title));
				startActivity(intent);
			}
		});
	}
	
	
	
	/**
	 * false restores the normal textbox background and true sets the error one. Padding is applied
	 * again afterwards, because setBackgroundResource replaces the view's padding with the
	 * drawable's padding.
	 */
	private void markError(TextView view,boolean value){
		if(!value){
			view.setBackgroundResource(R.drawable.main_textbox1);
		}
		else{
			view.setBackgroundResource(R.drawable.main_textbox2);
		}
		
		int dim=(int)getResources().getDimension(R.dimen.dimen_textbox);
		view.setPadding(dim, dim, dim, dim);
	}
	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	};

	
	
	
	public final static boolean isValidEmail(CharSequence target) {
		
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	@SuppressWarnings("deprecation")
	private void findViews(){
		loginMainContainer = (LinearLayout) findViewById(R.id.loginMainContainer);
		registerImage = (ImageView) findViewById(R.id.registerImage);
		registerFeatureImage = (ImageView) findViewById(R.id.registerFeatureImage);
		registerFeatureHeader = (TextView) findViewById(R.id.registerFeatureHeader);
		registerFeature1 = (TextView) findViewById(R.id.registerFeature1);
		registerFeature2 = (TextView) findViewById(R.id.registerFeature2);
		registerContact = (EditText) findViewById(R.id.registerContact);
		registerEmail = (EditText) findViewById(R.id.registerEmail);
		registerCompany = (EditText) findViewById(R.id.registerCompany);
		registerPhone = (EditText) findViewById(R.id.registerPhone);
		registerAccount = (EditText) findViewById(R.id.registerAccount);
		registerUsername = (EditText) findViewById(R.id.registerUsername);
		registerPassword = (EditText) findViewById(R.id.registerPassword);
		// Field names and view IDs cross here. registerRules2 is the view with ID registerRules1,
		// and registerRulesText is the view with ID registerRules.
		registerRules2 = (TextView) findViewById(R.id.registerRules1);
		registerStart = (Button) findViewById(R.id.registerStart);
		registerRules = (CheckBox) findViewById(R.id.registerAcceptBox);
		registerRulesText=(TextView) findViewById(R.id.registerRules);
	}

}
