package com.melmeza.im.callback;

public interface AddFriendCB extends ErrorCB{
	public void onSuccess(int friendID, int groupId, int status, String status_desc);
}
