/*
 * Login outcome: success, a reported failure with code and text, or onError.
 */
package com.melmeza.im.callback;

public interface LoginRequestCB extends ErrorCB{
	public void onSuccess();
	public void onFailed(int errorCode, String errorInfo);
}
