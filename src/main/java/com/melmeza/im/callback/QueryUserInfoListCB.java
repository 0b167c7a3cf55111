/*
 * Delivers the contacts returned by a batch user-info query.
 */
package com.melmeza.im.callback;

import com.melmeza.im.data.bean.IMContact;

import java.util.List;

public interface QueryUserInfoListCB extends ErrorCB{
	public void onSuccess(List<IMContact> contactList);
}
