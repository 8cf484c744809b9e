package com.drarivik.backupmaster.core;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.config.BackupPaths;
import com.drarivik.backupmaster.engine.BackupEngineListener;
import com.drarivik.backupmaster.engine.BackupModule;
import com.drarivik.common.util.FileUtils;
import com.drarivik.common.kinfoc.DirUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Backs up and restores the default ringtone and notification sound. The cancelled flag is checked
 * at the start of each operation and inside its loops, and stays set until resume() clears it.
 */
public final class RingtoneBackup implements BackupModule {
	private int itemCount = 0;
	private int restoredCount = 0;
	private int backupFound = 0;
	private long backupSize = 0;
	private long itemSize = 0;
	private long restoreSize = 0;
	private List<Map<String, String>> backupEntries = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> restoreEntries = new ArrayList<Map<String, String>>();
	BackupEngineListener listener = null;
	private Context context;
	private boolean cancelled = false;

	/**
	 * Creates a new instance of Ringtone
	 * 
	 * @param ctx
	 */
	public RingtoneBackup(Context ctx, BackupEngineListener listener) {
		context = ctx;
		this.listener = listener;
	}

	/**
	 * Scan to see how many items there are to backup.
	 * 
	 * @return int 0 if scanned, -1 if cancelled.
	 */
	@Override
	public final int scan() {
		// Each scan rebuilds the item list and totals from scratch, so repeated scans never add
		// up.
		if (this.cancelled) {
			return -1;
		}
		// Start scan
		itemCount = 0;
		itemSize = 0;
		backupEntries.clear();
		Map<String, String> ringtone = queryDefault(RingtoneManager.TYPE_RINGTONE);
		Map<String, String> notification = queryDefault(RingtoneManager.TYPE_NOTIFICATION);

		// queryDefault always fills "ok", so this lookup never yields null.
		if (ringtone.get("ok").equalsIgnoreCase("true")) {
			itemCount++;
			File f = new File(ringtone.get("path"));
			// An entry is counted even when its path is not a regular file; only the size total
			// skips it.
			if (f.isFile()) {
				itemSize += f.length();
			}
			ringtone.put("type", "TYPE_RINGTONE");
			backupEntries.add(ringtone);
		}
		if (notification.get("ok").equalsIgnoreCase("true")) {
			itemCount++;
			File f = new File(notification.get("path"));
			if (f.isFile()) {
				itemSize += f.length();
			}
			notification.put("type", "TYPE_NOTIFICATION");
			backupEntries.add(notification);
		}
		return 0;
	}

	/**
	 * Run backup on default ringtones. Creates the ringtone backup folder if
	 * none exists.
	 * 
	 * @return int 0 if successful, -1 if cancelled, 1 if a sound could not be
	 *         copied, 2 if the configuration file could not be written.
	 */
	@Override
	public final int backup() {
		// Cancelled?
		if (this.cancelled)
			return -1;

		// Backup default ringtones
		String dest_preference = "";
		String src_path = "";
		String filename = "";
		boolean copied = true;
		// Paths here are built by plain concatenation, so the directory string must carry its own
		// trailing separator.
		final String to_dir = BackupPaths.ringtoneBackupDir;
		File to_dir_file = new File(to_dir);
		if (!to_dir_file.exists())
			to_dir_file.mkdir();

		for (Map<String, String> e : backupEntries) {

			// Cancelling here returns before the configuration file is written, so files copied so
			// far sit beside the previous configuration.
			if (this.cancelled) {
				return -1;
			}
			if (e.get("type").equalsIgnoreCase("TYPE_RINGTONE")) {
				src_path = e.get("path");
				dest_preference += "TYPE_RINGTONE_PATH=" + src_path + "\n";
				dest_preference += "TYPE_RINGTONE_TITLE=" + e.get("title")
						+ "\n";

				File src_path_file = new File(src_path);
				// Only the base name is kept in the backup folder; restore and scanRestore find
				// the copy by this same name.
				filename = src_path_file.getName();
				if (!copyFile(e.get("path"), to_dir + filename))
					copied = false;
			} else if (e.get("type").equalsIgnoreCase("TYPE_NOTIFICATION")) {
				src_path = e.get("path");
				dest_preference += "TYPE_NOTIFICATION_PATH=" + src_path + "\n";
				dest_preference += "TYPE_NOTIFICATION_TITLE=" + e.get("title")
						+ "\n";

				File src_path_file = new File(src_path);
				filename = src_path_file.getName();
				if (!copyFile(e.get("path"), to_dir + filename))
					copied = false;
			}
		}
		try {
			// The file is deleted and recreated because RandomAccessFile in "rw" mode does not
			// truncate, and a shorter new text would otherwise leave old lines behind.
			File f = new File(BackupPaths.ringtoneConfFile);
			if (f.exists())
				f.delete();
			f.createNewFile();
			RandomAccessFile raf = new RandomAccessFile(f, "rw");
			// getBytes() uses the platform default charset, and FileReader reads the file back
			// with that same default.
			raf.write(dest_preference.getBytes());
			raf.close();
		} catch (Exception e) {
			return 2;
		}

		return copied ? 0 : 1;
	}

	/**
	 * Loads the list of backed up sounds from the backup configuration file
	 * into list.
	 * 
	 * @return int 0 if done, -1 if cancelled.
	 */
	@Override
	public final int scanRestore() {
		// Cancelled?
		if (this.cancelled)
			return -1;

		// Reset restore list
		restoredCount = 0;
		restoreSize = 0;

		// Check backup configuration file exists.
		File bf = new File(BackupPaths.ringtoneConfFile);
		// A legacy backup is migrated only when the current configuration file is missing.
		if (!bf.exists() || !bf.isFile()) {
			// Try to migrate previous backups
			migrateLegacyBackup();
			// Check again to see if conf file now exists.
			if (!bf.exists() || !bf.isFile()) {
				return 0;
			}
		}

		// Clear current restore list
		restoreEntries.clear();
		// Both maps are added to the restore list even when the file holds no lines for them;
		// restore skips any map without "path".
		Map<String, String> ringtone = new HashMap<String, String>();
		ringtone.put("type", "TYPE_RINGTONE");
		Map<String, String> notification = new HashMap<String, String>();
		notification.put("type", "TYPE_NOTIFICATION");

		// Read backup file.
		try {
			FileReader fr = new FileReader(bf);
			BufferedReader in = new BufferedReader(fr);
			String item = null;
			while ((item = in.readLine()) != null) {
				// Check for valid backup start
				int index = item.indexOf("=");
				// Keeps only lines of at least 10 characters with an "=" that is not the last
				// character, so every value is non-empty. For example, "TYPE_RINGTONE_PATH=/a.ogg"
				// gives name "TYPE_RINGTONE_PATH" and value "/a.ogg".
				if (item.length() < 10 || index < 0
						|| index >= (item.length() - 1)) {
					continue;
				}
				String name = item.substring(0, index);
				String val = item.substring(index + 1);
				// Default Ringtone
				if (name.equals("TYPE_RINGTONE_PATH")) {
					ringtone.put("path", val);
				} else if (name.equals("TYPE_RINGTONE_TITLE")) {
					ringtone.put("title", val);
				} else if (name.equals("TYPE_NOTIFICATION_PATH")) {
					notification.put("path", val);
				} else if (name.equals("TYPE_NOTIFICATION_TITLE")) {
					notification.put("title", val);
				}
			}
			in.close();
			fr.close();
		} catch (Exception e) {
			return 0;
		}

		// Add entries to restore list
		restoreEntries.add(ringtone);
		restoreEntries.add(notification);

		// Determine number of sounds
		if (ringtone.containsKey("path")) {
			restoredCount++;
			String tofile = new File(ringtone.get("path")).getName();
			final String todirfile = BackupPaths.ringtoneBackupDir + tofile;
			// File.length() gives 0 for a missing file, so a lost backup copy is still counted but
			// adds nothing to the size.
			restoreSize += new File(todirfile).length();
		}
		if (notification.containsKey("path")) {
			restoredCount++;
			String tofile = new File(notification.get("path")).getName();
			String todirfile = BackupPaths.ringtoneBackupDir + tofile;
			restoreSize += new File(todirfile).length();
		}
		return 0;
	}

	/**
	 * Migrates backups in the legacy format: reads the legacy configuration
	 * file, moves the sounds into the backup folder and writes the new
	 * configuration file.
	 */
	private void migrateLegacyBackup() {
		if (this.cancelled)
			return;

		File bf = new File(BackupPaths.legacyRingtoneConfFile);
		if (!bf.exists() || !bf.isFile()) {
			return;
		}

		// Read old backups
		List<String> files = new ArrayList<String>();
		String key = "";
		String paths = "";
		try {
			FileReader fr = new FileReader(bf);
			BufferedReader in = new BufferedReader(fr);
			String path = null;
			while ((path = in.readLine()) != null) {
				// Check for valid backup start
				int index = path.indexOf("=");
				// Uses the same line filter as scanRestore.
				if (path.length() < 10 || index < 0
						|| index >= (path.length() - 1)) {
					continue;
				}
				key = path.substring(0, index);
				path = path.substring(index + 1);
				// Every valid line queues its file for moving, even when its key matches neither
				// prefix below.
				files.add(BackupPaths.legacyBackupDir + new File(path).getName());
				// Legacy keys are matched by prefix only, and no titles are carried over, so the
				// new file holds PATH lines alone.
				if (key.indexOf("TYPE_RINGTONE") == 0) {
					paths += "TYPE_RINGTONE_PATH=" + path + "\n";
				} else if (key.indexOf("TYPE_NOTIFICATION") == 0) {
					paths += "TYPE_NOTIFICATION_PATH=" + path + "\n";
				}

			}
			in.close();
			fr.close();
		} catch (Exception e) {
			return;
		}

		// Delete previous backups and create directory
		final String toDir = BackupPaths.ringtoneBackupDir;
		File tofile = new File(toDir);
		// Anything at the folder path that is not a directory is removed before the folder is
		// created.
		if (tofile.isFile() || !tofile.isDirectory()) {
			tofile.delete();
			tofile.mkdir();
		}

		// Copy files to directory
		if (this.cancelled) {
			return;
		}
		// Each legacy sound is deleted only after its copy succeeds, and the legacy configuration
		// is kept if any copy failed, so a later pass can retry.
		boolean success = true;
		for (String f : files) {
			File sound = new File(f);
			final String todest = toDir + sound.getName();
			if (!copyFile(f, todest)) {
				success = false;
			} else {
				sound.delete();
			}
		}
		// Remove previous backup conf
		if (success) {
			bf.delete();
		}

		// Create backup configuration file
		try {
			// The new configuration is written even after failed copies, and write errors are
			// ignored.
			File f = new File(BackupPaths.ringtoneConfFile);
			if (f.exists()) {
				f.delete();
			}
			f.createNewFile();
			RandomAccessFile raf = new RandomAccessFile(f, "rw");
			raf.write(paths.getBytes());
			raf.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Restores sounds to be system default. A sound whose original file no
	 * longer exists is copied from the backup folder to the restore folder
	 * first.
	 * 
	 * @return int 0 if done; -1 if cancelled; 1 if a sound could not be
	 *         restored.
	 */
	@Override
	public final int restore() {

		// Cancelled?
		if (this.cancelled)
			return -1;

		boolean restored = true;
		for (Map<String, String> e : restoreEntries) {

			if (this.cancelled) {
				return -1;
			}
			// Skips entries with no stored path, which scanRestore produces when a type was
			// missing from the file.
			if (e.containsKey("type") && e.containsKey("path")) {

				String type = e.get("type");
				int ringtoneType = 0;
				if (type.equals("TYPE_RINGTONE")) {
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
				} else if (type.equals("TYPE_NOTIFICATION")) {
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				} else {
					continue;
				}

				// Install the ringtone
				String path = e.get("path");
				String title = (e.containsKey("title")) ? e.get("title") : "";
				// Both branches behave the same way. If the original file is gone, the backup copy
				// is put into the restore folder under the same base name and that copy is
				// registered. When that copy fails, insertAndSetRingtone finds no file, changes
				// nothing and the restore reports failure.
				if (path.indexOf("/system/media") == 0) {
					File f = new File(path);
					if (f.exists()) {
						if (!insertAndSetRingtone(path, title, ringtoneType))
							restored = false;
					} else {
						File folder = new File(BackupPaths.ringtoneRestoreDir);
						if (!folder.exists())
							folder.mkdir();
						copyFile(BackupPaths.ringtoneBackupDir + f.getName(),
								BackupPaths.ringtoneRestoreDir + f.getName());
						if (!insertAndSetRingtone(BackupPaths.ringtoneRestoreDir + f.getName(),
								title, ringtoneType))
							restored = false;
					}
				} else {
					File f = new File(path);
					if (f.exists()) {
						if (!insertAndSetRingtone(path, title, ringtoneType))
							restored = false;
					} else {
						File folder = new File(BackupPaths.ringtoneRestoreDir);
						if (!folder.exists())
							folder.mkdir();
						copyFile(BackupPaths.ringtoneBackupDir + f.getName(),
								BackupPaths.ringtoneRestoreDir + f.getName());
						if (!insertAndSetRingtone(BackupPaths.ringtoneRestoreDir + f.getName(),
								title, ringtoneType))
							restored = false;
					}
				}

			}
		}
		return restored ? 0 : 1;

	}

	/**
	 * Insert ringtone in MediaStore and set it as the default for the given
	 * type. Tries to remove any previous entry for the same file from
	 * MediaStore first.
	 * 
	 * @param fileName
	 * @return false if the file does not exist or the lookup failed
	 */
	private boolean insertAndSetRingtone(String fileName, String title,
			int type) {
		File sourceFile = new File(fileName);
		if (!sourceFile.exists()) {
			return false;
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA,
				sourceFile.getAbsolutePath());
		String name = title;
		// Falls back to the file name without its last extension: "Bell.ogg" gives "Bell", and
		// "a.tar.gz" gives "a.tar". A name with no dot is kept whole.
		if (name == null || name.isEmpty()) {
			name = sourceFile.getName();
			if (name != null) {
				int lastDotOffset = name.lastIndexOf(".");
				// if the file dont has any . the lastIndexOf will return -1
				if (-1 != lastDotOffset && lastDotOffset < name.length()) {
					name = name.substring(0, lastDotOffset);
				}
			}
		}

		values.put(MediaStore.MediaColumns.TITLE, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		// The type is tested as bit flags, using RingtoneManager's TYPE_RINGTONE = 1,
		// TYPE_NOTIFICATION = 2 and TYPE_ALARM = 4.
		if ((type & RingtoneManager.TYPE_RINGTONE) != 0) {
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		} else {
			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		}
		if ((type & RingtoneManager.TYPE_NOTIFICATION) != 0) {
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		} else {
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		}
		if ((type & RingtoneManager.TYPE_ALARM) != 0) {
			values.put(MediaStore.Audio.Media.IS_ALARM, true);
		} else {
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
		}
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		Uri uri = null;
		Uri newUri = null;
		ContentResolver contentresolver = context.getContentResolver();
		Uri finalUri = MediaStore.Audio.Media.getContentUriForPath(sourceFile
				.getAbsolutePath());
		// Deletes only the earlier entry for this same file, so other audio sharing the title,
		// such as songs, stays in the library.
		contentresolver.delete(finalUri, MediaStore.MediaColumns.DATA + "=?", new String[] { sourceFile.getAbsolutePath() });
		newUri = contentresolver.insert(finalUri, values);
		uri = newUri;
		// When the insert fails and no row matches the file path, uri stays null and null is still
		// passed to setActualDefaultRingtoneUri.
		if (newUri == null) {
			// Insert failed, the file is probably already known: update it instead
			Cursor cursor = contentresolver.query(finalUri, null, MediaStore.MediaColumns.DATA + "=?", new String[] { sourceFile.getAbsolutePath() }, null);
			if (cursor == null) {
				return false;
			}
			if (cursor.moveToFirst() && cursor.getCount() > 0) {
				// Column 0 of the query result is read as the row id.
				String _id = cursor.getString(0);
				contentresolver.update(finalUri, values, MediaStore.MediaColumns.DATA + "=?", new String[] { sourceFile.getAbsolutePath() });
				uri = ContentUris.withAppendedId(finalUri, Long.valueOf(_id));
			}
			cursor.close();
		}

		// After insert complete, set the current ringtone to new ringtone
		RingtoneManager.setActualDefaultRingtoneUri(context, type, uri);
		return true;
	}

	/**
	 * Query for the default ringtone / notification used by the system.
	 * 
	 * @param type
	 *            RingtoneManager.TYPE_RINGTONE or
	 *            RingtoneManager.TYPE_NOTIFICATION
	 * @return String "uri" - Uri of ringtone "path" - Path of mp3 or name ie.
	 *         "Basic alert" "ok" - true if default ringtone found.
	 */
	private Map<String, String> queryDefault(int type) {
		Map<String, String> ringtoneItem = new HashMap<String, String>();
		ringtoneItem.put("uri", "");
		ringtoneItem.put("path", "");
		ringtoneItem.put("title", "");
		ringtoneItem.put("ok", "false");
		Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(
				context, type);
		if (defaultRingtoneUri != null) {
			ringtoneItem.put("uri", "" + defaultRingtoneUri);
			Cursor cursor = null;
			Uri finalUri = null;
			// Internal ringtone storage
			if (defaultRingtoneUri.toString().indexOf(
					MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString()) == 0) {
				finalUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
				// External ringtone storage
			} else if (defaultRingtoneUri.toString().indexOf(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()) == 0) {
				finalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			} else {
				// No need to lookup on content provider if it a file Uri.
				File uriFile = new File(defaultRingtoneUri.toString().replace(
						"file://", ""));
				// A missing file leaves "ok" false but keeps "uri" set.
				if (uriFile.exists()) {
					ringtoneItem.put("path", uriFile.getAbsolutePath());
					ringtoneItem.put("title", uriFile.getName());
					ringtoneItem.put("ok", "true");
					return ringtoneItem;
				}
			}
			// Cursor response from content provider
			if (finalUri != null) {
				String[] projection = {
						android.provider.BaseColumns._ID,
						android.provider.MediaStore.Audio.Media.DATA,
						android.provider.MediaStore.Audio.Media.TITLE };
				// Rows are scanned in ascending _ID order, and the first match wins.
				cursor = context.getContentResolver().query(finalUri,
						projection, null, null,
						android.provider.BaseColumns._ID + " asc");

				if (cursor != null) {
					int idColumn = cursor
							.getColumnIndex(android.provider.BaseColumns._ID);
					int dataColumn = cursor
							.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA);
					int titleColumn = cursor
							.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE);

					// Look for the row the default Uri points to
					while (cursor.moveToNext()) {

						// A cancelled scan returns the item with "ok" still false.
						if (this.cancelled) {
							cursor.close();
							return ringtoneItem;
						}

						final String id = cursor.getString(idColumn);

						// The leading "/" keeps id "2" from matching a Uri ending in "/12".
						if (defaultRingtoneUri.toString().endsWith("/" + id)) {
							ringtoneItem.put("path",
									cursor.getString(dataColumn));
							ringtoneItem.put("title",
									cursor.getString(titleColumn));
							ringtoneItem.put("ok", "true");
							break;
						}
					}
					cursor.close();
				}
			}
		}
		return ringtoneItem;
	}

	/**
	 * Copies file. Method: read by byte[]
	 * 
	 * @param src
	 *            source path
	 * @param dest
	 *            destination path
	 * @return true if the file was copied
	 */
	private static boolean copyFile(String src, String dest) {
		// Create streams
		File s = new File(src);
		File d = new File(dest);
		FileInputStream in;
		FileOutputStream out = null;

		// Open input file, retrying once
		try {
			in = new FileInputStream(s);
		} catch (Exception e) {
			// The second attempt opens the same path again.
			try {
				in = new FileInputStream(new File(src));
			} catch (Exception f) {
				return false;
			}
		}
		// Open output file
		try {
			out = new FileOutputStream(d);
			// Do the copy
			final byte[] buffer = new byte[0x400 * 256];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.flush();
			out.close();
		} catch (Exception e) {
			// On a failure partway through, the destination may be left partly written.
			try {
				in.close();
				if (out != null)
					out.close();
			} catch (Exception f) {
			}
			return false;
		}
		return true;
	}

	@Override
	public final int scanRemove() {
		// Local vars
		backupFound = 0;
		backupSize = 0;
		File dir = null;
		File file = null;
		// Check backup exists
		if (this.cancelled) {
			return -1;
		}
		final String path = BackupPaths.ringtoneBackupDir;
		dir = new File(path);
		// The folder counts as a backup even when it is empty. The legacy configuration is looked
		// at only when the folder is absent, and then only that file's length is reported.
		if (dir.exists()) {
			this.backupFound++;
			this.backupSize = FileUtils.getDirSize(dir);
			return 0;
		} else {
			// Look for legacy ringtone backup.
			final String oldpath = BackupPaths.legacyRingtoneConfFile;
			file = new File(oldpath);
			if (file.exists()) {
				this.backupFound++;
				this.backupSize = file.length();
				return 0;
			}
		}
		return -1;
	}

	@Override
	public final int remove() {
		if (this.cancelled) {
			return -1;
		}
		// Removes both the current backup folder and the legacy configuration file. Legacy sound
		// files are not touched here.
		DirUtils.deleteDir(BackupPaths.ringtoneBackupDir);
		final String oldpath = BackupPaths.legacyRingtoneConfFile;
		File file = new File(oldpath);
		file.delete();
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
		return 41;
	}

	@Override
	public final int getTypeId() {
		return 1;
	}

	@Override
	public final int getCategory() {
		return 5;
	}

	@Override
	public final String getTitle() {
		return context.getString(R.string.backup_ringtones);
	}

	@Override
	public final int getIconRes() {
		return R.drawable.ring_bell;
	}

	@Override
	public final int getItemCount() {
		return this.itemCount;
	}

	@Override
	public final int getRestoreCount() {
		return this.restoredCount;
	}

	@Override
	public final int getRemoveCount() {
		return backupFound;
	}

	@Override
	public final long getRemoveSize() {
		return backupSize;
	}

	@Override
	public final long getBackupSize() {
		return itemSize;
	}

	@Override
	public final long getRestoreSize() {
		return restoreSize;
	}

	@Override
	public final long getSourceSize() {
		return FileUtils.sizeOf(BackupPaths.ringtoneConfFile);
	}

	@Override
	public final String getDescription() {
		return "";
	}

}
