/*
 * Serializable data holder for one friend invitation: who sent it, the validation text, the ids of
 * the friend list, validation and default group, the request time, and a set of short-valued
 * flags. InviteDao writes whole instances as Java-serialized blobs and reads them back, so this
 * class's field layout and serialVersionUID decide whether stored rows can still be read. Status
 * tells whether the invite was sent by this user, received from someone else, or already agreed.
 * The remaining fields are plain get/set pairs with no checks.
 */
package com.melmeza.im.data.bean;

import java.io.Serializable;

public class IMInvite implements Serializable {
    /**
     * Kept fixed so blobs already saved by InviteDao still deserialize after compatible changes to
     * this class; changing it makes stored invites fail to load, and InviteDao then drops those
     * rows from its results.
     */
    private static final long serialVersionUID = 1L;

    public enum Status {
        SEND_WAITING,   //自己加别人，等待验证
        RECEIVE_WAITING,     //别人加自己，等待验证
        AGREED,    //同意加入
    }
    /**
     * Null until set; it travels inside the serialized blob, not in its own table column.
     */
    private Status status;
    private int srcUserId;                     //发起方用户ID
    private String userValidateInfo;       //用户验证信息
    private long listId;                   //好友链表ID
    private int validateId;                    //验证ID
    //请求时间
    private long requestDateTime;
    /**
     * These short fields are stored and printed as raw numbers; no value is checked or mapped
     * here.
     */
    private short allowDstUserAddMe;                  //目标用户是否允许发起用户加自己
    private short addrListType;                       //通讯录类型
    private short resultType;                         //邀请结果  是否同意添加
    private int groupId;                       //默认好友组
    private short addSrcUser;                         //是否加对方为好友

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public int getSrcUserId() {
        return srcUserId;
    }

    public void setSrcUserId(int srcUserId) {
        this.srcUserId = srcUserId;
    }

    public String getUserValidateInfo() {
        return userValidateInfo;
    }

    public void setUserValidateInfo(String userValidateInfo) {
        this.userValidateInfo = userValidateInfo;
    }

    public long getListId() {
        return listId;
    }

    public void setListId(long listId) {
        this.listId = listId;
    }

    public int getValidateId() {
        return validateId;
    }

    public void setValidateId(int validateId) {
        this.validateId = validateId;
    }

    public long getRequestDateTime() {
        return requestDateTime;
    }

    public void setRequestDateTime(long requestDateTime) {
        this.requestDateTime = requestDateTime;
    }

    public short getAllowDstUserAddMe() {
        return allowDstUserAddMe;
    }

    public void setAllowDstUserAddMe(short allowDstUserAddMe) {
        this.allowDstUserAddMe = allowDstUserAddMe;
    }

    public short getAddrListType() {
        return addrListType;
    }

    public void setAddrListType(short addrListType) {
        this.addrListType = addrListType;
    }

    public short getResultType() {
        return resultType;
    }

    public void setResultType(short resultType) {
        this.resultType = resultType;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public short getAddSrcUser() {
        return addSrcUser;
    }

    public void setAddSrcUser(short addSrcUser) {
        this.addSrcUser = addSrcUser;
    }

    @Override
    public String toString() {
        return "IMInvite{" +
                "srcUserId=" + srcUserId +
                ", userValidateInfo='" + userValidateInfo + '\'' +
                ", listId=" + listId +
                ", validateId=" + validateId +
                ", requestDateTime=" + requestDateTime +
                ", allowDstUserAddMe=" + allowDstUserAddMe +
                ", addrListType=" + addrListType +
                ", resultType=" + resultType +
                ", groupId=" + groupId +
                ", addSrcUser=" + addSrcUser +
                '}';
    }
}
