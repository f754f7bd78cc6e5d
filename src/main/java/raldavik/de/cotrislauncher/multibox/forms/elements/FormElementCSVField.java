/*
 * Shows one editable text value under a spreadsheet icon, and a TextWatcher keeps value in step
 * with every edit. fromJson keeps the loaded text as originalValue. reset returns to that text,
 * while resetValue empties the field and refreshes the box. toJson writes value under "value" and
 * turns null into an empty string.
 */
package raldavik.de.cotrislauncher.multibox.forms.elements;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.StandardActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class FormElementCSVField extends FormElement {

	public String value = null;
	public int dataType = FormElementTomTomTypes.DRIVER_NAME.ordinal(); //FormElementTomTomTypes (int)
	/**
	 * Null when the JSON had no "value". In that case reset sets value back to null and
	 * wasModified reports false.
	 */
	private String originalValue;
	
	private EditText textBox;
	
	@Override
	public FormElementTypes getType() {
		return FormElementTypes.CSVFIELD;
	}

	@Override
	public LinearLayout generateVisual(StandardActivity parent, boolean clear, boolean isTTT) {
		LinearLayout result = createBaseLayout(parent, clear, isTTT);
		
		this.setIcon(R.drawable.standard_excel_icon);
		
		LayoutInflater inflater = (LayoutInflater) parent.getLayoutInflater();
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.multibox_style_textbox, null);
		this.contentLinearLayout.addView(layout);
		this.textBox = (EditText) layout.findViewById(R.id.stValueEditText);
		// A null value shows as an empty box.
		this.textBox.setText(this.value);
		this.textBox.setEnabled(true);
		
		
		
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
				// Each edit replaces value, so it always matches what is shown.
				value = arg0.toString();
				
			}
		});
		
		return result;
	}

	@Override
	public boolean fromJson(JSONObject jsonObj) {
		if (!super.fromJson(jsonObj)) return false;
		try{
			this.value = jsonObj.getString("value");
			this.originalValue = this.value;
		}catch(JSONException e){
			this.value = null;
		}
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
		// Restores the loaded text rather than clearing it; resetValue is the call that empties
		// the field.
		this.value = this.originalValue;
	}

	@Override
	public void hardReset() {
		this.reset();
	}
	
	@Override
	public void updateValue() {
		if(this.textBox != null) this.textBox.setText(this.value);
	}

	@Override
	public void resetValue() {
		this.value = "";
		this.updateValue();
	}

	@Override
	public void clearViews() {
		super.clearViews();
		this.textBox = null;
	}

	@Override
	public boolean isFilled() {
		if(this.value == null || this.value.equals("")){
			return false;
		}else{
			return true;
		}
	}
	
	@Override
	public boolean wasModified(){
		// Evaluates as (filled and original known) ? differs : false, so clearing the field never
		// counts as a modification.
		return this.isFilled() && this.originalValue != null ? !this.originalValue.equals(this.value) : false;
	}

	@Override
	public void setParams(ParamObject params) {
		//csv-fields don't need any params
	}

}
