package com.drarivik.backupmaster.activity;

import android.view.View;

/**
 * position is the dot's page id from init; setCurrentItem takes that id's index in pageOrder.
 */
public final class TabClickListener implements View.OnClickListener
{
	final MainPagerController owner;
	private int position = 0;

	public TabClickListener(MainPagerController pageCtrl, int pagePos)
	{
		this.owner = pageCtrl;
		position = pagePos;
	}

	@Override
	public final void onClick(View view)
	{
		owner.pager.setCurrentItem(owner.pageOrder.indexOf(position));
	}
}
