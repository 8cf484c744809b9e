/*
 * Checks how ConnectionChangedReceiver classes the active network from a connectivity broadcast,
 * and that it sets its static APP_NETTYPE and buffer_size and tells registered listeners. Each
 * test sets the active network on the shadow ConnectivityManager, broadcasts CONNECTIVITY_ACTION
 * and idles the main looper before asserting. setUp resets those static fields and registers a
 * recording listener, and tearDown removes it, because static state outlives a test.
 */
package com.drarivik.common.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectionChangedReceiverTest {

    private Application app;
    /**
     * Every state the listener is told, in order.
     */
    private final List<Integer> told = new ArrayList<Integer>();
    private final ConnectionChangedReceiver.NetworkListener listener = new ConnectionChangedReceiver.NetworkListener() {
        @Override
        public void NetworkChangeNotify(int state) {
            told.add(state);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Starting from NONE with a 1024 buffer makes the first Wi-Fi or mobile broadcast count as
        // a change.
        ConnectionChangedReceiver.APP_NETTYPE = ConnectionChangedReceiver.NETWORK_TYPE_NONE;
        ConnectionChangedReceiver.buffer_size = 1024;
        ConnectionChangedReceiver.registerNetworkListener(listener);
    }

    @After
    public void tearDown() {
        ConnectionChangedReceiver.unregisterNetworkListener(listener);
    }

    private void broadcast(NetworkInfo active) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast, so the receiver has run before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wifiThenNoneSetsClassAndBufferAndTellsOncePerChange() {
        broadcast(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(ConnectionChangedReceiver.NETWORK_TYPE_WIFI, ConnectionChangedReceiver.APP_NETTYPE);
        assertEquals(100 * 1024, ConnectionChangedReceiver.buffer_size);

        // Two broadcasts with no active network check that the second one tells no listener.
        broadcast(null);
        broadcast(null);
        assertEquals(ConnectionChangedReceiver.NETWORK_TYPE_NONE, ConnectionChangedReceiver.APP_NETTYPE);
        // NONE keeps the Wi-Fi buffer size; the repeated NONE is no change.
        assertEquals(100 * 1024, ConnectionChangedReceiver.buffer_size);
        assertEquals(2, told.size());
        assertEquals(ConnectionChangedReceiver.NETWORK_TYPE_WIFI, (int) told.get(0));
        assertEquals(ConnectionChangedReceiver.NETWORK_TYPE_NONE, (int) told.get(1));
    }

    @Test
    public void mobileSubtypeChoosesTwoGOrThreeG() {
        broadcast(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_EDGE,
                true, NetworkInfo.State.CONNECTED));
        // EDGE is classed 2G, with a buffer of 5 * 1024 bytes.
        assertEquals(ConnectionChangedReceiver.NETWORK_TYPE_2G, ConnectionChangedReceiver.APP_NETTYPE);
        assertEquals(5 * 1024, ConnectionChangedReceiver.buffer_size);

        broadcast(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_LTE,
                true, NetworkInfo.State.CONNECTED));
        // LTE is classed 3G here, with a buffer of 30 * 1024 bytes.
        assertEquals(ConnectionChangedReceiver.NETWORK_TYPE_3G, ConnectionChangedReceiver.APP_NETTYPE);
        assertEquals(30 * 1024, ConnectionChangedReceiver.buffer_size);
    }
}
