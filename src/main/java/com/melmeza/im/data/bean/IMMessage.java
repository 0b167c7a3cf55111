/*
 * Serializable model of one chat message: sender and target user ids, type, payload body, time,
 * sequence number, nick name, read and delivered flags, and its status, direction and chat type.
 * The two static factories build a message with direction and status already set. Outgoing
 * messages start at CREATE with the local clock, and incoming ones start at INPROGRESS with the
 * time the caller passes in. Everything else is a plain field set through setters, and both
 * booleans start false on a new instance.
 */
package com.melmeza.im.data.bean;

import com.melmeza.im.data.enumtype.ChatType;
import com.melmeza.im.data.enumtype.MsgDirect;
import com.melmeza.im.data.enumtype.MsgStatus;
import com.melmeza.im.data.enumtype.MsgType;

import java.io.Serializable;

public class IMMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    private int userId;
    private int dstUserId;
    private MsgType msgType;
    /**
     * Typed as the abstract MessageBody, so it can hold a TextMessageBody or another subclass;
     * null until setMsgBody is called.
     */
    private MessageBody msgBody;
    private long msgTime;
    private long msgNumber;
    private String nickName;
    private boolean isRead;
    private MsgStatus msgStatus;
    private MsgDirect msgDirect;
    private ChatType chatType;
    private boolean isDelivered;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public MsgType getMsgType() {
        return msgType;
    }

    public void setMsgType(MsgType msgType) {
        this.msgType = msgType;
    }

    public MessageBody getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(MessageBody msgBody) {
        this.msgBody = msgBody;
    }

    public int getDstUserId() {
        return dstUserId;
    }

    public void setDstUserId(int dstUserId) {
        this.dstUserId = dstUserId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public long getMsgNumber() {
        return msgNumber;
    }

    public void setMsgNumber(long msgNumber) {
        this.msgNumber = msgNumber;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public MsgStatus getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(MsgStatus msgStatus) {
        this.msgStatus = msgStatus;
    }

    public MsgDirect getMsgDirect() {
        return msgDirect;
    }

    public void setMsgDirect(MsgDirect msgDirect) {
        this.msgDirect = msgDirect;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public boolean isDelivered() {
        return isDelivered;
    }

    public void setDelivered(boolean delivered) {
        isDelivered = delivered;
    }

    public static IMMessage createSendMessage(MsgType msgType) {
        IMMessage message = new IMMessage();
        message.setMsgType(msgType);
        // The time comes from the device clock in milliseconds since the epoch at the moment of
        // creation, not when the message is actually sent.
        message.setMsgTime(System.currentTimeMillis());
        message.msgDirect = MsgDirect.SEND;
        message.msgStatus = MsgStatus.CREATE;
        return message;
    }

    /**
     * msgTime is taken as given, so a received message keeps the timestamp supplied by the caller
     * rather than the local clock.
     */
    public static IMMessage createReceiveMessage(MsgType msgType, long msgTime) {
        IMMessage message = new IMMessage();
        message.setMsgType(msgType);
        message.setMsgTime(msgTime);
        message.msgDirect = MsgDirect.RECEIVE;
        // Starts as in progress rather than created, unlike an outgoing message.
        message.msgStatus = MsgStatus.INPROGRESS;
        return message;
    }
}
