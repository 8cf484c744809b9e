/*
 * Base activity that adds itself to the application's activity list in onCreate and removes itself
 * in onDestroy, so the list tracks the activities that are alive. It also gives subclasses a
 * shared Handler bound to the thread that creates the activity.
 */
package com.drarivik.backupmaster.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.drarivik.backupmaster.BackupMasterApplication;

public class BaseFragmentActivity extends FragmentActivity {
   
    boolean active = true;
    /**
     * Built with no explicit looper, so it uses the looper of the thread that constructs the
     * activity.
     */
    protected Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            isTestMode();
            
            super.handleMessage(msg);
        }
    };
    
    protected static boolean isTestMode() {
        return false;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BackupMasterApplication.getInstance().addActivity(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BackupMasterApplication.getInstance().removeActivity(this);
    }

}
