/*
 * Reports one user's nickname, or a failure tied to the session and user ids.
 */
package com.melmeza.im.callback;

public interface QueryUserInfoCB extends ErrorCB{
	public void onSuccess(int userId, String nickName);
	public void onFailed(int sessionId, int userId, int errorCode, String errorInfo);
}
