/*
 * Places two files in the backup directory: a copy of this app's own APK and a ReadMe chosen by
 * the current locale. checkApkUpdate finds the installed APK through the shared package list and
 * compares its version with the copy already in the directory. It copies only when that copy is
 * missing, unreadable or of another version. exportReadme picks one of three asset and destination
 * pairs for copyAsset, which skips the write when the destination already has the asset's digest.
 * Both copy helpers report failure as -1 or false instead of throwing.
 */
package com.drarivik.backupmaster.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import com.drarivik.backupmaster.config.BackupPaths;
import com.drarivik.backupmaster.language.LocaleUtils;
import com.drarivik.backupmaster.utils.PackageScanner;
import com.drarivik.common.kinfoc.DirUtils;
import com.drarivik.common.kinfoc.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class PackageBackupHelper {
    /**
     * One destination name per language; exportReadme writes only the one for the current locale
     * and never removes the others.
     */
    private static final String readmeEnPath = BackupPaths.backupDir
            + "ReadMe.txt";
    private static final String readmeCnPath = BackupPaths.backupDir
            + "说明.txt";
    private static final String readmeTwPath = BackupPaths.backupDir
            + "說明.txt";

    /**
     * 将本应用的apk拷贝到备份目录, 目标apk不存在或版本不同时重新拷贝
     *
     * @param context
     * @return -1:失败, 0:成功
     */
    public static int checkApkUpdate(Context context) {
        List<PackageInfo> packages = PackageScanner.getInstance().getInstalledPackages();
        String packageName = context.getPackageName();
        // The copy lives in backupDir under the package name with .apk added, so each run checks
        // and replaces the same file.
        String targetPath = BackupPaths.backupDir + packageName + ".apk";

        if (packages != null) {
            String sourcepath = "";
            ApplicationInfo ai = null;
            // Any entry without applicationInfo ends the whole check with -1, even if this app's
            // entry comes later in the list; the package name match ignores case.
            for (PackageInfo pi : packages) {
                ai = pi.applicationInfo;
                if (ai == null) {
                    return -1;
                }
                if (packageName.equalsIgnoreCase(ai.packageName)) {
                    sourcepath = ai.sourceDir;
                    break;
                }
            }
            PackageManager pm = context.getPackageManager();
            // Both versions are read from the archive files themselves, so a copy that cannot be
            // parsed gives dst_pi null and is copied again.
            PackageInfo src_pi = pm.getPackageArchiveInfo(sourcepath,
                    PackageManager.GET_ACTIVITIES);
            PackageInfo dst_pi = pm.getPackageArchiveInfo(targetPath,
                    PackageManager.GET_ACTIVITIES);
            if (src_pi == null) {
                return -1;
            }
            // The existing copy is replaced when versionName or versionCode differs. If both match,
            // the copy is kept and 0 is returned.
            if (dst_pi == null) {
                return copyFile(sourcepath, targetPath) ? 0 : -1;
            } else if ((!src_pi.versionName.equals(dst_pi.versionName))
                    || (src_pi.versionCode != dst_pi.versionCode)) {
                // 版本不同，需要覆盖
                return copyFile(sourcepath, targetPath) ? 0 : -1;
            } else {
                return 0;
            }
        }
        // A null package list returns -1 without copying.
        return -1;

    }

    /**
     * 按当前语言从assets拷贝ReadMe文件到备份目录
     */
    public static boolean exportReadme(Context context) {
        // The locale string is compared ignoring case with zh_CN and zh_TW; every other value,
        // including other Chinese variants, falls back to the English ReadMe.
        String lang = LocaleUtils.getCurrentLocale();
        if ("zh_CN".equalsIgnoreCase(lang)) {
            return copyAsset(context, "ReadMe_CN.txt", readmeCnPath);
        } else if ("zh_TW".equalsIgnoreCase(lang)) {
            return copyAsset(context, "ReadMe_TW.txt", readmeTwPath);
        } else {
            return copyAsset(context, "ReadMe_EN.txt", readmeEnPath);
        }
    }

    /**
     * Returns true only after every byte is written and both streams are closed; any exception,
     * including a missing source, is logged and gives false, possibly leaving a partial file at
     * dst.
     */
    private static boolean copyFile(String src, String dst) {
        boolean ret = false;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(src);
            // the engine calls this before the first app backup makes the folder
            new File(dst).getParentFile().mkdirs();
            fos = new FileOutputStream(dst);
            byte[] buffer = new byte[256 * 1024];
            int len = 0;

            // read returns -1 at the end of the source, which ends the loop; the 256 KiB buffer
            // keeps the number of reads small for a large APK.
            while ((len = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }

            fis.close();
            fos.flush();
            fos.close();
            ret = true;
        } catch (Exception e) {
            Log.d("copy_apk faild!", src);
            Log.d("copy_apk faild->reason", e.getMessage());
        } finally {
            // Closing again in finally covers the exception path; on the normal path both streams
            // are already closed and a second close has no effect.
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
        return ret;
    }

    /**
     * 功能：将assets文件夹里面的文件写到特定的目录里面 并进行校验
     *
     * @param context   上下文
     * @param assetFile asset文件名
     * @param dstFile   拷贝目的文件
     */
    private static boolean copyAsset(Context context, String assetFile,
                                     String dstFile) {
        // Null arguments return false without touching the file system.
        boolean ret = true;
        if (context == null || dstFile == null || assetFile == null) {
            ret = false;
        } else {
            InputStream fis = null;
            FileOutputStream fos = null;
            try {
                AssetManager am = context.getAssets();
                File dstF = new File(dstFile);
                // An existing destination is handled three ways: a file with the same digest as
                // the asset is kept and true is returned, a file that differs is deleted, and a
                // directory is removed with its contents before the fresh copy below.
                if (dstF.exists()) {
                    if (dstF.isFile()) {
                        String dst_md5 = HashUtils.fileDigest(dstF);
                        try {
                            fis = am.open(assetFile);
                        } catch (IOException e1) {
                            // 走到这里，后面流就是null, 不影响~~
                        }
                        // Computing the digest reads the asset stream, so that stream cannot be
                        // reused for copying and is closed in both branches.
                        String asset_md5 = HashUtils.streamDigest(fis);
                        if (dst_md5.equals(asset_md5)) {// 目标文件存在，且内容相同，返回成功
                            if (fis != null) {
                                fis.close();
                            }
                            return true;
                        } else { // 如果不相等，先删除目标文件再重新写
                            if (fis != null) {
                                fis.close();
                            }
                            dstF.delete();
                        }
                    } else {
                        DirUtils.deleteDir(dstFile);
                    }
                }
                // Clearing fis drops the stream closed above, so if opening the asset fails the
                // copy loop meets null instead of a closed stream.
                fis = null;
                try {
                    fis = am.open(assetFile);
                    dstF.getParentFile().mkdirs();
                    fos = new FileOutputStream(dstFile);
                } catch (IOException e) {
                    // 打开失败时流为null, 下面的拷贝会失败并返回false
                }
                byte[] buffer = new byte[4096];
                int len = 0;

                // Copies in 4096-byte chunks until read returns -1.
                while ((len = fis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fis.close();
                fos.flush();
                fos.close();

            } catch (Exception e) {
                ret = false;
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                }
            }
        }

        return ret;
    }
}
