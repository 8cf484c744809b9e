/*
 * Sorts strings in descending lexicographic order by swapping the operands, so "b" comes before
 * "a".
 */
package com.drarivik.backupmaster;

import java.util.Comparator;

final class ReverseStringComparator implements Comparator {

	ReverseStringComparator(CrashHandler crashhandler) {
		super();
		this.crashHandler = crashhandler;
	}

	@Override
	public int compare(Object p1, Object p2) {

		String s1 = (String)p1;
		String s2 = (String)p2;

		return s2.compareTo(s1);
	}
	final CrashHandler crashHandler;

}
