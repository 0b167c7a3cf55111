/*
 * Marks whether a message belongs to a one-to-one chat or a group chat.
 */
package com.melmeza.im.data.enumtype;

/**
 * 指定一条消息是群聊还是单聊
 */
public enum ChatType {
	SingleChat, // 单聊
	GroupChat;
}
