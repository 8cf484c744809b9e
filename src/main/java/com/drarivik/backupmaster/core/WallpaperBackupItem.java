/*
 * Saves the current system wallpaper as a PNG at BackupPaths.wallpaperBackupPath and sets it back
 * from that file. scan, scanRestore and scanRemove each fill their own count-and-size pair of
 * fields, which the getters report, and each count is at most 1. backup, restore, remove,
 * scanRestore and scanRemove return -1 after cancel until resume clears the flag, while scan
 * ignores the flag.
 */
package com.drarivik.backupmaster.core;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.config.BackupPaths;
import com.drarivik.backupmaster.engine.BackupEngineListener;
import com.drarivik.backupmaster.engine.BackupModule;
import com.drarivik.common.util.FileUtils;
import com.drarivik.common.util.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class WallpaperBackupItem implements BackupModule {
	BackupEngineListener callback = null;
	private boolean cancelled = false;
	private int estimated = 0;
	private int statFound = 0;
	private int checkFound = 0;
	private long estimatedBytes = 0;
	private long statBytes = 0;
	private long checkBytes = 0;
	private long backupBytes = 0;
	private Context context;

	public WallpaperBackupItem(Context context, BackupEngineListener callback) {
		this.context = context;
		this.callback = callback;
	}

	/** 取得预估大小 **/
	@Override
	public int scan() {
		// The wallpaper counts as one item whether or not the size estimate below succeeds.
		estimated = 1;
		try {
			WallpaperManager manager = WallpaperManager.getInstance(this.context);
			BitmapDrawable bitmapDrawable = (BitmapDrawable) manager.getDrawable();
			Bitmap bitmap = bitmapDrawable.getBitmap();
			int rowBytes = bitmap.getRowBytes();
			int height = bitmap.getHeight();
			// Half the uncompressed pixel bytes; e.g. rowBytes 4320 and height 1920 give 8294400
			// bytes, estimated as 4147200.
			estimatedBytes = (int) ((rowBytes * height) * 0.5f);// 0.5估计的压缩比
		} catch (Exception e) {
			// Any failure, such as a drawable that is not a BitmapDrawable, falls back to 1000000
			// bytes.
			estimatedBytes = 1000000;
		}
		return 0;
	}

	@Override
	public int backup() {
		if (this.cancelled) {
			return -1;
		}

		// 生成备份文件
		FileOutputStream fileoutputstream = null;
		boolean written = false;

		String path = BackupPaths.wallpaperBackupPath;
		Logger.log("debug", "BackupWifi.backup()  备份壁纸开始");
		try {
			WallpaperManager manager = WallpaperManager.getInstance(this.context);
			BitmapDrawable bitmapDrawable = (BitmapDrawable) manager.getDrawable();
			Bitmap bitmap = bitmapDrawable.getBitmap();
			fileoutputstream = new FileOutputStream(path);
			// PNG is lossless, so the quality of 90 does not change the output. written is true
			// only if compress succeeds.
			written = bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileoutputstream);
			fileoutputstream.flush();

		} catch (Exception e) {
			Logger.log("exception", "BackupWifi.backup()  备份壁纸异常" + e.getMessage());
		}finally{
			try {
				// If the stream was never opened it is null here, and the resulting
				// NullPointerException is swallowed along with any close error.
				fileoutputstream.close();
			} catch (Exception ex) {
			}
		}

		// A file left by an earlier backup, or one opened here but not written, is no success.
		File file = new File(path);
		if (!written || !file.exists()) {
			Logger.log("debug", "BackupWifi.backup()  备份壁纸失败");
			return 1;
		} else {
			// backupBytes keeps the written size, and scanRestore measures the file again on its
			// own.
			backupBytes = file.length();
			Logger.log("debug", "BackupWifi.backup()  备份壁纸完成");
			return 0;
		}
	}

	@Override
	public int scanRestore() {
		statFound = 0;
		statBytes = 0L;

		if (this.cancelled) {
			return -1;
		}

		String path = BackupPaths.wallpaperBackupPath;
		File file = new File(path);
		if (file.exists()) {
			// statFound is set to 1 because there is at most one wallpaper file.
			statFound = 1;
			statBytes = new File(path).length();
		}
		return 0;
	}

	/** 还原 **/
	@Override
	public int restore() {
		if (this.cancelled) {
			return -1;
		}
		Logger.log("debug", "BackupWallpaper.restore()  还原壁纸开始");
		String path = BackupPaths.wallpaperBackupPath;
		try {
			BitmapDrawable bitmapDrawable = new BitmapDrawable(path);
			// A missing or undecodable file gives a drawable without a bitmap.
			if (bitmapDrawable.getBitmap() == null) {
				throw new IOException("no bitmap in " + path);
			}
			WallpaperManager manager = WallpaperManager.getInstance(this.context);
			// setBitmap can throw IOException, which the catch turns into a return of 1.
			manager.setBitmap(bitmapDrawable.getBitmap());
			Logger.log("debug", "BackupWallpaper.restore()  还原壁纸完成");
			return 0;
		} catch (IOException e) {
			Logger.log("exception", "BackupWallpaper.restore()  还原壁纸异常" + e.getMessage());
			Logger.log("debug", "BackupWallpaper.restore()  还原壁纸失败");
			return 1;
		}
	}

	@Override
	public int remove() {
		if (this.cancelled) {
			return -1;
		}
		// Returns -1 when the file is absent or cannot be deleted.
		String path = BackupPaths.wallpaperBackupPath;
		// 删除备份文件
		if (new File(path).delete()) {
			return 0;
		} else
			return -1;
	}

	@Override
	public int scanRemove() {
		if (this.cancelled) {
			// A cancel returns before checkFound and checkBytes are touched, so the getters keep
			// their earlier values.
			return -1;
		}
		String path = BackupPaths.wallpaperBackupPath;
		File file = new File(path);
		if (!file.exists()) {
			checkFound = 0;
			checkBytes = 0L;
			return -1;
		} else {
			checkFound = 1;
			checkBytes = file.length();
			return 0;
		}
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
		return 50;
	}

	@Override
	public int getTypeId() {
		return 1;
	}

	@Override
	public int getCategory() {
		return 6;
	}

	@Override
	public String getTitle() {
		return this.context.getString(R.string.backup_item_wallpaper);
	}

	@Override
	public int getIconRes() {
		return R.drawable.ico_wallpaper;
	}

	@Override
	public int getItemCount() {
		return this.estimated;
	}

	@Override
	public int getRestoreCount() {
		return this.statFound;
	}

	@Override
	public int getRemoveCount() {
		return this.checkFound;
	}

	@Override
	public long getBackupSize() {
		return this.estimatedBytes;
	}

	@Override
	public long getRestoreSize() {
		return this.statBytes;
	}

	@Override
	public long getRemoveSize() {
		return this.checkBytes;
	}

	@Override
	public long getSourceSize() {
		// Measures the file on each call instead of reading a cached field.
		return FileUtils.sizeOf(BackupPaths.wallpaperBackupPath);
	}

	@Override
	public String getDescription() {
		return "";
	}

}
