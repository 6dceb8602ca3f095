/*
 * Static helpers that read and write the app's default SharedPreferences for a given Context.
 * Every setter commits synchronously, and each getter supplies its own fallback when the key is
 * absent. The current project is kept as a long under CURRENT_PROJECT, with 0 meaning none is set.
 */
package dk.evvabex.facelapse.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefProvider {

    private static final String CURRENT_PROJECT = "CURRENT_PROJECT";

    public static SharedPreferences defaultPrefs(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    public static void setCurrentProjectID(Context c, long timestamp){
        // commit() writes to disk before returning, so a read right after this call sees the new
        // id.
        defaultPrefs(c).edit().putLong(CURRENT_PROJECT, timestamp).commit();
    }

    public static long getCurrentProjectId(Context c){
       return defaultPrefs(c).getLong(CURRENT_PROJECT,0);
    }

    public static void setInt(Context c , String KEY, int VALUE) {
        defaultPrefs(c).edit().putInt(KEY, VALUE).commit();
    }

    public static int getInt(Context c , String KEY) {
        // Returns -1 when KEY has never been set.
        return defaultPrefs(c).getInt(KEY,-1);
    }

    public static int getInt(Context c , String KEY, int DEFAULT) {
        return defaultPrefs(c).getInt(KEY,DEFAULT);
    }

    public static void setString(Context c , String KEY, String VALUE) {
        defaultPrefs(c).edit().putString(KEY, VALUE).commit();
    }

    public static String getString(Context c , String KEY) {
        return defaultPrefs(c).getString(KEY,"");
    }

    public static boolean getBoolean(Context c, String KEY) {
        return defaultPrefs(c).getBoolean(KEY,false);
    }

    public static void setBoolean(Context c, String KEY, boolean VALUE) {
        defaultPrefs(c).edit().putBoolean(KEY,VALUE).commit();
    }
}
