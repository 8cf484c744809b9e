/*
 * Packs a list of byte arrays into one array and splits it back. The layout is one count byte,
 * then four bytes per item (a 2-byte big-endian offset and a 2-byte big-endian length), then the
 * item bytes back to back. pack builds data for getData; unpack adopts a received array, and
 * getItems reads the items from whichever array is current.
 */
package com.drarivik.backupmaster.core;

import java.util.ArrayList;
import java.util.List;

public final class RecordBundle {
    private byte[] data = null;
    private int recordCount = 0;
    private int dataLength = 0;

    public boolean pack(List<byte[]> items) {
        int itemCount = items.size();
        // The count fits in one byte, so at most 255 items; more returns false and leaves any
        // earlier data as it was.
        if (itemCount > 0xff) {
            return false;
        }
        this.recordCount = itemCount;
        this.dataLength = 0;
        for (byte[] item : items) {
            this.dataLength += item.length;
        }
        this.data = new byte[this.recordCount * 4 + 1 + this.dataLength];
        this.data[0] = (byte) this.recordCount;
        // 数据区从记录数和各项索引之后开始
        int offsetOfField = this.recordCount * 4 + 1;

        // Offsets and lengths keep only their low 16 bits. Example: items ab and c give count 2,
        // data starting at 9, entries (9,2) and (11,1), and 12 bytes in all.
        for (int i = 0; i < this.recordCount; i++) {
            byte[] item = items.get(i);
            int itemLen = item.length;
            this.data[1 + i * 4 + 0] = (byte) ((offsetOfField >> 8) & 0xff);
            this.data[1 + i * 4 + 1] = (byte) ((offsetOfField >> 0) & 0xff);
            this.data[1 + i * 4 + 2] = (byte) ((itemLen >> 8) & 0xff);
            this.data[1 + i * 4 + 3] = (byte) ((itemLen >> 0) & 0xff);

            System.arraycopy(item, 0, this.data, offsetOfField, itemLen);
            offsetOfField += itemLen; // for next item
        }

        return true;
    }

    public byte[] getData() {
        return this.data;
    }

    public void unpack(byte[] incoming) {
        this.data = incoming;
        if (this.data == null || this.data.length == 0) {
            this.recordCount = 0;
            this.dataLength = 0;
            return;
        }
        // Masking reads the count byte as 0 to 255; dataLength assumes a full index table and goes
        // negative when the array is shorter than one.
        this.recordCount = this.data[0] & 0xff;
        this.dataLength = incoming.length - 1 - this.recordCount * 4;
    }

    public List<byte[]> getItems() {
        List<byte[]> record = new ArrayList<byte[]>();
        int start = 0;
        int length = 0;
        for (int i = 0; i < this.recordCount; i++) {
            // Stops at the first entry whose index slot or data range would run past the array and
            // returns the items before it, so a truncated bundle yields fewer items instead of an
            // exception; a null or empty bundle has count 0 and reads nothing.
            if (1 + i * 4 + 3 >= this.data.length) {
                break;
            }
            start = (this.data[1 + i * 4 + 0] << 8) & 0xff00
                    | (this.data[1 + i * 4 + 1] << 0) & 0x00ff;
            length = (this.data[1 + i * 4 + 2] << 8) & 0xff00
                    | (this.data[1 + i * 4 + 3] << 0) & 0x00ff;
            if (start + length > this.data.length) {
                break;
            }
            byte[] dst = new byte[length];
            System.arraycopy(this.data, start, dst, 0, length);
            record.add(dst);
        }
        return record;
    }

}
