/*
 * Reports on and deletes one calendar backup file at BackupPaths.calendarFile, without reading the
 * calendar provider. scanRestore checks the file through BackupFile's header check and fills the
 * restore count and size. scanRemove only tests whether the file exists and how long it is,
 * filling the remove flag and size, and remove deletes the file. A cancelled flag, set by cancel
 * and cleared by resume, makes scanRestore, scanRemove and remove return -1 until resume is
 * called. The getters return whatever the last scans stored.
 */
package com.drarivik.backupmaster.core;

import android.content.Context;
import android.net.Uri;

import com.drarivik.backupmaster.config.BackupPaths;
import com.drarivik.backupmaster.engine.BackupEngineListener;
import com.drarivik.backupmaster.engine.BackupModule;
import com.drarivik.common.util.FileUtils;

import java.io.File;

/**
 * Calendar module. scan, backup and restore do nothing and return 0; only scanRestore,
 * scanRemove, remove and getSourceSize act on BackupPaths.calendarFile.
 */
public final class CalendarBackup implements BackupModule
{

  BackupEngineListener dataEngine = null;


  Uri eventsUri = Uri.parse("content://com.android.calendar/events");
  Uri remindersUri = Uri.parse("content://com.android.calendar/reminders");

  private boolean cancelled = false;
  private int count = 0;
  private int restoreCount = 0;
  private int backupExists = 0;
  private long dataSize = 0L;
  private long restoreSize = 0L;
  /**
   * Byte length of calendarFile found by the last scanRemove, or 0 when it found no file;
   * getRemoveSize returns it.
   */
  private long lastSize = 0L;

  private Context context;



  public CalendarBackup(Context context, BackupEngineListener dataEngine)
  {


    this.context = context;
    this.dataEngine = dataEngine;
  }




  @Override
  public final int scan()
  {
    return 0;
  }
  
  
  
  

  @Override
  public final int backup()
  {
    return 0;
  }

  @Override
  public final int scanRestore()
  {
    // This return comes before the reset below, so restoreCount and restoreSize keep the values of
    // an earlier scan while cancelled.
    if (this.cancelled) {
      return -1;
    }
    


    this.restoreCount = 0;
    this.restoreSize = 0L;
    //读取 第一个字节
    String filePath = BackupPaths.calendarFile;
    // Missing file or bad header returns -1 with count and size at 0; otherwise restoreCount is
    // the file's record count and restoreSize its size, and the return is 0.
    File testFile = new File(filePath);
    if(!testFile.exists()){
    	return -1;
    }
    BackupFile backupFile = new BackupFile(filePath);
    if(!backupFile.checkHeader()){
    	return -1;
    }
    
    this.restoreCount = backupFile.readRecordCount();
    this.restoreSize = backupFile.getFileSize();
    return 0;
  }

  @Override
  public final int restore()
  {
    return 0;
  }

  @Override
  public final int scanRemove()
  {
    // As in scanRestore, a cancel returns before the fields change, leaving backupExists and
    // lastSize from the previous scan.
    if (this.cancelled) {
      return -1;
    }
    String filePath = BackupPaths.calendarFile;
    File f = new File(filePath);
    if (!f.exists())
    {
      // getRemoveCount reports this 0/1 flag, not a record count.
      this.backupExists = 0;
      this.lastSize = 0L;
      return -1;
    }
    else
    {
      this.backupExists = 1;
      // Takes the raw File length, whereas scanRestore takes its size from BackupFile.getFileSize.
      this.lastSize = f.length();
    }
    return 0;
  }

  @Override
  public final int remove()
  {
    if (this.cancelled) {
      return -1;
    }
    String filePath = BackupPaths.calendarFile;
    File f = new File(filePath);
    // delete also returns false when the file does not exist, so clearing with nothing to clear
    // gives -1.
    if (f.delete()) {
      return 0;
    }
    return -1;
  }



  @Override
  public final int resume()
  {
    this.cancelled = false;
    return 0;
  }

  @Override
  public final int cancel()
  {
    this.cancelled = true;
    return 0;
  }

  @Override
  public final int getPriority()
  {
    return 58;
  }

  @Override
  public final int getTypeId()
  {
    return 1;
  }

  @Override
  public final int getCategory()
  {
    return 7;
  }

  @Override
  public final String getTitle()
  {
    return this.context.getString(2131296359);
  }

  @Override
  public final int getIconRes()
  {
    return 2130837570;
  }

  @Override
  public final int getItemCount()
  {
    // No method assigns count or dataSize, so getItemCount and getBackupSize report 0.
    return this.count;
  }

  @Override
  public final int getRestoreCount()
  {
    return this.restoreCount;
  }

  @Override
  public final int getRemoveCount()
  {
    return this.backupExists;
  }

  @Override
  public final long getBackupSize()
  {
    return this.dataSize;
  }

  @Override
  public final long getRestoreSize()
  {
    return this.restoreSize;
  }

  @Override
  public final long getRemoveSize()
  {
    return this.lastSize;
  }

  @Override
  public final String getDescription()
  {
    return "";
  }

  @Override
  public final long getSourceSize()
  {
    // Read fresh on each call, so it follows the file on disk rather than any earlier scan.
    return FileUtils.sizeOf(BackupPaths.calendarFile);
  }
}
