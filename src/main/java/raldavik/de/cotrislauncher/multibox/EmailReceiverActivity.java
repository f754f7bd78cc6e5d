/*
 * Dialog for editing the multibox e-mail receiver list. It loads stored receivers into the
 * configuration's shared list, shows one row per receiver, and lets the user add blank entries or
 * remove rows. Each change rebuilds every row from that list. The done button saves the list and
 * finishes with RESULT_OK.
 */
package raldavik.de.cotrislauncher.multibox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.multibox.util.EmailReceiver;
import raldavik.de.cotrislauncher.multibox.util.MultiboxConfiguration;
import raldavik.de.cotrislauncher.multibox.util.VisualEmailReceiver;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardDialog;
import raldavik.de.cotrislauncher.util.Theme;

import java.util.ArrayList;
import java.util.List;

public class EmailReceiverActivity extends StandardDialog
{
	public Button sendButton;
	public Button addButton;
	public LinearLayout itemTable;
	public MultiboxConfiguration config;

	public List<VisualEmailReceiver> visualEmailReceivers = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.multibox_activity_email_receiver);

		this.sendButton = (Button)findViewById(R.id.ceSendButton);
		this.addButton = (Button)findViewById(R.id.ceNewButton);
		this.itemTable = (LinearLayout)findViewById(R.id.ceReceiverItems);

		this.config = (MultiboxConfiguration)Configuration.getInstance().getConfig("multibox");

		// This is the same list object as config.emailReceivers, so the add listener and
		// UpdateVisualLists read and change the same data.
		final List<EmailReceiver> receivers = config.emailReceivers;

		// Gespeicherte EmailReceiver in die Liste laden.
		MultiboxConfiguration.loadEmailReceivers(getApplicationContext(), receivers);

		// Runs after loading so the first rows show the stored receivers.
		UpdateVisualLists();

		this.addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				EmailReceiver newReceiver = new EmailReceiver();
				// A new receiver starts with an empty address for the user to fill in on its row.
				newReceiver.email = "";
				receivers.add(newReceiver);

				UpdateVisualLists();
			}
		});

		this.sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Saves whatever the list holds at that moment, including entries still left
				// blank.
				MultiboxConfiguration.saveEmailReceivers(getApplicationContext(), receivers);

				Intent myIntent = getIntent();
				// Hands the starting intent back unchanged as the result data.
				setResult(Activity.RESULT_OK, myIntent);
				finish();
			}
		});

		this.sendButton.setCompoundDrawables(Theme.getThemedColoredDrawable(EmailReceiverActivity.this, R.drawable.ic_done), null, null, null);
		this.addButton.setCompoundDrawables(Theme.getThemedColoredDrawable(EmailReceiverActivity.this, R.drawable.ic_email), null, null, null);

		hideSoftKeyboard();
	}

	public void UpdateVisualLists()
	{
		// Views are cleared first because every entry gets a fresh row, and keeping the old views
		// would duplicate them.
		this.itemTable.removeAllViews();

		this.visualEmailReceivers.clear();

		for (EmailReceiver receiver : this.config.emailReceivers)
		{
			VisualEmailReceiver newVisual = new  VisualEmailReceiver(this, receiver)
			{
				@Override
				public void onClick(VisualEmailReceiver visual)
				{
					// Removes by the row's receiver object and then rebuilds, so only that entry's
					// row disappears.
					EmailReceiverActivity.this.config.emailReceivers.remove(visual.myEmailReceiver);

					UpdateVisualLists();
				}
			};

			newVisual.generateVisualRow(this, this.itemTable);
		}
	}

	@Override
	public void hideSoftKeyboard()
	{
		// ALWAYS_HIDDEN keeps the soft keyboard closed whenever the window gains focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
}
