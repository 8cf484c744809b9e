package com.drarivik.backupmaster;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

public final class AppInfo {
	/**
	 * True when a second CPU core directory exists in sysfs.
	 */
	public static boolean isMultiCore = (new File("/sys/devices/system/cpu/cpu1")).isDirectory();
  /**
   * ComponentName takes its package from the context, so this is the context's own package name.
   */
  public static String getPackageName2(Context paramContext)
  {
    return new ComponentName(paramContext, paramContext.getClass()).getPackageName();
  }
  
  public static String getAppPackageName() {
  	return new ComponentName(BackupMasterApplication.getInstance(), 
  			BackupMasterApplication.getInstance().getClass()).getPackageName();
  }

  /**
   * Returns "versionName(versionCode)", for example "2.1(21)", or null when the lookup fails.
   */
  public static String getVersionNameAndCode(Context paramContext)
  {
    String str = new ComponentName( paramContext, paramContext.getClass()).getPackageName();
    try
    {
      PackageInfo localPackageInfo = paramContext.getPackageManager()
        .getPackageInfo(str, 0);
      str = localPackageInfo.versionName + "(" + localPackageInfo.versionCode + ")";
      return str;
    }
    catch (Exception localException)
    {
      str = null;
    }
    return str;
  }

  public static String getVersionName(Context paramContext)
  {
    String str = new ComponentName( paramContext, paramContext.getClass()).getPackageName();
    try
    {
      PackageInfo localPackageInfo = paramContext.getPackageManager()
        .getPackageInfo(str, 0);
      str = localPackageInfo.versionName;
      return str;
    }
    catch (Exception localException)
    {
      str = null;
    }
    return str;
  }

  /**
   * Returns -1 when the package lookup fails.
   */
  public static int getVersionCode(Context paramContext)
  {
    String str = new ComponentName(paramContext, paramContext.getClass())
      .getPackageName();
    int i;
    try
    {
      i = paramContext.getPackageManager()
        .getPackageInfo(str, 0).versionCode;
    }
    catch (Exception localException)
    {
      i = -1;
    }
    return i;
  }

  /**
   * Always returns "Release(0)".
   */
  public static String getReleaseVersion() {
  	String release = "Release(0";
  	release += (")");
  	return release;
  }
}
