package raldavik.de.cotrislauncher.multibox;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.multibox.util.ExtraDataContainer;
import raldavik.de.cotrislauncher.multibox.util.MultiboxConfiguration;
import raldavik.de.cotrislauncher.multibox.util.MultiboxExtraElement;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Theme;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity die eine Liste aller für ein Formular geladenen Auftragsnummern
 * anzeigt.
 */
public class SelectExtraFieldActivity extends StandardActivity
{
	private Button asefSelectButton;
	private TextView asefSelectTextView;
	private LinearLayout asefListView;
	private View lastElement;
	private MultiboxConfiguration config;


	private ExtraDataContainer csv;

	private List<String> values;

	/**
	 * Position in data of the chosen row. value stays null until a row is clicked, which is what
	 * the select button checks.
	 */
	public int index = 0;

	public String value;

	// Beinhaltet alle angezeigten Datenzeilen
	ArrayList<String[]> data = new ArrayList<String[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multibox_activity_select_extra_field);

		config = (MultiboxConfiguration)Configuration.getInstance().getConfig("multibox");

		asefSelectTextView = (TextView)findViewById(R.id.asefSelectTextView);
		asefListView = (LinearLayout)findViewById(R.id.asefListView);
		asefSelectButton = (Button)findViewById(R.id.asefSelectButton);

		values = new ArrayList<String>();

		// data and values must be filled before generateVisual builds the rows from values.
		getData2();

		asefSelectButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (value == null)
				{
					Toast.makeText(getBaseContext(), "Bitte einen Datensatz auswählen", Toast.LENGTH_SHORT).show();
					return;
				}

				// Wenn eine Auftragsnummer ausgewählt wurde, verwende die Werte aus der gewählten Zeile
				if (index < data.size())
				{
					// Extra Daten speichern
					config.extraDataRow = data.get(index);
					setResult(Activity.RESULT_OK);

					if (config.currentForm != null && config.currentForm.extended)
					{
						loadExtendedForm();
					}
					else
					{
						finish();
					}
				}
				else
				{
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			}
		});

		generateVisual();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Fills data and values in step: each row taken from a container adds one label. The same
	 * position therefore refers to the same row in both lists.
	 */
	public void getData2()
	{
		if (config.extraDataContainerAll.extraDataContainers.size() == 0)
		{
			return;
		}

		ArrayList<String[]> filteredData = new ArrayList<>();

		for (ExtraDataContainer edc : config.extraDataContainerAll.extraDataContainers)
		{
			// Starts empty for each container. filter2 may replace this list with a new one.
			filteredData.clear();

			csv = edc;

			String primaryFields[] = csv.primaryField; // z.b. Auftragsnummer, Angebotsnummer

			int headerIndeces[] = new int[primaryFields.length];
			int counter = 0;

			for (String primaryField : primaryFields)
			{
				// Hole die indices der primaryfields
				headerIndeces[counter] = csv.getHeaderIndex(primaryField);

				// Fiter und fülle die Liste, wenn es eine Auftragsnummer übereinstimmung gibt.
				if (primaryField.equals("Auftragsnummer"))
				{
					// Without an order number or an order-number column all rows are taken.
					// Otherwise only rows whose order-number column equals it are taken.
					if (config.extraOrderNumber == null || headerIndeces[counter] < 0)
					{
						filteredData.addAll(csv.values);
					}
					else
					{
						filteredData = filter2(headerIndeces[counter], config.extraOrderNumber);
					}
				}

				counter++;
			}

			// Es befinden sich keine passenen Einträge in der filteredData Liste, also füge alle ein.
			if (filteredData.size() == 0)
			{
				// An order number with no match shows every row rather than an empty list.
				filteredData.addAll(csv.values);
			}

			for (String[] row : filteredData)
			{
				String adjustedText = "";

				for (int i = 0; i < primaryFields.length; i++)
				{
					int columnIndex = headerIndeces[i];
					// A negative index means the header was not found, and that field is left out
					// of the label.
					if (columnIndex >= 0)
					{
						String currentEntry = row[columnIndex];

						if (currentEntry.length() > 0)
						{
							// Each field is cut to 30 characters and followed by ", ". For
							// example, "4711" and a 40-character name give "4711, " plus the first
							// 30 characters of the name, then ", ".
							adjustedText = adjustedText + currentEntry.substring(0, (currentEntry.length() < 30 ? currentEntry.length() : 30)) + ", ";
						}
					}
				}

				// Nehme das letzte Komma weg
				if (adjustedText.length() > 2)
				{
					// Example: "A, B, " becomes "A, B".
					adjustedText = adjustedText.substring(0, adjustedText.length() - 2);
				}

				// A label is added even when empty, so positions stay aligned with data.
				values.add(adjustedText);
			}

			data.addAll(filteredData);
		}

		// Wenn nur ein Eintrag vorhanden, dann wähle diesen aus
		if (data.size() == 1)
		{
			// With exactly one row it is chosen automatically. The screen closes or loads the
			// extended form after 1000 ms.
			config.extraDataRow = data.get(0);
			setResult(Activity.RESULT_OK);

			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					SelectExtraFieldActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (config.currentForm != null && config.currentForm.extended)
							{
								loadExtendedForm();
							}
							else
							{
								finish();
							}
						}
					});
				}
			}, 1000);
		}
	}

	/**
	 * Filtert die CSV nach dem übergebenen Wert in der angegebenen Spalte und liefert eine Liste zurück
	 * 
	 * @param columnIndex Die zu prüfende Spalte
	 * @param value Der gesuchte Wert
	 */
	public ArrayList<String[]> filter2(int columnIndex, String value)
	{
		// The match is exact and case-sensitive on the given column.
		ArrayList<String[]> filterData = new ArrayList<String[]>();

		for (String[] row : csv.values)
		{
			String currentValue = row[columnIndex];

			// Wenn der aktuelle Wert gleich dem gewhielten Wert ist,
			// dann füge diesen in die gefilterte Liste ein.
			if (currentValue.equals(value))
			{
				filterData.add(row);
			}
		}

		return filterData;
	}

	public void generateVisual()
	{
		asefListView.removeAllViews();
		int i = 0;
		// i is the position in values, which equals the position in data, so the clicked index
		// selects the matching row.
		for (String s : this.values)
		{
			MultiboxExtraElement row = new MultiboxExtraElement(i, s)
			{
				@Override
				public void onClicked(View caller, String currentValue, int currentIndex)
				{
					// Das ist das Verhalten beim klick auf einen Eintrag in der Liste
					value = currentValue;
					index = currentIndex;

					if (lastElement != null)
					{
						lastElement.setBackgroundDrawable(Theme.getThemedDrawable(SelectExtraFieldActivity.this, R.attr.Panel2));
					}

					lastElement = caller;
					lastElement.setBackgroundDrawable(Theme.getThemedDrawable(SelectExtraFieldActivity.this, R.attr.Element1Selected));
				}
			};

			LinearLayout layout = row.generateVisual(this);

			asefListView.addView(layout);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// setMargins takes pixels, so these are 5 px, not dp.
			lp.setMargins(5, 5, 5, 5);
			layout.setLayoutParams(lp);
			i++;
		}
	}

	private void loadExtendedForm()
	{
		// An empty row has no key to send, so the screen closes without loading.
		if (config.extraDataRow.length == 0)
		{
			finish();
			return;
		}

		toggleLoadingOverlay(true);
		toggleLoadingOverlayOutput(getString(R.string.load_form_title));

		config.getExtendedForm(new NetworkOperation.OperationDoneListener()
		{
			@Override
			public void operationExecuted(boolean success)
			{
				// On failure currentForm stays as it was. The screen closes either way.
				if (success) config.currentForm = config.extendedForm;

				finish();
			}
		}, Integer.toString(config.currentForm.id), config.extraDataRow[0]);
	}
}
