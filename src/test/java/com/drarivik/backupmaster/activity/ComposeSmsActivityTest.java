/*
 * Checks how ComposeSmsActivity behaves depending on whether one specific launcher component can
 * be resolved. When the component is absent, the activity finishes at once and starts nothing.
 * Once the component is registered with a MAIN/LAUNCHER filter, the activity stays open and starts
 * exactly that component. setUp initialises the AppConfig singleton with the fresh test
 * application before any activity is built.
 */
package com.drarivik.backupmaster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.drarivik.backupmaster.utils.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComposeSmsActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AppConfig is a singleton, so init runs before every test with that test's own
        // Robolectric application.
        AppConfig.getInstance().init(app);
    }

    @Test
    public void closesWithoutGoogleTalk() {
        ComposeSmsActivity activity = Robolectric.buildActivity(ComposeSmsActivity.class).create().get();
        assertTrue(activity.isFinishing());
        // getNextStartedActivity returns null when no intent was started, which proves the
        // activity launched nothing before finishing.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void opensGoogleTalkWhenInstalled() {
        ComponentName talk = new ComponentName("com.google.android.talk", "com.google.android.talk.Main");
        // Two steps make the component resolvable as a launcher entry in the shadow package
        // manager: the component is added first, then a MAIN action filter with the LAUNCHER
        // category is attached to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(talk);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(talk, filter);

        ComposeSmsActivity activity = Robolectric.buildActivity(ComposeSmsActivity.class).create().get();
        assertFalse(activity.isFinishing());
        // The started intent must name this exact component, not just its package.
        assertEquals(talk, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
