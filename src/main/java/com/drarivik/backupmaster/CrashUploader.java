/*
 * Uploads pending crash, minidump and ANR files. sendPendingReports claims a shared reporting flag
 * under a lock, then on Wi-Fi starts a thread that lists the three dump directories through
 * CrashHandler.findFiles. If any files exist and the rate limit in BackupManager allows, each kind
 * is grouped by the name part before "__", zipped into one shared crash.zip and sent through
 * ReportUploader. Files in a group are deleted only after that group uploads. The flag is cleared
 * on every path, so only one run is active at a time and a later call can start another.
 */
package com.drarivik.backupmaster;

import com.drarivik.backupmaster.preference.BackupManager;
import com.drarivik.backupmaster.utils.ReportUploader;
import com.drarivik.common.util.FileUtils;
import com.drarivik.common.util.NetworkUtil;
import com.drarivik.common.utils.ZipHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Uploads pending crash, minidump and ANR files as zips on a background thread, one run at a time.
 */
public final class CrashUploader {

	/**
	 * Created lazily by getInstance; the constructor is private, so this is the only instance.
	 */
	private static CrashUploader instance = null;
	// 加锁，不能多个线程同时进行上报
	Boolean reporting = false;
	Object lock = new Object();

	private CrashUploader() {

	}

	/**
	 * Synchronized so two threads calling at once cannot each create an instance and end up with
	 * separate reporting flags.
	 */
	public static synchronized CrashUploader getInstance() {
		if (instance == null)
			instance = new CrashUploader();

		return instance;
	}

	/**
	 * Returns at once when a run is already claimed. Otherwise it uploads only when the network is
	 * available and Wi-Fi is connected; off Wi-Fi it releases the claim and does nothing.
	 */
	public final void sendPendingReports() {
		// The check and the set happen in one locked block, so two callers can never both see
		// false and start two upload threads.
		synchronized (lock) {
			if (reporting)
				return;
			reporting = true;
		}

		// start a new thread for uploading crash log
		if (NetworkUtil.isNetworkAvailable(BackupMasterApplication.getInstance()) && NetworkUtil.isWifiConnected(BackupMasterApplication.getInstance())) {
			new Thread() {
				public final void run() {
					try {
						// findFiles returns null rather than an empty array, so each list below is
						// checked for null before use.
						File[] exceptionDumpFiles = CrashHandler.getInstance().findFiles(CrashHandler.getDumpDir(), "crash_");
						File[] minidumpFiles = CrashHandler.getInstance().findFiles(CrashHandler.getMiniDumpDir(), "md_");
						File[] anrdumpFiles = CrashHandler.getInstance().findFiles(CrashHandler.getAnrDir(), "anr_");

						// Goes on when at least one of the three kinds has files; with none, the
						// rate-limit counters stay unchanged.
						if (exceptionDumpFiles != null && exceptionDumpFiles.length != 0 || minidumpFiles != null && minidumpFiles.length != 0 || anrdumpFiles != null && anrdumpFiles.length != 0) {
							boolean shouldReport = false;
							
							int nCount = BackupManager.getInstance(BackupMasterApplication.getInstance()).getReportCount();
							long lastReportTime = BackupManager.getInstance(BackupMasterApplication.getInstance()).getLastReportTime();
							long lCurTime = System.currentTimeMillis();

							// Allows up to three runs, each at least 30 minutes after the last.
							// After the third, the next run waits 24 hours and resets the count to
							// 0: runs at 0:00, 0:30 and 1:00 make the next one eligible at 25:00.
							// lastReportTime moves on every allowed run, even if the uploads fail.
							if (nCount >= 3) {
								if ((lCurTime - lastReportTime) >= 24 * 3600 * 1000) {
									BackupManager.getInstance(BackupMasterApplication.getInstance()).setReportCount(0);
									shouldReport = true;
								}
							} else {
								if ((lCurTime - lastReportTime) >= 30 * 60 * 1000) {
									// The incremented count is stored before any upload, so a run
									// counts toward the limit even when every upload fails.
									BackupManager.getInstance(BackupMasterApplication.getInstance()).setReportCount(++nCount);
									shouldReport = true;
								}
							}

							if (shouldReport) {
								BackupManager.getInstance(BackupMasterApplication.getInstance()).setLastReportTime(lCurTime);
								// Reused by all three groups, since each zip is deleted before the
								// next group builds its own.
								File targetfile = null;
								// The zips are built in the anr dir, which exists only once an ANR was saved.
								new File(CrashHandler.getAnrDir()).mkdirs();

								// Empty when CrashHandler.init has not run, so the uploaded name
								// then has an empty device part.
								String devId = CrashHandler.getPaddedDeviceId();
								// generate zip report
								// 1 exception dump report
								if (exceptionDumpFiles != null) {
									// Maps a group key to its file paths. For example,
									// crash_2.1(21)_123__A.txt and crash_2.1(21)_123__B.txt both
									// map to crash_2.1(21)_123 with the value "pathA*?*pathB". A
									// HashMap gives no fixed upload order between groups.
									Map<String, String> reportMap = new HashMap<String, String>();
									for (File f : exceptionDumpFiles) {
										String fileName = f.getName();
										// Groups files by the part before "__",
										// crash_<version>_<key>, so one zip holds every file with
										// the same version and key. Names without exactly one "__"
										// are keyed by the whole name. Paths are joined with
										// "*?*", which the split regex escapes.
										String[] nameParts = fileName.split("__");
										if (nameParts != null && nameParts.length == 2)
											fileName = nameParts[0];

										if (reportMap.containsKey(fileName))
											reportMap.put(fileName, reportMap.get(fileName) + "*?*" + f.toString());
										else
											reportMap.put(fileName, f.toString());
									}

									Set<String> fileKeys = reportMap.keySet();
									Iterator<String> itr = fileKeys.iterator();

									while (itr.hasNext()) {
										final String fileKey = itr.next();
										// Stays "0" when the key does not split into three or five
										// pieces, so such groups upload as dump_0.
										String dumpKey = "0"; // default

										// The key is the third "_" piece: "crash_2.1(21)_123"
										// gives "123". Five pieces also take index 2; any other
										// count keeps "0".
										String[] keyParts = fileKey.split("_");
										if (keyParts != null) {
											if (3 == keyParts.length) {
												dumpKey = keyParts[2];
											} else if (5 == keyParts.length) {
												dumpKey = keyParts[2];
											}
										}

										// An exception here skips only this group; its files stay
										// on disk and the loop goes on with the next key.
										try {
											String pathText = reportMap.get(fileKey);
											if (pathText != null) {
												// Each character sits in its own bracket class, so
												// "*" and "?" match literally: "a*?*b" splits into
												// "a" and "b".
												String[] pathList = pathText.split("[*][?][*]");
												if (pathList != null) {
													File[] dumpFiles = new File[pathList.length];
													for (int i = 0; i < pathList.length; i++)
														dumpFiles[i] = new File(pathList[i]);
													
											    	// All three groups build their temporary crash.zip
											    	// in the anr dir. It is deleted before zipping and
											    	// after each upload attempt.
											    	String dir = CrashHandler.getAnrDir();
											    	// The prefix tells the kinds apart in the uploaded
											    	// name: dump_ here, minidump_ and anr_ in the groups
											    	// below.
											    	String filename = "dump_" + dumpKey;
													if (dumpFiles.length != 0) {
														String zipFilePath = null;
														if (dir != null)
															zipFilePath = FileUtils.addSlash(dir) + "crash.zip";
														if (zipFilePath != null) {
															targetfile = new File(zipFilePath);
															// Removes a leftover zip so entries from an earlier
															// group or run are never uploaded again.
															targetfile.delete();

															// When zipping fails, nothing is uploaded and the
															// source files stay for a later run.
															boolean result = ZipHelper.CreateZipFiles(dumpFiles, targetfile);
															if (result) {
																SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
																Date currentTime = new Date();
																String time = formatter.format(currentTime);

																// Uploaded as
																// dump_<key>__<paddedDeviceId>__<versionCode>__<time>.zip.
																// Source files are deleted only after a successful
																// upload, so failed groups are retried on a later
																// run.
																String name = filename + "__" + devId + "__" + AppInfo.getVersionCode(BackupMasterApplication.getInstance()) + "__" + time + ".zip";
																boolean bSuccess = ReportUploader.upload(name, targetfile);
																// With true, deleteOldFiles deletes every file in
																// the group, not only the older ones.
																if (bSuccess) {
																	CrashHandler.getInstance().deleteOldFiles(true, dumpFiles);
																}
															}

															// Runs whether the upload succeeded or not, so no
															// zip is left in the anr dir between groups.
															targetfile.delete();
														}
													}
												}
											}
										} catch (Exception e) {
										}
									}
								}

								// 2 minidump report
								if (minidumpFiles != null) {
									// Same grouping and key rules as the crash files, applied to
									// md_ files from the minidump dir.
									Map<String, String> reportMap = new HashMap<String, String>();
									for (File f : minidumpFiles) {
										String fileName = f.getName();
										String[] nameParts = fileName.split("__");
										if (nameParts != null && nameParts.length == 2)
											fileName = nameParts[0];

										if (reportMap.containsKey(fileName))
											reportMap.put(fileName, reportMap.get(fileName) + "*?*" + f.toString());
										else
											reportMap.put(fileName, f.toString());
									}

									Set<String> fileKeys = reportMap.keySet();
									Iterator<String> itr = fileKeys.iterator();

									while (itr.hasNext()) {
										// The key is the map key built above, so files sharing a
										// name before "__" go into one zip.
										final String fileKey = itr.next();
										String dumpKey = "0"; // default

										String[] keyParts = fileKey.split("_");
										if (keyParts != null) {
											if (3 == keyParts.length) {
												dumpKey = keyParts[2];
											} else if (5 == keyParts.length) {
												dumpKey = keyParts[2];
											}
										}
										try {
											String pathText = reportMap.get(fileKey);
											if (pathText != null) {
												String[] pathList = pathText.split("[*][?][*]");
												if (pathList != null) {
													File[] dumpFiles = new File[pathList.length];
													for (int i = 0; i < pathList.length; i++)
														dumpFiles[i] = new File(pathList[i]);
													
											    	String dir = CrashHandler.getAnrDir();
											    	// Minidump zips share the crash.zip path in the anr
											    	// dir, which is free again once the crash group's
											    	// zip is deleted.
											    	String filename = "minidump_" + dumpKey;
													if (dumpFiles.length != 0) {
														String zipFilePath = null;
														if (dir != null)
															zipFilePath = FileUtils.addSlash(dir) + "crash.zip";
														if (zipFilePath != null) {
															targetfile = new File(zipFilePath);
															targetfile.delete();

															boolean result = ZipHelper.CreateZipFiles(dumpFiles, targetfile);
															if (result) {
																SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
																Date currentTime = new Date();
																String time = formatter.format(currentTime);

																// AppInfo.getVersionCode gives -1 when the package
																// lookup fails, and that -1 then appears in the
																// name.
																String name = filename + "__" + devId + "__" + AppInfo.getVersionCode(BackupMasterApplication.getInstance()) + "__" + time + ".zip";
																boolean bSuccess = ReportUploader.upload(name, targetfile);
																if (bSuccess) {
																	CrashHandler.getInstance().deleteOldFiles(true, dumpFiles);
																}
															}

															targetfile.delete();
														}
													}
												}
											}
										} catch (Exception e) {
										}
									}
								}
								
								// 3 anr dump report
								if (anrdumpFiles != null) {
									// ANR files are saved as
									// anr_<appVersion>_<anrKey>__<time>.txt, so one group holds
									// every file with the same version and key.
									Map<String, String> reportMap = new HashMap<String, String>();
									for (File f : anrdumpFiles) {
										String fileName = f.getName();
										String[] nameParts = fileName.split("__");
										if (nameParts != null && nameParts.length == 2)
											fileName = nameParts[0];

										if (reportMap.containsKey(fileName))
											reportMap.put(fileName, reportMap.get(fileName) + "*?*" + f.toString());
										else
											reportMap.put(fileName, f.toString());
									}

									Set<String> fileKeys = reportMap.keySet();
									Iterator<String> itr = fileKeys.iterator();

									while (itr.hasNext()) {
										final String fileKey = itr.next();
										String dumpKey = "0"; // default

										// When appVersion has no "_", the third piece is the
										// anrKey passed to saveAnrLog, so the zip name carries
										// that key.
										String[] keyParts = fileKey.split("_");
										if (keyParts != null) {
											if (3 == keyParts.length) {
												dumpKey = keyParts[2];
											} else if (5 == keyParts.length) {
												dumpKey = keyParts[2];
											}
										}
										try {
											String pathText = reportMap.get(fileKey);
											if (pathText != null) {
												String[] pathList = pathText.split("[*][?][*]");
												if (pathList != null) {
													File[] dumpFiles = new File[pathList.length];
													for (int i = 0; i < pathList.length; i++)
														dumpFiles[i] = new File(pathList[i]);
													
											    	String dir = CrashHandler.getAnrDir();
											    	// The ANR zip is built in the same directory as its
											    	// source files; only the anr_ files were listed, so
											    	// crash.zip is never among them.
											    	String filename = "anr_" + dumpKey;
													if (dumpFiles.length != 0) {
														String zipFilePath = null;
														if (dir != null)
															zipFilePath = FileUtils.addSlash(dir) + "crash.zip";
														if (zipFilePath != null) {
															targetfile = new File(zipFilePath);
															targetfile.delete();

															boolean result = ZipHelper.CreateZipFiles(dumpFiles, targetfile);
															if (result) {
																SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
																Date currentTime = new Date();
																String time = formatter.format(currentTime);

																String name = filename + "__" + devId + "__" + AppInfo.getVersionCode(BackupMasterApplication.getInstance()) + "__" + time + ".zip";
																// A failed ANR upload keeps the files, but the next
																// saveAnrLog still trims them to three plus its new
																// file.
																boolean bSuccess = ReportUploader.upload(name, targetfile);
																if (bSuccess) {
																	CrashHandler.getInstance().deleteOldFiles(true, dumpFiles);
																}
															}

															targetfile.delete();
														}
													}
												}
											}
										} catch (Exception e) {
										}
									}
								}
							}
						}
					} catch (Exception e) {
					} finally {
						// Cleared whatever happened above, so a later call can start a new run.
						synchronized (lock) {
							reporting = false;
						}
					}
				}
			}.start();
		} else {
			// No Wi-Fi means no thread is started, so the claim is released here or every later
			// call would return early.
			synchronized (lock) {
				reporting = false;
			}
		}
	}
}
