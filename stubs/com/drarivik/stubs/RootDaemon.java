/*
 * STAND-IN for the root daemon of a rooted phone (a device-side host the app cannot bring along).
 * It serves aidl.IInterfaceFactory and, under the tag "root", aidl.IRoot in this process with plain
 * java.io. The phone's protected /data tree is kept under the folder given to the constructor;
 * every other path is used as it is. It runs no shell: exec answers -1. To make it answer, register
 * it with the service manager under RootUtil.SERVICE_NAME (under Robolectric:
 * ShadowServiceManager.addBinderService(RootUtil.SERVICE_NAME, IInterfaceFactory.class,
 * new RootDaemon(folder))); stop_service() makes it stop answering.
 */
package com.drarivik.stubs;

import android.os.IBinder;

import com.drarivik.backupmaster.aidl.IInterfaceFactory;
import com.drarivik.backupmaster.aidl.IRoot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class RootDaemon extends IInterfaceFactory.Stub {
	private final File dataDir;
	private final RootService rootService = new RootService();
	private boolean stopped = false;

	public RootDaemon(File dataDir) {
		this.dataDir = dataDir;
	}

	@Override
	public int getVersion() {
		return 1;
	}

	@Override
	public boolean updateUid() {
		return !stopped;
	}

	@Override
	public IBinder getInterface(String tag) {
		return !stopped && "root".equals(tag) ? rootService : null;
	}

	@Override
	public void stop_service() {
		stopped = true;
	}

	/** A device path: /data/... lies under dataDir. */
	File map(String path) {
		if (path.startsWith("/data/")) {
			return new File(dataDir, path.substring("/data/".length()));
		}
		return new File(path);
	}

	static void copy(File src, File dst, boolean chgPerm) throws IOException {
		if (src.isDirectory()) {
			dst.mkdirs();
			File[] children = src.listFiles();
			if (children != null) {
				for (File child : children) {
					copy(child, new File(dst, child.getName()), chgPerm);
				}
			}
		} else {
			dst.getParentFile().mkdirs();
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
				out.close();
			}
		}
		if (chgPerm) {
			dst.setReadable(true, false);
			dst.setWritable(true, false);
		}
	}

	static void delete(File file, boolean self) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child, true);
			}
		}
		if (self) {
			file.delete();
		}
	}

	static long size(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			return file.isFile() ? file.length() : 0L;
		}
		long total = 0L;
		for (File child : children) {
			total += size(child);
		}
		return total;
	}

	/** The IRoot served under the tag "root"; results are 0 on success, -1 on failure. */
	class RootService extends IRoot.Stub {
		@Override
		public boolean isFileExist(String filepath) {
			return map(filepath).exists();
		}

		@Override
		public long getAppDataSize(String packname) {
			return size(map("/data/data/" + packname));
		}

		@Override
		public int copyFile(String src, String dst, boolean bChgPerm) {
			File from = map(src);
			if (!from.isFile()) {
				return -1;
			}
			try {
				copy(from, map(dst), bChgPerm);
				return 0;
			} catch (IOException e) {
				return -1;
			}
		}

		@Override
		public int copyDir(String src_dir, String dst_dir, boolean bCopySelf, boolean bChgPerm) {
			File from = map(src_dir);
			File[] children = from.listFiles();
			if (children == null) {
				return -1;
			}
			try {
				if (bCopySelf) {
					copy(from, new File(map(dst_dir), from.getName()), bChgPerm);
				} else {
					for (File child : children) {
						copy(child, new File(map(dst_dir), child.getName()), bChgPerm);
					}
				}
				return 0;
			} catch (IOException e) {
				return -1;
			}
		}

		@Override
		public int exec(String cmd, String[] strResult) {
			if (strResult != null && strResult.length > 0) {
				strResult[0] = "no shell in the root daemon stand-in";
			}
			return -1;
		}

		@Override
		public int replaceFile(String self_packname, String src, String dst) {
			File target = map(dst);
			target.delete();
			return copyFile(src, dst, false);
		}

		@Override
		public int replaceDir(String self_packname, String src_dir, String dst_dir) {
			if (!map(src_dir).isDirectory()) {
				return -1;
			}
			delete(map(dst_dir), false);
			return copyDir(src_dir, dst_dir, false, false);
		}

		@Override
		public int deleteFile(String file_path, boolean bRMSelf) {
			File file = map(file_path);
			return (!bRMSelf || file.delete() || !file.exists()) ? 0 : -1;
		}

		@Override
		public int deleteDir(String dir_path, boolean bRMSelf) {
			File dir = map(dir_path);
			delete(dir, bRMSelf);
			return (bRMSelf ? !dir.exists() : dir.list() == null || dir.list().length == 0) ? 0 : -1;
		}

		@Override
		public int getFileModifyTime(List<String> fileName, List<String> fileModifyTime) {
			for (String name : fileName) {
				fileModifyTime.add(String.valueOf(map(name).lastModified()));
			}
			return 0;
		}
	}
}
