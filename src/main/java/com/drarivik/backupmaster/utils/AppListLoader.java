package com.drarivik.backupmaster.utils;

import java.util.ArrayList;

/**
 * The ROM lists of the app's settings file (see AppConfig): "allowed_roms" and "blocked_roms",
 * each a comma-separated list of ROM names. A list the settings lack is null.
 */
public class AppListLoader {

    public ArrayList<String> getAllowedRoms() {
        return readList("allowed_roms");
    }

    public ArrayList<String> getBlockedRoms() {
        return readList("blocked_roms");
    }

    private static ArrayList<String> readList(String key) {
        String value = AppConfig.getInstance().getSettings().getProperty(key);
        if (value == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<String>();
        for (String name : value.split(",")) {
            if (name.trim().length() != 0) {
                list.add(name.trim());
            }
        }
        return list;
    }
}
