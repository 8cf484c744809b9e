/*
 * Names the category whose run ended; EngineManager posts it as 2004.
 */
package com.drarivik.backupmaster.engine;

public final class ExecuteEndInfo {
	public int category;
}
