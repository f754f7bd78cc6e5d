/*
 * Base activity for messenger screens. At construction it fetches the "messenger" part from the
 * shared Configuration and casts it to MessengerConfiguration; onCreate sets the messenger title.
 */
package raldavik.de.cotrislauncher.messenger.utils;

import android.os.Bundle;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;

public class MessengerStandardActivity extends StandardActivity
{
	public MessengerConfiguration config;

	public MessengerStandardActivity()
	{
		config = (MessengerConfiguration)Configuration.getInstance().getConfig("messenger");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.app_messenger_title));
	}
}
