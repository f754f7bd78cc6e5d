/*
 * Keeps the vehicle, tour and list-form lists that the server supplies, stored in the default
 * shared preferences under fixed keys. The constructor loads all three storages, replaces any that
 * fail to load with empty ones, and writes them back at once. getVehicles and getTours build
 * asynchronous operations through the shared network API. Their result listeners replace the
 * matching in-memory list from the response's data array, save it, and report the outcome to the
 * caller's done listener. fullReset discards all three lists and stores the empty state.
 */
package raldavik.de.cotrislauncher.util.listdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListDataConfiguration
{
  /**
   * Path and app name passed with every operation built by networkExecuteOp.
   */
  public static final String APP_PATH_NETWORK = "apps";
  public static final String APP_NAME = "apps";

  /**
   * These start null, but the constructor always replaces each with a loaded or new instance.
   * Response callbacks read these fields when the response arrives, so after a fullReset in
   * between, the results go into the new storage.
   */
  public ToursStorage toursStorage = null;
  public VehiclesStorage vehiclesStorage = null;
  public ListDataFormsStorage formsStorage = null;
  public SharedPreferences sharedPreferences;

  /**
   * Operation names sent to the server. getValue returns the hyphenated string given to the
   * network API, not the constant's name.
   */
  public enum Operations
  {
    GET_VEHICLES("get-vehicles"), GET_TOURS("get-tours");

    private final String name;

    Operations(String s)
    {
      name = s;
    }

    public String getValue()
    {
      return name;
    }
  }

  /**
   * The preferences must be set before loadStorages, which both reads and writes through them.
   */
  public ListDataConfiguration(Context context)
  {
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    loadStorages();
  }

  /**
   * Only builds the operation through the network API's factory, adding the fixed path and app
   * name; the caller must pass the result to execute for it to run.
   */
  public NetworkOperation networkExecuteOp(Operations op, String[] data, boolean async,
                                           NetworkOperation.OperationResultListener resultListener,
                                           boolean expectMultipartFormdata)
  {
    return Configuration.getInstance().networkApi
        .generateNetworkOperation(op.getValue(), false, data, async, expectMultipartFormdata,
                                  APP_PATH_NETWORK, APP_NAME, resultListener);
  }

  /**
   * The outcome arrives later through the listener, which may be null; nothing is returned here.
   */
  public void getVehicles(NetworkOperation.OperationDoneListener list)
  {
    Configuration.getInstance().networkApi.execute(getVehiclesOperation(list));
  }

  private NetworkOperation getVehiclesOperation(final NetworkOperation.OperationDoneListener list)
  {
    // No request data, asynchronous, and no multipart form data expected.
    return networkExecuteOp(Operations.GET_VEHICLES, null, true,
                            new NetworkOperation.OperationResultListener()
                            {
                              @Override public void operationExecuted(NetworkOperation op,
                                                                      boolean success,
                                                                      JSONObject response)
                              {
                                JSONArray jsonArray;

                                // Transport failure: report false and leave the stored vehicles
                                // untouched.
                                if (!success)
                                {
                                  if (list != null)
                                    list.operationExecuted(false);
                                  return;
                                }

                                try
                                {
                                  // Any result other than 1 counts as failure; a missing result
                                  // key throws and is also reported as false.
                                  if (response.getInt("result") != 1)
                                  {
                                    if (list != null)
                                      list.operationExecuted(false);
                                    return;
                                  }

                                  // The old list is cleared before parsing, so a JSON error
                                  // partway through leaves the in-memory list partly refilled and
                                  // unsaved, while the preferences keep the previous list.
                                  vehiclesStorage.vehicles.clear();
                                  jsonArray = response.getJSONArray("data");
                                  for (int i = 0; i < jsonArray.length(); i++)
                                  {
                                    // Each element must be an object with string fields number and
                                    // cin; a two-element array yields two vehicles in response
                                    // order.
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    String number = jsonObject.getString("number");
                                    String cin = jsonObject.getString("cin");
                                    Vehicle vehicle = new Vehicle(number, cin);
                                    vehiclesStorage.vehicles.add(vehicle);
                                  }
                                  // The list is saved only after the whole array parsed.
                                  saveVehiclesStorage();

                                  if (list != null)
                                    list.operationExecuted(true);
                                }
                                catch (JSONException ignored)
                                {
                                  if (list != null)
                                    list.operationExecuted(false);
                                }
                              }
                            }, false);
  }

  public void getTours(NetworkOperation.OperationDoneListener list)
  {
    Configuration.getInstance().networkApi.execute(getToursOperation(list));
  }

  private NetworkOperation getToursOperation(final NetworkOperation.OperationDoneListener list)
  {
    // Same request shape as the vehicles operation: no data, asynchronous, and no multipart form
    // data expected.
    return networkExecuteOp(Operations.GET_TOURS, null, true,
                            new NetworkOperation.OperationResultListener()
                            {
                              @Override public void operationExecuted(NetworkOperation op,
                                                                      boolean success,
                                                                      JSONObject response)
                              {
                                JSONArray jsonArray;

                                if (!success)
                                {
                                  if (list != null)
                                    list.operationExecuted(false);
                                  return;
                                }

                                try
                                {
                                  // Same rule as for vehicles: only a result of 1 replaces the
                                  // tours.
                                  if (response.getInt("result") != 1)
                                  {
                                    if (list != null)
                                      list.operationExecuted(false);
                                    return;
                                  }

                                  // Cleared first, so a parse error partway through leaves a
                                  // partial unsaved list in memory.
                                  toursStorage.tours.clear();
                                  jsonArray = response.getJSONArray("data");
                                  for (int i = 0; i < jsonArray.length(); i++)
                                  {
                                    // Unlike vehicles, the data array holds plain strings, each
                                    // becoming one tour's name.
                                    String jsonObject = jsonArray.getString(i);
                                    Tour tour = new Tour(jsonObject);
                                    toursStorage.tours.add(tour);
                                  }

                                  saveToursStorage();
                                  if (list != null)
                                    list.operationExecuted(true);
                                }
                                catch (JSONException ignored)
                                {
                                  if (list != null)
                                    list.operationExecuted(false);
                                }
                              }
                            }, false);
  }

  /**
   * Replaces all three storages with empty ones and saves them, overwriting what the preferences
   * held.
   */
  public void fullReset()
  {
    toursStorage = new ToursStorage();
    vehiclesStorage = new VehiclesStorage();
    formsStorage = new ListDataFormsStorage();
    saveStorages();
  }

  private void saveStorages()
  {
    saveToursStorage();
    saveVehiclesStorage();
    saveFormsStorage();
  }

  @SuppressWarnings("ConstantConditions") private void saveToursStorage()
  {
    // Each save key must match the one loadStorages reads. Changing one alone loses the stored
    // list on the next start.
    if (toursStorage != null)
      toursStorage.save("tours_storage", sharedPreferences);
  }

  @SuppressWarnings("ConstantConditions") private void saveVehiclesStorage()
  {
    if (vehiclesStorage != null)
      vehiclesStorage.save("vehicles_storage", sharedPreferences);
  }

  /**
   * Public so code that edits the forms list can store it; tours and vehicles are saved only from
   * within this class.
   */
  @SuppressWarnings("ConstantConditions") public void saveFormsStorage()
  {
    if (formsStorage != null)
      formsStorage.save("forms_storage", sharedPreferences);
  }

  /**
   * A load that throws IOException or returns null yields an empty storage for that slot, so every
   * field is non-null afterwards.
   */
  private void loadStorages()
  {
    try
    {
      toursStorage = (ToursStorage) ToursStorage.load("tours_storage", sharedPreferences, ToursStorage.class);
    }
    catch (IOException ignored)
    {
    }
    if (toursStorage == null)
      toursStorage = new ToursStorage();

    try
    {
      vehiclesStorage = (VehiclesStorage) VehiclesStorage.load("vehicles_storage", sharedPreferences, VehiclesStorage.class);
    }
    catch (IOException ignored)
    {
    }
    if (vehiclesStorage == null)
      vehiclesStorage = new VehiclesStorage();

    try
    {
      formsStorage = (ListDataFormsStorage) ListDataFormsStorage.load("forms_storage", sharedPreferences, ListDataFormsStorage.class);
    }
    catch (IOException ignored)
    {
    }
    if (formsStorage == null)
      formsStorage = new ListDataFormsStorage();

    // Writes every slot back, creating preference entries that did not exist yet.
    saveStorages();
  }
}
