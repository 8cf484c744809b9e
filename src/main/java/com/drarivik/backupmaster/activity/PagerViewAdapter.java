/*
 * Serves the controller's page views to the ViewPager: the count is the size of the shared
 * pageViews map, and position i shows the view of page id pageOrder.get(i). Returning
 * POSITION_NONE for every item makes each notifyDataSetChanged rebuild all items, and each rebuild
 * refreshes its page through updatePage without starting the animation. No pager state is saved or
 * restored.
 */
package com.drarivik.backupmaster.activity;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

/**
 * ViewPager会把相邻的page全部创建，所以最多会同时存在4个View
 */
public final class PagerViewAdapter extends PagerAdapter
{
	final MainPagerController owner;
	/** 一旦put到里面，就保证一定会显示 */
	public Map<Integer, View> pageViews = null;

	public PagerViewAdapter(MainPagerController pageCtrl, Map<Integer, View> views)
	{
		this.owner = pageCtrl;
		pageViews = views;
	}
	
    @Override
    public final int getItemPosition(Object object)
    {
    	/**
    	 * POSITION_UNCHANGED表示原界面不变；POSITION_NONE表示已改变需要重新绘图了。
    	 */
        return POSITION_NONE;
    }
    
	@Override
	public final void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);
	}

	@Override
	public final void finishUpdate(ViewGroup container)
	{
		super.finishUpdate(container);
	}

	@Override
	public final int getCount()
	{
		return pageViews.size();
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position)
	{
		// HACK to find pageID by sequence number
		View v = null;
		// Positions 4 and above return null; with page ids limited to 0 to 3, pageOrder has at
		// most four entries.
		if (position < 4)
		{
			final int order = owner.pageOrder.get(position);
			/** v 是一个引用，这里最终已经添加到View列表中 */
			v = pageViews.get(order);
			container.addView(v, 0);
			owner.updatePage(order, false);
		}
		return v;
	}
	
	@Override
	public final boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}
	
	@Override
	public final void restoreState(Parcelable state, ClassLoader loader)
	{
	}
	
	@Override
	public final Parcelable saveState()
	{
		return null;
	}
	
	@Override
	public final void startUpdate(ViewGroup container)
	{
		super.startUpdate(container);
	}
}
