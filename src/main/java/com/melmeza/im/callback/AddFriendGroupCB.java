/*
 * Reports whether creating a friend group succeeded, with its new id, or failed with an error.
 */
package com.melmeza.im.callback;

public interface AddFriendGroupCB extends ErrorCB{
	public void onReceiveSuccess(int groupId, String groupName, int addrListType);
	public void onReceiveFailed(String groupName, int addrListType, int errorCode, String errorInfo);
}
