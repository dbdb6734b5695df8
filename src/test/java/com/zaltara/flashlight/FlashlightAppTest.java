/*
 * Drives the flashlight app end to end under Robolectric: it taps the activity's button, widget
 * views and the notification, runs the service start each tap queued, and checks the torch state,
 * button images, notification and whether the service stopped itself. Helpers add fake cameras,
 * replay started-service intents and idle the main looper so that queued broadcasts and torch
 * reports run. The teardown leaves every test with the light off by sending a turn-off start.
 */
package com.zaltara.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

import java.time.Duration;

/** The app's jobs, run through its own code as Android joins it; Robolectric is the host. */
@RunWith(RobolectricTestRunner.class)
public class FlashlightAppTest {
    private Application app;
    private CameraManager cameraManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cameraManager = app.getSystemService(CameraManager.class);
    }

    @After
    public void turnOff() {
        // FlashlightService.isFlashlightOn is static, so switching off here keeps a light left on
        // from reaching the next test; the widget id -1 is the same default that
        // FlashlightReceiver passes when a tap carries none.
        run(new Intent(app, FlashlightService.class)
                .setAction(FlashlightActivity.EXTRA_TURN_FLASHLIGHT_OFF)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)).destroy();
        assertFalse(FlashlightService.isFlashlightOn());
    }

    /**
     * A null flash leaves FLASH_INFO_AVAILABLE unset, which errorPathsKeepTheTorchOff uses as a
     * camera that fails on access; true or false sets the key.
     */
    private void addCamera(String id, Boolean flash) throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        if (flash != null) {
            shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        }
        ((ShadowCameraManager) Shadow.extract(cameraManager)).addCamera(id, characteristics);
        // Records an off torch for the new camera so that torch(id) reads false before any toggle.
        cameraManager.setTorchMode(id, false);
    }

    private boolean torch(String id) {
        return ((ShadowCameraManager) Shadow.extract(cameraManager)).getTorchMode(id);
    }

    /** Runs FlashlightService with the intent that the app last started, as Android would. */
    private ServiceController<FlashlightService> runStartedService() {
        // getNextStartedService removes the intent from the queue, so each call replays a
        // different start.
        return run(shadowOf(app).getNextStartedService());
    }

    private static ServiceController<FlashlightService> run(Intent intent) {
        ServiceController<FlashlightService> service =
                Robolectric.buildService(FlashlightService.class, intent).create().startCommand(0, 1);
        // Idling runs the work that the start queued on the main looper, such as broadcasts to the
        // screen and posted torch reports.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private static void passGuard() {
        // Moves the main looper's clock 100 ms ahead and runs what falls due; tests call it
        // between one toggle and the next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static int imageOf(View button) {
        // Yields the drawable's resource id, which tests compare with R.drawable.flashlight and
        // flashlight_off.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launchShowsOffButtonWithEnlargedHitArea() {
        FlashlightActivity activity = Robolectric.buildActivity(FlashlightActivity.class).setup().get();
        ImageButton button = activity.findViewById(R.id.flashlightBtn);
        assertEquals(R.drawable.flashlight_off, imageOf(button));
        // The touch delegate is checked only after idling, once the work the activity queued on
        // the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((View) button.getParent()).getTouchDelegate());
    }

    @Test
    public void tapsSwitchTorchOnThenOff() throws Exception {
        // Camera 0 has no flash unit and camera 1 has one, so the torch must go on only on camera
        // 1.
        addCamera("0", false);
        addCamera("1", true);
        ActivityController<FlashlightActivity> screen = Robolectric.buildActivity(FlashlightActivity.class).setup();
        ImageButton button = screen.get().findViewById(R.id.flashlightBtn);

        button.performClick();
        ServiceController<FlashlightService> service = runStartedService();
        assertTrue(torch("1"));
        assertFalse(torch("0"));
        assertEquals(R.drawable.flashlight, imageOf(button));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("flashlight", shadowOf(notification).getContentTitle());
        assertEquals("toggle on/off", shadowOf(notification).getContentText());
        // While the light is on, the service keeps running in the foreground.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        passGuard();
        button.performClick();
        // The second start goes to the same service instance with start id 2, as Android delivers
        // a further start to a service that is already running.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(torch("1"));
        assertEquals(R.drawable.flashlight_off, imageOf(button));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Once the service is destroyed, its foreground notification is gone too.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void buttonFollowsServiceBroadcastsOnlyWhileResumed() throws Exception {
        addCamera("1", true);
        ActivityController<FlashlightActivity> screen = Robolectric.buildActivity(FlashlightActivity.class).setup();
        ImageButton button = screen.get().findViewById(R.id.flashlightBtn);

        // Starting the service directly, with no tap, still flips the resumed screen's button
        // through the service's broadcast.
        run(new Intent(app, FlashlightService.class));
        assertEquals(R.drawable.flashlight, imageOf(button));

        screen.pause();
        passGuard();
        run(new Intent(app, FlashlightService.class));
        assertFalse(torch("1"));
        // The paused screen keeps the on image, although the second start switched the torch off.
        assertEquals(R.drawable.flashlight, imageOf(button));
    }

    @Test
    public void notificationTapTogglesTheLight() throws Exception {
        addCamera("1", true);
        ServiceController<FlashlightService> service = run(new Intent(app, FlashlightService.class));
        passGuard();

        // Sending the notification's content intent queues a service start, which
        // runStartedService then runs to switch the light off.
        shadowOf(service.get()).getLastForegroundNotification().contentIntent.send();
        runStartedService();
        assertFalse(torch("1"));
        assertFalse(FlashlightService.isFlashlightOn());
    }

    @Test
    public void torchSwitchedOffElsewhereStopsTheService() throws Exception {
        addCamera("1", true);
        ActivityController<FlashlightActivity> screen = Robolectric.buildActivity(FlashlightActivity.class).setup();
        ImageButton button = screen.get().findViewById(R.id.flashlightBtn);
        button.performClick();
        runStartedService();
        passGuard();

        // The torch is switched off outside the app; the idle lets the posted torch report reach
        // the service.
        cameraManager.setTorchMode("1", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FlashlightService.isFlashlightOn());
        assertEquals(R.drawable.flashlight_off, imageOf(button));

        passGuard();
        // peek leaves the intent queued, so runStartedService below still runs it.
        Intent restart = shadowOf(app).peekNextStartedService();
        assertEquals(FlashlightActivity.EXTRA_TURN_FLASHLIGHT_OFF, restart.getAction());
        ServiceController<FlashlightService> service = runStartedService();
        assertFalse(torch("1"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void widgetTapTogglesTorchAndThatWidgetsImage() throws Exception {
        addCamera("1", true);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Both widgets share the layout; only the tapped one may change its image.
        int other = widgets.createWidget(FlashlightWidget.class, R.layout.main);
        int tapped = widgets.createWidget(FlashlightWidget.class, R.layout.main);

        widgets.getViewFor(tapped).findViewById(R.id.flashlightBtn).performClick();
        // Idling delivers the tap's broadcast to FlashlightReceiver, which queues the service
        // start.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        assertTrue(torch("1"));
        assertEquals(R.drawable.flashlight, imageOf(widgets.getViewFor(tapped).findViewById(R.id.flashlightBtn)));
        assertEquals(R.drawable.flashlight_off, imageOf(widgets.getViewFor(other).findViewById(R.id.flashlightBtn)));

        passGuard();
        widgets.getViewFor(tapped).findViewById(R.id.flashlightBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        assertFalse(torch("1"));
        assertEquals(R.drawable.flashlight_off, imageOf(widgets.getViewFor(tapped).findViewById(R.id.flashlightBtn)));
    }

    @Test
    public void errorPathsKeepTheTorchOff() throws Exception {
        // a turn-off request while the light is off
        ServiceController<FlashlightService> service = run(new Intent(app, FlashlightService.class)
                .setAction(FlashlightActivity.EXTRA_TURN_FLASHLIGHT_OFF));
        // A turn-off with nothing on stops the service at once.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(FlashlightService.isFlashlightOn());

        // no camera with a flash unit
        addCamera("0", false);
        run(new Intent(app, FlashlightService.class));
        assertFalse(torch("0"));
        assertFalse(FlashlightService.isFlashlightOn());

        // a camera that fails on access: logged, and the light, button and service are left off
        addCamera("2", null);
        // A fresh screen is built here so that the button's image after the failed start can be
        // checked.
        ImageButton button = Robolectric.buildActivity(FlashlightActivity.class).setup().get()
                .findViewById(R.id.flashlightBtn);
        button.performClick();
        service = runStartedService();
        assertFalse(torch("2"));
        assertFalse(FlashlightService.isFlashlightOn());
        assertEquals(R.drawable.flashlight_off, imageOf(button));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void startWithoutWidgetIdLeavesWidgetsAlone() throws Exception {
        addCamera("1", true);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(FlashlightWidget.class, R.layout.main);

        // The intent carries no widget id, so the service updates no widget even as the torch goes
        // on.
        run(new Intent(app, FlashlightService.class));
        assertTrue(torch("1"));
        assertEquals(R.drawable.flashlight_off, imageOf(widgets.getViewFor(widget).findViewById(R.id.flashlightBtn)));
    }
}
