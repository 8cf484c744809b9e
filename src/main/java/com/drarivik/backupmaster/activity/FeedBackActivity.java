/*
 * Sets up a feedback screen: onCreate wires the toolbar title and back arrow to onClick, puts one
 * FeedbackFragment into the fragments list, and connects a pager adapter to the pager and the
 * pager to the tab strip. The only exit is onClick, which closes the screen for either toolbar
 * control after hiding the soft keyboard when it can. No state is shared beyond the views and the
 * fragment list set up in onCreate.
 */
package com.drarivik.backupmaster.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.fragment.FeedbackFragment;
import com.drarivik.backupmaster.ui.widget.PagerSlidingTabStrip;

import java.util.ArrayList;

/**
 * Feedback screen with a tab strip over a pager that holds a single feedback page.
 */
public class FeedBackActivity extends BaseFragmentActivity implements View.OnClickListener{
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    /**
     * Filled once in onCreate with the single feedback page, before the pager adapter is created.
     * The adapter is given this activity, not the list itself.
     */
    ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private FeedbackFragment feedbackFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        
        final View toolbar = findViewById(R.id.toolbar_activity_backup);
        // The toolbar title doubles as a back control: it is made clickable and routed to the same
        // onClick case as the arrow.
        final TextView buttonText = (TextView) toolbar.findViewById(R.id.toolbar_button_title);
        buttonText.setText(R.string.menu_feedback_detail);
        buttonText.setClickable(true);
        buttonText.setOnClickListener(this);
        ImageButton back = (ImageButton) toolbar.findViewById(R.id.toolbar_arrow_back);
        back.setOnClickListener(this);
        feedbackFragment = FeedbackFragment.newInstance();
        // Added ahead of the adapter and pager setup below, so the list already holds its page
        // when they are wired.
        fragments.add(feedbackFragment);
        
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.feed_back_tabs);
        viewPager = (ViewPager) findViewById(R.id.feed_back_pager);
        FeedBackPagerAdapter adapter = new FeedBackPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // The strip is linked only after the pager has its adapter.
        tabStrip.setViewPager(viewPager);
        tabStrip.setShouldExpand();
        tabStrip.hideUnderline();
        
        // All three callbacks are empty, so page selection and scrolling trigger nothing on this
        // screen.
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
            
            }
        });
    }
    
    @Override
    protected void onPause() {
        // Nothing is saved or released on pause.
        super.onPause();
        
    }
    
    /**
     * A plain explicit intent with no extras or flags.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, FeedBackActivity.class);
        return intent;
    }

    @Override
    public void onClick(View v) {
        // Only the two toolbar ids are handled. Any other view that reports a click here falls
        // through and does nothing.
        switch(v.getId()){
        case R.id.toolbar_arrow_back:
        case R.id.toolbar_button_title:
            // Hides the soft keyboard before leaving, but only when the input method is active and
            // the focused view still has a window.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            boolean ret= imm.isActive();
            if(ret){
                View localView = getCurrentFocus();
                if(localView!=null)
                {
                    IBinder windowToken=localView.getWindowToken();
                    if(windowToken!=null) {
                        // A keyboard that was forced open stays up.
                        imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
             }                
            }
            // Runs for both toolbar ids whether or not the keyboard was hidden, so leaving never
            // depends on the input method state.
            finish();
        }
   }

}
