/*
 * Turns a batch user-info response packet into a list of IMContact objects. parseResponse decodes
 * the header with PacketCodec and stops on an empty payload. For data type 11069 it reads a group
 * count, decodes that many TLV groups, and builds one contact per group. When a group's id is
 * 1000, the contact's user id and nickname are filled from its tagged items. Contacts pile up in a
 * list held by the parser, which getContacts exposes after parsing.
 */
package com.melmeza.im.data.login;

import android.util.Log;

import com.melmeza.im.data.bean.IMContact;
import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.PacketHeader;
import com.melmeza.im.data.codec.TlvGroup;
import com.melmeza.im.data.codec.TlvItem;
import com.melmeza.im.global.GlobalConfig;
import com.melmeza.im.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class BatchUserInfoParser {

    private final String tag = BatchUserInfoParser.class.getSimpleName();

    /**
     * Filled only by parseResponse and never cleared. Parsing two packets with the same instance
     * yields the contacts of both, in arrival order.
     */
    private List<IMContact> contacts = new ArrayList<>();

    /**
     * Group id whose items carry user fields. The short constants below are compared with
     * TlvItem.getTag() only inside such a group.
     */
    private final int USER_LIST_TYPE = 1000;
    private final short USER_ID_TYPE = 1;
    private final short NICK_NAME_TYPE = 2;
    private final short IDIO_GRAPH_TYPE = 3;
    private final short FACE_IMAGE_TYPE = 11;
    private final short CUSTOM_FACE_IMAGE_ID_TYPE = 24;

    /**
     * Returns the internal list itself, not a copy, so a later parseResponse call also changes the
     * list an earlier caller holds.
     */
    public List<IMContact> getContacts(){
        return contacts;
    }

    /**
     * Decodes one packet and appends to contacts. Any data type other than 11069 is ignored, and
     * so is a zero data size.
     */
    public void parseResponse(byte[] buffer){
        if(GlobalConfig.debug){
            System.out.println("~~~~~~~~~~~~批量查询用户资料成功~~~~~~~~~~~~");
        }

        PacketHeader header = PacketCodec.decodePacketHeader(buffer);
        int dataType = header.getDataType();
        int dataSize = header.getDataSize();
        if(GlobalConfig.debug){
            Log.i(tag,"dataType：" + dataType);
            Log.i(tag,"dataSize：" + dataSize);
        }
        // An empty payload leaves the contact list as it was, and no count or group decoding is
        // attempted.
        if(dataSize == 0){
            return;
        }

        // 11069: batch user info list
        if(dataType == 11069){
            boolean hasInfo = false;
            // hasInfo is false and is passed unchanged to both codec calls. The count read here is
            // the number of groups decodeGroups is asked for.
            short dataListHead = PacketCodec.readCount(buffer,hasInfo);
            if(GlobalConfig.debug){
                Log.i(tag,"dataListHead：" + dataListHead);
            }
            List<TlvGroup> itemLists = PacketCodec.decodeGroups(buffer,dataListHead,hasInfo);
            for(int i = 0;i < itemLists.size();i++) {
                // The contact is created before the group id is checked, so a group whose id is
                // not 1000 still adds an IMContact with only default field values.
                IMContact contact = new IMContact();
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
                // Inside a user group, items are matched by tag. An item with an unknown tag is
                // skipped, and a repeated tag overwrites the earlier value on the contact.
                if(itemListType == USER_LIST_TYPE){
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

                        if(itemType == USER_ID_TYPE){
                            // The whole item value is converted to an int user id by ByteUtils.
                            int userId = ByteUtils.bytesToInt(itemData);
                            contact.setUserId(userId);
                            if(GlobalConfig.debug){
                                Log.i(tag,"userId:" + userId);
                            }
                        }else if(itemType == NICK_NAME_TYPE){
                            try {
                                // Text values are decoded as GB2312. If that charset is
                                // unavailable, the exception is printed, the nickname stays unset,
                                // and the loop carries on with the next item.
                                String nickName = new String(itemData,"gb2312");
                                contact.setNickName(nickName);
                                if(GlobalConfig.debug){
                                    Log.i(tag,"nickName:" + nickName);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }else if(itemType == IDIO_GRAPH_TYPE){
                            try {
                                String idioGraph = new String(itemData,"gb2312");
                                if(GlobalConfig.debug){
                                    Log.i(tag,"idioGraph:" + idioGraph);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }else if(itemType == FACE_IMAGE_TYPE){
                            if(GlobalConfig.debug){
                                Log.i(tag,"faceImage:" + ByteUtils.bytesToUnsignedShort(itemData));
                            }
                        }else if(itemType == CUSTOM_FACE_IMAGE_ID_TYPE){
                            try {
                                String customFaceImageId = new String(itemData,"gb2312");
                                if(GlobalConfig.debug){
                                    Log.i(tag,"customFaceImageId:" + customFaceImageId);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Every decoded group adds exactly one contact, so the list grows by
                // itemLists.size() for each 11069 packet.
                contacts.add(contact);
            }
        }
    }
}
