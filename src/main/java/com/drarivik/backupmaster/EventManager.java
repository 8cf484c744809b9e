package com.drarivik.backupmaster;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Holds the listeners for the app's process-wide events.
 */
public final class EventManager {

	/**
	 * Told when the app stopped responding, with the ANR text and its key.
	 */
	public interface OnAnrListener {
		void onAnr(String anrInfo, long anrKey);
	}

	private static EventManager instance;

	private final List<OnAnrListener> anrListeners = new ArrayList<OnAnrListener>();

	public static synchronized EventManager getInstance() {
		if (instance == null) {
			instance = new EventManager();
		}
		return instance;
	}

	public void addListener(OnAnrListener listener) {
		synchronized (anrListeners) {
			anrListeners.add(listener);
			if (anrListeners.size() == 1) {
				Thread watcher = new Thread(new Runnable() {
					@Override
					public void run() {
						watchMainThread();
					}
				}, "AnrWatcher");
				watcher.setDaemon(true);
				watcher.start();
			}
		}
	}

	/**
	 * Every half second, posts a tick to the main looper when the last one has left the queue (it
	 * ran, or the queue was emptied). A tick still queued 5 s after it was posted is a freeze: each
	 * listener is told once, with the main thread's stack (a frame a line) and its unsigned CRC32.
	 */
	private void watchMainThread() {
		Handler handler = new Handler(Looper.getMainLooper());
		int waited = 0;
		while (true) {
			if (!handler.hasMessages(0)) {
				handler.sendEmptyMessage(0);
				waited = 0;
			} else if (++waited == 10) {
				StringBuilder sb = new StringBuilder();
				for (StackTraceElement element : Looper.getMainLooper().getThread().getStackTrace()) {
					sb.append(element).append('\n');
				}
				CRC32 crc32 = new CRC32();
				crc32.update(sb.toString().getBytes());
				synchronized (anrListeners) {
					for (OnAnrListener listener : anrListeners) {
						listener.onAnr(sb.toString(), crc32.getValue());
					}
				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
