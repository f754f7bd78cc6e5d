/*
 * Read-only dialog listing each stored damage whose plate matches the departure configuration's
 * current plate, with each entry drawn by the damage itself; the button only closes the dialog.
 */
package raldavik.de.cotrislauncher.departure;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.departure.util.DepartureControlConfiguration;
import raldavik.de.cotrislauncher.departure.util.model.DepartureDamage;
import raldavik.de.cotrislauncher.util.StandardDialog;

public class SavedDamagesActivity extends StandardDialog {
	private LinearLayout asdItems;
	private Button asdRead;
	private TextView asdTitle;

	public DepartureControlConfiguration dConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.departure_activity_saved_damages);

		findViews();

		// Must be set before generateVisual, which reads the container and the plate from it.
		this.dConfig = (DepartureControlConfiguration) this.config.getConfig("departure");

		adjustToScreen(40);

		generateVisual();

		this.asdRead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void generateVisual() {
		for (DepartureDamage damage : this.dConfig.container.damages) {
			// Spaces are stripped from both plates, so "AB 123" matches "AB123"; the comparison
			// stays case-sensitive.
			if (damage.plate.replace(" ", "").equals(this.dConfig.currentPlate.replace(" ", ""))) {
				LinearLayout linearLayout = damage.generateVisual(this);

				this.asdItems.addView(linearLayout);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);

				params.setMargins(5, 5, 5, 5);

				linearLayout.setLayoutParams(params);
			}
		}
	}

	private void findViews() {
		this.asdItems = (LinearLayout) findViewById(R.id.asdItems);
		this.asdRead = (Button) findViewById(R.id.asdRead);
	}
}
