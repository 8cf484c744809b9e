/*
 * Copies every message in the SMS content provider into one record file at
 * BackupPaths.smsBackupPath and writes them back later, skipping messages that already exist.
 * backup reads six columns per row into byte lists in memory, packs each list with RecordBundle
 * and appends it to a BackupFile after its header. restore reads the records back, compares each
 * against the keys built by loadExistingKeys, and inserts the rest. On KitKat and later, restore
 * blocks on the listener through the shared one-permit semaphore until this app is the default SMS
 * app, and afterwards until the earlier default is set back. The scan methods only fill the
 * counters the getters report, and cancel and resume flip a flag that the long-running methods
 * check between steps.
 */
package com.drarivik.backupmaster.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.config.BackupPaths;
import com.drarivik.backupmaster.engine.BackupEngineListener;
import com.drarivik.backupmaster.engine.BackupModule;
import com.drarivik.backupmaster.preference.BackupManager;
import com.drarivik.backupmaster.utils.DeviceUtils;
import com.drarivik.common.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * SMS backup module. Each getter returns the value left by the last scan, scanRestore or scanRemove
 * call, and 0 before any of them has run.
 */
public final class SmsBackupItem implements BackupModule {
	public static Uri smsInboxUri = Uri.parse("content://sms/inbox");
	public static Uri smsUri = Uri.parse("content://sms/");
	BackupEngineListener callback = null;
	/**
	 * Volatile so that a cancel from another thread is seen by the loops in backup, restore and
	 * loadExistingKeys.
	 */
	private volatile boolean cancelled = false;
	/** 待备份的短信数 **/
	private int smsCount = 0;
	/** 备份的短信数 **/
	private int backupCount = 0;

	/** 备份文件是否存在 **/
	private int backupExists = 0;
	/** 估算的短信总大小 **/
	private long estimatedBytes = 0;
	/** 备份文件中记录的短信大小 **/
	private long backupBytes = 0;
	/** 备份文件的字节数 **/
	private long fileBytes = 0;
	private Context context;
	private Semaphore semaphore = null;

	public SmsBackupItem(Context context, BackupEngineListener engine) {
		this.context = context;
		this.callback = engine;
		// One permit: restore takes it, hands the semaphore to the listener, and a second acquire
		// then blocks until the semaphore is released.
		semaphore = new Semaphore(1);
	}

	@Override
	public int scan() {
		smsCount = 0;
		estimatedBytes = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// The default SMS package is stored as the BackupManager token, and restore reads it
			// back as the package to hand the default role back to.
			String token = DeviceUtils.getDefaultSmsPackage(context);// 重设token
			BackupManager.getInstance(context).setToken(token);
		}

		Uri uri = Uri.parse("content://sms/");
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { "_id" }, null, null, null);
		if (cursor != null) {
			smsCount = cursor.getCount();
			// Rough guess of 200 bytes per message, computed as an int and then widened; e.g. 150
			// messages give 30000.
			estimatedBytes = (smsCount * 200);

			cursor.close();
		}
		return 0;
	}

	/**
	 * 备份格式：<br>
	 * sms {_id,address,date,type,body,read}
	 */
	@Override
	public int backup() {
		if (this.cancelled) {
			return -1;
		}
		String path = BackupPaths.smsBackupPath;

		Cursor cursor = this.context.getContentResolver()
				.query(smsUri,
						new String[] { "_id", "address", "date", "type",
								"body", "read" }, null, null,
						" thread_id asc ");

		if (cursor != null) {
			// All rows are held in memory before the file is written, so the cursor is closed
			// before any file output.
			List<List<byte[]>> listsTmp = new ArrayList<List<byte[]>>();
			if (cursor.moveToFirst()) {
				if (this.cancelled) {
					cursor.close();
					return 2;
				}

				int indexId = cursor.getColumnIndex("_id");
				int indexAddress = cursor.getColumnIndex("address");
				int indexDate = cursor.getColumnIndex("date");
				int indexType = cursor.getColumnIndex("type");
				int indexBody = cursor.getColumnIndex("body");
				int indexRead = cursor.getColumnIndex("read");

				// -1 has every bit set, so the OR is -1 as soon as any checked index is -1; e.g.
				// 0|-1|2|3|4 is -1, while 0|1|2|3|4 is 7.
				if (-1 == (indexId | indexAddress | indexDate | indexType | indexBody)) {
					// 未获得指定字段
					cursor.close();
					return 3;
				}

				do {
					List<byte[]> list = new ArrayList<byte[]>();
					String strId = cursor.getString(indexId);
					String strAddress = cursor.getString(indexAddress);
					String strDate = cursor.getString(indexDate);
					String strType = cursor.getString(indexType);
					String strBody = cursor.getString(indexBody);
					String strRead = cursor.getString(indexRead);

					// The field order id, address, date, type, body, read is the layout restore
					// reads by position. A null column is stored as the text null, which matches
					// the key loadExistingKeys builds for the same null.
					list.add(strId == null ? "null".getBytes()
							: strId.getBytes());
					list.add(strAddress == null ? "null"
							.getBytes() : strAddress.getBytes());
					list.add(strDate == null ? "null".getBytes()
							: strDate.getBytes());
					list.add(strType == null ? "null".getBytes()
							: strType.getBytes());
					list.add(strBody == null ? "null".getBytes()
							: strBody.getBytes());
					list.add(strRead == null ? "null".getBytes()
							: strRead.getBytes());

					listsTmp.add(list);
				} while (cursor.moveToNext());
			}
			cursor.close();

			BackupFile backupFile = new BackupFile(path);
			backupFile.writeHeader();
			// A cancel during writing returns 0 and leaves a file holding the header and the
			// records appended so far.
			for (List<byte[]> list : listsTmp) {
				if (this.cancelled) {
					return 0;
				}
				RecordBundle bundle = new RecordBundle();
				bundle.pack(list);

				backupFile.appendRecord(bundle.getData());
			}

			File file = new File(path);
			// A file of 10 bytes or less counts as failure and returns 1.
			if (file.exists() && file.length() > 10) {
				return 0;
			} else {
				return 1;
			}
		}
		// A null cursor means the provider could not be queried, and the method returns 1 without
		// creating a file.
		return 1;
	}

	@Override
	public int resume() {
		this.cancelled = false;
		return 0;
	}

	@Override
	public int cancel() {
		this.cancelled = true;
		return 0;
	}

	@Override
	public int getPriority() {
		return 8;
	}

	@Override
	public int getTypeId() {
		return 0;
	}

	@Override
	public int getCategory() {
		return 1;
	}

	@Override
	public String getTitle() {
		return this.context.getString(R.string.backup_item_sms);
	}

	@Override
	public int getIconRes() {
		return R.drawable.ico_snapsys2_automaticlly;
	}

	@Override
	public int getItemCount() {
		return smsCount;
	}

	@Override
	public int getRestoreCount() {
		return backupCount;
	}

	@Override
	public int getRemoveCount() {
		return backupExists;
	}

	@Override
	public long getBackupSize() {
		return estimatedBytes;
	}

	@Override
	public long getRestoreSize() {
		return backupBytes;
	}

	/**
	 * 获得备份文件的字节数
	 * 
	 */
	@Override
	public long getRemoveSize() {
		return fileBytes;
	}

	@Override
	public String getDescription() {
		return this.context.getString(R.string.backup_short_summary_r);
	}

	/**
	 * 从备份文件中获取短信数据， 依次检查被恢复的数据库中，若短信未存在则插入；若存在，则什么都不做
	 */
	@Override
	public int restore() {
		if (this.cancelled) {
			return -1;
		}

		boolean isKitkat = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			isKitkat = true;
		}

		String path = BackupPaths.smsBackupPath;
		File file = new File(path);
		if (file.exists()) {

			// Starts from the token that scan stores, which is the default SMS package at scan
			// time.
			String defaultSmsAppID = BackupManager.getInstance(context).getToken("com.google.android.talk");
			// On KitKat and later, when this app is not the default SMS app, restore waits on the
			// engine with 4007, reads the default SMS package again and then waits for this package.
			// If this app is still not the default SMS app, nothing is restored.
			if (isKitkat && !DeviceUtils.isDefaultSmsApp(context)) {
					try {
						// Because the only permit is taken first, the second acquire blocks when
						// waitFor returns true, until the listener that holds the semaphore
						// releases it. The final release frees the permit for the next wait.
						semaphore.acquire();
						if (callback.waitFor(4007, semaphore)) {
							semaphore.acquire();
		                }
						semaphore.release();
					} catch (InterruptedException e) {
		            }
					// Re-read after the first wait; the closing loop waits for this package to
					// become the default again.
					defaultSmsAppID = DeviceUtils.getDefaultSmsPackage(context);
					
					try {
						semaphore.acquire();
						// Same blocking pattern, this time waiting on this app's own package.
						if (callback.waitForPackage(context.getPackageName(), semaphore)) {
							semaphore.acquire();
		                }
						semaphore.release();
					} catch (InterruptedException e) {
		            }
					
					if(!DeviceUtils.isDefaultSmsApp(context)){
						return -1;
					}
				
			}

			// Built once from the provider, before any insert.
			Set<String> smsSet = loadExistingKeys();

			ContentResolver contentResolver = context.getContentResolver();
			BackupFile backupFile = new BackupFile(path);
			if (backupFile.checkHeader()) {
				backupFile.readRecordCount();
				List<byte[]> list = backupFile.readRecords();
				int listSize = list.size();
				List<byte[]> items = null;

				String strAddress = null;
				String strDate = null;
				String strType = null;
				String strBody = null;
				String strRead = null;

				for (int i = 0; i < listSize; i++) {
					if (this.cancelled) {
						return 0;
					}
					RecordBundle bundle = new RecordBundle();
					bundle.unpack(list.get(i));
					items = bundle.getItems();

					// Any exception in decoding or inserting one record skips only that record,
					// and the loop goes on.
					try {
						// Item 0, the saved _id, is not inserted. Decoding assumes UTF-8.
						strAddress = new String(items.get(1), "UTF-8");
						strDate = new String(items.get(2), "UTF-8");
						strType = new String(items.get(3), "UTF-8");
						strBody = new String(items.get(4), "UTF-8");
						strRead = new String(items.get(5), "UTF-8");

						// Same key form as loadExistingKeys, e.g. 5550100|1395360000000|hello.
						// Type and read do not affect whether a message counts as present.
						String key = strAddress + "|" + strDate + "|" + strBody;
						boolean existed = smsSet.contains(key);
						if (!existed) {
							ContentValues values = new ContentValues();
							values.put("address", strAddress);
							values.put("date", strDate);
							values.put("type", strType);
							values.put("body", strBody);
							values.put("read", strRead);
							contentResolver.insert(smsUri, values);
						}
					} catch (Exception e) {
					}
				}
			} else {
				// A header that fails checkHeader returns 1 before any insert.
				return 1;
			}
			// Any failure of this delete is ignored, and restore goes on.
			try {
				Uri uri = Uri.parse("content://mms-sms/conversations")
						.buildUpon().appendQueryParameter("simple", "true")
						.build();
				String where = "thread_id = ?";
				String extra = "20140321";
				contentResolver.delete(uri, where, new String[] { extra });
			} catch (Exception ex) {
			}
			
			if (isKitkat) {
				//恢复默认短信
				if (DeviceUtils.isDefaultSmsApp(context)) {
					// This loop ends only when a wait is interrupted or DeviceUtils.isDefaultSmsApp
					// returns false.
					while (true) {
						try {
							semaphore.acquire();
							// Waits for the package captured before inserting to be made the
							// default again.
							if (callback.waitForPackage(defaultSmsAppID, semaphore)) {
								semaphore.acquire();
							}
							semaphore.release();
						} catch (InterruptedException e) {
							return 0;
						}

						if(!DeviceUtils.isDefaultSmsApp(context)){
							return 0;
						}

						try {
							semaphore.acquire();
							if (callback.waitFor(4008, semaphore)) {
								semaphore.acquire();
							}
							semaphore.release();
						} catch (InterruptedException e) {
						}
					}
				}
			}
			return 0;
		}
		// With no backup file the method returns 1 without contacting the listener.
		return 1;
	}

	@Override
	public int scanRemove() {
		String path = BackupPaths.smsBackupPath;
		File file = new File(path);
		if (!file.exists()) {
			backupExists = 0;
			fileBytes = 0;
			return -1;
		} else {
			// backupExists is only ever 0 or 1, and getRemoveCount reports it.
			backupExists = 1;
			fileBytes = file.length();
			return 0;
		}
	}

	@Override
	public int remove() {
		if (this.cancelled) {
			return -1;
		}
		String path = BackupPaths.smsBackupPath;
		// Returns -1 when the file is absent or cannot be deleted.
		if (new File(path).delete()) {
			return 0;
		} else
			return -1;
	}

	@Override
	public int scanRestore() {
		backupCount = 0;
		backupBytes = 0;
		String path = BackupPaths.smsBackupPath;
		File file = new File(path);
		if (file.exists()) {
			BackupFile backupFile = new BackupFile(path);
			if (backupFile.checkHeader()) {
				// When the file is missing or its header fails, both counters stay 0, yet the
				// method still returns 0.
				backupCount = backupFile.readRecordCount();
				backupBytes = backupFile.getFileSize();
			}
		}
		return 0;
	}

	@Override
	public long getSourceSize() {
		return FileUtils.sizeOf(BackupPaths.smsBackupPath);
	}

	/**
	 * 返回所有是否存在短信的唯一标识
	 * 
	 * @return Set<String> 每个字符串的格式为:(短信联系人 + "|" + 日期 + "|" + 短信正文)
	 */
	private Set<String> loadExistingKeys() {
		Set<String> smsSet = new HashSet<String>();

		Cursor cursor = this.context.getContentResolver().query(smsUri,
				new String[] { "_id", "address", "date", "type", "body",
						"read" }, null, null, " date desc ");

		// An empty provider, a null cursor, a cancel or a missing column all give an empty set, so
		// every backed-up message is then inserted.
		if (cursor != null && cursor.moveToFirst()) {
			if (this.cancelled) {
				cursor.close();
				return smsSet;
			}
			int indexId = cursor.getColumnIndex("_id");

			int indexAddress = cursor.getColumnIndex("address");
			int indexDate = cursor.getColumnIndex("date");
			int indexType = cursor.getColumnIndex("type");
			int indexBody = cursor.getColumnIndex("body");

			if (-1 == (indexId | indexAddress | indexDate | indexType | indexBody)) {
				cursor.close();
				return smsSet;
			}

			do {
				String strAddress = cursor.getString(indexAddress);
				String strDate = cursor.getString(indexDate);

				String strBody = cursor.getString(indexBody);
				String key = strAddress + "|" + strDate + "|" + strBody;
				smsSet.add(key);
			} while (cursor.moveToNext());

		}
		if (cursor != null) {
			cursor.close();
		}

		return smsSet;
	}
}
