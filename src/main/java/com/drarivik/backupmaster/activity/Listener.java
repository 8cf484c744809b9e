/*
 * Callback with a single method that takes no arguments and returns nothing.
 */
package com.drarivik.backupmaster.activity;

public interface Listener {
    void onUpdate();
}
