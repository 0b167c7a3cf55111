package com.melmeza.im.callback;

public interface MessageCB extends ErrorCB{
	public void onResult(int toUserId, String messageId, long timeStamp, int successSent);
	public void onProgress(int toUserId, String messageId);
}
