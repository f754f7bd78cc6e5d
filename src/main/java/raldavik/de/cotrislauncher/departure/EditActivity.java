/*
 * Small dialog that renames one item of the departure configuration. It edits the current form if
 * one is set, else the current group, else the current element text together with its
 * must-be-filled flag. Edits go straight into the shared DepartureControlConfiguration, and the
 * result code tells SelectActivity what happened, with 2 meaning the form should be removed. A new
 * form has no name yet, so leaving by back returns 2 and discards it, while deletion is confirmed
 * through NotificationActivity.
 */
package raldavik.de.cotrislauncher.departure;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.departure.util.DepartureControlConfiguration;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.NotificationActivity;
import raldavik.de.cotrislauncher.util.StandardDialog;

public class EditActivity extends StandardDialog {
	private Button aeDelete;
	private EditText aeName;
	private Button aeSave;
	private TextView aeHeader;
	private CheckBox aeMustBeFilled;
	/**
	 * Read once when the activity object is built, so the "departure" config must already be
	 * registered at that point.
	 */
	public DepartureControlConfiguration sconfig = (DepartureControlConfiguration) Configuration.getInstance().getConfig("departure");

	@Override
	public void onBackPressed() {
		// A form whose name is still null was never saved, so 2 asks the caller to drop it;
		// otherwise 3 reports a plain cancel.
		if (this.sconfig.currentEditedForm == null || this.sconfig.currentEditedForm.name != null) {
			setResult(3);
		} else {
			setResult(2);
		}

		finish();

		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The requestCode is not checked; any result 2, which here comes from the delete
		// confirmation, is passed on so the caller removes the form.
		if (resultCode == 2) {
			setResult(2);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.departure_activity_edit);

		findViews();

		// Default result when Save closes the dialog.
		setResult(1);

		adjustToScreen(20);

		hideSoftKeyboard();

		// The checkbox only applies to elements and is shown again in that branch.
		this.aeMustBeFilled.setVisibility(View.INVISIBLE);

		if (this.sconfig.currentEditedForm != null) {
			setTitle(getString(R.string.edit_form_title));
			// An unsaved form gets no delete button; back press already discards it.
			if (this.sconfig.currentEditedForm.name == null) {
				this.aeDelete.setVisibility(View.GONE);
			}

			this.aeName.setText(this.sconfig.currentEditedForm.name);

			this.aeDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(EditActivity.this, NotificationActivity.class);

					intent.putExtra("duration", 0);
					intent.putExtra("icon", R.drawable.ic_delete);
					intent.putExtra("theme", true);
					intent.putExtra("message", EditActivity.this.getString(R.string.delete_control));
					intent.putExtra("button", 1);

					EditActivity.this.startActivityForResult(intent, 1);
				}
			});

			this.aeSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String data = EditActivity.this.aeName.getText().toString();

					// An empty name is rejected with a toast and the dialog stays open.
					if (data.equals("")) {
						Toast.makeText(EditActivity.this, EditActivity.this.getString(R.string.please_fill_field).replace("%1", EditActivity.this.getString(R.string.name_title)), Toast.LENGTH_SHORT).show();

						return;
					}

					// Writing into the shared form lets the caller see the new name without any
					// Intent extra.
					EditActivity.this.sconfig.currentEditedForm.name = data;

					finish();
				}
			});
		} else if (this.sconfig.currentEditedGroup != null) {
			setTitle(getString(R.string.edit_group_title));

			this.aeName.setText(this.sconfig.currentEditedGroup.name);

			this.aeDelete.setVisibility(View.GONE);

			this.aeSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (EditActivity.this.aeName.getText().toString().equals("")) {
						Toast.makeText(EditActivity.this, EditActivity.this.getString(R.string.please_fill_field).replace("%1", EditActivity.this.getString(R.string.name_title)), Toast.LENGTH_SHORT).show();
					} else {
						EditActivity.this.sconfig.currentEditedGroup.name = EditActivity.this.aeName.getText().toString();

						finish();
					}
				}
			});
		} else {
			setTitle(getString(R.string.edit_element_title));

			// Unlike forms and groups, element text is saved even when it is empty.
			this.aeName.setText(this.sconfig.currentElement);

			this.aeDelete.setVisibility(View.GONE);

			this.aeSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					EditActivity.this.sconfig.currentElement = EditActivity.this.aeName.getText().toString();

					finish();
				}
			});

			this.aeMustBeFilled.setVisibility(View.VISIBLE);
			this.aeMustBeFilled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
					// Stored on each toggle rather than on Save, so the flag persists even if the
					// dialog is closed by back.
					EditActivity.this.sconfig.currentElementMustBeFilled = checked;
				}
			});
		}
	}

	// Find all views/layouts etc..
	private void findViews() {
		this.aeHeader = (TextView) findViewById(R.id.aeHeader);
		this.aeName = (EditText) findViewById(R.id.aeName);
		this.aeDelete = (Button) findViewById(R.id.aeDelete);
		this.aeSave = (Button) findViewById(R.id.aeSave);
		this.aeMustBeFilled = (CheckBox) findViewById(R.id.aeMustBeFilled);
	}
}
