/*
 * Backs up and restores the device's alarms as one module of the backup engine. The constructor
 * picks the first of the listed alarm content providers that answers a query. When one answers,
 * backup writes its rows to a record file and copies ringtones given as file or content URIs, and
 * restore inserts each saved row it does not already find. When none answers, the module instead
 * saves and restores the LG or HTC clock app data directories through RootUtil, using found flags
 * set by the scan methods. scan, scanRestore and scanRemove fill the counts and sizes that the
 * getters report, and cancel sets a flag that each operation checks at its start.
 */
package com.drarivik.backupmaster.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.drarivik.backupmaster.config.BackupPaths;
import com.drarivik.backupmaster.engine.BackupEngineListener;
import com.drarivik.backupmaster.engine.BackupModule;
import com.drarivik.common.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every operation returns an int status where 0 is success; the meaning of the other values
 * differs per method, as noted at each one.
 */
public final class AlarmBackup
implements BackupModule {
    private Context context;
    BackupEngineListener listener = null;
    /**
     * This flag is set only by scan, scanRestore or scanRemove. backup, remove and
     * restore act on the LGE data only when it is set, so one of those must run first.
     */
    private boolean lgeClockFound = false;
    /**
     * Plays the same role as lgeClockFound for the HTC clock data; when both are set, backup,
     * remove and restore try the LG data first.
     */
    private boolean htcClockFound = false;
    /**
     * Candidate alarm providers, in the order the constructor probes them.
     */
    Uri[] alarmUris = new Uri[]{Uri.parse("content://com.android.alarmclock/alarm"), Uri.parse("content://com.android.deskclock/alarm"), Uri.parse("content://com.htc.android.alarmclock/alarm"), Uri.parse("content://com.motorola.blur.alarmclock/alarm"), Uri.parse("content://com.samsung.sec.android.clockpackage/alarm")};
    /**
     * Index of the chosen provider in alarmUris; it stays 0 when no provider answered.
     */
    int uriIndex = 0;
    /**
     * True only when the constructor got a non-null cursor from a provider; it chooses between the
     * provider path and the root path in backup and scan.
     */
    boolean providerAvailable = false;
    /**
     * Volatile so that a cancel from another thread is seen by a running loop, such as the one in
     * queryRows.
     */
    private volatile boolean cancelled = false;
    /**
     * Set by scan and reported by getItemCount; pendingBytes pairs with it for getBackupSize.
     */
    private int pendingCount = 0;
    /**
     * Set by scanRestore for getRestoreCount and getRestoreSize, together with restoreBytes.
     */
    private int restorableCount = 0;
    /**
     * Set by scanRemove for getRemoveCount and getRemoveSize, together with backupBytes.
     */
    private int backupFileCount = 0;
    private long pendingBytes = 0;
    private long restoreBytes = 0;
    private long backupBytes = 0;
    private RootUtil fileManager = RootUtil.getInstance();

    @Override
    public final int backup() {
        if (this.cancelled) {
            return -1;
        }
        String backupPath = BackupPaths.alarmBackupFile;
        if (!this.providerAvailable) {
            // No alarm provider: save the clock app's private data with root instead
            if (this.lgeClockFound) {
                // Any old copy is removed first so the directory holds only this run's files;
                // mkdirs then recreates it empty.
                File file = new File(BackupPaths.lgeClockBackupDir);
                if (file.exists()) {
                    this.fileManager.removePath(BackupPaths.lgeClockBackupDir);
                }
                file.mkdirs();
                // A true result ends the backup with 0; a false one falls through to the HTC
                // attempt, and then to -1.
                if (this.fileManager.saveAppData("com.lge.clock", BackupPaths.lgeClockBackupDir)) return 0;
            }
            if (this.htcClockFound) {
                File file = new File(BackupPaths.htcClockBackupDir);
                if (file.exists()) {
                    this.fileManager.removePath(BackupPaths.htcClockBackupDir);
                }
                file.mkdirs();
                if (this.fileManager.saveAppData("com.htc.android.worldclock", BackupPaths.htcClockBackupDir)) return 0;
            }
            return -1;
        }
        ContentResolver contentResolver = this.context.getContentResolver();
        Cursor cursor = contentResolver.query(this.alarmUris[this.uriIndex], null, null, null, null);
        if (cursor == null) {
            return -2;
        }
        // The first list is the header of column names. An empty cursor leaves the list empty, so
        // the file gets no records and scanRestore later counts 0.
        List<List<byte[]>> rows = new ArrayList<List<byte[]>>();
        if (cursor.moveToFirst()) {
            String[] columnNames = cursor.getColumnNames();
            int columnCount = cursor.getColumnCount();
            List<byte[]> header = new ArrayList<byte[]>();
            for (String columnName : columnNames) {
                header.add(columnName.getBytes());
            }
            // Extra column holding the path of the copied ringtone
            header.add("myringpath".getBytes());
            rows.add(header);
            do {
                String ringPath = "";
                List<byte[]> row = new ArrayList<byte[]>();
                for (int column = 0; column < columnCount; ++column) {
                    cursor.getColumnName(column);
                    String value = cursor.getString(column);
                    // Null is stored as empty bytes, the same "" that queryRows uses for null, so
                    // restore's keys and the live keys compare equal.
                    if (value == null) {
                        row.add("".getBytes());
                    } else {
                        row.add(value.getBytes());
                        // Any column whose decoded text holds a file or content URI is treated as
                        // a ringtone; if several columns do, the path copied for the last of them
                        // ends up in ringPath.
                        String decoded = AlarmBackup.decode(value);
                        if (decoded.indexOf("file://") != -1 || decoded.indexOf("content://") != -1) {
                            ringPath = this.resolveRingtone(decoded, BackupPaths.ringtoneBackupDir, true);
                        }
                    }
                }
                // ringPath stays "" when no column held a URI or when the copy failed.
                row.add(ringPath.getBytes());
                rows.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return this.backup(backupPath, rows);
    }

    /**
     * Writes the header first, then packs each row into its own RecordBundle and appends them in
     * list order; restore relies on this order to read the column names from record 0. Always
     * returns 0.
     */
    private int backup(String path, List<List<byte[]>> rows) {
        BackupFile backupFile = new BackupFile(path);
        backupFile.writeHeader();
        for (List<byte[]> row : rows) {
            RecordBundle recordBundle = new RecordBundle();
            recordBundle.pack(row);
            backupFile.appendRecord(recordBundle.getData());
        }
        return 0;
    }

    @Override
    public final int scanRestore() {
        this.restorableCount = 0;
        this.restoreBytes = 0L;
        if (this.cancelled) {
            return -1;
        }
        String backupPath = BackupPaths.alarmBackupFile;
        if (!new File(backupPath).exists()) {
            File lgeDir = new File(BackupPaths.lgeClockBackupDir);
            // Needs the saved directory, the live clock data directory and a root state of 2, and
            // the saved directory must list more than two entries.
            if (lgeDir.exists() && this.fileManager.isFileExist(BackupPaths.lgeClockDataDir) && this.fileManager.getRootState() == 2) {
                File[] files = lgeDir.listFiles();
                if (files != null && files.length > 2) {
                    this.restorableCount = 1;
                    // A root backup counts as one item with a fixed size of 200, the same figure
                    // scan uses.
                    this.restoreBytes = 200L;
                    this.lgeClockFound = true;
                    return 0;
                }
            }
            File htcDir = new File(BackupPaths.htcClockBackupDir);
            if (htcDir.exists() && this.fileManager.isFileExist(BackupPaths.htcClockDataDir) && this.fileManager.getRootState() == 2) {
                File[] files = htcDir.listFiles();
                if (files != null && files.length > 2) {
                    this.restorableCount = 1;
                    this.restoreBytes = 200L;
                    this.htcClockFound = true;
                    return 0;
                }
            }
            return -1;
        }
        BackupFile backupFile = new BackupFile(backupPath);
        if (!backupFile.checkHeader()) return -1;
        // The first record is the column header, so the number of alarms is the record count minus
        // one. A backup made with no alarms holds no header record, so its count is 0.
        this.restorableCount = Math.max(0, backupFile.readRecordCount() - 1);
        this.restoreBytes = backupFile.getFileSize();
        return 0;
    }

    @Override
    public final int remove() {
        if (this.cancelled) {
            return -1;
        }
        String backupPath = BackupPaths.alarmBackupFile;
        if (!new File(backupPath).exists()) {
            // The HTC directory is deleted only when the LG flag is unset or LG's deleteDir
            // returns false, because of short-circuit evaluation.
            if (!(this.lgeClockFound && this.fileManager.deleteDir(BackupPaths.lgeClockBackupDir) || this.htcClockFound && this.fileManager.deleteDir(BackupPaths.htcClockBackupDir))) {
                return 1;
            }
        } else {
            // When the alarm file exists it takes precedence, the root directories are left alone
            // and the deleteFile result is not checked.
            this.fileManager.deleteFile(backupPath);
        }
        return 0;
    }

    @Override
    public final int scan() {
        this.pendingCount = 0;
        this.pendingBytes = 0L;
        if (this.cancelled) {
            return -1;
        }
        // Both checks run, so both flags may be set, while the count stays at 1.
        if (!this.providerAvailable) {
            if (this.fileManager.isFileExist(BackupPaths.lgeClockDataDir) && this.fileManager.getRootState() == 2) {
                this.pendingCount = 1;
                this.pendingBytes = 200L;
                this.lgeClockFound = true;
            }
            if (this.fileManager.isFileExist(BackupPaths.htcClockDataDir) && this.fileManager.getRootState() == 2) {
                this.pendingCount = 1;
                this.pendingBytes = 200L;
                this.htcClockFound = true;
            }
            // Returns 0 even when nothing was found; the count then stays 0.
            return 0;
        }
        Cursor cursor = this.context.getContentResolver().query(this.alarmUris[this.uriIndex], null, null, null, null);
        if (cursor == null) return 0;
        this.pendingCount = cursor.getCount();
        // An estimate of 200 bytes per alarm, so 5 alarms give 1000.
        this.pendingBytes = 200 * this.pendingCount;
        cursor.close();
        return 0;
    }

    @Override
    public final int getRemoveCount() {
        return this.backupFileCount;
    }

    @Override
    public final long getRemoveSize() {
        return this.backupBytes;
    }

    @Override
    public final int getPriority() {
        return 66;
    }

    @Override
    public final int getIconRes() {
        return 2130837568;
    }

    @Override
    public final int getCategory() {
        return 8;
    }

    @Override
    public final String getTitle() {
        return this.context.getString(2131296360);
    }

    @Override
    public final int getItemCount() {
        return this.pendingCount;
    }

    @Override
    public final long getBackupSize() {
        return this.pendingBytes;
    }

    @Override
    public final int getRestoreCount() {
        return this.restorableCount;
    }

    @Override
    public final long getRestoreSize() {
        return this.restoreBytes;
    }

    @Override
    public final String getDescription() {
        return "";
    }

    @Override
    public final int getTypeId() {
        return 1;
    }

    @Override
    public final int restore() {
        if (this.cancelled) {
            return -1;
        }
        String backupPath = BackupPaths.alarmBackupFile;
        if (!new File(backupPath).exists()) {
            // The root path passes this app's own package name along with the clock package; LG is
            // tried first.
            if (this.lgeClockFound && this.fileManager.replaceAppData(this.context.getPackageName(), "com.lge.clock", BackupPaths.lgeClockBackupDir)) {
                return 0;
            }
            if (this.htcClockFound && this.fileManager.replaceAppData(this.context.getPackageName(), "com.htc.android.worldclock", BackupPaths.htcClockBackupDir)) {
                return 0;
            }
            return 1;
        }
        BackupFile backupFile = new BackupFile(backupPath);
        if (!backupFile.checkHeader()) return 1;
        ContentResolver contentResolver = this.context.getContentResolver();
        // The count is read after the header check, as in scanRestore, and then records are read;
        // the value itself is not used here.
        backupFile.readRecordCount();
        List<byte[]> records = backupFile.readRecords();
        int recordCount = records.size();
        List<byte[]> header = null;
        // Fetched once before the loop, so rows inserted during this restore are not added to it;
        // two identical saved rows are therefore both inserted.
        Set<String> existingRows = this.queryRows(this.alarmUris[this.uriIndex]);
        for (int index = 0; index < recordCount; ++index) {
            RecordBundle recordBundle = new RecordBundle();
            recordBundle.unpack(records.get(index));
            List<byte[]> row = recordBundle.getItems();
            if (index == 0) {
                // The first record holds the column names
                header = row;
                continue;
            }
            ContentValues values = new ContentValues();
            // The highest _id is read again for each row because every insert adds a row.
            Cursor cursor = contentResolver.query(this.alarmUris[this.uriIndex], new String[]{"_id"}, null, null, "_id asc");
            // A failed _id query skips only this row.
            if (cursor == null) {
                continue;
            }
            // On an empty cursor moveToLast fails, and the count check keeps getInt from reading,
            // so lastId stays 0.
            cursor.moveToLast();
            int lastId = 0;
            if (cursor.getCount() != 0) {
                lastId = cursor.getInt(0);
            }
            // The new _id is one more than the highest _id, in the last row of the sorted result.
            // With no rows it is 1.
            values.put("_id", lastId + 1);
            cursor.close();
            try {
                int columnCount = header.size();
                // Compare without _id (first column) and myringpath (last column)
                String key = "";
                for (int column = 1; column < columnCount - 1; ++column) {
                    key = key + "|" + new String(row.get(column));
                }
                // Keys match only when the live provider has the same columns in the same order as
                // at backup time; on a match the row is skipped and the _id put above goes unused.
                if (existingRows.contains(key)) {
                    continue;
                }
                // The saved _id is never copied, the fresh _id above is used instead, and
                // myringpath is not a provider column.
                for (int column = 1; column < columnCount - 1; ++column) {
                    String columnName = new String(header.get(column));
                    String value = new String(row.get(column));
                    // The file name that a content URI resolves to now must appear in the path of
                    // the copy made at backup; if it names another file, the default alarm alert
                    // URI is used instead. A URI resolving to nothing gives an empty name, which
                    // any path contains, so the value is kept.
                    if (AlarmBackup.decode(value).indexOf("content://") != -1) {
                        String fileName = this.resolveRingtone(new String(row.get(column)), "test", false);
                        String ringPath = new String(row.get(columnCount - 1));
                        if (!ringPath.contains(fileName)) {
                            value = "content://settings/system/alarm_alert";
                        }
                    }
                    // A file URI is kept only when its decoded path still exists; the value is put
                    // as it was read, not decoded.
                    if (AlarmBackup.decode(value).indexOf("file://") != -1) {
                        String filePath = AlarmBackup.decode(value).replace("file://", "");
                        if (!new File(filePath).exists()) {
                            value = "content://settings/system/alarm_alert";
                        }
                    }
                    values.put(columnName, value);
                }
                // An exception for this row stops restore with 2, and rows inserted before it stay
                // in the provider.
                contentResolver.insert(this.alarmUris[this.uriIndex], values);
            }
            catch (Exception exception) {
                return 2;
            }
        }
        return 0;
    }

    @Override
    public final int scanRemove() {
        this.backupFileCount = 0;
        this.backupBytes = 0L;
        if (this.cancelled) {
            return -1;
        }
        String backupPath = BackupPaths.alarmBackupFile;
        File file = new File(backupPath);
        if (!file.exists()) {
            File lgeDir = new File(BackupPaths.lgeClockBackupDir);
            if (lgeDir.exists() && this.fileManager.isFileExist(BackupPaths.lgeClockDataDir) && this.fileManager.getRootState() == 2) {
                File[] files = lgeDir.listFiles();
                if (files != null && files.length > 2) {
                    this.lgeClockFound = true;
                    this.backupFileCount = 1;
                    this.backupBytes = 200L;
                    return 0;
                }
            }
            File htcDir = new File(BackupPaths.htcClockBackupDir);
            if (htcDir.exists() && this.fileManager.isFileExist(BackupPaths.htcClockDataDir) && this.fileManager.getRootState() == 2) {
                File[] files = htcDir.listFiles();
                if (files != null && files.length > 2) {
                    this.htcClockFound = true;
                    this.backupFileCount = 1;
                    this.backupBytes = 200L;
                    return 0;
                }
            }
            return -1;
        }
        this.backupFileCount = 1;
        // Here the size is the real file length, unlike the fixed 200 of the root case.
        this.backupBytes = file.length();
        return 0;
    }

    /**
     * Builds the same "|"-joined keys that restore builds. Returns an empty set when cancelled
     * before the query, but null when the cursor is null or a cancel arrives during the loop.
     */
    private Set<String> queryRows(Uri uri) {
        Set<String> rows = new HashSet<String>();
        if (this.cancelled) return rows;
        try {
            Cursor cursor = this.context.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) return null;
            int columnCount = cursor.getColumnCount();
            cursor.getColumnNames();
            while (cursor.moveToNext()) {
                if (this.cancelled) {
                    cursor.close();
                    return null;
                }
                String row = "";
                // Column 0 (_id) is left out so the same alarm matches under a different id. A
                // live row (9, 7, 30) gives "|7|30", which equals the key built in restore for the
                // backed-up row. A null column gives "", as backup stores it.
                for (int column = 1; column < columnCount; ++column) {
                    String value = cursor.getString(column);
                    row = row + "|" + (value == null ? "" : value);
                }
                rows.add(row);
            }
            cursor.close();
        }
        catch (Exception exception) {}
        // After an exception, the keys collected so far are returned.
        return rows;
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

    /**
     * Resolves a ringtone URI to its file. Returns the file name, or, when
     * {@code copy} is set, copies the file into {@code destDir} and returns the copy's path.
     */
    private String resolveRingtone(String uri, String destDir, boolean copy) {
        if (uri.indexOf("/settings/system/") != -1 || uri.length() < 2) {
            return "";
        }
        String filePath = "";
        if (uri.indexOf("content://") != -1) {
            ContentResolver contentResolver = this.context.getContentResolver();
            // A content URI is matched by its trailing "/<id>", first in the internal audio table
            // and then in the external one. For example ".../media/12" matches the row with _id 12
            // but not _id 2, since the slash is part of the test.
            Cursor cursor = contentResolver.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[]{"_id", "_data", "title"}, null, null, "_id asc");
            boolean found = false;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    cursor.getString(1);
                    if (uri.endsWith("/" + id)) {
                        filePath = cursor.getString(1);
                        found = true;
                        break;
                    }
                }
                cursor.close();
            }
            if (!found) {
                Cursor externalCursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data", "title"}, null, null, "_id asc");
                // If neither table has the id, filePath stays "", so the name is "" and a copy
                // attempt fails, giving "".
                if (externalCursor == null) {
                    return "";
                }
                while (externalCursor.moveToNext()) {
                    if (uri.endsWith("/" + externalCursor.getString(0))) {
                        filePath = externalCursor.getString(1);
                        break;
                    }
                }
                externalCursor.close();
            }
        } else {
            filePath = uri.replace("file://", "");
        }
        // Without copy only the part after the last slash is returned, so
        // /sdcard/Ringtones/beep.ogg gives beep.ogg.
        if (!copy) return filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
        if ("" != destDir) {
            try {
                // The name is appended to destDir directly, so destDir has to end with a
                // separator.
                String target = destDir + filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
                // The copy's path is returned only when copyFile succeeds; otherwise the method
                // falls through to "".
                if (AlarmBackup.copyFile(filePath, target)) return target;
            }
            catch (Exception exception) {}
        }
        return "";
    }

    /**
     * Probes alarmUris in order and keeps the first provider whose query neither throws nor
     * returns null; the cursor is closed at once, since only availability matters.
     */
    public AlarmBackup(Context context, BackupEngineListener listener) {
        this.context = context;
        this.listener = listener;
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        // Use the first alarm provider that answers a query
        for (int index = 0; index < this.alarmUris.length; ++index) {
            // Set true before each try and cleared by an exception or a null cursor, so after the
            // loop it reflects only the last provider tried.
            this.providerAvailable = true;
            try {
                cursor = contentResolver.query(this.alarmUris[index], null, null, null, null);
            }
            catch (Exception exception) {
                exception.printStackTrace();
                this.providerAvailable = false;
            }
            if (cursor == null) {
                this.providerAvailable = false;
            }
            if (cursor != null) {
                cursor.close();
            }
            if (this.providerAvailable) {
                this.uriIndex = index;
                break;
            }
        }
    }

    /**
     * Copies in 256 KiB chunks until read returns 0 or -1. Returns true once both streams are
     * closed and false on any exception.
     */
    private static boolean copyFile(String sourcePath, String targetPath) {
        File source = new File(sourcePath);
        File target = new File(targetPath);
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            try {
                fileInputStream = new FileInputStream(source);
            }
            catch (Exception exception) {
                fileInputStream = new FileInputStream(new File(sourcePath));
            }
            fileOutputStream = new FileOutputStream(target);
            byte[] buffer = new byte[262144];
            do {
                int read = fileInputStream.read(buffer);
                if (read <= 0) break;
                fileOutputStream.write(buffer, 0, read);
            } while (true);
            fileInputStream.close();
            fileOutputStream.flush();
            fileOutputStream.close();
            return true;
        }
        catch (Exception exception) {
            String logPath = Environment.getExternalStorageDirectory().getPath() + "/mybuackup.log";
            String message = "MyLib.copyFile\u6587\u4ef6\u62f7\u8d1d\u5f02\u5e38:" + exception.getMessage();
            return false;
        }
        finally {
            // Closes the streams again in finally; closing a closed file stream has no effect, and
            // errors here are ignored.
            try {
                if (fileInputStream != null) fileInputStream.close();
                if (fileOutputStream != null) fileOutputStream.close();
            }
            catch (Exception exception) {}
        }
    }

    /**
     * URLDecoder.decode, or the value itself when a '%' in it starts no escape, e.g. a label
     * "wake 100%".
     */
    private static String decode(String value) {
        try {
            // Also turns '+' into a space, so "a+b" gives "a b". Callers only search the decoded
            // text for URIs, and the stored value stays as it was read.
            return URLDecoder.decode(value);
        }
        catch (IllegalArgumentException exception) {
            return value;
        }
    }

    @Override
    public final long getSourceSize() {
        String path = BackupPaths.alarmBackupFile;
        if (new File(path).exists()) {
            return FileUtils.sizeOf(BackupPaths.alarmBackupFile);
        }
        path = BackupPaths.lgeClockBackupDir;
        if (new File(path).exists()) {
            return FileUtils.sizeOf(BackupPaths.lgeClockBackupDir);
        }
        path = BackupPaths.htcClockBackupDir;
        if (!new File(path).exists()) return 0L;
        return FileUtils.sizeOf(BackupPaths.htcClockBackupDir);
    }

}
