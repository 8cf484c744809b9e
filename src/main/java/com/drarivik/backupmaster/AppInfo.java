/*
 * Reads facts about the running app and device. It takes the package name from a Context's own
 * class and looks up the installed version name and code through the PackageManager. It also
 * supplies a fixed release tag and checks whether a second CPU core entry exists under sysfs. The
 * version lookups return null or -1 instead of throwing when the package cannot be resolved.
 */
package com.drarivik.backupmaster;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

public final class AppInfo {
	/**
	 * True when the sysfs directory for the second CPU is present; evaluated once at class load.
	 */
	public static boolean isMultiCore = (new File("/sys/devices/system/cpu/cpu1")).isDirectory();
  public static String getPackageName(Context context)
  {
    return new ComponentName(context, context.getClass()).getPackageName();
  }
  
  public static String getAppPackageName() {
  	return new ComponentName(BackupMasterApplication.getInstance(), 
  			BackupMasterApplication.getInstance().getClass()).getPackageName();
  }

  public static String getVersionNameAndCode(Context context)
  {
    String str = new ComponentName( context, context.getClass()).getPackageName();
    try
    {
      PackageInfo packageInfo = context.getPackageManager()
        .getPackageInfo(str, 0);
      // Joins the name with the code in parentheses, e.g. versionName x and versionCode 7 give
      // x(7).
      str = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
      return str;
    }
    catch (Exception e)
    {
      str = null;
    }
    return str;
  }

  public static String getVersionName(Context context)
  {
    String str = new ComponentName( context, context.getClass()).getPackageName();
    try
    {
      PackageInfo packageInfo = context.getPackageManager()
        .getPackageInfo(str, 0);
      str = packageInfo.versionName;
      return str;
    }
    catch (Exception e)
    {
      str = null;
    }
    return str;
  }

  public static int getVersionCode(Context context)
  {
    String str = new ComponentName(context, context.getClass())
      .getPackageName();
    int i;
    try
    {
      i = context.getPackageManager()
        .getPackageInfo(str, 0).versionCode;
    }
    catch (Exception e)
    {
      // -1 marks a failed lookup, distinct from any real code.
      i = -1;
    }
    return i;
  }

  public static String getReleaseVersion() {
  	// The result is always the constant Release(0).
  	String release = "Release(0";
  	release += (")");
  	return release;
  }
}
