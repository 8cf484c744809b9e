/*
 * Serves a fixed list of prebuilt views as ViewPager pages, adding them to and removing them from
 * the container itself.
 */
package com.drarivik.backupmaster.activity;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public final class WelcomePagerAdapter extends PagerAdapter {
	
	public List<View> pages;
	
	final WelcomeActivity activity;

	public WelcomePagerAdapter(WelcomeActivity activity,
			List<View> pages) {
		this.activity = activity;
		this.pages = pages;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged.
		return POSITION_NONE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		super.finishUpdate(container);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = null;
		// Only positions below 3 add a page; others return null.
		if (position < 3) {
			view = pages.get(position);
			container.addView(view, 0);
		}
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are identified by the view object itself.
		return (view == object);
	}

	@Override
	public void restoreState(Parcelable parcelable, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		// Returning null saves no pager state, and restoreState ignores what it receives.
		return null;
	}

	@Override
	public void startUpdate(ViewGroup container) {
		super.startUpdate(container);
	}

}
