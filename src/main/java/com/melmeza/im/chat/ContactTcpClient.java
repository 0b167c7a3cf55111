/*
 * Performs contact operations against a task server: adding a friend group, adding a friend, and
 * querying one or many user profiles. Each public method starts a worker thread that checks the
 * network and the session head, opens a fresh TCP socket, writes one encoded request, and reads
 * one framed reply through readResponse. It then picks a handle method by the reply header's data
 * type. Handle methods parse the reply and post a Message to the shared handler, which runs on
 * that handler's thread and calls the callback stored in msg.obj according to msg.what. Failures
 * at any step go through postErrorMessage with code 0 for no network, -1 for a missing session
 * head or a failed read, and -2 for a closed server socket or a socket/send failure.
 */
package com.melmeza.im.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melmeza.im.callback.AddFriendCB;
import com.melmeza.im.callback.AddFriendGroupCB;
import com.melmeza.im.callback.ErrorCB;
import com.melmeza.im.callback.QueryUserInfoCB;
import com.melmeza.im.callback.QueryUserInfoListCB;
import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.PacketHeader;
import com.melmeza.im.data.login.AddFriendGroupRequest;
import com.melmeza.im.data.login.AddFriendProgressReply;
import com.melmeza.im.data.login.AddFriendTcpRequest;
import com.melmeza.im.data.login.AddGroupFailReply;
import com.melmeza.im.data.login.AddGroupSuccessReply;
import com.melmeza.im.data.login.BatchQueryUserInfoRequest;
import com.melmeza.im.data.login.BatchUserInfoParser;
import com.melmeza.im.data.login.QueryUserInfoRequest;
import com.melmeza.im.data.login.UserProfileParser;
import com.melmeza.im.global.GlobalConfig;
import com.melmeza.im.utils.ByteArrays;
import com.melmeza.im.utils.ByteUtils;
import com.melmeza.im.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Single shared client whose handler field is built with Handler's no-argument constructor, so it
 * binds to the Looper of the thread that creates the instance, which must therefore have one.
 */
public class ContactTcpClient {
	private final String logTag = ContactTcpClient.class.getSimpleName();
	// 单例模式
	private static ContactTcpClient instance = null;

	private ContactTcpClient() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static ContactTcpClient getInstance() {
		if (instance == null)
			instance = new ContactTcpClient();
		return instance;
	}

	/**
	 * Message what codes: each value selects exactly one branch in handleMessage and fixes which
	 * callback type msg.obj is cast to, so all ten values must stay distinct.
	 */
	private final int whatQueryError = 0;
	private final int whatQueryFailed = 1;
	private final int whatQuerySuccess = 2;

	private final int whatListError = 3;
	private final int whatListSuccess = 4;

	private final int whatAddFriendError = 5;
	private final int whatAddFriendSuccess = 6;

	private final int whatGroupError = 7;
	private final int whatGroupSuccess = 8;
	private final int whatGroupFailed = 9;

	/**
	 * Three separate if chains run on every message, but because the what values are distinct at
	 * most one branch fires; Bundle keys read here must match the keys written by the handle
	 * methods and postErrorMessage.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Error messages come from postErrorMessage, which stores errorCode as an int.
			if (msg.what == whatQueryError) {// 查询用户信息错误
				Bundle data = msg.getData();
				int errorCode = data.getInt("errorCode");
				String errorStr = data.getString("errorStr");
				QueryUserInfoCB cb = (QueryUserInfoCB) msg.obj;
				if (null != cb)
					cb.onError(errorCode, errorStr);
			} else if (msg.what == whatQuerySuccess) {// 成功
				Bundle data = msg.getData();
				int dstUserId = data.getInt("dstUserId");
				String nickName = data.getString("nickName");
				QueryUserInfoCB cb = (QueryUserInfoCB) msg.obj;
				if (null != cb)
					cb.onSuccess(dstUserId, nickName);
			} else if (msg.what == whatQueryFailed) {// 查询用户信息失败
				// This failure branch reads errorCode with getShort, matching the putShort in
				// handleQueryUserInfoFailed, unlike the error branches above, which read an int.
				Bundle data = msg.getData();
				int sessionId = data.getInt("sessionId");
				int dstUserId = data.getInt("dstUserId");
				short errorCode = data.getShort("errorCode");
				String errorStr = data.getString("errorStr");
				QueryUserInfoCB cb = (QueryUserInfoCB) msg.obj;
				if (null != cb)
					cb.onFailed(sessionId, dstUserId, errorCode, errorStr);
			}
			if (msg.what == whatListError) {// 批量查询用户信息错误
				Bundle data = msg.getData();
				int errorCode = data.getInt("errorCode");
				String errorStr = data.getString("errorStr");
				QueryUserInfoListCB cb = (QueryUserInfoListCB) msg.obj;
				if (null != cb)
					cb.onError(errorCode, errorStr);
			} else if (msg.what == whatListSuccess) {
				Bundle data = msg.getData();
				// The list arrives as the Serializable stored by handleQueryUserInfoListSuccess.
				List contacts = (List) data.getSerializable("contactsList");
				QueryUserInfoListCB cb = (QueryUserInfoListCB) msg.obj;
				if (null != cb)
					cb.onSuccess(contacts);
			}
			if (msg.what == whatAddFriendError) {// 添加好友错误
				Bundle data = msg.getData();
				int errorCode = data.getInt("errorCode");
				String errorStr = data.getString("errorStr");
				AddFriendCB cb = (AddFriendCB) msg.obj;
				if (null != cb)
					cb.onError(errorCode, errorStr);
			} else if (msg.what == whatAddFriendSuccess) {// 添加好友结果
				// The payload comes from handleAddFriendResponse; the shorts here were written
				// with putShort, so getShort must be used to read them back.
				Bundle data = msg.getData();
				int dstUserId = data.getInt("dstUserId");
				short addrListType = data.getShort("addrListType");
				short resultCode = data.getShort("resultCode");
				String resultStr = data.getString("resultStr");
				AddFriendCB cb = (AddFriendCB) msg.obj;
				if (null != cb)
					cb.onSuccess(dstUserId, addrListType, resultCode, resultStr);
			}
			if (msg.what == whatGroupError) {// 添加好友分组错误
				Bundle data = msg.getData();
				int errorCode = data.getInt("errorCode");
				String errorStr = data.getString("errorStr");
				AddFriendGroupCB cb = (AddFriendGroupCB) msg.obj;
				if (null != cb)
					cb.onError(errorCode, errorStr);
			} else if (msg.what == whatGroupSuccess) {// 添加好友分组成功
				// Filled by handleAddFriendGroupSuccess; groupName and addrListType come from the
				// server reply, not from the request arguments.
				Bundle data = msg.getData();
				int groupId = data.getInt("groupId");
				String groupName = data.getString("groupName");
				short addrListType = data.getShort("addrListType");
				AddFriendGroupCB cb = (AddFriendGroupCB) msg.obj;
				if (null != cb)
					cb.onReceiveSuccess(groupId, groupName, addrListType);
			} else if (msg.what == whatGroupFailed) {// 添加好友分组失败
				// Filled by handleAddFriendGroupFailed with the server's error code and
				// description.
				Bundle data = msg.getData();
				String groupName = data.getString("groupName");
				short addrListType = data.getShort("addrListType");
				short errorCode = data.getShort("errorCode");
				String errorStr = data.getString("errorStr");
				AddFriendGroupCB cb = (AddFriendGroupCB) msg.obj;
				if (null != cb)
					cb.onReceiveFailed(groupName, addrListType, errorCode,
							errorStr);
			}
		}
	};

	/**
	 * 开启Socket，只负责连接到任务Server，不负责数据传输
	 * 
	 * @return 任务Socket
	 * @throws IOException
	 *             连接失败
	 */
	private Socket openSocket() throws IOException {
		// A new connection to IMManager's gkIp and tcpTaskPort is made for every request; the
		// 25000 ms timeout limits each blocking read, and a read that passes it throws, which
		// readResponse reports as code -1.
		Socket taskSocket = new Socket(IMManager.getInstance().gkIp,
				IMManager.getInstance().tcpTaskPort);
		// 25s超时
		taskSocket.setSoTimeout(25 * 1000);

		if (GlobalConfig.debug)
			Log.i(logTag, "开启任务Socket");
		return taskSocket;
	}

	/**
	 * Closes a task socket that failed before readResponse could close it.
	 */
	private void closeSocket(Socket taskSocket) {
		// Used only from the callers' catch blocks; the socket may still be null if openSocket
		// itself threw, hence the null check, and close errors are only printed.
		try {
			if (null != taskSocket)
				taskSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从输入流中读取响应报文，并最后关闭Socket
	 * 
	 * @param taskSocket
	 */
	private byte[] readResponse(Socket taskSocket, ErrorCB callback,
			int errorWhat) {
		// Frame layout is 2 header bytes, 2 length bytes giving L, then L body bytes. The returned
		// array holds all 4+L bytes in that order, so decoders parse from offset 0. On any failure
		// it posts the error itself and returns null.
		InputStream in = null;

		try {
			in = taskSocket.getInputStream();
			int cnt = 0;
			int total = 0;
			byte[] bytes = null;
			/**
			 * 先读取2个字节的包头，再读取2个字节的内容长度，
			 * 最后读取内容长度的字节，读取的过程中没有读过来就循环再读，注意偏移
			 */

			// 2字节包头
			total = 0;
			bytes = new byte[2];
			// read may return fewer bytes than requested, so the loop continues from offset total
			// until the field is full; -1 means the server closed the stream before the field was
			// complete.
			while (total < bytes.length) {
				cnt = in.read(bytes, total, bytes.length - total);
				if (cnt == -1) {
					postErrorMessage(errorWhat, callback, -2, "服务器Socket已关闭");
					return null;
				}
				total += cnt;
			}
			byte[] packetHeader = bytes;

			// 2字节包长度
			total = 0;
			bytes = new byte[2];
			while (total < bytes.length) {
				cnt = in.read(bytes, total, bytes.length - total);
				if (cnt == -1) {
					postErrorMessage(errorWhat, callback, -2, "服务器Socket已关闭");
					return null;
				}
				total += cnt;
			}
			byte[] lengthBytes = bytes;

			total = 0;
			// Masking treats the length as unsigned, so a short value of -1 becomes 65535 and
			// lengths span 0 to 65535; a length of 0 gives an empty body and skips the read loop.
			int length = ByteUtils.bytesToShort(lengthBytes) & 0xFFFF;
			bytes = new byte[length];
			while (total < bytes.length) {
				cnt = in.read(bytes, total, bytes.length - total);
				if (cnt == -1) {
					postErrorMessage(errorWhat, callback, -2, "服务器Socket已关闭");
					return null;
				}
				total += cnt;
			}

			// The header and length bytes are put back in front of the body so PacketCodec and the
			// reply parsers see the full packet.
			List<byte[]> frameParts = new ArrayList<byte[]>();
			// 拼接完整的响应报文
			frameParts.add(packetHeader);
			frameParts.add(lengthBytes);
			frameParts.add(bytes);
			return ByteArrays.concat(frameParts);
		}

		catch (Exception e) {
			e.printStackTrace();
			postErrorMessage(errorWhat, callback, -1, "读取数据超时");
			return null;
		}

		finally {
			// Runs after every return above as well, so the input stream and socket are closed
			// whether the read succeeded or not.
			try {
				if (null != in)
					in.close();
				if (null != taskSocket)
					taskSocket.close();

				if (GlobalConfig.debug)
					Log.i(logTag, "关闭任务Socket");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 添加好友分组
	 * 
	 * @param groupName
	 *            好友分组名称
	 * @param groupType
	 *            分组类型
	 */
	public void addFriendGroup(final String groupName, final short groupType,
			final AddFriendGroupCB callback) {
		// Network I/O runs on this worker thread; the callback is reached only through the
		// handler, never called directly from here.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// With no network, error code 0 is posted and no socket is opened.
				if (!CommonUtils
						.isNetWorkConnected(IMManager.getInstance().ct)) {
					postErrorMessage(whatGroupError, callback, 0, "当前无网络");
					return;
				}
				// The session head set elsewhere in IMManager is required to build the request;
				// without it the user counts as offline and code -1 is posted.
				if (null == IMManager.getInstance().t_tcp_ctg_dataHead) {
					postErrorMessage(whatGroupError, callback, -1, "已掉线");
					return;
				}

				Socket taskSocket = null;
				try {
					taskSocket = openSocket();

					OutputStream out = taskSocket.getOutputStream();
					AddFriendGroupRequest req = new AddFriendGroupRequest();
					// 设置请求头
					req.setSession(IMManager.getInstance().t_tcp_ctg_dataHead);
					// 设置好友分组名称
					req.setGroupName(groupName);
					// 设置分组类型
					req.setGroupType(groupType);
					out.write(req.encode());
					out.flush();
					// Half-closing the output sends end-of-stream after the request while keeping
					// the input side open for the reply.
					taskSocket.shutdownOutput();

					byte[] response = readResponse(taskSocket, callback,
							whatGroupError);
					// readResponse has already posted the error and closed the socket, so nothing
					// more is needed here.
					if (null == response)
						return;
					PacketHeader dataHead = PacketCodec
							.decodePacketHeader(response);
					if (GlobalConfig.debug)
						Log.i(logTag, "添加好友分组返回DataType::::::::"
								+ dataHead.getDataType());
					// 11011 is handled as success and 11012 as failure; any other data type posts
					// nothing, so the callback is not called.
					if (dataHead.getDataType() == 11011)// 添加好友分组成功
					{
						handleAddFriendGroupSuccess(response, callback);
					}

					else if (dataHead.getDataType() == 11012)// 添加好友分组失败
					{
						handleAddFriendGroupFailed(response, callback);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Reached when opening, writing, or decoding throws; the socket is closed here
					// because readResponse may not have run, and code -2 is posted.
					closeSocket(taskSocket);
					postErrorMessage(whatGroupError, callback, -2,
							"Socket初始化失败或数据发送异常");
				}
			}
		});
		thread.setName("AddFriendGroup");
		thread.start();
	}

	/**
	 * 添加好友
	 * 
	 * @param groupId
	 *            分组ID
	 * @param friendId
	 *            好友用户ID
	 * @param remark
	 *            备注名称
	 */
	public void addFriend(final int groupId, final int friendId,
			final String remark, final short status, final short flag,
			final AddFriendCB callback) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (!CommonUtils
						.isNetWorkConnected(IMManager.getInstance().ct)) {
					postErrorMessage(whatAddFriendError, callback, 0, "当前无网络");
					return;
				}
				if (null == IMManager.getInstance().t_tcp_ctg_dataHead) {
					postErrorMessage(whatAddFriendError, callback, -1, "已掉线");
					return;
				}

				Socket taskSocket = null;
				try {
					taskSocket = openSocket();

					OutputStream out = taskSocket.getOutputStream();
					AddFriendTcpRequest req = new AddFriendTcpRequest();
					req.setSession(IMManager.getInstance().t_tcp_ctg_dataHead);
					req.setGroupId(groupId);
					req.setFriendId(friendId);
					req.setRemark(remark);
					req.setStatus(status);
					req.setFlag(flag);
					// Encoded once so the bytes that are logged are exactly the bytes written.
					byte[] reqBytes = req.encode();
					if (GlobalConfig.debug) {
						Log.i(logTag, "发送添加好友Tcp共" + reqBytes.length + "个字节：");
						ByteArrays.printBytes(reqBytes);
					}
					out.write(reqBytes);
					out.flush();

					byte[] response = readResponse(taskSocket, callback,
							whatAddFriendError);
					if (null == response)
						return;
					PacketHeader dataHead = PacketCodec
							.decodePacketHeader(response);
					if (GlobalConfig.debug)
						Log.i(logTag, "添加好友返回DataType::::::::"
								+ dataHead.getDataType());
					// Only data type 11019 is handled; any other reply ends the thread without
					// calling the callback.
					if (dataHead.getDataType() == 11019)// 添加好友回包
					{
						handleAddFriendResponse(response, callback);
					}
				} catch (Exception e) {
					e.printStackTrace();
					closeSocket(taskSocket);
					postErrorMessage(whatAddFriendError, callback, -2,
							"Socket初始化失败或数据发送异常");
				}
			}
		});
		thread.setName("AddFriend");
		thread.start();
	}

	/**
	 * 查询单个用户资料
	 * 
	 * @param queryType
	 *            查询类型
	 * @param userId
	 *            用户ID
	 * @param callback
	 *            回调方法
	 */
	public void queryUserInfo(final int queryType, final int userId,
			final QueryUserInfoCB callback) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (!CommonUtils
						.isNetWorkConnected(IMManager.getInstance().ct)) {
					postErrorMessage(whatQueryError, callback, 0, "当前无网络");
					return;
				}
				if (null == IMManager.getInstance().t_tcp_ctg_dataHead) {
					postErrorMessage(whatQueryError, callback, -1, "已掉线");
					return;
				}

				Socket taskSocket = null;
				try {
					taskSocket = openSocket();

					OutputStream out = taskSocket.getOutputStream();
					QueryUserInfoRequest req = new QueryUserInfoRequest();
					// queryType and userId are passed through unchanged; their meaning is left to
					// QueryUserInfoRequest.
					req.setQueryType(queryType);
					req.setUserId(userId);
					req.setSession(IMManager.getInstance().t_tcp_ctg_dataHead);
					out.write(req.encode());
					out.flush();

					byte[] response = readResponse(taskSocket, callback,
							whatQueryError);
					if (null == response)
						return;
					PacketHeader dataHead = PacketCodec
							.decodePacketHeader(response);
					if (GlobalConfig.debug)
						Log.i(logTag, "查询单个用户资料返回DataType::::::::"
								+ dataHead.getDataType());
					// 11007 goes to the success handler and 11008 to the failure handler; any
					// other type posts nothing.
					if (dataHead.getDataType() == 11007)// 查询用户信息成功
					{
						handleQueryUserInfoSuccess(response, callback);
					}

					else if (dataHead.getDataType() == 11008)// 查询用户信息失败
					{
						handleQueryUserInfoFailed(response, callback);
					}
				} catch (Exception e) {
					e.printStackTrace();
					closeSocket(taskSocket);
					postErrorMessage(whatQueryError, callback, -2,
							"Socket初始化失败或数据发送异常");
				}
			}
		});
		thread.setName("queryUserInfo");
		thread.start();
	}

	/**
	 * 批量查询用户资料
	 * 
	 * @param userIds
	 *            查询的用户ID集合
	 * @param callback
	 *            回调函数
	 */
	public void queryUserInfoList(final List<Integer> userIds,
			final QueryUserInfoListCB callback) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (!CommonUtils
						.isNetWorkConnected(IMManager.getInstance().ct)) {
					postErrorMessage(whatListError, callback, 0, "当前无网络");
					return;
				}
				if (null == IMManager.getInstance().t_tcp_ctg_dataHead) {
					postErrorMessage(whatListError, callback, -1, "已掉线");
					return;
				}

				Socket taskSocket = null;
				try {
					taskSocket = openSocket();

					OutputStream out = taskSocket.getOutputStream();
					BatchQueryUserInfoRequest req = new BatchQueryUserInfoRequest();
					req.setSession(IMManager.getInstance().t_tcp_ctg_dataHead);
					// The id list is handed to the request as given; the encoding is done by
					// BatchQueryUserInfoRequest.
					req.setUserIds(userIds);
					out.write(req.encode());
					out.flush();

					byte[] response = readResponse(taskSocket, callback,
							whatListError);
					if (null == response)
						return;
					PacketHeader dataHead = PacketCodec
							.decodePacketHeader(response);
					if (GlobalConfig.debug)
						Log.i(logTag, "批量查询用户资料DataType::::::::"
								+ dataHead.getDataType());
					// Only 11069 is treated as a batch reply; any other data type leaves the
					// callback uncalled.
					if (dataHead.getDataType() == 11069)// 批量查询用户资料返回
					{
						handleQueryUserInfoListSuccess(response, callback);
					}
				} catch (Exception e) {
					e.printStackTrace();
					closeSocket(taskSocket);
					postErrorMessage(whatListError, callback, -2,
							"Socket初始化失败或数据发送异常");
				}
			}
		});
		thread.setName("queryUserInfoList");
		thread.start();
	}

	/**
	 * 处理添加好友回包
	 * 
	 * @param response
	 *            响应报文
	 * @param callback
	 *            回调方法
	 */
	private void handleAddFriendResponse(byte[] response,
			final AddFriendCB callback) {
		// 解析响应报文
		AddFriendProgressReply reply = new AddFriendProgressReply();
		// The reply is posted under whatAddFriendSuccess whatever resultCode holds, so the
		// callback's onSuccess receives every outcome and must interpret resultCode and the
		// message itself.
		reply.parse(response);
		// 被添加用户ID
		int dstUserId = reply.getDstUserId();
		// 添加好友类型
		short addrListType = reply.getAddrListType();
		// 处理结果
		short resultCode = reply.getResultCode();
		// 添加反馈信息
		String resultMessage = reply.getResultMessage();

		// With a null callback the parsed reply is discarded and no message is sent.
		if (null != callback) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("dstUserId", dstUserId);
			data.putShort("addrListType", addrListType);
			data.putShort("resultCode", resultCode);
			data.putString("resultStr", resultMessage);
			msg.setData(data);
			msg.obj = callback;
			msg.what = whatAddFriendSuccess;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 添加好友分组成功回包
	 */
	private void handleAddFriendGroupSuccess(byte[] response,
			AddFriendGroupCB callback) {
		if (GlobalConfig.debug) {
			Log.i(logTag, "添加好友分组成功返回TCP共" + response.length + "个字节：");
			ByteArrays.printBytes(response);
		}

		// The group id is assigned by the server and is known only from this reply.
		AddGroupSuccessReply reply = new AddGroupSuccessReply();
		reply.parse(response);
		// 添加到的分组ID
		int groupId = reply.getGroupId();
		// 添加到的分组名称
		String groupName = reply.getGroupName();
		short addrListType = reply.getAddrListType();

		if (null != callback) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("groupId", groupId);
			data.putShort("addrListType", addrListType);
			data.putString("groupName", groupName);
			msg.setData(data);
			msg.obj = callback;
			msg.what = whatGroupSuccess;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 添加好友分组失败回包
	 */
	private void handleAddFriendGroupFailed(byte[] response,
			AddFriendGroupCB callback) {
		if (GlobalConfig.debug) {
			Log.i(logTag, "添加好友分组失败返回TCP共" + response.length + "个字节：");
			ByteArrays.printBytes(response);
		}

		// The failure reply returns the group name along with the server's error code and text, so
		// the callback can tell which group failed.
		AddGroupFailReply reply = new AddGroupFailReply();
		reply.parse(response);
		// 添加的分组名称
		String groupName = reply.getGroupName();
		short addrListType = reply.getAddrListType();
		// 错误码
		short errorCode = reply.getErrorCode();
		// 错误描述
		String errorMessage = reply.getErrorMessage();

		if (null != callback) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("groupName", groupName);
			data.putShort("addrListType", addrListType);
			data.putShort("errorCode", errorCode);
			data.putString("errorStr", errorMessage);
			msg.setData(data);
			msg.obj = callback;
			msg.what = whatGroupFailed;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 处理查询用户资料成功回包
	 * 
	 * @param response
	 *            响应报文
	 * @param callback
	 *            回调方法
	 */
	private void handleQueryUserInfoSuccess(byte[] response, ErrorCB callback) {
		if (GlobalConfig.debug) {
			Log.i(logTag, "查询单个用户资料成功返回TCP共" + response.length + "个字节：");
			ByteArrays.printBytes(response);
		}

		// 用户资料解析类
		UserProfileParser parser = new UserProfileParser();
		// Only the user id and nickname are taken from the parsed profile and forwarded.
		parser.parseResponse(response);
		// 用户ID
		int dstUserId = parser.getUserId();
		// 昵称
		String nickName = parser.getNickName();

		if (null != callback) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("dstUserId", dstUserId);
			data.putString("nickName", nickName);
			msg.setData(data);
			msg.obj = callback;
			msg.what = whatQuerySuccess;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 查询单个用户资料失败
	 */
	private void handleQueryUserInfoFailed(byte[] response, ErrorCB callback) {
		if (GlobalConfig.debug) {
			Log.i(logTag, "查询单个用户资料失败返回TCP共" + response.length + "个字节：");
			ByteArrays.printBytes(response);
		}

		// 用户资料解析类
		UserProfileParser parser = new UserProfileParser();
		// The same parser handles the 11008 failure packet; here it supplies the request's session
		// id and the error fields in place of profile data.
		parser.parseResponse(response);
		// 请求标识ID
		int sessionId = parser.getSessionId();
		// 用户ID
		int dstUserId = parser.getUserId();
		// 错误码
		short errorCode = parser.getErrorCode();
		// 错误说明
		String errorMessage = parser.getErrorMessage();

		if (null != callback) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("sessionId", sessionId);
			data.putInt("dstUserId", dstUserId);
			data.putShort("errorCode", errorCode);
			data.putString("errorStr", errorMessage);
			msg.setData(data);
			msg.obj = callback;
			msg.what = whatQueryFailed;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 处理批量查询用户资料成功回包
	 * 
	 * @param response
	 *            响应报文
	 * @param callback
	 *            回调方法
	 */
	private void handleQueryUserInfoListSuccess(byte[] response,
			ErrorCB callback) {
		if (GlobalConfig.debug) {
			Log.i(logTag, "批量查询用户资料成功返回TCP共" + response.length + "个字节：");
			ByteArrays.printBytes(response);
		}

		// 用户资料解析类
		BatchUserInfoParser parser = new BatchUserInfoParser();
		// Parses the 11069 reply into the contact list that is passed to the callback.
		parser.parseResponse(response);
		// 用户资料列表
		List contacts = parser.getContacts();

		if (null != callback) {
			Message msg = new Message();
			Bundle data = new Bundle();
			// The parser's list must implement Serializable for this cast and putSerializable to
			// succeed; handleMessage reads it back under the same key.
			data.putSerializable("contactsList", (Serializable) contacts);
			msg.setData(data);
			msg.obj = callback;
			msg.what = whatListSuccess;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 发送Handler错误
	 * 
	 * @param errorWhat
	 *            handler.what
	 */
	private void postErrorMessage(int errorWhat, Object callback,
			int errorCode, String message) {
		// The callback is typed Object because errorWhat alone decides which callback type
		// handleMessage casts it to, so each caller must pair its what code with the matching
		// callback; a null callback posts nothing.
		if (null != callback) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("errorCode", errorCode);
			data.putString("errorStr", message);
			msg.setData(data);
			msg.obj = callback;
			msg.what = errorWhat;
			handler.sendMessage(msg);
		}
	}
}
