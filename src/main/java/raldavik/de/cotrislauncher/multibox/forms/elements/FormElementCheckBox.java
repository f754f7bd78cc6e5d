/*
 * Presents a list of labelled checkboxes. Their checked states live in values at the same index as
 * each label in defaultNames. fromJson fills both, generateVisual inflates one CheckBox per label,
 * and each box writes its state back into values through its listener. toJson writes labels and
 * states as parallel arrays, and wasModified compares values element by element against the loaded
 * copy in originalValues.
 */
package raldavik.de.cotrislauncher.multibox.forms.elements;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormElementCheckBox extends FormElement {
	
	private static final String TAG = "FormEleCheckBox";
	
	public boolean[] values;
	private boolean[] originalValues;
	private List<String> defaultNames = new ArrayList<String>();
	
	@Override
	public FormElementTypes getType() {
		return FormElementTypes.CHECKBOX;
	}

	@Override
	public LinearLayout generateVisual(final StandardActivity parent, boolean clear, boolean isTTT) {
		LinearLayout result = createBaseLayout(parent, clear, isTTT);
		
		this.contentLinearLayout.setPadding(10, 0, 0, 0);
		
		
		if(!clear){
			
			//check, if the array is initialized. if not, initialize it.
			if(this.values == null & this.defaultNames.size() > 0){
				this.values = new boolean[this.defaultNames.size()];
			}
			
			int i = 0;
			for (String defaultName : this.defaultNames){
				final int index = i; //so that we can access i in listener
				CheckBox cb = (CheckBox) parent.getLayoutInflater().inflate(R.layout.multibox_style_checkbox, null);
				cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton button, boolean value) {
						// Reads the field on every change, so after reset replaces the array the
						// boxes write into the new one.
						FormElementCheckBox.this.values[index] = value;
					}
				});
				cb.setChecked(this.values[i]);
				cb.setText(defaultName);
				this.contentLinearLayout.addView(cb);
				cb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
				i++;
			}
		}
		
		return result;
	}

	@Override
	public boolean fromJson(JSONObject jsonObj) {
		if(!super.fromJson(jsonObj)) return false;
		
		try {
			JSONArray names, vals;
			//Check if input (new) or template (old) style
			boolean hasNames = !jsonObj.isNull("name");
			if(hasNames){
				names = jsonObj.getJSONArray("name");
			}else{
				names = jsonObj.getJSONArray("value");
			}
			
			vals = jsonObj.getJSONArray("value");
			
			this.values = new boolean[names.length()];
			
			for (int i=0; i<names.length(); i++){
				String name = (String) names.get(i);
				this.defaultNames.add(name);
				
				//only the input style carries checked states
				if (hasNames) {
					try {
						// An entry that is not an Integer, or an index past the end of vals,
						// throws and is only logged, leaving that box unchecked. Numbers other
						// than 0 and 1 also stay unchecked.
						int value = (Integer) vals.get(i);
						if (value == 0){
							this.values[i] = false;
						} else if (value == 1) {
							this.values[i] = true;
						} else{
							//illegal state
						}
					} catch (Exception e) {
						Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
					}
				}
			}
			
			// Cloned so that later checks change values without touching this snapshot.
			this.originalValues = this.values.clone();
			
			return true;
		} catch (JSONException e) {
		}
		
		return false;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject result = super.toJson();
		
		// Always writes the input style, so an element loaded from the template style is saved
		// with separate labels and 0/1 states such as [0,0].
		result.put("name", this.stringListToJSONArray(this.defaultNames));
		result.put("value", this.booleanArrayToIntJSONArray(this.values));
		return result;
	}

	@Override
	public void reset() {
		// A fresh array with every box unchecked, one per label.
		this.values = new boolean[this.defaultNames.size()];
	}

	@Override
	public void hardReset() {
		this.reset();
	}
	
	@Override
	public void updateValue() {
	}

	@Override
	public void resetValue() {
		// Changes only the array, since updateValue has no body.
		this.reset();
	}

	@Override
	public void clearViews() {
		super.clearViews();
	}

	@Override
	public boolean isFilled() {
		// True as soon as any box is checked; false when all are unchecked or the array is empty.
		if (this.values != null){
			for(boolean b : this.values){
				if (b) return true;
			}
			return false;
		}else {
			return true; //no values array counts as filled
		}
	}
	
	@Override
	public boolean wasModified(){
		// Compares the length and every state against the loaded snapshot, and returns false when
		// either array is missing.
		return this.values != null && this.originalValues != null ? !Arrays.equals(this.originalValues, this.values):false;
	}

	@Override
	public void setParams(ParamObject params) {
		//checkboxes don't need any params
	}

}
