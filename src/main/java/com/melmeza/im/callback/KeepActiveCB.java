/*
 * Signals an acknowledged keep-alive; IMManager adapts it onto an IMCallback.
 */
package com.melmeza.im.callback;

public interface KeepActiveCB extends ErrorCB{
	 public void onSuccess();
}
