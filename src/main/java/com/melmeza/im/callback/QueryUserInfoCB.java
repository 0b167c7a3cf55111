package com.melmeza.im.callback;

public interface QueryUserInfoCB extends ErrorCB{
	public void onSuccess(int userId, String nickName);
	public void onFailed(int errorCode, int userId, int flag, String errorInfo);
}
