package com.melmeza.im.callback;

public interface AddFriendGroupCB extends ErrorCB{
	public void onReceiveSuccess(int groupId, String groupName, int optStatus);
	public void onReceiveFailed(String groupName, int optStatus, int errorCode, String errorInfo);
}
