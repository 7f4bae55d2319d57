/*
 * Performs blocking HTTP GETs through one helper that rejects any reply other than 200. One method
 * returns the body as UTF-8 text; the other streams it into a local file and reports 1 or 0.
 * Because both block, they belong on a background thread.
 */
package com.fennolor.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步下载:文本文件(升级信息)和云端备份文件
 */
public class MyDownLoadManager {

    /** 云端文件名(GetHealthParamServlet 回复中的 FILENAME)相对于此地址 */
    public static final String SERVER_URL = "http://health.vendor.example/";

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        // getResponseCode sends the request, so connect and timeout failures surface here as
        // IOException, as does a non-200 status.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("Unexpected code " + conn.getResponseCode() + " for " + url);
        }
        return conn;
    }

    /**
     * 下载文本文件,返回UTF-8内容;网络错误或非200回复时抛出异常
     */
    public static String downStringFile(String url) throws IOException {
        HttpURLConnection conn = open(url);
        InputStream is = conn.getInputStream();
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            return new String(bos.toByteArray(), "utf-8");
        } finally {
            is.close();
            conn.disconnect();
        }
    }

    /**
     * 将云端文件下载保存到本地
     * @param remoteName 云端文件名(相对 SERVER_URL)或完整地址
     * @param localPath 本地文件路径,目录不存在时创建
     * @return 1:成功 0:失败
     */
    public static int downLoadFileToSave(String remoteName, String localPath) {
        // A name beginning with http is used as the whole URL; any other name is appended to
        // SERVER_URL.
        String url = remoteName.startsWith("http") ? remoteName : SERVER_URL + remoteName;
        File file = new File(localPath);
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            // The parent directory is prepared only after the server answers 200, so a failed
            // request creates no directory.
            if (OKNetUtil.createDir(file.getParent()) == null) {
                return 0;
            }
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(file);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
            } catch (IOException e) {
                os.close();
                file.delete();
                throw e;
            }
            os.close();
            is.close();
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        } finally {
            // Runs on every path, including the early return of 0.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
