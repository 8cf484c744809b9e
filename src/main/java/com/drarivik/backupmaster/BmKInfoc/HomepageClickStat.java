/*
 * Counts home page clicks for six buttons in memory and folds them into the
 * "kinfoc_homepage_click" preferences file, so the day's totals survive restarts. Each
 * reportHomepageClicks call either adds the in-memory counts to the stored totals of the current
 * day, or, once a full day has passed since the stored "_date", sends the stored totals as
 * bm_homepage_click and starts the new day's storage with the in-memory counts. The increment
 * methods touch memory only.
 */
package com.drarivik.backupmaster.BmKInfoc;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.backupmaster.utils.PrefsUtils;
import com.drarivik.common.kinfoc.KInfocClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户首面点击Click>>, 需要按天记录
 */
public final class HomepageClickStat {
  // 单例
  public static HomepageClickStat instance;

  public static HomepageClickStat getInstance() {
    return instance;
  }

  static {
    instance = new HomepageClickStat();
  }

  private Context        context       = null;
  private DeviceInfo     deviceInfo    = DeviceInfo.getInstance();
  private boolean        flag          = false;

  /**
   * These counters hold only clicks since the last report call; each report zeroes them after
   * moving them to storage.
   */
  private int            backupClicks  = 0;                        // 备份按钮的点击
  private int            restoreClicks = 0;                        // 还原按钮的点击
  private int            moreClicks    = 0;                        // 更多>>按钮的点击
  private int            centreClicks  = 0;                        // 中部按钮的点击
  private int            tooltipClicks = 0;                        // 气泡相关按钮的点击
  private int            timeClicks    = 0;                        // 备份时间是否存在

  private HomepageClickStat() {
    context = BackupMasterApplication.appContext;
  }

  /**
   * 备份按钮的点击
   */
  public final void incrementBackupClicks() {
    ++backupClicks;
  }

  /**
   * 还原按钮的点击
   */
  public final void incrementRestoreClicks() {
    ++restoreClicks;
  }

  /**
   * 更多>>按钮的点击
   */
  public final void incrementMoreClicks() {
    ++moreClicks;
  }

  /**
   * 中部按钮的点击
   */
  public final void incrementCentreClicks() {
    ++centreClicks;
  }

  /**
   * 气泡相关按钮
   */
  public final void incrementTooltipClicks() {
    ++tooltipClicks;
  }

  /**
   * 备份时间是否存在
   */
  public final void incrementTimeClicks() {
    ++timeClicks;
  }

  /**
   * 上报当天内累积的所有点击信息.
   */
  public final void reportHomepageClicks() {
    long now = System.currentTimeMillis();
    // Rounds down to a UTC midnight. For now = 90,000,000 ms, now % 86,400,000 is 3,600,000, so
    // today is 86,400,000.
    long today = now - (now % (24 * 60 * 60 * 1000));

    final SharedPreferences pref = context.getSharedPreferences(
        "kinfoc_homepage_click", 0);
    long date = pref.getLong("_date", 0);

    // A stored date of 0 means nothing is stored yet, so the date is written here. A date less
    // than a day behind means the same day. With date 86,400,000 and today 86,400,000 the counts
    // accumulate; at today 172,800,000 the difference reaches 86,400,000 and the else branch
    // reports.
    if (0 == date || today - date < 86400000) {
      // 当天内：把内存中的点击数累加到存储中
      final SharedPreferences.Editor editor = pref.edit();
      if (0 == date) {
        editor.putLong("_date", today);
      }
      // Stored backup 3 plus 2 new clicks becomes 5. Each memory counter is zeroed right away so
      // it is not added twice.
      editor.putInt("backup", pref.getInt("backup", 0) + backupClicks);
      backupClicks = 0;
      editor.putInt("restore", pref.getInt("restore", 0) + restoreClicks);
      restoreClicks = 0;
      editor.putInt("more", pref.getInt("more", 0) + moreClicks);
      moreClicks = 0;
      editor.putInt("centre", pref.getInt("centre", 0) + centreClicks);
      centreClicks = 0;
      editor.putInt("tooltip", pref.getInt("tooltip", 0) + tooltipClicks);
      tooltipClicks = 0;
      editor.putInt("time", pref.getInt("time", 0) + timeClicks);
      timeClicks = 0;
      PrefsUtils.commit(editor);
    } else if (today - date >= 86400000) {
      // 跨天：上报已累积的点击数，然后清零并记录新的日期
      if (today - date >= 86400000) {
        // The day has changed: the stored totals of the earlier day are sent, then storage
        // starts the new day with the in-memory counts, which are then zeroed.
        final Map data = new HashMap();

        final int backupClicks = pref.getInt("backup", 0);
        final int restoreClicks = pref.getInt("restore", 0);
        final int moreClicks = pref.getInt("more", 0);
        final int centreClicks = pref.getInt("centre", 0);
        final int tooltipClicks = pref.getInt("tooltip", 0);
        final int timeClicks = pref.getInt("time", 0);

        // OR-ing the six totals gives zero only when all are zero. A day with no clicks sends
        // nothing but still moves on to the new date.
        if (0 != (backupClicks | restoreClicks | moreClicks | centreClicks
                | tooltipClicks | timeClicks)) {

          data.put("backup", "" + backupClicks);
          data.put("restore", "" + restoreClicks);
          data.put("more", "" + moreClicks);
          data.put("centre", "" + centreClicks);
          data.put("tooltip", "" + tooltipClicks);
          data.put("backuptime", "" + timeClicks);
          data.put("uptime", "" + (System.currentTimeMillis() / 1000));

          KInfocClient.report(data, "bm_homepage_click", false);
        }

        final long _now = System.currentTimeMillis();
        final long _today = _now - (_now % (24 * 60 * 60 * 1000));

        final SharedPreferences.Editor editor = context
            .getSharedPreferences("kinfoc_homepage_click", 0).edit();
        editor.putLong("_date", _today);
        // this. picks the in-memory fields over the same-named locals that hold the stored totals.
        // Those in-memory clicks become the first counts of the new day.
        editor.putInt("backup", this.backupClicks);
        editor.putInt("restore", this.restoreClicks);
        editor.putInt("more", this.moreClicks);
        editor.putInt("centre", this.centreClicks);
        editor.putInt("tooltip", this.tooltipClicks);
        editor.putInt("time", this.timeClicks);
        PrefsUtils.commit(editor);

        this.backupClicks = 0;
        this.restoreClicks = 0;
        this.moreClicks = 0;
        this.centreClicks = 0;
        this.tooltipClicks = 0;
        this.timeClicks = 0;
      }
    }
  }
}
