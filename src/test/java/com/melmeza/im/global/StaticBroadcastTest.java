/*
 * Checks the two paths that log in again with the stored credentials. One is a CONNECTIVITY_ACTION
 * broadcast after the network comes back; the other is the scheduled alarm firing. In both, the
 * heartbeat fails and a new LOGIN_SUCCESS_ACTION broadcast follows.
 */
package com.melmeza.im.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.melmeza.im.ServerTest;
import com.melmeza.im.chat.IMManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.List;

public class StaticBroadcastTest extends ServerTest {

    @Test
    public void lostConnectionClearsNetConnAndRegainedOneLogsInAgainWhenHeartbeatFails() {
        List<Intent> loggedIn = localBroadcasts(IMManager.LOGIN_SUCCESS_ACTION);
        storedLoginWithoutSession();
        ConnectivityManager cm = (ConnectivityManager) ct.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(cm);
        // The connected NetworkInfo is kept so that it can be restored later.
        NetworkInfo connected = cm.getActiveNetworkInfo();

        network.setActiveNetworkInfo(null);
        ct.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Running the main looper delivers the broadcast before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(IMApplication.getInstance().isNetConn());

        network.setActiveNetworkInfo(connected);
        ct.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The login is awaited rather than checked at once, so it may complete after the broadcast
        // has been handled.
        await("login with the stored credentials", () -> loggedIn.size() == 1);
        assertTrue(IMApplication.getInstance().isNetConn());
    }

    @Test
    public void scheduledAlarmSendsHeartbeatAndLogsInAgainWhenItFails() throws Exception {
        List<Intent> loggedIn = localBroadcasts(IMManager.LOGIN_SUCCESS_ACTION);
        assertEquals("ok", login(10002, "222222"));
        await("login broadcast", () -> loggedIn.size() == 1);
        IMManager.getInstance().t_udp_ctg_packetHead = null; // the session is lost
        AlarmManager alarms = (AlarmManager) ct.getSystemService(Context.ALARM_SERVICE);
        // Fires the PendingIntent of the scheduled alarm directly. The second LOGIN_SUCCESS_ACTION
        // shows that the failed heartbeat led to a new login.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        await("login again", () -> loggedIn.size() == 2);
    }
}
