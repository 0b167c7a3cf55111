/*
 * Runs a blocking TCP conversation with a gateway server on background threads and reports each
 * outcome to Android callbacks through one Handler. sendLoginRequest opens the shared socket,
 * writes an encoded login request and reads one reply packet, which is either copied into
 * IMManager state or reported as a failure. loadFriendList reuses the same socket and streams, so
 * it needs a login to have connected first. It reads a chain of packets: the group list, then
 * either an empty notice or a start marker followed by one packet per friend and an end marker.
 * Every packet goes through readPacket, and every result is posted as a Message whose what code
 * picks the callback method.
 */
package com.melmeza.im.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melmeza.im.callback.ErrorCB;
import com.melmeza.im.callback.LoadFriendListCB;
import com.melmeza.im.callback.LoginRequestCB;
import com.melmeza.im.data.bean.IMLoginBean;
import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.PacketHeader;
import com.melmeza.im.data.login.FriendEmptyReply;
import com.melmeza.im.data.login.FriendGroupListReply;
import com.melmeza.im.data.login.FriendInfoReply;
import com.melmeza.im.data.login.FriendListRequest;
import com.melmeza.im.data.login.LoginFailResponse;
import com.melmeza.im.data.login.LoginSuccessResponse;
import com.melmeza.im.data.login.TcpDataHead;
import com.melmeza.im.data.login.TcpLoginRequest;
import com.melmeza.im.data.message.UdpPacketHead;
import com.melmeza.im.global.GlobalConfig;
import com.melmeza.im.utils.ByteArrays;
import com.melmeza.im.utils.ByteUtils;
import com.melmeza.im.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Worker threads post Messages here, and the handler turns each one back into a callback call. The
 * socket and the streams are plain fields, so a new login replaces the connection any friend-list
 * thread may still be reading.
 */
public class ChatTcpClient {
	
	private final String logTag = ChatTcpClient.class.getSimpleName();
	
	//单例模式
	private static ChatTcpClient instance = null;
	/**
	 * The private constructor leaves getInstance as the only way to get an object.
	 */
	private ChatTcpClient(){
		
	}
	
	/**
	 * The object is created lazily on the first call, and every later call returns that same
	 * object.
	 */
	public static ChatTcpClient getInstance() {
		
		if (instance == null) {
			instance = new ChatTcpClient();
		}
		return instance;
	}
	
	/**
	 * These what codes are shared by the worker threads and handleMessage, so each value must stay
	 * unique. The errors use -1 and 2, and the values run upward in the order a friend load
	 * reports its steps.
	 */
	private final int MSG_LOGIN_ERROR = -1;
	private final int MSG_LOGIN_FAILED = 0;
	private final int MSG_LOGIN_SUCCESS = 1;
	private final int MSG_FRIEND_ERROR = 2;
	private final int MSG_FRIEND_GROUPS = 3;
	private final int MSG_FRIEND_EMPTY = 4;
	private final int MSG_FRIEND_START = 5;
	private final int MSG_FRIEND_LOADING = 6;
	private final int MSG_FRIEND_END = 7;
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that builds this
	 * object, which is the thread where getInstance is first called. Every callback below runs on
	 * that thread, not on the network thread.
	 */
	private Handler handler = new Handler(){
		@SuppressWarnings("unchecked")
        @Override
		public void handleMessage(Message msg) {
			// Login codes and friend codes sit in two separate if-chains, and msg.obj is cast to
			// the callback type that matches the code. A sender that posts a code with the wrong
			// callback type would fail here with a ClassCastException.
			if (msg.what == MSG_LOGIN_ERROR) {
				Bundle bundle = msg.getData();
				int errorCode = bundle.getInt("errorCode");
				String errorStr = bundle.getString("errorStr");
				LoginRequestCB loginRequestCB = (LoginRequestCB)msg.obj;
				if (null != loginRequestCB) { 
					loginRequestCB.onError(errorCode, errorStr);
				}
			} else if (msg.what == MSG_LOGIN_FAILED) {
				Bundle bundle = msg.getData();
				int resultCode = bundle.getInt("errorCode");
				String resultStr = bundle.getString("errorStr");
				LoginRequestCB loginRequestCB = (LoginRequestCB)msg.obj;
				if (null != loginRequestCB) { 
					loginRequestCB.onFailed(resultCode, resultStr);
				}
			} else if (msg.what == MSG_LOGIN_SUCCESS){
				LoginRequestCB loginRequestCB = (LoginRequestCB)msg.obj;
				if (null != loginRequestCB) { 
					loginRequestCB.onSuccess();
				}
			}
			// The error and failure branches read the "errorCode" and "errorStr" keys, which
			// sendCallbackMessage is the only method that writes.
			if (msg.what == MSG_FRIEND_ERROR) {
				Bundle bundle = msg.getData();
				int errorCode = bundle.getInt("errorCode");
				String errorStr = bundle.getString("errorStr");
				LoadFriendListCB loadFriendListCB = (LoadFriendListCB)msg.obj;
				if (null != loadFriendListCB) { 
					loadFriendListCB.onError(errorCode, errorStr);
				}
			} else if (msg.what == MSG_FRIEND_GROUPS) {
				Bundle bundle = msg.getData();
				ArrayList<Integer> groupIds = bundle.getIntegerArrayList("groupIds");
				ArrayList<String> groupNames = bundle.getStringArrayList("groupNames");
				LoadFriendListCB loadFriendListCB = (LoadFriendListCB)msg.obj;
				if (null != loadFriendListCB) { 
					loadFriendListCB.friendGroups(groupIds, groupNames);
				}
			} else if (msg.what == MSG_FRIEND_EMPTY) { 
				LoadFriendListCB loadFriendListCB = (LoadFriendListCB)msg.obj;
				if (null != loadFriendListCB) { 
					loadFriendListCB.emptyFriend();
				}
			} else if (msg.what == MSG_FRIEND_START) { 
				LoadFriendListCB loadFriendListCB = (LoadFriendListCB)msg.obj;
				if (null != loadFriendListCB) { 
					loadFriendListCB.loadFriendStart();
				}
			} else if (msg.what == MSG_FRIEND_LOADING) {
				Bundle bundle = msg.getData();
				int userId = bundle.getInt("userId");
				int groupId = bundle.getInt("groupId");
				short userStatus = bundle.getShort("userStatus");
				String userDesc = bundle.getString("userDesc");
				LoadFriendListCB loadFriendListCB = (LoadFriendListCB)msg.obj;
				if (null != loadFriendListCB) { 
					loadFriendListCB.loadingFriends(userId, groupId, userStatus, userDesc);
				}
			} else if (msg.what == MSG_FRIEND_END) {
				LoadFriendListCB loadFriendListCB = (LoadFriendListCB)msg.obj;
				if (null != loadFriendListCB) { 
					loadFriendListCB.loadFriendEnd();
				}
			}
		}
	};
	
	/**
	 * Both streams are taken from the current socket in connect. readPacket and the two request
	 * methods use them without any locking.
	 */
	private InputStream inputStream;
	private OutputStream outputStream;
	
	private Socket socket;
	
	/**
	 * Returns false on any exception after printing it. The caller then reports error code 0, so a
	 * failed connect never throws.
	 */
	private boolean connect(){
		
		try {
			
			// A new login replaces the earlier connection.
			if (null != socket) {
				socket.close();
			}
			// The gateway address is read from IMManager at each connect, so a changed gkIp or
			// gkPort takes effect on the next login.
			socket = new Socket(IMManager.getInstance().gkIp, IMManager.getInstance().gkPort);
			// A blocking read that waits longer than 25 seconds throws SocketTimeoutException.
			// readPacket catches it and reports code -4.
			socket.setSoTimeout(25000);
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			
			return true;
			
		} catch (Exception e) { 
			e.printStackTrace();
		}
		
		return false;
	}
	
	//读取一个数据包：2字节头 + 2字节长度 + 内容
	private byte[] readPacket(ErrorCB errorCB, int msgWhat){
		// Each loop repeats read until its buffer is full, because one read call may return fewer
		// bytes than asked for. End of stream (-1) at any stage reports code -3 under the caller's
		// msgWhat and returns null.
		try {
			
			int readAmount = 0;
			byte[] headerBytes = new byte[2];
			while (readAmount < headerBytes.length) {
				int one = inputStream.read(headerBytes, readAmount, headerBytes.length - readAmount);
				if (one != -1) {
					readAmount += one;
				} else {
					sendCallbackMessage(msgWhat, errorCB, -3, "服务器Socket已关闭");
					return null;
				}
			}
			
			int readLengthAmount = 0;
			byte[] lengthBytes = new byte[2];
			while (readLengthAmount < lengthBytes.length) {
				int one = inputStream.read(lengthBytes, readLengthAmount, lengthBytes.length - readLengthAmount);
				if (one != -1) {
					readLengthAmount += one;
				} else {
					sendCallbackMessage(msgWhat, errorCB, -3, "服务器Socket已关闭");
					return null;
				}
			}
			
			// The mask makes the two length bytes an unsigned count from 0 to 65535. For example,
			// a short value of -1 becomes 65535 instead of a negative array size. A length of 0
			// skips the content loop.
			int contentLength = ByteUtils.bytesToShort(lengthBytes) & 0xFFFF;
			
			int readContentAmount = 0;
			byte[] contentBytes = new byte[contentLength];
			while (readContentAmount < contentBytes.length) {
				int one = inputStream.read(contentBytes, readContentAmount, contentBytes.length - readContentAmount);
				if (one != -1) {
					readContentAmount += one;
				} else {
					sendCallbackMessage(msgWhat, errorCB, -3, "服务器Socket已关闭");
					return null;
				}
			}
			
			// The returned array is the full packet, header and length included, so its size is 4
			// plus contentLength. The decoders are given the whole packet, not just the content.
			List<byte[]> byteArrayList = new ArrayList<byte[]>();
			byteArrayList.add(headerBytes);
			byteArrayList.add(lengthBytes);
			byteArrayList.add(contentBytes);
			return ByteArrays.concat(byteArrayList);
			
		} catch (Exception e) { 
			e.printStackTrace();
			// Any exception during the read, not only a timeout, reports code -4. It then closes
			// the input stream and the socket, so later reads on this connection fail until the
			// next connect.
			sendCallbackMessage(msgWhat, errorCB, -4, "读取数据超时");
			try {
				if (null != inputStream) {inputStream.close();} if (null != socket) {socket.close();}
            	if (GlobalConfig.debug) {Log.i(logTag, "关闭登录Socket");}
            } catch (IOException ex) {
            	ex.printStackTrace();
            }
			return null;
		}
		
	}
	
	/**
	 * Connects, checks the network, then sends and reads on a new thread, and returns at once.
	 * Errors report code 0 for the socket, -1 for no network, -2 for a send exception, and -3 or
	 * -4 from readPacket.
	 */
	public void sendLoginRequest(final IMLoginBean imLoginBean, final LoginRequestCB loginRequestCB) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				
				// The connect happens before the network check, so a device with no network still
				// replaces its socket before it reports -1.
				if (!connect()) {
					sendCallbackMessage(MSG_LOGIN_ERROR, loginRequestCB, 0, "socket初始化失败");
					return;
				}
				
				if (!CommonUtils.isNetWorkConnected(IMManager.getInstance().ct)) { 
					sendCallbackMessage(MSG_LOGIN_ERROR, loginRequestCB, -1, "当前无网络");
					return;
				}
				
				try {
					
					TcpLoginRequest tcpLoginRequest = new TcpLoginRequest();
					
					tcpLoginRequest.setLocalIp(imLoginBean.getLocalIp());
					// The port is read from ImUdpClient's static field, so the UDP client's port
					// value must be set before login.
					tcpLoginRequest.setLocalPort(ImUdpClient.localPort);
					
					tcpLoginRequest.setUserId(imLoginBean.getUserId());
					tcpLoginRequest.setPassword(imLoginBean.getPassword());
					tcpLoginRequest.setTerminalType(imLoginBean.getTerminalType());
					tcpLoginRequest.setEpCoreVersion(imLoginBean.getEpCoreVersion());
					tcpLoginRequest.setEpAppVersion(imLoginBean.getEpAppVersion());
					
					byte[] requestTcpBytes = tcpLoginRequest.encode();
					if (GlobalConfig.debug) {Log.i(logTag, "发送登录Tcp共"+requestTcpBytes.length+"个字节：");ByteArrays.printBytes(requestTcpBytes);}
					
					//发送登录请求
					outputStream.write(requestTcpBytes);
					outputStream.flush();
					
					//读取登录状态
					byte[] loginStateBytes = readPacket(loginRequestCB, MSG_LOGIN_ERROR);
					// A null packet means readPacket has already posted the error, so nothing more
					// is reported here.
					if (null == loginStateBytes) {
						return;
					}
					
					//登录成功
					PacketHeader packetHeader = PacketCodec.decodePacketHeader(loginStateBytes);
					if (GlobalConfig.debug) {Log.i(logTag, "登录返回DataType::::::::" + packetHeader.getDataType());}
					// Only data types 11000 and 11022 produce a callback. Any other reply type
					// ends the thread with no callback at all.
					if (packetHeader.getDataType() == 11000){
						
						handleLoginSuccess(loginStateBytes, loginRequestCB);
						
					}
					//登录失败
					else if (packetHeader.getDataType() == 11022){
						
						handleLoginFailure(loginStateBytes, loginRequestCB);
						
					}
					
					
				} catch (Exception e) { 
					e.printStackTrace();
					sendCallbackMessage(MSG_LOGIN_ERROR, loginRequestCB, -2, "数据发送异常");
				}
			}
		});
		thread.setName("sendLoginRequest");
		thread.start();
	}
	
	/**
	 * Parses the reply and copies ports, the list index, the validate ids and the keep-alive time
	 * into the IMManager singleton. It then builds the UDP and TCP head objects from those same
	 * values. After that it posts the success callback and sends a local broadcast.
	 */
	private void handleLoginSuccess(byte[] loginSuccessBytes, LoginRequestCB loginRequestCB){
		if (GlobalConfig.debug) {Log.i(logTag, "登录成功返回TCP共"+loginSuccessBytes.length+"个字节：");ByteArrays.printBytes(loginSuccessBytes);}
		LoginSuccessResponse loginSuccessResponse = new LoginSuccessResponse();
		loginSuccessResponse.parse(loginSuccessBytes);
		
		IMManager.getInstance().gkUdpPort = loginSuccessResponse.getGkUdpPort();
		IMManager.getInstance().tcpTaskPort = loginSuccessResponse.getTcpTaskPort();
		
		IMManager.getInstance().userListIndex = loginSuccessResponse.getUserListIndex();
		IMManager.getInstance().udpValidateId = loginSuccessResponse.getUdpValidateId();
		IMManager.getInstance().tcpValidateId = loginSuccessResponse.getTcpValidateId();
		IMManager.getInstance().activeKeepTime = loginSuccessResponse.getActiveKeepTime();
		
		// userListIndex and the two validate ids are assigned just above and read back here, so
		// these assignments must stay in this order.
		IMManager.getInstance().t_udp_ctg_packetHead = new UdpPacketHead(IMManager.getInstance().userListIndex, 65535, IMManager.getInstance().udpValidateId);
		IMManager.getInstance().t_tcp_ctg_dataHead = new TcpDataHead(IMManager.getInstance().userListIndex, (short)0, (short)0, IMManager.getInstance().tcpValidateId);
		
		Message msg = new Message();
		msg.obj = loginRequestCB;
		msg.what = MSG_LOGIN_SUCCESS;
		handler.sendMessage(msg);
		
		//发送内部广播
		IMManager.getInstance().sendLocalBroadcast(IMManager.LOGIN_SUCCESS_ACTION, null);
		
	}
	
	/**
	 * Reports the server's error code and message two ways: to the callback and in a local
	 * broadcast.
	 */
	private void handleLoginFailure(byte[] loginFailBytes, LoginRequestCB loginRequestCB){
		if (GlobalConfig.debug) {Log.i(logTag, "登录失败返回TCP共"+loginFailBytes.length+"个字节：");ByteArrays.printBytes(loginFailBytes);}
		LoginFailResponse loginFailResponse = new LoginFailResponse();
		loginFailResponse.parse(loginFailBytes);
		short errorCode = loginFailResponse.getErrorCode();
		String errorMessage = loginFailResponse.getErrorMessage();
		// The callback gets the short errorCode widened to an int, under the keys "errorCode" and
		// "errorStr".
		sendCallbackMessage(MSG_LOGIN_FAILED, loginRequestCB, errorCode, errorMessage);
		
		// The broadcast bundle uses different keys, "resultCode" and "resultStr", and stores the
		// code as a short. Receivers must read it with those keys.
		Bundle bundle = new Bundle();
		bundle.putShort("resultCode", errorCode);
		bundle.putString("resultStr", errorMessage);
		IMManager.getInstance().sendLocalBroadcast(IMManager.LOGIN_FAILED_ACTION, bundle);
		
	}
	
	/**
	 * Writes one friend-list request on the socket opened by the last sendLoginRequest. If no
	 * login has connected, outputStream is null and the exception is reported as code -2.
	 */
	public void loadFriendList(final LoadFriendListCB loadFriendListCB) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				// The network check runs before the write, so with no network the request is never
				// sent and the callback gets -1.
				if (!CommonUtils.isNetWorkConnected(IMManager.getInstance().ct)) {
					sendCallbackMessage(MSG_FRIEND_ERROR, loadFriendListCB, -1, "当前无网络");
					return;
				}
				
				try {
					
					FriendListRequest friendListRequest = new FriendListRequest();
					byte[] requestTcpBytes = friendListRequest.encode();
					if (GlobalConfig.debug) {Log.i(logTag, "发送加载好友列表Tcp共"+requestTcpBytes.length+"个字节：");ByteArrays.printBytes(requestTcpBytes);}
					
					outputStream.write(requestTcpBytes);
					outputStream.flush();
					
					// All replies are read on this same thread. The chain goes from
					// dispatchFriendResponse to handleFriendGroups, then handleReadyToLoad, then
					// readFriendInfo.
					dispatchFriendResponse(loadFriendListCB);
					
				} catch (Exception e) { 
					e.printStackTrace();
					sendCallbackMessage(MSG_FRIEND_ERROR, loadFriendListCB, -2, "数据发送异常");
				}
			}
		});
		thread.setName("loadFriendList");
		thread.start();
	}
	
	/**
	 * Keeps reading packets and skips any whose type is neither 11010 nor 11002. It stops at the
	 * first of those two or on a read error.
	 */
	private void dispatchFriendResponse(LoadFriendListCB loadFriendListCB){
		
		while (true) {
			byte[] friendResponseBytes = readPacket(loadFriendListCB, MSG_FRIEND_ERROR);
			if (null == friendResponseBytes) {
				return;
			}
			
			PacketHeader packetHeader = PacketCodec.decodePacketHeader(friendResponseBytes);
			if (GlobalConfig.debug) {Log.i(logTag, "加载好友列表返回DataType::::::::" + packetHeader.getDataType());}
			if (packetHeader.getDataType() == 11010){
				
				handleFriendGroups(friendResponseBytes, loadFriendListCB);
				return;
				
			} else if (packetHeader.getDataType() == 11002){
				
				handleEmptyFriend(friendResponseBytes, loadFriendListCB);
				return;
				
			}
		}
	}
	
	/**
	 * Posts the group lists, then reads exactly one more packet. If that packet is 11002 it goes
	 * to the empty path, and if it is 11078 it goes to the loading path. Any other type ends the
	 * load with no further callback.
	 */
	private void handleFriendGroups(byte[] friendGroupsBytes, final LoadFriendListCB loadFriendListCB){
		
		if (GlobalConfig.debug) {Log.i(logTag, "返回好友分组Tcp共"+friendGroupsBytes.length+"个字节：");ByteArrays.printBytes(friendGroupsBytes);}
		FriendGroupListReply friendGroupListReply = new FriendGroupListReply();
		friendGroupListReply.parse(friendGroupsBytes);
		List<Integer> groupIds = friendGroupListReply.getGroupIds();
		List<String> groupNames = friendGroupListReply.getGroupNames();
		
		Message msg = new Message();
		Bundle bundle = new Bundle();
		// The casts need the reply to return ArrayList instances, because the Bundle methods
		// accept only ArrayList. Any other List type would throw ClassCastException, which
		// loadFriendList reports as -2.
		bundle.putIntegerArrayList("groupIds", (ArrayList<Integer>)groupIds);
		bundle.putStringArrayList("groupNames", (ArrayList<String>)groupNames);
		msg.setData(bundle);
		msg.obj = loadFriendListCB;
		msg.what = MSG_FRIEND_GROUPS;
		handler.sendMessage(msg);
		
		// This read reuses MSG_FRIEND_ERROR, so a lost connection here reaches the callback's
		// onError.
		byte[] friendEmptyBytes = readPacket(loadFriendListCB, MSG_FRIEND_ERROR);
		if (null == friendEmptyBytes) {
			return;
		}
		
		PacketHeader packetHeader = PacketCodec.decodePacketHeader(friendEmptyBytes);
		if (GlobalConfig.debug) {Log.i(logTag, "返回是否有好友DataType::::::::" + packetHeader.getDataType());}
		if (packetHeader.getDataType() == 11002){
			
			handleEmptyFriend(friendEmptyBytes, loadFriendListCB);
			
		} else if (packetHeader.getDataType() == 11078){
			
			handleReadyToLoad(friendEmptyBytes, loadFriendListCB);
			
		}
	}
	
	/**
	 * It is reached both right after the friend request and after the group list, so emptyFriend
	 * may follow a friendGroups callback or come without one.
	 */
	private void handleEmptyFriend(byte[] emptyFriendBytes, final LoadFriendListCB loadFriendListCB){
		
		if (GlobalConfig.debug) {Log.i(logTag, "返回好友为空Tcp共"+emptyFriendBytes.length+"个字节：");ByteArrays.printBytes(emptyFriendBytes);}
		FriendEmptyReply friendEmptyReply = new FriendEmptyReply();
		friendEmptyReply.parse(emptyFriendBytes);
		// Only a result code of 0x64 notifies the callback. Any other code ends the load without a
		// callback.
		if (friendEmptyReply.getResultCode() == 0x64) { 
			Message msg = new Message();
			msg.obj = loadFriendListCB;
			msg.what = MSG_FRIEND_EMPTY;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Posts the start callback before it reads any friend packet, so loadFriendStart always comes
	 * before the first loadingFriends.
	 */
	private void handleReadyToLoad(byte[] readyToLoadBytes, final LoadFriendListCB loadFriendListCB){
		
		if (GlobalConfig.debug) {Log.i(logTag, "返回准备加载好友Tcp共"+readyToLoadBytes.length+"个字节：");ByteArrays.printBytes(readyToLoadBytes);}
		Message msg = new Message();
		msg.obj = loadFriendListCB;
		msg.what = MSG_FRIEND_START;
		handler.sendMessage(msg);
		
		readFriendInfo(loadFriendListCB);
	}
	
	/**
	 * Each 11080 packet becomes one loadingFriends message, and the friends are posted in the
	 * order they arrive. An 11081 packet posts the end message, and a read error posts onError.
	 */
	private void readFriendInfo(final LoadFriendListCB loadFriendListCB){
		
		while (true) {
			byte[] friendInfoBytes = readPacket(loadFriendListCB, MSG_FRIEND_ERROR);
			if (null == friendInfoBytes) {
				return;
			}
			
			PacketHeader packetHeader = PacketCodec.decodePacketHeader(friendInfoBytes);
			if (GlobalConfig.debug) {Log.i(logTag, "加载好友DataType::::::::" + packetHeader.getDataType());}
			if (packetHeader.getDataType() == 11080){
				
				FriendInfoReply friendInfoReply = new FriendInfoReply();
				friendInfoReply.parse(friendInfoBytes);
				int userId = friendInfoReply.getUserId();
				int groupId = friendInfoReply.getGroupId();
				short userStatus = friendInfoReply.getUserStatus();
				String userDesc = friendInfoReply.getUserDesc();
				
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putInt("userId", userId);
				bundle.putInt("groupId", groupId);
				bundle.putShort("userStatus", userStatus);
				bundle.putString("userDesc", userDesc);
				msg.setData(bundle);
				msg.obj = loadFriendListCB;
				msg.what = MSG_FRIEND_LOADING;
				handler.sendMessage(msg);
				
			} else if (packetHeader.getDataType() == 11081){
				
				handleLoadEnd(friendInfoBytes, loadFriendListCB);
				return;
				
			} else {
				// An unknown type stops the loop silently, so loadFriendEnd is never called in
				// that case.
				return;
			}
		}
	}
	
	/**
	 * The end packet is only logged; its content is not parsed.
	 */
	private void handleLoadEnd(byte[] loadEndBytes, final LoadFriendListCB loadFriendListCB){
		
		if (GlobalConfig.debug) {Log.i(logTag, "返回结束加载好友Tcp共"+loadEndBytes.length+"个字节：");ByteArrays.printBytes(loadEndBytes);}
		Message msg = new Message();
		msg.obj = loadFriendListCB;
		msg.what = MSG_FRIEND_END;
		handler.sendMessage(msg);
	}
	
	/**
	 * A null callback posts nothing, so a caller that passes null gets no error report. The code
	 * and text go in the Bundle under the keys the error and failed branches of handleMessage
	 * read.
	 */
	private void sendCallbackMessage(int msgWhat, Object callbackObj, int errorCode, String errorStr){
		if (null != callbackObj) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", errorCode);
			bundle.putString("errorStr", errorStr);
			msg.setData(bundle);
			msg.obj = callbackObj;
			msg.what = msgWhat;
			handler.sendMessage(msg);
		}
	}
}
