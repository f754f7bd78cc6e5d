/*
 * Holds the forms loaded from a JSON object whose "data" array has one entry per form, and writes
 * them back in the same shape using each form's storage JSON. isLoaded becomes true only after
 * every entry has parsed.
 */
package raldavik.de.cotrislauncher.multibox.forms;

import raldavik.de.cotrislauncher.util.JsonParsable;
import raldavik.de.cotrislauncher.util.Logger;
import raldavik.de.cotrislauncher.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormContainer implements JsonParsable
{
    private static final String TAG = "FormContainer";
    /**
     * fromJson never clears this list, so loading twice appends the second set to the first.
     */
    public List<Form> forms = new ArrayList<>();
    public boolean isLoaded = false;

    public FormContainer( ) {}

    @Override
    public boolean fromJson(JSONObject json)
    {
        try
        {
            JSONArray array = json.getJSONArray("data");
            for ( int i = 0 ;i < array.length() ; i++ )
            {
                // Each entry is turned into text and parsed again, so an entry can be a JSON
                // object or a string that holds one.
                String str = array.get(i).toString();
                JSONObject jsonForm = new JSONObject(str);
                Form f = new Form();

                if ( f.fromJson(jsonForm) )
                {
                    forms.add(f);
                }
                else
                {
                    Util.writeLog( Util.LOG_TYPE.DEBUG, TAG, "Error parsing form '" + i + "'" );
                    // Parsing stops at the first form that fails. Forms added before it stay in
                    // the list, and isLoaded keeps its previous value.
                    return false;
                }
            }
            isLoaded = true;
            return true;
        }
        catch ( JSONException ex )
        {
            // A missing "data" array or an entry that cannot be parsed is logged here, and the
            // method returns false.
            Logger.getInstance().log("Error parsing form :" + ex.getMessage(), Logger.LogLevel.ERROR);
        }

        return false;
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject object = new JSONObject();

        JSONArray array = new JSONArray();

        for ( Form form : this.forms )
        {
            JSONObject jsonForm = form.toStorageJsonObject();
            if ( jsonForm != null )
            {
                array.put(jsonForm);
            }
            else
                return object;
        }

        object.put("data", array);

        return object;
    }

    public void reset( )
    {
        for ( Form form : this.forms )
        {
            form.reset();
        }
    }
}
