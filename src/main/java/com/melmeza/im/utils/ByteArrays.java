/*
 * Byte-array helpers that join a list of arrays into one, copy out a slice, and print bytes as
 * unsigned decimals for debugging.
 */
package com.melmeza.im.utils;

import java.util.List;

public class ByteArrays {

    public static byte[] concat(List<byte[]> byteArrays) {
        // It makes two passes, first summing the lengths to size the result and then copying each
        // array at a running offset; for example, [1,2] and [3] give length 3, with [3] written at
        // index 2.
        int length = 0;

        for (byte[] byteArray : byteArrays) {
            length += byteArray.length;
        }

        byte[] newByteArray = new byte[length];

        int index = 0;
        for (byte[] byteArray : byteArrays) {
            System.arraycopy(byteArray, 0, newByteArray, index, byteArray.length);
            index += byteArray.length;
        }

        return newByteArray;
    }

    /**
     * Copies src[begin] through src[begin+count-1]; this range must lie inside src or the indexing
     * throws.
     */
    public static byte[] subBytes(byte[] src, int begin, int count) {
        byte[] sub = new byte[count];
        for (int i = begin; i < begin + count; i++) {
            sub[i - begin] = src[i];
        }
        return sub;
    }

    public static void printBytes(byte[] b) {
        int length = b.length;
        for (int i = 0; i < length; i++) {
            System.out.print(ByteUtils.bytesToUnsignedByte(new byte[]{b[i]}) + " ");
        }
        System.out.println("");
    }
}
