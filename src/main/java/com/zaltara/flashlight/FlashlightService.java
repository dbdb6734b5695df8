package com.zaltara.flashlight;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Toggles the camera torch on each start and keeps the widget, the activity button and a
 * foreground notification in step with it. The state is static so the activity can read it through
 * isFlashlightOn.
 */
public class FlashlightService extends JobIntentService {
    private static final String TAG = FlashlightService.class.getSimpleName();
    private static boolean flashLightStatus;
    private static String mCameraId;
    // hold onto widget id so we can reset it back when light is off
    private static int mWidgetId = -1;
    private NotificationManager mNotificationManager;

    private enum WidgetState {
        OFF(R.drawable.flashlight_off),
        ON(R.drawable.flashlight),
        /**
         * FOCUS uses the off image and gets no click intent in createWidgetWithState.
         */
        FOCUS(R.drawable.flashlight_off);

        private int mDrawRes;

        WidgetState(int drawRes) {
            this.mDrawRes = drawRes;
        }

        public int getDrawable() {
            return mDrawRes;
        }
    }

    // set while the torch is being turned on so the callback doesn't treat the
    // transition as the torch being shut off
    private boolean flashLightBeingTurnedOn = false;

    /**
     * Registered in flashLightOn and unregistered in flashLightOff or when switching on fails, so
     * it only hears torch changes while this service holds the light.
     */
    CameraManager.TorchCallback mTorchCallback = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            Log.d("torchCallback", "torch mode changed: " + cameraId + ": " + enabled);
            // broadcast torch status back to activity so image button can be updated
            Intent intent = new Intent("flashlight_activity_receiver");
            intent.putExtra(FlashlightActivity.EXTRA_FLASHLIGHT_ON, enabled);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            // Acts only when the torch goes off while still marked on and not during the turn-on
            // window, i.e. something other than this service turned it off.
            if (!flashLightBeingTurnedOn && !enabled && flashLightStatus) {
                // torch went off while we still had it marked as on; sync our state
                flashLightOff();
                // flashLightOff has already cleared the status, so the delayed start below does
                // not toggle the light back on; it takes the off branch of doWork and stops the
                // service.
                if (mWidgetId >= 0) {
                    createWidgetWithState(mWidgetId, WidgetState.OFF);
                }

                // after a short delay, ask the service to turn the flashlight off
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Intent flashlightServiceIntent = new Intent(getApplicationContext(), FlashlightService.class);
                        flashlightServiceIntent.setAction(FlashlightActivity.EXTRA_TURN_FLASHLIGHT_OFF);
                        flashlightServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getApplicationContext().startForegroundService(flashlightServiceIntent);
                        } else {
                            getApplicationContext().startService(flashlightServiceIntent);
                        }
                    }
                };

                Handler handler = new Handler();
                // The 100 ms delay lets the callback return before the service restarts.
                handler.postDelayed(myRunnable, 100);
            }
            super.onTorchModeChanged(cameraId, enabled);
        }

        @Override
        public void onTorchModeUnavailable(String cameraId) {
            Log.d("torchCallback", "torch mode Unavailable: " + cameraId);
            super.onTorchModeUnavailable(cameraId);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate: service starting");
        mNotificationManager = Utils.getNotificationManager(this);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Both entry points go to doWork, so every intent toggles the light once.
        Log.v(TAG, "Missed Call Service onHandleWork");

        doWork(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand");

        doWork(intent);

        // START_NOT_STICKY: If this service's process is killed while it is started, and
        // there are no pending start calls to deliver, then don't recreate the service
        return START_NOT_STICKY;
    }

    public void doWork(Intent intent) {
        // Keeps the stored widget id when the intent has none, e.g. starts from the activity or
        // the notification.
        mWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);

        // Runs before any other work so a service started with startForegroundService meets the
        // foreground requirement, even when it is about to stop.
        startForeground(1, Utils.getNotification(mWidgetId, this, "flashlight", "toggle on/off", R.drawable.lightbulb_notify));

        // A start while the light is on, or any start with the turn-off action, turns the light
        // off; any other start turns it on.
        if (flashLightStatus || FlashlightActivity.EXTRA_TURN_FLASHLIGHT_OFF.equals(intent.getAction())) {
            // if flashlight is already on or we've been asked to turn it off then turn off the light
            flashLightOff();
            flashLightStatus = false;
            createWidgetWithState(mWidgetId, WidgetState.OFF);
            // also update activity button
            Intent activityIntent = new Intent("flashlight_activity_receiver");
            activityIntent.putExtra(FlashlightActivity.EXTRA_FLASHLIGHT_ON, false);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(activityIntent);

            // The service only stays alive while the light is on.
            stopSelf();
        } else {
            // flashLightOn sets flashLightStatus only once the torch is on; when it fails the
            // light, widget, activity button and service are left off.
            flashLightOn();
            createWidgetWithState(mWidgetId, flashLightStatus ? WidgetState.ON : WidgetState.OFF);
            if (!flashLightStatus) {
                Intent activityIntent = new Intent("flashlight_activity_receiver");
                activityIntent.putExtra(FlashlightActivity.EXTRA_FLASHLIGHT_ON, false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(activityIntent);
                stopSelf();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy: service destroyed");
        // leave foreground state; notifications are cleared below
        stopForeground(false);
        mNotificationManager.cancelAll();

        // this shouldn't happen but just in case turn flashlight off if it's still on; add warning log that it hadn't turned off already

        if (flashLightStatus) {
            Log.w(TAG, "Flashlight was still on");
            flashLightOff();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static boolean isFlashlightOn() {
        return flashLightStatus;
    }

    /**
     * Uses the first camera that reports a flash unit. A non-null mCameraId means this service
     * already holds the torch.
     */
    private void flashLightOn() {
        if (mCameraId != null) {
            // light is already on
            return;
        }
        CameraManager camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        if (camManager == null) {
            return;
        }
        try {
            String[] cameraIds = camManager.getCameraIdList();
            if (cameraIds == null) {
                return;
            }
            CameraCharacteristics characteristics;
            for (String camId : cameraIds) {
                characteristics = camManager.getCameraCharacteristics(camId);
                if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                    // Set before setTorchMode because the callback can fire during the switch, and
                    // an off report then must not be taken as a shutdown.
                    flashLightBeingTurnedOn = true;

                    // register callback handler so we can track when torch is turned on and off
                    camManager.registerTorchCallback(mTorchCallback, null);

                    camManager.setTorchMode(camId, true);
                    mCameraId = camId;
                    flashLightStatus = true;

                    // create a slight delay so it doesn't immediately turn off when it's turned on
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // torch has now started so allow turning off
                            flashLightBeingTurnedOn = false;
                        }
                    };

                    Handler handler = new Handler();
                    // Clears the guard 100 ms later, after the torch has had time to report that
                    // it is on.
                    handler.postDelayed(myRunnable, 100);
                    break;
                }
            }
        } catch (Exception e) {
            // Camera access failures are logged and the torch callback dropped; the light stays
            // off and mCameraId stays null.
            Log.d("flashlightOn", "error: " + e.getMessage());
            camManager.unregisterTorchCallback(mTorchCallback);
        }
    }

    private void flashLightOff() {
        CameraManager camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // With no camera held, nothing is cleared, including flashLightStatus; doWork clears
            // that itself.
            if (mCameraId != null) {
                if (camManager != null) {
                    camManager.setTorchMode(mCameraId, false);
                    camManager.unregisterTorchCallback(mTorchCallback);
                }
                flashLightStatus = false;
                mCameraId = null;
            }
        } catch (Exception e) {
            Log.d("flashlightOff", "error: " + e.getMessage());
        }
    }

    private void createWidgetWithState(int widgetId, WidgetState widgetState) {
        // Negative ids mean no widget is known, so there is nothing to update.
        if (widgetId >= 0) {
            Context context = getApplicationContext();

            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.main);
            views.setImageViewResource(R.id.flashlightBtn, widgetState.getDrawable());

            switch (widgetState) {
                // ON falls through to OFF, so both states get a fresh click intent.
                case ON:
                    // don't do any changes for focus state for now
                case OFF:
                    Log.v(TAG, "Renewing pending intent for widget");

                    // create a PendingIntent that will run when the widget is tapped
                    Intent flashLightIntent = new Intent(context, FlashlightReceiver.class);
                    flashLightIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    // get a PendingIntent to send the intent above
                    // Using the widget id as request code gives each widget its own PendingIntent.
                    PendingIntent flashLightPendingIntent = PendingIntent.getBroadcast(context, widgetId, flashLightIntent, 0);
                    views.setOnClickPendingIntent(R.id.flashlightBtn, flashLightPendingIntent);
                    break;
            }
            // Pass the layout to the app widget manager
            widgetManager.updateAppWidget(widgetId, views);
        }
    }
}
