/*
 * Holds one package's type and category from the type asset, both defaulting to 1.
 */
package com.drarivik.backupmaster.core;

public final class AppTypeInfo
{
    public String packageName;
    public int type;
    public int category;

    public AppTypeInfo()
    {
        this.packageName = "";
        this.type = 1;
        this.category = 1;
    }
}
