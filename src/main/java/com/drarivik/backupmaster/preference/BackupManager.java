/*
 * Stores the app's settings in one private SharedPreferences file through typed getters and
 * setters, each keyed by a private constant. getInstance hands out one shared instance and builds
 * a new one whenever it is called with a different application context. Getters return a fixed
 * default when a key is absent. The two crash and feedback times are written with
 * PrefsUtils.commit and every other setter uses PrefsUtils.save.
 */
package com.drarivik.backupmaster.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivik.backupmaster.language.LanguageItem;
import com.drarivik.backupmaster.utils.PrefsUtils;

import java.util.Locale;

/**
 * The app's settings, kept in the preferences file "backup_settings".
 */
public class BackupManager {

    private static final String PREFS_NAME = "backup_settings";

    private static final String KEY_SWITCH = "auto_backup_switch";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_DEBUG_MODE = "debug_mode";
    private static final String KEY_LAST_CRASH_TIME = "last_crash_time";
    private static final String KEY_LAST_FEEDBACK_TIME = "last_feedback_time";
    private static final String KEY_REPORT_COUNT = "report_count";
    private static final String KEY_LAST_REPORT_TIME = "last_report_time";
    private static final String KEY_TOKEN = "token";

    /**
     * Shared instance, replaced whenever getInstance sees a different application context.
     */
    private static BackupManager instance = null;

    private final Context context;
    private final SharedPreferences prefs;

    /**
     * One instance per application context.
     */
    public static synchronized BackupManager getInstance(Context context) {
        // Falls back to the given context when it has no application context, so calls from
        // different activities normally resolve to the same object.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compares references: a call with another application context replaces the shared
        // instance, while earlier holders keep the old one.
        if (instance == null || instance.context != appContext) {
            instance = new BackupManager(appContext);
        }
        return instance;
    }

    private BackupManager(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The auto-backup switch; on until the user turns it off.
     */
    public boolean isSwitchOn() {
        return prefs.getBoolean(KEY_SWITCH, true);
    }

    public void setSwitchOn(boolean on) {
        PrefsUtils.save(prefs.edit().putBoolean(KEY_SWITCH, on));
    }

    /**
     * The chosen language; before any choice, the locale the context's resources use.
     */
    public LanguageItem getLanguage(Context context) {
        // A null language means no choice has been stored yet.
        String language = prefs.getString(KEY_LANGUAGE, null);
        if (language == null) {
            // The locale comes from the context passed in, not the one the instance holds. For
            // example, a device in en_US yields LanguageItem("en", "US").
            Locale locale = context.getResources().getConfiguration().locale;
            return new LanguageItem(locale.getLanguage(), locale.getCountry());
        }
        // The country is read only when a language is stored, and falls back to "" if it is
        // absent.
        return new LanguageItem(language, prefs.getString(KEY_COUNTRY, ""));
    }

    public void setLanguage(LanguageItem item) {
        // Language and country go into one editor, so they are saved together.
        PrefsUtils.save(prefs.edit().putString(KEY_LANGUAGE, item.getLanguage())
                .putString(KEY_COUNTRY, item.getCountry()));
    }

    public boolean isDebugMode() {
        // This class only reads this flag and has no setter for it. It is false when absent.
        return prefs.getBoolean(KEY_DEBUG_MODE, false);
    }

    public void setLastCrashTime(long time) {
        PrefsUtils.commit(prefs.edit().putLong(KEY_LAST_CRASH_TIME, time));
    }

    public long getLastFeedbackTime() {
        return prefs.getLong(KEY_LAST_FEEDBACK_TIME, 0L);
    }

    public void setLastFeedbackTime(long time) {
        PrefsUtils.commit(prefs.edit().putLong(KEY_LAST_FEEDBACK_TIME, time));
    }

    public int getReportCount() {
        // The count is 0 and the report time 0L until the first write.
        return prefs.getInt(KEY_REPORT_COUNT, 0);
    }

    public void setReportCount(int count) {
        PrefsUtils.save(prefs.edit().putInt(KEY_REPORT_COUNT, count));
    }

    public long getLastReportTime() {
        return prefs.getLong(KEY_LAST_REPORT_TIME, 0L);
    }

    public void setLastReportTime(long time) {
        PrefsUtils.save(prefs.edit().putLong(KEY_LAST_REPORT_TIME, time));
    }

    /**
     * The default SMS app's package kept before this app takes that role.
     */
    public String getToken(String defaultValue) {
        // The caller chooses the value returned when no package has been kept.
        return prefs.getString(KEY_TOKEN, defaultValue);
    }

    public void setToken(String token) {
        PrefsUtils.save(prefs.edit().putString(KEY_TOKEN, token));
    }
}
