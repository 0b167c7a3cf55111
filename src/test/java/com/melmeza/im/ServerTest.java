/*
 * Base for tests that drive IMManager against a server started on loopback. Each test gets a
 * freshly started server and the application context. Helpers turn IMManager's asynchronous
 * callbacks and broadcasts into lists, and await pumps the Robolectric main looper until those
 * lists fill. After each test, teardown waits for a friend-list load to finish before stopping the
 * server.
 */
package com.melmeza.im;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.melmeza.im.callback.IMCallback;
import com.melmeza.im.chat.IMManager;
import com.melmeza.im.global.IMSp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import imserver.ImServer;

/**
 * Starts the stand-in server on loopback for each test and points IMManager's server setting at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected ImServer server;
    protected Context ct;

    @Before
    public void startServer() throws Exception {
        // The server reads its users from stubs/users.txt, relative to the directory the tests run
        // in.
        server = ImServer.start(new File("stubs/users.txt"), 0, 0, 0);
        System.setProperty("im.server.ip", "127.0.0.1");
        System.setProperty("im.server.port", String.valueOf(server.getUdpPort()));
        ct = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() throws Exception {
        // ChatTcpClient keeps one socket for login and friend list: a friend list still loading
        // would read the next test's login reply.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("loadFriendList")) {
                // join waits at most 5 s per thread, so a stuck load delays teardown instead of
                // hanging it.
                t.join(5000);
            }
        }
        server.stop();
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    public static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // The check comes before idling, so a condition that is already true returns without
            // running the looper, and a timeout fails the test with the name of what was awaited.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Runs the tasks queued on the main looper, where posted callbacks and broadcasts are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets network threads make progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A callback that adds what it is told: "ok", "failed:code" or "error:code". */
    protected static IMCallback record(List<String> result) {
        return new IMCallback() {
            @Override
            public void onSuccess() {
                result.add("ok");
            }

            @Override
            public void onFailed(int errorCode, String errorInfo) {
                result.add("failed:" + errorCode);
            }

            @Override
            public void onError(int errorCode, String errorInfo) {
                result.add("error:" + errorCode);
            }
        };
    }

    /** Logs in through IMManager and returns what the callback was told. */
    protected String login(int userId, String password) {
        List<String> result = new ArrayList<>();
        IMManager.getInstance().loginIM(userId, password, record(result));
        await("login of " + userId, () -> !result.isEmpty());
        // Only the first callback is returned; any later ones still land in the list.
        return result.get(0);
    }

    protected String logout() {
        List<String> result = new ArrayList<>();
        IMManager.getInstance().logout(record(result));
        await("logout", () -> !result.isEmpty());
        return result.get(0);
    }

    protected String keepActive() {
        List<String> result = new ArrayList<>();
        IMManager.getInstance().sendKeepActive(record(result));
        await("heartbeat", () -> !result.isEmpty());
        return result.get(0);
    }

    /** Credentials stored by an earlier login whose session is gone, so a heartbeat fails. */
    protected void storedLoginWithoutSession() {
        IMSp sp = new IMSp(ct);
        sp.setUserId(10002);
        sp.setPassword("222222");
        // Clearing the packet head drops the session while the stored credentials stay, which is
        // the state the heartbeat failure path sees.
        IMManager.getInstance().t_udp_ctg_packetHead = null;
    }

    /** Collects the local broadcasts of an action. */
    protected List<Intent> localBroadcasts(String action) {
        return collect(action, true);
    }

    /** Collects the context broadcasts of an action. */
    protected List<Intent> broadcasts(String action) {
        return collect(action, false);
    }

    /**
     * Receivers are never unregistered, so each list keeps growing for the rest of the test;
     * callers check its size or last element inside await.
     */
    private List<Intent> collect(String action, boolean local) {
        List<Intent> intents = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        };
        if (local) {
            LocalBroadcastManager.getInstance(ct).registerReceiver(receiver, new IntentFilter(action));
        } else {
            ct.registerReceiver(receiver, new IntentFilter(action));
        }
        return intents;
    }
}
