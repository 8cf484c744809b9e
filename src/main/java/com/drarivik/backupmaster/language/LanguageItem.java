package com.drarivik.backupmaster.language;

import java.util.Locale;

/**
 * One language the app can show, by language and country code (e.g. "zh", "CN"), with the mark
 * the language list sets on the chosen one.
 */
public class LanguageItem {

    private final String language;
    private final String country;
    private boolean selected = false;

    public LanguageItem(String language, String country) {
        this.language = language;
        this.country = country;
    }

    public String getLanguage() {
        return language;
    }

    public String getCountry() {
        return country;
    }

    /**
     * The name in the language itself, e.g. "中文 (中国)" for zh/CN.
     */
    public String getDisplayName() {
        Locale locale = new Locale(language, country);
        return locale.getDisplayName(locale);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
