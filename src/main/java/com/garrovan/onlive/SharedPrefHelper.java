package com.garrovan.onlive;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values kept on the device, such as REG_COMPLETED and the nick, in the app's preferences.
 */
public class SharedPrefHelper {

    private static final String PREFS = "onlive_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void insertBoolData(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Returns false for a key that was never set.
     */
    public static boolean retrieveBoolData(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void insertData(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
