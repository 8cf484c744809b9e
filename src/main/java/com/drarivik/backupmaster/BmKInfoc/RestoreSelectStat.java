/*
 * Accumulates user actions on the restore selection screen: time spent, a button click count,
 * click counts for six checkboxes and the final select-all state, sent as bm_restore_select.
 * Callers set startTime and endTime directly and call computeSelectTime before
 * reportRestoreSelect. The report resets every field to its starting value, with select-all going
 * back to true.
 */
package com.drarivik.backupmaster.BmKInfoc;

import android.content.Context;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.common.kinfoc.KInfocClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 还原选择页面上报项
 */
public final class RestoreSelectStat {
  // 单例
  public static RestoreSelectStat instance;

  public static RestoreSelectStat getInstance() {
    return instance;
  }

  static {
    instance = new RestoreSelectStat();
  }

  private Context        context      = null;
  private DeviceInfo     deviceInfo   = DeviceInfo.getInstance();
  private boolean        flag         = false;

  /**
   * 选择步骤总时间
   */
  long                   selectTime   = 0;
  /**
   * 进入选择界面时间
   */
  public long            startTime    = 0;
  /**
   * 离开选择界面时间
   */
  public long            endTime      = 0;

  /**
   * 按钮被点击的次数
   */
  int                    clickButton  = 0;

  /**
   * 第一个CheckBox被点击次数
   */
  int                    clickBox1    = 0;
  /**
   * 第二个CheckBox被点击次数
   */
  int                    clickBox2    = 0;
  /**
   * 第三个CheckBox被点击次数
   */
  int                    clickBox3    = 0;
  /**
   * 第四个CheckBox被点击次数
   */
  int                    clickBox4    = 0;
  /**
   * 第五个CheckBox被点击次数
   */
  int                    clickBox5    = 0;
  /**
   * 第六个CheckBox被点击次数
   */
  int                    clickBox6    = 0;

  /**
   * 点击“全选”结果，true为选中
   */
  boolean                selectAll    = true;

  private RestoreSelectStat() {
    context = BackupMasterApplication.appContext;
  }

  /**
   * 计算选择步骤总时间
   */
  public final void computeSelectTime() {
    // Both times must be in milliseconds from the same clock, since the report divides by 1000. A
    // start of 10,000 and an end of 25,500 give 15,500, which is sent as 15 seconds.
    selectTime = endTime - startTime;
  }

  /**
   * 设置clickButton值
   * 
   * @param count
   */
  public final void setClickButton(int count) {
    clickButton = count;
  }

  /**
   * 给对应序号的clickBox点击数加一
   * 
   * @param box
   */
  public final void incrementBoxClick(int box) {
    // Only boxes numbered 1 to 6 are counted; any other number falls to default and is ignored.
    switch (box) {
      case 1:
        clickBox1++;
        break;
      case 2:
        clickBox2++;
        break;
      case 3:
        clickBox3++;
        break;
      case 4:
        clickBox4++;
        break;
      case 5:
        clickBox5++;
        break;
      case 6:
        clickBox6++;
        break;
      default:
        break;
    }
  }

  /**
   * 设置点击“全选”结果
   * 
   * @param checked
   */
  public final void setSelectAll(boolean checked) {
    selectAll = checked;
  }

  /**
   * 上报还原选择步骤数据.
   */
  public final void reportRestoreSelect() {
    final Map data = new HashMap();
    data.put("select_time", "" + selectTime / 1000);
    data.put("click_button", "" + clickButton);
    data.put("click_box1", "" + clickBox1);
    data.put("click_box2", "" + clickBox2);
    data.put("click_box3", "" + clickBox3);
    data.put("click_box4", "" + clickBox4);
    data.put("click_box5", "" + clickBox5);
    data.put("click_box6", "" + clickBox6);
    // Sent as 1 or 0. If setSelectAll is never called, the value stays true and is sent as 1.
    data.put("select_all", "" + (selectAll ? 1 : 0));

    KInfocClient.report(data, "bm_restore_select", false);

    selectTime = 0;
    endTime = 0;
    startTime = 0;
    clickButton = 0;
    clickBox1 = 0;
    clickBox2 = 0;
    clickBox3 = 0;
    clickBox4 = 0;
    clickBox5 = 0;
    clickBox6 = 0;
    selectAll = true;
  }
}
