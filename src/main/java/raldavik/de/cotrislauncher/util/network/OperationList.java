package raldavik.de.cotrislauncher.util.network;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  A Queue-like data structure to enqueue NetworkOperations.
 *
 *  Persistent operations are serialized to the shared preferences
 *  whenever the list changes.
 */

public class OperationList {

    private static final String PREFERENCE_NAME = "operation-list";

    private static final String PREFERENCE_KEY      = "operation-list-data";

    private final List<NetworkOperation> operations = new ArrayList<>();

    private SharedPreferences sharedPreference;

    /**
     *  Initialize operation list, should be used when you can
     *  get some reference to app context since it loads serialized data
     */
    public void init(Context context)
    {
        sharedPreference = context.getSharedPreferences(PREFERENCE_NAME, 0);
        load();
    }

    /**
     *  Serialize current operation to local storage
     */
    private boolean save()
    {
        if(sharedPreference == null){
            return false;
        }

        JSONArray array = new JSONArray();

        synchronized (operations)
        {
            // go through persistent tasks and save to file
            for (NetworkOperation operation: operations)
            {
                if(!operation.persistent){
                    continue;
                }

                JSONObject o = operation.toJson();
                if(o != null)
                {
                    array.put(o);
                }
            }
        }

        sharedPreference.edit().putString(PREFERENCE_KEY, array.toString()).commit();
        return true;
    }

    /**
     *  Load data from local storage into operations list
     */
    private boolean load()
    {
        if(sharedPreference == null){
            return false;
        }

        List<NetworkOperation> loaded = new ArrayList<>();
        String serialized = sharedPreference.getString(PREFERENCE_KEY, "");

        if(serialized.equals(""))
        {
            return false;
        }

        try {
            JSONArray data = new JSONArray(serialized);

            for(int i = 0; i < data.length(); i++)
            {
                JSONObject operationSerialized = data.getJSONObject(i);
                NetworkOperation operation = new NetworkOperation();

                // if we cant deserialize one object, fail without
                // touching the current list
                if(!operation.fromJson(operationSerialized))
                {
                    return false;
                }

                operation.fromLocalStorage = true;

                loaded.add(operation);
            }

            // load data into operations
            synchronized (operations)
            {
                operations.clear();

                for(int i = 0; i < loaded.size(); i++)
                {
                    operations.add(loaded.get(i));
                }
            }
        }
        catch (JSONException e){
            return false;
        }

        return true;
    }

    /**
     *  Gets the next operation which has to be executed
     */
    public NetworkOperation get()
    {
        synchronized (operations)
        {
            if(operations.size() > 0)
            {

                // give priority to non-persistent tasks
                if(operations.get(0).persistent && operations.size() > 1)
                {
                    for(int i = 0; i < operations.size(); i++) {

                        if(!operations.get(i).persistent){
                            return operations.get(i);
                        }
                    }
                }

                // return front operation
                return operations.get(0);
            }
        }

        return null;
    }

    /**
     *  Removes network operation from list
     */
    public void remove(NetworkOperation one)
    {
        synchronized (operations)
        {
            if(operations.size() > 0)
            {
                operations.remove(one);
            }
        }

        save();
    }


    /**
     *  Push new NetworkOperation to the list. Non-persistent operations
     *  go to the front, persistent ones to the end.
     */
    public void push(NetworkOperation newOperation)
    {
        synchronized (operations)
        {
            if(!newOperation.persistent)
            {
                operations.add(0, newOperation);
            }
            else {
                operations.add(newOperation);
            }
        }

        save();
    }

    /**
     *  returns number of pending operations
     */
    public int count()
    {
        int c = 0;

        synchronized (operations)
        {
            c = operations.size();
        }

        return c;
    }
}
