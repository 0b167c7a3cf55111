/*
 * Builds the local contact list after login by streaming the friend list from the chat client into
 * an anonymous listener that holds a list and a userId-keyed map. Each friend gets an index
 * header: "#" for a leading digit or non-letter, otherwise the uppercase pinyin of the first
 * character. When loading ends, one batch user-info query fills in nicknames and recomputes
 * headers, then the list is saved through ContactDao and LOAD_FRIENDS_OK_ACTION is broadcast
 * locally. The first group id is kept in IMSp, and if none is stored when the list is empty, a
 * default group is created on the server.
 */
package com.melmeza.im.chat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.melmeza.im.callback.AddFriendGroupCB;
import com.melmeza.im.callback.LoadFriendListCB;
import com.melmeza.im.callback.QueryUserInfoListCB;
import com.melmeza.im.data.bean.IMContact;
import com.melmeza.im.data.db.dao.ContactDao;
import com.melmeza.im.global.GlobalConfig;
import com.melmeza.im.global.IMSp;
import com.melmeza.im.utils.PinyinUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactLoader {
	private static final String logTag= ContactLoader.class.getSimpleName();
	
	/**
	 * Called by IMManager after a successful login; the context must stay usable for the whole
	 * asynchronous load, since every callback builds ContactDao or IMSp from it.
	 */
	public static void loadContacts(final Context context){
		IMManager.getInstance().loadFriendList(new LoadFriendListCB() {
			// contactList keeps arrival order for saving, while contactMap finds contacts by
			// userId when query results return; both belong to this one load only.
			private List<IMContact> contactList;
			private SparseArray<IMContact> contactMap;
			
			{
				// Instance initializer, because an anonymous class cannot declare a constructor.
				contactList = new ArrayList<IMContact>();
				contactMap = new SparseArray<IMContact>();
			}
			// Only logs: nothing is saved or broadcast, so listeners waiting for
			// LOAD_FRIENDS_OK_ACTION get no signal from this path.
			@Override
			public void onError(int errorCode, String errorInfo) {
				if(GlobalConfig.debug){
					Log.i(logTag, "加载好友列表错误："+errorCode+errorInfo);
				}
			}

			@Override
			public void friendGroups(List<Integer> groupIds, List<String> groupNames) {
				if(GlobalConfig.debug){
					Log.i(logTag, "好友分组："+"groupIds:"+groupIds+" groupNames:"+groupNames);
					Log.i(logTag,"LoadFriendListCB.friendGroups线程："+Thread.currentThread().getName());
				}
				
				// Only the first group id is kept; once stored, its value is no longer -1, so
				// emptyFriend will not create another group.
				if(!groupIds.isEmpty()){
					IMSp sp = new IMSp(context);
					sp.setGroupId(groupIds.get(0));
				}
			}

			@Override
			public void emptyFriend() {
				if(GlobalConfig.debug){
					Log.i(logTag,"好友为空...");
					Log.i(logTag,"LoadFriendListCB.emptyFriend线程："+Thread.currentThread().getName());
				}
				
				// Saves whatever contactList holds at this point, so the stored list follows the
				// server's empty result.
				ContactDao contactDao = new ContactDao(context);
				contactDao.saveContactList(contactList);
				IMSp sp = new IMSp(context);
				// -1 is the value logout writes; friendGroups or a successful addDefaultGroup
				// replace it.
				if(-1==sp.getGroupId()){//如果该用户没有任何分组，则添加默认分组“我的好友”
					addDefaultGroup(context);
				}
			}

			@Override
			public void loadFriendStart() {
				if(GlobalConfig.debug){
					Log.i(logTag,"开始加载好友");
					Log.i(logTag,"LoadFriendListCB.loadFriendStart线程："+Thread.currentThread().getName());
				}
			}

			@Override
			public void loadingFriends(int userId, int groupId, short userStatus,
					String userDesc) {
				if(GlobalConfig.debug){
					Log.i(logTag,"userId："+userId+"groupId:"+groupId+"userStatus:"+userStatus+" userDesc:"+userDesc);
					Log.i(logTag,"LoadFriendListCB.loadingFriends线程："+Thread.currentThread().getName());
				}
				
				IMContact contact = new IMContact();
				contact.setUserId(userId);
				contact.setGroupId(groupId);
				contact.setUserStatus(userStatus);
				contact.setUserDesc(userDesc);
				// Falls back to the decimal user id when the contact has no nickname; that text is
				// never empty, so charAt(0) below always has a character.
				String headerName = String.valueOf(userId); 
				if(!TextUtils.isEmpty(contact.getNickName())){
					headerName = contact.getNickName();
				}
				contact.setHeaderName(headerName);
				
				// Example: userId 10086 with no nickname gives headerName "10086" and header "#".
				if(Character.isDigit(headerName.charAt(0))){
					contact.setHeader("#");
				}else{
					// Uses the pinyin of the first character only; if PinyinUtils returned "zhang"
					// the header would be "ZHANG".
					contact.setHeader(PinyinUtils.toPinyin(headerName.substring(0,1)).toUpperCase());
					// Appending "#" gives charAt(0) a character even when the pinyin is empty;
					// anything not starting with a to z, such as a symbol, falls back to "#".
					char header = (contact.getHeader()+"#").toLowerCase().charAt(0);
					if(header<'a'||header>'z'){
						contact.setHeader("#");
					}
				}
				
				// The map keeps one contact per userId, a repeat replacing the earlier one, while
				// the list appends on every call.
				contactMap.put(userId, contact);
				contactList.add(contact);
			}

			@Override
			public void loadFriendEnd() {
				if(GlobalConfig.debug){
					Log.i(logTag,"结束加载好友...");
					Log.i(logTag,"LoadFriendListCB.loadFriendEnd线程："+Thread.currentThread().getName());
				}
				
				// Gathers every loaded id for one batch query.
				List<Integer> userList = new ArrayList<Integer>();
				for(IMContact imc:contactList){
					userList.add(imc.getUserId());
				}
				// With no friends loaded the method ends here: nothing is saved and no broadcast
				// is sent.
				if(userList.isEmpty()){
					return;
				}
				IMManager.getInstance().queryUserInfoList(userList, new QueryUserInfoListCB() {
					// On query failure the contacts are saved with id-based headers and the
					// broadcast still fires, so listeners go on without nicknames.
					@Override
					public void onError(int errorCode, String errorInfo) {
						if(GlobalConfig.debug){
							Log.i(logTag, "批量查询用户资料错误。");
						}
						
						ContactDao contactDao = new ContactDao(context);
						contactDao.saveContactList(contactList);
						
						IMManager.getInstance().sendLocalBroadcast(IMManager.LOAD_FRIENDS_OK_ACTION, null);
					}
					
					@Override
					public void onSuccess(List<IMContact> ndList) {
						if(GlobalConfig.debug){
							Log.i(logTag, "批量查询用户资料成功");
						}
						// Results for ids not in contactMap are ignored; an empty nickname keeps
						// the id-based header and leaves the contact's nickname unchanged.
						for(IMContact ndContact : ndList){
							int userId = ndContact.getUserId();
							String nickName = ndContact.getNickName();
							
							IMContact contact = contactMap.get(userId);
							if(null != contact){
								String headerName = String.valueOf(userId);
								if(!TextUtils.isEmpty(nickName)){
									headerName = nickName;
									contact.setNickName(nickName);
								}
								contact.setHeaderName(headerName);
								
								// Same header rule as in loadingFriends, now applied to the
								// nickname.
								if(Character.isDigit(headerName.charAt(0))){
									contact.setHeader("#");
								}else{
									contact.setHeader(PinyinUtils.toPinyin(headerName.substring(0,1)).toUpperCase());
									char header = (contact.getHeader()+"#").toLowerCase().charAt(0);
									if(header<'a'||header>'z'){
										contact.setHeader("#");
									}
								}
								
								// indexOfKey is non-negative here because get found the key; the
								// same object is written back at its own index.
								contactMap.setValueAt(contactMap.indexOfKey(userId), contact);
							}
						}
						
						// Rebuilds the list from the map, so it holds one entry per userId in
						// SparseArray key order, that is ascending userId.
						contactList.clear();
						for(int i=0;i<contactMap.size();i++){
							contactList.add(contactMap.valueAt(i));
						}
						
						// Stored first, then announced with LOAD_FRIENDS_OK_ACTION.
						ContactDao contactDao = new ContactDao(context);
						contactDao.saveContactList(contactList);
						
						IMManager.getInstance().sendLocalBroadcast(IMManager.LOAD_FRIENDS_OK_ACTION, null);
					}
				});
			}
		});
	}
	
	/**
	 * Creates the default friend group on the server. Only a successful reply changes IMSp; on
	 * error or a failed reply the stored id stays -1, so the next empty friend list tries again.
	 */
	private static void addDefaultGroup(final Context context) {
		IMManager.getInstance().addFriendGroup("我的好友", (short)0x01, new AddFriendGroupCB() {
			@Override
			public void onError(int errorCode, String errorInfo) {
				if(GlobalConfig.debug){
					Log.i(logTag, "添加好友发送分组失败： "+errorCode+errorInfo);
				}
			}
			
			@Override
			public void onReceiveSuccess(int groupId, String groupName, int addrListType) {
				if(GlobalConfig.debug){
					Log.i(logTag,"添加好友分组返回成功："+"groupId "+groupId+" groupName "+groupName);
				}
				
				// Storing the new id stops later empty loads from adding the group again.
				IMSp sp = new IMSp(context);
				sp.setGroupId(groupId);
			}
			
			@Override
			public void onReceiveFailed(String groupName, int addrListType,
					int errorCode, String errorInfo) {
				if(GlobalConfig.debug){
					Log.i(logTag,"添加好友分组返回失败："+"groupName "+groupName+" errorCode "+errorCode+" errorStr "+errorInfo);
				}
			}
		});
	}
}
