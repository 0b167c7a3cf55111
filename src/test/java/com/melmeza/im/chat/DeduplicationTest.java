/*
 * Sends packets to the client's UDP port as if the server pushed them. It then checks, through
 * broadcasts and the database, that a repeated offline message or friend request with the same
 * time gives one broadcast and one stored row. Helpers build uint32, text and time TLV items, and
 * push frames them like a server packet.
 */
package com.melmeza.im.chat;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.melmeza.im.ServerTest;
import com.melmeza.im.data.bean.IMInvite;
import com.melmeza.im.data.bean.IMMessage;
import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.TlvGroup;
import com.melmeza.im.data.codec.TlvItem;
import com.melmeza.im.data.codec.UdpPacketHeader;
import com.melmeza.im.data.db.dao.InviteDao;
import com.melmeza.im.data.db.dao.MessageDao;
import com.melmeza.im.utils.ByteArrays;
import com.melmeza.im.utils.ByteUtils;
import com.melmeza.im.utils.DateUtils;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

/** Offline messages and friend requests repeated with the same time are stored once. */
public class DeduplicationTest extends ServerTest {

    private static TlvItem uint32(int tag, int value) {
        return new TlvItem((short) tag, (short) 3, ByteUtils.intToBytes(value));
    }

    private static TlvItem text(int tag, byte[] value) {
        // Type 7 values carry their own length, so the four-argument TlvItem constructor is used.
        return new TlvItem((short) tag, (short) 7, value.length, value);
    }

    /** 2020-01-02 03:04:05, or :06 when later. */
    private static TlvItem time(int tag, boolean later) {
        // Only the last value byte differs between the two times.
        return text(tag, new byte[]{(byte) 0xE4, 0x07, 1, 2, 3, 4, (byte) (later ? 6 : 5)});
    }

    /** A packet as the server pushes it: packet number and type, 4 free bytes, then one group. */
    private static void push(int type, int groupId, TlvItem... items) throws Exception {
        // 4 plus, per item, a 2-byte tag, 2 more length bytes for type 7, and the value: a uint32,
        // a 2-byte text and a time give 4 + 6 + 6 + 11 = 27.
        int length = 4;
        for (TlvItem item : items) {
            length += 2 + (item.getType() == 7 ? 2 : 0) + item.getValue().length;
        }
        byte[] b = PacketCodec.encodeInfoGroups(new UdpPacketHeader(1, type), (short) 1,
                Arrays.asList(new TlvGroup(groupId, length, Arrays.asList(items))));
        // The codec output has no session, so 4 zero bytes are spliced in after the packet number
        // and type.
        byte[] data = ByteArrays.concat(Arrays.asList(ByteArrays.subBytes(b, 0, 4), new byte[4], ByteArrays.subBytes(b, 4, b.length - 4)));
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), ImUdpClient.localPort));
        }
    }

    private static <T> T last(List<Intent> intents, Class<T> type) {
        // The extra is looked up under the class's simple name, such as IMMessage or IMInvite.
        return type.cast(intents.get(intents.size() - 1).getSerializableExtra(type.getSimpleName()));
    }

    @Test
    public void repeatedOfflineMessageAndFriendRequestAreDropped() throws Exception {
        assertEquals("ok", login(10002, "222222"));
        List<Intent> messages = broadcasts(IMManager.RECEIVE_MESSAGE_ACTION);
        List<Intent> invites = broadcasts(IMManager.RECEIVE_INVITE_ACTION);
        byte[] hello = "hi".getBytes("gb2312");
        // Each new broadcast is awaited before the next packet: the host cannot run two ordered
        // broadcasts sent from another thread at once. A repeat kept would arrive before the later one.
        for (boolean later : new boolean[]{false, false, true}) {
            long sent = DateUtils.parseTime(later ? "2020-01-02 03:04:06" : "2020-01-02 03:04:05");
            push(13026, 1004, uint32(1, 10004), text(7, hello), time(9, later));
            await("message", () -> !messages.isEmpty() && last(messages, IMMessage.class).getMsgTime() == sent);
            // The two earlier requests share sender 10005 and the later one uses 10003, so the
            // await can tell them apart.
            int src = later ? 10003 : 10005;
            push(13022, 1027, uint32(1, src), text(4, hello), uint32(6, 1), time(10, later));
            await("request", () -> !invites.isEmpty() && last(invites, IMInvite.class).getSrcUserId() == src);
        }
        assertEquals(2, messages.size());
        assertEquals(2, invites.size());
        assertEquals(2, new MessageDao(ct).getMessages(10002, 10004, 0, 10).size());
        assertEquals(2, new InviteDao(ct).getInvites(10002, 0, 10).size());
    }
}
