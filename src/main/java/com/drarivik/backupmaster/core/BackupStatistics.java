/*
 * Gathers counts that compare what is on the device with what a backup holds, for apps, contacts,
 * SMS and media, plus the index of the last backup. Each refresh or check method recomputes its
 * own fields from the device and from the paths in BackupPaths, then stores them. The getters only
 * read those fields, so a caller must run the matching method before reading a count. Installed
 * apps are filtered through an AppListConfig that is loaded on first use and reused afterwards.
 */
package com.drarivik.backupmaster.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import com.drarivik.backupmaster.config.BackupPaths;
import com.drarivik.backupmaster.language.LocaleUtils;
import com.drarivik.backupmaster.engine.BackupEngineListener;
import com.drarivik.backupmaster.utils.PackageScanner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public final class BackupStatistics {

	Context context = null;
	
	BackupEngineListener engine = null;
	
	/**
	 * Created empty; listInstalledApps loads it on demand.
	 */
	private AppListConfig appConfig = null;
	
	private int localContactCount = 0;
	private int backupContactCount = 0;
	private int newContactCount = 0;
	
	private int localSmsCount = 0;
	private int backupSmsCount = 0;
	private int newSmsCount = 0;
	
	private int localAppCount = 0;
	private int backupAppCount = 0;
	private int newAppCount = 0;
	
	private int mediaCount = 0;

	private int lastBackupIndex = 0;
	
	public BackupStatistics(Context context, BackupEngineListener engine) {
		this.context = context;
		this.engine = engine;
		appConfig = new AppListConfig();
	}
	
	public final int getLocalContactCount() {
		return localContactCount;
	}

	public final int getNewContactCount() {
		return newContactCount;
	}

	public final int getBackupContactCount() {
		return backupContactCount;
	}

	public final int getLocalSmsCount() {
		return localSmsCount;
	}

	public final int getNewSmsCount() {
		return newSmsCount;
	}

	public final int getBackupSmsCount() {
		return backupSmsCount;
	}
	
	public final int getLocalAppCount() {
		return localAppCount;
	}

	public final int getNewAppCount() {
		return newAppCount;
	}
	
	public final int getMediaCount() {
		return mediaCount;
	}
	
	public final int getLastBackupIndex() {
		return lastBackupIndex;
	}

	public final boolean refreshAppStats() {
		localAppCount = 0;
		newAppCount = 0;
		
		List<String> installedAppList = listInstalledApps();
		List<String> backupAppList = listBackupDirNames();
		
		localAppCount = installedAppList.size();
		// Starts from all installed apps and subtracts one for each app that already has a backup
		// entry of the same name. For example, installed a, b, c with backup entries b, x gives 3
		// local and 2 new.
		newAppCount = localAppCount;
		
		for (String installedApp : installedAppList)
		{
			if(backupAppList.contains(installedApp))
				newAppCount--;
		}		
		
		if(newAppCount < 0)
			newAppCount = 0;

		// Counts every entry in the backup folder, including names that match no installed app, so
		// it can differ from the matched count (2 in the example above).
		backupAppCount = backupAppList.size();	
		
		return true;
	}
	
	public final boolean refreshContactStats() {

		List<BackupContacts.personStruct> localContactList = BackupContacts.loadDeviceContacts(context);
		List<BackupContacts.personStruct> backupContactList = BackupContacts.loadBackupContacts(BackupPaths.contactsBackupPath);

		localContactCount = localContactList.size();
		backupContactCount = backupContactList.size();
		
		// Example: 10 contacts on the device and 12 in the backup gives -2, which is clamped to 0
		// below.
		newContactCount = localContactCount - backupContactCount;

		// equal counts may still hide changed contacts, so compare the lists
		if(newContactCount == 0) {
			newContactCount = BackupContacts.findNewContacts(localContactList, backupContactList).size();
		}

		if(newContactCount < 0)
			newContactCount = 0;
		
		return true;
	}

	public final boolean refreshSmsStats() {
		
		Cursor localSmsCursor = context.getContentResolver().query(SmsBackupItem.smsUri, null, null, null, null);
		// A null cursor from the provider is treated as no messages at all rather than as an
		// error.
		if(localSmsCursor == null){
			localSmsCount = 0;
			newSmsCount = 0;
			backupSmsCount = 0;
			return true;			
		}
		
		localSmsCount = localSmsCursor.getCount();
		newSmsCount = localSmsCount;
		localSmsCursor.close();
		
		String backupPath = BackupPaths.smsBackupPath;
		File outFile = new File(backupPath);
		
		// Without a readable backup, every local message counts as new, since newSmsCount already
		// equals localSmsCount here.
		if (outFile.exists() == false) {
			backupSmsCount = 0;
			return true;
		}
		
		BackupFile backupFile = new BackupFile(backupPath);
		
		if (backupFile.checkHeader() == false) {
			backupSmsCount = 0;
			return true;
		}		

		backupSmsCount = backupFile.readRecordCount();
		// Example: 50 messages on the device and 30 records in the backup gives 20 new.
		newSmsCount = localSmsCount - backupSmsCount;

		if(newSmsCount < 0)
			newSmsCount = 0;
		
		return true;
	}
	
	private List<String> listInstalledApps() {
		
		List<String> appList = new ArrayList<String>();
		
		// Any exception ends the scan and returns the packages collected so far.
		try
		{
			// loaded is true only after both assets parsed, so a failed load is tried again on the
			// next call.
			if(appConfig.isLoaded() == false) {
			
				appConfig.loadAll(context, LocaleUtils.isSimplifiedChinese());
			}
			
			List<PackageInfo> relatedAppList = PackageScanner.getInstance().getInstalledPackages();
			
			if(relatedAppList == null)
				return appList;
			
			for (PackageInfo localPackageInfo : relatedAppList)
			{
				ApplicationInfo localApplicationInfo = localPackageInfo.applicationInfo;
				
				File file = new File(localApplicationInfo.sourceDir);
				// system apps count only when they are listed in the weight config
				if (!file.exists() || (localPackageInfo.versionName == null) || 
						(((localApplicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) && 
								(appConfig.getWeight(localApplicationInfo.packageName) == -1)))
					continue ;
				
				// The app's own package is left out of the count.
				if (localApplicationInfo.packageName.equals(context.getPackageName()))
					continue ;
				
				appList.add(localApplicationInfo.packageName);
			}			
		}
		catch (Exception localException)
		{
		}
		return appList;
	}
	
	private static List<String> listBackupDirNames() {
		
		List<String> lst = new ArrayList<String>();
		
		try
		{
			String backupPath = BackupPaths.appBackupDir;
		
			File backupDir = new File(backupPath);
			// listFiles returns null when the folder is missing or is not a directory, which
			// yields an empty list. Every entry name, file or folder, is taken as a package name.
			File[] appDirList = backupDir.listFiles();                
	                
			if(appDirList == null)
	          return lst;

	        for (File fileItem : appDirList) {
	        	String packageName = fileItem.getName();
	        	lst.add(packageName);
	        }	        
		}
		catch (Exception localException)
		{
		}

		return lst;
	}
	
	public final boolean checkContactBackupExists() {
		
		String backupPath = BackupPaths.contactsBackupPath;
		File outFile = new File(backupPath);
		
		// Returns false only when the file is absent; an existing file reports true with whatever
		// count loadBackupContacts yields.
		if (outFile.exists() == false) {
			backupContactCount = 0;
			return false;
		}
		
		List<BackupContacts.personStruct> backupContactList = BackupContacts.loadBackupContacts(BackupPaths.contactsBackupPath);
		
		backupContactCount = backupContactList.size();		
		
		return true;
	}
	
	public final boolean checkSmsBackupExists() {
		
		String backupPath = BackupPaths.smsBackupPath;
		File outFile = new File(backupPath);
		
		if (outFile.exists() == false) {
			backupSmsCount = 0;
			return false;
		}
		
		BackupFile backupFile = new BackupFile(backupPath);
		
		// A file that exists but fails the header check counts as no backup.
		if (backupFile.checkHeader() == false) {
			backupSmsCount = 0;
			return false;
		}		

		backupSmsCount = backupFile.readRecordCount();
		
		return true;
	}	
	
	public final boolean checkMediaBackupExists() {
		
		String backupPath = BackupPaths.mediaBackupPath;
		File outFile = new File(backupPath);
		
		if (outFile.exists() == false) {
			mediaCount = 0;
			return false;
		}
		
		BackupFile backupFile = new BackupFile(backupPath);
		
		if (backupFile.checkHeader() == false) {
			mediaCount = 0;
			return false;
		}		

		mediaCount = backupFile.readRecordCount();
		
		return true;
	}	
	
	public final boolean loadLastBackupIndex() {

		boolean isOK = true;
		
		lastBackupIndex = 0;
		String backupIndexPath = BackupPaths.backupIndexPath;
		try {
			// Only the first line is read. A missing file, an empty file (null line) or
			// non-numeric text throws, and the exception is swallowed, leaving the index at 0.
			BufferedReader bufReader =  new BufferedReader(new FileReader(backupIndexPath));  
			String nextLine = bufReader.readLine();  
	
			bufReader.close();
			nextLine = nextLine.replace("\n", "");
		
			lastBackupIndex = Integer.valueOf(nextLine);
		} catch (Exception ex) {
		}
		
		// A stored index of 0 or below is treated like a missing one and falls through to the
		// history file.
		if(lastBackupIndex > 0)
			return isOK;

		// fall back to the record count of the backup history file
		String backupPath = BackupPaths.backupHistoryPath;
		File outFile = new File(backupPath);		
		
		if (outFile.exists() == false) {
			isOK = false;
			lastBackupIndex = 0;
			return isOK;
		}
		
		BackupFile backupFile = new BackupFile(backupPath);
		
		if (backupFile.checkHeader() == false) {
			isOK = false;
			lastBackupIndex = 0;
			return isOK;
		}		

		// The index is zero-based over history records, so a history file with 5 records gives 4.
		lastBackupIndex = backupFile.readRecordCount() - 1;
		
		return isOK;
	}
}
