/*
 * Holds one backup stage's latest percent and item count for its page.
 */
package com.drarivik.backupmaster.activity;

final class PageStats
{
    public long percent = 0;
    public long sizeBytes = 0;
}
