/*
 * Shows a fixed image that comes from the form JSON. fromJson reads the "value" string and, unless
 * it is empty, turns it into a Bitmap with stringToImage. toJson writes the image back with
 * imageToString, or writes an empty string when no image is set. generateVisual adds a full-size
 * ImageView only in editable mode and blanks the title when the heading is "Logo". The reset
 * methods do nothing, so a loaded image stays for the life of the element.
 */
package raldavik.de.cotrislauncher.multibox.forms.elements;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;

import raldavik.de.cotrislauncher.util.StandardActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FormElement fuer statische Bilder
 *
 */

public class FormElementImageBox extends FormElement
{
    /**
     * der Wert als Image
     **/
    public Bitmap image = null;


    @Override
    public FormElementTypes getType()
    {
        return FormElementTypes.IMAGEBOX;
    }


    @Override
    public LinearLayout generateVisual(StandardActivity parent, boolean readonly, boolean is_last_passant)
    {
        LinearLayout content_linear_layout = createBaseLayout(parent, readonly, is_last_passant);

        if (!readonly) {
            ImageView imageView = new ImageView(parent.getBaseContext());
            contentLinearLayout.addView(imageView);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            // Without an image the ImageView stays empty. FIT_START scales the bitmap to fit and
            // aligns it to the start.
            if (image != null) {
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                imageView.setImageBitmap(image);
            }

            // beim Logo keine Ueberschrift anzeigen
            if (heading.equals("Logo")) {
                // Only the title text is emptied; the title view itself stays in the layout.
                titleView.setText("");
            }
        }

        return content_linear_layout;
    }


    @Override
    public boolean fromJson(JSONObject json)
    {
        if (!super.fromJson(json))
            return false;

        // getString throws when "value" is absent, so the load fails with false. An empty string
        // instead succeeds and leaves image as it was.
        try {
            String value = json.getString("value");

            if (value.equals(""))
                return true;

            image = stringToImage(value);

            return true;
        } catch (JSONException ex) {
            return false;
        }
    }

    /**
     * No image is written as "", which fromJson reads back as no image.
     */
    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject json = super.toJson();

        String value = "";
        if (image != null) {
            value = imageToString(image, true);
        }
        json.put("value", value);

        return json;
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void hardReset()
    {
    }

    @Override
    public void resetValue() {
    }

    @Override
    public void clearViews()
    {
        super.clearViews();
    }

    @Override
    public boolean wasModified()
    {
        return false;
    }

    @Override
    public boolean isFilled()
    {
        return false;
    }

    @Override
    public void setParams(ParamObject params)
    {
    }

    @Override
    public void updateValue() {
    }
}
