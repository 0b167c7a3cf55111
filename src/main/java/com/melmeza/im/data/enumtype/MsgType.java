package com.melmeza.im.data.enumtype;

/**
 * 指定一条消息的类型：文字或语音
 */
public enum MsgType {
	/**
	 * Constants are serialized by name; renaming one breaks reading stored objects that use it.
	 */
	TEXT, // 文字
	VOICE; // 语音
}
