/*
 * Decodes the server's reply to an outgoing text message, packet type 13005, into the target user
 * id, message serial number, a numeric result code and its text description. parse walks every
 * item of every decoded TLV group. The result-code item also fills resultStr through
 * describeResult, so those two fields change together. Font-style and response-message items are
 * decoded and logged only. Other packet types leave all fields unchanged.
 */
package com.melmeza.im.data.message;

import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.TlvGroup;
import com.melmeza.im.data.codec.TlvItem;
import com.melmeza.im.data.codec.UdpPacketHeader;
import com.melmeza.im.global.GlobalConfig;
import com.melmeza.im.utils.ByteUtils;

import java.util.List;

public class SendTextMessageResult {

	private final int TYPE_SEND_RESULT = 1004;// 发文字消息返回

	private int dstUserId;// 消息目标用户通讯录ID
	private long msgNumber;// 消息流水
	private short resultCode;// 发送结果状态码
	private String resultStr;//发送结果描述
	

	public int getDstUserId() {
		return dstUserId;
	}

	public long getMsgNumber() {
		return msgNumber;
	}

	public short getResultCode() {
		return resultCode;
	}

	public String getResultStr() {
		return resultStr;
	}

	private final short ITEM_SRC_USER_ID = 0x01;// 本方通讯录ID
	private final short ITEM_DST_USER_ID = 0x02;// 消息目标用户通讯录ID
	private final short ITEM_MSG_NUMBER = 0x05;// 消息流水
	private final short ITEM_RESULT_CODE = 0x08;// 发送结果状态码
	private final short ITEM_FONT_STYLE_RESULT = 0x0D;// 设置的字体样式
	private final short ITEM_RESPONSE_MESSAGE = 0x0E;// 对方返回消息

	/**
	 * Result codes as read from the result item; describeResult maps each one to the text given in
	 * its comment here.
	 */
	private final short RESULT_UNSUPPORTED = 63;// 对方无法支持本操作
	private final short RESULT_SENT = 100;// 消息已传送到对方
	private final short RESULT_EMPTY_MESSAGE = 101;// 消息为空
	private final short RESULT_TERMINAL_BUFFER_FULL = 102;// 终端缓冲区满
	private final short RESULT_RECEIVER_OFFLINE = 103;// 接收用户未在线,服务器已将消息写入数据库
	private final short RESULT_UNDELIVERABLE = 104;// 消息不可到达(接收用户不能收发消息)
	private final short RESULT_ILLEGAL_CHARS = 105;// 文字含有非法字符
	private final short RESULT_SEND_TIMEOUT = 106;// 发送超时
	private final short RESULT_INVALID_VALIDATE_ID = 107;// 消息验证ID错误
	private final short RESULT_SENDER_OFFLINE = 108;// 发送方未在线
	private final short RESULT_INVALID_SENDER_IP = 109;// 发送端IP错误
	private final short RESULT_VALIDATE_TIMEOUT = 110;// 对方验证消息超时

	public void parse(byte[] bytes) {
		UdpPacketHeader header = PacketCodec.decodeInfo(bytes);
		int packetNum = header.getPacketNum(); // 请求响应包序号
		int packetType = header.getPacketType(); // 请求包名
		if (GlobalConfig.debug) {
			System.out.println("packetNum：" + packetNum);
			System.out.println("packetType：" + packetType);
		}
		
		// Only this packet type is decoded, and group ids are not checked, so matching tags from
		// any group are read.
		if (packetType == 13005) { // 发文字消息返回
			if (GlobalConfig.debug) System.out.println("~~~~~~~~~~发文字消息返回~~~~~~~~~~~~");
			short dataListHead = PacketCodec.readCount(bytes, true); // 包头中的包信息列表条数
			if (GlobalConfig.debug) System.out.println("dataListHead：" + dataListHead);
			
			List<TlvGroup> itemList = PacketCodec.decodeGroups(bytes, dataListHead, true);
			for (TlvGroup group : itemList) {
				if (GlobalConfig.debug) System.out.println("==========================");
				int itemListType = group.getId();
				int itemListEndPos = group.getLength();
				if (GlobalConfig.debug) {
					System.out.println("itemListType:" + itemListType);
					System.out.println("itemListEndPos:" + itemListEndPos);
				}
				List<TlvItem> itemList2 = group.getItems();
				for (TlvItem mItem : itemList2) {
					if (GlobalConfig.debug) System.out.println("------------------");

					short itemType2 = mItem.getTag(); // 获取项目唯一标识符
					short itemDataType2 = mItem.getType(); // 获取数据类型
					int itemDataLength2 = mItem.getLength(); // 获取数据长度
					if (GlobalConfig.debug) {
						System.out.println("itemType:" + itemType2);
						System.out.println("itemDataType:" + itemDataType2);
						System.out.println("itemDataLenth:" + itemDataLength2);
					}
					
					byte[] dataSub = mItem.getValue(); // 真实数据
					
					// Tag 0x01 has no branch in this chain, so that item is skipped like any
					// unknown tag.
					if (itemType2 == ITEM_DST_USER_ID) {
						this.dstUserId = ByteUtils.bytesToInt(dataSub);
						if (GlobalConfig.debug) System.out.println("dstUserId:" + dstUserId);
					} else if (itemType2 == ITEM_MSG_NUMBER) {
						this.msgNumber = ByteUtils.bytesToLong(dataSub);
						if (GlobalConfig.debug) System.out.println("msgNumber:" + msgNumber);
					} else if (itemType2 == ITEM_RESULT_CODE) {
						// Only the first byte of the value is used, even if the item is longer,
						// and an empty value throws ArrayIndexOutOfBoundsException. The byte goes
						// through bytesToUnsignedByte before the lookup, e.g. a byte of 103
						// selects the receiver-offline text.
						resultCode = ByteUtils.bytesToUnsignedByte(new byte[] {dataSub[0]});
						resultStr = describeResult(resultCode);
						if (GlobalConfig.debug) System.out.println("resultStr:" + resultCode + resultStr);
					} else if (itemType2 == ITEM_RESPONSE_MESSAGE) {
						// Decoded with the platform default charset rather than GB2312, and kept
						// only in a local variable for logging.
						String responseMessage = new String(dataSub);
						if (GlobalConfig.debug) System.out.println("responseMessage:" + responseMessage);
					} else if (itemType2 == ITEM_FONT_STYLE_RESULT) {
						// As with the result code, only byte 0 is read; the value is logged, not
						// stored.
						short fontStyleResult = ByteUtils.bytesToUnsignedByte(new byte[] {dataSub[0]});
						if (GlobalConfig.debug) System.out.println("fontStyleResult:" + fontStyleResult);
					}
				}
			}

		}
	}

	/**
	 * Returns null for any code outside the twelve listed, e.g. 0 or 99, so a caller of
	 * getResultStr must handle null while resultCode still holds the raw number.
	 */
	private String describeResult(short code) {
		String str = null;

		switch (code) {
		case RESULT_UNSUPPORTED:
			str = "对方无法支持本操作";
			break;
		case RESULT_SENT:
			str = "消息已传送到对方";
			break;
		case RESULT_EMPTY_MESSAGE:
			str = "消息为空";
			break;
		case RESULT_TERMINAL_BUFFER_FULL:
			str = "终端缓冲区满";
			break;
		case RESULT_RECEIVER_OFFLINE:
			str = "接收用户未在线,服务器已将消息写入数据库";
			break;
		case RESULT_UNDELIVERABLE:
			str = "消息不可到达(接收用户不能收发消息)";
			break;
		case RESULT_ILLEGAL_CHARS:
			str = "文字含有非法字符";
			break;
		case RESULT_SEND_TIMEOUT:
			str = "发送超时";
			break;
		case RESULT_INVALID_VALIDATE_ID:
			str = "消息验证ID错误";
			break;
		case RESULT_SENDER_OFFLINE:
			str = "发送方未在线";
			break;
		case RESULT_INVALID_SENDER_IP:
			str = "发送端IP错误";
			break;
		case RESULT_VALIDATE_TIMEOUT:
			str = "对方验证消息超时";
			break;
		}

		return str;
	}
}
