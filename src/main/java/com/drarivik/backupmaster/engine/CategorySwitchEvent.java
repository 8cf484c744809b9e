/*
 * Names the category a run moves to; EngineManager posts it as 2003.
 */
package com.drarivik.backupmaster.engine;

public final class CategorySwitchEvent {
	public int category;
}
