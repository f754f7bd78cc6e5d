package raldavik.de.cotrislauncher.multibox.forms.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.splunk.mint.Mint;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.JsonParsable;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Util;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of all form elements. It holds the raster, color and heading data every type shares, builds
 * the common frame with title, icon and content area, and reads and writes the shared JSON keys.
 * Subclasses add their value and their own content views.
 */
public abstract class FormElement implements JsonParsable{
	
	private static final String TAG = "FormElement";
	
	public LinearLayout overallContainer;
	public LinearLayout contentLinearLayout;
	public LinearLayout settingsContainer;
	public LinearLayout borderLinearLayout;
	public ImageView iconView;
	public TextView titleView;
	
	public String id;									//Element-ID
	public String heading = "";							//visible description of the object
	public String backColor;							//the color of the background as hex-representation 
	public int type;									//the type of this element. see FormElementTypes for the numbers.
	public int rasterPositionX, rasterPositionY;	//The location of the element, measured on a rectangular raster.
	public int rasterScaleX, rasterScaleY;			//The Size of the element, measured based on a rectangular-raster
	public boolean isSpecialHeading = false;
	public int inputType = 0;
	public boolean filled = false;
	public int realWidth, realHeight;
	
	/**
	 * Scales each RGB channel by factor and keeps alpha unchanged. For example, factor 0.8 turns a
	 * red of 200 into 160. Only the lower bound 0 is enforced; the only caller here passes 0.8.
	 */
	public static int modifyColor(int color, float factor){
		int a = Color.alpha(color);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		return Color.argb(a, 
				Math.max((int)(r * factor), 0), 
		        Math.max((int)(g * factor), 0), 
		        Math.max((int)(b * factor), 0));
	  }
	
	/**
	 * Builds an element from its JSON description. It returns null, after a debug log, when the
	 * type code is unknown, the "type" key is missing or any shared field fails to parse.
	 */
	public static FormElement getResultingFormElement(JSONObject jsonObj){
		try {
			FormElement e = getResultingFormElement(jsonObj.getInt("type"));
			if (e == null){
				Util.writeLog(Util.LOG_TYPE.DEBUG,
						TAG, "Could not create Element '" + jsonObj);
				return null;
			}
			// fromJson reports failure by its return value, not by an exception, so this path
			// needs its own null return.
			if (!e.fromJson(jsonObj)){
				Util.writeLog(Util.LOG_TYPE.DEBUG,
						TAG, "could not create Element " + jsonObj);
				return null;
			} else {
				return e;
			}
		} catch (JSONException e1) {
			Util.writeLog(Util.LOG_TYPE.DEBUG,
					TAG, "could not create Element " + jsonObj);
			return null;
		}
	}
	
	/**
	 * Maps a numeric type code to a new, empty element and returns null for unknown codes. A new
	 * element type must be added here to be creatable from JSON.
	 */
	public static FormElement getResultingFormElement(int typeInt){
		if(typeInt == FormElementTypes.TEXTBOX.getValue()){
			return new FormElementTextBox();
		} else if(typeInt == FormElementTypes.CHECKBOX.getValue()){
			return new FormElementCheckBox();
		} else if (typeInt == FormElementTypes.RADIOBOX.getValue()){
			return new FormElementRadioGroup();
		} else if (typeInt == FormElementTypes.SIGNATURE.getValue()){
			return new FormElementSignature();
		} else if (typeInt == FormElementTypes.PHOTOBOX.getValue()){
			return new FormElementPhotoBox();
		} else if (typeInt == FormElementTypes.DATEBOX.getValue()){
			return new FormElementDateBox();
		} else if (typeInt == FormElementTypes.TIMEBOX.getValue()){
			return new FormElementTimeBox();
		} else if (typeInt == FormElementTypes.IMAGEBOX.getValue()){
			return new FormElementImageBox();
		} else if (typeInt == FormElementTypes.TOMTOMFIELD.getValue()){
			return new FormElementTomTom();
		} else if (typeInt == FormElementTypes.BARCODEBOX.getValue()){
			return new FormElementBarcode();
		} else if (typeInt == FormElementTypes.TABLE.getValue()){
			return new FormElementTable();
		} else if (typeInt == FormElementTypes.CSVFIELD.getValue()){
			return new FormElementCSVField();
		} else if (typeInt == FormElementTypes.VIDEOVIEWER.getValue()){
			return new FormElementVideoViewer();
		}else{
			return null;
		}
	}
	
	public static FormElement getResultingFormElement(FormElementTypes t){
		return getResultingFormElement(t.getValue());
		
	}
	
	/**
	 * Decodes Base64 text into a bitmap. BitmapFactory returns null when the bytes are not a
	 * decodable image.
	 */
	public static final Bitmap stringToImage(String base64String) {

		byte[] imgByte = Base64.decode(base64String.getBytes(), Base64.DEFAULT);

		return BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);

	}
	
	/**
	 * PNG is lossless, so it gets quality 100; JPEG uses 95. With the DEFAULT flag the Base64
	 * output contains line breaks, and stringToImage reads that form back.
	 */
	public static final String imageToString(Bitmap bmp, boolean isPNG) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		bmp.compress(isPNG ? CompressFormat.PNG : CompressFormat.JPEG, isPNG ? 100 : 95,
				baos);

		byte[] imageBytes = baos.toByteArray();

		return Base64.encodeToString(imageBytes, Base64.DEFAULT);
	}
	
	
	/**
	 * Inflates the base layout that represents this item graphically.
	 * @param context the activity used to inflate the layout
	 * @param clear if true, nothing is inflated and null is returned
	 * @param isTTT whether the TTT variant of the layout is used
	 * @return The container representing this item, or null.
	 */
	public LinearLayout createBaseLayout(StandardActivity context, boolean clear, boolean isTTT){

		// When clear is set, no views are created and the view fields keep whatever they held
		// before.
		if (!clear){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (isTTT){
				// Inflated without a parent; the caller attaches the returned container.
				this.overallContainer = (LinearLayout) inflater.inflate(R.layout.multibox_visual_element_std_ttt, null);
			} else {
				this.overallContainer = (LinearLayout) inflater.inflate(R.layout.multibox_visual_element_std, null);
			}
			
			titleView = (TextView) overallContainer.findViewById(R.id.veTitleTextView);
			titleView.setText(this.heading);
			
			iconView = (ImageView) overallContainer.findViewById(R.id.veIconImageView);
			iconView.setVisibility(View.GONE);
			
			borderLinearLayout = (LinearLayout) overallContainer.findViewById(R.id.veBorderLinearLayout);
			settingsContainer = (LinearLayout) overallContainer.findViewById(R.id.veExtraContainer);
			contentLinearLayout = (LinearLayout) overallContainer.findViewById(R.id.veContentLinearLayout);

	        //set the desired background
	        setBackground(overallContainer, this.backColor);
	        // Runs last because updateValue uses the view fields assigned above. A subclass's own
	        // views do not exist yet at this point, so its updates must tolerate null views.
	        updateValue();
	
	        return overallContainer;
		} else {
			return null;
		}
	}
	
	/**
	 * Colors arrive as hex without '#', e.g. "FF0000". Null or empty keeps the layout's own
	 * background, and a malformed value makes Color.parseColor throw. The first child gets the
	 * color and the content area a darker shade of it.
	 */
	private void setBackground(ViewGroup parent, String hexColor){
		if(hexColor == null || hexColor.equals("")){
			return;
		}
		int color = Color.parseColor("#" + hexColor);
		
		parent.getChildAt(0).setBackgroundColor(color);
		contentLinearLayout.setBackgroundColor(modifyColor(color, 0.8f));
	}
	
	//==========================================
	//CREATE THE NECESSARY UI-ELEMENTS THROUGH ABSTRACT METHODS
	
	public abstract LinearLayout generateVisual(StandardActivity parent, boolean clear, boolean isTTT);
	

	/**
	 * Only works after createBaseLayout has run without clear, because iconView is assigned there.
	 */
	public void setIcon(int resourceId){
		this.iconView.setImageResource(resourceId);
		this.iconView.setVisibility(View.VISIBLE);
	}
	
	
	//==========================================
	//DATA -> UI ACTIONS
	
	public abstract void updateValue();
	
	/**
	 * Reset this element to its default value.
	 */
	@Override
	public abstract void reset();
	
	/**
	 * Reset this element to the empty startup value.
	 */
	public abstract void hardReset();
	
	public abstract void resetValue();
	
	
	//==========================================
	//JSON
	
	@Override
	public boolean fromJson(JSONObject jsonObj) {
		// Every key except heading is required; one missing key fails the whole element, and
		// fields read before it stay set. heading is neither read nor written when
		// isSpecialHeading is set.
		try{
			this.id = jsonObj.getString("id");
			this.inputType = jsonObj.getInt("input_type");
			// filled is stored as an int, and only 1 means true.
			this.filled = jsonObj.getInt("filled") == 1;
			
			if (!this.isSpecialHeading){
				this.heading = jsonObj.getString("heading");
			}
			
			this.rasterPositionX = jsonObj.getInt("x");
			this.rasterPositionY = jsonObj.getInt("y");
			this.rasterScaleX = jsonObj.getInt("width");
			this.rasterScaleY = jsonObj.getInt("height");
			
			this.backColor = jsonObj.getString("color");
			this.type = jsonObj.getInt("type");
			
			return true;
			
		}catch (JSONException e) {
			// Parse failures go to Mint, not to the local log.
			Mint.logException(new Exception("Could not create Element '" + jsonObj.toString() + "'"));
			return false;
			
		}
	}
	
	/**
	 * Appends leading Zeros so long that the String has the specified length
	 * @param input String-ized number
	 * @param outputLength Number of digits
	 * @return A String with length of {@code outputLength}
	 */
	public String makeRightLength(String input, int outputLength){
		// Example: "7" with outputLength 3 gives "007". Input that is already long enough is
		// returned unchanged, never truncated.
		int missing = outputLength - input.length();
		for(int i=0; i<missing; i++){
			input = "0" + input;
		}
		return input;
	}

	/**
	 * Returns this item as a JSON-Object that can be exported.
	 * @return Item as JSON-Object
	 */
	@Override
	public JSONObject toJson() throws JSONException{
		// Writes the same keys fromJson reads, with filled written as 1 or 0, so the result can be
		// parsed back.
		JSONObject result = new JSONObject();
		result.put("type", this.type);
		result.put("x", this.rasterPositionX);
		result.put("y", this.rasterPositionY);
		result.put("width", this.rasterScaleX);
		result.put("height", this.rasterScaleY);
		result.put("filled", this.filled ? 1 : 0);
		result.put("input_type", this.inputType);
		result.put("color", this.backColor);
		result.put("id", this.id);
		if(!this.isSpecialHeading) result.put("heading", this.heading);

		return result;
	}
	
	/**
	 * Joins a List of Strings into one String, separated by "separator".
	 * @param input List of Strings.
	 * @param separator A string that separates items in the list
	 * @return The joined String.
	 */
	public String stringListToString(List<String> input, String separator){
		// Null or empty input gives "". The trailing separator is cut off at the end, so ["a","b"]
		// with "," gives "a,b".
		if (input == null) return "";
		String result = "";
		for(String item : input){
			result += item + separator; 
		}
		if(!result.equals("")){
			result = result.substring(0, result.length() - separator.length());
		}
		return result;
	};
	
	
	
	/**
	 * Null input yields an empty array rather than null.
	 */
	public JSONArray stringListToJSONArray(List<String> input){
		JSONArray result = new JSONArray();
		if (input == null) {
			return result;
		}
		for(String item : input){
			result.put(item);
		}
		return result;
	}
	
	/**
	 * Converts an array of booleans to a String containing one "0" or "1" per Value, separated by
	 * "separator".
	 * @param input Array of booleans.
	 * @param separator A string that separates items in the array
	 * @return The resulting String.
	 */
	public String booleanArrayToString(boolean[] input, String separator){
		// Example: {true,false,true} with ";" gives "1;0;1". Null or empty input gives "".
		if (input == null) return "";
		String result = "";
		for(Boolean item : input){
			result += (item ? "1" : "0") + separator; 
		}
		if(!result.equals("")){
			result = result.substring(0, result.length() - separator.length());
		}
		return result;
	}
	
	/**
	 * Writes true as 1 and false as 0, the form FormElementCheckBox.fromJson reads back.
	 */
	public JSONArray booleanArrayToIntJSONArray(boolean[] input){
		JSONArray result = new JSONArray();
		if (input == null) return result;
		for(Boolean item : input){
			result.put(item ? 1 : 0);
		}
		return result;
	}
	
	/**
	 * Only records the size; no view is changed.
	 */
	public void onResized(int width, int height){
		this.realWidth = width;
		this.realHeight = height;
	}
	
	/**
	 * iconView and titleView are kept here. Subclasses null their own views after calling this.
	 */
	public void clearViews(){
		this.settingsContainer = null;
		this.borderLinearLayout = null;
		this.overallContainer = null;
		this.contentLinearLayout = null;
	}
	
	/**
	 * Returns whether this element holds a value.
	 */
	public abstract boolean isFilled();
	
	/**
	 * Returns the Type of this element.
	 * @return An element of the {@link FormElementTypes} enum.
	 */
	public abstract FormElementTypes getType();
	
	/**
	 * Has the contents of this element been modified after being filled?
	 * @return true if the contents differ from the original ones
	 */
	public abstract boolean wasModified();
	
	
	public void setMarked(boolean shouldBeMarked){
		// Marking paints the element red and unmarking restores backColor. When backColor is null
		// or empty, setBackground returns early, so the red stays.
		this.setBackground(overallContainer, shouldBeMarked ? "FF0000" : this.backColor);
	}
	
	/**
	 * Used if some specific options in this element should be set by the controller 
	 * @param params An object containing all parameters that should be set in this element.
	 */
	public abstract void setParams(ParamObject params);
}
