/*
 * Reports the outcome of accepting a friend invitation, passing the contact either way.
 */
package com.melmeza.im.callback;

import com.melmeza.im.data.bean.IMContact;

public interface AgreeAddFriendCB extends ErrorCB{
	public void onSuccess(IMContact contact);
	public void onFailed(IMContact contact);
}
