/*
 * Holds static references to the live start and settings screens so that notification receivers
 * can reach them, and stores four on/off settings as strings in preferences. Each setter writes
 * "TRUE" or a fixed marker, and each getter compares the loaded string against it, so any other
 * stored value reads as false. The first-start flag works the other way round: it reads true while
 * the stored value equals the empty string and false once "FALSE" has been written.
 */
package com.syrelix.gastry.torch;

import android.content.Context;

public class Contexto {
    /**
     * Set by each activity in onCreate; SettingsActivity clears its own reference in onDestroy
     * only if it is still the registered one.
     */
    private static StartActivity startActivity;
    private static SettingsActivity settingsActivity;

    public static StartActivity getStartActivity() {
        return startActivity;
    }

    public static void setStartActivity(StartActivity startActivity) {
        Contexto.startActivity = startActivity;
    }

    public static SettingsActivity getSettingsActivity() {
        return settingsActivity;
    }

    public static void setSettingsActivity(SettingsActivity settingsActivity) {
        Contexto.settingsActivity = settingsActivity;
    }

    public static boolean isShowNotification(Context ctx) {
        return Utils.loadPreferencesString("Notification", ctx).equals("TRUE");
    }

    public static void setShowNotification(boolean showNotification, Context ctx) {
        if (showNotification) {
            Utils.savePreferencesString("Notification", "TRUE", ctx);
        } else {
            Utils.savePreferencesString("Notification", "", ctx);
        }
    }

    /**
     * StartActivity.onAppStart uses this to apply defaults once, and writes "FALSE" before
     * applying them.
     */
    public static boolean isFirstStart(Context ctx) {
        return Utils.loadPreferencesString("FirstStart", ctx).equals("");
    }

    public static void setFirstStart(boolean firstStart, Context ctx) {
        if (firstStart) {
            Utils.savePreferencesString("FirstStart", "", ctx);
        } else {
            Utils.savePreferencesString("FirstStart", "FALSE", ctx);
        }
    }

    public static boolean isTurnOnStart(Context ctx) {
        return Utils.loadPreferencesString("TurnOn", ctx).equals("TRUE");
    }

    public static void setTurnOnStart(boolean turnOn, Context ctx) {
        if (turnOn) {
            Utils.savePreferencesString("TurnOn", "TRUE", ctx);
        } else {
            Utils.savePreferencesString("TurnOn", "", ctx);
        }
    }

    public static boolean isTorchMode(Context ctx) {
        return Utils.loadPreferencesString("TorchMode", ctx).equals("TRUE");
    }

    public static void setTorchMode(boolean torch, Context ctx) {
        if (torch) {
            Utils.savePreferencesString("TorchMode", "TRUE", ctx);
        } else {
            Utils.savePreferencesString("TorchMode", "", ctx);
        }
    }
}
