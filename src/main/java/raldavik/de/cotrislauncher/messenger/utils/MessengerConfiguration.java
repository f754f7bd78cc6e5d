/*
 * Messenger part of the launcher configuration. It keeps a driver list mirrored as Moshi JSON
 * under "container-data" in the private "messenger" SharedPreferences, and the constructor loads
 * that list. A timed GET_USERS operation with a 3600 interval passes each successful result to
 * saveData, which replaces the list and stores it again. sendMessage issues SEND_MESSAGE with
 * number and message parameters. Both network helpers pass the messenger app path and name to the
 * shared network API. Full reset and auto-logout empty the list and save it; the other lifecycle
 * hooks are empty or return fixed values.
 */
package raldavik.de.cotrislauncher.messenger.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderUpdated;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.messenger.MainActivity;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.MoshiObject;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.config.AppConfig;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.network.TimedNetworkOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MessengerConfiguration extends ConfigurationPart
{
	private static final String TAG = "MsgConf";

	public static final String APP_PATH_NETWORK = "apps/messenger";
	public static final String APP_NAME = "messenger_app";

	/**
	 * Replaced in the constructor by loadContainer and later by saveData. saveContainer refuses to
	 * write while it is null, and saveData turns null into an empty list.
	 */
	public List<Driver> drivers = new ArrayList<>();

	protected SharedPreferences sharedPreference;

	public MessengerConfiguration(Context context)
	{
		sharedPreference = context.getSharedPreferences("messenger", Context.MODE_PRIVATE);
		loadContainer();
	}

	/**
	 * Kapselt das Ausführen eines Netzwerkbefehls.
	 *
	 * @param operation Der Operationstyp.
	 * @param params    Parameter der Operation.
	 * @param withCache Wird an die Netzwerk-API durchgereicht.
	 * @param listener  Der Listener, der nach Ausführung aufgerufen wird.
	 * @param silent    Wird an die Netzwerk-API durchgereicht.
	 */
	public void networkExecute(Operations operation, String[] params, boolean withCache, NetworkOperation.OperationResultListener listener, boolean silent)
	{
		// The flag after the operation name is true only for GET_USERS; networkExecuteOp derives
		// it the same way.
		Configuration.getInstance().networkApi.execute(operation.getValue(), operation == Operations.GET_USERS, params, withCache, silent, MessengerConfiguration.APP_PATH_NETWORK, MessengerConfiguration.APP_NAME, listener);
	}

	/**
	 * Erzeugt eine Netzwerkoperation, ohne sie auszuführen.
	 *
	 * @param operation Der Operationstyp.
	 * @param params    Parameter der Operation.
	 * @param withCache Wird an die Netzwerk-API durchgereicht.
	 * @param listener  Der Listener, der nach Ausführung aufgerufen wird.
	 * @param silent    Wird an die Netzwerk-API durchgereicht.
	 */
	public NetworkOperation networkExecuteOp(Operations operation, String[] params, boolean withCache, NetworkOperation.OperationResultListener listener, boolean silent)
	{
		return Configuration.getInstance().networkApi.generateNetworkOperation(operation.getValue(), operation == Operations.GET_USERS, params, withCache, silent, MessengerConfiguration.APP_PATH_NETWORK, MessengerConfiguration.APP_NAME, listener);
	}

	@Override
	public void fullReset(Context context)
	{
		// Clearing before saving overwrites the stored JSON with an empty userdata list, so the
		// next load also yields no drivers.
		drivers.clear();
		saveContainer();
	}

	public boolean saveContainer()
	{
		// With no list or no preferences nothing is written, and false tells the caller so.
		if (drivers == null || sharedPreference == null) return false;

		DriverList driverList = new DriverList();
		driverList.driverList = this.drivers;

		String json = driverList.toJson(DriverList.class);

		// apply writes asynchronously, so true means the write was queued, not that it has
		// finished.
		sharedPreference.edit().putString("container-data", json).apply();

		return true;
	}

	boolean loadContainer()
	{
		// Reset first so that missing or unreadable stored data leaves an empty list rather than
		// an earlier one.
		drivers = new ArrayList<>();

		if (sharedPreference == null) return false;

		String json = sharedPreference.getString("container-data", "");

		// With no stored data it returns false and the empty list stays.
		if (json.equals("")) return false;

		try
		{
			// A parse failure is swallowed: drivers stays the empty list and the method still
			// returns true.
			DriverList driverList = (DriverList)MoshiObject.fromJson(DriverList.class, json);
			drivers = driverList.driverList;
		}
		catch (IOException ignored) { }

		return true;
	}

	public void sendMessage(String toDriver, String message)
	{
		String[] params = new String[2];
		// Parameters are key=value strings; for example toDriver "17" and message "Hi" give
		// "number=17" and "message=Hi".
		params[0] = "number=" + toDriver;
		params[1] = "message=" + message;
		// No listener is given, so the outcome of the send is not observed here.
		networkExecute(Operations.SEND_MESSAGE, params, true, null, true);
	}

	@Override
	public void loadUserStorages() { }

	@Override
	public Class<?> getStartActivity()
	{
		return MainActivity.class;
	}

	@Override
	public Class<?> getSettingsActivity()
	{
		return null;
	}

	@Override
	public String getAppName() { return MessengerConfiguration.APP_NAME; }

	@Override
	public String getAppNameDisplay(Context context) { return context.getString(R.string.app_messenger_title); }

	@Override
	public void onCreateConfig(AppConfig appConfig) { }

	@Override
	public int getImageResource() { return R.drawable.messenger_icon; }

	@Override
	public void onAppStarted(Context context) { }

	@Override
	public void onBootUpReceiver(Context context) { }

	@Override
	public void reset(Context context) { }

	@Override
	public void resetForAutoLogout(Context context)
	{
		// Auto-logout does the same as a full reset and wipes the stored drivers.
		fullReset(context);
	}

	@Override
	public List<Fragment> getTutorialFragments(Context context)
	{
		return new ArrayList<>();
	}

	@Override
	public void onTomTomNewOrder(Context context, Order order) { }

	@Override
	public void onTomTomNewOrderUpdated(Context context, OrderUpdated updatedOrder) { }

	@Override
	public void onTomTomDriverChanged(Context context, com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver driver) { }

	@Override
	public void onTomTomTextReceived(Context context, TextMessage textMessage) { }

	public void saveData(JSONObject data)
	{
		// Ensures a non-null list so that saveContainer below still writes when parsing fails.
		if (drivers == null) drivers = new ArrayList<>();

		try
		{
			DriverList driverList = (DriverList)MoshiObject.fromJson(DriverList.class, data.toString());
			// A response without userdata keeps the current list instead of clearing it.
			if (driverList.driverList != null) drivers = driverList.driverList;
		}
		catch (IOException e)
		{
			Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
		}

		// Runs even after a parse error, and then rewrites the unchanged current list.
		saveContainer();
	}

	@Override
	public void onTimedOperationsInit(List<TimedNetworkOperation> operations)
	{
		// Operation 1: Alle Messenger Kontakte erfragen.

		NetworkOperation operation = networkExecuteOp(MessengerConfiguration.Operations.GET_USERS, null, false, new NetworkOperation.OperationResultListener()
		{
			@Override
			public void operationExecuted(NetworkOperation operation, boolean success, JSONObject result)
			{
				// Failed fetches leave both the in-memory and the stored list untouched.
				if (!success) return;

				saveData(result);
			}
		}, false);

		// Interval 60L * 60L = 3600, computed as a long.
		TimedNetworkOperation nwOperation = new TimedNetworkOperation("GetAppUsers", 60L * 60L, operation);
		addOperationByName(operations, nwOperation);
	}

	public enum Operations
	{
		/**
		 * getValue returns these strings, and the network helpers send them as the operation name.
		 */
		SEND_MESSAGE("send-message"),
		GET_USERS("get-users");

		private final String name;

		Operations(String name)
		{
			this.name = name;
		}

		public String getValue()
		{
			return this.name;
		}
	}
}
