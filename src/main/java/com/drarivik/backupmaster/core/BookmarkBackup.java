package com.drarivik.backupmaster.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;

import com.drarivik.backupmaster.config.BackupPaths;
import com.drarivik.backupmaster.engine.BackupEngineListener;
import com.drarivik.backupmaster.engine.BackupModule;
import com.drarivik.common.util.FileUtils;
import com.drarivik.common.util.log.Logger;
import com.drarivik.common.kinfoc.DirUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Bookmark module. With root access it copies the browser's private data directory whole;
 * otherwise ContentRestorer exports the backupColumns of the bookmarks provider into a table file.
 */
public final class BookmarkBackup
  implements BackupModule
{

  /** The engine. */
  BackupEngineListener dataEngine;
  
  private Uri bookmarksUri;
  private boolean cancelled;
  private Context context;
  private int bookmarkCount;
  private int restoreCount;
  private int lastRestoreCount;
  private long dataSize;
  private long restoreSize;
  private long lastRestoreSize;
  ContentRestorer writer;
  List<String> backupColumns;
  List<String> restoreColumns;
  private RootUtil helper;

/**
 * Instantiates a new bookmark backup.
 *
 * @param context the context
 * @param dataEngine the data engine
 */
  public BookmarkBackup(Context context,BackupEngineListener dataEngine)
  {
    this.bookmarksUri = Uri.parse("content://browser/bookmarks");
    this.cancelled = false;
    this.bookmarkCount = 0;
    this.restoreCount = 0;
    this.lastRestoreCount = 0;
    this.dataSize = 0L;
    this.restoreSize = 0L;
    this.lastRestoreSize = 0L;
    
    this.helper = RootUtil.getInstance();
    
    this.context = context;
    this.dataEngine = dataEngine;

    this.writer = new ContentRestorer(this.context, this.dataEngine);

    // The two column lists differ: restore has no "bookmark" flag and puts date before visits.
    this.backupColumns = new ArrayList();
    backupColumns.add("title");
    backupColumns.add("url");
    backupColumns.add("visits");
    backupColumns.add("date");
    backupColumns.add("bookmark");

    this.restoreColumns = new ArrayList();
    restoreColumns.add(Browser.BookmarkColumns.TITLE);
    restoreColumns.add(Browser.BookmarkColumns.URL);
    restoreColumns.add(Browser.BookmarkColumns.DATE);
    restoreColumns.add(Browser.BookmarkColumns.VISITS);
  }

  @Override
  public final int scan()
  {
    // Bookmark count comes from the provider, with size estimated at 200 bytes per row (50
    // bookmarks give 10000). Both are then zeroed when the browser data directory is missing, or
    // on an MI 2 model without root. Under root the size becomes the real size of the browser's
    // app data. The return value is 0 in every case.
    this.bookmarkCount = 0;
    this.dataSize = 0L;
    Cursor c = this.context.getContentResolver().query(this.bookmarksUri, null, null, null, null);
    if (c != null)
    {
      this.bookmarkCount = c.getCount();
      this.dataSize = (this.bookmarkCount * 200);
      c.close();
    }
    
    if(!helper.isFileExist("/data/data/com.android.browser")){
    	this.bookmarkCount = 0;
    	this.dataSize = 0;
    }else if(!helper.isRootReady()){
    	if(Build.MODEL!=null && Build.MODEL.indexOf("MI 2")!=-1){//小米2 未root时不计书签
    		this.bookmarkCount = 0;
    		this.dataSize = 0;
    	}
    }else{
        dataSize = helper.getAppDataSize("com.android.browser");
    }
    
    return 0;
  }

  @Override
  public final int backup()
  {
    File d = new File(BackupPaths.bookmarkDir);
    if (!d.exists()) {
      d.mkdirs();
    }
    if (this.cancelled) {
      return -1;
    }
    
    // If the root copy fails, leaves no files, or the count file cannot be written, execution
    // falls through to the provider export into bookmarkFile.
    

	//判断是否root 如果是  直接备份 浏览器的私有目录
	if(helper.isRootReady()){
		//备份之前先清空
	    File rootDir=new File(BackupPaths.bookmarkRootDir);
	    // Clears the old copy and its count file so leftovers from an earlier backup cannot pass
	    // the non-empty check below or mark a failed copy as a root-format backup.
	    if(rootDir.exists()){
	    	helper.cleanDir(BackupPaths.bookmarkRootDir);
	    	new File(BackupPaths.bookmarkCountFile).delete();
	    }
	    rootDir.mkdirs();

		if(helper.saveAppData("com.android.browser",BackupPaths.bookmarkRootDir)){//备份成功
			//判断是否为空文件夹
			File dirFile = new File(BackupPaths.bookmarkRootDir);
			// listFiles gives null when the path is not a readable directory; that case counts as
			// failure, like an empty directory.
			File[] files = dirFile.listFiles();
			if(files!=null && files.length>0){
				try {
					// The count file stores bookmarkCount from the last scan (0 if it never
					// ran). Its presence is what marks a root-format backup for scanRestore.
					FileWriter fileWriter = new FileWriter(BackupPaths.bookmarkCountFile);
					fileWriter.write(String.valueOf(bookmarkCount));//写入书签的个数
					fileWriter.close();
					
					return 0;
					
				} catch (Exception e) {
					Logger.log("exception", "BackupCallLog.backup() 备份浏览器书签记录异常" + e.getMessage());
				}
			}
			
		}
	}
    
    
	return this.writer.backupTable(this.bookmarksUri, this.backupColumns,BackupPaths.bookmarkFile);
  }

  @Override
  public final int scanRestore()
  {
	  
	 //判断是否root 如果是  读取 浏览器私有目录的备份
		boolean readTableFile=true;
		
		
		this.restoreCount = 0;
		this.restoreSize = 0L;
		
		// Under root, an existing count file selects the root format: restoreCount is read from it
		// and restoreSize is the size of bookmarkRootDir. Otherwise bookmarkFile is checked, and
		// that path leaves restoreCount at 0.
		if(this.helper.isRootReady()){
			BufferedReader reader = null;
		    if (new File(BackupPaths.bookmarkCountFile).exists())
		    {
		      readTableFile=false;
		      try {
				reader = new BufferedReader(new FileReader(BackupPaths.bookmarkCountFile));
				String line = reader.readLine();
				line.replace("\n", "");
				this.restoreCount = Integer.parseInt(line);
				
				
				this.restoreSize = FileUtils.getDirSize(new File(BackupPaths.bookmarkRootDir));
				
			} catch (Exception e) {
				Logger.log("exception", "BackupCallLog.scanForRestore() 扫描浏览器书签记录异常" + e.getMessage());
			} finally {
				try{
					reader.close();
			    }catch (Exception e) {
				}
			}
		    }
		}
		
		if(readTableFile){
			
			//判断文件是否存在
			String filePath = BackupPaths.bookmarkFile;
			File testFile = new File(filePath);
			if(!testFile.exists()){
				// Missing file or bad header returns -1, with count and size already reset to 0.
				return -1;
			}
			BackupFile backupFile = new BackupFile(filePath);
			if(!backupFile.checkHeader()){
				return -1;
			}
			
			
			this.restoreSize = backupFile.getFileSize();
		}

		
		return 0;
  }

  @Override
  public final int restore()
  {
    if (this.cancelled) {
      return -1;
    }
    
		String restoreDir = BackupPaths.bookmarkRootDir;
		
	    // The root restore is used only when root is ready and, as in scanRestore, the count file
	    // marks a root-format backup whose copied directory exists. A failed replace returns 1
	    // without trying the provider restore.
	    if(this.helper.isRootReady() && new File(BackupPaths.bookmarkCountFile).exists() && new File(restoreDir).exists())
	    {
		    	if(this.helper.replaceAppData(context.getPackageName(),"com.android.browser", restoreDir)){//如果成功 不使用 none root
		    		return 0;
		    	}else{
		    		
		    		return 1;
		    	}
	    }


    return this.writer.restoreTable(Browser.BOOKMARKS_URI, BackupPaths.bookmarkFile,this.restoreColumns);	
  }

  @Override
  public final int scanRemove()
  {
    this.lastRestoreCount = 0;
    this.lastRestoreSize = 0L;
    // Snapshots the scan results into the "existing" fields.
    int result = scanRestore();
    this.lastRestoreCount = this.restoreCount;
    this.lastRestoreSize = this.restoreSize;
    return result;
  }

  @Override
  public final int remove()
  {
    if (this.cancelled) {
      return -1;
    }
    DirUtils.deleteDir(BackupPaths.bookmarkDir);

    return 0;
  }

  @Override
  public final int resume()
  {
    // Clears only this module's flag; the writer gets no matching call here.
    this.cancelled = false;
    return 0;
  }

  @Override
  public final int cancel()
  {
    this.cancelled = true;
    // Passes the cancel to the writer so a running table export or restore can stop.
    this.writer.cancel();
    return 0;
  }

  @Override
  public final int getPriority()
  {
    return 33;
  }

  @Override
  public final int getTypeId()
  {
    return 0;
  }

  @Override
  public final int getCategory()
  {
    return 4;
  }

  @Override
  public final String getTitle()
  {
    return this.context.getString(2131296356);
  }

  @Override
  public final int getIconRes()
  {
    return 2130837569;
  }

  @Override
  public final int getItemCount()
  {
    return this.bookmarkCount;
  }

  @Override
  public final int getRestoreCount()
  {
    return this.restoreCount;
  }

  @Override
  public final int getRemoveCount()
  {
    return this.lastRestoreCount;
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
    return this.lastRestoreSize;
  }

  @Override
  public final String getDescription()
  {
    return this.context.getString(2131296366);
  }

  @Override
  public final long getSourceSize()
  {
    // A root backup leaves bookmarkFile empty, so the size reported is that of the copied data.
    long size = FileUtils.sizeOf(BackupPaths.bookmarkFile);
    if (size == 0L) {
      size = FileUtils.sizeOf(BackupPaths.bookmarkRootDir);
    }
    return size;
  }
}
