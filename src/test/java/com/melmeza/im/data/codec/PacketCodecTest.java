/*
 * Builds a packet by hand with two TLV groups placed behind a 4-byte head (TCP) and an 8-byte head
 * (UDP). It checks that readCount finds the group count and that decodeGroups rebuilds the group
 * ids and the items for both heads.
 */
package com.melmeza.im.data.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.util.List;

public class PacketCodecTest {

    /** Two groups: both headers (id, end counted from the count byte) first, then the fields. */
    private static final byte[] TWO_GROUPS = {
            (byte) 0xE8, 0x03, 14, 0,          // group 1000 ends at 8 + 6
            0x01, 0x04, 26, 0,                 // group 1025 ends at 14 + 12
            1, 3, 0x11, 0x27, 0, 0,            // tag 1, uint32 10001
            4, 7, 2, 0, 'a', 'b', 6, 1, 9, 2, 1, 1}; // tag 4 text "ab", tag 6 byte 9, tag 2 byte 1

    /**
     * Places the count byte 2 at index head and the group bytes right after it; the bytes before
     * stay zero. For example, packet(4) has the count at index 4 and is 5 + 26 = 31 bytes long.
     */
    private static byte[] packet(int head) {
        byte[] data = new byte[head + 1 + TWO_GROUPS.length];
        data[head] = 2;
        System.arraycopy(TWO_GROUPS, 0, data, head + 1, TWO_GROUPS.length);
        return data;
    }

    private static void assertTwoGroups(List<TlvGroup> groups) {
        assertEquals(2, groups.size());
        assertEquals(1000, groups.get(0).getId());
        assertEquals(1, groups.get(0).getItems().size());
        assertArrayEquals(new byte[]{0x11, 0x27, 0, 0}, groups.get(0).getItems().get(0).getValue());
        assertEquals(1025, groups.get(1).getId());
        List<TlvItem> items = groups.get(1).getItems();
        assertEquals(3, items.size());
        // Item 0 of group 1025 is the text "ab". Its length of 2 comes from the little-endian
        // length field 2, 0 that follows type 7.
        assertEquals(2, items.get(0).getLength());
        assertArrayEquals(new byte[]{'a', 'b'}, items.get(0).getValue());
        assertEquals(2, items.get(2).getTag());
    }

    @Test
    public void severalGroupsDecodeWithAndWithoutInfoHead() {
        byte[] tcp = packet(4);
        assertEquals(2, PacketCodec.readCount(tcp, false));
        // The boolean tells decodeGroups whether the packet has the longer UDP head. It must agree
        // with the head length used in packet().
        assertTwoGroups(PacketCodec.decodeGroups(tcp, (short) 2, false));
        byte[] udp = packet(8);
        assertEquals(2, PacketCodec.readCount(udp, true));
        assertTwoGroups(PacketCodec.decodeGroups(udp, (short) 2, true));
    }
}
