package com.melmeza.im.data.enumtype;

/**
 * 指定消息的发送状态
 */
public enum MsgStatus {
	/**
	 * Existing comments describe SUCCESS and FAIL for both directions, but INPROGRESS only for
	 * sending.
	 */
	CREATE, // 创建一条消息
	SUCCESS, // 发送或接受成功
	FAIL, // 发送或接受失败
	INPROGRESS; // 正在发送
}
