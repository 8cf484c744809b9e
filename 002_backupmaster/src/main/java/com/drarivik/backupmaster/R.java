package com.drarivik.backupmaster;

public final class R { 
 
	

    public static final class raw {
    public static final int bms=0x7f050000;
    public static final int bsd=0x7f050001;
    public static final int lbcmd=0x7f050002;
}
}
