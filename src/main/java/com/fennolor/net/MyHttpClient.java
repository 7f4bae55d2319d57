/*
 * Uploads backup data and returns the server's numeric result code; it also offers a firmware
 * download and a plain POST helper. Spot measurements go in one request as XML built by BaseData.
 * Continuous oximetry and ECG records send every file in each record's directory, one request per
 * record. Every upload passes through upLoad, which turns a transport error or a non-numeric reply
 * into 0, and all methods here block.
 */
package com.fennolor.net;

import com.fennolor.Health.MainActivity;
import com.fennolor.constant.BaseData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据备份上传(同步)、固件下载
 * 上传回复为结果码:1 成功,2 数据错误,3 用户不存在
 */
public class MyHttpClient {

    public static final String SERVER_URL = "http://health.vendor.example/";

    /**
     * 上传点测数据
     * @param data 同一类型的数据,为null或空时不上传
     * @param type 0:NIBP 1:SPO2_S 2:TMP 3:GLU
     * @return 1:成功 其他:失败
     */
    public static int backUpsSpot(List<? extends BaseData> data, int type) {
        String userId = MainActivity.getUserID();
        // Returns 0 without sending when the list is null or empty or no user is known.
        if (data == null || data.isEmpty() || userId == null) {
            return 0;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("TYPE", BaseData.getTypeString(type));
        map.put("DATA", BaseData.fBaseData2XML(data, type, userId));
        return upLoad("UploadHealthParamServlet", map);
    }

    /**
     * 上传血氧连续记录,每条记录上传其目录下的全部文件
     */
    public static int backUpsSPO_C(List<BaseData.SPO2_C> data) {
        return backUpsFiles(data, 4);
    }

    /**
     * 上传心电记录,每条记录上传其目录下的全部文件
     */
    public static int backUpsECG(List<BaseData.ECG> data) {
        return backUpsFiles(data, 5);
    }

    private static int backUpsFiles(List<? extends BaseData.FileDataBase> data, int type) {
        String userId = MainActivity.getUserID();
        if (data == null || data.isEmpty() || userId == null) {
            return 0;
        }
        // Sends records in list order and stops at the first whose directory is empty or
        // unreadable (result 0) or whose upload returns anything but 1; records already sent stay
        // uploaded.
        for (BaseData.FileDataBase record : data) {
            File[] files = new File(record.path).listFiles();
            if (files == null || files.length == 0) {
                return 0;
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("userId", userId);
            map.put("TYPE", BaseData.getTypeString(type));
            map.put("TIME", record.TIME);
            // A null source is sent as an empty string.
            map.put("FROM", record.from == null ? "" : record.from);
            // Only ECG records carry RANK.
            if (record instanceof BaseData.ECG) {
                map.put("RANK", ((BaseData.ECG) record).RANK);
            }
            map.put("FILE", files);
            int result = upLoad("UploadFileServlet", map);
            if (result != 1) {
                return result;
            }
        }
        return 1;
    }

    private static int upLoad(String servlet, Map<String, Object> map) {
        try {
            String reply = OKNetUtil.getInstance().synUpLoadFile(SERVER_URL + servlet, map, null).trim();
            // Only an all-digit reply after trimming counts as a code: "1" followed by a newline
            // gives 1, and "OK" gives 0.
            return reply.matches("[0-9]+") ? Integer.valueOf(reply) : 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 下载文件(固件)
     * @return 本地文件路径,失败时返回null
     */
    public static String downFile(String url, String dir, String fileName) {
        String path = dir + File.separator + fileName;
        // The path is returned only when downLoadFileToSave reports 1.
        if (MyDownLoadManager.downLoadFileToSave(url, path) == 1) {
            return path;
        }
        return null;
    }

    /**
     * https POST 请求,返回回复内容
     */
    public static String sendHttps(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            // setDoOutput is set before getOutputStream. The body is sent as UTF-8 form data, and
            // the stream is closed before the response code is read.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes("utf-8"));
            os.close();
            // Any status other than 200 becomes an IOException, and the finally block still
            // disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Unexpected code " + conn.getResponseCode());
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            is.close();
            return new String(bos.toByteArray(), "utf-8");
        } finally {
            conn.disconnect();
        }
    }
}
