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
    BackupEngineListener listener = null;
    PackageManager packageManager = null;
    private List<AppEntry> apps = null;
    private List<AppEntry> restoreItems = null;
    private Semaphore restoreSemaphore = null;
    private List<String> dataDirs = null;
    private FilenameFilter apkFilter;
    private FilenameFilter bmkFilter;
    private Map<String, long[]> packageSizes = null;
    private AppListConfig asConf;
    private boolean cancelled;
    private Context context;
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
        this.listener = null;
        this.packageManager = null;
        this.asConf = null;
        this.cancelled = false;
        this.storage = null;
        this.appCount = 0;
        this.itemCount = 0;
        this.failCount = 0;
        this.appTotalSize = 0L;
        this.backupTotalSize = 0L;
        this.extraSize = 0L;
        this.rootShell = RootUtil.getInstance();
        this.cancelled = false;
        this.context = context;
        this.listener = eventListener;
        this.packageManager = this.context.getPackageManager();
        this.apps = new ArrayList<AppEntry>();
        this.packageSizes = new HashMap<String, long[]>();
        this.restoreItems = new ArrayList<AppEntry>();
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
        int result = 0;
        this.appCount = 0;
        this.appTotalSize = 0L;
        if (this.cancelled) {
            return -1;
        }
        this.apps.clear();
        if (!this.asConf.isLoaded()) {
            final boolean rooted = LocaleUtils.isSimplifiedChinese();
            this.asConf.loadAll(this.context, rooted);
        }
        try {
            final String backupDir = BackupPaths.backupDir;
            final File[] listFiles = new File(backupDir).listFiles();
            final HashMap<String, Long> hashMap = new HashMap<String, Long>();
            if (listFiles != null) {
                final int length = listFiles.length;
                int n = 0;
                while (true) {
                    if (n >= length) {
                        break;
                    }
                    final File file = listFiles[n];
                    if (this.cancelled) {
                        return 0;
                    }
                    File file2 = this.findBackupFile(file);
                    if (file2 != null) {
                        hashMap.put(file.getName(), file2.lastModified());
                    }
                    ++n;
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
                if (new File(applicationInfo.sourceDir).exists() && packageInfo.versionName != null) {
                    boolean selected = true;
                    if ((applicationInfo.flags & 0x1) > 0) {
                        if (this.asConf.getWeight(applicationInfo.packageName) == -1) {
                            continue;
                        }
                        selected = false;
                    }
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
                        itemInfo.id = this.apps.size() + 1000;
                        itemInfo.title = appEntry.label;
                        itemInfo.packageName = appEntry.packageName;
                        itemInfo.icon = appEntry.icon;
                        final AppTypeInfo type = this.asConf.getType(itemInfo.packageName);
                        if (type != null) {
                            itemInfo.flagOne = type.category;
                            itemInfo.type = type.type;
                        }
                        else {
                            itemInfo.flagOne = 0;
                            itemInfo.type = 0;
                        }
                        itemInfo.weight = this.asConf.getWeight(itemInfo.packageName);
                        this.listener.onItemScanStart(itemInfo);
                        final ItemDetail itemDetail = new ItemDetail();
                        itemDetail.category = 3;
                        itemDetail.id = this.apps.size() + 1000;
                        itemDetail.key = appEntry.packageName;
                        itemDetail.path = appEntry.sourcePath;
                        final File file3 = new File(appEntry.sourcePath);
                        itemDetail.count = 1L;
                        itemDetail.size = file3.length();
                        if (this.rootShell.isRootReady()) {
                            itemDetail.otherSize = this.rootShell.getAppDataSize(appEntry.packageName);
                        }
                        this.appTotalSize += file3.length();
                        itemDetail.selected = false;
                        itemDetail.summary = "";
                        itemDetail.selectable = false;
                        final Long n2 = hashMap.get(itemInfo.packageName);
                        if (n2 != null) {
                            itemDetail.modifiedTime = n2;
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
                        itemDetail.flagOne = category;
                        this.listener.onItemScanned(itemDetail);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.log("exception", "BackupApp.scanForBackup()  扫描备份app异常" + ex.getMessage());
            result = -1;
        }
        this.appCount = this.apps.size();
        return result;
    }

    private File findBackupFile(final File file) {
        File file2 = null;
        final String string = file.toString() + "/" + file.getName() + "-1.bmk";
        File file3 = new File(string);
        if (!file3.isFile()) {
            final File[] listFiles = file.listFiles(new BmkFileFilter(file.getName()));
            File[] listFiles2;
            if (listFiles == null || listFiles.length == 0) {
                listFiles2 = file.listFiles(this.bmkFilter);
            }
            else {
                listFiles2 = listFiles;
            }
            if (listFiles2 == null || listFiles2.length <= 0) {
                file3 = null;
            }
            else {
                file3 = listFiles2[0];
            }
        }
        File file5;
        if (file3 == null) {
            final String string2 = file.toString() + "/" + file.getName() + "-1.apk";
            final File file4 = new File(string2);
            if (!file4.isFile()) {
                final File[] listFiles3 = file.listFiles(new ApkFileFilter(file.getName()));
                File[] listFiles4;
                if (listFiles3 == null || listFiles3.length == 0) {
                    listFiles4 = file.listFiles(this.apkFilter);
                }
                else {
                    listFiles4 = listFiles3;
                }
                file5 = file2;
                if (listFiles4 != null) {
                    file5 = file2;
                    if (listFiles4.length > 0) {
                        file5 = listFiles4[0];
                    }
                }
            }
            else {
                file5 = file4;
            }
        }
        else {
            file5 = file3;
        }
        return file5;
    }

    private boolean copyFile(final String s, final String s2) {
        boolean copied = false;
        if (this.cancelled) {
            return copied;
        }
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileInputStream = new FileInputStream(s);
            fileOutputStream = new FileOutputStream(s2);
            final byte[] array = new byte[1024];
            boolean interrupted = false;
            while (true) {
                final int read = fileInputStream.read(array);
                if (read <= 0) {
                    break;
                }
                fileOutputStream.write(array, 0, read);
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

    public final int backupOne(final int n) {
        int n2 = 0;
        if (this.cancelled) {
            n2 = -1;
        } else {
            int n3 = n - 1000 - 1;
            if (n3 < 0 || n3 >= this.apps.size()) {
                n2 = 1;
            } else {
                final String sourcePath = this.apps.get(n3).sourcePath;
                final String substring = sourcePath.substring(1 + sourcePath.lastIndexOf('/'));
                final String packageName = this.apps.get(n3).packageName;
                final String string = BackupPaths.backupDir + packageName;
                Logger.log("debug", "BackApp.backup_one() 备份app开始:" + packageName);
                if (!new File(this.apps.get(n3).sourcePath).exists()) {
                    return 2;
                }
                final File file = new File(string);
                if (!file.exists()) {
                    file.mkdirs();
                }
                final String string2 = string + "/" + substring;
                final String bmkPath = FileUtils.stripExtension(string2) + ".bmk";
                final File file2 = new File(bmkPath);
                final File file3 = new File(string2);
                if (file3.exists()) {
                    if (file2.exists()) {
                        file3.delete();
                    }
                    else {
                        file3.renameTo(file2);
                    }
                }
                boolean b;
                if (file2.exists()) {
                    if (!SignatureChecker.verify(this.packageManager, packageName, bmkPath)) {
                        b = true;
                    }
                    else {
                        b = false;
                    }
                }
                else {
                    b = true;
                }
                if (b && !this.copyFile(this.apps.get(n3).sourcePath, bmkPath)) {
                    Logger.log("debug", "BackApp.backup_one() 备份app程序失败:" + packageName);
                    if (new File(string).exists()) {
                        this.rootShell.cleanDir(string);
                    }
                    return 2;
                }
                if (this.rootShell.isRootReady()) {
                    if (this.rootShell.getAppDataSize(packageName) == 0L) {
                        Logger.log("debug", "BackApp.backup_one() 该app没有数据:" + packageName);
                        Logger.log("debug", "BackApp.backup_one() 备份app成功:" + packageName);
                        return n2;
                    }
                    final File file4 = new File(string + "/data");
                    if (file4.exists()) {
                        this.rootShell.cleanDir(file4.toString());
                    }
                    file4.mkdirs();
                    if (!this.rootShell.saveAppData(packageName, file4.toString())) {
                        this.rootShell.cleanDir(string);
                        Logger.log("debug", "BackApp.backup_one() 备份app数据失败:" + packageName);
                        return 3;
                    }
                }
                Logger.log("debug", "BackApp.backup_one() 备份app成功:" + packageName);
                return n2;
            }
        }
        return n2;
    }

    @Override
    public final int scanRestore() {
        final boolean loaded = this.asConf.isLoaded();
        int n = 0;
        if (!loaded) {
            final boolean rooted = LocaleUtils.isSimplifiedChinese();
            this.asConf.loadAll(this.context, rooted);
        }
        this.itemCount = 0;
        this.backupTotalSize = 0L;
        if (this.cancelled) {
            n = -1;
        } else {
            this.restoreItems.clear();
            final String backupDir = BackupPaths.backupDir;
            final File[] listFiles = new File(backupDir).listFiles();
            if (listFiles != null) {
                final int length = listFiles.length;
                int n2 = 0;
                int n3 = 1000;
                while (true) {
                    if (n2 >= length) {
                        break;
                    }
                    final File file = listFiles[n2];
                    if (this.cancelled) {
                        return n;
                    }
                    final File backupFile = this.findBackupFile(file);
                    int n4 = n3;
                    if (backupFile != null) {
                        n4 = n3 + 1;
                        ++n3;
                        final AppEntry appEntry = new AppEntry();
                        appEntry.sourcePath = backupFile.toString();
                        this.restoreItems.add(appEntry);
                        final ItemInfo itemInfo = new ItemInfo();
                        itemInfo.category = 3;
                        itemInfo.id = n3;
                        final ApkInfo parse = ApkParser.parse(this.context, backupFile.getPath());
                        if (parse != null) {
                            if (!parse.label.isEmpty()) {
                                itemInfo.title = parse.label;
                            }
                            else if (!parse.fallbackLabel.isEmpty()) {
                                itemInfo.title = parse.fallbackLabel;
                            }
                            else {
                                itemInfo.title = file.toString();
                            }
                            itemInfo.packageName = parse.packageName;
                            itemInfo.icon = parse.icon;
                        }
                        else {
                            itemInfo.title = file.getName();
                            itemInfo.packageName = itemInfo.title;
                            itemInfo.icon = null;
                        }
                        final AppTypeInfo type = this.asConf.getType(itemInfo.packageName);
                        if (type != null) {
                            itemInfo.flagOne = type.category;
                            itemInfo.type = type.type;
                        }
                        else {
                            itemInfo.flagOne = 0;
                            itemInfo.type = 0;
                        }
                        itemInfo.weight = this.asConf.getWeight(itemInfo.packageName);
                        this.listener.onItemScanStart(itemInfo);
                        final ItemDetail itemDetail = new ItemDetail();
                        itemDetail.category = 3;
                        itemDetail.id = n4;
                        itemDetail.key = file.toString();
                        itemDetail.path = appEntry.sourcePath;
                        final long length2 = backupFile.length();
                        this.backupTotalSize += length2;
                        itemDetail.count = 1L;
                        itemDetail.size = length2;
                        itemDetail.selected = false;
                        itemDetail.summary = "";
                        int category;
                        if (type == null) {
                            category = 0;
                        }
                        else {
                            category = type.category;
                        }
                        itemDetail.flagOne = category;
                        itemDetail.selectable = false;
                        itemDetail.modifiedTime = backupFile.lastModified();
                        this.listener.onItemScanned(itemDetail);
                    }
                    ++n2;
                    n3 = n4;
                }
                this.itemCount = this.restoreItems.size();
            }
        }
        return n;
    }

    public final int restoreOne(final int n) {
        int n2;
        if (this.cancelled) {
            n2 = -1;
        }
        else {
            final int n3 = n - 1000 - 1;
            if (n3 < 0 || n3 >= this.restoreItems.size()) {
                n2 = -1;
            }
            else {
                final AppEntry appEntry = this.restoreItems.get(n3);
                if (appEntry == null) {
                    return -1;
                }
                final String sourcePath = appEntry.sourcePath;
                if (sourcePath == null) {
                    return -1;
                }
                final String substring = sourcePath.substring(5 + sourcePath.lastIndexOf("/APP/"), sourcePath.lastIndexOf('/'));
                final String string = BackupPaths.backupDir + substring + "/data";
                Logger.log("debug", "BackApp.restore_one() 还原app开始:" + substring);
                final boolean b = !SignatureChecker.verify(this.context.getPackageManager(), substring, sourcePath);
                final String string2 = "/data/data/" + substring;
                int n4 = b ? 1 : 0;
                // security apps already installed with a matching signature are left untouched
                if (n4 == 0 && (substring.equals("com.drarivik.duba") || substring.equals("com.qihoo360.mobilesafe") || substring.equals("com.lbe.security") || substring.equals("com.tencent.qqpimsecure") || substring.equals("cn.opda.a.phonoalbumshoushou"))) {
                    return 0;
                }
                if (n4 != 0 && this.rootShell.isRootReady()) {
                    n4 = (this.rootShell.execCmd(String.format("pm install -r '%s'\n", sourcePath.replace("'", "'\\''"))) ? 0 : 1);
                }
                if (n4 != 0 || !this.rootShell.isFileExist(string2)) {
                    try {
                        this.restoreSemaphore.acquire();
                        if (this.listener.installApp(sourcePath, this.restoreSemaphore)) {
                            this.restoreSemaphore.acquire();
                        }
                        this.restoreSemaphore.release();
                    }
                    catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        return 1;
                    }
                }
                if (this.rootShell.isRootReady() && this.rootShell.isFileExist(string2)) {
                    if (!this.rootShell.replaceAppData(this.context.getPackageName(), substring, string)) {
                        Logger.log("debug", "BackApp.restore_one() 还原app数据失败:" + substring);
                        return 1;
                    }
                }
                else {
                    Logger.log("debug", "BackApp.restore_one() 非root或者无数据需要还原:" + substring);
                }
                Logger.log("debug", "BackApp.restore_one() 还原app完成:" + substring);
                n2 = 0;
            }
        }
        return n2;
    }

    @Override
    public final int scanRemove() {
        return this.scanRestore();
    }

    public final int deleteBackup(final int n) {
        if (this.cancelled) {
            return -1;
        }
        final int n2 = n - 1000 - 1;
        if (n2 < 0 || n2 >= this.restoreItems.size()) {
            return -1;
        }
        final AppEntry appEntry = this.restoreItems.get(n2);
        if (appEntry == null) {
            return -1;
        }
        final String sourcePath = appEntry.sourcePath;
        if (sourcePath == null) {
            return -1;
        }
        final String substring = sourcePath.substring(5 + sourcePath.lastIndexOf("/APP/"), sourcePath.lastIndexOf('/'));
        final String string = BackupPaths.backupDir + substring + "/data";
        try {
            if (deleteRecursively(new File(BackupPaths.backupDir + substring))) {
                return 0;
            }
        }
        catch (Exception ex) {}
        return -1;
    }

    // Stops at the first entry that cannot be deleted, since its parent would otherwise be re-listed forever.
    private static boolean deleteRecursively(final File file) {
        final boolean b = true;
        final boolean b2 = false;
        final boolean b3 = false;
        if (file == null || !file.exists()) {
            return b;
        }
        final Stack<File> stack = new Stack<File>();
        stack.push(file);
        boolean b4 = b;
        Label_0142: {
            Label_0075: {
                try {
                    while (!stack.isEmpty()) {
                        final File file2 = stack.pop();
                        if (file2 != null) {
                            if (file2.isFile()) {
                                b4 = b;
                                if (file2.delete()) {
                                    continue;
                                }
                                b4 = b2;
                                break Label_0075;
                            }
                            else {
                                final File[] listFiles = file2.listFiles();
                                if (listFiles == null || listFiles.length == 0) {
                                    b4 = b;
                                    if (file2.delete()) {
                                        continue;
                                    }
                                    b4 = b3;
                                    break Label_0075;
                                }
                                else {
                                    stack.push(file2);
                                    final int length = listFiles.length;
                                    int n = 0;
                                    while (true) {
                                        b4 = b;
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
                    break Label_0142;
                }
                catch (Exception ex) {
                    return false;
                }
            }
        }
        return b4;
    }

    @Override
    public final int backup() {
        return 0;
    }

    @Override
    public final int restore() {
        return 0;
    }

    @Override
    public final int remove() {
        return 0;
    }

    @Override
    public final int resume() {
        this.cancelled = false;
        return 0;
    }

    @Override
    public final int cancel() {
        this.cancelled = true;
        return 0;
    }

    @Override
    public final int getPriority() {
        return 0;
    }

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
        return this.appCount;
    }

    @Override
    public final int getRestoreCount() {
        return this.itemCount;
    }

    @Override
    public final int getRemoveCount() {
        return this.failCount;
    }

    @Override
    public final long getBackupSize() {
        return this.appTotalSize;
    }

    @Override
    public final long getRestoreSize() {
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
