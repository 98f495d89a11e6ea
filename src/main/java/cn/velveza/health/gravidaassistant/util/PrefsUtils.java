package cn.velveza.health.gravidaassistant.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The gestation week, its setup time and the first-use flag, kept in SharedPreferences.
 */
public class PrefsUtils {

    static final String PREFS_NAME = "gravida_assistant";
    static final String KEY_GESTATION = "gestation";
    static final String KEY_GESTATION_SETUP_TIME = "gestation_setup_time";
    static final String KEY_FIRST_TIME_USING = "first_time_using";

    private static SharedPreferences getPrefs(final Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored week, 0 when none is set.
     */
    public static int getGestation(final Context context) {
        return getPrefs(context).getInt(KEY_GESTATION, 0);
    }

    public static void setGestation(final Context context, final int weeks) {
        getPrefs(context).edit().putInt(KEY_GESTATION, weeks).commit();
    }

    /**
     * When the week was last set or advanced, in milliseconds; 0 when never.
     */
    public static long getGestationSetupTime(final Context context) {
        return getPrefs(context).getLong(KEY_GESTATION_SETUP_TIME, 0);
    }

    public static void setGestationSetupTime(final Context context, final long time) {
        getPrefs(context).edit().putLong(KEY_GESTATION_SETUP_TIME, time).commit();
    }

    public static boolean isFirstTimeUsing(final Context context) {
        return getPrefs(context).getBoolean(KEY_FIRST_TIME_USING, true);
    }

    public static void setNotFirstTimeUsing(final Context context) {
        getPrefs(context).edit().putBoolean(KEY_FIRST_TIME_USING, false).commit();
    }

    /**
     * True when the stored week lies within 1..40.
     */
    public static boolean checkGestationValid(final Context context) {
        int gestation = getGestation(context);
        return gestation >= 1 && gestation <= 40;
    }

}
