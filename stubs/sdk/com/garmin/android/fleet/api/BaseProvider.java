// Stand-in for the Garmin fleet API (com.garmin.android.fleet.api, on Garmin fleet devices only), which no registry serves:
// base of the providers, binding to the fleet service.
package com.garmin.android.fleet.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Binds to the service named by {@link #getBindServiceAction()} in {@link #getServicePackageName()}.
 * Where no such service is installed (any device but a Garmin fleet device) bindService throws
 * ServiceNotAvailableException.
 */
public abstract class BaseProvider<T> {
    private ServiceConnection connection;

    protected BaseProvider() {
    }

    protected abstract String getServicePackageName();

    protected abstract String getBindServiceAction();

    protected abstract void connectServiceInterface(IBinder service);

    protected abstract void disconnectServiceInterface();

    protected abstract boolean checkServiceReady() throws RemoteException;

    @SuppressWarnings("unchecked")
    public synchronized void bindService(Context context, final IConnectionListener<T> listener)
            throws ServiceNotAvailableException, AlreadyBoundException {
        if (connection != null) {
            throw new AlreadyBoundException("Already bound to " + getBindServiceAction());
        }
        Intent intent = new Intent(getBindServiceAction());
        intent.setPackage(getServicePackageName());
        if (getBindServiceAction() == null || context.getPackageManager().resolveService(intent, 0) == null) {
            throw new ServiceNotAvailableException("Fleet API service not available");
        }
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                connectServiceInterface(service);
                if (listener != null) {
                    listener.onServiceConnected((T) BaseProvider.this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                disconnectServiceInterface();
                if (listener != null) {
                    listener.onServiceDisconnected((T) BaseProvider.this);
                }
            }
        };
        if (!context.getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            throw new ServiceNotAvailableException("Fleet API service not available");
        }
        connection = conn;
    }
}
