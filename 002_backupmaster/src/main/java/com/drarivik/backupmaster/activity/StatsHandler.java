package com.drarivik.backupmaster.activity;

import android.os.Handler;
import android.os.Message;

import com.drarivik.backupmaster.engine.ProgressMessage;

/**
 * Passes engine progress for storage pages on to the controller.
 */
final class StatsHandler extends Handler
{
	final MainPagerController owner;
	
	private StatsHandler(MainPagerController pageCtrl)
	{
		this.owner = pageCtrl;
	}

	StatsHandler(MainPagerController pageCtrl, byte unused)
	{
		this(pageCtrl);
	}
	
	@Override
	public final void handleMessage(Message msg)
	{
        switch (msg.what)
        {
        // A message whose obj is null is ignored.
        case 3004:
        {
        	final ProgressMessage messageData = (ProgressMessage) msg.obj;
        	if (messageData != null)
        		owner.setPageStats(messageData.stage, messageData.newCount, messageData.localCount);
        	break;
        }
        default:
        	break;
        }
	}
}
