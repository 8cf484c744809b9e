/*
 * Checks contact backup through EngineManager against an in-memory contacts provider. One test
 * backs up two people, checks the counts the engine reports, adds a third, then clears the phone
 * and restores. The others test findNewContacts matching and RecordBundle round trips directly.
 */
package com.drarivik.backupmaster.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.drarivik.backupmaster.config.BackupPaths;
import com.drarivik.backupmaster.engine.EngineManager;
import com.drarivik.backupmaster.engine.ProgressMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupContactsTest {

    /** Stand-in for the phone's contacts provider: data rows (raw contact, mimetype, data1). */
    public static class Contacts extends ContentProvider {
        /**
         * Each row is {raw contact id, mimetype, data1}; query adds them unchanged, so a caller's
         * projection must name exactly three columns in that order, or MatrixCursor.addRow rejects
         * the row.
         */
        final List<Object[]> rows = new ArrayList<Object[]>();
        /**
         * Shared by add and the raw contact insert, so contacts created by a restore get ids after
         * those the test added.
         */
        long nextRawId = 1;

        /**
         * One person becomes two data rows under a single new raw id: a name row and a phone row.
         */
        void add(String name, String phone) {
            long id = nextRawId++;
            rows.add(new Object[] { id, StructuredName.CONTENT_ITEM_TYPE, name });
            rows.add(new Object[] { id, Phone.CONTENT_ITEM_TYPE, phone });
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Selection, sort order and uri are ignored: every query returns every data row.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserting a raw contact stores nothing and only hands out the next id; the later
            // data inserts carry that id in RAW_CONTACT_ID and become the rows.
            if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
                return ContentUris.withAppendedId(uri, nextRawId++);
            }
            rows.add(new Object[] { values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID),
                    values.getAsString(ContactsContract.Data.MIMETYPE), values.getAsString(ContactsContract.Data.DATA1) });
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void releaseEngine() {
        EngineManager.getInstance().release();
    }

    @Test
    public void contactsAreBackedUpCountedAndRestored() throws Exception {
        // Registering under ContactsContract.AUTHORITY routes the resolver's contact uris to this
        // provider.
        Contacts provider = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        provider.add("Ann", "555-0101");
        provider.add("Bob", "555-0102");
        EngineManager engine = EngineManager.getInstance();
        Screen screen = new Screen();

        engine.reset();
        // Item 0 is selected for backup; the same id is used for the restore below.
        engine.addBackupType(0);
        engine.runSelected(screen);
        screen.await(2002, -1);
        // Four data rows load back as two entries, one per raw contact.
        assertEquals(2, BackupContacts.loadBackupContacts(BackupPaths.contactsBackupPath).size());
        // The code 3004 message with arg1 0 carries a ProgressMessage; right after the backup the
        // phone holds 2 contacts and none is missing from the backup.
        ProgressMessage stats = (ProgressMessage) screen.await(3004, 0).obj;
        assertEquals(2, stats.localCount);
        assertEquals(0, stats.newCount);

        // Cid exists only on the phone, so a fresh storage query must count 1 new contact.
        provider.add("Cid", "555-0103");
        screen.messages.clear();
        engine.requestStorageInfo(screen);
        assertEquals(1, ((ProgressMessage) screen.await(3004, 0).obj).newCount);

        // Emptying the phone means every contact read back after the restore came from the backup
        // file.
        provider.rows.clear();
        screen.messages.clear();
        engine.addRestoreType(0);
        engine.runSelected(screen);
        screen.await(2002, -1);
        List<BackupContacts.personStruct> restored = BackupContacts.loadDeviceContacts(RuntimeEnvironment.getApplication());
        assertEquals(2, restored.size());
        assertEquals("Ann", restored.get(0).name);
        // Restored contacts keep the backup's order: Ann first, then Bob with his phone 555-0102.
        assertEquals("555-0102", restored.get(1).phones.get(0));
    }

    @Test
    public void sameCountWithAChangedContactCountsAsNew() {
        List<BackupContacts.personStruct> device = new ArrayList<BackupContacts.personStruct>();
        List<BackupContacts.personStruct> backup = new ArrayList<BackupContacts.personStruct>();
        BackupContacts.personStruct ann = new BackupContacts.personStruct();
        ann.name = "Ann";
        ann.phones.add("555-0101");
        BackupContacts.personStruct annOld = new BackupContacts.personStruct();
        annOld.name = "Ann";
        annOld.phones.add("555-0999");
        device.add(ann);
        backup.add(annOld);
        // Same name and same count but a different phone: the device's Ann is not found in the
        // backup, so she counts as 1 new.
        assertEquals(1, BackupContacts.findNewContacts(device, backup).size());
        // Once the backup also holds the identical Ann, nothing is new even though the backup now
        // has 2 entries against the device's 1.
        backup.add(ann);
        assertEquals(0, BackupContacts.findNewContacts(device, backup).size());
    }

    @Test
    public void recordsOfManyOrLongItemsComeBackWhole() {
        List<byte[]> many = new ArrayList<byte[]>();
        // Two shapes are round-tripped: 200 one-byte items test the item count, and items of 20000
        // and 40000 bytes test long items; each must come back with equal size and bytes.
        for (int i = 0; i < 200; i++) {
            many.add(new byte[] { (byte) i });
        }
        byte[] first = new byte[20000];
        byte[] second = new byte[40000];
        Arrays.fill(first, (byte) 1);
        Arrays.fill(second, (byte) 2);
        for (List<byte[]> items : Arrays.asList(many, Arrays.asList(first, second))) {
            RecordBundle packed = new RecordBundle();
            assertTrue(packed.pack(items));
            RecordBundle unpacked = new RecordBundle();
            unpacked.unpack(packed.getData());
            List<byte[]> back = unpacked.getItems();
            assertEquals(items.size(), back.size());
            for (int i = 0; i < items.size(); i++) {
                assertArrayEquals(items.get(i), back.get(i));
            }
        }
    }
}
