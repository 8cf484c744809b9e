package com.drarivik.backupmaster.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.drarivik.common.util.FileUtils;

/**
 * The app's configuration, set up once at start: init takes the application context, loadConfig
 * then reads the settings file "config.properties" from the data dir when there is one.
 */
public class AppConfig {

    private static final String CONFIG_FILE = "config.properties";

    private static AppConfig instance = new AppConfig();

    private Context context = null;
    private String dataDir = "";
    private final Properties settings = new Properties();

    public static AppConfig getInstance() {
        return instance;
    }

    private AppConfig() {
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        dataDir = FileUtils.addSlash(this.context.getApplicationInfo().dataDir);
    }

    /**
     * Reads the settings file again; keys it lacks keep their earlier values.
     */
    public static void loadConfig() {
        File file = new File(getDataDir() + CONFIG_FILE);
        if (!file.isFile()) {
            return;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            instance.settings.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The app's private data folder, ending in "/"; empty before init.
     */
    public static String getDataDir() {
        return instance.dataDir;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The name of the system build the phone runs, e.g. "MIUI-JLB22.0".
     */
    public String getRomName() {
        return Build.DISPLAY;
    }

    /**
     * The app's name and version, e.g. "Backup Master 2.1".
     */
    public String getSummary() {
        PackageManager pm = context.getPackageManager();
        String name = context.getApplicationInfo().loadLabel(pm).toString();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                return name + " " + info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return name;
    }

    public Properties getSettings() {
        return settings;
    }
}
