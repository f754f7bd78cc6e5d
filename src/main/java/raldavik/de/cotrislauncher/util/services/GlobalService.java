/*
 * Base for the app's services: holds the context and NetworkApi used by subclasses, and the
 * preference keys under which the service login data is stored.
 */
package raldavik.de.cotrislauncher.util.services;

import android.app.Service;
import android.content.Context;

import raldavik.de.cotrislauncher.util.network.NetworkApi;

public abstract class GlobalService extends Service {
    protected Context mContext;
    public static final String SERVICE_ACCOUNT = "service_account";
    public static final String SERVICE_USER = "service_user";
    public static final String SERVICE_PASSWORD = "service_password";

    protected NetworkApi networkApi;
}
