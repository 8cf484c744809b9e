/*
 * Stores a list of byte-array records in one file with a fixed layout. The file opens with a
 * 16-byte header area holding the signature padded with zeros, then a 4-byte big-endian record
 * count at offset 16, then records from offset 20. Each record has a zero byte and a 4-byte
 * big-endian total length that includes this 5-byte prefix. writeHeader starts a file and sets the
 * count to 0; appendRecord then adds records at the end and raises the count, and checkHeader,
 * readRecordCount and readRecords read it back. Each call opens and closes its own
 * RandomAccessFile, so no stream stays open between calls.
 */
package com.drarivik.backupmaster.core;

import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public final class BackupFile {
    private File file = null;
    /**
     * Signature set in the constructor; its 13 bytes are shorter than the 16-byte header area, so
     * writeHeader fills the rest from padding.
     */
    private byte[] header = null;
    /**
     * Only the first 16 - header.length bytes of this array are written, which brings the file to
     * exactly offset 16 before the count.
     */
    private byte[] padding = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public BackupFile(String fileName) {
        this.header = new byte[]{0x6c, 0x69, 0x65, 0x62, 0x61, 0x6f, 0x5f,
                0x62, 0x61, 0x63, 0x6b, 0x75, 0x70};
        this.file = new File(fileName);
    }

    public boolean checkHeader() {
        boolean ret = false;
        // Only min(header.length, 16) bytes are compared, here 13, so the zero padding after the
        // signature is never checked.
        int headerSize = 16;
        if (this.header.length <= 16) {
            headerSize = this.header.length;
        }
        byte[] rbuffer = new byte[headerSize];
        // A missing file returns false without opening anything.
        if (this.file.exists()) {
            try {
                RandomAccessFile bufis = new RandomAccessFile(this.file, "rw");
                int len = bufis.read(rbuffer, 0, headerSize);

                // A file shorter than the signature, such as an empty one, fails the check.
                if (len < headerSize) {
                    bufis.close();
                    return ret;
                }
                bufis.close();
            } catch (Exception e) {
                e.printStackTrace();
                return ret;
            }

            for (int i = 0; i < headerSize; i++) {
                if (this.header[i] != rbuffer[i]) {
                    return false;
                }
            }
            ret = true;
        }
        return ret;

    }

    public boolean writeHeader() {
        boolean ret = false;
        byte[] wbuffer = this.header;
        RandomAccessFile bufis = null;
        try {
            // Deleting and recreating drops all earlier content, so every record of a previous
            // file at this path is gone before the new header is written.
            this.file.delete();
            this.file.createNewFile();
            bufis = new RandomAccessFile(this.file, "rw");
            bufis.write(wbuffer, 0, wbuffer.length);
            if (wbuffer.length < 16) {
                bufis.write(this.padding, 0, 16 - wbuffer.length);
            }

            bufis.close();
        } catch (Exception e) {
            Log.d("wirte file error", this.file.toString() + ":" + e.getMessage());
            e.printStackTrace();
            try {
                if (bufis != null) bufis.close();
            } catch (Exception e1) {
            }
            return ret;
        }
        // The count slot is filled only after the header, and the result is that of writing the
        // count, so the file is 20 bytes long when this returns true.
        ret = writeRecordCount(0);
        return ret;
    }

    public int readRecordCount() {
        int len = -1;
        byte[] recordCountBytes = new byte[4];
        try {
            RandomAccessFile bufis = new RandomAccessFile(this.file, "rw");

            bufis.seek(16); // skip the file header size
            len = bufis.read(recordCountBytes, 0, 4);

            // Fewer than 4 bytes after offset 16, as in a file holding only a header, gives -1,
            // the same value returned on any exception.
            if (4 != len) {
                bufis.close();
                return -1;
            }
            bufis.close();
        } catch (Exception e) {
            Log.d("wirte file error", this.file.toString() + ":"
                    + e.getMessage());
            e.printStackTrace();
            return -1;
        }

        // Big-endian assembly; masking each shifted byte removes the sign extension of Java's
        // signed byte, so bytes 00 00 01 02 give 258 and 00 00 00 FF gives 255, not -1.
        len = ((recordCountBytes[0] << 24) & 0xff000000)
                | ((recordCountBytes[1] << 16) & 0x00ff0000)
                | ((recordCountBytes[2] << 8) & 0x0000ff00)
                | ((recordCountBytes[3] << 0) & 0x000000ff);
        return len;
    }

    public long getFileSize() {
        return this.file.length();
    }

    /**
     * Overwrites the 4-byte big-endian count at offset 16 in place; once that slot exists the file
     * length does not change.
     */
    private boolean writeRecordCount(int count) {
        boolean ret = true;
        byte[] wbuffer = new byte[4];
        wbuffer[0] = (byte) ((count >> 24) & 0xff);
        wbuffer[1] = (byte) ((count >> 16) & 0xff);
        wbuffer[2] = (byte) ((count >> 8) & 0xff);
        wbuffer[3] = (byte) ((count >> 0) & 0xff);
        RandomAccessFile bufis = null;
        try {
            bufis = new RandomAccessFile(this.file, "rw");
            bufis.seek(16);
            bufis.write(wbuffer, 0, 4);
            bufis.close();
        } catch (Exception e) {
            Log.d("wirte file error", this.file.toString() + ":"
                    + e.getMessage());
            e.printStackTrace();
            try {
                if (bufis != null) bufis.close();
            } catch (Exception e1) {
            }
            return false;
        }
        return ret;
    }

    public boolean appendRecord(byte[] pRecord) {
        boolean ret = false;
        byte[] wbuffer = pRecord;
        // The stored length counts the 5-byte prefix as well as the payload: a 3-byte record gives
        // fullSize 8 and the prefix 00 00 00 00 08.
        int fullSize = wbuffer.length + 4 + 1;
        byte[] size = new byte[5];
        size[0] = 0;
        size[1] = (byte) ((fullSize >> 24) & 0xff);
        size[2] = (byte) ((fullSize >> 16) & 0xff);
        size[3] = (byte) ((fullSize >> 8) & 0xff);
        size[4] = (byte) ((fullSize >> 0) & 0xff);

        RandomAccessFile bufis = null;
        try {
            bufis = new RandomAccessFile(this.file, "rw");
            long pos = bufis.length();
            // A file under 20 bytes lacks the header and count, so nothing is appended;
            // writeHeader must have run first.
            if (pos < 20) {
                bufis.close();
                return ret;
            }
            bufis.seek(pos);
            bufis.write(size);
            bufis.write(wbuffer);
            bufis.close();

        } catch (Exception e) {
            Log.d("wirte file error", this.file.toString() + ":"
                    + e.getMessage());
            e.printStackTrace();
            try {
                if (bufis != null) bufis.close();
            } catch (Exception e1) {
            }
            return ret;
        }
        // The count is raised only after the record bytes are written and the file closed; a
        // failed write returns before this point and leaves the count unchanged.
        int recordCount = this.readRecordCount();
        this.writeRecordCount(recordCount + 1);
        return true;
    }

    public List<byte[]> readRecords() {
        List<byte[]> recordset = new ArrayList<byte[]>();
        int fileheadlen = 16;
        int len = 0;

        try {
            RandomAccessFile bufis = new RandomAccessFile(this.file, "rw");

            bufis.seek(fileheadlen + 4); // skip the record count size

            byte head[];

            while (true) {
                head = new byte[5];
                // A read returning -1 at a record boundary is the normal end of the list.
                int readlen = bufis.read(head, 0, 5);
                if (-1 == readlen) {
                    break;
                }
                len = 0;
                byte b3 = head[1];
                byte b2 = head[2];
                byte b1 = head[3];
                byte b0 = head[4];

                len = (b3 << 24) & 0xff000000 | (b2 << 16) & 0x00ff0000
                        | (b1 << 8) & 0x0000ff00 | (b0 << 0) & 0x000000ff;

                // A length under 5, or a payload longer than the bytes left in the file, marks a
                // damaged or truncated record; reading stops and the records gathered so far are
                // returned.
                if (len < 5
                        || len - 5 > bufis.length() - bufis.getFilePointer()) {
                    break;
                }

                byte[] value = new byte[len - 5];
                readlen = bufis.read(value, 0, len - 5);

                if (-1 == readlen) {
                    break;
                }
                recordset.add(value);
            }

            bufis.close();
        } catch (Exception e) {
            // On an I/O error the records read before it are still returned, so an empty list can
            // mean a missing, empty or unreadable file.
            Log.d("wirte file error", this.file.toString() + ":"
                    + e.getMessage());
            e.printStackTrace();
        }
        return recordset;
    }

}
