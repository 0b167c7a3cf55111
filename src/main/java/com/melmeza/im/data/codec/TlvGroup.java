/*
 * Holds one TLV group: its id, the length value carried in its head, and its item list, all fixed
 * when it is constructed.
 */
package com.melmeza.im.data.codec;

import java.util.List;

public class TlvGroup {
    private int id;
    private int length;
    private List<TlvItem> items;

    public TlvGroup(int id, int length, List<TlvItem> items) {
        this.id = id;
        this.length = length;
        this.items = items;
    }

    public int getId() {
        return id;
    }

    public int getLength() {
        return length;
    }

    public List<TlvItem> getItems() {
        return items;
    }

}
