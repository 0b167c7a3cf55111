/*
 * Drives chat messages through IMManager against the server and checks three things: the result
 * code of each send, the status MessageDao keeps for the row, and what a second client (Peer)
 * receives. The send helper stores the message before sending it, so that storedStatus can later
 * find the row by its number. The server answers 100 when the receiver has a session, 103 when it
 * keeps the message for an offline user, and 101 for empty text.
 */
package com.melmeza.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melmeza.im.Peer;
import com.melmeza.im.ServerTest;
import com.melmeza.im.callback.MessageCB;
import com.melmeza.im.data.bean.IMMessage;
import com.melmeza.im.data.bean.MessageBody;
import com.melmeza.im.data.bean.TextMessageBody;
import com.melmeza.im.data.bean.VoiceMessageBody;
import com.melmeza.im.data.db.dao.MessageDao;
import com.melmeza.im.data.enumtype.MsgDirect;
import com.melmeza.im.data.enumtype.MsgStatus;
import com.melmeza.im.data.enumtype.MsgType;
import com.melmeza.im.data.message.ReceivedTextMessage;
import com.melmeza.im.data.message.SendTextMessageRequest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MessageTest extends ServerTest {

    private static TextMessageBody text(String content) {
        TextMessageBody body = new TextMessageBody();
        body.setContent(content);
        return body;
    }

    /** Stores a message from 10001 as the app does, sends it and returns the result code. */
    private int send(int to, MessageBody body, long number) {
        // A voice body makes a VOICE message; every other body is sent as TEXT.
        IMMessage msg = IMMessage.createSendMessage(body instanceof VoiceMessageBody ? MsgType.VOICE : MsgType.TEXT);
        msg.setUserId(10001);
        msg.setDstUserId(to);
        msg.setMsgBody(body);
        msg.setMsgNumber(number);
        // The row id returned by the insert goes onto the message before sending, so the stored
        // row is the one whose status the test reads back.
        msg.setId(new MessageDao(ct).insertOneMessage(msg));
        List<String> progress = new ArrayList<>();
        // A one-element array lets the callbacks write the outcome from inside the anonymous
        // class. The value -1 means no answer yet, so no real code may be -1; the codes seen here
        // are 100, 101 and 103.
        int[] result = {-1};
        IMManager.getInstance().sendMessage(msg, new MessageCB() {
            @Override
            public void onProgress(int progressValue, String status) {
                progress.add(status);
            }

            @Override
            public void onResult(int resultCode, String resultStr, long msgNumber, int dstUserId) {
                result[0] = resultCode;
            }

            @Override
            public void onError(int errorCode, String errorInfo) {
                result[0] = errorCode;
            }
        });
        // Waits for either callback, then requires exactly one progress report for the send.
        await("result of message " + number, () -> result[0] != -1);
        assertEquals(1, progress.size());
        return result[0];
    }

    /**
     * Looks through the first 100 messages of the conversation for the given message number and
     * returns its status. It returns null when no message has that number.
     */
    private MsgStatus storedStatus(int user, int peer, long number) {
        for (IMMessage m : new MessageDao(ct).getMessages(user, peer, 0, 100)) {
            if (m.getMsgNumber() == number) {
                return m.getMsgStatus();
            }
        }
        return null;
    }

    @Test
    public void sendsToOnlinePeerKeepsForOfflineAndEmptyTextFails() throws Exception {
        assertEquals("ok", login(10001, "111111"));
        try (Peer peer = new Peer(server.getUdpPort(), 10002, "222222")) {
            // Peer holds a session for 10002, so the server pushes the text to it as a 13004
            // packet and answers 100.
            assertEquals(100, send(10002, text("你好"), 1));
            assertEquals(MsgStatus.SUCCESS, storedStatus(10001, 10002, 1));
            ReceivedTextMessage received = new ReceivedTextMessage();
            // The pushed 13004 packet must carry the original text and the sender id 10001.
            received.parse(peer.receive(13004));
            assertEquals("你好", received.getMessage());
            assertEquals(10001, received.getFromUserId());

            VoiceMessageBody voice = new VoiceMessageBody();
            voice.setLength(7);
            voice.setServerUrl("http://files/1.amr");
            assertEquals(100, send(10002, voice, 2));
            received.parse(peer.receive(13004));
            // A voice message goes over the wire as text in the form "length{**}url". Here that is
            // 7, the separator, then the URL.
            assertEquals("7{**}http://files/1.amr", received.getMessage());
        }
        // User 10003 never logged in, so the server keeps the message and answers 103. The stored
        // row still ends as SUCCESS.
        assertEquals(103, send(10003, text("在吗"), 3));
        assertEquals(MsgStatus.SUCCESS, storedStatus(10001, 10003, 3));
        // An empty text makes the server answer 101, and the row is marked FAIL.
        assertEquals(101, send(10003, text(""), 4));
        assertEquals(MsgStatus.FAIL, storedStatus(10001, 10003, 4));
    }

    @Test
    public void receivedMessageIsStoredBroadcastAndReceipted() throws Exception {
        // Uses broadcasts rather than localBroadcasts because the test checks that the intent is
        // restricted to the app's package.
        List<Intent> received = broadcasts(IMManager.RECEIVE_MESSAGE_ACTION);
        assertEquals("ok", login(10001, "111111"));
        try (Peer peer = new Peer(server.getUdpPort(), 10002, "222222")) {
            SendTextMessageRequest request = new SendTextMessageRequest();
            // The request carries the peer's UDP head so the server can match it to the peer's
            // session by its validate id.
            request.setSession(peer.udpHead);
            request.setDstUserId(10001);
            request.setMsgNumber(77);
            request.setMessage("晚上好");
            peer.send(request.toBytes());
            await("message broadcast", () -> received.size() == 1);
            assertEquals(ct.getPackageName(), received.get(0).getPackage());
            IMMessage msg = (IMMessage) received.get(0).getSerializableExtra(IMMessage.class.getSimpleName());
            // On the received copy, the destination user id is the other party (10002, the
            // sender), and the direction is RECEIVE.
            assertEquals(10002, msg.getDstUserId());
            assertEquals(MsgDirect.RECEIVE, msg.getMsgDirect());
            assertEquals("晚上好", msg.getMsgBody().getContent());
            List<IMMessage> stored = new MessageDao(ct).getMessages(10001, 10002, 0, 10);
            assertEquals(1, stored.size());
            assertEquals(77, stored.get(0).getMsgNumber());
            // The client must answer with a receipt (12003) carrying message number 77, which the
            // server adds to its receipts list.
            await("receipt", () -> server.receipts.contains(77L));

            // a text with the separator that is not "length{**}url" stays a text, and receiving goes on
            request.setMsgNumber(78);
            request.setMessage("a{**}b");
            peer.send(request.toBytes());
            await("text with the separator", () -> received.size() == 2);
            msg = (IMMessage) received.get(1).getSerializableExtra(IMMessage.class.getSimpleName());
            assertEquals(MsgType.TEXT, msg.getMsgType());
            assertEquals("a{**}b", msg.getMsgBody().getContent());
        }
    }

    @Test
    public void messageKeptForOfflineUserArrivesAfterLogin() {
        List<Intent> received = broadcasts(IMManager.RECEIVE_MESSAGE_ACTION);
        assertEquals("ok", login(10001, "111111"));
        // User 10005 is offline, so the server keeps the text in memory and answers 103.
        assertEquals(103, send(10005, text("明天见"), 5));
        assertEquals("ok", logout());

        // On this login, after sending the friend list, the server pushes every kept message as a
        // 13026 packet with its time. It then drops them from its memory.
        assertEquals("ok", login(10005, "555555"));
        await("offline message broadcast", () -> received.size() == 1);
        List<IMMessage> stored = new MessageDao(ct).getMessages(10005, 10001, 0, 10);
        assertEquals(1, stored.size());
        assertEquals("明天见", stored.get(0).getMsgBody().getContent());
        // The time carried in the 13026 packet becomes a positive message time in the stored row.
        assertTrue(stored.get(0).getMsgTime() > 0);
    }
}
