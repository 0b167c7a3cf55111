/*
 * Decodes the response to a single-user profile query into this object's fields. parseResponse
 * reads the packet header, returns on an empty payload, and then branches on data type. Type 11007
 * carries a session group (id 1008) and a user group (id 1000) whose tagged items fill the profile
 * fields. Type 11008 carries a session group holding a session id, a user id and a one-byte error
 * code, which buildErrorMessage maps to a message. Fields are only overwritten when their tag
 * appears, so the getters read whatever the most recent parses left behind.
 */
package com.melmeza.im.data.login;

import android.util.Log;

import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.PacketHeader;
import com.melmeza.im.data.codec.TlvGroup;
import com.melmeza.im.data.codec.TlvItem;
import com.melmeza.im.global.GlobalConfig;
import com.melmeza.im.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class UserProfileParser{

    private final String tag = UserProfileParser.class.getSimpleName();

    /**
     * Set by both the 11007 and the 11008 branch, each time from tag 1 of the session group.
     */
    private int sessionId;
    private int userId;
    private String nickName;
    private String idioGraph;
    private String userName;
    private String password;
    /**
     * These five shorts hold the results of ByteUtils.bytesToUnsignedByte, and are written only
     * for tags 6 to 10 of an 11007 user group.
     */
    private short userSex;
    private short userAge;
    private short userAnimal;
    private short userConstellation;
    private short userBloodType;
    /**
     * An int, because it receives ByteUtils.bytesToUnsignedShort from tag 11.
     */
    private int faceImage;
    private String userMemo;
    private String userWork;
    private String userSchool;
    private String userHomePage;
    private String userCountry;
    private String userProvince;
    private String userCity;
    private String postCode;
    private String userAddress;
    private String userEmail;
    private String mobileNum;
    private String pstnNum;
    private String customFaceImageId;
    /**
     * Stays 0 until an 11008 packet with tag 3 is parsed. 0 is not one of the mapped error codes.
     */
    private short errorCode;
    /**
     * Null until an error code is parsed, and also null when the code has no entry in
     * buildErrorMessage.
     */
    private String errorMessage;

    /**
     * Group id of the session group, which is read in both response types. Its tag meanings differ
     * between 11007 and 11008.
     */
    private final int SESSION_LIST_TYPE = 1008;
    private final short SESSION_ID_TYPE = 1;

    /**
     * Group id of the user group, which appears only in 11007 responses. Tag 1 here is the user
     * id, while tag 1 in the session group is the session id; the group id alone keeps the two
     * apart.
     */
    private final int USER_LIST_TYPE = 1000;
    private final short USER_ID_TYPE = 1;
    private final short NICK_NAME_TYPE = 2;
    private final short IDIO_GRAPH_TYPE = 3;
    private final short USER_NAME_TYPE = 4;
    private final short PASSWORD_TYPE = 5;
    private final short USER_SEX_TYPE = 6;
    private final short USER_AGE_TYPE = 7;
    private final short USER_ANIMAL_TYPE = 8;
    private final short USER_CONSTELLATION_TYPE = 9;
    private final short USER_BLOOD_TYPE = 10;
    private final short FACE_IMAGE_TYPE = 11;
    private final short USER_MEMO_TYPE = 12;
    private final short USER_WORK_TYPE = 13;
    private final short USER_SCHOOL_TYPE = 14;
    private final short USER_HOME_PAGE_TYPE = 15;
    private final short USER_COUNTRY_TYPE = 16;
    private final short USER_PROVINCE_TYPE = 17;
    private final short USER_CITY_TYPE = 18;
    private final short POST_CODE_TYPE = 19;
    private final short USER_ADDRESS_TYPE = 20;
    private final short USER_EMAIL_TYPE = 21;
    private final short MOBILE_NUM_TYPE = 22;
    private final short PSTN_NUM_TYPE = 23;
    private final short CUSTOM_FACE_IMAGE_ID_TYPE = 24;

    /**
     * Tag numbers inside the session group of an 11008 response. The user id sits at tag 2 here,
     * unlike tag 1 in an 11007 user group.
     */
    private final short RESPONSE_SESSION_ID_TYPE = 1;
    private final short RESPONSE_USER_ID_TYPE = 2;
    private final short RESPONSE_ERROR_CODE_TYPE = 3;

    /**
     * Values that buildErrorMessage recognises. They are case labels in a switch, which compiles
     * because private final short fields initialised with literals count as constant expressions.
     */
    private final short ERROR_SERVER_FAILED_CODE = 20;
    private final short ERROR_SERVER_BUSY_CODE = 21;
    private final short ERROR_SERVER_UNKNOWN_CODE = 22;
    private final short ERROR_COMMAND_LIMIT_CODE = 23;
    private final short ERROR_PARAM_CODE = 24;
    private final short ERROR_TIMEOUT_CODE = 25;
    private final short ERROR_PEER_NUMBER_INVALID_CODE = 60;
    private final short ERROR_PEER_NUMBER_MISSING_CODE = 61;

    public int getSessionId(){
        return sessionId;
    }

    public int getUserId(){
        return userId;
    }

    public String getNickName(){
        return nickName;
    }

    /**
     * Meaningful only after an 11008 packet has been parsed. Otherwise it is 0, or a value left by
     * an earlier call.
     */
    public short getErrorCode(){
        return errorCode;
    }

    public String getErrorMessage(){
        return errorMessage;
    }

    /**
     * 查询单个用户资料响应解析部分
     */
    public void parseResponse(byte[] buffer){
        // Fields from an earlier call survive unless this packet carries the same tag again, so a
        // reused instance can mix values from several responses.
        if(GlobalConfig.debug){
            Log.i(tag,"~~~~~~~~~~查询单个用户资料返回~~~~~~~~~~~");
        }

        PacketHeader header = PacketCodec.decodePacketHeader(buffer);
        int dataType = header.getDataType();
        int dataSize = header.getDataSize();
        if(GlobalConfig.debug){
            Log.i(tag,"dataType：" + dataType);
            Log.i(tag,"dataSize：" + dataSize);
        }
        // An empty payload changes nothing, including errorCode and errorMessage left by a
        // previous call.
        if(dataSize == 0){
            return;
        }

        // 11007: user info records, 11008: query failed
        if(dataType == 11007){
            // hasInfo is false for both codec calls, exactly as in the 11008 branch and in
            // BatchUserInfoParser.
            boolean hasInfo = false;
            short dataListHead = PacketCodec.readCount(buffer,hasInfo);
            if(GlobalConfig.debug){
                Log.i(tag,"dataListHead：" + dataListHead);
            }
            List<TlvGroup> itemLists = PacketCodec.decodeGroups(buffer,dataListHead,hasInfo);
            for(int i = 0;i < itemLists.size();i++) {
                TlvGroup itemList = itemLists.get(i);
                if(GlobalConfig.debug){
                    Log.i(tag,"=====itemList " + i + "=====");
                }
                int itemListType = itemList.getId();
                // Holds the group's length as reported by TlvGroup; it is only logged and does not
                // bound the item loop.
                int itemListEndPos = itemList.getLength();
                if(GlobalConfig.debug){
                    Log.i(tag,"itemListType:" + itemListType);
                    Log.i(tag,"itemListEndPos:" + itemListEndPos);
                }

                List<TlvItem> items = itemList.getItems();
                byte[] itemData = null;

                // In an 11007 response, only tag 1 of the session group is read. Any other group
                // id besides 1008 and 1000 is skipped entirely.
                if(itemListType == SESSION_LIST_TYPE){
                    for(int j = 0;j < items.size();j++) {
                        TlvItem item = items.get(j);
                        if(GlobalConfig.debug){
                            Log.i(tag,"-----item " + j + "-----");
                        }
                        short itemType = item.getTag();
                        short itemDataType = item.getType();
                        int itemDataLenth = item.getLength();
                        if(GlobalConfig.debug){
                            Log.i(tag,"itemType:" + itemType);
                            Log.i(tag,"itemDataType:" + itemDataType);
                            Log.i(tag,"itemDataLenth:" + itemDataLenth);
                        }
                        itemData = item.getValue();

                        if(itemType == SESSION_ID_TYPE){
                            // If the group repeats tag 1, the last occurrence wins, as it does for
                            // every tag below.
                            sessionId = ByteUtils.bytesToInt(itemData);
                            if(GlobalConfig.debug){
                                Log.i(tag,"sessionId:" + sessionId);
                            }
                        }
                    }
                }else if(itemListType == USER_LIST_TYPE){
                    // The tags from 1 to 24 form one if-else chain over the item tag. An unlisted
                    // tag falls through with no effect.
                    for(int j = 0;j < items.size();j++) {
                        TlvItem item = items.get(j);
                        if(GlobalConfig.debug){
                            Log.i(tag,"-----item " + j + "-----");
                        }
                        short itemType = item.getTag();
                        short itemDataType = item.getType();
                        int itemDataLenth = item.getLength();
                        if(GlobalConfig.debug){
                            Log.i(tag,"itemType:" + itemType);
                            Log.i(tag,"itemDataType:" + itemDataType);
                            Log.i(tag,"itemDataLenth:" + itemDataLenth);
                        }
                        itemData = item.getValue();

                        if(itemType == USER_ID_TYPE){
                            // The whole value goes through ByteUtils.bytesToInt, the same
                            // conversion used for sessionId.
                            userId = ByteUtils.bytesToInt(itemData);
                            if(GlobalConfig.debug){
                                Log.i(tag,"userId:" + userId);
                            }
                        }else if(itemType == NICK_NAME_TYPE){
                            try {
                                // Each text field is decoded as GB2312. If decoding throws, the
                                // stack trace is printed and that field keeps its previous value.
                                nickName = new String(itemData,"gb2312");
                                if(GlobalConfig.debug){
                                    Log.i(tag,"nickName:" + nickName);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }else if(itemType == IDIO_GRAPH_TYPE){
                            try {
                                idioGraph = new String(itemData,"gb2312");
                                if(GlobalConfig.debug){
                                    Log.i(tag,"idioGraph:" + idioGraph);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }else if(itemType == USER_NAME_TYPE){
                            try {
                                userName = new String(itemData,"gb2312");
                                if(GlobalConfig.debug){
                                    Log.i(tag,"userName:" + userName);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }else if(itemType == PASSWORD_TYPE){
                            try {
                                // Decoded and stored like the other text fields, but the debug log
                                // prints a fixed mask instead of the value.
                                password = new String(itemData,"gb2312");
                                if(GlobalConfig.debug){
                                    Log.i(tag,"password:***");
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }else if(itemType == USER_SEX_TYPE){
                            // Tags 6 to 10 use a single-byte unsigned conversion, while tag 11
                            // below uses an unsigned-short conversion stored in an int.
                            userSex = ByteUtils.bytesToUnsignedByte(itemData);
                            if(GlobalConfig.debug){
                                Log.i(tag,"userSex:" + userSex);
                            }
                        }else if(itemType == USER_AGE_TYPE){
                            userAge = ByteUtils.bytesToUnsignedByte(itemData);
                            if(GlobalConfig.debug){
                                Log.i(tag,"userAge:" + userAge);
                            }
                        }else if(itemType == USER_ANIMAL_TYPE){
                            userAnimal = ByteUtils.bytesToUnsignedByte(itemData);
                            if(GlobalConfig.debug){
                                Log.i(tag,"userAnimal:" + userAnimal);
                            }
                        }else if(itemType == USER_CONSTELLATION_TYPE){
                            userConstellation = ByteUtils.bytesToUnsignedByte(itemData);
                            if(GlobalConfig.debug){
                                Log.i(tag,"userConstellation:" + userConstellation);
                            }
                        }else if(itemType == USER_BLOOD_TYPE){
                            userBloodType = ByteUtils.bytesToUnsignedByte(itemData);
                            if(GlobalConfig.debug){
                                Log.i(tag,"userBloodType:" + userBloodType);
                            }
                        }else if(itemType == FACE_IMAGE_TYPE){
                            // faceImage is the one numeric profile field kept as an int rather
                            // than a short.
                            faceImage = ByteUtils.bytesToUnsignedShort(itemData);
                            if(GlobalConfig.debug){
                                Log.i(tag,"faceImage:" + faceImage);
                            }
                        }else if(itemType == USER_MEMO_TYPE){
                            try {
                                userMemo = new String(itemData,"gb2312");
                                if(GlobalConfig.debug){
                                    Log.i(tag,"userMemo:" + userMemo);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }else if(itemType == USER_WORK_TYPE){
                            try {
                                userWork = new String(itemData,"gb2312");
                                if(GlobalConfig.debug){
                                    Log.i(tag,"userWork:" + userWork);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }else if(itemType == USER_SCHOOL_TYPE){
                            try {
                                userSchool = new String(itemData,"gb2312");
                                if(GlobalConfig.debug){
                                    Log.i(tag,"userSchool:" + userSchool);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }else if(itemType == USER_HOME_PAGE_TYPE){
                            try {
                                userHomePage = new String(itemData,"gb2312");
                                if(GlobalConfig.debug){
                                    Log.i(tag,"userHomePage:" + userHomePage);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }else if(itemType == USER_COUNTRY_TYPE){
                            try {
                                userCountry = new String(itemData,"gb2312");
                                if(GlobalConfig.debug){
                                    Log.i(tag,"userCountry:" + userCountry);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }else if(itemType == USER_PROVINCE_TYPE){
                            try {
                                userProvince = new String(itemData,"gb2312");
                                if(GlobalConfig.debug){
                                    Log.i(tag,"userProvince:" + userProvince);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }else if(itemType == USER_CITY_TYPE){
                            try {
                                userCity = new String(itemData,"gb2312");
                                if(GlobalConfig.debug){
                                    Log.i(tag,"userCity:" + userCity);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }else if(itemType == POST_CODE_TYPE){
                            try {
                                postCode = new String(itemData,"gb2312");
                                if(GlobalConfig.debug){
                                    Log.i(tag,"postCode:" + postCode);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }else if(itemType == USER_ADDRESS_TYPE){
                            try {
                                userAddress = new String(itemData,"gb2312");
                                if(GlobalConfig.debug){
                                    Log.i(tag,"userAddress:" + userAddress);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }else if(itemType == USER_EMAIL_TYPE){
                            try {
                                userEmail = new String(itemData,"gb2312");
                                if(GlobalConfig.debug){
                                    Log.i(tag,"userEmail:" + userEmail);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }else if(itemType == MOBILE_NUM_TYPE){
                            try {
                                mobileNum = new String(itemData,"gb2312");
                                if(GlobalConfig.debug){
                                    Log.i(tag,"mobileNum:" + mobileNum);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }else if(itemType == PSTN_NUM_TYPE){
                            try {
                                pstnNum = new String(itemData,"gb2312");
                                if(GlobalConfig.debug){
                                    Log.i(tag,"pstnNum:" + pstnNum);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }else if(itemType == CUSTOM_FACE_IMAGE_ID_TYPE){
                            try {
                                // This is the last tag in the chain, 24. Any tag number above it,
                                // or any number not listed, is ignored.
                                customFaceImageId = new String(itemData,"gb2312");
                                if(GlobalConfig.debug){
                                    Log.i(tag,"customFaceImageId:" + customFaceImageId);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }else if(dataType == 11008){
            // A failed query is answered with 11008. Its groups are walked the same way, but only
            // the session group is inspected, using the RESPONSE_* tag numbers.
            boolean hasInfo = false;
            short dataListHead = PacketCodec.readCount(buffer,hasInfo);
            if(GlobalConfig.debug){
                Log.i(tag,"dataListHead：" + dataListHead);
            }
            List<TlvGroup> itemLists = PacketCodec.decodeGroups(buffer,dataListHead,hasInfo);
            for(int i = 0;i < itemLists.size();i++){
                TlvGroup itemList = itemLists.get(i);
                if(GlobalConfig.debug){
                    Log.i(tag,"=====itemList " + i + "=====");
                }
                int itemListType = itemList.getId();
                int itemListEndPos = itemList.getLength();
                if(GlobalConfig.debug){
                    Log.i(tag,"itemListType:" + itemListType);
                    Log.i(tag,"itemListEndPos:" + itemListEndPos);
                }
                List<TlvItem> items = itemList.getItems();
                byte[] itemData = null;
                // Groups other than 1008 are skipped here. A user group in an 11008 packet
                // therefore fills nothing.
                if(itemListType == SESSION_LIST_TYPE){
                    for(int j = 0;j < items.size();j++){
                        TlvItem item = items.get(j);
                        if(GlobalConfig.debug){
                            Log.i(tag,"-----item " + j + "-----");
                        }
                        short itemType = item.getTag();
                        short itemDataType = item.getType();
                        int itemDataLenth = item.getLength();
                        if(GlobalConfig.debug){
                            Log.i(tag,"itemType:" + itemType);
                            Log.i(tag,"itemDataType:" + itemDataType);
                            Log.i(tag,"itemDataLenth:" + itemDataLenth);
                        }
                        itemData = item.getValue();

                        if(itemType == RESPONSE_SESSION_ID_TYPE){
                            sessionId = ByteUtils.bytesToInt(itemData);
                            if(GlobalConfig.debug){
                                Log.i(tag,"sessionId:" + sessionId);
                            }
                        }else if(itemType == RESPONSE_USER_ID_TYPE){
                            // In this branch, tag 2 is the user id. If tag 2 were read through
                            // USER_ID_TYPE instead, it would be taken for the nickname tag.
                            userId = ByteUtils.bytesToInt(itemData);
                            if(GlobalConfig.debug){
                                Log.i(tag,"userId:" + userId);
                            }
                        }else if(itemType == RESPONSE_ERROR_CODE_TYPE){
                            // The message is rebuilt right after the code is stored, so the two
                            // fields always come from the same item. For example, code 23 gives
                            // "发送的指令超过1条".
                            errorCode = ByteUtils.bytesToUnsignedByte(itemData);
                            errorMessage = buildErrorMessage(errorCode);
                            if(GlobalConfig.debug){
                                Log.i(tag,"errorCode:" + errorCode + errorMessage);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a code to its message through the switch below. There is no default branch, so a code
     * such as 0 or 26 returns null. For example, 24 yields "参数错误" and 61 yields "对方号码不存在".
     */
    private String buildErrorMessage(short errorCode){
        String errorMessage = null;
        switch (errorCode){
            case ERROR_SERVER_FAILED_CODE:
                errorMessage = "服务器处理失败";
                break;
            case ERROR_SERVER_BUSY_CODE:
                errorMessage = "服务器忙";
                break;
            case ERROR_SERVER_UNKNOWN_CODE:
                errorMessage = "服务器未知代码";
                break;
            case ERROR_COMMAND_LIMIT_CODE:
                errorMessage = "发送的指令超过1条";
                break;
            case ERROR_PARAM_CODE:
                errorMessage = "参数错误";
                break;
            case ERROR_TIMEOUT_CODE:
                errorMessage = "服务器响应超时";
                break;
            case ERROR_PEER_NUMBER_INVALID_CODE:
                errorMessage = "对方号码错误";
                break;
            case ERROR_PEER_NUMBER_MISSING_CODE:
                errorMessage = "对方号码不存在";
                break;
        }
        return errorMessage;
    }

}
