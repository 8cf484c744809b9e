/*
 * Runs one named task through RootUtil.runTask on a separate thread, passing its owner, and does
 * nothing when the name is null.
 */
package com.drarivik.backupmaster.core;

public final class BackupTaskThread extends Thread
{
    final RootUtil owner;
    private String taskName = null;

    public BackupTaskThread(RootUtil owner, String taskName)
    {
        super();
        this.owner = owner;
        this.taskName = taskName;
    }

    @Override
    public final void run()
    {
        if (this.taskName != null)
            RootUtil.runTask(this.owner, this.taskName);
    }
}
