/*
 * Opens the chat app whose package it names, both when first created and each time it restarts,
 * and finishes itself when that app is not installed.
 */
package com.drarivik.backupmaster.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.drarivik.backupmaster.utils.DeviceUtils;

public class ComposeSmsActivity extends Activity {

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Relaunching on restart means coming back to this screen, which has no layout of its own,
        // opens the app again.
        launchGoogleTalk(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        launchGoogleTalk(this);
    }
    
    private static void launchGoogleTalk(Context context) {
        // The screen closes when the app is not installed.
        if(DeviceUtils.isGoogleTalkInstalled(context)) {
            DeviceUtils.launchApp("com.google.android.talk");
        } else {
            ((Activity) context).finish();
        }
    }
}
