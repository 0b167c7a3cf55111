/*
 * Inserts text messages through MessageDao and checks the queries on them. IMManager gives the
 * last message of each conversation of a user, newest first. getMessages pages through one
 * conversation, oldest first.
 */
package com.melmeza.im.data.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.melmeza.im.chat.IMManager;
import com.melmeza.im.data.bean.IMMessage;
import com.melmeza.im.data.bean.TextMessageBody;
import com.melmeza.im.data.db.dao.MessageDao;
import com.melmeza.im.data.enumtype.MsgType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageDaoTest {

    /**
     * Stores one outgoing text whose content is "m" plus its number, so each row can be recognised
     * by its message number.
     */
    private static void insert(Context ct, int userId, int dstUserId, long number) {
        IMMessage msg = IMMessage.createSendMessage(MsgType.TEXT);
        TextMessageBody body = new TextMessageBody();
        body.setContent("m" + number);
        msg.setMsgBody(body);
        msg.setUserId(userId);
        msg.setDstUserId(dstUserId);
        msg.setMsgNumber(number);
        new MessageDao(ct).insertOneMessage(msg);
    }

    private static List<Long> numbers(List<IMMessage> messages) {
        List<Long> numbers = new ArrayList<>();
        for (IMMessage m : messages) {
            numbers.add(m.getMsgNumber());
        }
        return numbers;
    }

    @Test
    public void conversationsGiveTheirLastMessageAndPageInOrder() {
        Context ct = RuntimeEnvironment.getApplication();
        insert(ct, 10001, 10002, 1);
        insert(ct, 10001, 10003, 2);
        insert(ct, 10001, 10002, 3);
        insert(ct, 10002, 10001, 4);
        // Rows 1, 2 and 3 belong to user 10001, so 10002's last message is 3 and 10003's is 2. Row
        // 4 belongs to user 10002 and is left out, and 3 comes before 2.
        List<IMMessage> last = IMManager.getInstance().getDifConversationLastMessage(10001);
        assertEquals(List.of(3L, 2L), numbers(last));
        MessageDao dao = new MessageDao(ct);
        // Updating the message just read back changes exactly one row.
        assertEquals(1, dao.updateOneMessage(last.get(0)));
        // Conversation 10001–10002 holds 1 and 3, oldest first; row 4 is stored under user 10002
        // and does not appear. With the third and fourth arguments as 1 and 1, only 3 comes back.
        assertEquals(List.of(1L, 3L), numbers(dao.getMessages(10001, 10002, 0, 10)));
        assertEquals(List.of(3L), numbers(dao.getMessages(10001, 10002, 1, 1)));
    }
}
