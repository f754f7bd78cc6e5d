/*
 * Started service that resets one widget to the plain standard layout and then stops. The layout
 * is applied without a click intent.
 */
package raldavik.de.cotrislauncher.util.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import raldavik.de.cotrislauncher.R;

/**
 * Updates the given widget with the standard widget layout
 */
public class WidgetService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY lets the system restart the service with a null intent. That case is
		// handled by stopping right away.
		if (intent == null) {
			stopSelf(startId);
			return Service.START_STICKY;
		}

		// If no id extra is present, widget id 0 is used.
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		RemoteViews remoteViews = new RemoteViews(getPackageName(),
				R.layout.standard_widget_layout);
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		stopSelf(startId);

		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means binding is not supported, so the service can only be started.
		return null;
	}

}
