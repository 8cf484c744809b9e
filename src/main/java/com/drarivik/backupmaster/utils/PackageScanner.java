/*
 * Lists installed packages through the process's current Application, found with
 * ActivityThread.currentApplication rather than a passed context, so it needs no set-up call;
 * getInstance lazily makes one shared scanner, and scanPackages does the same as
 * getInstalledPackages.
 */
package com.drarivik.backupmaster.utils;

import android.app.ActivityThread;
import android.app.Application;
import android.content.pm.PackageInfo;

import java.util.List;

/**
 * Lists the packages installed on the phone through the application's PackageManager.
 */
public final class PackageScanner {
    private static PackageScanner instance = null;

    private PackageScanner() {
    }

    /**
     * Synchronized so two threads cannot each create a scanner.
     */
    public static synchronized PackageScanner getInstance() {
        if (instance == null) {
            instance = new PackageScanner();
        }
        return instance;
    }

    /**
     * Null when the package list cannot be had.
     */
    public List<PackageInfo> getInstalledPackages() {
        Application application = ActivityThread.currentApplication();
        // Null when the process has no application object yet.
        if (application == null) {
            return null;
        }
        try {
            return application.getPackageManager().getInstalledPackages(0);
        } catch (Exception e) {
            return null;
        }
    }

    public List<PackageInfo> scanPackages() {
        return getInstalledPackages();
    }
}
