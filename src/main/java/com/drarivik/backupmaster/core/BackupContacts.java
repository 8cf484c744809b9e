/*
 * Backs up, restores and removes the phone's contacts as one BackupFile of packed records. scan
 * reads the phone's contacts to count them and estimate the size; backup writes a header and then
 * one record per contact. scanRestore takes its count and size from the file, and restore inserts
 * only the backed-up contacts whose key the phone lacks. scanRemove and remove look at the file
 * alone. The cancelled flag set by cancel is checked on entry to every operation and between
 * contacts in backup and restore; resume clears it.
 */
package com.drarivik.backupmaster.core;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.config.BackupPaths;
import com.drarivik.backupmaster.engine.BackupEngineListener;
import com.drarivik.backupmaster.engine.BackupModule;
import com.drarivik.common.util.FileUtils;
import com.drarivik.common.util.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contacts module. Each record in the BackupFile is one contact packed by RecordBundle: the name
 * first, then one field per phone number ("phone:" prefix) and per e-mail address ("email:").
 */
public final class BackupContacts implements BackupModule {

    /**
     * On restore these prefixes tell a phone field from an e-mail field; any other field after the
     * name is dropped.
     */
    private static final String PHONE = "phone:";
    private static final String EMAIL = "email:";

    /**
     * One contact as read from the phone or from the backup file.
     */
    public static final class personStruct {
        public String name = "";
        public List<String> phones = new ArrayList<String>();
        public List<String> emails = new ArrayList<String>();

        /** Equal contacts give the same key. */
        final String key() {
            // The lists print through toString, so order counts: name "Ann", phones [123] and no
            // e-mails give "Ann|[123]|[]", and the same numbers in another order give a different
            // key.
            return this.name + "|" + this.phones + "|" + this.emails;
        }
    }

    BackupEngineListener engine = null;
    private Context context;
    /**
     * Set by cancel and cleared by resume; a module left cancelled refuses every operation with -1
     * until resume is called.
     */
    private boolean cancelled = false;
    private int count = 0;
    private int restoreCount = 0;
    /**
     * 1 when the last scanRemove found the backup file, else 0; getRemoveCount reports it as the
     * item count.
     */
    private int backupExists = 0;
    private long dataSize = 0L;
    private long restoreSize = 0L;
    private long lastSize = 0L;

    public BackupContacts(Context context, BackupEngineListener engine) {
        this.context = context;
        this.engine = engine;
    }

    /**
     * Reads every contact of the phone's contacts provider, grouped by raw contact.
     */
    public static List<personStruct> loadDeviceContacts(Context context) {
        // The LinkedHashMap keeps first-seen order, and the query is sorted by raw contact id, so
        // the result follows raw contact ids.
        Map<Long, personStruct> contacts = new LinkedHashMap<Long, personStruct>();
        Cursor cur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DATA1 }, null, null, ContactsContract.Data.RAW_CONTACT_ID);
        if (cur == null) {
            return new ArrayList<personStruct>();
        }
        while (cur.moveToNext()) {
            long id = cur.getLong(0);
            String mimeType = cur.getString(1);
            String value = cur.getString(2);
            // The entry is made before the null check, so a raw contact whose rows hold no data
            // still appears, with an empty name and no fields.
            personStruct person = contacts.get(id);
            if (person == null) {
                person = new personStruct();
                contacts.put(id, person);
            }
            if (value == null) {
                continue;
            }
            // A later name row replaces an earlier one; rows of any other MIME type are ignored.
            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                person.name = value;
            } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                person.phones.add(value);
            } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                person.emails.add(value);
            }
        }
        cur.close();
        return new ArrayList<personStruct>(contacts.values());
    }

    /**
     * An empty list when the file is missing or its header is invalid.
     */
    public static List<personStruct> loadBackupContacts(String path) {
        List<personStruct> contacts = new ArrayList<personStruct>();
        BackupFile backupFile = new BackupFile(path);
        // The file's existence is checked before its header is read.
        if (!new File(path).exists() || !backupFile.checkHeader()) {
            return contacts;
        }
        for (byte[] record : backupFile.readRecords()) {
            RecordBundle recordBundle = new RecordBundle();
            recordBundle.unpack(record);
            List<byte[]> fields = recordBundle.getItems();
            // A record that unpacks to no fields carries no name, so it is skipped.
            if (fields.isEmpty()) {
                continue;
            }
            personStruct person = new personStruct();
            try {
                // Field 0 is always taken as the name, even if it starts with a prefix.
                person.name = new String(fields.get(0), "UTF-8");
                for (int i = 1; i < fields.size(); i++) {
                    String field = new String(fields.get(i), "UTF-8");
                    if (field.startsWith(PHONE)) {
                        person.phones.add(field.substring(PHONE.length()));
                    } else if (field.startsWith(EMAIL)) {
                        person.emails.add(field.substring(EMAIL.length()));
                    }
                }
            } catch (Exception e) {
                // A record whose bytes fail to decode is dropped whole rather than added half
                // filled.
                continue;
            }
            contacts.add(person);
        }
        return contacts;
    }

    /**
     * The contacts of the first list that the second one does not hold.
     */
    public static List<personStruct> findNewContacts(List<personStruct> contacts, List<personStruct> known) {
        // The keys of the known list go into a set, so each lookup below is constant time;
        // duplicates within the first list are all kept when their key is absent.
        Set<String> keys = new HashSet<String>();
        for (personStruct person : known) {
            keys.add(person.key());
        }
        List<personStruct> found = new ArrayList<personStruct>();
        for (personStruct person : contacts) {
            if (!keys.contains(person.key())) {
                found.add(person);
            }
        }
        return found;
    }

    /**
     * Returns null when encoding or RecordBundle.pack fails; both callers then skip that contact.
     */
    private static byte[] pack(personStruct person) {
        List<byte[]> fields = new ArrayList<byte[]>();
        try {
            fields.add(person.name.getBytes("UTF-8"));
            for (String phone : person.phones) {
                fields.add((PHONE + phone).getBytes("UTF-8"));
            }
            for (String email : person.emails) {
                fields.add((EMAIL + email).getBytes("UTF-8"));
            }
        } catch (Exception e) {
            return null;
        }
        RecordBundle recordBundle = new RecordBundle();
        if (!recordBundle.pack(fields)) {
            return null;
        }
        return recordBundle.getData();
    }

    @Override
    public final int scan() {
        // The totals are reset before the cancel check, so a cancelled scan reports zero contacts
        // and zero bytes.
        this.count = 0;
        this.dataSize = 0L;
        if (this.cancelled) {
            return -1;
        }
        List<personStruct> contacts = loadDeviceContacts(this.context);
        this.count = contacts.size();
        for (personStruct person : contacts) {
            byte[] record = pack(person);
            if (record != null) {
                // Each record counts as its length plus 5 bytes: a 40-byte record adds 45.
                // Contacts that fail to pack are counted in count but add nothing here.
                this.dataSize += record.length + 5;
            }
        }
        return 0;
    }

    @Override
    public final int backup() {
        if (this.cancelled) {
            return -1;
        }
        Logger.log("debug", "BackupContacts.backup() start");
        String filePath = BackupPaths.contactsBackupPath;
        List<personStruct> contacts = loadDeviceContacts(this.context);
        BackupFile backupFile = new BackupFile(filePath);
        // If the header cannot be written the module fails before any contact is read into the
        // file.
        if (!backupFile.writeHeader()) {
            return 1;
        }
        for (personStruct person : contacts) {
            if (this.cancelled) {
                // A cancel in the middle returns 1 and leaves the records written so far in the
                // file.
                return 1;
            }
            byte[] record = pack(person);
            if (record != null) {
                backupFile.appendRecord(record);
            }
        }
        Logger.log("debug", "BackupContacts.backup() done: " + contacts.size());
        File file = new File(filePath);
        // Success is judged only by the file's length passing 10 bytes; the results of
        // appendRecord are not checked.
        if (file.exists() && file.length() > 10L) {
            return 0;
        }
        return 1;
    }

    @Override
    public final int scanRestore() {
        this.restoreCount = 0;
        this.restoreSize = 0L;
        if (this.cancelled) {
            return -1;
        }
        String filePath = BackupPaths.contactsBackupPath;
        BackupFile backupFile = new BackupFile(filePath);
        if (new File(filePath).exists() && backupFile.checkHeader()) {
            // A missing or invalid file leaves both totals at 0, and the scan still returns 0.
            this.restoreCount = backupFile.readRecordCount();
            this.restoreSize = backupFile.getFileSize();
        }
        return 0;
    }

    /**
     * Inserts the backed-up contacts the phone does not have yet; the others are left as they are.
     */
    @Override
    public final int restore() {
        if (this.cancelled) {
            return -1;
        }
        String filePath = BackupPaths.contactsBackupPath;
        // Return codes: -1 cancelled before starting, 1 missing or invalid file or an insert
        // failure, 2 cancelled between contacts, 0 done.
        if (!new File(filePath).exists() || !new BackupFile(filePath).checkHeader()) {
            return 1;
        }
        Logger.log("debug", "BackupContacts.restore() start");
        // Both sides are compared by key, so a backed-up contact whose name, phones and e-mails
        // all match one on the phone is not inserted twice.
        List<personStruct> missing = findNewContacts(loadBackupContacts(filePath), loadDeviceContacts(this.context));
        ContentResolver cr = this.context.getContentResolver();
        for (personStruct person : missing) {
            if (this.cancelled) {
                return 2;
            }
            try {
                ContentValues values = new ContentValues();
                // Null account type and name create a raw contact that belongs to no account.
                values.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
                values.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
                Uri uri = cr.insert(ContactsContract.RawContacts.CONTENT_URI, values);
                if (uri == null) {
                    // Contacts inserted before this failure stay on the phone.
                    return 1;
                }
                long rawContactId = ContentUris.parseId(uri);
                // The name row is inserted even when the name is empty.
                insertData(cr, rawContactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, person.name);
                for (String phone : person.phones) {
                    insertData(cr, rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone);
                }
                for (String email : person.emails) {
                    insertData(cr, rawContactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email);
                }
            } catch (Exception e) {
                Logger.log("exception", "BackupContacts.restore() " + e.getMessage());
                return 1;
            }
        }
        Logger.log("debug", "BackupContacts.restore() done: " + missing.size());
        return 0;
    }

    /**
     * Adds one data row of the given MIME type under the raw contact; the insert's result is not
     * checked.
     */
    private static void insertData(ContentResolver cr, long rawContactId, String mimeType, String value) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put(ContactsContract.Data.DATA1, value);
        cr.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    @Override
    public final int scanRemove() {
        if (this.cancelled) {
            return -1;
        }
        // With no file, both the count and the size drop to 0 and the scan returns -1.
        File file = new File(BackupPaths.contactsBackupPath);
        if (!file.exists()) {
            this.backupExists = 0;
            this.lastSize = 0L;
            return -1;
        }
        this.backupExists = 1;
        this.lastSize = file.length();
        return 0;
    }

    @Override
    public final int remove() {
        if (this.cancelled) {
            return -1;
        }
        // A failed delete or a missing file both give -1.
        if (new File(BackupPaths.contactsBackupPath).delete()) {
            return 0;
        }
        return -1;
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
     * Priority, type id and category are all fixed at 0 for this module.
     */
    @Override
    public final int getPriority() {
        return 0;
    }

    @Override
    public final int getTypeId() {
        return 0;
    }

    @Override
    public final int getCategory() {
        return 0;
    }

    @Override
    public final String getTitle() {
        return this.context.getString(R.string.backup_item_contacts);
    }

    @Override
    public final int getIconRes() {
        return R.drawable.icon_item_contacts;
    }

    @Override
    public final int getItemCount() {
        return this.count;
    }

    @Override
    public final int getRestoreCount() {
        return this.restoreCount;
    }

    @Override
    public final int getRemoveCount() {
        return this.backupExists;
    }

    /**
     * The size estimated by the last scan, not the size of any file.
     */
    @Override
    public final long getBackupSize() {
        return this.dataSize;
    }

    @Override
    public final long getRestoreSize() {
        return this.restoreSize;
    }

    @Override
    public final long getRemoveSize() {
        return this.lastSize;
    }

    @Override
    public final String getDescription() {
        return this.context.getString(R.string.backup_item_contacts_summary);
    }

    @Override
    public final long getSourceSize() {
        // Measured from the backup file on disk, while getBackupSize is the estimate from the
        // phone's contacts.
        return FileUtils.sizeOf(BackupPaths.contactsBackupPath);
    }
}
