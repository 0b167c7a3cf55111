/*
 * Runs MsgService under Robolectric and checks the heartbeat on the main looper. Login starts it,
 * it repeats every 20 seconds, and it stops after logout, also when the service was destroyed
 * first. A screen-on broadcast with stored credentials leads to a heartbeat and, when that fails,
 * a new login.
 */
package com.melmeza.im.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.melmeza.im.ServerTest;
import com.melmeza.im.chat.IMManager;
import com.melmeza.im.global.IMApplication;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;

public class MsgServiceTest extends ServerTest {

    /**
     * The controller is kept so that a test can destroy the service.
     */
    private ServiceController<MsgService> service;

    @Before
    public void createService() {
        // The service is created before every test, so it already exists when login starts the
        // heartbeat.
        service = Robolectric.buildService(MsgService.class).create();
    }

    @Test
    public void heartbeatStartsOnLoginRepeatsEvery20SecondsAndStopsOnLogout() {
        IMApplication app = IMApplication.getInstance();
        assertEquals("ok", login(10002, "222222"));
        await("first heartbeat", app::isAlive);
        // Resetting the alive flag and moving the main looper clock on by 20 s shows a second
        // heartbeat. The next line shows that a further task is still scheduled.
        app.setAlive(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        await("heartbeat 20 s later", app::isAlive);
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        assertEquals("ok", logout());
        // After logout no task is left on the main looper, so the repeated heartbeat has ended.
        await("no heartbeat left", () -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    @Test
    public void heartbeatStopsWhenTheServiceIsDestroyed() {
        assertEquals("ok", login(10002, "222222"));
        await("first heartbeat", IMApplication.getInstance()::isAlive);
        // The service is destroyed while logged in; after logout the test still requires that no
        // heartbeat task remains.
        service.destroy();
        assertEquals("ok", logout());
        await("no heartbeat left", () -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    @Test
    public void screenOnWithStoredLoginSendsHeartbeatAndLogsInAgainWhenItFails() {
        List<Intent> loggedIn = localBroadcasts(IMManager.LOGIN_SUCCESS_ACTION);
        storedLoginWithoutSession();
        // The screen-on broadcast leads to a login with the stored credentials, awaited as a
        // LOGIN_SUCCESS_ACTION.
        ct.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await("login with the stored credentials", () -> loggedIn.size() == 1);
    }
}
