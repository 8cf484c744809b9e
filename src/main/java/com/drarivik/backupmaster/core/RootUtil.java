package com.drarivik.backupmaster.core;

import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Log;

import com.drarivik.backupmaster.aidl.IInterfaceFactory;
import com.drarivik.backupmaster.aidl.IRoot;

import java.io.File;

/**
 * The app's client of the root service. The root daemon of a rooted phone registers an
 * IInterfaceFactory under SERVICE_NAME with the service manager; its IRoot does the file work the
 * app may not do itself. Root state: 0 no root, 1 su found but the service does not answer,
 * 2 the service answers and is usable.
 */
public final class RootUtil {
    public static final String SERVICE_NAME = "backupmaster.root";
    public static final String ROOT_TAG = "root";

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};
    private static RootUtil instance = null;

    private IRoot root = null;

    private RootUtil() {
    }

    public static synchronized RootUtil getInstance() {
        if (instance == null) {
            instance = new RootUtil();
        }
        return instance;
    }

    /**
     * Called by BackupTaskThread: connects the owner to the named service on that thread.
     */
    static void runTask(RootUtil owner, String serviceName) {
        owner.connect(serviceName);
    }

    /**
     * Asks the service manager on every call, so a daemon that stops answering drops the state.
     */
    private synchronized IRoot connect(String serviceName) {
        this.root = null;
        try {
            IBinder binder = ServiceManager.getService(serviceName);
            if (binder == null || !binder.pingBinder()) {
                return null;
            }
            IInterfaceFactory factory = IInterfaceFactory.Stub.asInterface(binder);
            // the daemon serves only uids it has been told about
            if (!factory.updateUid()) {
                return null;
            }
            IBinder rootBinder = factory.getInterface(ROOT_TAG);
            if (rootBinder != null) {
                this.root = IRoot.Stub.asInterface(rootBinder);
            }
        } catch (Exception e) {
            Log.d("RootUtil", "connect " + serviceName + ": " + e.getMessage());
        }
        return this.root;
    }

    public final int getRootState() {
        if (connect(SERVICE_NAME) != null) {
            return 2;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return 1;
            }
        }
        return 0;
    }

    public final boolean isRootReady() {
        return getRootState() == 2;
    }

    /**
     * Without root the app looks at the path itself.
     */
    public final boolean isFileExist(String path) {
        IRoot r = connect(SERVICE_NAME);
        try {
            if (r != null) {
                return r.isFileExist(path);
            }
        } catch (Exception e) {
            Log.d("RootUtil", "isFileExist " + path + ": " + e.getMessage());
        }
        return new File(path).exists();
    }

    public final long getAppDataSize(String packageName) {
        IRoot r = connect(SERVICE_NAME);
        try {
            if (r != null) {
                return r.getAppDataSize(packageName);
            }
        } catch (Exception e) {
            Log.d("RootUtil", "getAppDataSize " + packageName + ": " + e.getMessage());
        }
        return 0L;
    }

    public final boolean copyFile(String src, String dst) {
        IRoot r = connect(SERVICE_NAME);
        try {
            return r != null && r.copyFile(src, dst, true) == 0;
        } catch (Exception e) {
            Log.d("RootUtil", "copyFile " + src + ": " + e.getMessage());
        }
        return false;
    }

    public final boolean replaceFile(String selfPackage, String src, String dst) {
        IRoot r = connect(SERVICE_NAME);
        try {
            return r != null && r.replaceFile(selfPackage, src, dst) == 0;
        } catch (Exception e) {
            Log.d("RootUtil", "replaceFile " + dst + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * Copies the contents of /data/data/packageName into dir.
     */
    public final boolean saveAppData(String packageName, String dir) {
        IRoot r = connect(SERVICE_NAME);
        try {
            return r != null && r.copyDir("/data/data/" + packageName, dir, false, true) == 0;
        } catch (Exception e) {
            Log.d("RootUtil", "saveAppData " + packageName + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * Puts the contents of dir back as /data/data/packageName.
     */
    public final boolean replaceAppData(String selfPackage, String packageName, String dir) {
        IRoot r = connect(SERVICE_NAME);
        try {
            return r != null && r.replaceDir(selfPackage, dir, "/data/data/" + packageName) == 0;
        } catch (Exception e) {
            Log.d("RootUtil", "replaceAppData " + packageName + ": " + e.getMessage());
        }
        return false;
    }

    public final boolean execCmd(String cmd) {
        IRoot r = connect(SERVICE_NAME);
        try {
            return r != null && r.exec(cmd, new String[1]) == 0;
        } catch (Exception e) {
            Log.d("RootUtil", "execCmd " + cmd + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * The backup folders are the app's own, so the app deletes what it can; what is left (files
     * the daemon copied in) goes through the service.
     */
    public final boolean deleteFile(String path) {
        File file = new File(path);
        if (file.delete() || !file.exists()) {
            return true;
        }
        IRoot r = connect(SERVICE_NAME);
        try {
            return r != null && r.deleteFile(path, true) == 0;
        } catch (Exception e) {
            Log.d("RootUtil", "deleteFile " + path + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * Deletes the folder with everything in it.
     */
    public final boolean deleteDir(String path) {
        deleteTree(new File(path));
        if (!new File(path).exists()) {
            return true;
        }
        IRoot r = connect(SERVICE_NAME);
        try {
            return r != null && r.deleteDir(path, true) == 0;
        } catch (Exception e) {
            Log.d("RootUtil", "deleteDir " + path + ": " + e.getMessage());
        }
        return false;
    }

    public final boolean cleanDir(String path) {
        return deleteDir(path);
    }

    public final boolean removePath(String path) {
        return deleteDir(path);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
