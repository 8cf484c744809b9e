/*
 * Backs up the device call log to one BackupFile and restores it through the CallLog provider.
 * scan counts provider rows, backup turns each call into a packed RecordBundle appended after a
 * header, and scanRestore and restore read that file back. restore skips calls already on the
 * device by comparing number, type and date keys built by queryKeys. A volatile cancel flag, set
 * by cancel and cleared by resume, is checked inside the loops so long work stops early; scan,
 * backup, scanRestore, restore, scanRemove and remove each return -1 when it is already set.
 */
package com.drarivik.backupmaster.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.drarivik.backupmaster.config.BackupPaths;
import com.drarivik.backupmaster.engine.BackupEngineListener;
import com.drarivik.backupmaster.engine.BackupModule;
import com.drarivik.common.util.FileUtils;
import com.drarivik.common.util.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CallLogBackup
  implements BackupModule
{

  /** The engine. */
  BackupEngineListener dataEngine;
  
  /**
   * Volatile so a cancel set on another thread is seen by the loops in backup, restore and
   * queryKeys.
   */
  private volatile boolean cancelled;
  private Context context;
  private int count;
  private int restoreCount;
  /**
   * 1 when scanRemove found the backup file, else 0; this is what getRemoveCount reports, not a
   * number of calls.
   */
  private int backupExists;
  private long dataSize;
  private long restoreSize;
  /**
   * Raw length of the backup file as measured by scanRemove.
   */
  private long lastSize;

  public CallLogBackup(Context context, BackupEngineListener dataEngine)
  {
    this.cancelled = false;
    this.count = 0;
    this.restoreCount = 0;
    this.backupExists = 0;
    this.dataSize = 0L;
    this.restoreSize = 0L;
    this.lastSize = 0L;
    

    this.context = context;
    this.dataEngine = dataEngine;
  }


  @Override
  public final int scan()
  {
    int result = 0;
    this.count = 0;
    this.dataSize = 0L;
    if (this.cancelled) {
      result = -1;
    } else {
      // Only the row count is used; the size is an estimate of 200 bytes per call, so 50 calls
      // report 10000. A null cursor leaves both at 0 and still returns 0.
      Cursor cur = this.context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC");
      if (cur == null) {
        result = 0;
      } else {
        this.count = cur.getCount();
        this.dataSize = (this.count * 200);
        cur.close();
      }
    }
    return result; 
  }

  @Override
  public final int backup(){
    if (this.cancelled) {
      return -1;
    }
    
    String filePath = BackupPaths.callLogFile;
    
    Logger.log("debug", "BackupCallLog.backup()  备份通话记录开始");
    

    // This column order fixes the record layout (0 number, 1 name, 2 type, 3 date, 4 duration),
    // which restore reads back by position.
    Cursor cur = this.context.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { 
      "number", "name", "type", "date", "duration" }, 
      null, null, "date DESC");

    
    if (cur != null) {
    	
      // All rows are buffered in memory so the cursor is closed before any file writing starts.
      List<List<byte[]>> rows = new ArrayList<List<byte[]>>();
      
      
      while (cur.moveToNext()) {
    	  
        if (this.cancelled) {
          cur.close();
          return 1;
        }
        
        String number = cur.getString(0);
        
        
        String name = cur.getString(1);
        String type = cur.getString(2);
        String date = cur.getString(3);
        String duration = cur.getString(4);
        
        List<byte[]> row=new ArrayList<byte[]>();
        
        // Null columns become empty arrays so every row keeps exactly five items and the positions
        // restore relies on stay aligned.
        row.add(number == null ? "".getBytes() : number.getBytes());
        row.add(name == null ? "".getBytes() : name.getBytes());
        row.add(type == null ? "".getBytes() : type.getBytes());
        row.add(date == null ? "".getBytes() : date.getBytes());
        row.add(duration == null ? "".getBytes() : duration.getBytes());
        
        rows.add(row);
        
        
      }
      cur.close();
      
      BackupFile backupFile = new BackupFile(filePath);
      backupFile.writeHeader();
      
      
      for(List<byte[]> row:rows){//写入记录
  		// A cancel here returns 1 and leaves the partly written file in place.
  		if(this.cancelled){
  			return 1;
  		}
  		RecordBundle recordBundle = new RecordBundle();
  		recordBundle.pack(row);
  		
  		//写入
  		backupFile.appendRecord(recordBundle.getData());	  		

      }
      
      
      
      Logger.log("debug", "BackupCallLog.backup() 备份通话记录完成");
      
      File file = new File(filePath);
      // A file of 10 bytes or less counts as a failed backup and returns 1.
      if ((file.exists()) && (file.length() > 10L)) {
    	  return 0;
      }
      return 1;
    }
    // Reached only when the provider query returns a null cursor.
    Logger.log("debug", "BackupCallLog.backup()  没有通话记录");
    return -1;
  }

  @Override
  public final int scanRestore()
  {
    int result = 0;
    this.restoreCount = 0;
    this.restoreSize = 0L;


    if (this.cancelled) {
      result = -1;
    }else{
	    String filePath = BackupPaths.callLogFile;
	
	     File file = new File(filePath);
	     if (file.exists())
	     {
			BackupFile backupFile = new BackupFile(filePath);
			// An invalid header returns 0 with count and size left at 0, whereas restore returns 1
			// for the same file.
			if(!backupFile.checkHeader()){
				return 0;
			}
			
			this.restoreCount = backupFile.readRecordCount();
			this.restoreSize = backupFile.getFileSize();
	     }
    }
    return result;
  }
  
  
  
  

  @Override
  public final int restore()
  {
    if (this.cancelled) {
      return -1;
    }
    


    String filePath = BackupPaths.callLogFile;
    
    //如果文件不存在
    File f = new File(filePath);
    if (!f.exists()){
      return 1;
    }
    
    BackupFile backupFile = new BackupFile(filePath);
    if(!backupFile.checkHeader()){
    	return 1;
    }
    
    
    
    
    Logger.log("debug", "BackupCallLog.restore()  还原通话记录开始");
    
    
    ContentResolver cr = this.context.getContentResolver();
    
    // The count read here is discarded; the loop bound comes from the size of the list actually
    // read.
    backupFile.readRecordCount();
    List<byte[]> recordContentList=backupFile.readRecords();//二进制的列表
    

    int count = recordContentList.size();
    
    List<String> projection = new ArrayList<String>();
    
    projection.add("number");
    projection.add("type");
    projection.add("date");
    
    //查询重复性  获取一个set列表
    Set<String> queryKeys = queryKeys(CallLog.Calls.CONTENT_URI, projection);
    // Null means the provider query returned null, its column count did not match, or a cancel
    // arrived while keys were read; that path logs a mismatch and returns 1.
    if (queryKeys != null) {
    
      for (int i = 0; i < count; i++) {
    	  
        if (this.cancelled) {
          return 2;
        }
        RecordBundle recordBundle=new RecordBundle();
        recordBundle.unpack(recordContentList.get(i));//反序列化 以便获取数据
        List<byte[]> recordContent = recordBundle.getItems();
        
        //解析出电话号码 类型 时间
        try {
        	
	        
	        // A record with fewer than five items throws inside this try and is skipped silently
	        // by the outer catch.
	        String number = new String(recordContent.get(0), "UTF-8");//电话号码
	        String name = new String(recordContent.get(1), "UTF-8");//姓名
	        String type = new String(recordContent.get(2), "UTF-8");//type
	        String date = new String(recordContent.get(3), "UTF-8");
	        String duration = new String(recordContent.get(4), "UTF-8");
	        
	        
	        // The key must match queryKeys' format and the projection order above: number 123,
	        // type 1, date 1000 gives "|123|1|1000".
	        if ((queryKeys.contains("|" + number + "|" + type + "|" + date))) {  
	          continue;
	        }
	        
        
	        ContentValues values = new ContentValues();//插入单条记录
	        values.put("number", number);
	        values.put("name", name);
	        values.put("type", type);
	        values.put("date", date);
	        // Restored calls are inserted as not new, so they do not show up as unseen calls.
	        values.put("new", "0");
	        values.put("duration", duration);
	        try {
	          // A failed insert is logged and the loop moves on to the next record.
	          cr.insert(CallLog.Calls.CONTENT_URI, values);
	        } catch (Exception ex) {
	          Logger.log("exception", "BackupCallLog.restore() 还原通话记录异常" + ex.getMessage());
	        }
	        
        }catch (Exception e) {
		}        
      }
      Logger.log("debug", "BackupCallLog.restore()  还原通话记录完成");
      // Returns 0 even if some inserts failed or every record was a duplicate.
      return 0;
    }
    Logger.log("error", "BackupCallLog.restore()  字段不匹配，无法还原");
    return 1;
  }
  
  
  
  
  
  

  @Override
  public final int scanRemove()
  {
    if (this.cancelled) {
      return -1;
    }
    String filePath = BackupPaths.callLogFile;
    
    File f = new File(filePath);
    if (!f.exists())
    {
      this.backupExists = 0;
      this.lastSize = 0L;
      return -1;
    }
    else
    {
      this.backupExists = 1;
      // Uses the raw file length, unlike scanRestore, which takes the size from
      // BackupFile.getFileSize.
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
    String filePath = BackupPaths.callLogFile;
    
    File f = new File(filePath);
    // Any failed delete, including a file that does not exist, returns -1.
    if (f.delete()) {
      return 0;
    }
    return -1;
  }

  /**
   * Builds one string per existing row by joining the requested columns in keys order, each value
   * preceded by a bar; a null column appears as the text null. Returns an empty set when cancelled
   * before the query.
   */
  private Set<String> queryKeys(Uri uri, List<String> keys)
  {
    Set<String> keyset = new HashSet();
    if (this.cancelled) {
      return keyset;
    }
    Cursor cur = this.context.getContentResolver().query(uri, keys.toArray(new String[keys.size()]), 
      null, null, null);
    
    if (cur != null) {
      int columnCount = cur.getColumnCount();
      cur.getColumnNames();
      // One extra column beyond those requested is tolerated, but only the first keys.size()
      // columns go into each key.
      if ((columnCount != keys.size() + 1) && (columnCount != keys.size())) {
        cur.close();
        return null;
      }
      while (cur.moveToNext()){
        if (this.cancelled) {
          cur.close();
          return null;
        }
        String line = "";
        for (int i = 0; i < keys.size(); i++)
        {
          line = line + "|" + cur.getString(i);
        }
        keyset.add(line);
      }
      cur.close();
      
      return keyset;
    }
    
    
    
    return null;
  }

  @Override
  public final int resume(){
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
    return 25;
  }

  @Override
  public final int getTypeId()
  {
    return 0;
  }

  @Override
  public final int getCategory()
  {
    return 3;
  }

  @Override
  public final String getTitle()
  {
    return this.context.getString(2131296355);
  }

  @Override
  public final int getIconRes()
  {
    return 2130837571;
  }

  @Override
  public final int getItemCount()
  {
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
    // Either 0 or 1, taken from scanRemove.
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
    return this.context.getString(2131296364);
  }

  @Override
  public final long getSourceSize()
  {
    // Size of the call log backup file; this module has no other stored form.
    return FileUtils.sizeOf(BackupPaths.callLogFile);
  }
}
