/*
 * Receives engine progress messages on the looper of the thread that constructed it, and forwards
 * message 3004 to MainPagerController.setPageStats; other codes are ignored.
 */
package com.drarivik.backupmaster.activity;

import android.os.Handler;
import android.os.Message;

import com.drarivik.backupmaster.engine.ProgressMessage;

final class StatsHandler extends Handler
{
	final MainPagerController owner;
	
	StatsHandler(MainPagerController pageCtrl)
	{
		this.owner = pageCtrl;
	}
	
	@Override
	public final void handleMessage(Message msg)
	{
        switch (msg.what)
        {
        case 3004:
        {
        	// Example: 1 new item of 3 local gives (100 + 2) / 3 = 34; a zero local count gives 0
        	// instead of dividing by zero.
        	final ProgressMessage messageData = (ProgressMessage) msg.obj;
        	// The page shows the share of the stage's items not backed up, rounded up, and their
        	// count.
        	if (messageData != null)
        		owner.setPageStats(messageData.stage, messageData.localCount > 0
        				? (messageData.newCount * 100 + messageData.localCount - 1) / messageData.localCount : 0,
        				messageData.newCount);
        	break;
        }
        default:
        	break;
        }
	}
}
