/*
 * Saves the rows of a content provider table to a BackupFile and inserts them back. Backup queries
 * the table once, keeps the requested columns that exist, and holds every row in memory as byte
 * arrays. It then writes a field-name record followed by one RecordBundle per row. Restore reads
 * that file, matches its field names to the table's current columns, builds a set of existing rows
 * keyed on the caller's dedup fields and inserts each saved row through the ContentResolver. Both
 * operations and queryDistinctRows poll the shared volatile cancelled flag; cancel sets it and a
 * cancelled run returns 1.
 */
package com.drarivik.backupmaster.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.drarivik.backupmaster.engine.BackupEngineListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ContentRestorer {
    private Context context = null;
    private BackupEngineListener engine = null;
    /**
     * Written by cancel and read inside the long loops; volatile makes a cancel from another
     * thread visible here without locking.
     */
    private volatile boolean cancelled = false;

    /**
     * 提供源字段名称集合，返回 目标字段名称与到源列名索引的匹配对列表.
     *
     * @param fieldsForSrc        备份文件中的字段集合
     * @param fieldsForDst        数据库中的列名
     * @return 两者共有的字段及其在源字段集合中的索引
     */
    private static List<String[]> matchColumns(List<String> fieldsForSrc,
                                               List<String> fieldsForDst) {
        // Each pair is {source index as decimal text, field name}, and restoreTable parses the
        // index back with Integer.parseInt. List.contains makes the match case-sensitive. Example:
        // source [title, url, x] against columns containing title and url gives [["0","title"],
        // ["1","url"]].
        List<String[]> matched = new ArrayList<String[]>();
        for (int i = 0; i < fieldsForSrc.size(); i++) {
            // 目标中也有这个字段，就加进去
            if (fieldsForDst.contains(fieldsForSrc.get(i))) {
                String[] tmp = {String.format("%s", i), fieldsForSrc.get(i)};
                matched.add(tmp);
            }

        }
        return matched;
    }

    public ContentRestorer(Context context, BackupEngineListener engine) {
        this.context = context;
        this.engine = engine;
    }

    /**
     * 备份一张表
     *
     * @param uri          要备份的表uri
     * @param fields       要备份的字段集
     * @param backupPath   备份数据文件的路径
     * @return 成功返回0, 失败返回1
     */
    public int backupTable(Uri uri, List<String> fields, String backupPath) {
        // Clearing the flag on entry means a cancel issued before this call has no effect on it.
        this.cancelled = false;
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(uri, null, null, null, null);
        if (c == null) {
            return 1;
        }
        // 计算需要备份的列列表
        String[] colNames = c.getColumnNames();
        List<String> fieldsToBackup = new ArrayList<String>();
        // Only requested fields found among the cursor's columns, compared ignoring case, are
        // kept, in the caller's spelling and order; that order fixes the position of every value
        // in the file.
        for (String field : fields) {
            boolean found = false;
            for (String colName : colNames) {
                if (field.equalsIgnoreCase(colName)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                fieldsToBackup.add(field);
            }
        }
        // 读出数据，只查数据库一次
        List<List<byte[]>> blktable = new ArrayList<List<byte[]>>();

        // All rows are read before the file is touched, so cancelling during this loop leaves any
        // existing file at backupPath unchanged.
        while ((c != null) && c.moveToNext()) {
            if (this.cancelled) {
                c.close();
                return 1;
            }
            List<byte[]> blkvec = new ArrayList<byte[]>();
            int i = 0;
            for (i = 0; i < fieldsToBackup.size(); i++) {

                String fieldname = fieldsToBackup.get(i);

                // A missing column (index -1) or a read error falls through to the text "null",
                // which restore then inserts as a null value for that field.
                String value = "null";
                int j = c.getColumnIndex(fieldname);
                try {
                    value = c.getString(j);
                } catch (Exception e) {
                    Log.d("XXX", e.getMessage());
                    value = null;
                }

                if (value == null) {
                    value = "null";
                }

                // Every field of a row becomes one item in fieldsToBackup order, so item i of each
                // row record belongs to field name i of the first record.
                blkvec.add(value.getBytes());
            }
            blktable.add(blkvec);
        }

        c.close();

        // 写入文件
        BackupFile bf = new BackupFile(backupPath);
        // writeHeader recreates the file at the path, so the records below go into a fresh file
        // holding only the header and a zero count.
        bf.writeHeader();

        // 第一步，写字段集合
        List<byte[]> blkvec = new ArrayList<byte[]>();
        for (int j = 0; j < fieldsToBackup.size(); j++) {
            blkvec.add(fieldsToBackup.get(j).getBytes());
        }
        // The first record holds the field names, one item per field; restoreTable reads it back
        // as record 0.
        RecordBundle rb = new RecordBundle();
        rb.pack(blkvec);
        bf.appendRecord(rb.getData());

        // 第二步， 写记录集
        for (List<byte[]> value : blktable) {
            // Cancelling while writing returns 1 and leaves the file with the field-name record
            // and the rows appended so far.
            if (this.cancelled) {
                return 1;
            }
            rb = new RecordBundle();
            rb.pack(value);
            bf.appendRecord(rb.getData());
        }
        return 0;
    }


    /**
     * 恢复一张表
     *
     * @param uri          要恢复的表uri
     * @param backupPath   备份数据文件的路径
     * @param fields       用于判断重复记录的字段集
     * @return 成功返回0, 失败返回1
     */
    public int restoreTable(Uri uri, String backupPath, List<String> fields) {
        this.cancelled = false;
        ContentResolver resolver = context.getContentResolver();
        // 第一步: 获取备份文件的字段名
        BackupFile rf = new BackupFile(backupPath);
        if (!rf.checkHeader()) {
            Log.d("XXXX", "校验备份数据文件头失败!不是有效的备份数据...");
            return 1;
        }
        // The count is read but its value is not used; readRecords walks the records until the end
        // of the file instead.
        rf.readRecordCount();

        List<byte[]> recordset = rf.readRecords();
        int vecLen = recordset.size();
        if (vecLen <= 0) {
            // 备份文件里至少应该包括一个字段信息
            return 1;
        }
        RecordBundle rb = new RecordBundle();
        rb.unpack(recordset.get(0));
        List<byte[]> blkvec = rb.getItems();
        List<String> fieldsFromFile = new ArrayList<String>();
        try {
            for (int i = 0; i < blkvec.size(); i++) {
                fieldsFromFile.add(new String(blkvec.get(i), "UTF-8"));
            }
        } catch (Exception e) {
            Log.d("XXXX", "还原失败, 原因: " + e.getMessage());
            return 1;
        }

        // 第二步: 与数据库的列名进行匹配
        Cursor c = resolver.query(uri, null, null, null, null);
        List<String[]> fieldsToRestore = null;
        if (c != null) {
            // 计算需要恢复的列列表
            String[] fieldsInDb = c.getColumnNames();
            c.close();
            fieldsToRestore = matchColumns(fieldsFromFile,
                    Arrays.asList(fieldsInDb));
            // 到这一步， fieldsToRestore， 记录了，对于每个字段，如何恢复
        }
        // 检测重复条目: 读出数据库中已有记录的指定字段组合, 与之相同的记录不再恢复
        Set<String> paramSet = queryDistinctRows(uri, fields);
        // A failed query, an unexpected column count or a cancel gives null, and restore stops
        // with 1 before inserting any row.
        if (paramSet == null) {
            return 1;
        }

        // 第三步: 将这个东西转换成数组
        int fIndexes[] = new int[fields.size()];
        int k = 0;
        for (k = 0; k < fields.size(); k++) {
            if (this.cancelled) {
                return 1;
            }
            String colname = fields.get(k);
            boolean found = false;
            for (int j = 0; j < fieldsToRestore.size(); j++) {
                String[] index_to_col = fieldsToRestore.get(j);
                String index = index_to_col[0];
                if (colname.equalsIgnoreCase(index_to_col[1])) {
                    fIndexes[k] = Integer.parseInt(index);
                    found = true;
                    break;
                }
            }
            if (!found) {
                return 1;
            }
        }

        // 第四步: 真正的恢复
        for (k = 1; k < recordset.size(); k++) {
            if (this.cancelled) {
                return 1;
            }
            byte[] item = recordset.get(k);
            rb = new RecordBundle();
            rb.unpack(item);
            List<byte[]> records = rb.getItems(); // 还原一条记录

            // The text before the first dot of the release string is used, e.g. "2.3" gives 2 and
            // "15" gives 15.
            int majorVersion = Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]); // major version

            // The duplicate key is built as in queryDistinctRows, a '|' before each value in the
            // order of fields, so saved values a and b give |a|b; a saved text null matches a null
            // column, which the query side also renders as null.
            if (majorVersion < 3) {
                String rowCombined = "";
                try {
                    for (int i = 0; i < fIndexes.length; i++) {
                        // A row with fewer items than a dedup index throws here and is skipped by
                        // the catch, like a decoding failure.
                        byte[] val = records.get(fIndexes[i]);
                        String sval = new String(val, "UTF-8");

                        rowCombined = rowCombined + "|" + sval;

                    }
                    if (paramSet.contains(rowCombined)) {
                        Log.d("XXXX", "重复记录:" + rowCombined);
                        continue;
                    }
                } catch (Exception e) {
                    Log.d("XXXX", "有一个数据恢复失败, 原因: " + e.getMessage());
                    continue;
                }

            }

            // Each matched field is copied by name from its saved position; needToSetPosition
            // starts true and only a bookmark field starting with '0' clears it.
            ContentValues cv = new ContentValues();
            boolean needToSetPosition = true;
            try {

                int srcIndex = 0;
                String fieldName;
                for (String[] pair : fieldsToRestore) {
                    srcIndex = Integer.parseInt(pair[0]);
                    fieldName = pair[1];
                    String val = new String(records.get(srcIndex), "UTF-8");

                    // Every field whose name contains bookmark is tested; an empty value makes
                    // charAt throw, so that row is skipped by the catch below.
                    if (fieldName.contains("bookmark")) {
                        if (val.charAt(0) == '0') { // bookmark为0时不设置position
                            needToSetPosition = false;
                        }
                    }
                    // backupTable wrote a null value as the text "null"
                    cv.put(fieldName, "null".equals(val) ? null : val);
                }
            } catch (Exception e) {
                Log.d("XXXX", "有一个数据恢复失败, 原因: " + e.getMessage());
                continue;
            }
            // 0xffffffff is the int -1. When majorVersion is exactly 3, neither the duplicate check nor
            // this step runs.
            if (majorVersion > 3 && needToSetPosition) {
                cv.put("position", 0xffffffff);
            }
            // 最后一步，尝试恢复
            try {
                // An insert that throws is only logged and the loop goes on, so the method returns
                // 0 even when some or all rows were not inserted.
                resolver.insert(uri, cv);
            } catch (Exception e) {
                Log.d("xxxx", "还原失败一条:" + e.getMessage());
            }

        }
        return 0;
    }

    // 生成已有记录的字段组合集合
    private Set<String> queryDistinctRows(Uri uri, List<String> fields) {
        // One key per existing row: '|' followed by each requested column in order, e.g. |a|b; a
        // null column value becomes the text null through string concatenation.
        Set<String> distinctrows = new HashSet<String>();
        ContentResolver resolver = this.context.getContentResolver();
        Cursor cursor = resolver.query(uri,
                fields.toArray(new String[fields.size()]), null, null, null);
        if (cursor == null) {
            return null;
        }

        int columnCount = cursor.getColumnCount();
        cursor.getColumnNames();

        // The projection must come back with exactly fields.size() columns or one more; any other
        // count returns null. Only the first fields.size() columns go into the key.
        if (columnCount != fields.size() + 1 && columnCount != fields.size()) {
            cursor.close();
            return null;
        }

        while (cursor.moveToNext()) {
            // A cancel during this scan returns null, which restoreTable turns into 1.
            if (this.cancelled) {
                cursor.close();
                return null;
            }
            String rowCombined = "";
            for (int index = 0; index < fields.size(); index++) {
                String str = cursor.getString(index);
                rowCombined = rowCombined + "|" + str;
            }
            distinctrows.add(rowCombined);
        }

        cursor.close();
        return distinctrows;
    }

    /**
     * cancel
     *
     * @return 总是返回0
     */
    public int cancel() {
        // Only sets the flag; the running operation sees it at its next check, so the work between
        // checks still completes.
        this.cancelled = true;
        return 0;
    }

}
