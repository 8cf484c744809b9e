/*
 * Builds WelcomeActivity under Robolectric and walks one sequence: the pager has three pages, the
 * dots follow the current page, the agreement box toggles the backup switch, and skip opens
 * MainActivity and finishes.
 */
package com.drarivik.backupmaster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.preference.BackupManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void pagesDotsAgreementAndSkip() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(3, activity.pager.getAdapter().getCount());
        // Drawables are compared by ConstantState identity, because each getDrawable call may
        // return a new Drawable while loads of the same resource share one constant state.
        Drawable.ConstantState selected = activity.getResources().getDrawable(R.drawable.dot_welcome_selected).getConstantState();

        activity.dots[2].performClick();
        assertEquals(2, activity.pager.getCurrentItem());
        assertSame(selected, activity.dots[2].getDrawable().getConstantState());
        // Moving the pager directly, not through a dot, checks that the highlight also follows
        // page changes made elsewhere.
        activity.pager.setCurrentItem(1);
        assertSame(selected, activity.dots[1].getDrawable().getConstantState());
        // Only the current page's dot may use the selected drawable, so the dot selected before
        // and the untouched first dot must differ from it.
        assertTrue(selected != activity.dots[2].getDrawable().getConstantState());
        assertTrue(selected != activity.dots[0].getDrawable().getConstantState());

        // The test reads the switch first instead of assuming a default, so it holds whichever way
        // the switch starts; one click must flip it.
        boolean before = BackupManager.getInstance(activity).isSwitchOn();
        activity.agreeCheckBox.performClick();
        assertEquals(!before, BackupManager.getInstance(activity).isSwitchOn());

        activity.findViewById(R.id.button_welcome_skip).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Skip must both start MainActivity and close the welcome screen.
        assertTrue(activity.isFinishing());
    }
}
