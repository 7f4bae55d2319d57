/*
 * Small file tasks under external storage: directory and file creation, UTF-8 text read and write,
 * copying and recursive deletion. Methods report failure by returning null or 0 instead of
 * throwing IOException. copyFile builds on createFile, which builds on createDir.
 */
package com.fennolor.tools;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * 文件操作工具类
 */
public class FileHelper {

    private static final String ROOT_DIR = "Health";

    /** 存储卡是否可写 */
    public static boolean isCanSave() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** 程序根目录 */
    public static String getRootPath() {
        // The path is built even when storage is not mounted; isCanSave tells whether it can be
        // written.
        return Environment.getExternalStorageDirectory().getPath() + File.separator + ROOT_DIR;
    }

    /** 语音合成模型文件目录 */
    public static String getTTSPath() {
        return getRootPath() + File.separator + "TTS";
    }

    /** 创建目录（含上级目录），失败时返回null */
    public static File createDir(String path) {
        File dir = new File(path);
        // An existing directory is returned as is; a plain file at the path makes mkdirs fail,
        // giving null.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    /** 创建文件（含上级目录），失败时返回null */
    public static File createFile(String path) {
        File file = new File(path);
        try {
            // A bare name has no parent, so no directory is made.
            if (file.getParentFile() != null && createDir(file.getParent()) == null) {
                return null;
            }
            // An existing file is reused without being emptied.
            if (!file.exists() && !file.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    /** 写入文本，返回1成功，0失败 */
    public static int writeFileFromString(File file, String content) {
        // FileOutputStream empties the file first, so the text replaces any old content.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(Charset.forName("UTF-8")));
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    /** 读取文件全部文本，失败时返回null */
    public static String readFile2String(String path) {
        try (InputStream in = new FileInputStream(path)) {
            // The buffer is sized by the length at open. If the file turns out shorter, the loop
            // stops at end of stream and only the bytes read are decoded.
            byte[] data = new byte[(int) new File(path).length()];
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) break;
                off += n;
            }
            return new String(data, 0, off, Charset.forName("UTF-8"));
        } catch (IOException e) {
            return null;
        }
    }

    /** 复制文件，返回1成功，0失败 */
    public static int copyFile(String src, String dst, boolean overwrite) {
        File target = new File(dst);
        if (target.exists() && !overwrite) {
            return 0;
        }
        // Makes the parent directories; the stream below then truncates the target.
        if (createFile(dst) == null) {
            return 0;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    /** 删除目录及其中全部文件 */
    public static void delDir(String path) {
        File dir = new File(path);
        // listFiles gives null for a plain file or a missing path, so then only the final delete
        // runs.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first, since a directory must be empty to be removed.
                if (child.isDirectory()) {
                    delDir(child.getPath());
                } else {
                    child.delete();
                }
            }
        }
        dir.delete();
    }
}
