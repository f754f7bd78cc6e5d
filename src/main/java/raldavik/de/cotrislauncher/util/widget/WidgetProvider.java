/*
 * Home-screen widget whose button opens LogoActivity in a fresh task. onUpdate rebuilds the view
 * for each widget id it is given and attaches a tap intent that carries that id. The enable and
 * disable callbacks do nothing.
 */
package raldavik.de.cotrislauncher.util.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import raldavik.de.cotrislauncher.LogoActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;

/**
 * Home Screen Widget
 * Will launch RaldavikLauncher
 */
public class WidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
	    int[] appWidgetIds) {

	  final int N = appWidgetIds.length;

	  for (int i = 0; i < N; i++) {
	    int appWidgetId = appWidgetIds[i];

	    RemoteViews viewHandler 	= new RemoteViews(context.getPackageName(),R.layout.standard_widget_layout);
	    
	    Intent openLauncher			= new Intent(context,LogoActivity.class);
	    openLauncher.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
	    openLauncher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    
	    Configuration.getInstance().activeActivities.size();

	    // Encoding the whole intent, extras included, as its data URI makes each widget's intent
	    // distinct. Otherwise intents with the same request code 0 would match, and
	    // FLAG_UPDATE_CURRENT would let them overwrite each other's widget id.
	    openLauncher.setData(Uri.parse(openLauncher.toUri(Intent.URI_INTENT_SCHEME)));
	    
	    // From API 31 on, a PendingIntent must declare its mutability, so FLAG_MUTABLE is added
	    // there. Older versions use only FLAG_UPDATE_CURRENT.
	    PendingIntent pendingIntent = (Build.VERSION.SDK_INT >= 31) ? 
	    		PendingIntent.getActivity(context, 0, openLauncher, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE) :
	    		PendingIntent.getActivity(context, 0, openLauncher, PendingIntent.FLAG_UPDATE_CURRENT);


	    viewHandler.setOnClickPendingIntent(R.id.wiOpenButton, pendingIntent);

	    // Tell the AppWidgetManager to perform an update on the current app widget
	    appWidgetManager.updateAppWidget(appWidgetId, viewHandler);
	  }
	}

	@Override
	public void onEnabled(Context context) {
	}

	@Override
	public void onDisabled(Context context) {
	}
	
}
