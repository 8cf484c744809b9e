/*
 * Captures one piece of user feedback, the content and qq strings, with a snapshot of brand,
 * model, root state and network type. It sends them to KInfocClient as bm_feedback with a
 * send-time "uptime" in seconds. setFeedback must come before reportFeedback. The report resets
 * every field, so a second report without a new setFeedback sends empty strings and zeros.
 */
package com.drarivik.backupmaster.BmKInfoc;

import android.content.Context;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.common.kinfoc.KInfocClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户通过反馈向公司提供的信息
 */
public final class FeedbackReport {
  // 单例
  public static FeedbackReport instance;

  public static FeedbackReport getInstance() {
    return instance;
  }

  static {
    instance = new FeedbackReport();
  }

  private Context        context      = null;
  private DeviceInfo     deviceInfo   = DeviceInfo.getInstance();
  private boolean        initialized  = false;
  /**
   * 机型
   */
  String                 model        = "";
  /**
   * 品牌
   */
  String                 brand        = "";
  /**
   * 是否root
   */
  int                    root         = 0;
  /**
   * 网络类型
   */
  int                    net          = 0;
  /**
   * 反馈内容
   */
  String                 content      = "";
  /**
   * 用户QQ信息
   */
  String                 qq           = "";

  /**
   * 构造函数
   */
  private FeedbackReport() {
    context = BackupMasterApplication.appContext;
  }

  /**
   * 记录用户提供的反馈信息
   * 
   * @param content
   */
  public final void setFeedback(String content, String qq) {
    this.content = content;
    this.qq = qq;
    // Device facts are read at the moment the feedback is set, not when it is reported.
    brand = DeviceInfo.getInstance().getBrand();
    model = DeviceInfo.getInstance().getModel();
    root = DeviceInfo.getInstance().getRoot();
    net = DeviceInfo.getInstance().getNetworkType();
  }

  /**
   * 上报用户通过反馈提供的信息信息.
   */
  public final void reportFeedback() {
    final Map data = new HashMap();
    data.put("model", "" + model);
    data.put("brand", "" + brand);
    // Both values are cast to byte before they become text; the network codes 0 to 4 pass through
    // unchanged.
    data.put("root", "" + (byte) root);
    data.put("net", "" + (byte) net);
    data.put("content", "" + content);
    data.put("qq", "" + qq);
    data.put("uptime", "" + (System.currentTimeMillis() / 1000));

    KInfocClient.report(data, "bm_feedback", true);

    // 清空变量数据
    model = "";
    brand = "";
    root = 0;
    net = 0;
    content = "";
    qq = "";
  }
}
