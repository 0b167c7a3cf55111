/*
 * Wraps a private SharedPreferences file that holds the logged-in user's id, password and group
 * id. Each setter writes one key with a synchronous commit and returns whether the write
 * succeeded. When nothing has been stored, the getters return 0 for the user id, null for the
 * password and -1 for the group id.
 */
package com.melmeza.im.global;

import android.content.Context;
import android.content.SharedPreferences;

public class IMSp {
	
	private SharedPreferences sp;

	private String SP_NAME = "hxp_imsp";
    /** 登陆用户的userid */
	private String USER_ID = "userId";
    /** 登陆用户的userPw */
	private String PASSWORD = "password";
	/** 登陆用户所在群 的 groupId*/
	private String GROUP_ID = "groupId";

	public IMSp(Context context){
		sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * 设置登陆用户的userId
	 * @param userId
	 */
	public boolean setUserId(int userId){
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(USER_ID, userId);
		return editor.commit();
	}
	
	/**
	 * 得到登陆用户的userID
	 * @return
	 */
	public int getUserId(){
		// The default 0 is what StaticBroadcast checks to decide that no user is saved.
		return sp.getInt(USER_ID, 0);
	}
	
	/**
	 * 设置登陆用户的password
	 * @param password
	 */
	public boolean setPassword(String password){
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(PASSWORD, password);
		return editor.commit();
	}
	
	/**
	 * 得到登陆用户的password
	 * @return
	 */
	public String getPassword(){
		return sp.getString(PASSWORD, null);
	}
	
	/**
	 * 设置登陆用户所在群 的 groupId
	 * @param groupId
	 */
	public boolean setGroupId(int groupId){
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(GROUP_ID, groupId);
		return editor.commit();
	}
	
	/**
	 * 得到登陆用户所在群 的 groupId
	 * @return
	 */
	public int getGroupId(){
		return sp.getInt(GROUP_ID, -1);
	}
}
