/*
 * Stores and fetches string values by key in one private SharedPreferences file that every caller
 * shares.
 */
package ru.mellalix.serverstatus.b;

import android.content.Context;

/**
 * The app's stored values (SECURITYCODE, SERVERS, SETTINGS), kept as strings in its private
 * SharedPreferences.
 */
public class Preferences {
    private static final String FILE = "ru.mellalix.serverstatus";

    // Returns null when nothing is stored under the key
    public static String load(Context context, String key) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void save(Context context, String key, String value) {
        // commit writes synchronously, so a load right after a save already sees the new value;
        // its boolean result is ignored.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
