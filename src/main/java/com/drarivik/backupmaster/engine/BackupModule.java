package com.drarivik.backupmaster.engine;

/**
 * One backup module (contacts, SMS, call log, ringtone, apps...). The scan methods fill the counts
 * and sizes read afterwards; the action methods return 0 on success.
 */
public interface BackupModule {

	/** Backup scan: counts what can be backed up. */
	int scan();

	int backup();

	/** Restore scan: counts what the backup holds. */
	int scanRestore();

	int restore();

	/** Remove scan: counts what a removal would delete. */
	int scanRemove();

	int remove();

	/** Clears the cancel flag. */
	int resume();

	/** Sets the cancel flag; running work stops at its next check. */
	int cancel();

	/** Weight of the module, reported after its scan. */
	int getPriority();

	/** Stage the module belongs to: 0 personal, 1 system, 3 apps. */
	int getTypeId();

	/** Item id: 0 contacts, 1 SMS, 3 call log, 4 bookmarks, 5 ringtone... */
	int getCategory();

	String getTitle();

	int getIconRes();

	int getItemCount();

	int getRestoreCount();

	int getRemoveCount();

	long getBackupSize();

	long getRestoreSize();

	long getRemoveSize();

	String getDescription();

	/** Size of the module's existing backup. */
	long getSourceSize();
}
