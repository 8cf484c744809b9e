package com.drarivik.backupmaster.core;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.drarivik.backupmaster.config.BackupPaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupContactsTest {

    /** Stand-in for the phone's contacts provider: data rows (raw contact, mimetype, data1). */
    public static class Contacts extends ContentProvider {
        final List<Object[]> rows = new ArrayList<Object[]>();
        long nextRawId = 1;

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
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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

    @Test
    public void contactsAreBackedUpCountedAndRestored() {
        Context context = RuntimeEnvironment.getApplication();
        Contacts provider = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        provider.add("Ann", "555-0101");
        provider.add("Bob", "555-0102");
        new File(BackupPaths.contactsBackupPath).getParentFile().mkdirs();
        Events events = new Events();
        BackupController controller = new BackupController(context, events.engine(), events.callback());

        controller.addBackupId(0);
        assertEquals(0, controller.executeBackup());

        BackupStatistics stats = new BackupStatistics(context, null);
        stats.refreshContactStats();
        assertEquals(2, stats.getBackupContactCount());
        assertEquals(0, stats.getNewContactCount());
        provider.add("Cid", "555-0103");
        stats.refreshContactStats();
        assertEquals(1, stats.getNewContactCount());

        provider.rows.clear();
        controller.addRestoreId(0);
        assertEquals(0, controller.executeRestore());
        List<BackupContacts.personStruct> restored = BackupContacts.loadDeviceContacts(context);
        assertEquals(2, restored.size());
        assertEquals("Ann", restored.get(0).name);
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
        assertEquals(1, BackupContacts.findNewContacts(device, backup).size());
        backup.add(ann);
        assertEquals(0, BackupContacts.findNewContacts(device, backup).size());
    }
}
