/*
 * Runs StartActivity and SettingsActivity under Robolectric and checks what each user action does
 * to the light, the saved flags, the battery readout and the ongoing notification. Each test first
 * shapes the fake device with device() and then starts the app through launch(), which resolves
 * the real launcher intent. After a tap or broadcast the main looper is idled, so posted work
 * finishes before any assertion. Torch state is read from the shadow CameraManager's camera "0".
 * The notification is read back by id 1 and inflated from its RemoteViews so its buttons can be
 * clicked. Preferences live for the whole test, so a second launch() sees what the first one
 * stored.
 */
package com.syrelix.gastry.torch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private Application app;
    /**
     * Belongs to the activity that launch() started most recently; tearDown and the next launch()
     * use it to end that activity.
     */
    private ActivityController<? extends Activity> controller;
    private StartActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // isOn is static, so each test ends with the activity destroyed and the light off.
        if (controller != null && !activity.isDestroyed()) {
            // The lifecycle runs in its normal order. Tests that already destroyed the activity,
            // such as leavingTurnsLightOffAndCancelsNotification, skip this step, so no activity
            // is destroyed twice.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Passing false only clears the feature flag and registers no camera. Tests without a flash
     * therefore never read torch().
     */
    private void device(boolean flash) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        if (flash) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            // Marks camera "0" as having a flash, so a lookup that picks the first camera with
            // FLASH_INFO_AVAILABLE (as Lantern.init does) finds it.
            shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
            shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
            // Permission is granted up front so that flash tests reach the torch.
            // flashWithoutCameraPermissionAsksAndStaysOff revokes it only after launch.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
    }

    /** Builds the activity that the intent names, as the system would start it. */
    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        // The intent must name a component, or getComponent() gives null. setup() takes the
        // activity through create, start, resume and visible, as a real start would.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    /** Starts the app as its launcher does: the activity the manifest names for MAIN/LAUNCHER. */
    private void launch() throws Exception {
        // Ends any activity an earlier launch() in the same test left running, so two
        // StartActivity instances never run at once.
        tearDown();
        // getLaunchIntentForPackage gives null when the manifest declares no launcher entry, and
        // the test then fails here.
        controller = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The cast also checks that the launcher entry is StartActivity.
        activity = (StartActivity) controller.get();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // The click runs its listener directly; idling then runs whatever that listener posted to
        // the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean torch() {
        // The shadow records the last mode set through setTorchMode, which is how the flashlight
        // is switched.
        return shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0");
    }

    private int background() {
        // Works only while the root background is a plain ColorDrawable; any other drawable throws
        // ClassCastException here.
        return ((ColorDrawable) activity.findViewById(R.id.rootLayout).getBackground()).getColor();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int image(View view) {
        // Compares icons by the resource id they were loaded from, not by pixels.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private Notification notification() {
        // Gives null when nothing is posted under id 1; the tests that expect a cancelled
        // notification rely on that.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private View notificationView() {
        // Each call inflates fresh views from the notification posted at that moment. After a
        // change, call it again instead of reusing an older view.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void startStoresDefaultsAndPostsNotification() throws Exception {
        device(true);
        launch();
        assertNotNull(activity.findViewById(R.id.adView));
        // With a flash present, the first start records the defaults and chooses torch mode.
        assertFalse(Contexto.isFirstStart(app));
        assertTrue(Contexto.isShowNotification(app));
        assertFalse(Contexto.isTurnOnStart(app));
        assertTrue(Contexto.isTorchMode(app));
        assertEquals(R.drawable.torch_icon_white, image(activity.findViewById(R.id.imageViewTorchIcon)));
        assertNotNull(notification());
    }

    @Test
    public void firstStartWithoutFlashChoosesScreenAndLaterStartKeepsIt() throws Exception {
        device(false);
        // With no flash, the first start stores screen mode. The second launch has a flash but
        // keeps that choice, because it is no longer a first start.
        launch();
        assertFalse(Contexto.isTorchMode(app));
        device(true);
        launch();
        assertFalse(Contexto.isTorchMode(app));
        assertEquals(R.drawable.smartphone_icon_white, image(activity.findViewById(R.id.imageViewScreenIcon)));
    }

    @Test
    public void batteryBroadcastShowsLevelAndIcon() throws Exception {
        launch();
        // Each pair is a level and the icon it should show. 96 and 95 mark the edge between the
        // full icon and the next one; the other values only sample one level inside each lower
        // band.
        int[][] levels = {{96, R.drawable.battery_icon_100}, {95, R.drawable.battery_icon_75}, {65, R.drawable.battery_icon_50},
                {45, R.drawable.battery_icon_25}, {15, R.drawable.battery_icon_0}};
        for (int[] level : levels) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level[0]));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(level[0] + "%", text(activity, R.id.batteryText));
            assertEquals(level[1], image(activity.findViewById(R.id.imageViewBattery)));
        }
        // A broadcast with no level extra shows 0%, so a missing level reads as zero.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0%", text(activity, R.id.batteryText));
    }

    @Test
    public void modeIconsSwitchModeAndKeepScreenOn() throws Exception {
        device(true);
        launch();
        tap(R.id.imageViewScreenIcon);
        assertFalse(Contexto.isTorchMode(app));
        assertEquals(R.drawable.torch_icon_blue, image(activity.findViewById(R.id.imageViewTorchIcon)));
        assertEquals(R.drawable.smartphone_icon_white, image(activity.findViewById(R.id.imageViewScreenIcon)));
        // Screen mode holds the screen on, and switching back to torch mode clears the flag again
        // (checked below).
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        tap(R.id.imageViewTorchIcon);
        assertTrue(Contexto.isTorchMode(app));
        assertEquals(R.drawable.torch_icon_white, image(activity.findViewById(R.id.imageViewTorchIcon)));
        assertEquals(R.drawable.smartphone_icon_blue, image(activity.findViewById(R.id.imageViewScreenIcon)));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void powerButtonTogglesFlash() throws Exception {
        device(true);
        launch();
        tap(R.id.imageViewPowerButton);
        assertTrue(torch());
        // While lit, the glow behind the power button shows and the mode icons are hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewPowerButtonGradient).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageViewTorchIcon).getVisibility());
        tap(R.id.imageViewPowerButton);
        assertFalse(torch());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewScreenIcon).getVisibility());
    }

    @Test
    public void flashWithoutCameraPermissionAsksAndStaysOff() throws Exception {
        device(true);
        launch();
        // Revoked after launch, so only the tap meets the missing permission. It must request code
        // 100 and leave the glow hidden.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        tap(R.id.imageViewPowerButton);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageViewPowerButtonGradient).getVisibility());
    }

    @Test
    public void powerButtonTogglesScreenLight() throws Exception {
        // device() is not called, so there is no flash and the first start picks screen mode.
        launch();
        tap(R.id.imageViewPowerButton);
        assertEquals(Color.WHITE, background());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageViewScreenIcon).getVisibility());
        tap(R.id.imageViewPowerButton);
        assertEquals(app.getResources().getColor(R.color.colorBackgroundBlue), background());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewTorchIcon).getVisibility());
    }

    @Test
    public void settingsShowAndSaveFlags() throws Exception {
        launch();
        tap(R.id.imageViewSettings);
        // getNextStartedActivity takes the settings intent that the tap recorded, and open()
        // builds the screen it names.
        Activity settings = open(shadowOf(activity).getNextStartedActivity()).get();
        CheckBox notify = settings.findViewById(R.id.checkBoxShowNotification);
        assertTrue(notify.isChecked());
        assertEquals("Enabled", text(settings, R.id.textViewShowNotificationStatus));
        // Each checkbox click saves its flag at once, with no save step, and updates its status
        // text.
        notify.performClick();
        settings.findViewById(R.id.checkBoxTurOnStart).performClick();
        assertFalse(Contexto.isShowNotification(app));
        assertTrue(Contexto.isTurnOnStart(app));
        assertEquals("Disabled", text(settings, R.id.textViewShowNotificationStatus));
        // A fresh settings screen must read the flags back from storage.
        settings = open(new Intent(app, SettingsActivity.class)).get();
        assertFalse(((CheckBox) settings.findViewById(R.id.checkBoxShowNotification)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.checkBoxTurOnStart)).isChecked());
        assertEquals("Enabled", text(settings, R.id.textViewTurOnStartStatus));
    }

    @Test
    public void lightComesOnAtStartWhenSet() throws Exception {
        launch();
        // Set after a first launch, so the flag is stored for an app that has already had its
        // first start.
        Contexto.setTurnOnStart(true, app);
        launch();
        assertEquals(Color.WHITE, background());
    }

    @Test
    public void notificationShowsLitModeAndIsCancelledWhenOff() throws Exception {
        launch();
        tap(R.id.imageViewPowerButton);
        View view = notificationView();
        // In the notification, the lit mode's icon is white and the other mode's icon is blue.
        assertEquals(R.drawable.torch_icon_blue, image(view.findViewById(R.id.imageViewTorch)));
        assertEquals(R.drawable.smartphone_icon_white, image(view.findViewById(R.id.imageViewSmartphone)));
        tap(R.id.imageViewPowerButton);
        assertEquals(R.drawable.smartphone_icon_blue, image(notificationView().findViewById(R.id.imageViewSmartphone)));
        Contexto.setShowNotification(false, app);
        // Stopping and starting again, without destroying, must withdraw the notification once the
        // flag is off.
        controller.pause().stop().start();
        assertNull(notification());
    }

    @Test
    public void notificationTorchButtonSwitchesLitScreenToFlash() throws Exception {
        device(true);
        launch();
        tap(R.id.imageViewScreenIcon);
        tap(R.id.imageViewPowerButton);
        // The torch button's effect lands by idling the looper alone, with no new intent delivered
        // to the activity.
        notificationView().findViewById(R.id.imageViewTorch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Contexto.isTorchMode(app));
        assertTrue(torch());
        assertEquals(app.getResources().getColor(R.color.colorBackgroundBlue), background());
        assertEquals(R.drawable.torch_icon_white, image(notificationView().findViewById(R.id.imageViewTorch)));
    }

    @Test
    public void notificationScreenButtonSwitchesLitFlashToScreen() throws Exception {
        device(true);
        launch();
        tap(R.id.imageViewPowerButton);
        notificationView().findViewById(R.id.imageViewSmartphone).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Robolectric does not hand the started intent to the running instance, so the test
        // delivers it as a new intent itself.
        controller.newIntent(intent);
        assertFalse(Contexto.isTorchMode(app));
        assertFalse(torch());
        assertEquals(Color.WHITE, background());
    }

    @Test
    public void newIntentWithoutScreenExtraChangesNothing() throws Exception {
        device(true);
        launch();
        // An intent without the extra that the screen button adds must leave the mode and the
        // light as they were.
        controller.newIntent(new Intent(app, StartActivity.class));
        assertTrue(Contexto.isTorchMode(app));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageViewPowerButtonGradient).getVisibility());
    }

    @Test
    public void notificationIconAndNameBringStartActivityBack() throws Exception {
        launch();
        View view = notificationView();
        for (int id : new int[]{R.id.imageViewIcon, R.id.textViewName}) {
            view.findViewById(id).performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
            // Only these two flag bits are masked out, so any other flags on the intent do not
            // affect the check.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                    intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }

    @Test
    public void dismissingNotificationFinishesBothScreens() throws Exception {
        launch();
        tap(R.id.imageViewSettings);
        Activity settings = open(shadowOf(activity).getNextStartedActivity()).get();
        // The named receiver gets an intent whose action is not the dismiss action, and it must
        // leave the activity running.
        app.sendBroadcast(new Intent(app, StartActivity.OnCloseNotification.class).setAction("other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // Sending deleteIntent acts like the user swiping the notification away; it must finish
        // both screens.
        notification().deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTurnsLightOffAndCancelsNotification() throws Exception {
        device(true);
        launch();
        tap(R.id.imageViewPowerButton);
        // Leaving while the flash is lit must turn it off and remove the notification.
        controller.pause().stop().destroy();
        assertFalse(torch());
        assertNull(notification());
    }
}
