/*
 * Shared Serializable error hook that every callback interface in this package extends.
 */
package com.melmeza.im.callback;

import java.io.Serializable;

public interface ErrorCB extends Serializable{
	public void onError(int errorCode, String errorInfo);
}
