/*
 * Keeps scanned or typed barcodes in value, one per line, and the number of those lines in
 * counter. generateVisual builds a text box, a counter field and camera and trash buttons. Every
 * text edit passes through afterTextChanged, which rewrites value and counter and refreshes the
 * counter field. performClick stores this element in the multibox configuration, starts a ZXing
 * scan and sets buttonClicked, so the next non-empty text change is handed to a BarcodeListener.
 * fromJson and toJson carry the text under "value", and setParams must run before generateVisual
 * for its trash-button setting to be shown.
 */
package raldavik.de.cotrislauncher.multibox.forms.elements;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.zxing.integration.android.IntentIntegrator;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.multibox.util.MultiboxConfiguration;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FormElementBarcode extends FormElement {
	
	/**
	 * Newline-separated barcode lines. This class itself only ever assigns non-null strings here.
	 */
	public String value = "";
	/**
	 * Line count as String.split reports it, so trailing empty lines are not counted: "A\nB\n"
	 * gives 2.
	 */
	public int counter = 0;
	
	private EditText textBox;
	private EditText textBoxCounter;
	/**
	 * Text loaded by fromJson. It stays null when the JSON had no "value", and then wasModified
	 * reports false.
	 */
	private String originalValue;
	
	/**
	 * Copied from ParamObject in setParams and applied only once, when generateVisual sets the
	 * trash button's visibility.
	 */
	private boolean showTrashButton = false;
	
	private StandardActivity parent = null;
	
	@Override
	public FormElementTypes getType() {
		return FormElementTypes.BARCODEBOX;
	}

	@Override
	public LinearLayout generateVisual(final StandardActivity parent, boolean clear, boolean isTTT) {
		LinearLayout result = this.createBaseLayout(parent, clear, isTTT);
		
		// Stored even when clear is true, because performClick needs a parent to start a scan.
		this.parent = parent;
		
		if (!clear){
			LayoutInflater inflater = parent.getLayoutInflater();
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.multibox_style_barcode, null);
			this.contentLinearLayout.addView(layout);
			
			layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			
			this.textBox = (EditText) layout.findViewById(R.id.bcValueEditText);
			this.textBox.setText(this.value);
			
			this.textBoxCounter = (EditText) layout.findViewById(R.id.bcCounterEditText);
			this.textBoxCounter.setText(String.valueOf(this.counter));
			
			//set the appropriate input type
			if (this.inputType == 1){
				//e-mail address
				this.textBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			} else if (this.inputType == 2){
				//capital characters
				this.textBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			} else if (this.inputType == 3){
				//capitalized words
				this.textBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			} else if (this.inputType == 4){
				//password box
				this.textBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			
			final ImageButton cameraButton = (ImageButton) layout.findViewById(R.id.bcOpenBarcodeButton);
			final ImageButton trashButton = (ImageButton) layout.findViewById(R.id.bcDeleteBarcodeItem);
			
			cameraButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					performClick();
				}
			});
			
			trashButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteLastLine();
				}
			});
			
			
			//the listener that is associated with the text box
			this.textBox.addTextChangedListener(new TextWatcher() {
				
				
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2,
						int arg3) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
					
				}
				
				@Override
				public void afterTextChanged(Editable arg0) {
					// Typed, scanned and programmatic edits all land here, so value mirrors the
					// box. Example: "123\n456" splits into 2 items and counter becomes 2. An empty
					// box skips both the split and the listener hand-off.
					value = arg0.toString();
					if(!value.equals("")){
						String[] valArray = value.split("\n");
						counter = valArray.length;
						processBarcodeListener(value);
					} else {
						counter = 0;
					}
					updateCounter();
				}
			});
			
			
			
			//the listener that is associated to the background of this element
			this.contentLinearLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Tapping anywhere in the content area moves focus to the text box and, if
					// focus is granted, forces the soft keyboard open.
					if (textBox.requestFocus()){
						InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(textBox, InputMethodManager.SHOW_FORCED);
					}
				}
			});
			
			this.showTrashButton(trashButton);
		}
		
		
		return result;
	}

	@Override
	public boolean fromJson(JSONObject jsonObj) {
		// The base fields must parse first. A missing "value" is not an error and leaves an empty
		// box.
		if (!super.fromJson(jsonObj)) return false;
		try{
			this.value = jsonObj.getString("value");
			this.originalValue = this.value;
		}catch(JSONException e){
			this.value = "";
		}
		// counter is not part of the JSON, so it is derived from the loaded value here.
		this.setCounter();
		return true;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject result = super.toJson();
		
		result.put("value", this.value == null ? "" : this.value);
		return result;
	}

	@Override
	public void reset() {
		// Clears only the data and leaves originalValue as it was. resetValue additionally pushes
		// the change into the views.
		this.value = "";
		this.counter = 0;
	}

	@Override
	public void hardReset() {
		this.reset();
	}

	@Override
	public void updateValue() {
		//update the heading
		if (this.titleView != null) this.titleView.setText(this.heading);
		//update the input text box
		if (this.textBox != null) this.textBox.setText(this.value);
		//update the barcode counter
		this.updateCounter();
	}

	@Override
	public void resetValue() {
		this.reset();
		this.updateValue();
	}

	@Override
	public void clearViews() {
		super.clearViews();
		this.textBox = null;
		this.textBoxCounter = null;
	}

	@Override
	public boolean isFilled() {
		return !(this.value == null || this.value.equals(""));
	}
	
	@Override
	public boolean wasModified(){
		// Evaluates as (filled and original known) ? differs : false, so a box that has been
		// emptied reports not modified.
		return this.isFilled() && this.originalValue != null ? !this.originalValue.equals(this.value) : false;
	}

	@Override
	public void setParams(ParamObject params) {
		if (params != null){
			this.showTrashButton = params.showTrashButton;
		}
	}
	
	/**
	 * Does nothing when the views were never built or have been cleared.
	 */
	private void updateCounter(){
		if(this.textBoxCounter != null) this.textBoxCounter.setText(String.valueOf(this.counter));
	}
	
	private void setCounter(){
		if (this.value == null || this.value.equals("")){
			this.counter = 0;
		}else{
			String[] valueArray = this.value.split("\n");
			this.counter = valueArray.length;
			this.updateCounter();
		}
	}
	
	/**
	 * Drops the last line by rebuilding the text. Setting it on the box fires afterTextChanged,
	 * which updates value and counter. Example: "A\nB" becomes "A\n" with counter 1, and "A"
	 * becomes "" with counter 0.
	 */
	private void deleteLastLine(){
		if(this.value != null && !this.value.equals("")){
			String[] valueArray = this.value.split("\n");
			List<String> items = new ArrayList<String>(Arrays.asList(valueArray));
			items.remove(items.size() - 1);
			StringBuilder builder = new StringBuilder();
			for(String item : items){
				builder.append(item).append("\n");
			}
			this.textBox.setText(builder.toString());
		}
	}
	
	private void showTrashButton(ImageButton b){
		if (this.showTrashButton){
			b.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the button's space in the layout.
			b.setVisibility(View.INVISIBLE);
		}
	}
	
	public void performClick(){
		if (this.parent == null) return;
		// Arms processBarcodeListener, so the next non-empty text change after this call is
		// treated as the scan result.
		this.buttonClicked = true;
		//save myself to the configuration, so that it is available in the barcode listener's
		//onActivityResult() method
		((MultiboxConfiguration) Configuration.getInstance().getConfig("multibox")).currentBarCodeBox = this;
		// IntentIntegrator starts the ZXing scanner activity from the parent activity.
		IntentIntegrator scanIntegrator = new IntentIntegrator(this.parent);
		scanIntegrator.initiateScan();
	}
	
	private boolean buttonClicked = false;
	private BarcodeListener barcodeListener;
	
	public void setBarcodeListener(BarcodeListener listener){
		this.barcodeListener = listener;
	}
	
	/**
	 * Acts once per armed scan because the flag is cleared first, so later edits are not
	 * forwarded. With a listener, the text is handed over and the box is emptied; this fires
	 * afterTextChanged again and resets counter to 0. Without a listener, the text stays in the
	 * box.
	 */
	private void processBarcodeListener(String s){
		if(!this.buttonClicked){
			return;
		}
		this.buttonClicked = false;
		if(this.barcodeListener != null){
			this.barcodeListener.processBarcodeResult(s);
			this.textBox.setText("");
		}
	}

}
