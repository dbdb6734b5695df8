/*
 * Gives each app widget's button a click broadcast to FlashlightReceiver that carries the
 * ACTION_WIDGET_REFRESH action and that widget's id, and does this on every system update.
 */
package com.zaltara.flashlight;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

public class FlashlightWidget extends AppWidgetProvider {
    private static final String TAG = FlashlightWidget.class.getSimpleName();

    public static String ACTION_WIDGET_REFRESH = "ActionReceiverRefresh";

    public Context myContext;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.v(TAG, "onUpdate");

        myContext = context;
        for (int widgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.main);
            Intent intent = new Intent(context, FlashlightReceiver.class);
            intent.setAction(ACTION_WIDGET_REFRESH);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // The widget id is the request code, so each widget gets its own PendingIntent; with
            // flags 0, a shared code would return one existing PendingIntent with the old widget
            // id extra.
            PendingIntent pendingIntent = PendingIntent
                    .getBroadcast(context, widgetId, intent, 0);
            views.setOnClickPendingIntent(R.id.flashlightBtn,
                    pendingIntent);
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

}
