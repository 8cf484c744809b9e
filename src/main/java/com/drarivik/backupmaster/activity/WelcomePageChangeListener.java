/*
 * Keeps the welcome dots in step with the pager: on each page selection it records the new page in
 * the activity, marks its dot selected and resets the previous dot.
 */
package com.drarivik.backupmaster.activity;

import android.support.v4.view.ViewPager;

import com.drarivik.backupmaster.R;

public final class WelcomePageChangeListener implements ViewPager.OnPageChangeListener {
  final WelcomeActivity activity;

  public WelcomePageChangeListener(WelcomeActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onPageSelected(int position) {
    // The old index is saved before currentPage is overwritten; both indexes must lie within dots,
    // 0 to 2.
    int before = activity.currentPage;
    activity.currentPage = position;
    activity.dots[activity.currentPage].setImageResource(R.drawable.dot_welcome_selected);
    activity.dots[before].setImageResource(R.drawable.dot_welcome_normal);
  }

  @Override
  public final void onPageScrollStateChanged(int state) {
  }

  @Override
  public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }
}
