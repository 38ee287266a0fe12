/*
 * Gives static string access to the app's default SharedPreferences, one store that every caller
 * shares.
 */
package com.syrelix.gastry.torch;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes the string preferences behind the flags in Contexto. A key that was never
 * stored reads as the empty string.
 */
public class Utils {

    public static String loadPreferencesString(String key, Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, "");
    }

    public static void savePreferencesString(String key, String value, Context ctx) {
        // apply() saves to disk in the background but updates memory at once, so a load straight
        // after sees the new value.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).apply();
    }
}
