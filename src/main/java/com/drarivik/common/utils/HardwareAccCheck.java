/*
 * Turns hardware acceleration on or off for single views or whole activity windows, and only on
 * the Android API levels each method checks. View methods are looked up and invoked by reflection,
 * so they are found at run time. Each method stands alone and shares no state with the others.
 * Failures are swallowed silently, except in enableWindowHardwareAcce, which prints the stack
 * trace.
 */
package com.drarivik.common.utils;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class HardwareAccCheck {

    /**
     * These match the values of View.LAYER_TYPE_NONE, SOFTWARE and HARDWARE and are passed to
     * setLayerType by reflection.
     */
    public static final int LAYER_TYPE_NONE = 0; // 关闭
    public static final int LAYER_TYPE_SOFTWARE = 1; // 软件
    public static final int LAYER_TYPE_HARDWARE = 2; // 硬加速
    
    /**
     * 启用硬加速 API11 以后支持
     * 
     */
    public static void enableHardwareAcce(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                Method mtd = View.class.getMethod("setLayerType", int.class,
                        Paint.class);
                
                // Sets layer type NONE (0) with no Paint, dropping any software layer so the view
                // draws however its window does.
                mtd.invoke(v, LAYER_TYPE_NONE, null);
                
            } catch (Exception e) {
                
            }
        }
    }
    
    /**
     * 禁用硬加速 API11 以后支持
     * 
     */
    public static void disableHardwareAcce(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                // 判断当前view 是否开启了硬加速
                Method mtdIsEnable = View.class
                        .getMethod("isHardwareAccelerated");
                Boolean bEnable = (Boolean) mtdIsEnable.invoke(v);
                // A view that is not accelerated is left as is; only an accelerated one is moved
                // to a software layer.
                if (bEnable) {
                    Method mtd = View.class.getMethod("setLayerType", int.class,
                            Paint.class);
                    
                    mtd.invoke(v, LAYER_TYPE_SOFTWARE, null);
                }
                
            } catch (Exception e) {
                
            }
        }
        
    }
    
    /**
     * android v3 版本禁用硬加速
     */
    public static void disableHardwareAcceV3(View v) {
        // Runs only on API 11 through 13; on every other level the call does nothing.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            try {
                // 判断当前view 是否开启了硬加速
                Method mtdIsEnable = View.class
                        .getMethod("isHardwareAccelerated");
                Boolean bEnable = (Boolean) mtdIsEnable.invoke(v);
                if (bEnable) {
                    Method mtd = View.class.getMethod("setLayerType", int.class,
                            Paint.class);
                    
                    mtd.invoke(v, LAYER_TYPE_SOFTWARE, null);
                }
                
            } catch (Exception e) {
                
            }
        }
        
    }
    
    /**
     * 启用 window 范围硬加速
     */
    public static void enableWindowHardwareAcce(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                
                // Passing the flag as both value and mask sets just that bit and leaves the
                // window's other flags alone.
                activity.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 判断view 是否启用硬加速
     * 
     */
    public static boolean isEnableHardwareAcce(View v) {
        
        // Stays false below API 11, or if the reflective lookup or call throws.
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                
                Method mtdIsEnable = View.class
                        .getMethod("isHardwareAccelerated");
                Boolean bEnable = (Boolean) mtdIsEnable.invoke(v);
                result = bEnable;
            } catch (Exception e) {
                
            }
            
        }
        return result;
        
    }
    
    /**
     * 在 API 15 上通过反射直接关闭窗口的硬件加速
     */
    public static void disableHardwareAcceForActivity(Activity act) {
        // Acts only on exactly API 15, and only when the window manager's runtime class matches
        // that inner class name. It then forces the private mHardwareAccelerated field to false.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            try {
                WindowManager winMan = act.getWindow().getWindowManager();
                if (winMan.getClass().getName()
                        .equals("android.view.Window$LocalWindowManager")) {
                    Field fd = Class.forName(
                            "android.view.Window$LocalWindowManager")
                            .getDeclaredField("mHardwareAccelerated");
                    fd.setAccessible(true);
                    fd.setBoolean(winMan, false);
                }
            } catch (Exception e) {
            }
        }
    }
    
}
