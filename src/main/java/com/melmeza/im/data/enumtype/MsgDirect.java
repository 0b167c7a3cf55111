package com.melmeza.im.data.enumtype;

/**
 * 指定消息的发送方向
 */
public enum MsgDirect {
	/**
	 * Constants are serialized by name; renaming one breaks reading stored objects that use it.
	 */
	RECEIVE, // 接收
	SEND; // 发送
}
