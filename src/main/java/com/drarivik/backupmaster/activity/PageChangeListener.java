/*
 * Keeps MainPagerController's selection state in step with the pager: on each selection it turns
 * the position into a page id through pageOrder, moves the focus image from the previous page id's
 * dot to the new one, and starts the new page's animation.
 */
package com.drarivik.backupmaster.activity;

import android.support.v4.view.ViewPager;

import com.drarivik.backupmaster.R;

public final class PageChangeListener implements ViewPager.OnPageChangeListener
{
	final MainPagerController owner;
	
	public PageChangeListener(MainPagerController pageCtrl)
	{
		this.owner = pageCtrl;
	}

	/** 不处理 */
	@Override
	public final void onPageScrollStateChanged(int state)
	{
	}

	/** 不处理 */
	@Override
	public final void onPageScrolled(int page, float offsetFrac, int offsetPx)
	{
	}

	@Override
	public final void onPageSelected(int pagePos)
	{
		// Read before the overwrite so that the old dot can be reset.
		int lastPage = owner.currentPage;
		// 记录当前页Id
		owner.currentPage = owner.pageOrder.get(pagePos);
	    // 换小点
	    owner.dots[owner.currentPage].setImageResource(R.drawable.tab_focus);
	    owner.dots[lastPage].setImageResource(R.drawable.tab_login_bg);
	    owner.onPageShown(owner.currentPage);
	}
}
