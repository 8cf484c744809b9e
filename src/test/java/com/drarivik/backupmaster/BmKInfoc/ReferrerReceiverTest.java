/*
 * Checks that an install-referrer broadcast is parsed into key/value pairs saved in the
 * "kinfoc_referral" preferences, together with a "date" timestamp. Each test passes a referrer
 * string to sendReferrer and asserts on the stored preferences, not on the receiver itself.
 */
package com.drarivik.backupmaster.BmKInfoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {

    /**
     * Broadcasts are delivered on the main looper, so idle() must run before the preferences are
     * read; without it they would still be empty.
     */
    private SharedPreferences sendReferrer(String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        intent.putExtra("referrer", referrer);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return app.getSharedPreferences("kinfoc_referral", Context.MODE_PRIVATE);
    }

    @Test
    public void storesBothPairsAndDate() {
        // The referrer arrives URL-encoded: %3D is '=' and %26 is '&', so it decodes to
        // utm_source=play&utm_medium=banner, which is two pairs.
        SharedPreferences prefs = sendReferrer("utm_source%3Dplay%26utm_medium%3Dbanner");
        assertEquals("play", prefs.getString("utm_source", null));
        assertEquals("banner", prefs.getString("utm_medium", null));
        assertTrue(prefs.getLong("date", 0) > 0);
        assertFalse(prefs.contains("error"));
    }

    @Test
    public void pairWithoutValueKeepsTheOtherPairs() {
        // "utm_medium" has no '=' and "utm_term=" has an empty value. A bad pair is skipped and
        // does not fail the whole referrer, so utm_source is still stored and no "error" entry
        // appears.
        SharedPreferences prefs = sendReferrer("utm_source=play&utm_medium&utm_term=");
        assertEquals("play", prefs.getString("utm_source", null));
        assertFalse(prefs.contains("utm_medium"));
        assertFalse(prefs.contains("error"));
    }
}
