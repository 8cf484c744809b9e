package com.drarivik.backupmaster.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The app's locale: what it is now, and switching it to a chosen language.
 */
public class LocaleUtils {

    /**
     * The current locale as language_COUNTRY, e.g. "zh_CN", or just the language when the locale
     * has no country.
     */
    public static String getCurrentLocale() {
        Locale locale = Locale.getDefault();
        if (locale.getCountry().length() == 0) {
            return locale.getLanguage();
        }
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /**
     * The current locale as a language tag, e.g. "zh-CN".
     */
    public static String getLocaleTag() {
        return Locale.getDefault().toLanguageTag();
    }

    public static boolean isSimplifiedChinese() {
        return "zh_CN".equalsIgnoreCase(getCurrentLocale());
    }

    /**
     * Makes the item's language the default locale and the locale of the context's and the
     * application's resources, so strings loaded from now on come in that language.
     */
    public static void applyLanguage(LanguageItem item, Context context) {
        Locale locale = new Locale(item.getLanguage(), item.getCountry());
        Locale.setDefault(locale);
        updateResources(context.getResources(), locale);
        Context appContext = context.getApplicationContext();
        if (appContext != null && appContext.getResources() != context.getResources()) {
            updateResources(appContext.getResources(), locale);
        }
    }

    private static void updateResources(Resources res, Locale locale) {
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
