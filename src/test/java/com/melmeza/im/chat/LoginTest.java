/*
 * Logs in through the ServerTest helpers and checks what follows. A correct login stores the
 * credentials in IMSp, sends one local LOGIN_SUCCESS_ACTION broadcast and schedules an alarm. A
 * wrong password and an unknown user each give a failure code, and neither stores a user.
 */
package com.melmeza.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.melmeza.im.ServerTest;
import com.melmeza.im.global.IMSp;

import org.junit.Test;

import java.util.List;

public class LoginTest extends ServerTest {

    @Test
    public void loginStoresCredentialsStartsAlarmAndBroadcasts() {
        // The list is registered before login so that a broadcast sent during login is counted.
        List<Intent> success = localBroadcasts(IMManager.LOGIN_SUCCESS_ACTION);
        assertEquals("ok", login(10002, "222222"));
        IMSp sp = new IMSp(ct);
        assertEquals(10002, sp.getUserId());
        assertEquals("222222", sp.getPassword());
        assertEquals(1, success.size());
        AlarmManager am = (AlarmManager) ct.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test
    public void wrongPasswordFailsOverTcpAndUnknownUserOverUdp() {
        List<Intent> failed = localBroadcasts(IMManager.LOGIN_FAILED_ACTION);
        // The server answers 141 on the TCP gateway login when the password does not match. It
        // answers 140 to the UDP login request (11000) when the id is not among its users.
        assertEquals("failed:141", login(10002, "wrong"));
        // Unlike the success broadcast, the failure broadcast is awaited, so the test allows it to
        // arrive after login has returned.
        await("login failed broadcast", () -> failed.size() == 1);
        assertEquals(141, failed.get(0).getShortExtra("resultCode", (short) 0));
        assertEquals("failed:140", login(99999, "x"));
        // A failed login leaves no user id stored, so the id reads 0.
        assertEquals(0, new IMSp(ct).getUserId());
    }
}
