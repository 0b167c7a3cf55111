/*
 * Queries user info through IMManager after logging in. It checks a single known user, a single
 * unknown user and a list of ids. The server answers a single query with 11007 (id and nickname)
 * or 11008 (error 61). It answers a list query with one group for each known id, in request order.
 */
package com.melmeza.im.chat;

import static org.junit.Assert.assertEquals;

import com.melmeza.im.ServerTest;
import com.melmeza.im.callback.QueryUserInfoCB;
import com.melmeza.im.callback.QueryUserInfoListCB;
import com.melmeza.im.data.bean.IMContact;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QueryTest extends ServerTest {

    @Test
    public void queryUserAnswersKnownAndFailsUnknown() {
        assertEquals("ok", login(10001, "111111"));
        List<String> result = new ArrayList<>();
        // One callback serves both queries. Each answer appends one string, so its position in
        // result shows which query it came from.
        QueryUserInfoCB cb = new QueryUserInfoCB() {
            @Override
            public void onSuccess(int userId, String nickName) {
                result.add(userId + ":" + nickName);
            }

            @Override
            public void onFailed(int sessionId, int userId, int errorCode, String errorInfo) {
                result.add("failed:" + userId + ":" + errorCode + ":" + errorInfo);
            }

            @Override
            public void onError(int errorCode, String errorInfo) {
                result.add("error:" + errorCode);
            }
        };
        IMManager.getInstance().queryUserInfo(10002, 1, cb);
        await("known user", () -> result.size() == 1);
        // The nickname comes from the server's user data for 10002.
        assertEquals("10002:李四", result.get(0));
        IMManager.getInstance().queryUserInfo(99999, 1, cb);
        await("unknown user", () -> result.size() == 2);
        // The server's 11008 reply carries only the request id, the user id and the code 61, so
        // the error text here is supplied on the client side.
        assertEquals("failed:99999:61:对方号码不存在", result.get(1));
    }

    @Test
    public void queryUsersAnswersTheKnownOnes() {
        assertEquals("ok", login(10001, "111111"));
        List<IMContact> contacts = new ArrayList<>();
        // The server skips ids it does not know. Of the three ids, 99999 is dropped and two
        // contacts come back, in the order asked.
        IMManager.getInstance().queryUserInfoList(Arrays.asList(10002, 10005, 99999), new QueryUserInfoListCB() {
            @Override
            public void onSuccess(List<IMContact> contactList) {
                contacts.addAll(contactList);
            }

            @Override
            public void onError(int errorCode, String errorInfo) {
            }
        });
        // The test waits until anything arrives, then expects the whole list in a single onSuccess
        // call.
        await("user list", () -> !contacts.isEmpty());
        assertEquals(2, contacts.size());
        assertEquals("李四", contacts.get(0).getNickName());
        assertEquals(10005, contacts.get(1).getUserId());
        assertEquals("王五", contacts.get(1).getNickName());
    }
}
