/*
 * Moshi-mapped driver record: JSON "id" fills number and "username" fills name. generateVisual
 * inflates a tappable list row that shows the name and reports taps to the given MainActivity.
 */
package raldavik.de.cotrislauncher.messenger.utils;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.messenger.MainActivity;
import raldavik.de.cotrislauncher.util.MoshiObject;

public class Driver extends MoshiObject
{
	@Json(name = "id")
	public String number;

	@Json(name = "username")
	public String name;

	public LinearLayout generateVisual(final MainActivity mainActivity)
	{
		final LinearLayout row = (LinearLayout)mainActivity.getLayoutInflater().inflate(R.layout.driver_list_driver_layout, null);

		row.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Passes this record rather than the row, so the activity receives both the number
				// and the name of the tapped driver.
				mainActivity.onSelect(Driver.this);
			}
		});

		TextView driverText = row.findViewById(R.id.dldlDriverText);

		driverText.setText(this.name);

		return row;
	}
}
