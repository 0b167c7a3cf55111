/*
 * Checks what a login stores about groups and contacts, using the users in stubs/users.txt: one
 * user with four friends in group 1, and one with no group and no friends.
 */
package com.melmeza.im.chat;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.melmeza.im.ServerTest;
import com.melmeza.im.data.bean.IMContact;
import com.melmeza.im.data.db.dao.ContactDao;
import com.melmeza.im.global.IMSp;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsTest extends ServerTest {

    @Test
    public void loginLoadsGroupsAndFriendsWithNicknamesAndHeaders() {
        // Registered before login so the broadcast cannot be missed.
        List<Intent> loaded = localBroadcasts(IMManager.LOAD_FRIENDS_OK_ACTION);
        assertEquals("ok", login(10001, "111111"));
        await("contacts loaded", () -> loaded.size() == 1);
        assertEquals(1, new IMSp(ct).getGroupId());
        Map<Integer, IMContact> contacts = new HashMap<>();
        for (IMContact c : new ContactDao(ct).getContactList()) {
            contacts.put(c.getUserId(), c);
        }
        assertEquals(4, contacts.size());
        assertEquals("李四", contacts.get(10002).getNickName());
        assertEquals("L", contacts.get(10002).getHeader());
        assertEquals("同事", contacts.get(10002).getUserDesc());
        assertEquals(1, contacts.get(10002).getGroupId());
        assertEquals("A", contacts.get(10003).getHeader());
        assertEquals("#", contacts.get(10004).getHeader());
        assertEquals("#", contacts.get(10007).getHeader());
    }

    @Test
    public void userWithoutGroupGetsTheDefaultGroup() {
        assertEquals("ok", login(10005, "555555"));
        IMSp sp = new IMSp(ct);
        // -1 is the group id before one is stored; waiting for it to change avoids reading the
        // setting before the background load writes it.
        await("default group stored", () -> sp.getGroupId() != -1);
        assertEquals(4, sp.getGroupId());
        // User 10005 has no friends, so the contact table stays empty.
        assertEquals(0, new ContactDao(ct).getContactList().size());
    }
}
