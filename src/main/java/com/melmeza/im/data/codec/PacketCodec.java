/*
 * Turns header objects and TLV group lists into byte arrays, and reads header values, group counts
 * and TLV groups back out of received arrays. Each encoder appends fixed-width pieces to a list
 * and joins them once with ByteArrays.concat; the four group encoders share the same group-writing
 * loop. Decoding takes several calls over the same array: decodePacketHeader or decodeInfo for the
 * 4-byte head, readCount for the count byte, then decodeGroups, which hands each group to
 * decodeFields. Pass the same hasInfo value to readCount and decodeGroups, since it moves every
 * offset by 4 bytes.
 */
package com.melmeza.im.data.codec;

import com.melmeza.im.data.login.TcpDataHead;
import com.melmeza.im.data.message.SessionId;
import com.melmeza.im.data.message.UdpPacketHead;
import com.melmeza.im.utils.ByteArrays;
import com.melmeza.im.utils.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and parses the binary packets: a 4-byte head (a TCP frame's data type and length, or a
 * UDP packet's number and type), an optional extra head, a 1-byte group count, then TLV groups.
 * The encoders write lengths exactly as given and never compute them.
 */
public class PacketCodec {

    /**
     * 编码info包，头部后面跟有groupList
     */
    public static byte[] encodeInfoGroups(UdpPacketHeader packetHeader, short groupCount, List<TlvGroup> tlvGroups) {
        // Layout: packetNum(2) packetType(2) groupCount(1), then for each group id(2) length(2) and
        // its items. tlvGroups must hold at least groupCount entries; any extra entries are not
        // written.
        List<byte[]> byteList = new ArrayList<byte[]>();
        byteList.add(ByteUtils.shortToBytes(packetHeader.getPacketNum()));
        byteList.add(ByteUtils.shortToBytes(packetHeader.getPacketType()));
        byteList.add(ByteUtils.shortToByte(groupCount));

        for (short i = 0; i < groupCount; i++) {
            byteList.add(ByteUtils.shortToBytes(tlvGroups.get(i).getId()));
            byteList.add(ByteUtils.shortToBytes(tlvGroups.get(i).getLength()));
            for (TlvItem item : tlvGroups.get(i).getItems()) {
                byteList.add(ByteUtils.shortToByte(item.getTag()));
                byteList.add(ByteUtils.shortToByte(item.getType()));
                // Types 7 and 9 carry a 2-byte length field, even when it is 0, as decodeFields
                // reads them. Fixed-size types go out as tag, type, value.
                if (item.getType() == 7 || item.getType() == 9) {
                    byteList.add(ByteUtils.shortToBytes(item.getLength()));
                }
                // Value bytes go out unchanged. For a fixed-size type the array must be exactly
                // the size decodeFields assumes: 1 byte for types 1 and 2, 2 for 4 and 6, 4 for 3,
                // 5 and 30, 8 for 31, and 16 for 8. Otherwise every later field is read from the
                // wrong offset.
                byteList.add(item.getValue());
            }
        }

        return ByteArrays.concat(byteList);
    }

    /**
     * 编码info包，包含udp公共包头
     */
    public static byte[] encodeInfo(UdpPacketHeader packetHeader, UdpPacketHead udpPacketHead) {
        // Produces exactly 12 bytes: packetNum(2) packetType(2) version(2) type(2) sessionId(4).
        List<byte[]> byteList = new ArrayList<byte[]>();
        byteList.add(ByteUtils.shortToBytes(packetHeader.getPacketNum()));
        byteList.add(ByteUtils.shortToBytes(packetHeader.getPacketType()));
        byteList.add(ByteUtils.shortToBytes(udpPacketHead.getVersion()));
        byteList.add(ByteUtils.shortToBytes(udpPacketHead.getType()));
        byteList.add(ByteUtils.intToBytes(udpPacketHead.getSessionId()));

        return ByteArrays.concat(byteList);
    }
    /**
     * 编码info包，包含udp公共包头，头部后面还跟有groupList
     */
    public static byte[] encodeInfoGroupList(UdpPacketHeader packetHeader, UdpPacketHead udpPacketHead, short groupCount, List<TlvGroup> tlvGroups) {
        // This writes the same 12-byte head as encodeInfo, so the group count byte lands at offset
        // 12. The groups then follow exactly as in encodeInfoGroups, and tlvGroups needs at least
        // groupCount entries.
        List<byte[]> byteList = new ArrayList<byte[]>();
        byteList.add(ByteUtils.shortToBytes(packetHeader.getPacketNum()));
        byteList.add(ByteUtils.shortToBytes(packetHeader.getPacketType()));
        byteList.add(ByteUtils.shortToBytes(udpPacketHead.getVersion()));
        byteList.add(ByteUtils.shortToBytes(udpPacketHead.getType()));
        byteList.add(ByteUtils.intToBytes(udpPacketHead.getSessionId()));

        byteList.add(ByteUtils.shortToByte(groupCount));

        for (short i = 0; i < groupCount; i++) {
            byteList.add(ByteUtils.shortToBytes(tlvGroups.get(i).getId()));
            byteList.add(ByteUtils.shortToBytes(tlvGroups.get(i).getLength()));
            for (TlvItem item : tlvGroups.get(i).getItems()) {
                byteList.add(ByteUtils.shortToByte(item.getTag()));
                byteList.add(ByteUtils.shortToByte(item.getType()));
                if (item.getType() == 7 || item.getType() == 9) {
                    byteList.add(ByteUtils.shortToBytes(item.getLength()));
                }
                byteList.add(item.getValue());
            }
        }

        return ByteArrays.concat(byteList);
    }


    /**
     * The request classes call this with a single group. The 12 bytes of frame and session head
     * put the group count at offset 12.
     */
    public static byte[] encodeSessionGroupList(PacketHeader packetHeader, TcpDataHead tcpDataHead, short groupCount, List<TlvGroup> tlvGroups) {
        // Layout: commandId(2) length(2) version(2) type(1) property(1) count(4) groupCount(1),
        // then the groups.
        List<byte[]> byteList = new ArrayList<byte[]>();
        byteList.add(ByteUtils.shortToBytes(packetHeader.getDataType())); //commandId
        byteList.add(ByteUtils.shortToBytes(packetHeader.getDataSize())); //length

        byteList.add(ByteUtils.shortToBytes(tcpDataHead.getVersion())); //version
        byteList.add(ByteUtils.shortToByte(tcpDataHead.getType())); //type
        byteList.add(ByteUtils.shortToByte(tcpDataHead.getProperty())); //property
        byteList.add(ByteUtils.intToBytes(tcpDataHead.getCount())); //count
        byteList.add(ByteUtils.shortToByte(groupCount));

        for (short i = 0; i < groupCount; i++) {
            byteList.add(ByteUtils.shortToBytes(tlvGroups.get(i).getId()));
            byteList.add(ByteUtils.shortToBytes(tlvGroups.get(i).getLength()));
            for (TlvItem item : tlvGroups.get(i).getItems()) {
                byteList.add(ByteUtils.shortToByte(item.getTag()));
                byteList.add(ByteUtils.shortToByte(item.getType()));
                if (item.getType() == 7 || item.getType() == 9) {
                    byteList.add(ByteUtils.shortToBytes(item.getLength()));
                }
                byteList.add(item.getValue());
            }
        }

        return ByteArrays.concat(byteList);
    }

    /**
     * Writes the frame head, the count byte at offset 4, then the groups. With one group this is
     * the layout decodeGroups reads when hasInfo is false: the group head is at 5 and the fields
     * start at 9.
     */
    public static byte[] encodePacketGroups(PacketHeader packetHeader, short groupCount, List<TlvGroup> tlvGroups) {
        List<byte[]> byteList = new ArrayList<byte[]>();
        byteList.add(ByteUtils.shortToBytes(packetHeader.getDataType()));
        byteList.add(ByteUtils.shortToBytes(packetHeader.getDataSize()));
        byteList.add(ByteUtils.shortToByte(groupCount));

        for (short i = 0; i < groupCount; i++) {
            byteList.add(ByteUtils.shortToBytes(tlvGroups.get(i).getId()));
            byteList.add(ByteUtils.shortToBytes(tlvGroups.get(i).getLength()));
            for (TlvItem item : tlvGroups.get(i).getItems()) {
                byteList.add(ByteUtils.shortToByte(item.getTag()));
                byteList.add(ByteUtils.shortToByte(item.getType()));
                if (item.getType() == 7 || item.getType() == 9) {
                    byteList.add(ByteUtils.shortToBytes(item.getLength()));
                }
                byteList.add(item.getValue());
            }
        }

        return ByteArrays.concat(byteList);
    }


    /**
     * Writes only the 4 bytes that decodePacketHeader reads back.
     */
    public static byte[] encodePacketHeader(PacketHeader packetHeader) {
        List<byte[]> byteList = new ArrayList<byte[]>();
        byteList.add(ByteUtils.shortToBytes(packetHeader.getDataType()));
        byteList.add(ByteUtils.shortToBytes(packetHeader.getDataSize()));
        return ByteArrays.concat(byteList);
    }

    /**
     * 解码info包
     */
    public static UdpPacketHeader decodeInfo(byte[] data) {
        // Bytes 0-1 become the packet number and bytes 2-3 the packet type. An array shorter than
        // 4 bytes throws ArrayIndexOutOfBoundsException.
        byte[] packetNum = new byte[]{
                data[0], data[1]
        };
        int packetNumInt = ByteUtils.bytesToUnsignedShort(packetNum);
        byte[] packetType = new byte[]{
                data[2], data[3]
        };
        int packetTypeInt = ByteUtils.bytesToUnsignedShort(packetType);
        return new UdpPacketHeader(packetNumInt, packetTypeInt);
    }

    /**
     * Does the same reads as decodeInfo, taken as the command id and the declared length. The
     * length is returned as sent and is not compared with data.length.
     */
    public static PacketHeader decodePacketHeader(byte[] data) {
        byte[] commandId = new byte[]{
                data[0], data[1]
        };
        int commandIdInt = ByteUtils.bytesToUnsignedShort(commandId);
        byte[] length = new byte[]{
                data[2], data[3]
        };
        int lengthInt = ByteUtils.bytesToUnsignedShort(length);
        return new PacketHeader(commandIdInt, lengthInt);
    }

    public static SessionId decodeSessionId(byte[] data) {
        // Takes bytes 4 to 7 as an int through bytesToInt, so the caller must pass at least 8
        // bytes.
        byte[] sessionId = ByteArrays.subBytes(data, 4, 4);
        int sessionIdInt = ByteUtils.bytesToInt(sessionId);
        return new SessionId(sessionIdInt);
    }


    public static short readCount(byte[] data, boolean hasInfo) {
        // With the extra 4-byte head the count is byte 8; otherwise it is byte 4, right after the
        // frame head. Either way it is a single byte, so counts above 255 cannot be carried.
        if (hasInfo) {
            byte[] readCountBytes = new byte[]{
                    data[8]
            };
            return ByteUtils.bytesToUnsignedByte(readCountBytes);
        }
        byte[] readCountBytes = new byte[]{
                data[4]
        };
        return ByteUtils.bytesToUnsignedByte(readCountBytes);
    }

    /**
     * 从头部后面开始解码分组
     */
    public static List<TlvGroup> decodeGroups(byte[] data, short groupCount, boolean hasInfo) {
        // Group heads are read as one packed table right after the count byte. Group j's id is at
        // 9 + 4j (5 + 4j without the extra head) and its length two bytes later, and the fields
        // follow the whole table. With one group and no extra head, the head is at 5 and the
        // fields start at 9.
        List<TlvGroup> groups = new ArrayList<TlvGroup>();
        if (hasInfo) {
            // groupIndex is where the next group's fields start. decodeFields returns its group's
            // end bound, and the next group starts one byte after that.
            int groupIndex = 9 + 4 * groupCount;
            for (short j = 0; j < groupCount; j++) {
                // If the head table is cut short, decoding stops early and the list holds fewer
                // than groupCount groups.
                if (9 + 4 * j + 4 > data.length) {
                    break;
                }
                byte[] groupId = ByteArrays.subBytes(data, 9 + 4 * j, 2);
                int groupIdInt = ByteUtils.bytesToUnsignedShort(groupId);

                byte[] groupLength = ByteArrays.subBytes(data, 9 + 4 * j + 2, 2);
                int groupLengthInt = ByteUtils.bytesToUnsignedShort(groupLength);

                List<TlvItem> fields = new ArrayList<TlvItem>();
                // When a field runs past the array, the exception is printed and swallowed. The
                // group is still added with the fields read before the failure, and groupIndex
                // stays unchanged, so the next group starts at the same offset.
                try {
                    groupIndex = 1 + decodeFields(data, groupIndex, groupLengthInt, fields, hasInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                TlvGroup tlvGroup = new TlvGroup(groupIdInt, groupLengthInt, fields);
                groups.add(tlvGroup);
            }

        } else {
            // Same as the branch above, with every offset 4 bytes earlier because there is no
            // extra head.
            int groupIndex = 5 + 4 * groupCount;
            for (short j = 0; j < groupCount; j++) {
                if (5 + 4 * j + 4 > data.length) {
                    break;
                }
                byte[] groupId = ByteArrays.subBytes(data, 5 + 4 * j, 2);
                int groupIdInt = ByteUtils.bytesToUnsignedShort(groupId);

                byte[] groupLength = ByteArrays.subBytes(data, 5 + 4 * j + 2, 2);
                int groupLengthInt = ByteUtils.bytesToUnsignedShort(groupLength);

                List<TlvItem> fields = new ArrayList<TlvItem>();
                try {
                    groupIndex = 1 + decodeFields(data, groupIndex, groupLengthInt, fields, hasInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TlvGroup tlvGroup = new TlvGroup(groupIdInt, groupLengthInt, fields);
                groups.add(tlvGroup);
            }

        }
        return groups;
    }


    /**
     * 解码单个分组
     */
    private static int decodeFields(byte[] data, int fieldStart, int groupLength, List<TlvItem> fields, boolean hasInfo) {
        // The end bound comes from groupLength and the head size only, not from fieldStart, so it
        // is an absolute index into data. Example without the extra head: groupLength 20 gives
        // groupEnd 24, so fields are read while the next one starts at or before 24, and any
        // following group starts at 25.
        int groupEnd = hasInfo ? groupLength + 4 + 4 : groupLength + 4;
        int dataIndex = fieldStart;
        do {
            int start = dataIndex;
            if (start < 0 || start + 2 > data.length) {
                throw new IndexOutOfBoundsException("field out of range: " + start);
            }
            // Tag and type are single bytes widened with sign extension, so byte values above 127
            // come out negative. A negative type matches none of the size branches below.
            short tag = (short) data[start];
            short type = (short) data[start + 1];
            int dataLength = 0;
            // Types 7 and 9 take their value length from the 2-byte field after the type; every
            // other listed type has a fixed size. Any unlisted type keeps dataLength 0, so it
            // yields an empty value and the next field is read 2 bytes later.
            if (type == 7 || type == 9) {
                if (start + 4 > data.length) {
                    throw new IndexOutOfBoundsException("field length out of range: " + start);
                }
                byte[] lengthBytes = new byte[]{
                        data[start + 2], data[start + 3]
                };
                dataLength = ByteUtils.bytesToUnsignedShort(lengthBytes);
            } else if (type == 1 || type == 2) {
                dataLength = 1;
            } else if (type == 4 || type == 6) {
                dataLength = 2;
            } else if (type == 3 || type == 5 || type == 30) {
                dataLength = 4;
            } else if (type == 31) {
                dataLength = 8;
            } else if (type == 8) {
                dataLength = 16;
            }
            // Example: type 7 at start 13 with length 5 gives valueStart 17 and the next field at
            // 22. Type 3 at 13 gives a value at 15 to 18 and the next field at 19.
            int valueStart = (type == 7 || type == 9) ? start + 1 + 1 + 2 : start + 1 + 1;
            // If a group's bound reaches past the fields the array really holds, decoding ends in
            // this throw or one of the two above.
            if (dataLength > data.length - valueStart) {
                throw new IndexOutOfBoundsException("field value out of range: " + start);
            }
            TlvItem field;
            if (type == 7 || type == 9) {
                byte[] value = ByteArrays.subBytes(data, start + 1 + 1 + 2, dataLength);
                dataIndex = start + 1 + 1 + 2 + dataLength;
                // Only types 7 and 9 keep their decoded length in the TlvItem; the other types use
                // the constructor that leaves length 0.
                field = new TlvItem(tag, type, dataLength, value);
            } else {
                byte[] value = ByteArrays.subBytes(data, start + 1 + 1, dataLength);
                dataIndex = start + 1 + 1 + dataLength;
                field = new TlvItem(tag, type, value);
            }
            fields.add(field);
        } while (dataIndex <= groupEnd);
        // Returns the bound, not dataIndex, so a last field that runs past groupEnd does not move
        // the next group's start.
        return groupEnd;
    }

}
