/*
 * Process-wide facade for the IM layer: it forwards contact, group and user-info requests to
 * ContactTcpClient, message, invite, keep-alive, login and logout traffic to ImUdpClient, and
 * friend-list loading to ChatTcpClient. initIM must run first, because it stores the Context that
 * login, logout, message lookup and both broadcast helpers use, and it starts MsgService. A
 * successful login saves the credentials in IMSp, starts AlarmScheduler and kicks off
 * ContactLoader; logout clears the credentials and stops the alarm. Results reach the app through
 * callbacks and through the action strings declared here, sent as local or package-restricted
 * ordered broadcasts.
 */
package com.melmeza.im.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.melmeza.im.callback.AddFriendCB;
import com.melmeza.im.callback.AddFriendGroupCB;
import com.melmeza.im.callback.AgreeAddFriendCB;
import com.melmeza.im.callback.IMCallback;
import com.melmeza.im.callback.KeepActiveCB;
import com.melmeza.im.callback.LoadFriendListCB;
import com.melmeza.im.callback.LoginRequestCB;
import com.melmeza.im.callback.LogoutCB;
import com.melmeza.im.callback.MessageCB;
import com.melmeza.im.callback.QueryUserInfoCB;
import com.melmeza.im.callback.QueryUserInfoListCB;
import com.melmeza.im.data.login.TcpDataHead;
import com.melmeza.im.data.message.UdpPacketHead;
import com.melmeza.im.data.bean.IMInvite;
import com.melmeza.im.data.bean.IMLoginBean;
import com.melmeza.im.data.bean.IMMessage;
import com.melmeza.im.data.db.dao.MessageDao;
import com.melmeza.im.global.AlarmScheduler;
import com.melmeza.im.global.GlobalConfig;
import com.melmeza.im.global.IMApplication;
import com.melmeza.im.global.IMSp;
import com.melmeza.im.service.MsgService;

import java.util.List;

public class IMManager {
	private final String TAG = IMManager.class.getSimpleName();
	private static IMManager imManager = null;
	public static final String UPDATE_HISTORY_CONVERSATION = "hxp_update_history_conversation_ACTION";
	public static final String LOGIN_SUCCESS_ACTION = "im_login_success_ACTION";
	public static final String LOGIN_FAILED_ACTION = "im_login_failed_ACTION";
	public static final String LOGOUT_SUCCESS_ACTION = "im_logout_success_ACTION";
	public static final String LOAD_FRIENDS_OK_ACTION = "im_load_friends_ok_ACTION";
	/**
	 * These names are built from IMApplication's package name when the class is first loaded, so
	 * IMApplication's instance must exist before IMManager is touched; unlike the fixed names
	 * above, they differ per app.
	 */
	public static final String ALARM_ACTION = IMApplication.getInstance().getPackageName() + "_im_alarm_ACTION";
	public static final String RECEIVE_MESSAGE_ACTION = IMApplication.getInstance().getPackageName() + "_im_receive_message_ACTION";
	public static final String RECEIVE_INVITE_ACTION = IMApplication.getInstance().getPackageName() + "_im_receive_invite_ACTION";
	public static final String RECEIVE_ADD_FRIEND_SUCCESS_ACTION = IMApplication.getInstance().getPackageName() + "_im_receive_add_friend_ok_ACTION";
	public static final String RECEIVE_ADD_FRIEND_FAILED_ACTION = IMApplication.getInstance().getPackageName() + "_im_receive_add_friend_failed_ACTION";

	public String gkIp;
	public int gkPort;
	public int gkUdpPort;
	public int tcpTaskPort;
	public int userListIndex;
	public int udpValidateId;
	public int tcpValidateId;
	public int activeKeepTime;

	public UdpPacketHead t_udp_ctg_packetHead;
	public TcpDataHead t_tcp_ctg_dataHead;
	/**
	 * Context saved by initIM and read by every method that touches IMSp, DAOs or broadcasts.
	 */
	public Context ct;

	private IMManager(){}
	
	/**
	 * Lazily creates the single instance on first call; all callers share its fields, including
	 * ct.
	 */
	public static IMManager getInstance(){
		if(imManager==null){
			imManager = new IMManager();
		}
		return imManager;
	}
	
	public void initIM(Context context){
		this.ct = context; 
		// Starts MsgService on every call; calling initIM again replaces ct with the new context.
		context.startService(new Intent(context,MsgService.class));
	}
 
	public List<IMMessage> getDifConversationLastMessage(int userId){
		// Builds a MessageDao on ct for each call, so initIM must have run.
		return new MessageDao(ct).getDifConversationLastMessage(userId);
	}
	
	/**
	 * Combines the credentials with this device's fixed terminal, version, server and
	 * local-address values into the bean sent at login.
	 */
	private IMLoginBean geneLoginBean(int userId, String password){
		IMLoginBean loginBean = new IMLoginBean();
		loginBean.setUserId(userId);
		loginBean.setPassword(password);
		loginBean.setTerminalType(IMManager.getInstance().getTerminalType());
		loginBean.setEpCoreVersion(IMManager.getInstance().getEpCoreVersion());
		loginBean.setEpAppVersion(IMManager.getInstance().getEpAppVersion());
		loginBean.setServerIp(IMManager.getInstance().getServerIP());
		loginBean.setServerPort(IMManager.getInstance().getServerPort());
		loginBean.setLocalIp(IMManager.getInstance().getLocalIp());
		
		return loginBean;
	}
	
	public void agreeAddFriend(IMInvite invite, AgreeAddFriendCB cb){
		// Invite replies go over ImUdpClient, while the group, friend and user-info requests below
		// go over ContactTcpClient.
		ImUdpClient.getInstance().sendAgreeAddFriend(invite, cb);
	}
	
	public void addFriendGroup(String groupName, short type, AddFriendGroupCB cb){
		ContactTcpClient.getInstance().addFriendGroup(groupName, type, cb);
	}
	
	public void addFriend(int userId, int groupId, String userDesc, short userStatus, short flag, AddFriendCB cb){
		ContactTcpClient.getInstance().addFriend(userId, groupId, userDesc, userStatus, flag, cb);
	}
	
	public void queryUserInfo(int userId, int flag, QueryUserInfoCB cb){
		ContactTcpClient.getInstance().queryUserInfo(userId, flag, cb);
	}
	
	public void queryUserInfoList(List<Integer> userList, QueryUserInfoListCB cb){
		ContactTcpClient.getInstance().queryUserInfoList(userList, cb);
	}
	
	public void sendMessage(IMMessage msg, MessageCB cb){
		ImUdpClient.getInstance().sendMessage(msg, cb);
	}
	
	/**
	 * Adapts KeepActiveCB onto IMCallback; only success and error are forwarded, so
	 * callback.onFailed is never called from here.
	 */
	public void sendKeepActive(final IMCallback callback){
		ImUdpClient.getInstance().sendKeepActive(new KeepActiveCB() {
			@Override
			public void onSuccess() {
				callback.onSuccess();
			}
			
			@Override
			public void onError(int errorCode, String errorInfo) {
				callback.onError(errorCode, errorInfo);
			}
		});
	}
	
	public void loadFriendList(LoadFriendListCB cb){
		ChatTcpClient.getInstance().loadFriendList(cb);
	}
	
	/**
	 * Login with no caller callback: failures and errors are dropped, and success runs the same
	 * steps as the three-argument overload.
	 */
	public void loginIM(final int userId, final String password){
		IMLoginBean loginBean = geneLoginBean(userId, password);
		
		ImUdpClient.getInstance().login(loginBean, new LoginRequestCB() {	
			@Override
			public void onSuccess() {
				IMSp sp = new IMSp(ct);
				// && short-circuits: if saving the userId fails the password is not saved, and
				// AlarmScheduler starts only when both saves return true; contacts load either
				// way.
				if(sp.setUserId(userId) && sp.setPassword(password)){
					AlarmScheduler.getInstance().start(ct);
				}
				// ContactLoader broadcasts LOAD_FRIENDS_OK_ACTION only when at least one friend
				// was loaded.
				ContactLoader.loadContacts(ct);
			}
			
			@Override
			public void onFailed(int errorCode, String errorInfo) {
			}
		
			@Override
			public void onError(int errorCode, String errorInfo) {
			}
		});
	}
	
	public void loginIM(final int userId, final String password, final IMCallback callback){
		IMLoginBean loginBean = geneLoginBean(userId, password);
		
		ImUdpClient.getInstance().login(loginBean, new LoginRequestCB() {	
			@Override
			public void onSuccess() {
				IMSp sp = new IMSp(ct);
				if(sp.setUserId(userId) && sp.setPassword(password)){
					AlarmScheduler.getInstance().start(ct);
				}
				ContactLoader.loadContacts(ct);
				// The caller is told of success once the contact load has been started; the load's
				// result arrives separately through LOAD_FRIENDS_OK_ACTION.
				callback.onSuccess();
			}
			
			@Override
			public void onFailed(int errorCode, String errorInfo) {
				callback.onFailed(errorCode, errorInfo);
			}
		
			@Override
			public void onError(int errorCode, String errorInfo) {
				callback.onError(errorCode, errorInfo);
			}
		});
	}
	
	public void logout(final IMCallback callback){
		ImUdpClient.getInstance().logout(new LogoutCB() {
			@Override
			public void onSuccess() {
				IMSp sp = new IMSp(ct);
				// groupId -1 is the value ContactLoader checks before creating the default group;
				// userId 0 and a null password clear the saved login.
				sp.setGroupId(-1);
				sp.setUserId(0);
				sp.setPassword(null);
				
				// Stops the alarm, then notifies the caller, then announces LOGOUT_SUCCESS_ACTION
				// locally; on error nothing is cleared.
				AlarmScheduler.getInstance().stop();
				callback.onSuccess();
				sendLocalBroadcast(LOGOUT_SUCCESS_ACTION, null);
			}
			
			@Override
			public void onError(int errorCode, String errorInfo) {
				callback.onError(errorCode, errorInfo);
			}
		});
	}
	
	/**
	 * Delivers within this process only, through LocalBroadcastManager; a null bundle means no
	 * extras, and ct must already be set by initIM.
	 */
	public void sendLocalBroadcast(String action, Bundle bundle){
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ct);
		Intent intent = new Intent();
		intent.setAction(action);
		
		if(null != bundle){
			intent.putExtras(bundle);
		}
		
		lbm.sendBroadcast(intent);
	}
	
	/**
	 * Unlike sendLocalBroadcast, this goes through the system, but setPackage limits delivery to
	 * this app's receivers, which get it one at a time; the null permission puts no requirement on
	 * receivers.
	 */
	public void sendOrderedBroadcast(String action, Bundle bundle){
		Intent intent = new Intent();
		intent.setAction(action);
		intent.setPackage(ct.getPackageName());
		if(null != bundle){
			intent.putExtras(bundle);
		}
		ct.sendOrderedBroadcast(intent, null);
		
	}
	
	public void setIsDebug(boolean flag){
		// GlobalConfig.debug gates the Log.i calls in ContactLoader.
		GlobalConfig.debug = flag;
	}
	
	//获取服务器的IP
	public String getServerIP(){
		// Reads the im.server.ip system property, falling back to a built-in default.
		return System.getProperty("im.server.ip", "203.0.113.10");
	}
	
	//获取服务器的端口
	public int getServerPort(){
		// Integer.getInteger returns the default when im.server.port is absent or not a valid
		// integer.
		return Integer.getInteger("im.server.port", 8001);
	}
	
	//获取本地IP
	public String getLocalIp(){
		// Returns a fixed string rather than a detected address.
		return "0.0.0.0";
	}
	
	//获取终端类型
	public byte[] getTerminalType(){
		//android 手机的终端类型
		byte[] terminalType = {0x09,0x00};
		// A new array is made on each call, so a caller changing it does not affect later logins.
		return terminalType;
	} 
	
	//获取终端核心版本号
	public byte[] getEpCoreVersion(){
		// Also a fresh two-byte array on each call, as in getTerminalType.
		byte[] epCoreVersion = {0x01,0x00};
		return epCoreVersion;
	}
	
	//获取终端应用程序版本
	public byte[] getEpAppVersion(){
		// Same fresh two-byte array pattern, passed to the login bean by geneLoginBean.
		byte[] epAppVersion = {0x01,0x00};
		return epAppVersion;
	}
}
