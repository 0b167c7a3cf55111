/*
 * Runs one IM session under Robolectric and prints what happens. It logs in through IMManager,
 * optionally sends one text, and keeps pumping until a failure or the deadline, then logs out. The
 * test thread gives control away only inside pump(). Each pump sleeps 50 ms and then runs the main
 * looper for the same 50 ms, so broadcasts and other posted work run there. The field done is the
 * only state shared between the callbacks and the two wait loops.
 */
package com.melmeza.im.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.melmeza.im.callback.IMCallback;
import com.melmeza.im.callback.MessageCB;
import com.melmeza.im.chat.IMManager;
import com.melmeza.im.data.bean.IMContact;
import com.melmeza.im.data.bean.IMMessage;
import com.melmeza.im.data.bean.TextMessageBody;
import com.melmeza.im.data.db.dao.ContactDao;
import com.melmeza.im.data.db.dao.MessageDao;
import com.melmeza.im.data.enumtype.MsgType;
import com.melmeza.im.service.MsgService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app run in its host: Robolectric creates IMApplication from the manifest, this class does
 * the rest of the host's part (it creates MsgService, which initIM started, and runs the main
 * looper in step with the clock) and acts as an app through IMManager. Settings: im.user,
 * im.password, im.peer and im.text (optional: a text to send), im.seconds (how long to receive).
 */
@RunWith(RobolectricTestRunner.class)
public class ImExample {
    /**
     * Set by the login-failure, login-error and logout callbacks; the pump loops below stop once
     * it is true.
     */
    private boolean done;

    @Test
    public void run() {
        final Context ct = RuntimeEnvironment.getApplication();
        Robolectric.buildService(MsgService.class).create();
        // Integer.getInteger returns null when the property is missing, and unboxing that null
        // into an int throws NullPointerException, so im.user is required; peer stays an Integer
        // so that leaving im.peer unset simply skips the send.
        final int user = Integer.getInteger("im.user");
        final Integer peer = Integer.getInteger("im.peer");
        // Deadline in wall-clock milliseconds; with im.seconds unset it is now plus 1000 * 60 =
        // 60000 ms.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("im.seconds", 60);

        // Friend-list broadcasts are listened for through LocalBroadcastManager and messages
        // through the context below; a broadcast reaches only receivers registered with the same
        // mechanism it is sent through.
        LocalBroadcastManager.getInstance(ct).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (IMContact c : new ContactDao(ct).getContactList()) {
                    System.out.println("contact " + c.getUserId() + " " + c.getNickName() + " [" + c.getHeader() + "]");
                }
            }
        }, new IntentFilter(IMManager.LOAD_FRIENDS_OK_ACTION));
        ct.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The message travels as a Serializable extra keyed by IMMessage's simple class
                // name.
                IMMessage msg = (IMMessage) intent.getSerializableExtra(IMMessage.class.getSimpleName());
                System.out.println("message from " + msg.getDstUserId() + ": " + msg.getMsgBody().getContent());
            }
        }, new IntentFilter(IMManager.RECEIVE_MESSAGE_ACTION));

        IMManager.getInstance().loginIM(user, System.getProperty("im.password"), new IMCallback() {
            @Override
            public void onSuccess() {
                System.out.println("logged in as " + user);
                if (peer != null) {
                    // Sending waits for a successful login; with im.text unset and user 7 the text
                    // is "hello from 7".
                    send(ct, user, peer, System.getProperty("im.text", "hello from " + user));
                }
            }

            @Override
            public void onFailed(int errorCode, String errorInfo) {
                System.out.println("login failed: " + errorCode + " " + errorInfo);
                // Setting done ends the wait and also skips the logout block below.
                done = true;
            }

            @Override
            public void onError(int errorCode, String errorInfo) {
                System.out.println("login error: " + errorCode + " " + errorInfo);
                done = true;
            }
        });
        // A successful login never sets done, so after login the loop keeps receiving until the
        // deadline.
        while (!done && System.currentTimeMillis() < end) {
            pump();
        }
        if (!done) {
            IMManager.getInstance().logout(new IMCallback() {
                @Override
                public void onSuccess() {
                    System.out.println("logged out");
                    done = true;
                }

                @Override
                public void onError(int errorCode, String errorInfo) {
                    System.out.println("logout error: " + errorCode + " " + errorInfo);
                    done = true;
                }
            });
            // No deadline here: the test waits for as long as neither logout callback runs.
            while (!done) {
                pump();
            }
        }
    }

    /** Stores the text as an app does, then sends it. */
    private void send(Context ct, int user, final int peer, String text) {
        IMMessage msg = IMMessage.createSendMessage(MsgType.TEXT);
        TextMessageBody body = new TextMessageBody();
        body.setContent(text);
        msg.setMsgBody(body);
        msg.setUserId(user);
        msg.setDstUserId(peer);
        // Keeps only the low 32 bits of the clock, so the number stays in 0..4294967295; a clock
        // of 0x100000005 gives 5.
        msg.setMsgNumber(System.currentTimeMillis() & 0xFFFFFFFFL);
        // The row id returned by the insert becomes the message id before sendMessage sees the
        // message.
        msg.setId(new MessageDao(ct).insertOneMessage(msg));
        IMManager.getInstance().sendMessage(msg, new MessageCB() {
            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onResult(int resultCode, String resultStr, long msgNumber, int dstUserId) {
                System.out.println("message to " + peer + ": " + resultCode + " " + resultStr);
            }

            @Override
            public void onError(int errorCode, String errorInfo) {
                System.out.println("message to " + peer + " failed: " + errorCode + " " + errorInfo);
            }
        });
    }

    /** Lets 50 ms pass, on the clock and on the main looper, so delayed heartbeats come due. */
    private static void pump() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Runs, on this thread, every main-looper task whose time falls within the next 50 ms,
        // delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
