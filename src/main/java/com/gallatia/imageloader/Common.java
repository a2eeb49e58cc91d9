/*
 * Recursively deletes directory trees and creates uniquely named temporary files. cleanDir empties
 * a directory by passing each child to deleteFiles. deleteFiles removes the contents of a
 * directory before the directory itself and returns whether everything was removed. createTempFile
 * chooses a directory, then keeps trying random names until one can be created, using one static
 * Random shared by all calls.
 */
package com.gallatia.imageloader;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class Common {
    public static Random tempFileRandom = new Random();

    /**
     * 清空目标目录，这不包括目标目录
     *
     * @param dirs 要清空的目录
     */
    public static boolean cleanDir(File dirs) {
        boolean bRet = true;
        for (File file : dirs.listFiles()) {
            // The non-short-circuit &= means every child is tried even after an earlier child
            // fails, and any single failure makes the result false.
            bRet &= deleteFiles(file);
        }
        return bRet;
    }

    public static boolean deleteFiles(File files) {
        if (!files.exists()) {
            return true;
        }
        if (files.isDirectory()) {
            boolean bAllRet = true;
            File[] listFiles = files.listFiles();
            for (File file : listFiles) {
                // Here && short-circuits, so after the first child that cannot be deleted, the
                // remaining children are left untouched.
                bAllRet = bAllRet
                        && Common.deleteFiles(file);
            }
            // The directory is deleted only after all its children are gone, because File.delete
            // fails on a non-empty directory.
            if (bAllRet && files.delete()) {
                return true;
            }
        } else {
            if (files.delete()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 生成一个临时文件
     *
     * @param prefix 文件名的前缀
     * @param suffix 文件名的后缀
     * @return 返回临时文件, 文件名为： prefix + java生成的一个随机数 + suffix
     */
    public static File createTempFile(String prefix, String suffix)
            throws IOException {
        return createTempFile(prefix, suffix, null);
    }

    public static File createTempFile(String prefix, String suffix, File dir)
            throws IOException {

        // A prefix that is too short is rejected before any directory is created or file is
        // touched.
        if (prefix.length() < 3) {
            throw new IllegalArgumentException(
                    "prefix must be at least 3 characters");
        }
        if (suffix == null) {
            suffix = ".tmp";
        }
        File result = null;
        if (dir == null) {
            String tmpDirProperty = System.getProperty("java.io.tmpdir", ".");
            dir = new File(tmpDirProperty);
        }
        dir.mkdirs();
        // Loop until we can successfully create a file.
        do {
            result = new File(dir, prefix + tempFileRandom.nextInt() + suffix);
        } while (!result.createNewFile());

        return result;
    }

}
