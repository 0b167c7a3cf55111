/*
 * Converts ints, longs and shorts to and from little-endian byte arrays, where index 0 holds the
 * least significant byte, and converts IPv4 dotted strings using the same byte order.
 */
package com.melmeza.im.utils;

public class ByteUtils {

    public static byte[] intToBytes(int n) {
        byte[] b = new byte[4];
        b[0] = (byte) (n & 0xff);           // b[0] => 145
        b[1] = (byte) (n >> 8 & 0xff);      // b[1] => 03
        b[2] = (byte) (n >> 16 & 0xff);     // b[2] => 00
        b[3] = (byte) (n >> 24 & 0xff);     // b[3] => 00
        //bytesToInt(b) = (145) + (3 << 8) + (0 << 16) + (0 << 24) = 913
        return b;
    }

    /**
     * 0和255是字节最小和最大的值(无符号)，必须与其运算，使最终结果保持在0~255
     * (&:本身为binary运算，有时可以用来计算模，如：x %2 = x & 1, x % 4 = x & 4 - 1）
     */
    public static int bytesToInt(byte[] b){
        if (b == null || b.length != 4) {
            throw new IllegalArgumentException("byte数组必须不为空,并且是4位!");
        }
        // A top byte of 0x80 or more lands in the int's sign bit, so [0,0,0,0x80] gives
        // Integer.MIN_VALUE.
        return (b[3] & 0xff) << 24 | (b[2] & 0xff) << 16 | (b[1] & 0xff) << 8 | (b[0] & 0xff);
    }

    /**
     * Only the low 32 bits are written, so bytesToLong returns n unchanged only for 0 <= n < 2^32.
     */
    public static byte[] longToBytes(long n) {
        byte[] b = new byte[4];
        b[0] = (byte) (n & 0xff);
        b[1] = (byte) (n >> 8 & 0xff);
        b[2] = (byte) (n >> 16 & 0xff);
        b[3] = (byte) (n >> 24 & 0xff);
        return b;
    }

    public static long bytesToLong(byte[] b) {
        if (b == null || b.length != 4) {
            throw new IllegalArgumentException("byte数组必须不为空,并且是4位!");
        }
        // Each byte is cast to long before shifting, which keeps b[3] << 24 non-negative:
        // [0,0,0,0x80] gives 2147483648.
        return ( (long) (b[0] & 0xff) | (long) (b[1] & 0xff) << 8 | (long) (b[2] & 0xff) << 16
                | (long) (b[3] & 0xff) << 24);
    }

    public static short bytesToShort(byte[] b) {
        if (b != null && b.length != 2) {
            throw new IllegalArgumentException("byte数组必须不为空,并且是2位!");
        } else {
            // The high byte is not masked, so its sign carries through: [0xFF,0xFF] gives -1 and
            // [0x10,0x00] gives 16.
            return (short) (((short) b[1] << 8 | (short) b[0] & 0xff));
        }
    }

    public static byte[] shortToBytes(int n) {
        byte[] b = new byte[2];
        b[0] = (byte) (n & 0xff);
        b[1] = (byte) (n >> 8 & 0xff);
        return b;
    }

    public static int bytesToUnsignedShort(byte[] b) {
        if (b != null && b.length != 2) {
            throw new IllegalArgumentException("byte数组必须不为空,并且是2位!");
        } else {
            // Both bytes are masked, so the result runs from 0 to 65535, and [0xFF,0xFF] gives
            // 65535.
            return b[0] & 0xff | (b[1] & 0xff) << 8;
        }
    }

    /**
     * Only the low byte of n is kept, in a one-element array.
     */
    public static byte[] shortToByte(short n) {
        byte[] b = new byte[1];
        b[0] = (byte) (n & 0xff);
        return b;
    }

    public static short bytesToUnsignedByte(byte[] b) {
        return (short) (b[0] & 0xff);
    }

    /**
     *
     * @param b  //字节数组最小是4位
     */
    public static String ipToString(byte[] b) {
        StringBuffer buf = new StringBuffer();
        buf.append(b[0] & 0xff).append('.').append(b[1] & 0xff).append('.').append(b[2] & 0xff).append('.').append(b[3] & 0xff);
        return buf.toString();
    }

    public static int ipToInt(String ip) {
        String[] ips = ip.split("\\.");
        // The string needs at least four dot-separated decimal parts; the first goes into the low
        // byte, and a fourth octet of 128 or more makes the int negative.
        return (Integer.parseInt(ips[3]) << 24) + (Integer.parseInt(ips[2]) << 16) + (Integer.parseInt(ips[1]) << 8) + Integer.parseInt(ips[0]);
    }

}
