package com.drarivik.common.kinfoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex characters, or null when the data can't be read.
 */
public class HashUtils {

    public static String fileDigest(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            return streamDigest(in);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads the stream to its end; the caller closes it. A null stream gives null.
     */
    public static String streamDigest(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buff = new byte[8192];
            int count;
            while ((count = in.read(buff)) > 0) {
                md.update(buff, 0, count);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
