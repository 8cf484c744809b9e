/*
 * Backs up installed apps into per-package folders under BackupPaths.backupDir, and restores or
 * deletes those backups, reporting each item to a BackupEngineListener. scan lists installed
 * packages into apps and announces them with ids from 1001 upward. backupOne(id) copies the APK of
 * the matching entry to a .bmk file and, when the root shell is ready, saves the app's data into a
 * data subfolder. scanRestore, which scanRemove reuses, lists the backup folders into restoreItems
 * with their own ids starting at 1001, and restoreOne and deleteBackup resolve those ids. The
 * cancelled flag, set by cancel and cleared by resume, is checked at the start of each operation
 * and inside the scan and copy loops, so a cancelled manager refuses work until resume is called.
 */
package com.drarivik.backupmaster.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.drarivik.backupmaster.config.BackupPaths;
import com.drarivik.backupmaster.language.LocaleUtils;
import com.drarivik.backupmaster.engine.BackupEngineListener;
import com.drarivik.backupmaster.engine.BackupModule;
import com.drarivik.backupmaster.engine.ItemDetail;
import com.drarivik.backupmaster.engine.ItemInfo;
import com.drarivik.backupmaster.utils.ApkInfo;
import com.drarivik.backupmaster.utils.ApkParser;
import com.drarivik.backupmaster.utils.PackageScanner;
import com.drarivik.backupmaster.utils.SignatureChecker;
import com.drarivik.common.util.FileUtils;
import com.drarivik.common.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Semaphore;

public final class BackupManager implements BackupModule {
    /**
     * Receives scan events and performs interactive installs during restore; scan and scanRestore
     * call it without a null check, so it must be non-null.
     */
    BackupEngineListener listener = null;
    PackageManager packageManager = null;
    /**
     * Installed apps from the last scan; element i carries id 1001 + i, which backupOne turns back
     * into an index with id - 1001.
     */
    private List<AppEntry> apps = null;
    /**
     * Backup files found by the last scanRestore, indexed the same way (id 1001 is element 0);
     * restoreOne and deleteBackup both read it.
     */
    private List<AppEntry> restoreItems = null;
    /**
     * Single-permit semaphore that restoreOne hands to the listener so it can block until the
     * listener releases it.
     */
    private Semaphore restoreSemaphore = null;
    private List<String> dataDirs = null;
    /**
     * Matches any name ending in .apk; findBackupFile uses it only when the name-based filter
     * finds nothing.
     */
    private FilenameFilter apkFilter;
    /**
     * Matches any name ending in .bmk; findBackupFile's last resort before it falls back to APK
     * files.
     */
    private FilenameFilter bmkFilter;
    private Map<String, long[]> packageSizes = null;
    /**
     * Gives per-package type, category and weight; it is loaded lazily by the first scan or
     * scanRestore, with the flag from LocaleUtils.isSimplifiedChinese passed to loadAll.
     */
    private AppListConfig asConf;
    /**
     * While true, scan, scanRestore, backupOne, restoreOne and deleteBackup return early, and
     * copyFile stops after its current chunk.
     */
    private boolean cancelled;
    private Context context;
    /**
     * appCount and appTotalSize come from scan, itemCount and backupTotalSize from scanRestore,
     * and the getters further down return them.
     */
    private int appCount;
    private int itemCount;
    private int failCount;
    private long appTotalSize;
    private long backupTotalSize;
    private long extraSize;
    private RootUtil rootShell;
    StorageHelper storage;

    public BackupManager(final Context context, final BackupEngineListener eventListener) {
        super();
        this.appCount = 0;
        this.itemCount = 0;
        this.failCount = 0;
        this.appTotalSize = 0L;
        this.backupTotalSize = 0L;
        this.extraSize = 0L;
        // Root-only steps in this class are gated by isRootReady on this shell.
        this.rootShell = RootUtil.getInstance();
        this.cancelled = false;
        this.context = context;
        this.listener = eventListener;
        this.packageManager = this.context.getPackageManager();
        this.apps = new ArrayList<AppEntry>();
        this.packageSizes = new HashMap<String, long[]>();
        this.restoreItems = new ArrayList<AppEntry>();
        // One permit, so in restoreOne the first acquire succeeds at once and the second one
        // blocks.
        this.restoreSemaphore = new Semaphore(1);
        this.dataDirs = new ArrayList<String>();
        this.storage = StorageHelper.create(this.context);
        this.apkFilter = new FilenameFilter() {
            @Override
            public final boolean accept(final File file, final String s) {
                return s.endsWith(".apk");
            }
        };
        this.bmkFilter = new FilenameFilter() {
            @Override
            public final boolean accept(final File file, final String s) {
                return s.endsWith(".bmk");
            }
        };
        this.asConf = new AppListConfig();
    }

    @Override
    public final int scan() {
        // Returns 0 on success or a mid-scan cancel, and -1 when already cancelled or when an
        // exception ends the scan.
        int result = 0;
        this.appCount = 0;
        this.appTotalSize = 0L;
        // The counters are zeroed before this check, so a cancelled scan reports zero apps and
        // zero bytes.
        if (this.cancelled) {
            return -1;
        }
        // apps is rebuilt from scratch, so ids handed out by an earlier scan no longer mean the
        // same entries.
        this.apps.clear();
        if (!this.asConf.isLoaded()) {
            this.asConf.loadAll(this.context, LocaleUtils.isSimplifiedChinese());
        }
        try {
            final String backupDir = BackupPaths.backupDir;
            final File[] listFiles = new File(backupDir).listFiles();
            // Maps each backup folder name to the modification time of the backup file found in
            // it; folders without a backup file are absent, and their apps later get a modified
            // time of 0.
            final HashMap<String, Long> backupTimes = new HashMap<String, Long>();
            if (listFiles != null) {
                final int length = listFiles.length;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        break;
                    }
                    final File appDir = listFiles[i];
                    // Returning here skips the final count update, so appCount stays 0 after a
                    // mid-scan cancel.
                    if (this.cancelled) {
                        return 0;
                    }
                    File backupFile = this.findBackupFile(appDir);
                    if (backupFile != null) {
                        backupTimes.put(appDir.getName(), backupFile.lastModified());
                    }
                    ++i;
                }
            }
            final List<PackageInfo> scanPackages = PackageScanner.getInstance().scanPackages();
            if (scanPackages == null) {
                return 0;
            }
            final int size = scanPackages.size();
            for (int i = 0; i < size; ++i) {
                if (this.cancelled) {
                    return 0;
                }
                final PackageInfo packageInfo = scanPackages.get(i);
                final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                // Packages whose APK file is gone, or that have no versionName, are skipped.
                if (new File(applicationInfo.sourceDir).exists() && packageInfo.versionName != null) {
                    boolean selected = true;
                    // A system app is listed only when the list config gives it a weight other
                    // than -1, and it then starts unselected; user apps start selected.
                    if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                        if (this.asConf.getWeight(applicationInfo.packageName) == -1) {
                            continue;
                        }
                        selected = false;
                    }
                    // This app's own package is never offered for backup; the system-app check
                    // runs before this test.
                    if (!applicationInfo.packageName.equals(this.context.getPackageName())) {
                        final AppEntry appEntry = new AppEntry();
                        appEntry.icon = applicationInfo.loadIcon(this.packageManager);
                        appEntry.sourcePath = applicationInfo.sourceDir;
                        appEntry.label = applicationInfo.loadLabel(this.packageManager).toString();
                        appEntry.packageName = applicationInfo.packageName;
                        appEntry.versionCode = packageInfo.versionCode;
                        appEntry.versionName = packageInfo.versionName;
                        appEntry.selected = selected;
                        this.apps.add(appEntry);
                        this.dataDirs.add("/data/data/" + appEntry.packageName);
                        final ItemInfo itemInfo = new ItemInfo();
                        itemInfo.category = 3;
                        // Computed after the add, so the first app gets 1001 and the second 1002;
                        // backupOne maps 1002 back to index 1.
                        itemInfo.id = this.apps.size() + 1000;
                        itemInfo.title = appEntry.label;
                        itemInfo.packageName = appEntry.packageName;
                        itemInfo.icon = appEntry.icon;
                        final AppTypeInfo type = this.asConf.getType(itemInfo.packageName);
                        if (type != null) {
                            itemInfo.appCategory = type.category;
                            itemInfo.type = type.type;
                        }
                        else {
                            itemInfo.appCategory = 0;
                            itemInfo.type = 0;
                        }
                        itemInfo.weight = this.asConf.getWeight(itemInfo.packageName);
                        this.listener.onItemScanStart(itemInfo);
                        final ItemDetail itemDetail = new ItemDetail();
                        itemDetail.category = 3;
                        itemDetail.id = this.apps.size() + 1000;
                        itemDetail.key = appEntry.packageName;
                        itemDetail.path = appEntry.sourcePath;
                        final File apkFile = new File(appEntry.sourcePath);
                        itemDetail.count = 1L;
                        itemDetail.size = apkFile.length();
                        // The data size is known only with root; without it otherSize keeps its
                        // default.
                        if (this.rootShell.isRootReady()) {
                            itemDetail.otherSize = this.rootShell.getAppDataSize(appEntry.packageName);
                        }
                        // appTotalSize counts APK bytes only, not app data.
                        this.appTotalSize += apkFile.length();
                        itemDetail.selected = false;
                        itemDetail.summary = "";
                        itemDetail.selectable = false;
                        // The lookup uses the package name against folder names, so a folder named
                        // differently from its package gives no backup time.
                        final Long backupTime = backupTimes.get(itemInfo.packageName);
                        if (backupTime != null) {
                            itemDetail.modifiedTime = backupTime;
                        }
                        else {
                            itemDetail.modifiedTime = 0L;
                        }
                        int category;
                        if (type == null) {
                            category = 0;
                        }
                        else {
                            category = type.category;
                        }
                        itemDetail.appCategory = category;
                        this.listener.onItemScanned(itemDetail);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure ends the scan with -1, but apps found so far stay in the list and are
            // counted below.
            Logger.log("exception", "BackupApp.scanForBackup()  扫描备份app异常" + ex.getMessage());
            result = -1;
        }
        this.appCount = this.apps.size();
        return result;
    }

    /**
     * Picks the backup file in a package folder, preferring any .bmk over any .apk. For each
     * extension it tries, in order, the exact name <folder>/<folder>-1.<ext>, then the first match
     * of the name-based filter, then the first file with that extension. File.listFiles guarantees
     * no order, so "first" is whatever the file system lists first. For example, a folder a.b
     * holding a.b-1.bmk returns that file directly. The result is null when nothing matches or
     * when appDir is not a directory, because listFiles then returns null.
     */
    private File findBackupFile(final File appDir) {
        final String bmkPath = appDir.toString() + "/" + appDir.getName() + "-1.bmk";
        File bmkFile = new File(bmkPath);
        if (!bmkFile.isFile()) {
            final File[] namedBmks = appDir.listFiles(new BmkFileFilter(appDir.getName()));
            File[] bmks;
            // An empty match from the name-based filter also falls back to the plain extension
            // filter, not only a null result.
            if (namedBmks == null || namedBmks.length == 0) {
                bmks = appDir.listFiles(this.bmkFilter);
            }
            else {
                bmks = namedBmks;
            }
            if (bmks == null || bmks.length <= 0) {
                bmkFile = null;
            }
            else {
                bmkFile = bmks[0];
            }
        }
        File backupFile;
        if (bmkFile == null) {
            final String apkPath = appDir.toString() + "/" + appDir.getName() + "-1.apk";
            final File apkFile = new File(apkPath);
            if (!apkFile.isFile()) {
                final File[] namedApks = appDir.listFiles(new ApkFileFilter(appDir.getName()));
                File[] apks;
                if (namedApks == null || namedApks.length == 0) {
                    apks = appDir.listFiles(this.apkFilter);
                }
                else {
                    apks = namedApks;
                }
                backupFile = null;
                if (apks != null) {
                    if (apks.length > 0) {
                        backupFile = apks[0];
                    }
                }
            }
            else {
                backupFile = apkFile;
            }
        }
        else {
            backupFile = bmkFile;
        }
        return backupFile;
    }

    /**
     * Copies sourcePath to targetPath in 1 KB chunks. It returns true only when the whole stream
     * was copied without cancellation or exception, and false at once if already cancelled.
     * FileOutputStream creates targetPath or truncates an existing file.
     */
    private boolean copyFile(final String sourcePath, final String targetPath) {
        boolean copied = false;
        if (this.cancelled) {
            return copied;
        }
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileInputStream = new FileInputStream(sourcePath);
            fileOutputStream = new FileOutputStream(targetPath);
            final byte[] buffer = new byte[1024];
            boolean interrupted = false;
            while (true) {
                final int read = fileInputStream.read(buffer);
                // read returns -1 at end of stream, which ends the loop.
                if (read <= 0) {
                    break;
                }
                fileOutputStream.write(buffer, 0, read);
                // Cancellation is checked after each written chunk, so a cancel stops the copy
                // within 1 KB.
                if (this.cancelled) {
                    interrupted = true;
                    break;
                }
            }
            fileOutputStream.flush();
            // a copy stopped by cancellation counts as failed
            if (!interrupted) {
                copied = true;
            }
        }
        catch (Exception ex) {
            Logger.log("exception", "BackupApp.copyfile()  拷贝文件异常" + ex.getMessage());
        }
        finally {
            // Close errors are swallowed, so the result reflects only the copy itself.
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }
            catch (Exception ex2) {}
        }
        return copied;
    }

    /**
     * Returns 0 on success, -1 when cancelled, 1 for an id outside the last scan, 2 when the
     * installed APK is missing or the copy fails, and 3 when saving data fails. For example, after
     * a scan of three apps, id 1003 gives index 2, while 1000 or 1004 returns 1.
     */
    public final int backupOne(final int id) {
        int result = 0;
        if (this.cancelled) {
            result = -1;
        } else {
            int index = id - 1000 - 1;
            if (index < 0 || index >= this.apps.size()) {
                result = 1;
            } else {
                final String sourcePath = this.apps.get(index).sourcePath;
                // The file name of the installed APK (the part after its last slash); the backup
                // reuses it with a .bmk extension.
                final String apkName = sourcePath.substring(1 + sourcePath.lastIndexOf('/'));
                final String packageName = this.apps.get(index).packageName;
                final String appDir = BackupPaths.backupDir + packageName;
                Logger.log("debug", "BackApp.backup_one() 备份app开始:" + packageName);
                if (!new File(this.apps.get(index).sourcePath).exists()) {
                    return 2;
                }
                final File dir = new File(appDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                final String apkPath = appDir + "/" + apkName;
                final String bmkPath = FileUtils.stripExtension(apkPath) + ".bmk";
                final File bmkFile = new File(bmkPath);
                final File apkFile = new File(apkPath);
                // An .apk left in the backup folder is converted first: deleted if a .bmk already
                // exists, otherwise renamed to the .bmk name. The checks below therefore only see
                // the .bmk.
                if (apkFile.exists()) {
                    if (bmkFile.exists()) {
                        apkFile.delete();
                    }
                    else {
                        apkFile.renameTo(bmkFile);
                    }
                }
                boolean needsCopy;
                // An existing .bmk is kept when SignatureChecker.verify accepts it for the
                // installed package; otherwise the installed APK is copied over it.
                if (bmkFile.exists()) {
                    if (!SignatureChecker.verify(this.packageManager, packageName, bmkPath)) {
                        needsCopy = true;
                    }
                    else {
                        needsCopy = false;
                    }
                }
                else {
                    needsCopy = true;
                }
                if (needsCopy && !this.copyFile(this.apps.get(index).sourcePath, bmkPath)) {
                    Logger.log("debug", "BackApp.backup_one() 备份app程序失败:" + packageName);
                    // A failed copy removes the whole package folder through the root shell,
                    // including any earlier data backup.
                    if (new File(appDir).exists()) {
                        this.rootShell.cleanDir(appDir);
                    }
                    return 2;
                }
                // Without root only the APK is backed up, and the method still returns 0.
                if (this.rootShell.isRootReady()) {
                    // With root and a data size of 0, no data folder is made and the backup counts
                    // as complete.
                    if (this.rootShell.getAppDataSize(packageName) == 0L) {
                        Logger.log("debug", "BackApp.backup_one() 该app没有数据:" + packageName);
                        Logger.log("debug", "BackApp.backup_one() 备份app成功:" + packageName);
                        return result;
                    }
                    final File dataDir = new File(appDir + "/data");
                    // Old data is wiped before saving, so the folder holds only this run's data.
                    if (dataDir.exists()) {
                        this.rootShell.cleanDir(dataDir.toString());
                    }
                    dataDir.mkdirs();
                    // On failure the whole package folder is removed, APK included, and 3 is
                    // returned, so the package has no backup left.
                    if (!this.rootShell.saveAppData(packageName, dataDir.toString())) {
                        this.rootShell.cleanDir(appDir);
                        Logger.log("debug", "BackApp.backup_one() 备份app数据失败:" + packageName);
                        return 3;
                    }
                }
                Logger.log("debug", "BackApp.backup_one() 备份app成功:" + packageName);
                return result;
            }
        }
        return result;
    }

    @Override
    public final int scanRestore() {
        // Returns -1 only when cancelled before starting; a cancel during the loop returns 0 and
        // leaves itemCount at zero.
        int result = 0;
        if (!this.asConf.isLoaded()) {
            this.asConf.loadAll(this.context, LocaleUtils.isSimplifiedChinese());
        }
        this.itemCount = 0;
        this.backupTotalSize = 0L;
        if (this.cancelled) {
            result = -1;
        } else {
            // restoreItems is rebuilt, so ids from an earlier scanRestore no longer mean the same
            // backups.
            this.restoreItems.clear();
            final String backupDir = BackupPaths.backupDir;
            final File[] listFiles = new File(backupDir).listFiles();
            if (listFiles != null) {
                final int length = listFiles.length;
                int i = 0;
                // lastId holds the last id handed out, and id only moves past it when a backup
                // file is found, so ids stay contiguous. For example, folders a (backup), b (none)
                // and c (backup) give a 1001 and c 1002.
                int lastId = 1000;
                while (true) {
                    if (i >= length) {
                        break;
                    }
                    final File appDir = listFiles[i];
                    if (this.cancelled) {
                        return result;
                    }
                    final File backupFile = this.findBackupFile(appDir);
                    int id = lastId;
                    if (backupFile != null) {
                        id = lastId + 1;
                        ++lastId;
                        final AppEntry appEntry = new AppEntry();
                        appEntry.sourcePath = backupFile.toString();
                        this.restoreItems.add(appEntry);
                        final ItemInfo itemInfo = new ItemInfo();
                        itemInfo.category = 3;
                        itemInfo.id = lastId;
                        // The title falls back from the parsed label to fallbackLabel to the full
                        // folder path; if parsing returns null, the folder name serves as both
                        // title and package name.
                        final ApkInfo apkInfo = ApkParser.parse(this.context, backupFile.getPath());
                        if (apkInfo != null) {
                            if (!apkInfo.label.isEmpty()) {
                                itemInfo.title = apkInfo.label;
                            }
                            else if (!apkInfo.fallbackLabel.isEmpty()) {
                                itemInfo.title = apkInfo.fallbackLabel;
                            }
                            else {
                                itemInfo.title = appDir.toString();
                            }
                            itemInfo.packageName = apkInfo.packageName;
                            itemInfo.icon = apkInfo.icon;
                        }
                        else {
                            itemInfo.title = appDir.getName();
                            itemInfo.packageName = itemInfo.title;
                            itemInfo.icon = null;
                        }
                        final AppTypeInfo type = this.asConf.getType(itemInfo.packageName);
                        if (type != null) {
                            itemInfo.appCategory = type.category;
                            itemInfo.type = type.type;
                        }
                        else {
                            itemInfo.appCategory = 0;
                            itemInfo.type = 0;
                        }
                        itemInfo.weight = this.asConf.getWeight(itemInfo.packageName);
                        this.listener.onItemScanStart(itemInfo);
                        final ItemDetail itemDetail = new ItemDetail();
                        itemDetail.category = 3;
                        itemDetail.id = id;
                        // The key is the full folder path, whereas scan keys items by package
                        // name.
                        itemDetail.key = appDir.toString();
                        itemDetail.path = appEntry.sourcePath;
                        final long size = backupFile.length();
                        // backupTotalSize counts backup file bytes only.
                        this.backupTotalSize += size;
                        itemDetail.count = 1L;
                        itemDetail.size = size;
                        itemDetail.selected = false;
                        itemDetail.summary = "";
                        int category;
                        if (type == null) {
                            category = 0;
                        }
                        else {
                            category = type.category;
                        }
                        itemDetail.appCategory = category;
                        itemDetail.selectable = false;
                        itemDetail.modifiedTime = backupFile.lastModified();
                        this.listener.onItemScanned(itemDetail);
                    }
                    ++i;
                    lastId = id;
                }
                this.itemCount = this.restoreItems.size();
            }
        }
        return result;
    }

    /**
     * Returns 0 on success or on a deliberate skip; -1 for cancellation, an id not from the last
     * scanRestore, or a missing entry or path; and 1 when the wait is interrupted or the data
     * replacement fails.
     */
    public final int restoreOne(final int id) {
        int result;
        if (this.cancelled) {
            result = -1;
        }
        else {
            final int index = id - 1000 - 1;
            if (index < 0 || index >= this.restoreItems.size()) {
                result = -1;
            }
            else {
                final AppEntry appEntry = this.restoreItems.get(index);
                if (appEntry == null) {
                    return -1;
                }
                final String sourcePath = appEntry.sourcePath;
                if (sourcePath == null) {
                    return -1;
                }
                // The package name is the text between the last "/APP/" and the final slash; for
                // example, .../APP/a.b/a.b-1.bmk gives a.b.
                final String packageName = sourcePath.substring(5 + sourcePath.lastIndexOf("/APP/"), sourcePath.lastIndexOf('/'));
                final String dataBackupDir = BackupPaths.backupDir + packageName + "/data";
                Logger.log("debug", "BackApp.restore_one() 还原app开始:" + packageName);
                // A false result from verify is treated as needing an install.
                final boolean signatureMismatch = !SignatureChecker.verify(this.context.getPackageManager(), packageName, sourcePath);
                final String dataDir = "/data/data/" + packageName;
                int needsInstall = signatureMismatch ? 1 : 0;
                // security apps already installed with a matching signature are left untouched
                if (needsInstall == 0 && (packageName.equals("com.drarivik.duba") || packageName.equals("com.qihoo360.mobilesafe") || packageName.equals("com.lbe.security") || packageName.equals("com.tencent.qqpimsecure") || packageName.equals("cn.opda.a.phonoalbumshoushou"))) {
                    return 0;
                }
                // With root, the APK is installed silently with pm install -r. Each single quote
                // in the path becomes '\'' so the path stays one single-quoted shell argument. If
                // the command succeeds, no interactive install is needed.
                if (needsInstall != 0 && this.rootShell.isRootReady()) {
                    needsInstall = (this.rootShell.execCmd(String.format("pm install -r '%s'\n", sourcePath.replace("'", "'\\''"))) ? 0 : 1);
                }
                // The listener is also asked to install when the root shell finds no
                // /data/data/<package> directory, even if the signature matched.
                if (needsInstall != 0 || !this.rootShell.isFileExist(dataDir)) {
                    try {
                        // The first acquire takes the only permit. If installApp returns true, the
                        // second acquire blocks until the listener releases the semaphore it was
                        // given, and the final release puts the single permit back for the next
                        // call. If installApp returns false, nothing waits.
                        this.restoreSemaphore.acquire();
                        if (this.listener.installApp(sourcePath, this.restoreSemaphore)) {
                            this.restoreSemaphore.acquire();
                        }
                        this.restoreSemaphore.release();
                    }
                    catch (InterruptedException ex) {
                        // Restores the interrupt flag so callers can still see it, and reports
                        // failure.
                        Thread.currentThread().interrupt();
                        return 1;
                    }
                }
                // Data is replaced only with root and an existing data directory; replaceAppData
                // gets this app's package name, the target package and the backed-up data folder.
                if (this.rootShell.isRootReady() && this.rootShell.isFileExist(dataDir)) {
                    if (!this.rootShell.replaceAppData(this.context.getPackageName(), packageName, dataBackupDir)) {
                        Logger.log("debug", "BackApp.restore_one() 还原app数据失败:" + packageName);
                        return 1;
                    }
                }
                else {
                    // Without root, or with no data directory, the method ends here after the APK
                    // step and still returns 0.
                    Logger.log("debug", "BackApp.restore_one() 非root或者无数据需要还原:" + packageName);
                }
                Logger.log("debug", "BackApp.restore_one() 还原app完成:" + packageName);
                result = 0;
            }
        }
        return result;
    }

    @Override
    public final int scanRemove() {
        // Removal uses the same list and ids as restore, so deleteBackup needs this or scanRestore
        // to have run first.
        return this.scanRestore();
    }

    /**
     * Resolves id the same way restoreOne does and deletes the whole package folder; returns 0
     * only when the folder is fully removed, and -1 otherwise, including on any exception.
     */
    public final int deleteBackup(final int id) {
        if (this.cancelled) {
            return -1;
        }
        final int index = id - 1000 - 1;
        if (index < 0 || index >= this.restoreItems.size()) {
            return -1;
        }
        final AppEntry appEntry = this.restoreItems.get(index);
        if (appEntry == null) {
            return -1;
        }
        final String sourcePath = appEntry.sourcePath;
        if (sourcePath == null) {
            return -1;
        }
        final String packageName = sourcePath.substring(5 + sourcePath.lastIndexOf("/APP/"), sourcePath.lastIndexOf('/'));
        try {
            if (deleteRecursively(new File(BackupPaths.backupDir + packageName))) {
                return 0;
            }
        }
        catch (Exception ex) {}
        return -1;
    }

    // Stops at the first entry that cannot be deleted, since its parent would otherwise be re-listed forever.
    private static boolean deleteRecursively(final File file) {
        // A null or already missing target counts as deleted.
        if (file == null || !file.exists()) {
            return true;
        }
        // Deletes without recursion using an explicit stack. A non-empty directory is pushed back
        // beneath its children, so it is popped again after they are gone and then deleted as
        // empty. For example, directory d with files f1 and f2 is popped and re-pushed as d, f1,
        // f2; f2 and f1 are deleted, then d is popped empty and deleted.
        final Stack<File> stack = new Stack<File>();
        stack.push(file);
        boolean deleted = true;
        done: {
            failed: {
                try {
                    while (!stack.isEmpty()) {
                        final File file2 = stack.pop();
                        if (file2 != null) {
                            if (file2.isFile()) {
                                deleted = true;
                                if (file2.delete()) {
                                    continue;
                                }
                                deleted = false;
                                break failed;
                            }
                            else {
                                final File[] listFiles = file2.listFiles();
                                // A directory that lists as null is handled like an empty one:
                                // deletion is tried directly.
                                if (listFiles == null || listFiles.length == 0) {
                                    deleted = true;
                                    if (file2.delete()) {
                                        continue;
                                    }
                                    deleted = false;
                                    break failed;
                                }
                                else {
                                    stack.push(file2);
                                    final int length = listFiles.length;
                                    int n = 0;
                                    while (true) {
                                        deleted = true;
                                        if (n >= length) {
                                            break;
                                        }
                                        stack.push(listFiles[n]);
                                        ++n;
                                    }
                                }
                            }
                        }
                    }
                    break done;
                }
                catch (Exception ex) {
                    // Any exception during the walk reports failure.
                    return false;
                }
            }
        }
        return deleted;
    }

    /**
     * Does nothing and reports 0; backups happen one item at a time through backupOne.
     */
    @Override
    public final int backup() {
        return 0;
    }

    /**
     * Does nothing and reports 0; restores happen one item at a time through restoreOne.
     */
    @Override
    public final int restore() {
        return 0;
    }

    /**
     * Does nothing and reports 0; deletions happen one item at a time through deleteBackup.
     */
    @Override
    public final int remove() {
        return 0;
    }

    /**
     * Only clears the flag, so later calls proceed; the call that was cancelled is not restarted.
     */
    @Override
    public final int resume() {
        this.cancelled = false;
        return 0;
    }

    /**
     * Only sets the flag; running loops notice it at their next check, for example copyFile after
     * its current 1 KB chunk.
     */
    @Override
    public final int cancel() {
        this.cancelled = true;
        return 0;
    }

    @Override
    public final int getPriority() {
        return 0;
    }

    /**
     * Matches the category 3 set on every ItemInfo and ItemDetail this class emits.
     */
    @Override
    public final int getTypeId() {
        return 3;
    }

    @Override
    public final int getCategory() {
        return 0;
    }

    @Override
    public final String getTitle() {
        return null;
    }

    @Override
    public final int getIconRes() {
        return 0;
    }

    @Override
    public final int getItemCount() {
        // The number of apps listed by the last completed scan.
        return this.appCount;
    }

    @Override
    public final int getRestoreCount() {
        // The number of backups found by the last completed scanRestore.
        return this.itemCount;
    }

    @Override
    public final int getRemoveCount() {
        return this.failCount;
    }

    @Override
    public final long getBackupSize() {
        // The APK bytes summed by the last scan.
        return this.appTotalSize;
    }

    @Override
    public final long getRestoreSize() {
        // The backup file bytes summed by the last scanRestore.
        return this.backupTotalSize;
    }

    @Override
    public final long getRemoveSize() {
        return this.extraSize;
    }

    @Override
    public final String getDescription() {
        return "";
    }

    @Override
    public final long getSourceSize() {
        return 0L;
    }
}
