/*
 * Holds three fixed integer arrays as public static constants; final fixes only the references, so
 * array elements can still be changed.
 */
package com.drarivik.backupmaster;

public final class ResIds {
	public static final int[] pairIds = { 2130771983, 2130771984 };

	public static final int[] pagerSlidingTabStrip = { 2130771971, 2130771972, 2130771973, 2130771974,
			2130771975, 2130771976, 2130771977, 2130771978, 2130771979,
			2130771980, 2130771981, 2130771982 };

	public static final int[] levelIds = { 2130771968, 2130771969, 2130771970 };
}
