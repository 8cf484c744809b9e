/*
 * Moves the welcome pager to the page index fixed at construction when its dot is tapped; the
 * pager then reports the selection to WelcomePageChangeListener, which updates the dots.
 */
package com.drarivik.backupmaster.activity;

import android.view.View;

public final class WelcomePageClickListener implements View.OnClickListener {
  final WelcomeActivity activity;
  private int position = 0;

  public WelcomePageClickListener(WelcomeActivity activity, int position) {
    this.activity = activity;
    this.position = position;
  }

  @Override
  public final void onClick(View target) {
    activity.pager.setCurrentItem(position);
  }

}
