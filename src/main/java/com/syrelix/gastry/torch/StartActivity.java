/*
 * Main flashlight screen: it lights either the camera flash through Lantern or the whole screen in
 * white, shows the battery level, and mirrors the on/off state and mode in a custom notification.
 * The power button calls turnOnOffTorch, which picks flash or screen from the torch-mode setting
 * in Contexto, updates the icons and the static isOn flag, and then rebuilds the notification.
 * Taps on the notification come back either as a broadcast to TorchButtonListener or as a new
 * intent handled in onNewIntent; both reach this activity through Contexto. Dismissing the
 * notification finishes both screens through OnCloseNotification.
 */
package com.syrelix.gastry.torch;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import github.nisrulz.lantern.Lantern;

public class StartActivity extends AppCompatActivity {

    private static final String TOAST_TEXT = "Test ads are being shown. " + "To show live ads, replace the ad unit ID in res/values/strings.xml with your own ad unit ID.";
    /**
     * Static so that the nested receivers can read it without an instance; true while the flash or
     * the white screen is lit.
     */
    private static boolean isOn;
    /**
     * Whether the device reports a camera flash; decides whether Lantern is initialized and
     * whether torch or screen mode is the first-run default.
     */
    private boolean flashAvalible;

    private ImageView imageViewTorchIcon;
    private ImageView imageViewScreenIcon;
    private ImageView imageViewPowerButton;
    private ImageView imageViewPowerButtonGradient;
    private ImageView imageViewBattery;
    private ImageView imageViewSettings;
    private TextView batteryText;

    /**
     * The "level" extra, 0 when absent, is shown as a percentage as it is and also picks the
     * battery icon.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra("level", 0);
            batteryText.setText(String.valueOf(level) + "%");
            setBatteryIcon(level);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        Contexto.setStartActivity(this);

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().setRequestAgent("android_studio:ad_template").build();
        adView.loadAd(adRequest);

        // ACTION_BATTERY_CHANGED is sticky, so the text and icon update with the current level as
        // soon as the receiver is registered.
        registerReceiver(this.mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        imageViewPowerButton = findViewById(R.id.imageViewPowerButton);
        imageViewPowerButtonGradient = findViewById(R.id.imageViewPowerButtonGradient);
        imageViewTorchIcon = findViewById(R.id.imageViewTorchIcon);
        imageViewScreenIcon = findViewById(R.id.imageViewScreenIcon);
        imageViewBattery = findViewById(R.id.imageViewBattery);
        batteryText = findViewById(R.id.batteryText);
        imageViewSettings = findViewById(R.id.imageViewSettings);

        flashAvalible = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        imageViewTorchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTorchMode();
            }
        });

        imageViewScreenIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setScreenMode();
            }
        });

        imageViewPowerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnOnOffTorch(!isOn);
            }
        });

        imageViewSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingsIntent = new Intent(StartActivity.this, SettingsActivity.class);
                StartActivity.this.startActivity(settingsIntent);
            }
        });

        // Must run after the views and flashAvalible are set, because it reads both.
        onAppStart();
    }

    /**
     * Torch mode: highlights the torch icon, saves the mode, and lets the screen sleep because the
     * light comes from the flash.
     */
    private void setTorchMode() {
        imageViewTorchIcon.setImageResource(R.drawable.torch_icon_white);
        imageViewScreenIcon.setImageResource(R.drawable.smartphone_icon_blue);
        Contexto.setTorchMode(true, StartActivity.this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Screen mode does the reverse and keeps the screen on, because the display itself is the
     * light.
     */
    private void setScreenMode() {
        imageViewTorchIcon.setImageResource(R.drawable.torch_icon_blue);
        imageViewScreenIcon.setImageResource(R.drawable.smartphone_icon_white);
        Contexto.setTorchMode(false, StartActivity.this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Turning on in torch mode without camera permission only requests it with code 100 and leaves
     * isOn false, so the button has to be pressed again. Turning off undoes whichever mode is
     * stored at that moment, so callers that switch modes turn the light off first. Every path
     * ends by rebuilding the notification.
     */
    private void turnOnOffTorch(boolean set) {
        if (set) {
            //Turn on
            if (Contexto.isTorchMode(this)) {
                // TORCH MODE
                if (ContextCompat.checkSelfPermission(StartActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
                    ActivityCompat.requestPermissions(StartActivity.this, new String[]{Manifest.permission.CAMERA}, 100);
                else {
                    Lantern.getInstance().turnOnFlashlight(StartActivity.this);
                    imageViewPowerButtonGradient.setVisibility(View.VISIBLE);
                    isOn = true;
                    imageViewTorchIcon.setVisibility(View.INVISIBLE);
                    imageViewScreenIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                // Screen torch
                RelativeLayout root = findViewById(R.id.rootLayout);
                root.setBackgroundColor(getResources().getColor(android.R.color.white));
                isOn = true;
                imageViewTorchIcon.setVisibility(View.INVISIBLE);
                imageViewScreenIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            //Turn off
            if (Contexto.isTorchMode(this)) {
                Lantern.getInstance().turnOffFlashlight(StartActivity.this);
            } else {
                RelativeLayout root = findViewById(R.id.rootLayout);
                root.setBackgroundColor(getResources().getColor(R.color.colorBackgroundBlue));
            }
            imageViewPowerButtonGradient.setVisibility(View.INVISIBLE);
            isOn = false;
            imageViewTorchIcon.setVisibility(View.VISIBLE);
            imageViewScreenIcon.setVisibility(View.VISIBLE);
        }
        // Runs on every path, including the permission request, so the notification always shows
        // the current isOn.
        setupNotification();
    }

    /**
     * Maps the level to five icons: 80 gives the 75 icon, 96 the full one, and exactly 15 the
     * empty one.
     */
    private void setBatteryIcon(int level) {
        if (level > 95) {
            imageViewBattery.setImageResource(R.drawable.battery_icon_100);
        } else if (level > 65) {
            imageViewBattery.setImageResource(R.drawable.battery_icon_75);
        } else if (level > 45) {
            imageViewBattery.setImageResource(R.drawable.battery_icon_50);
        } else if (level > 15) {
            imageViewBattery.setImageResource(R.drawable.battery_icon_25);
        } else {
            imageViewBattery.setImageResource(R.drawable.battery_icon_0);
        }
    }

    private void setupNotification() {
        if (Contexto.isShowNotification(StartActivity.this)) {
            // Posted under id 1 with a RemoteViews layout, so each call replaces the previous
            // notification.
            Notification notification = new Notification(R.drawable.torch_icon_notification, getString(R.string.app_name), System.currentTimeMillis());
            NotificationManager notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            //Update Notification's Controls
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
            //Update GUI
            if (isOn) {
                // When on, the white icon marks the active mode; when off, both icons are blue.
                if (Contexto.isTorchMode(this)) {
                    contentView.setImageViewResource(R.id.imageViewTorch, R.drawable.torch_icon_white);
                    contentView.setImageViewResource(R.id.imageViewSmartphone, R.drawable.smartphone_icon_blue);
                } else {
                    contentView.setImageViewResource(R.id.imageViewTorch, R.drawable.torch_icon_blue);
                    contentView.setImageViewResource(R.id.imageViewSmartphone, R.drawable.smartphone_icon_white);
                }
            } else {
                contentView.setImageViewResource(R.id.imageViewTorch, R.drawable.torch_icon_blue);
                contentView.setImageViewResource(R.id.imageViewSmartphone, R.drawable.smartphone_icon_blue);
            }

            notification.contentView = contentView;

            //Listen for Notification button pushes
            //Torch Button
            Intent torchIntent = new Intent(StartActivity.this, TorchButtonListener.class);
            // The torch icon sends a broadcast to TorchButtonListener, which switches to torch
            // mode and toggles the light.
            PendingIntent pendingIntentTorch = PendingIntent.getBroadcast(StartActivity.this, 0, torchIntent, 0);
            contentView.setOnClickPendingIntent(R.id.imageViewTorch, pendingIntentTorch);
            //Screen On Button
            Intent screenIntent = new Intent(StartActivity.this, StartActivity.class);
            // The extra asks for screen mode; CLEAR_TOP with SINGLE_TOP hands the intent to the
            // running instance through onNewIntent rather than creating a new one.
            screenIntent.putExtra("screenON", "true");
            screenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request codes 10, 11 and 12 keep these PendingIntents apart, since intents that
            // differ only in extras would otherwise match; FLAG_UPDATE_CURRENT refreshes the
            // extras.
            PendingIntent pendingIntentScreen = PendingIntent.getActivity(StartActivity.this, 10, screenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.imageViewSmartphone, pendingIntentScreen);
            //App Icon
            Intent appIconIntent = new Intent(StartActivity.this, StartActivity.class);
            appIconIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntentAppIcon = PendingIntent.getActivity(StartActivity.this, 11, appIconIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.imageViewIcon, pendingIntentAppIcon);
            //AppLabel
            Intent appNameIntent = new Intent(StartActivity.this, StartActivity.class);
            appNameIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntentAppName = PendingIntent.getActivity(StartActivity.this, 12, appNameIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.textViewName, pendingIntentAppName);
            //Listen for notification dismissal
            Intent closeIntent = new Intent(StartActivity.this, OnCloseNotification.class);
            closeIntent.setAction("notification_cancelled");
            // Swiping the notification away fires OnCloseNotification with this action;
            // FLAG_CANCEL_CURRENT replaces any earlier delete intent.
            notification.deleteIntent = PendingIntent.getBroadcast(StartActivity.this, 1, closeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            //Send notification
            notifier.notify(1, notification);
        } else {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.cancel(1);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Turning the light off can post the notification again, so the cancel below has to come
        // after it.
        unregisterReceiver(this.mBatInfoReceiver);
        this.turnOnOffTorch(false);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilds the notification whenever the screen becomes visible, such as after returning
        // from settings with a changed value.
        this.setupNotification();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the notification's intent, whose screenON extra is
        // checked below.
        setIntent(intent);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("screenON")) {
                if (bundle.getString("screenON").equals("true")) {
                    // A lit flash is turned off while torch mode is still stored; then screen mode
                    // is saved and the light toggled. From a lit flash, isOn is now false, so the
                    // toggle lights the screen; from a lit screen, the toggle turns it off.
                    if (Contexto.isTorchMode(this) && isOn) {
                        Contexto.getStartActivity().turnOnOffTorch(false);
                    }
                    Contexto.setTorchMode(false, StartActivity.this);
                    Contexto.getStartActivity().turnOnOffTorch(!isOn);
                }
            }
        }
    }

    /**
     * On the first run only, stores the defaults: notification on, turn-on-at-start off, and torch
     * mode if a flash exists, otherwise screen mode. On every launch it then requests camera
     * permission when needed, initializes Lantern, reapplies the stored mode, and lights the torch
     * if the turn-on-at-start setting is on.
     */
    private void onAppStart() {
        if (Contexto.isFirstStart(this)) {
            Contexto.setFirstStart(false, this);
            Contexto.setShowNotification(true, this);
            Contexto.setTurnOnStart(false, this);
            if (flashAvalible) {
                if (ContextCompat.checkSelfPermission(StartActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
                    ActivityCompat.requestPermissions(StartActivity.this, new String[]{Manifest.permission.CAMERA}, 100);
                Lantern.getInstance().init(StartActivity.this);
                setTorchMode();
            } else {
                setScreenMode();
            }
        }
        // Set flag to keep screen on
        if (Contexto.isTorchMode(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (flashAvalible) {
            if (ContextCompat.checkSelfPermission(StartActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
                ActivityCompat.requestPermissions(StartActivity.this, new String[]{Manifest.permission.CAMERA}, 100);
            Lantern.getInstance().init(StartActivity.this);
        }

        // setTorchMode clears the keep-screen-on flag added above, so the flag stays set only in
        // screen mode.
        if (Contexto.isTorchMode(this)) {
            setTorchMode();
        } else {
            setScreenMode();
        }

        // Comes after the mode is applied, because turnOnOffTorch reads the stored mode.
        if (Contexto.isTurnOnStart(StartActivity.this)) {
            this.turnOnOffTorch(true);
        }
    }

    /**
     * Handles the notification's torch icon. If the screen light is on, it is turned off while
     * screen mode is still stored; then torch mode is saved and the light toggled. From a lit
     * screen the result is a lit flash, and from a lit flash it turns off.
     */
    public static class TorchButtonListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Contexto.isTorchMode(Contexto.getStartActivity())) {
                if (isOn) {
                    Contexto.getStartActivity().turnOnOffTorch(false);
                }
            }
            Contexto.setTorchMode(true, Contexto.getStartActivity());
            Contexto.getStartActivity().turnOnOffTorch(!isOn);
        }
    }

    /**
     * Checks the action set on the delete intent and finishes whichever screens are registered;
     * finishing StartActivity runs its onDestroy, which turns the light off.
     */
    public static class OnCloseNotification extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("notification_cancelled")) {
                // Finish both activities
                if (Contexto.getSettingsActivity() != null) {
                    Contexto.getSettingsActivity().finish();
                }
                if (Contexto.getStartActivity() != null) {
                    Contexto.getStartActivity().finish();
                }
            }
        }
    }
}
