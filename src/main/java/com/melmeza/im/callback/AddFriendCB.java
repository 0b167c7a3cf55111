/*
 * Reports an add-friend request's result code and text for the target user.
 */
package com.melmeza.im.callback;

public interface AddFriendCB extends ErrorCB{
	public void onSuccess(int dstUserId, int addrListType, int resultCode, String resultStr);
}
