package com.melmeza.im.data.codec;

/**
 * One TLV field. length stays 0 unless it is given; the encoders write it for types 7 and 9 only.
 */
public class TlvItem {
    short tag;
    short type;
    int length;
    byte[] value;

    public TlvItem(short tag, short type,  int length, byte[] value) {
        this.tag = tag;
        this.type = type;
        this.length = length;
        this.value = value;
    }

    public TlvItem(short tag, short type, byte[] value) {
        this.tag = tag;
        this.type = type;
        this.value = value;
    }

    public short getTag() {
        return tag;
    }

    public short getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public byte[] getValue() {
        return value;
    }
}
