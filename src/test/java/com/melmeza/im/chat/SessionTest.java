/*
 * Checks the session after login. A heartbeat succeeds while IMManager holds the UDP packet head
 * and fails once that head is cleared. Logout clears the stored credentials, cancels the alarm and
 * broadcasts LOGOUT_SUCCESS_ACTION.
 */
package com.melmeza.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.melmeza.im.ServerTest;
import com.melmeza.im.global.IMSp;

import org.junit.Test;

import java.util.List;

public class SessionTest extends ServerTest {

    @Test
    public void heartbeatSucceedsInASessionAndFailsWithout() {
        assertEquals("ok", login(10002, "222222"));
        assertEquals("ok", keepActive());
        // Clearing the UDP head drops the session on the client side. The next keepActive then
        // reports error -2.
        IMManager.getInstance().t_udp_ctg_packetHead = null;
        assertEquals("error:-2", keepActive());
    }

    @Test
    public void logoutClearsCredentialsStopsAlarmAndBroadcasts() {
        assertEquals("ok", login(10002, "222222"));
        // This listens only for logout, so registering it after login does not count the login
        // broadcast.
        List<Intent> loggedOut = localBroadcasts(IMManager.LOGOUT_SUCCESS_ACTION);
        assertEquals("ok", logout());
        IMSp sp = new IMSp(ct);
        assertEquals(0, sp.getUserId());
        assertNull(sp.getPassword());
        // After logout the group id reads -1, whereas the user id reads 0.
        assertEquals(-1, sp.getGroupId());
        assertNull(shadowOf((AlarmManager) ct.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        // The logout broadcast is awaited, so it may arrive after logout has returned.
        await("logout broadcast", () -> loggedOut.size() == 1);
    }
}
