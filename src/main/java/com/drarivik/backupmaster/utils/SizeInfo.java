package com.drarivik.backupmaster.utils;

/**
 * Total and free bytes of one storage.
 */
public class SizeInfo {
    public long total;
    public long free;

    public SizeInfo(long total, long free) {
        this.total = total;
        this.free = free;
    }
}
