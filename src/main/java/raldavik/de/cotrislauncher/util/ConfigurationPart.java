package raldavik.de.cotrislauncher.util;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderUpdated;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import raldavik.de.cotrislauncher.util.config.AppConfig;
import raldavik.de.cotrislauncher.util.network.TimedNetworkOperation;

import java.util.List;

/**
 * Base of every part (tile) of the launcher. Configuration keeps the parts in configurationParts,
 * enables them by the permission string (rightIndex) and calls the hooks below.
 */
public abstract class ConfigurationPart {

    /** Set by Configuration.initPermissions (or directly for always enabled parts). */
    public boolean enabled = false;
    /** Only parts with show set get a tile in MainActivity. */
    public boolean show = true;
    /** Enabled regardless of the permission string. */
    public boolean isAlwaysEnabled = false;
    /** Parts that only exist in kiosk mode. */
    public boolean isAdditional = false;
    /** Tile order in MainActivity. */
    public int positionIndex = 0;
    /** Index into the permission string; below 0 the string is not consulted. */
    public int rightIndex = -1;
    /** Server configuration, set by Configuration after login. */
    public AppConfig appConfig;

    public ConfigurationPart() {
    }

    public void setPositionIndex(int positionIndex) {
        this.positionIndex = positionIndex;
    }

    public void setRightIndex(int rightIndex) {
        this.rightIndex = rightIndex;
    }

    /**
     * Adds a timed operation; an operation with the same alias already in the list is replaced.
     */
    protected void addOperationByName(List<TimedNetworkOperation> operations, TimedNetworkOperation operation) {
        if (operations == null || operation == null) {
            return;
        }
        for (int i = 0; i < operations.size(); i++) {
            TimedNetworkOperation existing = operations.get(i);
            if (existing != null && existing.alias != null && existing.alias.equals(operation.alias)) {
                operations.set(i, operation);
                return;
            }
        }
        operations.add(operation);
    }

    /**
     * Invisible parts get a tile only while logged in and enabled.
     */
    public boolean isInvisible() {
        return false;
    }

    public abstract Class<?> getStartActivity();

    public abstract Class<?> getSettingsActivity();

    public abstract int getImageResource();

    public abstract String getAppName();

    public abstract String getAppNameDisplay(Context context);

    public abstract List<Fragment> getTutorialFragments(Context context);

    public abstract void loadUserStorages();

    public abstract void reset(Context context);

    public abstract void resetForAutoLogout(Context context);

    public abstract void fullReset(Context context);

    public abstract void onBootUpReceiver(Context context);

    public abstract void onAppStarted(Context context);

    public abstract void onTimedOperationsInit(List<TimedNetworkOperation> operations);

    public abstract void onCreateConfig(AppConfig appConfig);

    public abstract void onTomTomNewOrder(Context context, Order order);

    public abstract void onTomTomNewOrderUpdated(Context context, OrderUpdated orderUpdated);

    public abstract void onTomTomDriverChanged(Context context, Driver driver);

    public abstract void onTomTomTextReceived(Context context, TextMessage textMessage);
}
