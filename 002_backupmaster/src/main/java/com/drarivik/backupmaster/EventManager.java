package com.drarivik.backupmaster;

import java.util.ArrayList;
import java.util.List;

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
		}
	}
}
