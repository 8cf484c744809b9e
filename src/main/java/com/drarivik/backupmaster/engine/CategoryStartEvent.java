/*
 * Posted to the screen as message 1003 when a category's scan begins.
 */
package com.drarivik.backupmaster.engine;

public final class CategoryStartEvent {
	public int category;
	public String title;
	public int itemCount;
}
