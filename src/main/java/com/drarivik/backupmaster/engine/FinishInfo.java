/*
 * End-of-run data EngineManager posts as 2002, including whether it was cancelled.
 */
package com.drarivik.backupmaster.engine;

import java.util.Properties;

public final class FinishInfo {
	public String folder;
	public Properties settings;
	public boolean canceled;
}
