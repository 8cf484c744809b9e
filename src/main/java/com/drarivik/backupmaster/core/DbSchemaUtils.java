package com.drarivik.backupmaster.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class DbSchemaUtils {
    public static SQLiteDatabase openDatabase(String dbname) {
    	SQLiteDatabase db=null;    	
		try{
			// openOrCreateDatabase creates an empty database when the path does not exist; any
			// failure is logged and null is returned, so callers must check for null.
			db = SQLiteDatabase.openOrCreateDatabase(dbname, null);				
		}catch(Exception e){			
			Log.d("init_dst_db Exception"+ dbname, e.getMessage());			
		}		
		return db;
    }
    
	private static List<String> getTableNames(SQLiteDatabase db){		
		List<String> tableList = new ArrayList<String>();		
		try{			
			// Every table row in sqlite_master is listed, internal tables included, so those count
			// toward the comparison too.
			Cursor cursor = db.rawQuery ("select name from sqlite_master where type='table' order by name", null);							
	        while (cursor.moveToNext()) {	        	
	        	tableList.add(cursor.getString(0));	        	
	        }    
	        cursor.close();			
		}catch(Exception e){			
			Log.d("getdb_tablelist Exception", e.getMessage());			
			tableList = null;
		}
		return tableList;		
	}	
	
	private static List<String> getFieldNames(SQLiteDatabase db, String tablename){		
		
		List<String> fieldList = new ArrayList<String>();
		
		try{			
			// Column 1 of each table_info row is the column name; types and constraints are not
			// read, so they play no part in the match.
			Cursor cursor = db.rawQuery( String.format("PRAGMA table_info(%s)", tablename ), null);		     
	        while (cursor.moveToNext()) {	        
	        	fieldList.add(cursor.getString(1));        
	        }    
	        cursor.close();			
		}catch(Exception e){			
			Log.d("get_fieldlist Exception", e.getMessage());			
			fieldList = null;
		}
		return fieldList;		
	}	

	/**
	 * Two databases match when they have the same set of tables and each table has the same set of
	 * column names. For example, tables a(x,y) and a(y,x) match. A schema that cannot be read
	 * does not match.
	 */
	public static boolean isSchemaSame(SQLiteDatabase db1, SQLiteDatabase db2) {

		List<String> db1_tablenames = getTableNames(db1);
		List<String> db2_tablenames = getTableNames(db2);
		if (db1_tablenames == null || db2_tablenames == null) {
			return false;
		}
		
		int totalcount=db1_tablenames.size();
		
		// Names are unique within a schema, so equal sizes plus the one-way containment check
		// below amount to set equality.
		if(totalcount!=db2_tablenames.size()) {
			return false;
		}		
		
		for ( int i=0; i<totalcount; i++ )
		{		    
			if ( !db2_tablenames.contains(db1_tablenames.get(i)))			 
			{				
				return false;			 
			}		 
		}
		
		for ( int i=0; i<totalcount; i++ )
		{		 	    
		    
		    String tablename = db1_tablenames.get(i);			
			
			List<String> list1=getFieldNames(db1,tablename);
			List<String> list2=getFieldNames(db2,tablename);
			if (list1 == null || list2 == null) {
				return false;
			}
			
			int fieldcount=list1.size();
			
			if(fieldcount!=list2.size()){
				return false;				
			}			
			
			for ( int j=0;j<fieldcount;j++ )
			{		
				if ( !list2.contains(list1.get(j)))			 
				{				
					return false;			 
				}
			}		 
		}
				
		return true;		
	}
}
