/*
 * Decodes a successful login response and keeps the session values needed later: the UDP and TCP
 * ports, the user list index, the two validation ids and the UDP heartbeat interval. parse reads
 * the packet header, stops on an empty body, then walks the decoded TLV groups and handles only
 * items in groups with id 1007. A chain of tag comparisons picks a decoder from ByteUtils for each
 * item: unsigned short for ports and intervals, int for ids, and ipToString for most addresses.
 * Only six values are stored in fields for the getters. The others are decoded into locals, and
 * with GlobalConfig.debug on every value is printed to standard output.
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
 * 登陆成功GK服务器响应
 */
public class LoginSuccessResponse {

	/**
	 * Each field is written only when its tagged item shows up in a 1007 group; otherwise it keeps
	 * its earlier value, which is 0 on a new instance.
	 */
	private int gkUdpPort;//网守UDP端口
	private int tcpTaskPort;
	//用户列表索引
	private int userListIndex;
	//UDP方式验证ID
	private int udpValidateId;
	//tcp验证ID
	private int tcpValidateId;
	//UDP心跳间隔
	private int activeKeepTime;
	
	//登录响应的列表类型
	private final int LIST_TYPE = 1007; 
	//网守ID
	private final short ITEM_GK_ID = 1;
	//用户列表索引
	private final short ITEM_USER_LIST_INDEX = 2;
	//tcp验证ID
	private final short ITEM_TCP_VALIDATE_ID = 3;
	//UDP方式验证ID
	private final short ITEM_UDP_VALIDATE_ID = 4;
	//UDP心跳间隔
	private final short ITEM_ACTIVE_KEEP_TIME = 5;
	//NAT心跳间隔
	private final short ITEM_NAT_KEEP_TIME = 6;
	//用户类型
	private final short ITEM_USER_TYPE = 7;
	//网守UDP端口
	private final short ITEM_GK_UDP_PORT = 8;
	//NAT探测端口
	private final short ITEM_NAT_DETECT_PORT = 9;
	//语音端口
	private final short ITEM_VOIP_PORT = 11;
	//客户端外网IP
	private final short ITEM_CLIENT_INTERNET_IP = 12;
	//公用tcp服务器端口
	private final short ITEM_TCP_TASK_PORT = 13;
	//成功登陆的用户号
	private final short ITEM_USER_ID = 14;
	//登录会话ID
	private final short ITEM_LOGIN_SESSION_ID = 15;
	//人脸图片服务器IP
	private final short ITEM_FACE_IMAGE_SERVER_IP = 16;
	//人脸图片服务器端口
	private final short ITEM_FACE_IMAGE_SERVER_PORT = 17;
	//心情图片服务器IP
	private final short ITEM_BROW_IMAGE_SERVER_IP = 18;
	//心情图片服务器端口
	private final short ITEM_BROW_IMAGE_SERVER_PORT = 19;
	//即时群消息验证ID
	private final short ITEM_IM_GROUP_MSG_VALIDATE_ID = 20;
	//公共文件服务器IP
	private final short ITEM_COMMON_FILE_SERVER_IP = 21;
	//公共文件服务器端口
	private final short ITEM_COMMON_FILE_SERVER_PORT = 22;
	//广告服务器IP
	private final short ITEM_AD_SERVER_IP = 23;
	//广告服务器端口
	private final short ITEM_AD_SERVER_PORT = 24;
	//广告列表变化ID
	private final short ITEM_AD_LIST_MODI_ID = 25;
	//更新服务器IP
	private final short ITEM_UPDATE_SERVER_IP = 26;
	//更新服务器端口
	private final short ITEM_UPDATE_SERVER_PORT = 27;

	/**
	 * All getters return plain fields, so they give meaningful values only after parse has read a
	 * response that held the matching items.
	 */
	public int getGkUdpPort() {
		return gkUdpPort;
	}

	public int getTcpTaskPort() {
		return tcpTaskPort;
	}

	public int getUserListIndex() {
		return userListIndex;
	}

	public int getUdpValidateId() {
		return udpValidateId;
	}

	public int getTcpValidateId() {
		return tcpValidateId;
	}

	public int getActiveKeepTime() {
		return activeKeepTime;
	}

	/**
	 * Reads a raw login-success packet and fills the stored fields; it returns nothing and signals
	 * missing items only by leaving fields untouched.
	 */
	public void parse(byte[] response) {
		if( GlobalConfig.debug){
			System.out.println("~~~~~~~~~~~~登陆成功~~~~~~~~~~~~");
		}
		PacketHeader packetHeader = PacketCodec.decodePacketHeader(response);
		int dataType = packetHeader.getDataType();
		int dataSize = packetHeader.getDataSize();
		if( GlobalConfig.debug){
			System.out.println("dataType："+dataType);
			System.out.println("dataSize："+dataSize);
		}
		
		// A header with zero data bytes has no TLV list behind it, so parse returns before reading
		// the count or groups.
		if(dataSize == 0){
			return;
		}
		
		// The group count must be read before decodeGroups, which takes it to know how many groups
		// to pull from the buffer.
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
			// Groups with other ids are ignored entirely, so their items never reach the tag
			// dispatch below.
			if(type == LIST_TYPE){
				TlvItem item;
				List<TlvItem> items = tlvGroup.getItems();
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
					// The whole value array goes to the ByteUtils helpers, so each item has to
					// carry the byte width its helper reads.
					byte[] itemValue = item.getValue();
					// The gateway id is decoded but only printed; nothing keeps it after this
					// block.
					if(itemType == ITEM_GK_ID){
						int gkId = ByteUtils.bytesToUnsignedShort(itemValue);
						if( GlobalConfig.debug){
							System.out.println("gkId:"+gkId);
						}
					}else if(itemType == ITEM_USER_LIST_INDEX){
						// User list index is read as an unsigned short, so it ranges from 0 to
						// 65535 and never comes out negative.
						userListIndex = ByteUtils.bytesToUnsignedShort(itemValue);
						if( GlobalConfig.debug){
							System.out.println("userListIndex:"+userListIndex);
						}
					}else if(itemType == ITEM_TCP_VALIDATE_ID){
						// Validation ids go through bytesToInt rather than the unsigned helpers,
						// so a value with the high bit set comes out negative.
						tcpValidateId = ByteUtils.bytesToInt(itemValue);
						if( GlobalConfig.debug){
							System.out.println("tcpValidateId:"+tcpValidateId);
						}
					}else if(itemType == ITEM_UDP_VALIDATE_ID){
						udpValidateId = ByteUtils.bytesToInt(itemValue);
						if( GlobalConfig.debug){
							System.out.println("udpValidateId:"+udpValidateId);
						}
					}else if(itemType == ITEM_ACTIVE_KEEP_TIME){
						// Read as an unsigned short like the ports, giving the heartbeat interval
						// in the 0–65535 range.
						activeKeepTime = ByteUtils.bytesToUnsignedShort(itemValue);
						if( GlobalConfig.debug){
							System.out.println("activeKeepTime:"+activeKeepTime);
						}
					}else if(itemType == ITEM_NAT_KEEP_TIME){
						int natKeepTime = ByteUtils.bytesToUnsignedShort(itemValue);
						if( GlobalConfig.debug){
							System.out.println("natKeepTime:"+natKeepTime);
						}
					}else if(itemType == ITEM_USER_TYPE){
						// Only the first byte is used for the user type, and a zero-length value
						// would throw ArrayIndexOutOfBoundsException.
						byte[] typeByte = new byte[]{itemValue[0]};
						short userType = ByteUtils.bytesToUnsignedByte(typeByte);
						if( GlobalConfig.debug){
							System.out.println("userType:"+userType);
						}
					}else if(itemType == ITEM_GK_UDP_PORT){
						// Stored for getGkUdpPort; like the other ports here it stays within
						// 0–65535.
						gkUdpPort = ByteUtils.bytesToUnsignedShort(itemValue);
						if( GlobalConfig.debug){
							System.out.println("mGkUdpPort:"+gkUdpPort);
						}
					}else if(itemType == ITEM_NAT_DETECT_PORT){
						int natDetectPort = ByteUtils.bytesToUnsignedShort(itemValue);
						if( GlobalConfig.debug){
							System.out.println("natDetectPort:"+natDetectPort);
						}
					}else if(itemType == ITEM_VOIP_PORT){
						int voipPort = ByteUtils.bytesToUnsignedShort(itemValue);
						if( GlobalConfig.debug){
							System.out.println("voipPort:"+voipPort);
						}
					}else if(itemType == ITEM_CLIENT_INTERNET_IP){
						// The client's external address is turned into a string by ipToString for
						// debug output only and is not stored.
						String clientInternetIp = ByteUtils.ipToString(itemValue);
						if( GlobalConfig.debug){
							System.out.println("clientInternetIp:"+clientInternetIp);
						}
					}else if(itemType == ITEM_TCP_TASK_PORT){
						// Kept for getTcpTaskPort, unlike the other server ports in this chain,
						// which live only in locals.
						tcpTaskPort = ByteUtils.bytesToUnsignedShort(itemValue);
						if( GlobalConfig.debug){
							System.out.println("tcpTaskPort:"+tcpTaskPort);
						}
					}else if(itemType == ITEM_USER_ID){
						int userId = ByteUtils.bytesToInt(itemValue);
						if( GlobalConfig.debug){
							System.out.println("userId:"+userId);
						}
					}else if(itemType == ITEM_LOGIN_SESSION_ID){
						int loginSessionId = ByteUtils.bytesToInt(itemValue);
						if( GlobalConfig.debug){
							System.out.println("loginSessionId:"+loginSessionId);
						}
					}else if(itemType == ITEM_FACE_IMAGE_SERVER_IP){
						String faceImageServerIp = ByteUtils.ipToString(itemValue);
						if( GlobalConfig.debug){
							System.out.println("faceImageServerIp:"+faceImageServerIp);
						}
					}else if(itemType == ITEM_FACE_IMAGE_SERVER_PORT){
						int faceImageServerPort = ByteUtils.bytesToUnsignedShort(itemValue);
						if( GlobalConfig.debug){
							System.out.println("faceImageServerPort:"+faceImageServerPort);
						}
					}else if(itemType == ITEM_BROW_IMAGE_SERVER_IP){
						String browImageServerIp = ByteUtils.ipToString(itemValue);
						if( GlobalConfig.debug){
							System.out.println("browImageServerIp:"+browImageServerIp);
						}
					}else if(itemType == ITEM_BROW_IMAGE_SERVER_PORT){
						int browImageServerPort = ByteUtils.bytesToUnsignedShort(itemValue);
						if( GlobalConfig.debug){
							System.out.println("browImageServerPort:"+browImageServerPort);
						}
					}else if(itemType == ITEM_IM_GROUP_MSG_VALIDATE_ID){
						// The group-message validation id is decoded like the other ids but,
						// unlike the TCP and UDP ones, is not kept.
						int imGroupMsgValidateId = ByteUtils.bytesToInt(itemValue);
						if( GlobalConfig.debug){
							System.out.println("imGroupMsgValidateId:"+imGroupMsgValidateId);
						}
					}else if(itemType == ITEM_COMMON_FILE_SERVER_IP){
						String commonFileServerIp = ByteUtils.ipToString(itemValue);
						if( GlobalConfig.debug){
							System.out.println("commonFileServerIp:"+commonFileServerIp);
						}
					}else if(itemType == ITEM_COMMON_FILE_SERVER_PORT){
						int commonFileServerPort = ByteUtils.bytesToUnsignedShort(itemValue);
						if( GlobalConfig.debug){
							System.out.println("commonFileServerPort:"+commonFileServerPort);
						}
					}else if(itemType == ITEM_AD_SERVER_IP){
						String adServerIp = ByteUtils.ipToString(itemValue);
						if( GlobalConfig.debug){
							System.out.println("adServerIp:"+adServerIp);
						}
					}else if(itemType == ITEM_AD_SERVER_PORT){
						int adServerPort = ByteUtils.bytesToUnsignedShort(itemValue);
						if( GlobalConfig.debug){
							System.out.println("adServerPort:"+adServerPort);
						}
					}else if(itemType == ITEM_AD_LIST_MODI_ID){
						int adListModiId = ByteUtils.bytesToInt(itemValue);
						if( GlobalConfig.debug){
							System.out.println("adListModiId:"+adListModiId);
						}
					}else if(itemType == ITEM_UPDATE_SERVER_IP){
						// Decoded with bytesToInt rather than ipToString, so debug output shows
						// this address as an integer.
						int updateServerIp = ByteUtils.bytesToInt(itemValue);
						if( GlobalConfig.debug){
							System.out.println("updateServerIp:"+updateServerIp);
						}
					}else if(itemType == ITEM_UPDATE_SERVER_PORT){
						// Last branch of the chain; any tag without a branch, such as 10, falls
						// through with no effect and no error.
						int updateServerPort = ByteUtils.bytesToUnsignedShort(itemValue);
						if( GlobalConfig.debug){
							System.out.println("updateServerPort:"+updateServerPort);
						}
					}
				}
			}
		}
	}
}
