package com.zaltara.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageButton;

/**
 * Main screen with one toggle button; the button image mirrors the torch state reported by
 * FlashlightService.
 */
public class FlashlightActivity extends AppCompatActivity {
    public static final String EXTRA_FLASHLIGHT_ON = "extra_flashlight_on";
    public static final String EXTRA_TURN_FLASHLIGHT_OFF = "extra_turn_flashlight_off";

    private FlashlightActivityReceiver myReceiver;

    /**
     * Receives the local "flashlight_activity_receiver" broadcasts sent by the service and its
     * torch callback; it is registered only between onResume and onPause.
     */
    public class FlashlightActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ImageButton flashlightBtn = findViewById(R.id.flashlightBtn);
            // A broadcast without the extra reads as off, so the button shows the off image.
            boolean flashlightOn = intent.getBooleanExtra(EXTRA_FLASHLIGHT_ON, false);
            if (flashlightOn) {
                // turned on
                flashlightBtn.setImageResource(R.drawable.flashlight);
            } else {
                // turned off
                flashlightBtn.setImageResource(R.drawable.flashlight_off);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flashlight);

        final ImageButton flashlightBtn = findViewById(R.id.flashlightBtn);

        // set up on click listener to start the flashlight service
        flashlightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // change the image button to match the new state (should match opposite of on)
                // The image is set from the state before the toggle, because the service will flip
                // it; a later broadcast from the torch callback corrects it if the toggle fails.
                if (FlashlightService.isFlashlightOn()) {
                    // turn it off
                    flashlightBtn.setImageResource(R.drawable.flashlight_off);
                } else {
                    // turn it on
                    flashlightBtn.setImageResource(R.drawable.flashlight);
                }
                Intent flashlightServiceIntent = new Intent(getApplicationContext(), FlashlightService.class);
                // From API 26 a background-started service must be started as foreground; doWork
                // calls startForeground on every start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getApplicationContext().startForegroundService(flashlightServiceIntent);
                } else {
                    getApplicationContext().startService(flashlightServiceIntent);
                }
            }
        });

        // use a touch delegate on the parent to enlarge the button's hit area
        final View parent = (View) flashlightBtn.getParent();
        // Posted so the hit rect is read after layout; before that getHitRect returns an empty
        // rect.
        parent.post( new Runnable() {
            public void run() {
                final Rect rect = new Rect();
                flashlightBtn.getHitRect(rect);
                // Grows the touch area by 200 pixels on every side, e.g. a 100x100 button becomes
                // 500x500, within the parent's bounds.
                rect.top -= 200;    // increase top hit area
                rect.left -= 200;   // increase left hit area
                rect.bottom += 200; // increase bottom hit area
                rect.right += 200;  // increase right hit area
                parent.setTouchDelegate( new TouchDelegate( rect , flashlightBtn));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // listen to flashlight service to update the toggle image button when the light is turned on from elsewhere
        if (myReceiver == null) {
            myReceiver = new FlashlightActivityReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver,
                    new IntentFilter("flashlight_activity_receiver"));
        }
    }

    @Override
    protected void onPause() {
        // Clears the field so the next onResume registers a fresh receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        myReceiver = null;
        super.onPause();
    }
}
