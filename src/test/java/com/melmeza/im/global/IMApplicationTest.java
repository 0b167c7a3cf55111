/*
 * Checks that the application Robolectric creates from the manifest is IMApplication and that it
 * is returned by getInstance. It also checks that the application has started MsgService and that
 * it reports a network connection.
 */
package com.melmeza.im.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.melmeza.im.service.MsgService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IMApplicationTest {

    @Test
    public void hostCreatesApplicationWhichStartsMsgService() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof IMApplication);
        assertSame(app, IMApplication.getInstance());
        // Takes the first service the application asked to start and checks that it names
        // MsgService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MsgService.class.getName(), started.getComponent().getClassName());
        assertTrue(IMApplication.getInstance().isNetConn());
    }
}
