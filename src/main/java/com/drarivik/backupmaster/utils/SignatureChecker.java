package com.drarivik.backupmaster.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.util.Arrays;

/**
 * Compares the signatures of an installed package with those of an APK file.
 */
public final class SignatureChecker {

    /**
     * True only when the package is installed, the file can be read as an APK of that package and
     * both carry the same signatures.
     */
    public static boolean verify(PackageManager pm, String packageName, String apkPath) {
        try {
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (installed == null || archive == null || !packageName.equals(archive.packageName)) {
                return false;
            }
            Signature[] installedSignatures = installed.signatures;
            Signature[] archiveSignatures = archive.signatures;
            if (installedSignatures == null || archiveSignatures == null || installedSignatures.length == 0) {
                return false;
            }
            return Arrays.equals(installedSignatures, archiveSignatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
