package raldavik.de.cotrislauncher.digitaldocument;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentConfiguration;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentContainer;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentData;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentElement;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentForm;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentFormElement;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.listdata.ListDataActivity;
import raldavik.de.cotrislauncher.util.listdata.ListDataForm;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class DigitalDocumentListActivity extends ListDataActivity {

	private static final String TAG = "DigDocListAct";

	private boolean documentsLoaded = false; // used to determine, if documents have been loaded for the current vehicle or tour
	private DigitalDocumentConfiguration config;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadForms = true; // enables loading of forms
	}


	@Override
	protected void setConfig() {
		super.setConfig();

		config = (DigitalDocumentConfiguration) Configuration.getInstance().getConfig("digitaldocument");
	}

	private void loadDigitalDocuments() {
		// Data for order management is already stored, so no request is made;
		// afterLoadingFinished(true) only decides what to open with it.
		if(config.isFromOrderManagement(false)){
			// pre load data and show document list with all loaded documents
			afterLoadingFinished(true);

			// prevent new data loading in method showDigitalDocuments()
			formsLoaded = true;

			showEmptyDocumentButton();
			return;
		}

		// check connection
		if(!isConnectedToInternet){
			// show info
			showMessage(this, getString(R.string.no_connection_load_local), R.drawable.failed_icon);

			// wait two seconds, then load local data
			new Handler().postDelayed(new Runnable() {
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// load data locally
							config.loadAbortReasonsOffline();

							if(config.isFromOrderManagement(true)){
								// open document by selected order
								openDigitalDocumentByOrder();
							}else{
								// go to next tab
								showDigitalDocuments();
							}
						}
					});
				}
			}, 2 * 1000); // = 2 sec

			return;
		}

		// show loading overlay
		toggleLoadingOverlay(true);

		// set loading output
		toggleLoadingOverlayOutput(getString(R.string.data_loading));

		// Vehicle takes priority over tour, and the full server list is used only when neither is
		// set.
		if(config.checkVehicleNumber()){
			// get digital documents by vehicle
			config.getDigitalDocumentsByVehicle(new NetworkOperation.OperationDoneListener() {
				@Override
				public void operationExecuted(final boolean worked) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// operation executed

							// hide loading overlay
							afterLoadingFinished(worked);
						}
					});
				}
			});
		}else if(config.checkTourName()){
			// get documents by tour
			config.getDigitalDocumentsByTour(new NetworkOperation.OperationDoneListener() {
				@Override
				public void operationExecuted(final boolean worked) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// operation executed

							// hide loading overlay
							afterLoadingFinished(worked);
						}
					});
				}
			});
		}else{
			// get all available documents from server
			config.getDigitalDocuments(new NetworkOperation.OperationDoneListener() {
				@Override
				public void operationExecuted(final boolean worked) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// operation executed

							// hide loading overlay
							afterLoadingFinished(worked);
						}
					});
				}
			});
		}

		formsLoaded = true;

		showEmptyDocumentButton();
	}

	private void afterLoadingFinished(final boolean worked){
		// hide loading overlay
		toggleLoadingOverlay(false);

		runOnUiThread(new Runnable() {
			public void run() {
				// A failed request only shows a message; the current screen and stored data stay
				// as they are.
				if(worked){
					// check if digital document is available
					if(documentDataFound()){


						// With order management, the order's document opens directly unless an
						// empty document was requested.
						if(config.isFromOrderManagement(true)) { // for order management + additional manual added documents

							//open document by selected order
							if(!config.openEmptyDocumentFromOrdermanagement){
								openDigitalDocumentByOrder();
							} else{
								// show document list
								showDigitalDocuments();
							}
						}else{
							// show document list
							showDigitalDocuments();
						}
					}else{
						// no document found, open only empty document
						openEmptyDocument();
					}

				}else{
					showMessage(DigitalDocumentListActivity.this, getString(R.string.no_digital_documents_found), R.drawable.ic_info);
				}
			}
		});
	}

	// ui
	private void showDigitalDocuments(){
		if(!documentDataFound()){
			// Falls back to an empty document when nothing can or should be loaded. Otherwise a
			// load starts and the list below is still drawn from the stored data; the result
			// redraws it later.
			if(!isConnectedToInternet || formsLoaded || !loadForms){
				openEmptyDocument();
				return;
			}else{
				// try to load document data
				loadDigitalDocuments();
			}
		}

		// skipLoadingData holds for a single call only, since it is cleared after the check.
		if(!config.skipLoadingData) {
			// clear table layout
			tableListData.removeAllViews();

			try {
				for (DigitalDocumentData ddd : config.digitalDocumentDataStorage.digitalDocumentData) {
					// A row is skipped if the search text does not match it or its document id is
					// rejected.
					if((searchText.getText() != null && !filter(searchText.getText().toString(), ddd)) || (ddd != null && !config.checkDocumentId(ddd.documentId))){
						continue;
					}

					TableRow tr = new TableRow(this);
					tr.addView(getListView(ddd));
					// add view to table layout
					tableListData.addView(tr);
				}
			}catch (ConcurrentModificationException e){
				Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
			}
		}
		config.skipLoadingData = false;

		// Manually built documents are always appended after the server documents.
		showEmptyDocuments();
	}

	private void openMainActivity(boolean fromList, boolean emptyDocument){
		Intent intent = new Intent(this, DigitalDocumentDataActivity.class);

		// build element table list
		if(config.selectedDocument != null) {
			// A selected document needs selectedForm to be set, because its table is built from
			// that form's containers.
			config.selectedDocument.buildTableListByFormTable(config.selectedForm.containerList);
		}

		// Extras are only added when true, so an absent extra means false.
		if(fromList){
			intent.putExtra("from_list", true);
		}

		if(emptyDocument){
			intent.putExtra("empty_document", true);
		}

		startActivity(intent);
		// This activity finishes, so going back does not return to this list.
		finish();
	}

	// ui forms
	private View getListView(DigitalDocumentData ddd){

		// load layot by inflater
		View view = LayoutInflater.from(this).inflate(R.layout.digital_document_list_item , null);

		LinearLayout layoutMain =  (LinearLayout) view.findViewById(R.id.ddliLayoutMain);
		LinearLayout layout2 = (LinearLayout) view.findViewById(R.id.ddliLayout2);
		LinearLayout layout3 = (LinearLayout) view.findViewById(R.id.ddliLayout3);

		TextView tvName1 = (TextView) view.findViewById(R.id.ddliTextViewName1);
		TextView tvValue1 = (TextView) view.findViewById(R.id.ddliTextViewValue1);

		TextView tvName2 = (TextView) view.findViewById(R.id.ddliTextViewName2);
		TextView tvValue2 = (TextView) view.findViewById(R.id.ddliTextViewValue2);

		TextView tvName3 = (TextView) view.findViewById(R.id.ddliTextViewName3);
		TextView tvValue3 = (TextView) view.findViewById(R.id.ddliTextViewValue3);

		// Only the first three keys are shown. Rows two and three are made visible only when the
		// document has that many keys.
		for(int i=0; i < ddd.keyList.size() && i < 3; i++){
			String name = ddd.keyList.get(i); // 1-3

			switch(i){
				case 0: // name 1
					// text views
					tvName1.setText(name);
					tvValue1.setText(getValueByKey(name, ddd));
					break;
				case 1: // name 2
					// text views
					layout2.setVisibility(View.VISIBLE);
					tvName2.setText(name);
					tvValue2.setText(getValueByKey(name, ddd));
					break;
				case 2: // name 3
					// text views
					layout3.setVisibility(View.VISIBLE);
					tvName3.setText(name);
					tvValue3.setText(getValueByKey(name, ddd));
					break;
			}
		}

		// onclick listeners
		FrameLayout layoutNext = (FrameLayout) view.findViewById(R.id.ddliLayoutNext);
		ImageView ivNext = (ImageView) view.findViewById(R.id.ddliImageViewNext);
		layoutNext.setOnClickListener(nextClickListener);
		ivNext.setOnClickListener(nextClickListener);
		layoutMain.setOnClickListener(nextClickListener);



		// set object tag to obtain it in click listener

		ivNext.setTag(ddd);
		layoutNext.setTag(ddd);
		layoutMain.setTag(ddd);

		return view;
	}

	/**
	 * Element values are lowercased before the substring check, but the search text is used
	 * unchanged. A document with no elements never matches, and empty text matches any document
	 * with at least one element.
	 */
	private boolean filter(String text, DigitalDocumentData data){
		for(DigitalDocumentElement e : data.elementList){
			if(e.value.toLowerCase().contains(text.toLowerCase())){
				return true;
			}
		}

		return false;
	}

	// listeners
	View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			config.selectedDocument = (DigitalDocumentData) v.getTag();

			// open main activity
			openMainActivity(true, false);
		}
	};

	private void openDigitalDocumentByOrder() {
		// check if document has been found
		if(!documentDataFound()){
			Toast.makeText(this, getString(R.string.digital_document_no_order_found), Toast.LENGTH_LONG).show();

			// try to open order management
			if(config.orderManagementIntent != null){
				startActivity(config.orderManagementIntent);
				// Cleared so the order management screen is started only once.
				config.orderManagementIntent = null;
				finish();
			}

			return;
		}

		// choose appropriate document
		for(DigitalDocumentData ddd : config.digitalDocumentDataStorage.digitalDocumentData){
			if(ddd.orderId.equals(config.orderId)){
				// save selected document
				config.selectedDocument = ddd;

				// open main activity
				openMainActivity(false, false);
				return;
			}
		}
	}

	@Override
	protected void processItemClick() {
		super.processItemClick();


		// reset list
		resetView(false);

		// load digital documents
		loadDigitalDocuments();

		documentsLoaded = true;
	}

	@Override
	protected void saveSelectedTour(String tourName){
		super.saveSelectedTour(tourName);

		// save tour data in config
		config.tourName = tourName;
		// Tour and vehicle exclude each other, so choosing one clears the other.
		config.resetVehicle();

		// save tour name
		config.saveSelectedTour();
	}

	@Override
	protected void saveSelectedVehicle(String vehicleNumber, String storeKey){
		super.saveSelectedVehicle(vehicleNumber, storeKey);

		// save vehicle data in config
		config.vehicleNumber = vehicleNumber;
		// Choosing a vehicle clears the tour, as above.
		config.resetTour();

		// save vehicle number
		config.saveSelectedVehicle();
	}


	@Override
	protected void resetTourVehicleData(){
		super.resetTourVehicleData();

		// reset also tour and vehicle config params
		config.resetTour();
		config.resetVehicle();
	}

	@Override
	protected void loadForms(){
		super.loadForms();

		// check if documents from order management
		if(config.isFromOrderManagement(false) && config.digitalDocumentFormsStorage != null && config.digitalDocumentFormsStorage.digitalDocumentForms.size() > 0){
			resetFormData();

			// show forms
			showForms(getListForms());

			return;
		}


		if(!loadForms || formsLoaded){
			// The message appears only when the storage exists and is empty; null storage stays
			// silent.
			if(config.digitalDocumentFormsStorage != null && config.digitalDocumentFormsStorage.digitalDocumentForms.size() == 0){
				showMessage(this, getString(R.string.no_digital_documents_found), R.drawable.ic_info);
			}
			return;
		}

		if(isConnectedToInternet){
			// show loading overlay
			toggleLoadingOverlay(true);

			// set loading output
			toggleLoadingOverlayOutput(getString(R.string.data_loading));

			// get digital document forms
			config.getDigitalDocumentForms(new NetworkOperation.OperationDoneListener() {
				@Override
				public void operationExecuted(boolean worked) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// hide loading overlay
							toggleLoadingOverlay(false);

							// The forms are shown whether the request worked or not, using
							// whatever is stored.
							showForms(getListForms());
						}
					});
				}
			});
		}else{
			showForms(getListForms());
		}
	}

	@Override
	protected void showForms(List<ListDataForm> forms){
		super.showForms(forms);
	}

	private List<ListDataForm> getListForms(){
		List<ListDataForm> forms = new ArrayList<ListDataForm>();

		if(config.digitalDocumentFormsStorage != null && config.digitalDocumentFormsStorage.digitalDocumentForms != null && config.digitalDocumentFormsStorage.digitalDocumentForms.size() > 0){
			for(DigitalDocumentForm f : config.digitalDocumentFormsStorage.digitalDocumentForms){
				forms.add(new ListDataForm(f.name));
			}
		}

		return forms;
	}

	@Override
	protected void setChildForm(String formName){
		super.setChildForm(formName);

		// get loaded form by name
		if(config.digitalDocumentFormsStorage != null && config.digitalDocumentFormsStorage.digitalDocumentForms != null && config.digitalDocumentFormsStorage.digitalDocumentForms.size() > 0){
			for(DigitalDocumentForm f : config.digitalDocumentFormsStorage.digitalDocumentForms){
				// The first form with this exact name is selected. Without a match, selectedForm
				// keeps its previous value.
				if(f.name.equals(formName)){
					config.selectedForm = f;
					break;
				}
			}
		}
	}


	private String getValueByKey(String key, DigitalDocumentData ddd){
		for(DigitalDocumentElement e : ddd.elementList){
			// Returns the first element whose link equals the key, or "" when none does.
			if(e.link.equals(key)){
				return e.value;
			}
		}

		return "";
	}

	private void showEmptyDocumentButton(){
		emptyDocumentLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void openEmptyDocument(){
		super.openEmptyDocument();

		checkEmptyDocuments();
	}

	private DigitalDocumentData createEmptyDocument(int dataId){
		// get next data id
		int nextDataId = (dataId == 0) ? config.buildDataIdByTimeStamp() : dataId;

		// create new empty document
		DigitalDocumentData ddd = new DigitalDocumentData(nextDataId, "", new JSONArray(), new JSONArray(), new JSONArray(), nextDataId, 0, 0 , true);

		return ddd;
	}

	private void setSelectedDocument(int dataId){
		// get and set next data id

		config.selectedDocument = createEmptyDocument(dataId);
	}

	// filter displayed documents or forms
	@Override
	protected void filterInChild(){
		super.filterInChild();

		// After an item click, filtering applies to documents; before that, it applies to forms.
		if(documentsLoaded){
			showDigitalDocuments();
		}else{
			showForms(getListForms());
		}
	}

	private void showEmptyDocuments(){
		for(DigitalDocumentForm df : config.modifiedDigitalDocumentFormsStorage.digitalDocumentForms){
			// Only manually built forms that pass the document id check are listed.
			if(!df.emptyBuilt || !config.checkDocumentId(df.id)){
				continue;
			}

			TableRow tr = new TableRow(this);
			tr.addView(getListView(df));
			// add view to table layout
			tableListData.addView(tr);
		}
	}

	private View getListView(DigitalDocumentForm form){
		// load layot by inflater
		View view = LayoutInflater.from(this).inflate(R.layout.digital_document_list_item , null);

		LinearLayout layoutMain =  (LinearLayout) view.findViewById(R.id.ddliLayoutMain);
		LinearLayout layout2 = (LinearLayout) view.findViewById(R.id.ddliLayout2);

		TextView tvName1 = (TextView) view.findViewById(R.id.ddliTextViewName1);
		TextView tvValue1 = (TextView) view.findViewById(R.id.ddliTextViewValue1);

		TextView tvName2 = (TextView) view.findViewById(R.id.ddliTextViewName2);
		TextView tvValue2 = (TextView) view.findViewById(R.id.ddliTextViewValue2);



		// show manually built
		tvName1.setText(getString(R.string.manually_built_document));
		tvValue1.setVisibility(View.GONE);

		layout2.setVisibility(View.VISIBLE);
		tvName2.setText(getString(R.string.manually_built_document_at));
		tvValue2.setText(getCreatedAt(form));



		// onclick listeners
		FrameLayout layoutNext = (FrameLayout) view.findViewById(R.id.ddliLayoutNext);
		ImageView ivNext = (ImageView) view.findViewById(R.id.ddliImageViewNext);

		layoutNext.setOnClickListener(nextClickListenerEmpty);
		ivNext.setOnClickListener(nextClickListenerEmpty);
		layoutMain.setOnClickListener(nextClickListenerEmpty);



		// set object tag to obtain it in click listener

		ivNext.setTag(form);
		layoutNext.setTag(form);
		layoutMain.setTag(form);

		return view;
	}

	View.OnClickListener nextClickListenerEmpty = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DigitalDocumentForm df = (DigitalDocumentForm) v.getTag();

			// Tapping a manually built document asks whether to open or delete it instead of
			// opening it directly.
			showMsgDlgEmptyDeleteOrOpen(df);
		}
	};

	private String getCreatedAt(DigitalDocumentForm form){
		return form.createdAt;
	}

	// check if a manually built document already exists
	private void checkEmptyDocuments(){
		// With order management, a new empty document always opens without asking.
		if(config.isEmptyDocument() && !config.isFromOrderManagement(false)){
			// ask user to open existing document or start a new document
			showMsgDlgEmptyDocument();
		}else{
			openMainActivityByEmptyDocument();
		}
	}

	private void openMainActivityByEmptyDocument(){
		// Without a selected form and container list, nothing opens and no message is shown.
		if(config == null || config.selectedForm == null || config.selectedForm.containerList == null){
			return;
		}

		setSelectedDocument(0);
		openMainActivity(true, true);
	}

	private void showMsgDlgEmptyDocument(){
		final String title = getString(R.string.manually_built_document_available);
		final String text = getString(R.string.manually_built_document_available_text);

		final MaterialDialog dialog = new MaterialDialog(this, title, text);
		dialog.setAccept(R.string.empty_document_open);
		dialog.setCancel(R.string.empty_document_create_new);
		dialog.setDialogInterface(new MaterialDialogInterface() {
			@Override
			public void onChoiceMade(boolean decision) {
				if(decision){
					// open existing
					openExistingEmptyDocument();
				}else{
					// create new empty document
					openMainActivityByEmptyDocument();
				}

				dialog.dismiss();
			}
		});
		// The dialog cannot be dismissed without a choice, because both answers lead to a
		// document.
		dialog.setCancelable(false);

		dialog.show();
	}

	private void openExistingEmptyDocument(){
		// check if empty document loaded
		if(!config.isEmptyDocument()){
			return;
		}

		// This returns early if no manually added document is found.
		DigitalDocumentForm df = config.getLastManuallyAddedDocument();
		if(df == null){
			return;
		}

		// set form
		config.selectedForm = df;

		// reset selected document data
		setSelectedDocument(df.dataId);

		// open document data
		openMainActivity(true, false);
	}

	// show dlg ask for opening or deleting the document
	private void showMsgDlgEmptyDeleteOrOpen(final DigitalDocumentForm digitalDocumentForm){
		final String title = getString(R.string.empty_document_open_delete);
		final String text = getString(R.string.empty_document_open_delete_text);

		final MaterialDialog dialog = new MaterialDialog(this, title, text);
		dialog.setAccept(R.string.empty_document_open);
		dialog.setCancel(R.string.empty_document_delete);
		dialog.setDialogInterface(new MaterialDialogInterface() {
			@Override
			public void onChoiceMade(boolean decision) {
				if(decision){
					// open existing
					config.selectedForm = digitalDocumentForm;

					// reset selected document data
					setSelectedDocument(digitalDocumentForm.dataId);

					// open document data
					openMainActivity(true, false);
				}else{
					// delete document and its data
					config.deleteManuallyAddedDocument(digitalDocumentForm);

					// reload layout
					showDigitalDocuments();
				}

				dialog.dismiss();
			}
		});

		dialog.show();
	}


	// skip tabs and loading when opened from order management
	@Override
	protected boolean skipTabsAndLoading(){
		return config.isFromOrderManagement(false);
	}

	@Override
	protected void setChildFormByType(){
		super.setChildFormByType();

		if(!config.isFromOrderManagement(false)){
			return;
		}

		// check selectedForm
		if(config.selectedForm != null){
			// form has already been set
			return;
		}

		// get form by order type
		for(DigitalDocumentForm form : config.digitalDocumentFormsStorage.digitalDocumentForms){
			if(config.checkOrderType(form)){
				// save selected digital document form
				config.selectedForm = form;
				break;
			}
		}
	}

	@Override
	protected boolean getBackPressedCondition() {
		return false;
	}

	@Override
	protected void setFromGlobalMain() {
		super.setFromGlobalMain();

		config.setFromGlobalMain(fromGlobalMain);
	}

	@Override
	protected void setInitAutoScan() {
		super.setInitAutoScan();

		config.initAutoScan = initAutoScan;
	}

	@Override
	protected void checkOpenEmptyDocumentFromOrdermanagement() {
		super.checkOpenEmptyDocumentFromOrdermanagement();

		if(config.openEmptyDocumentFromOrdermanagement){
			// The empty document that order management asked for skips the list; an order's own
			// document opens once the documents are loaded.
			openEmptyDocument();
		}
	}

	private boolean documentDataFound(){
		return config.documentDataFound();
	}

	// resets the element values of the selected form
	@Override
	protected void resetFormData() {
		super.resetFormData();

		if(config.selectedForm != null){
			// Clears the values of every element in every container of the selected form.
			Iterator<DigitalDocumentContainer> iterator = config.selectedForm.containerList.iterator();
			while(iterator.hasNext()){
				for(DigitalDocumentFormElement element : iterator.next().elementList){
					element.reset();
				}
			}
		}
	}

	@Override
	protected void loadAdditionalParams() {
		super.loadAdditionalParams();

		skipLoadingData = config.skipLoadingData;
	}

	@Override
	protected void setToursAndVehiclesDataLoaded() {
		super.setToursAndVehiclesDataLoaded();

		tourAndVehicleDataLoaded = true;
	}
}
