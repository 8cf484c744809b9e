/*
 * Shows the feedback activity's fragment list as pager pages. Count, items and titles are read
 * from the activity's list on each call, and each title comes from the fragment's title resource.
 */
package com.drarivik.backupmaster.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.drarivik.backupmaster.c.TitleHolder;

public final class FeedBackPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * The list is read through this reference each time rather than kept here, so edits to the
     * activity's list take effect once the adapter is notified.
     */
    final FeedBackActivity activity;

    public FeedBackPagerAdapter(FeedBackActivity feedBackActivity, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.activity = feedBackActivity;
    }

    public final Fragment getItem(int position) {
        return this.activity.fragments.get(position);
    }

    public final int getCount() {
        return this.activity.fragments.size();
    }

    public final CharSequence getPageTitle(int position) {
        // Every fragment in the list must implement TitleHolder, or this cast fails.
        return this.activity.getString(((TitleHolder) this.activity.fragments.get(position)).getTitleResId());
    }

    public final int getItemPosition(Object object) {
        // Every page is recreated on notifyDataSetChanged.
        return POSITION_NONE;
    }
}
