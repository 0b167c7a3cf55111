/*
 * Signals a completed logout; IMManager then clears the stored login.
 */
package com.melmeza.im.callback;

public interface LogoutCB extends ErrorCB{
	public void onSuccess();
}
