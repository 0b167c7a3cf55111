/*
 * Covers the friend flows against the local server. The first test adds a friend who is online as
 * a Peer. The second has a Peer send a friend request over its TCP task port and agrees to it. The
 * third adds the same friend group twice. Each test logs in through IMManager, waits on callbacks
 * or broadcasts with await, and reads the Peer's UDP socket for what the server forwards.
 */
package com.melmeza.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melmeza.im.Peer;
import com.melmeza.im.ServerTest;
import com.melmeza.im.callback.AddFriendCB;
import com.melmeza.im.callback.AddFriendGroupCB;
import com.melmeza.im.callback.AgreeAddFriendCB;
import com.melmeza.im.data.bean.IMContact;
import com.melmeza.im.data.bean.IMInvite;
import com.melmeza.im.data.db.dao.ContactDao;
import com.melmeza.im.data.db.dao.InviteDao;
import com.melmeza.im.data.login.AddFriendTcpRequest;
import com.melmeza.im.data.message.AddFriendRequest;
import com.melmeza.im.data.message.AddFriendSuccessResponse;
import com.melmeza.im.global.IMSp;

import org.junit.Test;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class FriendTest extends ServerTest {

    @Test
    public void addFriendIsAcknowledgedAndReachesTheOnlineTarget() throws Exception {
        assertEquals("ok", login(10001, "111111"));
        // The peer logs in before addFriend, so the target is online when the server forwards the
        // request.
        try (Peer bob = new Peer(server.getUdpPort(), 10006, "666666")) {
            List<String> result = new ArrayList<>();
            IMManager.getInstance().addFriend(10006, 1, "我是张三", (short) 1, (short) 1, new AddFriendCB() {
                @Override
                public void onSuccess(int friendID, int addrListType, int resultCode, String resultStr) {
                    result.add(friendID + ":" + resultCode + ":" + resultStr);
                }

                @Override
                public void onError(int errorCode, String errorInfo) {
                    result.add("error:" + errorCode);
                }
            });
            await("add friend reply", () -> !result.isEmpty());
            // The reply carries resultCode 1 and the server's pending text before the target has
            // answered.
            assertEquals("10006:1:等待对方验证", result.get(0));
            AddFriendRequest request = new AddFriendRequest();
            // The request reaches the peer as UDP packet type 13022, carrying the sender id and
            // the validate text.
            request.parse(bob.receive(13022));
            assertEquals(10001, request.getSrcUserId());
            assertEquals("我是张三", request.getValidateInfo());
        }
    }

    @Test
    public void friendRequestIsStoredThenAgreed() throws Exception {
        List<Intent> invited = broadcasts(IMManager.RECEIVE_INVITE_ACTION);
        List<Intent> added = broadcasts(IMManager.RECEIVE_ADD_FRIEND_SUCCESS_ACTION);
        assertEquals("ok", login(10001, "111111"));
        IMSp sp = new IMSp(ct);
        // agreeAddFriend below uses this group id, so it must be stored before the invite is
        // answered.
        await("own group", () -> sp.getGroupId() == 1);
        try (Peer bob = new Peer(server.getUdpPort(), 10006, "666666")) {
            AddFriendTcpRequest request = new AddFriendTcpRequest();
            request.setSession(bob.tcpHead);
            request.setGroupId(10001); // tag 2, the user to add, as ContactTcpClient fills it
            request.setFriendId(0);
            request.setRemark("我是Bob");
            request.setStatus((short) 1);
            request.setFlag((short) 1);
            // The request goes over a separate socket to the peer's task port, not over the
            // gateway socket.
            try (Socket task = new Socket("127.0.0.1", bob.taskPort)) {
                task.getOutputStream().write(request.encode());
                // The await runs inside the try, so the task socket stays open until the broadcast
                // arrives.
                await("invite broadcast", () -> invited.size() == 1);
            }
            InviteDao inviteDao = new InviteDao(ct);
            List<IMInvite> invites = inviteDao.getInvites(10001, 0, 10);
            assertEquals(1, invites.size());
            assertEquals(0, inviteDao.getInvites(10001, 1, 10).size());
            IMInvite invite = invites.get(0);
            assertEquals(IMInvite.Status.RECEIVE_WAITING, invite.getStatus());
            assertEquals(10006, invite.getSrcUserId());
            assertEquals("我是Bob", invite.getUserValidateInfo());

            // The invite's group is the one the new contact is filed under on agreement, which is
            // why the agreed contact carries group 1.
            invite.setGroupId(sp.getGroupId());
            List<IMContact> agreed = new ArrayList<>();
            IMManager.getInstance().agreeAddFriend(invite, new AgreeAddFriendCB() {
                @Override
                public void onSuccess(IMContact contact) {
                    agreed.add(contact);
                }

                @Override
                public void onFailed(IMContact contact) {
                }

                @Override
                public void onError(int errorCode, String errorInfo) {
                }
            });
            await("agreed", () -> agreed.size() == 1);
            assertEquals(10006, agreed.get(0).getUserId());
            assertEquals("Bob", agreed.get(0).getNickName());
            assertEquals(1, agreed.get(0).getGroupId());
            assertEquals("B", agreed.get(0).getHeader());
            assertTrue(new ContactDao(ct).isContactsExist(10006));
            // Agreeing updates the stored invite as well as adding the contact.
            assertEquals(IMInvite.Status.AGREED, inviteDao.getOneInvite(10001, 10006).getStatus());
            await("added broadcast", () -> added.size() == 1);
            AddFriendSuccessResponse requesterSide = new AddFriendSuccessResponse();
            // The requester learns of the agreement through packet type 13024, naming user 10001
            // and its nickname.
            requesterSide.parse(bob.receive(13024));
            assertEquals(10001, requesterSide.getUserId());
            assertEquals("张三", requesterSide.getNickName());
        }
    }

    @Test
    public void groupNameIsAddedOnceThenRefused() {
        assertEquals("ok", login(10003, "333333"));
        List<String> result = new ArrayList<>();
        // One callback instance serves both calls; result.size tells which reply has come in.
        AddFriendGroupCB cb = new AddFriendGroupCB() {
            @Override
            public void onReceiveSuccess(int groupId, String groupName, int optStatus) {
                result.add("ok:" + groupId + ":" + groupName);
            }

            @Override
            public void onReceiveFailed(String groupName, int optStatus, int errorCode, String errorInfo) {
                result.add("failed:" + groupName + ":" + errorCode);
            }

            @Override
            public void onError(int errorCode, String errorInfo) {
                result.add("error:" + errorCode);
            }
        };
        IMManager.getInstance().addFriendGroup("家人", (short) 1, cb);
        await("first add", () -> result.size() == 1);
        assertEquals("ok:4:家人", result.get(0));
        IMManager.getInstance().addFriendGroup("家人", (short) 1, cb);
        await("second add", () -> result.size() == 2);
        // The second add of the same name is refused with error code 24.
        assertEquals("failed:家人:24", result.get(1));
    }
}
