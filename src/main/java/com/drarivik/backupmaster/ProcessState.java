/*
 * Records which kind of process is running, judged by the process name, and lets code demand the
 * service process. detectProcess checks the core service name before the crash tag, so a name
 * containing both counts as the service process. requireServiceProcess throws a RuntimeException
 * unless detectProcess or setServiceProcess has set the service flag.
 */
package com.drarivik.backupmaster;

public final class ProcessState {
	public static String crashFeedbackTag = "crash.feedback";
	public static String coreServiceName = "com.drarivik.KBackupCoreService";
	private static boolean serviceFlag = false;
	private static boolean otherFlag = false;
	private static Thread processThread = null;
	private static boolean crashFlag = false;
	
	public static void detectProcess(String processName) {
		processThread = Thread.currentThread();
		if (processName.contains(coreServiceName)) {
			serviceFlag = true;
		} else if(processName.contains(crashFeedbackTag))
		{
			crashFlag = true;
		}else {
			otherFlag = true;
		}
	}
	
	public static void setServiceProcess() {
		otherFlag = false;
		serviceFlag = true;
		crashFlag = false;
	}
	
	public static void requireServiceProcess() {
		if (!serviceFlag) {
			throw new RuntimeException(
					"Must run in Service Process");
		}
	}
	
	public static boolean isServiceProcess() {
		return serviceFlag;
	}
	
}
