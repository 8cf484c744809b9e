package com.drarivik.backupmaster.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drarivik.backupmaster.engine.BackupItem;
import com.drarivik.backupmaster.engine.EngineManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Test screen: the Handler EngineManager posts to; it answers the install hand-off and a removal's
 * result at once.
 */
final class Screen extends Handler {
    final List<Message> messages = new ArrayList<Message>();

    Screen() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        messages.add(Message.obtain(msg));
        if (msg.what == EngineManager.MSG_INSTALL_APP) {
            ((Semaphore) msg.obj).release();
        }
        // a removal waits for its result to be shown
        if (msg.what == 2006 && ((BackupItem) msg.obj).semaphore != null) {
            ((BackupItem) msg.obj).semaphore.release();
        }
    }

    /** Runs the main looper until the engine's worker has sent what (with arg1, or any when -1). */
    Message await(int what, int arg1) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : messages) {
                if (m.what == what && (arg1 == -1 || m.arg1 == arg1)) {
                    return m;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no message " + what);
    }

    /** The objects of the messages with code what. */
    List<Object> objects(int what) {
        List<Object> objects = new ArrayList<Object>();
        for (Message m : messages) {
            if (m.what == what) {
                objects.add(m.obj);
            }
        }
        return objects;
    }
}
