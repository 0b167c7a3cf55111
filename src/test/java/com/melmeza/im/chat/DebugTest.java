/*
 * Turns on debug logging for a full login, contact load and heartbeat, and checks through
 * Robolectric's ShadowLog that the ChatTcpClient and ContactLoader tags both logged.
 */
package com.melmeza.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.melmeza.im.ServerTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class DebugTest extends ServerTest {

    /**
     * IMManager is a singleton, so debug mode would carry into later tests without this reset.
     */
    @After
    public void debugOff() {
        IMManager.getInstance().setIsDebug(false);
    }

    @Test
    public void debugLoggingRunsAlongLoginContactsAndHeartbeat() {
        IMManager.getInstance().setIsDebug(true);
        List<Intent> loaded = localBroadcasts(IMManager.LOAD_FRIENDS_OK_ACTION);
        assertEquals("ok", login(10001, "111111"));
        await("contacts loaded", () -> loaded.size() == 1);
        assertEquals("ok", keepActive());
        assertFalse(ShadowLog.getLogsForTag("ChatTcpClient").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("ContactLoader").isEmpty());
    }
}
