/*
 * Holds the preference keys for notification and auto-delete settings, and reads their boolean
 * values from the app's default shared preferences.
 */
package de.velverex.virustotaluplink.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtils
{
    public static final String PREF_USE_NOTIFICATIONS = "pref_notification";
    public static final String PREF_NOTIFICATIONS_ONLY_IMPORTANT = "pref_notification_only_important";
    public static final String PREF_NOTIFICATIONS_VIBRATE = "pref_notification_vibrate";
    public static final String PREF_AUTODELETE = "pref_autodelete";

    /**
     * Returns def when the key has never been stored.
     */
    public static boolean getPref(Context ctx, String what, boolean def)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean(what, def);
    }
}
