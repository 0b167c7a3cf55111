/*
 * Reports a sent message's result code and number, plus progress while sending.
 */
package com.melmeza.im.callback;

public interface MessageCB extends ErrorCB{
	public void onResult(int resultCode, String resultStr, long msgNumber, int dstUserId);
	public void onProgress(int progress, String status);
}
