/*
 * Shows the departure control forms held in config.container and routes a tap to the designer for
 * admins or the fill-out screen for everyone else. The container is loaded from local storage on
 * start and fetched from the network when it is empty or on the reload button. Admins add, rename
 * and delete forms through EditActivity with request code 0, and its result code 2 removes the
 * form here. For a fixed set of non-admin accounts the first form opens automatically and the
 * tutorial is skipped.
 */
package raldavik.de.cotrislauncher.departure;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.damage.util.TutorialElement;
import raldavik.de.cotrislauncher.departure.util.DepartureControlConfiguration;
import raldavik.de.cotrislauncher.departure.util.DepartureStandardActivity;
import raldavik.de.cotrislauncher.departure.util.model.DepartureForm;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.ObjectRunnable;
import raldavik.de.cotrislauncher.util.Theme;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectActivity extends DepartureStandardActivity {
	private TextView masfTitleTextView;
	/**
	 * True only for non-admin users of the listed accounts; set once in onCreate by the account
	 * check below.
	 */
	private boolean isKoestner = false;
	private LinearLayout masfDesignerBoxLinearLayout;
	private Button masfReloadButton;
	private TableLayout masfItemTableLayout;
	private TableRow masfTableEmptyTableRow;
	private TextView masfItemsEmptyTextView;
	private LinearLayout masfEditorContainer;
	private Button masfButton;

	private void findViews() {
		this.masfTitleTextView = (TextView) findViewById(R.id.masfTitleTextView);
		this.masfDesignerBoxLinearLayout = (LinearLayout) findViewById(R.id.masfDesignerBoxLinearLayout);
		this.masfReloadButton = (Button) findViewById(R.id.masfReloadButton);
		this.masfItemTableLayout = (TableLayout) findViewById(R.id.masfItemTableLayout);
		this.masfTableEmptyTableRow = (TableRow) findViewById(R.id.masfTableEmptyTableRow);
		this.masfItemsEmptyTextView = (TextView) findViewById(R.id.masfItemsEmptyTextView);
		this.masfEditorContainer = (LinearLayout) findViewById(R.id.masfEditorContainer);
		this.masfButton = (Button) findViewById(R.id.masfButton);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 0 is EditActivity; result 2 means the form was deleted or a new one was left
		// unnamed.
		if (requestCode == 0) {
			if (resultCode == 2) {
				this.config.container.forms.remove(this.config.currentEditedForm);
			}

			actualizeView();
		}

		// Cleared and saved for every returning request, so an edited name is stored and no stale
		// form stays marked as edited.
		this.config.currentEditedForm = null;

		this.config.saveContainer(this, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Shown before the layout is set; its OK button leaves the screen through
		// doHomeButtonClick.
		if (this.config.isAdmin) {
			showMsgDlgAdmin();
		}

		this.isKoestner = getKoestnerLogin();

		setContentView(R.layout.departure_activity_select);

		findViews();

		// Loads the stored container before any view reads config.container.forms.
		this.config.loadContainer(this, "");

		this.masfReloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadData();
			}
		});
		this.masfReloadButton
				.setCompoundDrawablesWithIntrinsicBounds(
						Theme.getThemedColoredDrawable(this, R.drawable.ic_cached),
						null, null, null);
		this.masfTitleTextView
				.setCompoundDrawablesWithIntrinsicBounds(
						Theme.getThemedColoredDrawable(this, R.drawable.ic_reorder),
						null, null, null);

		// An empty local list starts a network fetch; actualizeView below still runs at once with
		// the empty list and runs again when the fetch completes.
		if (this.config.container.forms.size() == 0) {
			reloadData();
		}

		if (!this.config.isAdmin) {
			this.masfButton.setVisibility(View.GONE);
		} else {
			this.masfButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The new form gets an empty group list and is added before it is named, so
					// EditActivity edits it in place; backing out returns 2 and onActivityResult
					// removes it again.
					DepartureForm form = new DepartureForm();

					form.groups = new ArrayList<>();
					SelectActivity.this.config.container.forms.add(form);
					SelectActivity.this.config.currentEditedForm = form;

					Intent intent = new Intent(SelectActivity.this,
							EditActivity.class);

					startActivityForResult(intent, 0);
				}
			});
		}

		actualizeView();
		showTutorial();
	}

	private void doAutoClick() {
		// With an empty list nothing happens; the auto-open is tried again when actualizeView runs
		// after a reload.
		if ((this.config != null) && (this.config.container.forms.size() > 0)) {
			DepartureForm form = this.config.container.forms.get(0);

			if (form == null) {
				return;
			}

			this.config.myForm = form;

			// Finishing means back from the form does not return to this list.
			this.startActivity(new Intent(this, DepartureControlActivityDynamic.class));
			this.finish();
		}
	}

	public void showTutorial() {
		if (this.isKoestner) {
			setTutorialWatched(true);

			return;
		}

		// Only admins get the tour of the reload and add buttons; everyone else just has the flag
		// set so the check is not repeated.
		if (!tutorialWatched()) {
			if (this.config.isAdmin) {
				generateTourGuide(null,
						new TutorialElement(getString(R.string.reload_departure_control),
								getString(R.string.depature_control_reload_data),
								this.masfReloadButton),
						new TutorialElement(getString(R.string.add_departure_control_title),
								getString(R.string.departure_create_control_title),
								this.masfButton));
			}

			setTutorialWatched(true);
		}
	}

	private void actualizeView() {
		// The list is rebuilt completely each time, so it always mirrors config.container.forms.
		this.masfEditorContainer.removeAllViews();

		for (DepartureForm form : this.config.container.forms) {
			// The ObjectRunnable carries the form so its callback opens EditActivity for that
			// exact form; it is passed together with isAdmin.
			LinearLayout view = form.generateVisual(this,
					this.config.isAdmin, new ObjectRunnable(form) {
						@Override
						public void run() {
							DepartureForm form = (DepartureForm) this.object;

							SelectActivity.this.config.currentEditedForm = form;

							Intent intent = new Intent(SelectActivity.this,
									EditActivity.class);

							startActivityForResult(intent, 0);
						}
					});

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);

			params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.dimen_small));

			view.setLayoutParams(params);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Admins open the designer with currentEditedForm set; other users open the
					// fill-out screen with myForm set, and either way this list is finished.
					if (SelectActivity.this.config.isAdmin) {
						SelectActivity.this.config.currentEditedForm = form;
					} else {
						SelectActivity.this.config.myForm = form;
					}

					SelectActivity.this.startActivity(new Intent(SelectActivity.this, SelectActivity.this.config.isAdmin ? DepartureControlActivityDesigner.class : DepartureControlActivityDynamic.class));
					SelectActivity.this.finish();
				}
			});

			this.masfEditorContainer.addView(view);
		}

		// Running here means the auto-open also follows a network reload, not only the first
		// display.
		if (this.isKoestner) {
			doAutoClick();
		}
	}

	private void reloadData() {
		toggleLoadingOverlay(true);
		toggleLoadingOverlayOutput(getString(R.string.load_control_title));
		// LOAD_CONTAINER takes no arguments; the view update below is posted with runOnUiThread
		// because it touches views from inside the listener.
		this.config.networkExecute(DepartureControlConfiguration.Operations.LOAD_CONTAINER, new String[0], true, new NetworkOperation.OperationResultListener() {
			@Override
			public void operationExecuted(NetworkOperation caller, boolean state,
			                              JSONObject result) {
				if (state) {

					try {
						// The result's data field holds the container as text; it replaces the
						// in-memory container and is written back to storage.
						String data = result.get("data").toString();

						SelectActivity.this.config.loadContainer(null, data);
						SelectActivity.this.config.saveContainer(SelectActivity.this, false);
					} catch (JSONException e) {
					}

					// The view is refreshed even if parsing failed, showing whatever container is
					// already in memory.
					SelectActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							actualizeView();
						}
					});

					toggleLoadingOverlay(false);
				} else {
					toggleLoadingOverlay(false);
					showMessage(SelectActivity.this, getString(R.string.loading_data_failed), R.drawable.failed_icon);
				}
			}
		}, false);
	}

	private boolean getKoestnerLogin() {
		// The account name is lower-cased before comparing against a fixed list, so "Client-Beta"
		// becomes "client-beta" and matches.
		boolean result = Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("client-alpha") ||
				Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("client-beta") ||
				Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("client-gamma") ||
				Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("client-delta") ||
				Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("client-epsilon") ||
				Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("client-alpha-two") ||
				Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("client-alpha-three") ||
				Configuration.getInstance().sharedConfiguration.accountAccount.toLowerCase().equals("client-alpha-four");

		if (result) {
			// Admins of those accounts keep the normal flow.
			result = !Configuration.getInstance().isAdmin();
		}

		return result;
	}

	private void showMsgDlgAdmin() {
		String title = this.getString(R.string.departure_control_admin_msg_title);
		String msg = this.getString(R.string.departure_control_admin_msg_text);
		// The dialog cannot be cancelled and has a single accept button, so the only way out is
		// the OK handler.
		final MaterialDialog dialog = new MaterialDialog(this, title, msg);

		dialog.setAccept(R.string.ok_title);
		dialog.removeCancelButton();
		dialog.setDialogInterface(new MaterialDialogInterface() {
			@Override
			public void onChoiceMade(boolean action) {
				doHomeButtonClick();
				dialog.dismiss();
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}
}
