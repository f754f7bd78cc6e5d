/*
 * Turns a form definition in JSON into an id, flags, user ids, a list of form elements and start
 * event ids, and writes it back out in two shapes. toJson builds a submission record with order
 * number, coordinates, e-mail receivers and CSV fields. toStorageJsonObject builds the nested
 * shape that fromJson reads, with name, list, type and events under "data". clone serializes with
 * toStorageJsonObject and parses the result into a new Form. reset and hardReset call the matching
 * method on each element.
 */
package raldavik.de.cotrislauncher.multibox.forms;

import com.splunk.mint.Mint;

import raldavik.de.cotrislauncher.multibox.forms.elements.FormElement;
import raldavik.de.cotrislauncher.multibox.forms.elements.FormElementTypes;
import raldavik.de.cotrislauncher.multibox.util.EmailReceiver;
import raldavik.de.cotrislauncher.util.JsonParsable;
import raldavik.de.cotrislauncher.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Form implements JsonParsable
{
    private static final String TAG = "Form";

    public int id;
    public String name;
    public int type;
    /**
     * Not set by fromJson. toJson writes each entry, or an empty array when this is null or empty.
     */
    public String[] csv_fields;

    /**
     * The order number and the two coordinate fields below are only written by toJson and are
     * never filled by fromJson.
     */
    public String ordernr;
    public String latitude;
    public String longitude;

    public boolean extended;

    public List<FormElement> elements = new ArrayList<>();
    public List<User> users = new ArrayList<>();

    /**
     * May be null, in which case toJson writes an empty "emails" array.
     */
    public List<EmailReceiver> receivers;

    /**
     * Set by fromJson when any parsed element reports the CSVFIELD type.
     */
    public boolean hasCSVField = false;

    public List<Integer> startEvent = new ArrayList<>();

    public boolean fromJson(JSONObject json)
    {
        // The lists and the flag are cleared first, so parsing into the same Form again replaces
        // its content instead of appending to it; receivers and csv_fields are left as they were.
        elements.clear();
        users.clear();
        startEvent.clear();
        hasCSVField = false;
        try
        {
            id = json.getInt("id");
            try
            {
                // "extended" is optional: if it is missing or not an integer the form is not
                // extended, and only the exact value 1 turns it on.
                extended = ( json.getInt("extended") == 1 );
            }
            catch ( Exception ex )
            {
                extended = false;
            }

            // "users" holds a JSON array encoded as a string, such as "[3, 7]", which becomes two
            // User entries with empty names.
            String usersList = json.getString("users");
            JSONArray userIDList = new JSONArray(usersList);
            for ( int userID = 0 ; userID < userIDList.length( ) ; userID += 1 )
            {
                Integer currentUserID = userIDList.getInt(userID);
                users.add(new User(currentUserID, ""));
            }

            // "data" is also read as a string and parsed again into an object.
            JSONObject data = new JSONObject(json.getString("data"));
            name = data.getString("name");

            try
            {
                type =  data.getInt("type");
                // A missing type or a type of 0 falls back to 1, and the case is logged.
                if ( type == 0 )
                {
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "fromJson: type is 0");
                    type = 1;
                }
            }
            catch ( JSONException ex )
            {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "fromJson: type does not exist");
                type = 1;
            }

            // "list" and "events" are required: if either key is missing, a JSONException is
            // thrown and the method returns false.
            JSONArray list = (JSONArray) data.get("list");

            for(int i = 0; i < list.length(); i++) {
                FormElement el = FormElement.getResultingFormElement(list.getJSONObject(i));
                // Elements the factory returns as null are skipped, so the element count can be
                // lower than the length of "list".
                if ( el != null )
                {
                    if ( el.getType() == FormElementTypes.CSVFIELD )
                        hasCSVField = true;
                    // type 5 elements tagged "[VIDEO]" in their heading are switched to type 13
                    if ( el.type == 5 && el.heading.contains("[VIDEO]") )
                    {
                        el.type = 13;
                    }
                    elements.add(el);
                }
            }

            JSONArray events = (JSONArray) data.get("events");
            for(int i = 0; i < events.length(); i++) {
                Integer eventID = events.getInt(i);
                startEvent.add(eventID);
            }

            return true;
        }
        catch ( JSONException ex )
        {
            // On failure the lists may already be partly filled.
            Mint.logException(ex);
        }
        return false;
    }

    public JSONObject toJson() throws JSONException
    {
        String userList = "[";

        for ( User user : this.users )
        {
            userList += user.id + ", ";
        }

        // For users 3 and 7 the loop gives "[3, 7, ", which is trimmed to "[3, 7]". With no users
        // the text stays "[", so nothing is trimmed and the result is "[]".
        if ( userList.length() > 1 )
            userList = userList.substring(0, userList.length() - 2);
        userList += "]";

        JSONArray elementArray = new JSONArray();
        for ( FormElement element : this.elements )
        {
            elementArray.put(element.toJson());
        }

        JSONObject json = new JSONObject();
        json.put("id", this.id);
        json.put("name", this.name);
        // Stored as a string, which matches the string form that fromJson parses.
        json.put("users", userList);
        json.put("elements", elementArray);
        json.put("ordernr", this.ordernr);
        json.put("latitude", this.latitude);
        json.put("longitude", this.longitude);
        json.put("type", this.type);

        if ( this.extended )
            json.put("extended", 1);
        else
            json.put("extended", 0);

        //put the emails to send to, if any
        if ( receivers != null )
        {
            JSONArray receivers = new JSONArray();
            for ( EmailReceiver receiver : this.receivers )
                receivers.put(receiver.email);

            json.put("emails", receivers);
        }
        else
            json.put("emails", new JSONArray());

        if ( this.csv_fields != null && this.csv_fields.length > 0 )
        {
            JSONArray csvFields = new JSONArray();
            for ( String field : this.csv_fields )
                csvFields.put(field);

            json.put("csv_fields", csvFields);
        }
        else
            json.put("csv_fields", new JSONArray());


        // Seconds since the epoch.
        json.put("timestamp", (long)( System.currentTimeMillis() / 1000));

        return json;
    }

    public void reset()
    {
        for ( FormElement formElement : this.elements )
        {
            formElement.reset();
        }
    }

    public void hardReset( )
    {
        for (FormElement formElement : this.elements)
        {
            formElement.hardReset();
        }
    }

    /**
     * Mirrors the input of fromJson: users as a string and name, list, type and events nested
     * under "data". It has no order number, coordinates, e-mails or CSV fields.
     */
    public JSONObject toStorageJsonObject( ) throws JSONException
    {
        String userList = "[";

        for ( User user : this.users )
        {
            userList += user.id + ", ";
        }

        if ( userList.length() > 1 )
            userList = userList.substring(0, userList.length() - 2);
        userList += "]";

        JSONArray elementArray = new JSONArray();
        for ( FormElement element : this.elements )
        {
            elementArray.put(element.toJson());
        }

        JSONObject json = new JSONObject();
        json.put("id", this.id);
        json.put("users", userList);
        if ( this.extended )
            json.put("extended", 1);
        else
            json.put("extended", 0);



        JSONObject data = new JSONObject();

        data.put("name", this.name);
        data.put("list", elementArray);
        data.put("type", this.type);


        JSONArray events = new JSONArray();

        for ( int i = 0 ; i < startEvent.size() ; i++ )
            events.put(startEvent.get(i));

        data.put("events", events);


        json.put("data", data);

        json.put("timestamp", (long)( System.currentTimeMillis() / 1000));

        return json;
    }

    public void clear()
    {
    }

    /**
     * The copy goes through storage JSON, so only fields in that shape carry over. It returns null
     * if serializing throws, and the boolean result of fromJson is not checked.
     */
    public Form clone( )
    {
        try
        {
            JSONObject json = toStorageJsonObject();

            Form f = new Form();
            f.fromJson(json);

            return f;
        }
        catch ( JSONException ex )
        {
        }
        return null;
    }
}
