/*
 * Plain serializable bean holding one contact's id, group, online status, text fields and image
 * ids. It has no logic, so every value is exactly what the last setter stored, with 0 or null for
 * fields never set. Being Serializable lets a contact be carried in an Intent extra.
 */
package com.melmeza.im.data.bean;

import java.io.Serializable;

/**
 * A friend in the contact list, as ContactDao stores it. header is the index letter, or "#".
 */
public class IMContact implements Serializable {
    /**
     * Fixed version id, so a serialized contact still deserializes after compatible fields are
     * added to this class.
     */
    private static final long serialVersionUID = 1L;
    private int userId;
    private int groupId;
    /**
     * Kept as a short; the add-friend response reads the status as an unsigned byte, so it fits in
     * 0..255.
     */
    private short userStatus;
    private String userDesc;
    private String nickName;
    private String idioGraph;
    private int faceImage;
    /**
     * Custom image ids are text, unlike the numeric system face image id in faceImage.
     */
    private String customFaceImageId;
    private String headerName;
    private String header;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public short getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(short userStatus) {
        this.userStatus = userStatus;
    }

    public String getUserDesc() {
        return userDesc;
    }

    public void setUserDesc(String userDesc) {
        this.userDesc = userDesc;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getIdioGraph() {
        return idioGraph;
    }

    public void setIdioGraph(String idioGraph) {
        this.idioGraph = idioGraph;
    }

    public void setFaceImage(int faceImage) {
        this.faceImage = faceImage;
    }

    public String getCustomFaceImageId() {
        return customFaceImageId;
    }

    public void setCustomFaceImageId(String customFaceImageId) {
        this.customFaceImageId = customFaceImageId;
    }

    public String getHeaderName() {
        return headerName;
    }

    public void setHeaderName(String headerName) {
        this.headerName = headerName;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }
}
