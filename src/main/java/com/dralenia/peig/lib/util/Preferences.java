/*
 * Reads and writes single typed values in one SharedPreferences file named by PREFS_NAME, which
 * every method here shares. Each write opens its own editor and commits it synchronously, ignoring
 * the boolean result, and wipeData removes all keys at once. Readers return fixed defaults, so a
 * missing key reads the same as a stored null, 0 or false.
 */
package com.dralenia.peig.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class Preferences {

    public static final String PREFS_NAME = "peig_apilib_prefs";

    private Preferences() {
        // nothing to do here
    }

    public static void writeToSettings(Context context, String name, int value) {
        // Mode 0 is MODE_PRIVATE, so the file is readable only by this app.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    public static void writeToSettings(Context context, String name, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    /**
     * A byte is widened and stored as an int, so it must be read back with readIntFromSettings;
     * for example, (byte) -1 reads back as -1.
     */
    public static void writeToSettings(Context context, String name, byte value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    public static void writeToSettings(Context context, String name, long value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(name, value);
        editor.commit();
    }

    public static void writeToSettings(Context context, String name, String value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(name, value);
        editor.commit();
    }

    public static void wipeData(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        settings.edit().clear().commit();
    }

    /**
     * Reading a key that was stored under a different type makes SharedPreferences throw
     * ClassCastException; the same holds for the int and boolean readers.
     */
    public static String readStringFromSettings(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getString(key, null);
    }

    public static int readIntFromSettings(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getInt(key, 0);
    }
    public static boolean readBooleanFromSettings(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getBoolean(key, false);
    }

}
