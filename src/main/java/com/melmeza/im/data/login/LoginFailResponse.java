/*
 * Decodes a failure response to a login request into a numeric error code and a matching Chinese
 * message. parse reads the packet header, stops on an empty body, then walks the decoded TLV
 * groups and their items. Only groups with id 1007 are examined, and inside them only items tagged
 * 10. The first byte of such an item becomes errorCode, and describeError maps that code to text
 * for errorMessage. Callers call parse first and then read the two getters; with
 * GlobalConfig.debug on, each decoding step is also printed to standard output.
 */
package com.melmeza.im.data.login;

import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.PacketHeader;
import com.melmeza.im.data.codec.TlvGroup;
import com.melmeza.im.data.codec.TlvItem;
import com.melmeza.im.global.GlobalConfig;
import com.melmeza.im.utils.ByteUtils;

import java.util.List;

/**
 * 登陆失败GK服务器响应
 */
public class LoginFailResponse {
	
	//登录响应的列表类型
	private final int LIST_TYPE = 1007; 
	
	/**
	 * Tag of the item, inside a 1007 group, whose value holds the failure code.
	 */
	private final short ITEM_ERROR_CODE = 10;
	
	/**
	 * Being final shorts set from constants, these codes are constant variables, which lets
	 * describeError use them directly as switch case labels; they fall in the bands 20–25,
	 * 100–106, 120–127 and 140–150.
	 */
	private final short ERR_SERVER_FAILED = 20; //服务器处理失败
	private final short ERR_SERVER_BUSY = 21; //服务器忙
	private final short ERR_SERVER_UNKNOWN_CODE = 22; //服务器未知代码
	private final short ERR_COMMAND_OVER_LIMIT = 23; //发送的指令超过1条
	private final short ERR_PARAM = 24; //参数错误
	private final short ERR_SERVER_TIMEOUT = 25; //服务器响应超时
	
	private final short ERR_TERMINAL_REGISTERED = 100; //终端已注册到网守上
	private final short ERR_SCHEDULER_ADDRESS = 101;//调度器地址错误
	private final short ERR_PORT_NOT_OPEN = 102;//信令端口还未打开
	private final short ERR_GATEWAY_SEND_FAIL = 103; //网守请求发送失败
	private final short ERR_SCHEDULER_TIMEOUT = 104; //调度器响应超时
	private final short ERR_USER_LOGOUT = 105; //用户主动取消登录
	private final short ERR_LAST_USER_MISSING = 106;//上一次登录成功的用户号不存在
	private final short ERR_SYSTEM = 120;//系统错误
	private final short ERR_SCHEDULER_BUSY = 121;//调度器忙
	private final short ERR_TERMINAL_UNKNOWN = 122;// 终端未知错误
	private final short ERR_GATEWAY_NOT_STARTED = 123;// 网守还未启动
	private final short ERR_TERMINAL_LIMITED = 124;// 终端受限
	private final short ERR_USER_LIMITED = 125;//用户受限
	private final short ERR_GATEWAY_ADDRESS = 126; // 网守地址错误
	private final short ERR_SCHEDULER_UNKNOWN_CODE = 127;// 调度器发送未知错误代码
	private final short ERR_USER_NOT_EXIST = 140;// 用户不存在
	private final short ERR_PASSWORD = 141; // 密码错误
	private final short ERR_USER_ONLINE = 142;// 该用户在线
	private final short ERR_USER_NUMBER = 143;// 用户号码错误
	private final short ERR_USER_LOCKED = 144; // 用户被锁定
	private final short ERR_IP_LOCKED = 145; // 用户IP被锁定
	private final short ERR_USER_GATEWAY_DOMAIN = 146; // 用户登录的网守域
	private final short ERR_ANONYMOUS_LOGIN = 147; // 拒绝用户匿名登录
	private final short ERR_TERMINAL_TYPE = 148;// 终端类型错误
	private final short ERR_TERMINAL_EXPIRED = 149;// 终端帐户过期
	private final short ERR_NOT_ACTIVATED = 150; // 帐户还未激活
	
	/**
	 * Both stay at their defaults (0 and null) until parse meets an error item, and they are not
	 * reset between parse calls on the same instance.
	 */
	private short errorCode;
	private String errorMessage;

	public short getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Fills errorCode and errorMessage from a raw response packet and returns nothing; if the
	 * expected item is absent, the previous values are left as they were.
	 */
	public void parse(byte[] response) {
		if( GlobalConfig.debug){
			System.out.println("~~~~~~~~~~登陆失败~~~~~~~~~~~~");
		}
		PacketHeader packetHeader = PacketCodec.decodePacketHeader(response);
		int dataType = packetHeader.getDataType();
		int dataSize = packetHeader.getDataSize();
		if( GlobalConfig.debug){
			System.out.println("dataType："+dataType);
			System.out.println("dataSize："+dataSize);
		}
		
		// A header reporting zero data bytes means there is no list to read, so parse returns
		// before touching the codec's list readers.
		if(dataSize == 0){
			return;
		}
		
		// The group count is read first because decodeGroups needs it to know how many groups to
		// decode from the same buffer.
		short count = PacketCodec.readCount(response, false);
		if( GlobalConfig.debug){
			System.out.println("dataListHead："+count);
		}
		List<TlvGroup> groups = PacketCodec.decodeGroups(response, count, false);
		TlvGroup tlvGroup;
		for(int i = 0; i < groups.size(); i++){
			tlvGroup = groups.get(i);
			if( GlobalConfig.debug){
				System.out.println("=====itemList "+i+"=====");
			}
			int type = tlvGroup.getId();
			int endPos = tlvGroup.getLength();
			if( GlobalConfig.debug){
				System.out.println("itemListType:"+type);
				System.out.println("itemListEndPos:"+endPos);
			}
			// Groups with any other id are skipped silently, including their items.
			if(type == LIST_TYPE){
				TlvItem item;
				List<TlvItem> items = tlvGroup.getItems();
				// Each item is checked in turn, so if several items carry tag 10 the last one
				// decides the stored code and message.
				for(int j = 0; j < items.size(); j++){
					item = items.get(j);
					if( GlobalConfig.debug){
						System.out.println("-----item "+j+"-----");
					}
					short itemType = item.getTag();
					short itemDataType = item.getType();
					int itemDataLenth = item.getLength();
					if( GlobalConfig.debug){
						System.out.println("itemType:"+itemType);
						System.out.println("itemDataType:"+itemDataType);
						System.out.println("itemDataLenth:"+itemDataLenth);
					}
					byte[] itemValue = item.getValue();
					if(itemType == (short)ITEM_ERROR_CODE){
						// Only the first byte of the value is used, whatever the item length says;
						// a zero-length value would throw ArrayIndexOutOfBoundsException here.
						byte[] errByte = new byte[]{itemValue[0]};
						errorCode = ByteUtils.bytesToUnsignedByte(errByte);
						// For example, if the byte converts to 141, describeError returns the
						// password-error text "密码错误", and both fields then describe that failure.
						errorMessage = describeError(errorCode);
						if( GlobalConfig.debug){
							System.out.println("resultStr:"+errorMessage);
						}
					}
				}
			}
			
		}
	}

	/**
	 * Maps a code to its Chinese description by exact match; any code not listed, such as 0 or
	 * 107, matches no case and yields null.
	 */
	private String describeError(short errCode2) {
		String errStr = null;
		switch(errCode2){
			case ERR_SERVER_FAILED:
				errStr = "服务器处理失败";
				break;
			case ERR_SERVER_BUSY:
				errStr = "服务器忙";
				break;
			case ERR_SERVER_UNKNOWN_CODE:
				errStr = "服务器未知代码";
				break;
			case ERR_COMMAND_OVER_LIMIT:
				errStr = "发送的指令超过1条";
				break;
			case ERR_PARAM:
				errStr = "参数错误";
				break;
			case ERR_SERVER_TIMEOUT:
				errStr = "服务器响应超时";
				break;
			case ERR_TERMINAL_REGISTERED:
				errStr = "终端已注册到网守上";
				break;
			case ERR_SCHEDULER_ADDRESS:
				errStr = "调度器地址错误";
				break;
			case ERR_PORT_NOT_OPEN:
				errStr = "信令端口还未打开";
				break;
			case ERR_GATEWAY_SEND_FAIL:
				errStr = "网守请求发送失败";
				break;
			case ERR_SCHEDULER_TIMEOUT:
				errStr = "调度器响应超时";
				break;
			case ERR_USER_LOGOUT:
				errStr = "用户主动取消登录";
				break;
			case ERR_LAST_USER_MISSING:
				errStr = "上一次登录成功的用户号不存在";
				break;
			case ERR_SYSTEM:
				errStr = "系统错误";
				break;
			case ERR_SCHEDULER_BUSY:
				errStr = "调度器忙";
				break;
			case ERR_TERMINAL_UNKNOWN:
				errStr = "终端未知错误";
				break;
			case ERR_GATEWAY_NOT_STARTED:
				errStr = "网守还未启动";
				break;
			case ERR_TERMINAL_LIMITED:
				errStr = "终端受限";
				break;
			case ERR_USER_LIMITED:
				errStr = "用户受限";
				break;
			case ERR_GATEWAY_ADDRESS:
				errStr = "网守地址错误";
				break;
			case ERR_SCHEDULER_UNKNOWN_CODE:
				errStr = "调度器发送未知错误代码";
				break;
			case ERR_USER_NOT_EXIST:
				errStr = "用户不存在";
				break;
			case ERR_PASSWORD:
				errStr = "密码错误";
				break;
			case ERR_USER_ONLINE:
				errStr = "该用户在线";
				break;
			case ERR_USER_NUMBER:
				errStr = "用户号码错误";
				break;
			case ERR_USER_LOCKED:
				errStr = "用户被锁定";
				break;
			case ERR_IP_LOCKED:
				errStr = "用户IP被锁定";
				break;
			case ERR_USER_GATEWAY_DOMAIN:
				errStr = "用户登录的网守域";
				break;
			case ERR_ANONYMOUS_LOGIN:
				errStr = "拒绝用户匿名登录";
				break;
			case ERR_TERMINAL_TYPE:
				errStr = "终端类型错误";
				break;
			case ERR_TERMINAL_EXPIRED:
				errStr = "终端帐户过期";
				break;
			case ERR_NOT_ACTIVATED:
				errStr = "帐户还未激活";
				break;
		}
		return errStr;
	}
}
