/*
 * Drives the client's UDP exchange with the IM server: login, heartbeats, text and voice messages,
 * delivery receipts, friend requests and logout. Each public send method stores its callback,
 * opens the socket if needed, and starts the shared receive loop if it is not running. It then
 * checks the network on a new thread and sends one datagram. Replies from a known server address
 * are read on the receive thread, decoded by packet type, and turned into database writes and
 * ordered broadcasts. Results reach callbacks as Message objects handled by the Handler on its own
 * thread. Flags such as loggingIn record which requests are in flight, so that a read timeout can
 * fail each of them.
 */
package com.melmeza.im.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;

import com.melmeza.im.callback.AgreeAddFriendCB;
import com.melmeza.im.callback.ErrorCB;
import com.melmeza.im.callback.KeepActiveCB;
import com.melmeza.im.callback.LoginRequestCB;
import com.melmeza.im.callback.LogoutCB;
import com.melmeza.im.callback.MessageCB;
import com.melmeza.im.data.bean.IMContact;
import com.melmeza.im.data.bean.IMInvite;
import com.melmeza.im.data.bean.IMLoginBean;
import com.melmeza.im.data.bean.IMMessage;
import com.melmeza.im.data.bean.MessageBody;
import com.melmeza.im.data.bean.TextMessageBody;
import com.melmeza.im.data.bean.VoiceMessageBody;
import com.melmeza.im.data.db.dao.ContactDao;
import com.melmeza.im.data.db.dao.InviteDao;
import com.melmeza.im.data.db.dao.MessageDao;
import com.melmeza.im.data.enumtype.MsgDirect;
import com.melmeza.im.data.enumtype.MsgStatus;
import com.melmeza.im.data.enumtype.MsgType;
import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.message.AddFriendRequest;
import com.melmeza.im.data.message.AddFriendResponse;
import com.melmeza.im.data.message.AddFriendSuccessResponse;
import com.melmeza.im.data.message.AgreeAddFriendRequest;
import com.melmeza.im.data.message.AuthFailedResponse;
import com.melmeza.im.data.message.AuthSuccessResponse;
import com.melmeza.im.data.message.HeartbeatPacket;
import com.melmeza.im.data.message.LoginRequest;
import com.melmeza.im.data.message.LogoutRequest;
import com.melmeza.im.data.message.MessageReceiptRequest;
import com.melmeza.im.data.message.OfflineMessage;
import com.melmeza.im.data.message.ReceivedTextMessage;
import com.melmeza.im.data.message.SendTextMessageRequest;
import com.melmeza.im.data.message.SendTextMessageResult;
import com.melmeza.im.global.GlobalConfig;
import com.melmeza.im.global.IMSp;
import com.melmeza.im.utils.ByteArrays;
import com.melmeza.im.utils.CommonUtils;
import com.melmeza.im.utils.DateUtils;
import com.melmeza.im.utils.PinyinUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Desp:UDP 客户端
 */
public class ImUdpClient {
	
	private final String logTag = ImUdpClient.class.getSimpleName();
	/**
	 * Created lazily by getInstance; the Handler field below is built during that first
	 * construction.
	 */
	private static ImUdpClient instance = null;
	
	/**
	 * The what codes for the handler; each value is distinct so one message matches one branch.
	 */
	private final int MSG_LOGIN_ERROR = 0;
	private final int MSG_LOGIN_FAILED = 1;
	private final int MSG_GATEWAY_ADDRESS = 2;
	private final int MSG_KEEP_ACTIVE_ERROR = 3;
	private final int MSG_KEEP_ACTIVE_SUCCESS = 4;
	private final int MSG_SEND_MESSAGE_ERROR = 5;
	private final int MSG_SEND_PROGRESS = 6;
	private final int MSG_SEND_RESULT = 7;
	private final int MSG_LOGOUT_ERROR = 8;
	private final int MSG_LOGOUT_SUCCESS = 9;
	private final int MSG_ADD_FRIEND_ERROR = 10;
	private final int MSG_ADD_FRIEND_SUCCESS = 11;
	
	/**
	 * Opened by initSocket and set to null by closeSocket; the receive loop and every send thread
	 * share this one socket.
	 */
	private DatagramSocket socket = null;
	public static int localPort = -1;// 本地端口号：在初始化Socket后会有值
	/**
	 * 25 * 1000 = 25000 ms; when no datagram arrives for this long, receive throws, and the loop
	 * fails every in-flight request and ends.
	 */
	private final int SOCKET_TIMEOUT = 25 * 1000; // 读数据超时时间(单位：毫秒)
	
	/**
	 * Send-time strings of offline messages already handled; a repeat of one of them is dropped.
	 */
	private List<String> receivedMsgKeys = new ArrayList<>();
	/**
	 * Request-time strings of incoming friend requests already handled, used the same way for
	 * dedup.
	 */
	private List<String> receivedInviteKeys = new ArrayList<>();
	
	private boolean receiving;// 接收线程是否在运行
	
	// 发送消息：用于自己发送消息返回的情况
	private boolean messageSending;
	/**
	 * Keyed by msgNumber; holds the same IMMessage objects passed to sendMessage, so the result
	 * handler can update and persist them.
	 */
	private LongSparseArray<IMMessage> pendingMessages = new LongSparseArray<IMMessage>();
	/**
	 * Must always hold the same keys as pendingMessages: handleTimeouts pairs the two maps by
	 * index, and that pairing works only while both sorted key sets match.
	 */
	private LongSparseArray<MessageCB> pendingMessageCallbacks = new LongSparseArray<MessageCB>();
	
	// 心跳
	private boolean keepActiveRunning;
	/**
	 * Starts at 0 and is incremented before use, so the first heartbeat key is 1.
	 */
	private long keepActiveCounter;
	/**
	 * Heartbeat callbacks keyed by their counter value; one server reply completes every entry
	 * present at that moment.
	 */
	private LongSparseArray<KeepActiveCB> keepActiveCallbacks = new LongSparseArray<KeepActiveCB>();
	
	// 网守认证
	private boolean loggingIn;
	/**
	 * Kept after login so that the TCP stage can reuse it and isFromServer can accept replies from
	 * its server address.
	 */
	private IMLoginBean imLoginBean;
	private LoginRequestCB loginCallback;
	
	// 退出
	private boolean loggingOut;
	private LogoutCB logoutCallback;
	
	// 添加好友
	private boolean addingFriend;
	/**
	 * Only the previous add-friend reply is remembered, so a repeat is skipped only when it
	 * directly follows the same user's reply; the field starts at 0.
	 */
	private int lastContactUserId;// 记录上一个添加的好友，防止重复处理
	private AgreeAddFriendCB addFriendCallback;
	
	// 在主线程中分发回调结果
	private Handler handler = new Handler()
	{
		// Runs on the thread whose Looper the Handler took at construction. Three separate
		// if-chains test message.what, but each code appears in only one branch, so a message
		// triggers at most one block. Flags such as loggingIn are cleared here, not on the network
		// threads.
		public void handleMessage(Message message)
		{
			if (message.what == MSG_LOGIN_ERROR)// 连接IM失败
			{
				loggingIn = false;
				Bundle data = message.getData();
				int errorCode = data.getInt("errorCode");
				String errorStr = data.getString("errorStr");
				if (null != loginCallback)
				{
					loginCallback.onError(errorCode, errorStr);
				}
			}
			else if (message.what == MSG_LOGIN_FAILED)// 连接IM失败
			{
				loggingIn = false;
				Bundle data = message.getData();
				int errorCode = data.getInt("errorCode");
				String errorStr = data.getString("errorStr");
				if (null != loginCallback)
				{
					loginCallback.onFailed(errorCode, errorStr);
				}
			}
			else if (message.what == MSG_GATEWAY_ADDRESS)
			{
				// On auth success the UDP stage ends and login continues over TCP with the same
				// bean and callback, so the loginCallback receives the final outcome from
				// ChatTcpClient.
				loggingIn = false;
				// 连接TCP
				ChatTcpClient.getInstance().sendLoginRequest(imLoginBean, loginCallback);
			}
			if (message.what == MSG_KEEP_ACTIVE_ERROR) 
			{
				Bundle data = message.getData();
				int errorCode = data.getInt("errorCode");
				String errorStr = data.getString("errorStr");
				long keepNumber = data.getLong("keepNumber");
				// The callback travels inside the Bundle under "callback"; postKeepActiveResult
				// and the heartbeat-reply branch both put it there.
				KeepActiveCB callback = (KeepActiveCB) data.getSerializable("callback");
				if (null != callback) 
				{
					callback.onError(errorCode, errorStr);
				}
				// Removing by the key carried in the message lets several heartbeats finish
				// independently; keepActiveRunning drops only when none remain.
				keepActiveCallbacks.remove(keepNumber);
				if (keepActiveCallbacks.size() == 0) 
				{
					keepActiveRunning = false;
				}
				
			} 
			else if (message.what == MSG_KEEP_ACTIVE_SUCCESS) 
			{
				Bundle data = message.getData();
				long keepNumber = data.getLong("keepNumber");
				KeepActiveCB callback = (KeepActiveCB) data.getSerializable("callback");
				if (null != callback) 
				{
					callback.onSuccess();
				}
				keepActiveCallbacks.remove(keepNumber);
				if (keepActiveCallbacks.size() == 0)
				{
					keepActiveRunning = false;
				}
			}
			
			if (message.what == MSG_SEND_MESSAGE_ERROR) {
				Bundle data = message.getData();
				int errorCode = data.getInt("errorCode");
				String errorStr = data.getString("errorStr");
				IMMessage imMessage = (IMMessage) data.getSerializable("message");
				MessageCB callback = (MessageCB) data.getSerializable("callback");
				if (null != imMessage) 
				{
					// A failed send is persisted as FAIL and removed from both pending maps
					// together, so the two maps keep the same keys.
					imMessage.setMsgStatus(MsgStatus.FAIL);
					MessageDao messageDao = new MessageDao(IMManager.getInstance().ct);
					messageDao.updateOneMessage(imMessage);
					long msgNumber = imMessage.getMsgNumber();
					pendingMessages.delete(msgNumber);
					pendingMessageCallbacks.delete(msgNumber);
					if (pendingMessageCallbacks.size() == 0)
					{
						messageSending = false;
					}
				}
				if (null != callback)
				{
					callback.onError(errorCode, errorStr);
				}
			} 
			else if (message.what == MSG_SEND_PROGRESS)
			{
				Bundle data = message.getData();
				int progress = data.getInt("progress");
				String status = data.getString("status");
				IMMessage imMessage = (IMMessage) data.getSerializable("message");
				MessageCB callback = (MessageCB) data.getSerializable("callback");
				// Marks the stored message INPROGRESS; sendMessage posts this before the datagram
				// goes out, so a later SEND_RESULT overwrites the status.
				if (null != imMessage) 
				{
					imMessage.setMsgStatus(MsgStatus.INPROGRESS);
					MessageDao messageDao = new MessageDao(IMManager.getInstance().ct);
					messageDao.updateOneMessage(imMessage);
				}
				if (null != callback) 
				{
					callback.onProgress(progress, status);
				}
			} 
			else if (message.what == MSG_SEND_RESULT) 
			{
				Bundle data = message.getData();
				short resultCode = data.getShort("resultCode");
				String resultStr = data.getString("resultStr");
				long msgNumber = data.getLong("msgNumber");
				int dstUserId = data.getInt("dstUserId");
				MessageCB callback = (MessageCB) data.getSerializable("callback");
				// 先查询，才能更新状态
				IMMessage imMessage = pendingMessages.get(msgNumber);
				// A result for an unknown msgNumber finds no message; the entries are still
				// deleted and the callback, if any, still receives the result.
				if (null != imMessage) 
				{
					if (100 == resultCode || 103 == resultCode)
					{
						// 100或者103表示发送成功
						imMessage.setMsgStatus(MsgStatus.SUCCESS);
					} 
					else 
					{
						imMessage.setMsgStatus(MsgStatus.FAIL);
					}
					MessageDao messageDao = new MessageDao(IMManager.getInstance().ct);
					messageDao.updateOneMessage(imMessage);
				}
				// Deleting from both maps in the same step keeps the index pairing that
				// handleTimeouts depends on.
				pendingMessages.delete(msgNumber);
				pendingMessageCallbacks.delete(msgNumber);
				if (pendingMessageCallbacks.size() == 0)
				{
					messageSending = false;
				}
				if (null != callback)
				{
					callback.onResult(resultCode, resultStr, msgNumber, dstUserId);
				}
			}
			
			if (message.what == MSG_ADD_FRIEND_ERROR) 
			{
				addingFriend = false;
				Bundle data = message.getData();
				int errorCode = data.getInt("errorCode");
				String errorStr = data.getString("errorStr");
				if (null != addFriendCallback) 
				{
					addFriendCallback.onError(errorCode, errorStr);
				}
			}
			else if (message.what == MSG_ADD_FRIEND_SUCCESS) 
			{
				addingFriend = false;
				Bundle data = message.getData();
				// The contact is stored under the IMContact simple name key, which is the same key
				// the receive thread uses when it builds this Bundle.
				IMContact contact = (IMContact) data.getSerializable(IMContact.class.getSimpleName());
				if (null != addFriendCallback) 
				{
					addFriendCallback.onSuccess(contact);
				}
			}
			
			// Logout results clear loggingOut whether they are errors or successes, so a later
			// timeout does not report the same logout again.
			if (message.what == MSG_LOGOUT_ERROR) 
			{
				loggingOut = false;
				Bundle data = message.getData();
				int errorCode = data.getInt("errorCode");
				String errorStr = data.getString("errorStr");
				if (null != logoutCallback) 
				{
					logoutCallback.onError(errorCode, errorStr);
				}
			} 
			else if (message.what == MSG_LOGOUT_SUCCESS) 
			{
				loggingOut = false;
				if (null != logoutCallback) 
				{
					logoutCallback.onSuccess();
				}
			}
		}
	};
	
	private ImUdpClient() {
		super();
	}
	
	/**
	 * Not synchronized; the first call must come from a thread with a Looper, because the Handler
	 * field is created with the no-argument constructor, which takes the current thread's Looper.
	 */
	public static ImUdpClient getInstance() {
		if (instance == null) {
			instance = new ImUdpClient();
		}
		return instance;
	}

	/**
	 * 初始化UDP接口
	 */
	private boolean initSocket()
	{
		if (GlobalConfig.debug)
		{
			Log.i(logTag, "初始化socket");
		}
		try 
		{
			// Binds to any free local port; the 25 s read timeout applies to every receive on this
			// socket.
			socket = new DatagramSocket();
			socket.setSoTimeout(SOCKET_TIMEOUT);// 设置超时时间
			// Published so other code can read the local UDP port once a socket exists; it stays
			// -1 until then.
			localPort = socket.getLocalPort();
			return true;
		} 
		catch (SocketException e) 
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/*
	 * 关闭Socket
	 */
	public void closeSocket()
	{
		// Sets socket to null so the next send method opens a new one; a receive blocked on the
		// closed socket throws and ends the loop through its catch.
		if (null != socket)
		{
			Log.i(logTag, "关闭Socket...");
			socket.close();
			socket = null;
		}
	}
	
	/**
	 * 启动接收数据线程
	 */
	public void startReceiveThread()
	{
		// Only one loop should run. The callers start it only while receiving is false, so it is
		// set before the thread starts.
		receiving = true;
		Thread receiveThread = new Thread(new Runnable() {

			@Override
			public void run()
			{
				// Counts loop iterations, datagrams from unknown senders included, for debug
				// logging only.
				int count = 0;
				while (receiving)
				{
					count++;
					try 
					{
						// A new 4096-byte buffer each pass, so the objects built from a packet
						// never share bytes with the next one.
						byte[] buf = new byte[4096];
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						socket.receive(packet);
						// Datagrams from any address other than gkIp or the login server are
						// dropped before decoding.
						if (!isFromServer(packet.getAddress()))
						{
							continue;
						}
						// getData returns the whole 4096-byte buffer, not only the received bytes,
						// so the logged length is always 4096.
						byte[] byteBuffers = packet.getData();
						if (GlobalConfig.debug)
						{
							Log.i(logTag, "UDP 第" + count + "次返回：" + byteBuffers.length + "个字节：");
							ByteArrays.printBytes(byteBuffers);
						}
						// 1.获取包头，从而判断包的类型
						int packetType = PacketCodec.decodeInfo(byteBuffers).getPacketType();
						if (GlobalConfig.debug)
						{
							Log.i(logTag, "UDP-PacketType:::::::::::" + packetType);
						}
						// 登陆认证
						if (packetType == 11500)
						{
							AuthSuccessResponse authSuccessResponse = new AuthSuccessResponse();
							authSuccessResponse.parseResponse(byteBuffers);
							// The server addresses from this reply become gkIp and gkPort; later
							// sends and isFromServer use gkIp.
							IMManager.getInstance().gkIp = authSuccessResponse.getGkIp();
							IMManager.getInstance().gkPort = authSuccessResponse.getGkPort();
							
							Message message = new Message();
							message.what = MSG_GATEWAY_ADDRESS;
							handler.sendMessage(message);
							
						} 
						else if (packetType == 11501)
						{
							AuthFailedResponse authFailedResponse = new AuthFailedResponse();
							authFailedResponse.parseResponse(byteBuffers);
							short errorCode = authFailedResponse.getErrorCode();
							String errorStr = authFailedResponse.getErrorMessage();
							postResult(MSG_LOGIN_FAILED, errorCode, errorStr);
						} 
						// 保持心跳
						else if (packetType == 13009)
						{
							// The flag drops before the success messages are posted, so a timeout
							// that follows does not report these heartbeats as errors.
							keepActiveRunning = false;
							HeartbeatPacket heartbeatPacket = new HeartbeatPacket();
							heartbeatPacket.processReply(byteBuffers);
							// One message per registered callback; with keys 1, 2 and 3 pending,
							// one reply posts three success messages, and each handler call
							// removes its own key.
							for (int i = 0; i < keepActiveCallbacks.size(); i++)
							{
								Bundle data = new Bundle();
								data.putLong("keepNumber", keepActiveCallbacks.keyAt(i));
								data.putSerializable("callback", keepActiveCallbacks.valueAt(i));
								Message message = new Message();
								message.setData(data);
								message.what = MSG_KEEP_ACTIVE_SUCCESS;
								handler.sendMessage(message);
							}
						}
						// 发送文本消息的结果
						else if (packetType == 13005)
						{
							SendTextMessageResult result = new SendTextMessageResult();
							result.parse(byteBuffers);
							long msgNumber = result.getMsgNumber();
							int dstUserId = result.getDstUserId();
							short resultCode = result.getResultCode();
							String resultStr = result.getResultStr();
							
							// Null when the msgNumber was never registered; the handler then skips
							// the callback.
							MessageCB callback = pendingMessageCallbacks.get(msgNumber);
							Message message = new Message();
							Bundle data = new Bundle();
							data.putShort("resultCode", resultCode);
							data.putString("resultStr", resultStr);
							data.putLong("msgNumber", msgNumber);
							data.putInt("dstUserId", dstUserId);
							data.putSerializable("callback", callback);
							message.setData(data);
							message.what = MSG_SEND_RESULT;
							handler.sendMessage(message);
						}
						// 收到服务器转发的消息
						else if (packetType == 13004)
						{
							// Content in the voice form (see isVoice) becomes a VOICE message with
							// a length and a URL; anything else becomes TEXT.
							ReceivedTextMessage textMessage = new ReceivedTextMessage();
							textMessage.parse(byteBuffers);
							final int fromUserId = textMessage.getFromUserId();
							final long msgNumber = textMessage.getMsgNumber();
							String message = textMessage.getMessage();
							IMMessage imMessage = new IMMessage();
							MessageBody msgBody = null;
							// A message of the voice form (see isVoice) is handled as voice: the first
							// field is the length in whole digits and the second is the server URL.
							if (isVoice(message)) 
							{
								String[] msgArray = message.split("\\{\\*\\*\\}");
								imMessage.setMsgType(MsgType.VOICE);
								msgBody = new VoiceMessageBody();
								((VoiceMessageBody)msgBody).setLength(Integer.parseInt(msgArray[0]));
								((VoiceMessageBody)msgBody).setServerUrl(msgArray[1]);
							}
							else
							{
								imMessage.setMsgType(MsgType.TEXT);
								msgBody = new TextMessageBody();
								((TextMessageBody)msgBody).setContent(message);
							}
							imMessage.setMsgBody(msgBody);
							// The message is stored from the local user's view: userId is this
							// user, dstUserId is the sender, and the time is the local receive
							// time.
							IMSp imsp = new IMSp(IMManager.getInstance().ct);
							int userId = imsp.getUserId();
							imMessage.setMsgDirect(MsgDirect.RECEIVE);
							imMessage.setMsgStatus(MsgStatus.INPROGRESS);
							imMessage.setUserId(userId);
							imMessage.setDstUserId(fromUserId);
							imMessage.setMsgNumber(msgNumber);
							imMessage.setMsgTime(System.currentTimeMillis());
							
							MessageDao messageDao = new MessageDao(IMManager.getInstance().ct);
							// The row id from the insert is set on the message before the
							// broadcast, so receivers get the stored row's id.
							long id = messageDao.insertOneMessage(imMessage);
							imMessage.setId(id);
							
							Bundle imMessageBundle = new Bundle();
							imMessageBundle.putSerializable(IMMessage.class.getSimpleName(), imMessage);
							// The receipt runs on a new thread so the receive loop goes on without
							// waiting for the send.
							IMManager.getInstance().sendOrderedBroadcast(IMManager.RECEIVE_MESSAGE_ACTION, imMessageBundle);
							
							// 发送接收回执
							Thread thread = new Thread(new Runnable() {
								
								@Override
								public void run() {
									sendMessageReceipt(fromUserId, msgNumber);
								}
							});
							thread.setName("textMsgResult");
							thread.start();
						}
						// 客户端收到离线缓存
						else if (packetType == 13026)
						{
							// Offline messages are deduplicated by send-time string alone; two
							// different messages with the same send time count as one.
							boolean isDuplicate = false;
							OfflineMessage offlineMessage = new OfflineMessage();
							offlineMessage.parse(byteBuffers);
							int fromUserId = offlineMessage.getFromUserId();
							String message = offlineMessage.getMessage();
							String msgSendTime = offlineMessage.getMsgSendTime();
							// 1.判断是否有缓存
							if (!receivedMsgKeys.isEmpty())
							{
								// 当没有相同的key的时候，才存进去作为判重机制
								for (int j = 0; j < receivedMsgKeys.size(); j++)
								{
									// 当包是重复的
									if (msgSendTime.equals(receivedMsgKeys.get(j)))
									{
										// A match anywhere in the list marks the packet as a
										// repeat and stops the scan without adding it.
										isDuplicate = true;
										break;
									}
									// 说明此包是第一次发送过来的
									if (j == (receivedMsgKeys.size() - 1))
									{
										// Reaching the last index with no match means the key is
										// new, so it is appended; the scan gives the same result
										// as a contains check followed by an add.
										receivedMsgKeys.add(msgSendTime);
										break;
									}
								}
							}
							else
							{
								receivedMsgKeys.add(msgSendTime);
							}
							// 只有是第一次来的包，才是有效包，才处理
							if (!isDuplicate)
							{
								// Built like a live message, except that no receipt is sent,
								// msgNumber is 0 and the time comes from the server's send time.
								IMMessage imMessage = new IMMessage();
								MessageBody msgBody = null;
								if (isVoice(message)) 
								{
									String[] msgArray = message.split("\\{\\*\\*\\}");
									imMessage.setMsgType(MsgType.VOICE);
									msgBody = new VoiceMessageBody();
									((VoiceMessageBody)msgBody).setLength(Integer.parseInt(msgArray[0]));
									((VoiceMessageBody)msgBody).setServerUrl(msgArray[1]);
								}
								else
								{
									imMessage.setMsgType(MsgType.TEXT);
									msgBody = new TextMessageBody();
									((TextMessageBody)msgBody).setContent(message);
								}
								imMessage.setMsgBody(msgBody);
								IMSp imsp = new IMSp(IMManager.getInstance().ct);
								int userId = imsp.getUserId();
								imMessage.setMsgDirect(MsgDirect.RECEIVE);
								imMessage.setMsgStatus(MsgStatus.INPROGRESS);
								imMessage.setUserId(userId);
								imMessage.setDstUserId(fromUserId);
								// 离线缓存包没有msgNumber字段，所以设置为0
								imMessage.setMsgNumber(0);
								// DateUtils parses the server's send-time string into the stored
								// message time.
								imMessage.setMsgTime(DateUtils.parseTime(msgSendTime));
								
								MessageDao messageDao = new MessageDao(IMManager.getInstance().ct);
								long id = messageDao.insertOneMessage(imMessage);
								imMessage.setId(id);
								
								Bundle imMessageBundle = new Bundle();
								imMessageBundle.putSerializable(IMMessage.class.getSimpleName(), imMessage);
								IMManager.getInstance().sendOrderedBroadcast(IMManager.RECEIVE_MESSAGE_ACTION, imMessageBundle);
							}
						}
						// 客户端收到添加好友的响应
						else if (packetType == 13024) 
						{
							// Handles a completed friendship: stores the contact, marks a matching
							// invite AGREED, then notifies the callback and broadcast listeners.
							AddFriendSuccessResponse addFriendResponse = new AddFriendSuccessResponse();
							addFriendResponse.parse(byteBuffers);
							final int userId = addFriendResponse.getUserId();
							String nickName = addFriendResponse.getNickName();
							String signature = addFriendResponse.getSignature();
							int faceImage = addFriendResponse.getFaceImage();
							String customFaceImageId = addFriendResponse.getCustomFaceImageId();
							int groupId = addFriendResponse.getGroupId();
							short userStatus = addFriendResponse.getUserStatus();
							// Only a userId different from the previous reply's is handled; a
							// repeat of the same user in a row is dropped.
							if (userId != lastContactUserId)
							{
								lastContactUserId = userId;
								IMContact contact = new IMContact();
								contact.setUserId(userId);
								contact.setNickName(nickName);
								contact.setIdioGraph(signature);
								contact.setFaceImage(faceImage);
								contact.setCustomFaceImageId(customFaceImageId);
								contact.setGroupId(groupId);
								contact.setUserStatus(userStatus);
								// The header name falls back to the numeric userId when the
								// nickname is null or empty, for example "1024".
								String headerName = String.valueOf(userId);
								if (!TextUtils.isEmpty(nickName)) 
								{
									contact.setNickName(nickName);
									headerName = nickName;
								}
								contact.setHeaderName(headerName);
								
								// With a digit first, as in "1024", the header is "#"; otherwise
								// the header comes from the pinyin of the first character.
								char digitOrLetter = headerName.charAt(0);
								if (Character.isDigit(digitOrLetter))
								{
									contact.setHeader("#");
								}
								else
								{
									// The header is the whole pinyin of the first character
									// upper-cased; if that result does not start with a Latin
									// letter, it becomes "#".
									contact.setHeader(PinyinUtils.toPinyin(headerName.substring(0, 1)).toUpperCase());
									char letter = contact.getHeader().toLowerCase().charAt(0);
									if (letter < 'a' || letter > 'z'){
										contact.setHeader("#");
									}
								}
								
								ContactDao contactDao = new ContactDao(IMManager.getInstance().ct);
								contactDao.saveOneContact(contact);
								
								IMSp imsp = new IMSp(IMManager.getInstance().ct);
								int selfUserId = imsp.getUserId();
								InviteDao inviteDao = new InviteDao(IMManager.getInstance().ct);
								// Looks up an invite between this user and the new contact; if one
								// exists, it is rewritten under its srcUserId with status AGREED.
								IMInvite invite = inviteDao.getOneInvite(selfUserId, userId);
								if (null != invite)
								{
									invite.setStatus(IMInvite.Status.AGREED);// 更新此条记录为已添加，方便UI显示
									inviteDao.replaceOneInvite(selfUserId, invite.getSrcUserId(), invite);
								}
								
								// send broadcast receive
								Bundle data = new Bundle();
								data.putSerializable(IMContact.class.getSimpleName(), contact);
								// The success message goes to the handler only when a callback
								// exists; the broadcast below is sent either way.
								if (null != addFriendCallback)
								{
									Message message = new Message();
									message.setData(data);
									message.what = MSG_ADD_FRIEND_SUCCESS;
									handler.sendMessage(message);
								}
								IMManager.getInstance().sendOrderedBroadcast(IMManager.RECEIVE_ADD_FRIEND_SUCCESS_ACTION, data);
							}
							
						}
						else if (packetType == 13025) 
						{
							// This reply is parsed and nothing else is done with it.
							AddFriendResponse addFriendResponse = new AddFriendResponse();
							addFriendResponse.parseResponse(byteBuffers);
						}
						// 对方添加自己为好友
						else if (packetType == 13022) 
						{
							// Handles a friend request from another user: deduplicates it by
							// request time, stores it as RECEIVE_WAITING and broadcasts it.
							AddFriendRequest addFriendRequest = new AddFriendRequest();
							addFriendRequest.parse(byteBuffers);
							
							// 获取消息相关属性并存储起来
							int srcUserId = addFriendRequest.getSrcUserId();
							String userValidateInfo = addFriendRequest.getValidateInfo();
							long listId = addFriendRequest.getListId();
							int validateId = addFriendRequest.getValidateId();
							short allowDstUserAddMe = addFriendRequest.getAllowDstUserAddMe();
							short addrListType = addFriendRequest.getAddrListType();
							String requestDateTime = addFriendRequest.getRequestDateTime();
							
							// Same dedup scan as for offline messages: a request time seen before
							// is dropped, and a new one is appended.
							boolean isDuplicate = false;
							if (!receivedInviteKeys.isEmpty())
							{
								for (int i = 0; i < receivedInviteKeys.size(); i++) 
								{
									if (requestDateTime.equals(receivedInviteKeys.get(i)))
									{
										isDuplicate = true;
										break;
									}
									// 说明此次的包是第一次发过来的
									if (i == (receivedInviteKeys.size() - 1))
									{
										receivedInviteKeys.add(requestDateTime);
										break;
									}
								}
							}
							else
							{
								receivedInviteKeys.add(requestDateTime);
							}
							
							if (!isDuplicate) 
							{
								// 请求方
								IMInvite invite = new IMInvite();
								invite.setSrcUserId(srcUserId);
								invite.setUserValidateInfo(userValidateInfo);
								invite.setListId(listId);
								invite.setValidateId(validateId);
								invite.setAllowDstUserAddMe(allowDstUserAddMe);
								invite.setAddrListType(addrListType);
								// The server's request-time string is parsed into the stored
								// invite time.
								invite.setRequestDateTime(DateUtils.parseTime(requestDateTime));
								invite.setStatus(IMInvite.Status.RECEIVE_WAITING);// 表示收到通知，自己处于待验证状态
								
								// 被请求方保存验证请求，存到本地sqlite数据中
								IMSp imsp = new IMSp(IMManager.getInstance().ct);
								int userId = imsp.getUserId();
								InviteDao inviteDao = new InviteDao(IMManager.getInstance().ct);
								// Stored with replace semantics keyed by this user and the
								// requester, so a newer request from the same user takes the place
								// of the older row.
								inviteDao.replaceOneInvite(userId, srcUserId, invite);
								
								// send broadcast
								Bundle data = new Bundle();
								data.putSerializable(IMInvite.class.getSimpleName(), invite);
								// The invite goes out as an ordered broadcast under its simple
								// class name.
								IMManager.getInstance().sendOrderedBroadcast(IMManager.RECEIVE_INVITE_ACTION, data);
							}
						}
						// 退出登录的响应
						else if (packetType == 13007)
						{
							// Clearing the flag ends the loop after this pass, and the socket is
							// then closed below.
							receiving = false;
							Message message = new Message();
							message.what = MSG_LOGOUT_SUCCESS;
							handler.sendMessage(message);
						}
					} 
					catch (Exception e) 
					{
						// A read timeout, a socket closed from another thread or a parse failure
						// all end up here and stop the loop.
						e.printStackTrace();
						receiving = false;
						// Each in-flight request fails with code -4 instead of waiting for a reply
						// that this loop can no longer read.
						handleTimeouts();
					}
				}
				// Closing here means the next send method opens a new socket and starts a new
				// loop.
				closeSocket();
			}
		});
		receiveThread.setName("UDP-ReceiveThread");
		receiveThread.start();
	}
	
	/**
	 * A voice message's content is "length{**}url", the length in digits. Any other content, with
	 * the separator or not, is a text message.
	 */
	private static boolean isVoice(String message)
	{
		// Splits on the literal separator "{**}". Trailing empty parts are dropped, so "12{**}"
		// gives one part and counts as text.
		String[] msgArray = message.split("\\{\\*\\*\\}");
		return msgArray.length > 1 && msgArray[0].matches("\\d{1,9}");
	}
	
	/**
	 * 判断数据包是否来自网守或网关服务器
	 */
	private boolean isFromServer(InetAddress address)
	{
		// A packet with no address is rejected.
		if (null == address)
		{
			return false;
		}
		try
		{
			// Before auth succeeds gkIp is empty, so only the login server's address passes.
			String gkIp = IMManager.getInstance().gkIp;
			if (!TextUtils.isEmpty(gkIp) && address.equals(InetAddress.getByName(gkIp)))
			{
				return true;
			}
			// Read once into a local so both checks use the same bean.
			IMLoginBean loginBean = imLoginBean;
			if (null != loginBean && !TextUtils.isEmpty(loginBean.getServerIp())
					&& address.equals(InetAddress.getByName(loginBean.getServerIp())))
			{
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 处理网络超时问题
	 */
	private void handleTimeouts()
	{
		// Code -4 marks a read timeout. The other codes are 0 for socket init failure, -1 for no
		// network, -2 for offline or a failed login send, and -3 for a send exception.
		int errorCode = -4;
		String errorStr = "读取数据超时";
		// messageSending is raised only when a send had a callback, so messages sent without one
		// are not reported here.
		if (messageSending)// 消息发送
		{
			// valueAt(i) of the two maps refers to the same msgNumber only while both maps hold
			// identical keys.
			for (int i = 0; i < pendingMessages.size(); i++) 
			{
				postMessageResult(MSG_SEND_MESSAGE_ERROR, pendingMessages.valueAt(i), pendingMessageCallbacks.valueAt(i), 
						errorCode, errorStr);
			}
		}
		// Each flag is raised only after its request was sent, so only requests still waiting for
		// a reply are failed.
		if (loggingIn)// 登录
		{
			postResult(MSG_LOGIN_ERROR, errorCode, errorStr);
		}
		if (addingFriend)// 添加好友
		{
			postResult(MSG_ADD_FRIEND_ERROR, errorCode, errorStr);
		}
		if (loggingOut)// 退出登录
		{
			postResult(MSG_LOGOUT_ERROR, errorCode, errorStr);
		}
		// Error messages carry the heartbeat keys, so the handler removes each entry and clears
		// keepActiveRunning once the map is empty.
		if (keepActiveRunning) 
		{
			for (int i = 0; i < keepActiveCallbacks.size(); i++) 
			{
				postKeepActiveResult(MSG_KEEP_ACTIVE_ERROR, keepActiveCallbacks.keyAt(i), keepActiveCallbacks.valueAt(i), 
						errorCode, errorStr);
			}
		}
	}
	
	/**
	 * 发送文本消息的接收回执，告知服务器该消息已接收
	 */
	private void sendMessageReceipt(int fromUserId, long msgNumber)
	{
		// Skipped quietly with no socket or no session; the sender is not told.
		if (socket == null || null == IMManager.getInstance().t_udp_ctg_packetHead)
		{
			return;
		}
		final MessageReceiptRequest receiptRequest = new MessageReceiptRequest();
		// The receipt echoes the sender's userId and msgNumber so the server can match it to the
		// message it forwarded.
		receiptRequest.setSession(IMManager.getInstance().t_udp_ctg_packetHead);
		receiptRequest.setUserId(fromUserId);
		receiptRequest.setMsgNumber(msgNumber);
		receiptRequest.setResponseMessage("besying...");
		try 
		{
			byte[] msgBytes = receiptRequest.toBytes();
			if (GlobalConfig.debug) 
			{
				System.out.println("发送UDP_CTG_IMTEXTMSGRESULT共" + msgBytes.length + "个字节："); 
				ByteArrays.printBytes(msgBytes);
			}
			// Receipts and all other session requests go to gkIp and gkUdpPort; only login uses
			// the bean's server address.
			DatagramPacket packet = new DatagramPacket(msgBytes, msgBytes.length, 
					InetAddress.getByName(IMManager.getInstance().gkIp), IMManager.getInstance().gkUdpPort);
			socket.send(packet);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 同意别人添加自己为好友消息
	 * @param imInvite 被添加信息
	 * @param callback
	 */
	public void sendAgreeAddFriend(final IMInvite imInvite, AgreeAddFriendCB callback)
	{
		// The callback is replaced on every call, so only the latest caller is told of a later
		// add-friend result.
		addFriendCallback = callback;
		// The socket is opened and the receive loop started on the calling thread; only the
		// network check and the send run on a new thread.
		if (null == socket || socket.isClosed()) 
		{
			if (!initSocket()) 
			{
				postResult(MSG_ADD_FRIEND_ERROR, 0, "socket初始化失败");
				return;
			}
		}
		// Started before the send thread so that the reply cannot arrive while no loop is reading.
		if (!receiving)
		{
			startReceiveThread();
		}
		// 不允许在UI线程中进行网络操作，所以就需要开启一个线程来做
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// 检测当前网络
				boolean result = CommonUtils.isNetWorkConnected(IMManager.getInstance().ct);
				if (!result)
				{
					postResult(MSG_ADD_FRIEND_ERROR, -1, "当前无网络");
					return;
				}
				// packetHead为null表示已掉线
				if (null == IMManager.getInstance().t_udp_ctg_packetHead)
				{
					postResult(MSG_ADD_FRIEND_ERROR, -2, "已掉线");
					return;
				}
				try 
				{
					// The request copies the invite's ids and result fields and adds the current
					// session header.
					AgreeAddFriendRequest agreeRequest = new AgreeAddFriendRequest();
					agreeRequest.setSession(IMManager.getInstance().t_udp_ctg_packetHead);
					agreeRequest.setAddSrcUser(imInvite.getAddSrcUser());
					agreeRequest.setResultType(imInvite.getResultType());
					agreeRequest.setGroupId(imInvite.getGroupId());
					agreeRequest.setAddrListType(imInvite.getAddrListType());
					agreeRequest.setListId(imInvite.getListId());
					agreeRequest.setValidateId(imInvite.getValidateId());
					byte[] agreeRequestBytes = agreeRequest.toBytes();
					if (GlobalConfig.debug) 
					{
						Log.i(logTag, "发送同意被加为好友共" + agreeRequestBytes.length + "个字节：");
						ByteArrays.printBytes(agreeRequestBytes);
					}
					DatagramPacket packet = new DatagramPacket(
							agreeRequestBytes,
							agreeRequestBytes.length, 
							InetAddress.getByName(IMManager.getInstance().gkIp), 
							IMManager.getInstance().gkUdpPort);
					socket.send(packet);
					// Raised only after a successful send, so a timeout reports an error only when
					// a request was really sent.
					addingFriend = true;
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					postResult(MSG_ADD_FRIEND_ERROR, -3, "send抛出异常");
					// On a send failure the socket is closed, which also ends a receive loop
					// blocked on it.
					closeSocket();
				}
			}
		});
		thread.setName("agreeAddFriend");
		thread.start();
	}
	
	/**
	 * 发送文本或语音消息
	 * @param imMessage
	 * @param callback
	 */
	public void sendMessage(final IMMessage imMessage, MessageCB callback)
	{
		// Registered before the socket checks, so every failure path posts MSG_SEND_MESSAGE_ERROR,
		// which removes these entries again.
		pendingMessages.put(imMessage.getMsgNumber(), imMessage);
		pendingMessageCallbacks.put(imMessage.getMsgNumber(), callback);
		// Same socket and receive-loop setup as the other send methods.
		if (null == socket || socket.isClosed())
		{
			if (!initSocket())
			{
				postMessageResult(MSG_SEND_MESSAGE_ERROR, imMessage, callback, 
						0, "socket初始化失败");
				return;
			}
		}
		if (!receiving) 
		{
			startReceiveThread();
		}
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run()
			{
				// 检测当前网络
				boolean result = CommonUtils.isNetWorkConnected(IMManager.getInstance().ct);
				if (!result)
				{
					postMessageResult(MSG_SEND_MESSAGE_ERROR, imMessage, callback, -1, "当前无网络");
					return;
				}
				// packetHead为null表示已掉线
				if (null == IMManager.getInstance().t_udp_ctg_packetHead)
				{
					postMessageResult(MSG_SEND_MESSAGE_ERROR, imMessage, callback, -2, "已掉线");
					return;
				}
				// Only TEXT and VOICE are sent; any other type returns here and no callback is
				// posted.
				if (imMessage.getMsgType() != MsgType.TEXT && imMessage.getMsgType() != MsgType.VOICE)
				{
					return;
				}
				MessageBody msgBody = imMessage.getMsgBody();
				try 
				{
					// Voice messages go out in this same text request, with the body's getContent
					// as the payload.
					SendTextMessageRequest textMessageRequest = new SendTextMessageRequest();
					textMessageRequest.setSession(IMManager.getInstance().t_udp_ctg_packetHead);
					textMessageRequest.setMsgNumber(imMessage.getMsgNumber());
					textMessageRequest.setDstUserId(imMessage.getDstUserId());
					textMessageRequest.setMessage(msgBody.getContent());
					byte[] msgBytes = textMessageRequest.toBytes();
					if (GlobalConfig.debug) 
					{
						Log.i(logTag, "发送文本消息共" + msgBytes.length + "个字节：");
						ByteArrays.printBytes(msgBytes);
					}
					DatagramPacket datagramPacket = new DatagramPacket(
							msgBytes, msgBytes.length,
							InetAddress.getByName(IMManager.getInstance().gkIp),
							IMManager.getInstance().gkUdpPort);
					// Progress is posted before the send, so the server's result cannot overtake it
					// and leave the stored message INPROGRESS.
					if (null != callback)
					{
						Message message = new Message();
						Bundle data = new Bundle();
						data.putInt("progress", 0);
						data.putString("status", "");
						data.putSerializable("callback", callback);
						data.putSerializable("message", imMessage);
						message.setData(data);
						message.what = MSG_SEND_PROGRESS;
						handler.sendMessage(message);
						// Raised only when a callback exists, so handleTimeouts fails only
						// messages that were sent with a callback.
						messageSending = true;
					}
					socket.send(datagramPacket);
				} catch (Exception e) 
				{
					e.printStackTrace();
					// The error message carries the same IMMessage, so the handler stores it as
					// FAIL and removes both pending entries.
					postMessageResult(MSG_SEND_MESSAGE_ERROR, imMessage, callback, -3, "send抛出异常");
					closeSocket();
				}
			}
		});
		thread.setName("sendMessage");
		thread.start();
	}
	
	/**
	 * 为了保持心跳
	 * @param callback
	 */
	public void sendKeepActive(KeepActiveCB callback)
	{
		// Each call gets the next key, so concurrent heartbeats keep separate callbacks.
		keepActiveCounter = keepActiveCounter + 1;
		final long keepNumber = keepActiveCounter;
		// Registered before any check, so every error path, timeout included, can remove it by
		// key.
		keepActiveCallbacks.put(keepNumber, callback);
		if (null == socket || socket.isClosed()) 
		{
			if (!initSocket()) 
			{
				postKeepActiveResult(MSG_KEEP_ACTIVE_ERROR, keepNumber, 
						callback, 0, "socket初始化失败");
				return;
			}
		} 
		if (!receiving)
		{
			startReceiveThread();
		}
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() 
			{
				// 检测当前网络
				boolean result = CommonUtils.isNetWorkConnected(IMManager.getInstance().ct);
				if (!result)
				{
					postKeepActiveResult(MSG_KEEP_ACTIVE_ERROR, keepNumber, callback, -1, "当前无网络");
					return;
				}
				// packetHead为null表示已掉线
				if (null == IMManager.getInstance().t_udp_ctg_packetHead)
				{
					postKeepActiveResult(MSG_KEEP_ACTIVE_ERROR, keepNumber, callback, -2, "已掉线");
					return;
				}
				try 
				{
					// The heartbeat carries only the session header; the reply branch completes
					// all pending heartbeats at once.
					HeartbeatPacket heartbeatPacket = new HeartbeatPacket();
					heartbeatPacket.setSession(IMManager.getInstance().t_udp_ctg_packetHead);
					byte[] heartbeatBytes = heartbeatPacket.encode();
					if (GlobalConfig.debug) 
					{
						Log.i(logTag, "发送心跳包共" + heartbeatBytes.length + "个字节：");
						ByteArrays.printBytes(heartbeatBytes);
					}
					DatagramPacket packet = new DatagramPacket(
							heartbeatBytes, 
							heartbeatBytes.length, 
							InetAddress.getByName(IMManager.getInstance().gkIp), 
							IMManager.getInstance().gkUdpPort);
					socket.send(packet);
					// Raised after the send so that handleTimeouts reports only heartbeats that
					// were sent.
					keepActiveRunning = true;
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					postKeepActiveResult(MSG_KEEP_ACTIVE_ERROR, keepNumber, callback, -3, "send抛出异常");
					closeSocket();
				}
			}
		});
		thread.setName("sendKeepActive");
		thread.start();
	}
	
	/**
	 * 登陆网守情况
	 * @param imLoginBean
	 * @param callback
	 */
	public void login(final IMLoginBean imLoginBean, LoginRequestCB callback)
	{
		// Both values are stored before any I/O: the handler needs the callback, and isFromServer
		// needs the bean to accept the server's reply.
		loginCallback = callback;
		// Stored before the socket check, so the later TCP stage gets this bean even if an older
		// login is still running.
		this.imLoginBean = imLoginBean;
		if (null == socket || socket.isClosed()) 
		{
			if (!initSocket())
			{
				postResult(MSG_LOGIN_ERROR, 0, "socket初始化失败");
				return;
			}
		}
		if (!receiving)
		{
			startReceiveThread();
		}
		
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// 检测当前网络
				boolean result = CommonUtils.isNetWorkConnected(IMManager.getInstance().ct);
				if (!result)
				{
					postResult(MSG_LOGIN_ERROR, -1, "当前无网络");
					return;
				}
				try
				{
					// Login does not check for a session header, since the session does not exist
					// until auth succeeds.
					LoginRequest loginRequest = new LoginRequest();
					loginRequest.setUserId(imLoginBean.getUserId());// 真实user id
					// A new random targetId is used on every login attempt.
					loginRequest.setTargetId(new Random().nextInt());
					loginRequest.setTerminalType(imLoginBean.getTerminalType());
					loginRequest.setEpCoreVersion(imLoginBean.getEpCoreVersion());
					loginRequest.setEpAppVersion(imLoginBean.getEpAppVersion());
					
					byte[] msgBytes = loginRequest.toBytes();
					// Login goes to the bean's server address and port, not to gkIp, which is not
					// known until auth succeeds.
					DatagramPacket packet = new DatagramPacket(
							msgBytes,
							msgBytes.length, 
							InetAddress.getByName(imLoginBean.getServerIp()),
							imLoginBean.getServerPort());
					// Set before the send, so an auth reply handled at once clears it; a failed
					// send clears it again and is reported only through its own error path.
					loggingIn = true;
					socket.send(packet);
					if (GlobalConfig.debug)
					{
						Log.i(logTag, "发送网守认证共" + msgBytes.length + "个字节：");
						ByteArrays.printBytes(msgBytes);
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					loggingIn = false;
					postResult(MSG_LOGIN_ERROR, -2, "数据发送异常");
					closeSocket();
				}
				
			}
		});
		thread.setName("loginIM");
		thread.start();
	}

	/**
	 * 退出网守
	 * @param callback
	 */
	public void logout(LogoutCB callback)
	{
		// The callback is replaced on every call; a success arrives when the receive loop gets the
		// logout reply, which also ends that loop.
		logoutCallback = callback;
		if (null == socket || socket.isClosed())
		{
			if (!initSocket()) 
			{
				postResult(MSG_LOGOUT_ERROR, 0, "socket初始化失败");
				return;
			}
		}
		if (!receiving)
		{
			startReceiveThread();
		}
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() 
			{
				// 检测当前网络
				boolean result = CommonUtils.isNetWorkConnected(IMManager.getInstance().ct);
				if (!result)
				{
					postResult(MSG_LOGOUT_ERROR, -1, "当前无网络");
					return;
				}
				// packetHead为null表示已掉线
				if (null == IMManager.getInstance().t_udp_ctg_packetHead)
				{
					postResult(MSG_LOGOUT_ERROR, -2, "已掉线");
					return;
				}
				try 
				{
					// The logout request carries only the session header and goes to gkIp and
					// gkUdpPort.
					LogoutRequest logoutRequest = new LogoutRequest();
					logoutRequest.setSession(IMManager.getInstance().t_udp_ctg_packetHead);
					byte[] logoutBytes = logoutRequest.encode();
					if (GlobalConfig.debug)
					{
						Log.i(logTag, "客户端发送UDP_CTG_UNREGISTER共" + logoutBytes.length + "个字节：");
						ByteArrays.printBytes(logoutBytes);
					}
					DatagramPacket packet = new DatagramPacket(
							logoutBytes,
							logoutBytes.length, 
							InetAddress.getByName(IMManager.getInstance().gkIp), 
							IMManager.getInstance().gkUdpPort);
					socket.send(packet);
					// Raised after the send so that only a sent logout is failed by a timeout.
					loggingOut = true;
				} catch (Exception e)
				{
					e.printStackTrace();
					postResult(MSG_LOGOUT_ERROR, -3, "send抛出异常");
					closeSocket();
				}
			}
		});
		thread.setName("logout");
		thread.start();
	}
	
	/**
	 * Posts a code and text for the flag-based operations (login, add friend, logout), whose
	 * callbacks are read from fields in the handler.
	 */
	private void postResult(int what, int errorCode, String errorStr)
	{
		Message message = new Message();
		Bundle data = new Bundle();
		data.putInt("errorCode", errorCode);
		data.putString("errorStr", errorStr);
		message.setData(data);
		message.what = what;
		handler.sendMessage(message);
	}
	
	/**
	 * The callback parameter is typed as ErrorCB, but callers pass KeepActiveCB and the handler
	 * casts it back, so the two must match.
	 */
	private void postKeepActiveResult(int what, long keepNumber, ErrorCB callback, int errorCode, String errorStr)
	{
		Message message = new Message();
		Bundle data = new Bundle();
		data.putLong("keepNumber", keepNumber);
		data.putSerializable("callback", callback);
		data.putInt("errorCode", errorCode);
		data.putString("errorStr", errorStr);
		message.setData(data);
		message.what = what;
		handler.sendMessage(message);
	}
	
	/**
	 * Carries both the message and its callback, so the handler can mark the stored message FAIL
	 * and clear it from the pending maps.
	 */
	private void postMessageResult(int what, IMMessage imMessage, ErrorCB callback, int errorCode, String errorStr)
	{
		Message message = new Message();
		Bundle data = new Bundle();
		data.putInt("errorCode", errorCode);
		data.putString("errorStr", errorStr);
		data.putSerializable("message", imMessage);
		data.putSerializable("callback", callback);
		message.setData(data);
		message.what = what;
		handler.sendMessage(message);
	}
}
