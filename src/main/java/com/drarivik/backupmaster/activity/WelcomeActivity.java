/*
 * Three-page welcome pager: each page is inflated and its button wired, icon and title images are
 * picked from the current locale string, and the pages go to WelcomePagerAdapter. Three dots show
 * the current page. pager, dots and currentPage are package-visible because
 * WelcomePageChangeListener and WelcomePageClickListener read and write them. Start or skip opens
 * MainActivity and closes this screen, and the agreement checkbox flips the stored auto-backup
 * switch.
 */
package com.drarivik.backupmaster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.language.LocaleUtils;
import com.drarivik.backupmaster.preference.BackupManager;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends GATrackedBaseActivity implements View.OnClickListener {
  ViewPager pager = null;
  private WelcomePagerAdapter pagerAdapter = null;
  private List<View> pages = null;
  /**
   * Indexed by page position, 0 to 2, so its length must equal the page count.
   */
  ImageView[] dots = null;
  private BackupManager settings = null;
  CheckBox agreeCheckBox = null;
  /**
   * Page whose dot is shown as selected; 0 matches the pager's first page at start.
   */
  int currentPage = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_welcome);
    settings = BackupManager.getInstance(this);

    pager = (ViewPager) findViewById(R.id.viewpager_welcome);
    LayoutInflater inflater = getLayoutInflater();

    // The order of adds sets the page order; the third page is added only after its images are
    // set.
    pages = new ArrayList<View>();

    // page 1
    View welcome = inflater.inflate(R.layout.activity_welcome_page, null);
    // Pages one and two use the same button id, so both reach the same case in onClick.
    welcome.findViewById(R.id.button_welcome_start).setOnClickListener(this);

    ImageView iconImage = (ImageView) welcome.findViewById(R.id.image_welcome_first);
    ImageView titleImage = (ImageView) welcome.findViewById(R.id.image_welcome_first_title);
    pages.add(welcome);

    // page 2
    View welcome2 = inflater.inflate(R.layout.activity_welcome_second_page, null);
    welcome2.findViewById(R.id.button_welcome_start).setOnClickListener(this);

    ImageView iconImage2 = (ImageView) welcome2.findViewById(R.id.image_welcome_first);
    // Every page uses the same image ids, so each lookup must be made on that page's own root
    // view, not on the activity.
    ImageView titleImage2 = (ImageView) welcome2.findViewById(R.id.image_welcome_first_title);
    pages.add(welcome2);

    // page 3
    View welcome3 = inflater.inflate(R.layout.activity_welcome_last_page, null);
    welcome3.findViewById(R.id.button_welcome_skip).setOnClickListener(this);

    ImageView iconImage3 = (ImageView) welcome3.findViewById(R.id.image_welcome_first);
    ImageView titleImage3 = (ImageView) welcome3.findViewById(R.id.image_welcome_first_title);

    agreeCheckBox = (CheckBox) welcome3.findViewById(R.id.checkbox_welcome_agreement);
    agreeCheckBox.setOnClickListener(this);
    // The box starts checked. Each click flips the stored switch instead of reading the box's
    // checked state.
    agreeCheckBox.setChecked(true);

    // set translate image
    String current = LocaleUtils.getCurrentLocale();
    // The locale string is compared ignoring case. Any value other than zh_CN or zh_TW, such as
    // en_US, gets the English image set. The first icon is the same in all three branches.
    if ("zh_CN".equalsIgnoreCase(current)) {
      iconImage.setImageResource(R.drawable.icon_welcome_first);
      iconImage2.setImageResource(R.drawable.icon_welcome_second);
      iconImage3.setImageResource(R.drawable.icon_welcome_third);

      titleImage.setImageResource(R.drawable.image_welcome_first_title_zh_cn);
      titleImage2.setImageResource(R.drawable.image_welcome_second_title_zh_cn);
      titleImage3.setImageResource(R.drawable.image_welcome_third_title_zh_cn);
    } else if ("zh_TW".equalsIgnoreCase(current)) {
      iconImage.setImageResource(R.drawable.icon_welcome_first);
      iconImage2.setImageResource(R.drawable.icon_welcome_second_zh_tw);
      iconImage3.setImageResource(R.drawable.icon_welcome_third_zh_tw);

      titleImage.setImageResource(R.drawable.image_welcome_first_title_zh_tw);
      titleImage2.setImageResource(R.drawable.image_welcome_second_title_zh_tw);
      titleImage3.setImageResource(R.drawable.image_welcome_third_title_zh_tw);
    } else {
      iconImage.setImageResource(R.drawable.icon_welcome_first);
      iconImage2.setImageResource(R.drawable.icon_welcome_second_en);
      iconImage3.setImageResource(R.drawable.icon_welcome_third_en);

      titleImage.setImageResource(R.drawable.text_welcome_first_title);
      titleImage2.setImageResource(R.drawable.text_welcome_second_title);
      titleImage3.setImageResource(R.drawable.text_welcome_third_title);
    }

    pages.add(welcome3);

    pagerAdapter = new WelcomePagerAdapter(this, pages);
    pager.setAdapter(pagerAdapter);
    pager.setOnPageChangeListener(new WelcomePageChangeListener(this));

    dots = new ImageView[3];
    dots[0] = (ImageView) findViewById(R.id.dot_welcome_first);
    dots[1] = (ImageView) findViewById(R.id.dot_welcome_second);
    dots[2] = (ImageView) findViewById(R.id.dot_welcome_third);

    // Each dot gets its own listener holding its index, so dot 2 jumps to page 2.
    for (int i = 0; i < 3; ++i) {
      dots[i].setOnClickListener(new WelcomePageClickListener(this, i));
    }
  }

  @Override
  public void onClick(View target) {
    switch (target.getId()) {
      case R.id.button_welcome_start:
      case R.id.button_welcome_skip: {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        break;
      }
      case R.id.checkbox_welcome_agreement: {
        // Reads the value from the cached settings and writes it back through getInstance.
        boolean current = settings.isSwitchOn();
        BackupManager.getInstance(this).setSwitchOn(!current);
        break;
      }
    }
  }
}
