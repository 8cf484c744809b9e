/*
 * Watches connectivity broadcasts, sorts the active network into unknown, 2G, 3G, WiFi or none,
 * and keeps the result in static fields shared by every instance. When an app-mode receiver gets a
 * broadcast, it recomputes the state, adjusts the shared download buffer_size, and calls each
 * registered listener only if the state differs from APP_NETTYPE. A receiver built in
 * PC-connection mode computes the state but passes nothing on. Calling initNetType first seeds
 * APP_NETTYPE, so a first broadcast reporting the same state notifies no one.
 */
package com.drarivik.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.drarivik.common.utils.Log.KLog;
import com.drarivik.common.util.NetworkUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionChangedReceiver extends BroadcastReceiver {

    private static final String TAG = "ConnectionChangedReceiver";

    public static final int REGIST_TYPE_APP = 0;
    public static final int REGIST_TYPE_PC_CONN = 1;
    /**
     * Stays REGIST_TYPE_APP unless the int constructor gets one of the two known values.
     */
    private int registType = REGIST_TYPE_APP;

    public final static int NETWORK_TYPE_UNKNOWN = 0;
    final public static int NETWORK_TYPE_2G = 1;
    final public static int NETWORK_TYPE_3G = 2;
    final public static int NETWORK_TYPE_WIFI = 3;
    final public static int NETWORK_TYPE_NONE = 4;

    /**
     * Shared by all callers and starts at 1024 until notifyNetworkChange or getDownloadBufferSize
     * overwrites it.
     */
    public static int buffer_size = 1024;

    public ConnectionChangedReceiver() {
        registType = REGIST_TYPE_APP;
    }

    public ConnectionChangedReceiver(int regist) {
        // Any other value, e.g. 7, is ignored and the receiver stays in app mode.
        if (regist == REGIST_TYPE_APP || REGIST_TYPE_PC_CONN == regist) {
            registType = regist;
        }
    }

    /**
     * Static, so listeners stay registered across receiver instances until
     * unregisterNetworkListener removes them.
     */
    private static ArrayList<NetworkListener> networkListeners = new ArrayList<NetworkListener>();

    public interface NetworkListener {
        void NetworkChangeNotify(int state);
    }



    public static void registerNetworkListener(NetworkListener networkListener) {
        // contains compares with equals, so registering the same listener twice keeps one entry
        // and it is notified once.
        if (!networkListeners.contains(networkListener)) {
            networkListeners.add(networkListener);
        }
    }

    public static void unregisterNetworkListener(NetworkListener networkListener) {
        if (networkListeners.contains(networkListener)) {
            networkListeners.remove(networkListener);
        }
    }

    /**
     * Starts at NETWORK_TYPE_NONE, so the first different state seen by notifyNetworkChange counts
     * as a change.
     */
    public static int APP_NETTYPE = NETWORK_TYPE_NONE;

    /**
     * Sets APP_NETTYPE directly, without touching buffer_size or calling listeners.
     */
    public static void initNetType(Context context) {
        int state = getNetworkState(context);
        if (state != APP_NETTYPE) {
            APP_NETTYPE = state;
        }
    }

    private static int SERVICE_NETTYPE = NETWORK_TYPE_NONE;

    private static void notifyNetworkChange(int state) {

        // UNKNOWN and NONE keep the previous buffer_size; for example 3G sets 1024 * 30 = 30720
        // bytes.
        switch (state) {
            case NETWORK_TYPE_UNKNOWN:
                break;
            case NETWORK_TYPE_2G:
                buffer_size = 1024 * 5;
                break;
            case NETWORK_TYPE_3G:
                buffer_size = 1024 * 30;
                break;
            case NETWORK_TYPE_WIFI:
                buffer_size = 1024 * 100;
                break;
            default:
                break;
        }

        // For example, WIFI followed by WIFI calls no one, while WIFI followed by NONE calls every
        // listener with 4. APP_NETTYPE is updated before the loop, so a listener that reads it
        // sees the new state.
        if (state != APP_NETTYPE) {
            APP_NETTYPE = state;// update APP_NETTYPE
            for (NetworkListener networkListener : networkListeners) {
                networkListener.NetworkChangeNotify(state);
            }
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Null intents and any action other than the connectivity change are dropped before
            // any state is read.
            if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }

            KLog.error(TAG, TAG + " onReceive");
            int state = getNetworkState(context);
            // Only app-mode receivers notify; in PC-connection mode the computed state is
            // discarded.
            if (registType == REGIST_TYPE_APP) {
                notifyNetworkChange(state);
            }


        } catch (Exception e) {

        }
    }

    /**
     * Only GPRS, EDGE, UMTS and 1xRTT count as 2G here; every other subtype, including unknown,
     * returns false and callers treat it as 3G.
     */
    private static boolean isMobile2G(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Reads the system airplane-mode setting, taking 0 (off) when the setting is absent.
     */
    private static boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Builds {"network_type_state":{"network_type":n}}, and returns null if a JSONException
     * occurs.
     */
    private static JSONObject getJsonResult(int networkType) {
        JSONObject result = null;
        try {
            JSONObject typeJsonObj;
            typeJsonObj = new JSONObject();
            typeJsonObj.put("network_type", networkType);

            result = new JSONObject();
            result.put("network_type_state", typeJsonObj);
            KLog.debug(TAG, "getJsonResult result: " + result.toString());
        } catch (JSONException e) {
            KLog.printStackTrace(TAG, e);
        }

        return result;
    }

    /**
     * 获取下载buffer size 大小
     */
    public static int getDownloadBufferSize(Context context) {
        // Unlike getNetworkState, this checks neither isConnected nor NetworkUtil. With no active
        // network it returns the last stored size unchanged; otherwise it stores and returns
        // 102400 for WiFi, 5120 for 2G subtypes, and 30720 for anything else.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null)
            return buffer_size;

        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            buffer_size = 1024 * 100;
            return buffer_size;
        }
        int subType = networkInfo.getSubtype();
        if (isMobile2G(subType)) {
            buffer_size = 1024 * 5;
            return buffer_size;
        }

        buffer_size = 1024 * 30;
        return buffer_size;
    }

    public static int getNetworkState(Context context) {
        int state = NETWORK_TYPE_UNKNOWN;
        // A null context yields NETWORK_TYPE_UNKNOWN; an exception later leaves whatever state was
        // set before it was thrown.
        if (context == null) {
            return state;
        }
        try {
            ConnectivityManager manager = (ConnectivityManager)context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {                          //网络已经链接
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    // Connected WiFi that NetworkUtil does not report as active is reported
                    // as NONE, not WIFI.
                    if (NetworkUtil.isWiFiActive(context)) {
                        state = NETWORK_TYPE_WIFI;
                    } else {
                        state = NETWORK_TYPE_NONE;
                    }
                } else {                                                 //可能是3g,2g
                    // Any connected non-WiFi type is classified only by subtype, so an unlisted
                    // subtype ends up as 3G.
                    int subType = networkInfo.getSubtype();
                    if (isMobile2G(subType)) {                                 //2G网络
                        state = NETWORK_TYPE_2G;
                    } else {                                               //3G网络
                        state = NETWORK_TYPE_3G;
                    }
                }
            } else {                                                     //网络未链接
                state = NETWORK_TYPE_NONE;
            }
        } catch (Exception e) {
        }

        return state;
    }

}
