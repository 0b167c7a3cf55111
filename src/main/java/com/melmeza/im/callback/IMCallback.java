/*
 * Caller-facing callback where only onError must be implemented; success and failure default to
 * doing nothing.
 */
package com.melmeza.im.callback;

public abstract class IMCallback {
	public void onSuccess(){}
	public void onFailed(int errorCode, String errorInfo){}
	public abstract void onError(int errorCode, String errorInfo);
}
