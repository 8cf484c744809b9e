/*
 * Installs itself as the process-wide default uncaught-exception handler and records crashes and
 * ANRs as text reports under the app data directory. init must run first: it captures the previous
 * handler, caches version, device id, channel and application flags in static fields, and
 * subscribes to ANR events, which go to saveAnrLog. On a crash, uncaughtException gathers optional
 * OOM or logcat detail and writes the report through saveCrashLog, which prefixes getDeviceInfo.
 * It then queries the dump key remotely unless the app is debuggable, may launch a feedback
 * screen, and otherwise hands the crash back to the previous handler. findFiles and deleteOldFiles
 * trim each report directory to its newest three files before a new one is written.
 */
package com.drarivik.backupmaster;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.drarivik.backupmaster.activity.CrashFeedbackActivity;
import com.drarivik.backupmaster.core.RootUtil;
import com.drarivik.backupmaster.preference.BackupManager;
import com.drarivik.backupmaster.service.CrashReportService;
import com.drarivik.backupmaster.service.KBackupCoreService;
import com.drarivik.backupmaster.ui.util.DisplayUtil;
import com.drarivik.backupmaster.utils.AppConfig;
import com.drarivik.backupmaster.utils.ReportUploader;
import com.drarivik.backupmaster.utils.SizeInfo;
import com.drarivik.backupmaster.utils.StorageInfoProvider;
import com.drarivik.common.kinfoc.KInfocUtil;
import com.drarivik.common.util.FileUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * 自定义crash日志收集模块
 * 记录crash日志
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Guards init so only the first call installs the handler and registers the ANR listener;
     * later calls do nothing.
     */
    private static boolean initialized = false;

    private static CrashHandler instance;
   
    /**
     * The handler installed before this one; uncaughtException forwards to it when no feedback
     * screen was started.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler;
    
    private static String deviceId = null;
    /**
     * deviceId left-padded with zeros to 32 characters; stays empty when init failed.
     */
    private static String paddedDeviceId = null;
    private static String releaseVersion = null;
    /**
     * Version text in the form name(code), embedded in every crash and ANR file name.
     */
    static String appVersion = null;
    /**
     * ApplicationInfo flags; the debuggable bit is written to reports and decides whether the
     * dump-key query runs.
     */
    private static int appFlags = 0;
    /**
     * Key of the latest crash, set by saveCrashLog and then reused by uncaughtException for the
     * query and the feedback screen.
     */
    private static String dumpKey = "0";
    
    /**
     * Once set, getDumpDir returns the cached path even if AppConfig's data directory later
     * changes.
     */
    private static boolean dumpDirReady = false;
    private static String dumpDir = null;  // 记录crash log的路径
    private static String channel = null;
    
    //每条崩溃留存得时间间隔
    private static int feedbackIntervalMs = 1000 * 60 * 10;

    /**
     * Writes one ANR report named anr_<version>_<anrKey>__<yyyyMMdd_HHmmss>.txt, holding the
     * device info header followed by the ANR text; any failure is printed and swallowed, so the
     * ANR listener never throws.
     */
    void saveAnrLog(String anrInfo, long anrKey) {
        try {
            // Pruning runs before the write, so the directory keeps the three newest older files
            // plus this new one, four at most.
            deleteOldFiles(false, findFiles(getAnrDir(), "anr_"));

            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
            Date currentTime = new Date();
            String time = formatter.format(currentTime);

            File path = new File(getAnrDir());
            // mkdir creates only the last level; if the data directory itself is absent, the
            // FileWriter below throws and the catch prints it.
            if (!path.exists()) path.mkdir();

            File anrFile = new File(getAnrDir() + "anr_" + appVersion + "_" + anrKey + "__" + time + ".txt");
            FileWriter fw = new FileWriter(anrFile);
            try {
                String header = getDeviceInfo() + "\n\n";
                fw.write(header + anrInfo);
            } finally {
                fw.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static String getMiniDumpDir() {
    	return (AppConfig.getDataDir() + "minidump/");
    }

    public static String getAnrDir() {
    	return (AppConfig.getDataDir() + "anr/");
    }

    public static String getDumpDir() {
    		if (!dumpDirReady) {
    			dumpDir = AppConfig.getDataDir() + "dump/";
    			dumpDirReady = true;
    		}
    		return dumpDir; 
    }

    /**
     * Returns an empty string, never null, before init or when no device id was available.
     */
    public static String getPaddedDeviceId() {
    	return (paddedDeviceId != null ? paddedDeviceId : "");
    }

    /**
     * 获取CrashHandler实例
     */
    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * Defaults are set first, so report fields read as empty strings rather than null even if a
     * later step throws.
     */
    public final void init(Context context) {
    	if (!initialized) {
    		initialized = true;

    		// default value
    		deviceId = "";
    		paddedDeviceId = "";
    		releaseVersion = "";
    		appVersion = "";
    		appFlags = 0;

    		// The previous default handler is read before this instance replaces it; in the
    		// opposite order defaultHandler would point at this handler and uncaughtException
    		// would call itself.
    		try {
    			channel = KInfocUtil.getChannel(BackupMasterApplication.getInstance());

    			//获取默认的UncaughtExceptionHandler  
    			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();  

    			//将当前实例设为系统默认的异常处理器  
    			Thread.setDefaultUncaughtExceptionHandler(this);
    			appVersion = AppInfo.getVersionNameAndCode(context);
    			releaseVersion = AppInfo.getReleaseVersion();

    			deviceId = DisplayUtil.getDeviceId();
    			if (deviceId != null) {
    				StringBuilder sb = new StringBuilder();
    				// Padding example: a 16-character id gets 16 leading zeros; an id of 32 or
    				// more characters is used unchanged because the loop runs zero times.
    				int count = deviceId.length();
    				// 左侧补0到32位
    				for (int i = 0; i < 32 - count; ++i) sb.append('0');
    				sb.append(deviceId);
    				paddedDeviceId = sb.toString();
    			}

    			ApplicationInfo appInfo = context.getApplicationInfo();
    			if (appInfo != null) {
    				appFlags = appInfo.flags;
    			}
    		} catch (Exception e) {
    			// On failure the text fields fall back to empty strings while appFlags keeps
    			// whatever value it reached; the ANR listener below is still registered.
    			deviceId = "";
    			paddedDeviceId = "";
    			releaseVersion = "";
    			appVersion = "";
    			channel = "";
    		}

    		EventManager.getInstance().addListener(new EventManager.OnAnrListener() {
    			@Override
    			public void onAnr(String anrInfo, long anrKey) {
    				saveAnrLog(anrInfo, anrKey);
    			}
    		});
    	}
    }

    /**
     * With isZipReport set, every given file is deleted. Otherwise, when more than three are
     * given, they are sorted oldest first by modification time and all but the last three are
     * removed, so 5 files lose the 2 oldest. A null array is ignored.
     */
    public final void deleteOldFiles(boolean isZipReport, File[] files) {
        if (files != null) {
            if (isZipReport) {
                for (File f : files) f.delete();
            } else if (files.length > 3) {
                // Sorting by time matters because findFiles orders by name, and names start with
                // the version and key rather than the timestamp.
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        return f1.lastModified() < f2.lastModified() ? -1 : f1.lastModified() > f2.lastModified() ? 1 : 0;
                    }
                });
                for (int i = 0; i < files.length - 3; ++i) files[i].delete(); // keep the newest 3 files
            }
        }
    }

    /**
     * Returns totalPss/dalvikPss/nativePss/otherPss/maxMemory/list, where list is the comma-joined
     * private otherStats array of Debug.MemoryInfo, read by reflection. If that field cannot be
     * read, the list part is empty and the other values are still reported.
     */
    private static String getMemoryInfo() {
    	Debug.MemoryInfo info = new Debug.MemoryInfo();
    	Debug.getMemoryInfo(info);

    	StringBuffer buffer = new StringBuffer(128);
    	try {
    		Field f = info.getClass().getDeclaredField("otherStats");
    		f.setAccessible(true);
    		int[] otherInfo = (int[])f.get(info);
    		if (otherInfo != null && otherInfo.length > 0) {
    			for (int i = 0; i < otherInfo.length; ++i) {
    				buffer.append(otherInfo[i]);
    				if (i < otherInfo.length - 1) buffer.append(',');
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    	return info.getTotalPss() + "/" + info.dalvikPss + "/" + info.nativePss + "/" + info.otherPss + "/" + Runtime.getRuntime().maxMemory() + "/" + buffer.toString();
    }

    /**
     * Counts entries in /proc/self/fd as open descriptors; any failure, including listFiles
     * returning null, yields 0.
     */
    private static int getOpenFdCount() {
		int result = 0;
		try {
			File fd = new File("/proc/self/fd");
			if (fd.exists() && fd.isDirectory()) {
				result = fd.listFiles().length;
			}
		} catch (Exception e) {
		}
		return result;
	}

    @SuppressWarnings("deprecation")
    static String getDeviceInfo() {
    	RootUtil su = RootUtil.getInstance();
    	int rootState = su.getRootState();
    	// root ends up 1 when the state is 1 or 2 and 0 otherwise; the increment only ever runs
    	// from 0.
    	int root = (rootState == 1) ? 1 : 0;
    	if (rootState == 2) {
    		++root;
    	}
    	Context context = BackupMasterApplication.getInstance().getApplicationContext();
    	SizeInfo si = StorageInfoProvider.getStorageInfo(Environment.getDataDirectory());
    	String storageInfo = (si != null ? si.free + "/" + si.total : "");
    	String head = "-----infromation----\n" 
    			+ "me=" + appVersion + "\n"
    			+ "codeme=" + releaseVersion + "\n"
    			+ "appflags=" + String.valueOf(appFlags) + "\n"
    			+ "debug=" + ((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) + "\n"
    			+ "imei=" + deviceId + "\n"
    			+ "aid=" + deviceId + "\n"
    			+ "board=" + SystemProperties.get("ro.product.board", "unknown") + "\n"
    			+ "bootloader=" + SystemProperties.get("ro.bootloader", "unknown") + "\n"
    			+ "brand=" + SystemProperties.get("ro.product.brand", "unknown") + "\n"
    			+ "cpu_abi=" + SystemProperties.get("ro.product.cpu.abi", "unknown") + "\n"
    			+ "cpu_abi2=" + SystemProperties.get("ro.product.cpu.abi2", "unknown") + "\n"
    			+ "device=" + SystemProperties.get("ro.product.device", "unknown") + "\n"
    			+ "display=" + SystemProperties.get("ro.build.display.id", "unknown") + "\n"
    			+ "fingerprint=" + SystemProperties.get("ro.build.fingerprint", "unknown") + "\n"
    			+ "hardware=" + SystemProperties.get("ro.hardware", "unknown") + "\n"
    			+ "host=" + SystemProperties.get("ro.build.host", "unknown") + "\n"
    			+ "id=" + SystemProperties.get("ro.build.id", "unknown") + "\n"
    			+ "manufacturer=" + SystemProperties.get("ro.product.manufacturer", "unknown") + "\n"
    			+ "model=" + SystemProperties.get("ro.product.model", "unknown") + "\n"
    			+ "product=" + SystemProperties.get("ro.product.name", "unknown") + "\n"
    			+ "radio=" + SystemProperties.get("gsm.version.baseband", "unknown") + "\n"
    			+ "tags=" + SystemProperties.get("ro.build.tags", "unknown") + "\n"
    			+ "type=" + SystemProperties.get("ro.build.type", "unknown") + "\n"
    			+ "user=" + SystemProperties.get("ro.build.user", "unknown") + "\n"
    			+ "codename=" + SystemProperties.get("ro.build.version.codename", "unknown") + "\n"
    			+ "incremental=" + SystemProperties.get("ro.build.version.incremental", "unknown") + "\n"
    			+ "release=" + SystemProperties.get("ro.build.version.release", "unknown") + "\n"
    			+ "sdk=" + SystemProperties.get("ro.build.version.sdk", "unknown") + "\n"
    			+ "language=" + Locale.getDefault().getLanguage() + "\n"
    			+ "channel=" + channel + "\n"
    			+ "actnumber=" + BackupMasterApplication.getInstance().getActivityCount() + "\n"
    			+ "foregact=" + BackupMasterApplication.getInstance().getTopActivityName() + "\n"
    			+ "meminfo=" + getMemoryInfo() + "\n"
    			+ "nativefd=" + getOpenFdCount() + "\n"
    			+ "runtime=" + (System.currentTimeMillis() - BackupMasterApplication.getInstance().getStartTime()) + "\n"
    			+ "Launcher=";

    	// 当前桌面(Launcher)的名称
    	String launcher;
    	// Launcher is the label of the default home activity, an empty string when the home intent
    	// resolves to the system package android, and null otherwise, which the concatenation
    	// writes as null.
    	if (context == null) {
    		launcher = null;
    	} else {
    		PackageManager pm = context.getPackageManager();
    		if (pm == null) {
    			launcher = null;
    		} else {
    			Intent intent = new Intent(Intent.ACTION_MAIN);
    			intent.addCategory(Intent.CATEGORY_HOME);
    			ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    			if (resolveInfo == null || resolveInfo.activityInfo == null || resolveInfo.activityInfo.packageName == null) {
    				launcher = null;
    			} else if (resolveInfo.activityInfo.packageName.equals("android")) {
    				launcher = "";
    			} else {
    				launcher = resolveInfo.activityInfo.loadLabel(pm).toString();
    			}
    		}
    	}

    	return head + launcher + "\n"
    			+ "Root=" + Integer.toString(root) + "\n"
    			+ "storage=" + storageInfo + "\n"
    			+ "procname=" + BackupMasterApplication.getInstance().getCurrentProcessName();
    }
    
    /**
     * Dumps the log buffer to a temporary file in the cache dir with logcat -d -f, waits for it,
     * and returns the tail with each line tab-indented; any error returns what was collected,
     * possibly nothing.
     */
    private static String getLogcat() {
    	StringBuilder sb = new StringBuilder();
    	try { 	    	
	    	List<String> lst = new ArrayList<String>();
	    	File path = BackupMasterApplication.getInstance().getCacheDir();
	    	File f = new File(path, "logcat_txt.temp");
	    	// A leftover temp file is removed first, so stale output is never read; if logcat
	    	// cannot start, opening the absent file throws and the result is empty.
	    	if (f.exists()) f.delete();
			java.lang.Process mLogcatProc = null;
			BufferedReader reader = null;
	    	try {
	    		mLogcatProc = Runtime.getRuntime().exec("logcat -d -f "+ f.getAbsolutePath());
	    		mLogcatProc.waitFor();
	    		mLogcatProc.destroy();
	    	} catch (IOException e) {
	    	}
	    	reader = new BufferedReader(new FileReader(f));
	    	String line = null;
	
	        // 只保留最后的约300行
	        while ((line = reader.readLine()) != null){
	    		if (lst.size() > 300) lst.remove(0);
	        	lst.add(line);
	        }
	        reader.close();
	        f.delete();
	
	        Iterator<String> it = lst.iterator();
	        while (it.hasNext()) {
	        	sb.append("\t" + it.next() + "\n");
	        }
    	} catch(Throwable e) {}
        return sb.toString();
    }
    
    /**
     * Writes crash_<version>_<dumpKey>__<time>.txt and returns matching text for the feedback
     * screen. That text holds device info, the localized message, a stack trace for each throwable
     * along the cause chain, and attachInfo when non-empty. The file also carries a dump key
     * section that the string lacks; on failure the partly built string is returned.
     */
    private String saveCrashLog(Throwable ex, String attachInfo) {
        String msg = "";
        try {
        	// 删除未上传的log
        	this.getInstance();
        	deleteOldFiles(false, findFiles(CrashHandler.getDumpDir(), "crash_"));
        	
        	try {
        		// If computing the key throws, a fixed default key is used so file name and query
        		// still have one.
        		dumpKey = DumpKeyUtil.getDumpKey(ex);
        	} catch (Exception e2) {
        		dumpKey = "1000";	// default
        	}
        	
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
            Date currentTime = new Date();
            String time = formatter.format(currentTime);
            
            File path = new File(getDumpDir());
            if (!path.exists()) path.mkdir();

            File dumpFile = new File(getDumpDir() + "crash_" + appVersion + "_" + dumpKey + "__" + time + ".txt");
            FileWriter fw = new FileWriter(dumpFile);
            msg = getDeviceInfo();
            msg += "\n\n----exception localized message----\n";
            String errInfo = ex.getLocalizedMessage();
            if (errInfo != null) msg += errInfo;
            msg += "\n\n----exception stack trace----\n";
            fw.write(msg);
            PrintWriter pw = new PrintWriter(fw);
            // Each pass prints the current throwable to the file and into the returned string,
            // then moves to its cause until null.
            while (ex != null) {
            	ex.printStackTrace(pw);
            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
            	PrintWriter pw2 = new PrintWriter(baos);
            	ex.printStackTrace( pw2 );
            	pw2.flush();
            	msg += new String(baos.toByteArray());
            	msg += "\n";
            	ex = ex.getCause();
            }

            fw.write("-----dumpkey----");
            fw.write("\ndumpkey=" + dumpKey + "\n\n");
            if (!TextUtils.isEmpty(attachInfo)) {
            	fw.write("\n\n----attachinfo----\n" + attachInfo);
            	msg += ("\n\n----attachinfo----\n" + attachInfo);
            }
            pw.close();
            fw.close();
        } catch (Exception e2) {
        	e2.printStackTrace();
        }
        
        return msg;
    }
    
    /**
     * Returns the files in dirName whose names start with the prefix, sorted by name, or null when
     * the directory is absent, cannot be listed or has no match; deleteOldFiles accepts that null.
     */
    public final File[] findFiles(String dirName, final String startsWith) {
        File fdir = new File(dirName);
        if (!fdir.exists()) return null;

        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(startsWith);
            }
        };

        String[] names = fdir.list(filter);
        if (names == null || names.length == 0) return null;

        Arrays.sort(names, new Comparator<String>() {
            @Override
            public int compare(String f1, String f2) {
                return f1.compareTo(f2);
            }
        });
        
        File[] result = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = new File(FileUtils.addSlash(dirName) + names[i]);
        }
        return result;
    }
    
    /**
     * Runs on the crashing thread. The crash time is stored first, then the report is saved so
     * that dumpKey and msg are ready before the query and the feedback screen use them.
     */
    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
    	BackupManager.getInstance(BackupMasterApplication.getInstance()).setLastCrashTime(System.currentTimeMillis());  	    	
        String attachInfo = null;
        try {
        	// OOM crashes attach AppInitializer's OOM info, and other crashes attach the logcat
        	// tail only when AppInitializer allows it; any failure here drops the attachment.
        	if (AppInitializer.isOutOfMemory(ex)) {
        		// OOM
        		attachInfo = AppInitializer.getOomInfo();
        	} else if (AppInitializer.shouldAttachLogcat(ex)) {
        		// crash
        		attachInfo = CrashHandler.getLogcat();
        	}
        } catch(Throwable e1)  
        {  
        	attachInfo = null;
        }

        String msg = saveCrashLog(ex, attachInfo);
        // Debuggable builds skip both the dump-key query and KBackupCoreService.handleCrash.
        boolean inDebugMode = ((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        
        // no upload when crash in debugging mode
        if (!inDebugMode) {
        	try {
        		String productId = CrashReportService.getProductId();
            	String pkg = AppInfo.getPackageName(BackupMasterApplication.getInstance());
            	String modelVersion = String.valueOf(Build.VERSION.SDK_INT);
            	String processName = BackupMasterApplication.getInstance().getCurrentProcessName();
            	String processVersion = appVersion;
            	String uuid = deviceId;
            	String productVersion = channel;
            	StringBuilder sb = new StringBuilder();
            	// Parameters are appended in a fixed order, which the checksum below is computed
            	// over.
            	sb.append(ReportUploader.getServerUrl(BackupMasterApplication.getInstance())).append("dump/publicnet/querydumpkey.php").append("?ver=1.6&upflag=0&dumpkey=");
            	sb.append(dumpKey).append("&prod_id=").append(productId).append("&mdl_file_name=").append(pkg);
            	sb.append("&mdl_ver=").append(modelVersion).append("&proc_name=").append(processName);
            	sb.append("&proc_ver=").append(processVersion).append("&uuid=").append(uuid);
            	sb.append("&product_ver=").append(productVersion);

            	String calc = sb.toString(); 

            	// 校验值: 参数串加盐后的CRC32
            	calc += "&calc=CALC_SALT_PLACEHOLDER";
            	// The checksum is the CRC32 of the whole query plus a fixed calc suffix in the
            	// platform default charset, sent as an unsigned decimal from 0 to 4294967295. The
            	// suffix itself is never sent, only the computed value.
            	CRC32 crc32 = new CRC32();
            	crc32.update(calc.getBytes());
            	calc = Long.toString(crc32.getValue());

            	CrashReportService.queryDumpKey(sb.append("&calc=").append(calc).toString());
            } catch (Exception e) {
            	e.printStackTrace();
            }
            KBackupCoreService.handleCrash();
        }
        
        boolean didRestart = false;
        try {
        	if (!TextUtils.isEmpty(msg) && BackupMasterApplication.getInstance() != null) {
        		Context context = BackupMasterApplication.getInstance().getApplicationContext();
        		// The feedback screen is considered only when the report text is non-empty and one
        		// particular package is installed.
        		if (context != null && DisplayUtil.isAppInstalled(context, "com.google.android.gm")) {
        			if (BackupManager.getInstance(context) == null) {
        			} else {
	        			long cur = System.currentTimeMillis();
	            		long time = cur - BackupManager.getInstance(context).getLastFeedbackTime();
	            		// feedbackIntervalMs is 600000 ms, so a crash within ten minutes of the
	            		// last shown feedback skips the screen; the time is stored before starting
	            		// it, so a failing start still counts.
	            		if (time < feedbackIntervalMs) { // 10min 内，不弹出dialog
	            			
	            		} else {
	            			BackupManager.getInstance(context).setLastFeedbackTime(cur);
	            			didRestart = CrashFeedbackActivity.start(context, msg, dumpKey);
	            		}
        			}
        		}
        	}
        } catch (Exception e) {
        }
        
        // When the feedback activity started, the app quits itself; otherwise the previous
        // handler, if any, receives the crash, and with none the method simply returns.
        if (!didRestart) {
            //如果系统提供了默认的异常处理器，则交给系统去结束我们的程序
            if (defaultHandler != null && thread != null) {
                defaultHandler.uncaughtException(thread, ex);
            }
        } else {
            //退出程序
            DisplayUtil.quitApp();
        }
    }
}
