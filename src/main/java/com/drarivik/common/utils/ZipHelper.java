/*
 * Writes zip archives in two ways. CreateZipFiles flattens a list of files into top-level entries
 * named by each file's name. zipFolder walks a directory tree recursively, and names entries
 * relative to the folder's parent, so the folder name becomes the first path segment. Both copy
 * data through a 1024-byte buffer.
 */
package com.drarivik.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipHelper {

    /**
     * 压缩文件列表至zip文件
     * @param files 待压缩文件列表
     * @param zipFile 目标zip文件
     * @return 成功返回true/失败false
     */
    public static boolean CreateZipFiles(File[] files, File zipFile) {
        // Files that do not exist are skipped. Two files with the same name from different folders
        // give a duplicate entry name, which putNextEntry rejects with a ZipException, so the
        // method returns false.
        ZipOutputStream zo = null;
        FileInputStream fi = null;
        try {
            int buff_len = 1024;
            byte[] buff = new byte[buff_len];
            zo = new ZipOutputStream(new FileOutputStream(zipFile));
            for (int i = 0, length = files.length; i < length; i++) {
                File element = files[i];
                if (element.exists()) {
                    fi = new FileInputStream(element);
                    ZipEntry ze = new ZipEntry(element.getName());
                    zo.putNextEntry(ze);
                    int count = 0;
                    while ((count = fi.read(buff, 0, buff_len)) > 0) {
                        zo.write(buff, 0, count);
                    }
                    // Each input is closed after its entry is copied. fi still points at the last
                    // stream, which finally closes again harmlessly.
                    fi.close();
                }
            }
            zo.flush();
            zo.close();
            return true;
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        } finally {
            try {
                if (fi != null) fi.close();
                if (zo != null) zo.close();
            } catch (IOException e) {
            }
        }
        // Reached after any IOException; the partly written zipFile is left on disk.
        return false;
    }

    /**
     * 将srcFilePath 中所有文件打包成一个 ZIP 格式的压缩文件，存储在指定路径 zipFilePath中
     * @param srcFilePath 原文件夹路径
     * @param zipFilePath 压缩包路径
     * @throws Exception
     */
    public static void zipFolder(String srcFilePath, String zipFilePath) throws Exception {
        // Null paths return quietly, and no archive is created.
        if (srcFilePath == null || zipFilePath == null) {
            return;
        }
        ZipOutputStream outZip = new ZipOutputStream(new FileOutputStream(zipFilePath));
        File file = new File(srcFilePath);
        try {
            // For example, "/sdcard/logs" gives folderPath "/sdcard/" and filePath "logs", so the
            // entries are named "logs/…".
            zipFiles(file.getParent() + File.separator, file.getName(), outZip);
            outZip.flush();
        } finally {
            outZip.close();
        }
    }

    /**
     * 压缩文件
     * @param folderPath 父目录路径（以分隔符结尾）
     * @param filePath 相对于 folderPath 的路径，同时用作 zip 条目名
     * @param zipOut zip 输出流
     * @throws Exception
     */
    private static void zipFiles(String folderPath, String filePath, ZipOutputStream zipOut) throws Exception {
        if (zipOut == null) {
            return;
        }
        // The full path is rebuilt on each call from the fixed folderPath plus the growing
        // relative name, which is also the entry name.
        File file = new File(folderPath + filePath);
        if (file.isFile()) {
            ZipEntry zipEntry = new ZipEntry(filePath);
            FileInputStream inputStream = new FileInputStream(file);
            try {
                zipOut.putNextEntry(zipEntry);
                int len;
                byte[] buffer = new byte[1024];
                while ((len = inputStream.read(buffer, 0, 1024)) != -1) {
                    zipOut.write(buffer, 0, len);
                }
            } finally {
                inputStream.close();
            }
        } else {
            String fileList[] = file.list();
            if (fileList.length <= 0) {
                // An empty directory still gets its own entry ending in the separator, so it shows
                // up in the archive.
                ZipEntry zipEntry = new ZipEntry(filePath + File.separator);
                zipOut.putNextEntry(zipEntry);
            }
            for (String child : fileList) {
                // Depth-first recursion; each child's entry name extends the parent's relative
                // path by one segment.
                zipFiles(folderPath, filePath + File.separator + child, zipOut);
            }
        }
    }

}
