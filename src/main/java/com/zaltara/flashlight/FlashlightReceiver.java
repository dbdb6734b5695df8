/*
 * Turns a widget tap broadcast into a start of FlashlightService, forwarding the tapped widget's
 * id.
 */
package com.zaltara.flashlight;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the widget button's tap and starts FlashlightService with that widget's id, which
 * toggles the light.
 */
public class FlashlightReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent flashlightServiceIntent = new Intent(context, FlashlightService.class);
        // A broadcast without a widget id forwards -1.
        flashlightServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // From Android 8.0 a service started from the background must be a foreground start, and
        // the service must then promote itself with startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(flashlightServiceIntent);
        } else {
            context.startService(flashlightServiceIntent);
        }
    }
}
