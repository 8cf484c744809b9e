/*
 * One statistics step; EngineManager posts it as 3002 with step as arg1.
 */
package com.drarivik.backupmaster.engine;

public final class StepInfo {
	public int step;
}
