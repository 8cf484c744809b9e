/*
 * Tests ZipHelper under plain JUnit with files in a temporary folder, zipping both a file list and
 * a folder and checking the entry names read back from each archive.
 */
package com.drarivik.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text as UTF-8, replacing the file's contents, and returns the file so calls can
     * be nested.
     */
    private static File write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    /**
     * Reads the entry names in archive order.
     */
    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<String>();
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
            names.add(e.getName());
        }
        in.close();
        return names;
    }

    @Test
    public void zipsFilesAndSkipsMissingOnes() throws Exception {
        File a = write(tmp.newFile("a.txt"), "alpha");
        File b = write(tmp.newFile("b.txt"), "beta");
        File zip = new File(tmp.getRoot(), "out.zip");
        // The missing file gone sits between a and b, yet the call returns true and the archive
        // holds just a.txt then b.txt, in list order.
        assertTrue(ZipHelper.CreateZipFiles(new File[] { a, new File(tmp.getRoot(), "gone"), b }, zip));
        assertEquals(List.of("a.txt", "b.txt"), entries(zip));
    }

    @Test
    public void zipsFolderWithEmptySubfolder() throws Exception {
        File dir = tmp.newFolder("b");
        write(new File(dir, "c.txt"), "gamma");
        new File(dir, "empty").mkdir();
        File zip = new File(tmp.getRoot(), "dir.zip");
        ZipHelper.zipFolder(dir.getPath(), zip.getPath());
        List<String> names = entries(zip);
        // Entry names start with the folder's own name b and use the platform separator. The empty
        // subfolder is stored as its own entry ending in the separator.
        assertTrue(names.contains("b" + File.separator + "c.txt"));
        assertTrue(names.contains("b" + File.separator + "empty" + File.separator));
    }
}
