/*
 * Holds one record type per measurement kind, and each record can store itself for the current
 * user and list its fields for XML. fBaseData2XML walks a list of records, asks each for its
 * alternating tag/value pairs and writes them as ITEM elements. The static time helpers convert
 * between the shared text format and milliseconds. The file-based kinds carry a path instead of
 * values, and their database calls record that path.
 */
package com.fennolor.constant;

import com.fennolor.Health.MainActivity;
import com.fennolor.database.SQLManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 测量数据的基类，及各类数据（类型码 0 NIBP, 1 SPO2_S, 2 TMP, 3 GLU, 4 SPO2_C, 5 ECG, 6 WEIGHT, 7 UA, 8 CHOL）
 * 时间格式为 yyyy-MM-dd HH:mm:ss
 */
public abstract class BaseData {

    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public int id;
    public String TIME;
    /**
     * Source of the record; only the file-based kinds put it in their XML.
     */
    public String from;
    public boolean isAbnormal;

    /** 将本条数据存入当前用户的数据库 */
    public abstract void insertToDataBase(SQLManager sqlManager);

    /** 用于xml的各字段，按标签名、内容交替排列 */
    protected abstract Object[] xmlItems();

    public static class NIBP extends BaseData {
        public int SYS, DIA, PR, RANK;

        @Override
        public void insertToDataBase(SQLManager sqlManager) {
            sqlManager.insertNIBPData(this, MainActivity.getUserID());
        }

        @Override
        protected Object[] xmlItems() {
            // Ints are boxed, so they are never null and always appear; TIME is left out when it
            // is null.
            return new Object[]{"SYS", SYS, "DIA", DIA, "PR", PR, "RANK", RANK, "TIME", TIME};
        }
    }

    public static class SPO2_S extends BaseData {
        public int SPO2, PR;
        public String PI;

        @Override
        public void insertToDataBase(SQLManager sqlManager) {
            sqlManager.insertSPOData(this, MainActivity.getUserID());
        }

        @Override
        protected Object[] xmlItems() {
            return new Object[]{"SPO2", SPO2, "PR", PR, "PI", PI, "TIME", TIME};
        }
    }

    public static class TMP extends BaseData {
        public String TMP1, TMP2;

        @Override
        public void insertToDataBase(SQLManager sqlManager) {
            sqlManager.insertTEMPData(this, MainActivity.getUserID());
        }

        @Override
        protected Object[] xmlItems() {
            return new Object[]{"TMP1", TMP1, "TMP2", TMP2, "TIME", TIME};
        }
    }

    public static class GLU extends BaseData {
        public String GLU, GLUMG;

        @Override
        public void insertToDataBase(SQLManager sqlManager) {
            sqlManager.insertGLUData(this, MainActivity.getUserID());
        }

        @Override
        protected Object[] xmlItems() {
            // Only GLU and TIME are exported; GLUMG stays out of the XML, as the mg/dL values of
            // UA and CHOL do below.
            return new Object[]{"GLU", GLU, "TIME", TIME};
        }
    }

    public static class UA extends BaseData {
        public String UA, UA_MGDL;

        @Override
        public void insertToDataBase(SQLManager sqlManager) {
            sqlManager.insertUAData(this, MainActivity.getUserID());
        }

        @Override
        protected Object[] xmlItems() {
            return new Object[]{"UA", UA, "TIME", TIME};
        }
    }

    public static class CHOL extends BaseData {
        public String CHOL, CHOL_MGDL;

        @Override
        public void insertToDataBase(SQLManager sqlManager) {
            sqlManager.insertCHOLData(this, MainActivity.getUserID());
        }

        @Override
        protected Object[] xmlItems() {
            return new Object[]{"CHOL", CHOL, "TIME", TIME};
        }
    }

    public static class WEIGHT extends BaseData {
        public String WEIGHT, BMI;

        @Override
        public void insertToDataBase(SQLManager sqlManager) {
            sqlManager.insertWEIGHTData(this, MainActivity.getUserID());
        }

        @Override
        protected Object[] xmlItems() {
            return new Object[]{"WEIGHT", WEIGHT, "BMI", BMI, "TIME", TIME};
        }
    }

    /** 以文件（记录目录）保存的数据 */
    public static abstract class FileDataBase extends BaseData {
        public String path;
    }

    public static class SPO2_C extends FileDataBase {
        @Override
        public void insertToDataBase(SQLManager sqlManager) {
            // Hands only the path, the user and the source to updateSPORecord, rather than the
            // whole record as the other kinds do.
            sqlManager.updateSPORecord(path, MainActivity.getUserID(), from);
        }

        @Override
        protected Object[] xmlItems() {
            return new Object[]{"FILENAME", path, "FROM", from};
        }
    }

    public static class ECG extends FileDataBase {
        public int RANK;

        @Override
        public void insertToDataBase(SQLManager sqlManager) {
            sqlManager.insertECGRecord(this, MainActivity.getUserID());
        }

        @Override
        protected Object[] xmlItems() {
            // RANK is an int, so it is always written, while a null path or source is left out.
            return new Object[]{"FILENAME", path, "FROM", from, "RANK", RANK};
        }
    }

    public static String getTime() {
        return getTime(System.currentTimeMillis());
    }

    public static String getTime(long millis) {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared; that
        // class is not thread-safe.
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date(millis));
    }

    /** 时间字符串转为毫秒，格式错误时返回0 */
    public static long getTimeByMillis(String time) {
        try {
            return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            // Callers treat 0 as the error mark, as minusTime does.
            return 0;
        }
    }

    public static String addTime(String time, int seconds) {
        // An unparseable time counts as 0 millis here, so the result is counted from the epoch.
        // seconds * 1000L is a long multiply. Example: adding 90 to a time ending 12:00:00 gives
        // 12:01:30.
        return getTime(getTimeByMillis(time) + seconds * 1000L);
    }

    /** 时间减去若干秒，格式错误时返回null */
    public static String minusTime(String time, int seconds) {
        long millis = getTimeByMillis(time);
        // Example: subtracting 30 from a time ending 08:00:10 gives 07:59:40.
        return millis == 0 ? null : getTime(millis - seconds * 1000L);
    }

    public static String getTypeString(int type) {
        // Only codes 0 to 5 have names; 6 WEIGHT, 7 UA, 8 CHOL and any other code give an empty
        // TYPE.
        switch (type) {
            case 0: return "NIBP";
            case 1: return "SPO2_S";
            case 2: return "TMP";
            case 3: return "GLU";
            case 4: return "SPO2_C";
            case 5: return "ECG";
            default: return "";
        }
    }

    /** 将数据转为AnalyseXML2*可解析的xml */
    public static String fBaseData2XML(List<? extends BaseData> list, int type, String user) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DATA><USER>");
        xml.append(user).append("</USER><TYPE>").append(getTypeString(type)).append("</TYPE>");
        // A null list gives a document with only USER and TYPE.
        if (list != null) {
            for (BaseData data : list) {
                xml.append("<ITEM>");
                Object[] items = data.xmlItems();
                // Even indexes hold tag names and odd ones their values; a pair with a null value
                // is skipped. Example: NIBP with SYS 120, DIA 80, PR 70, RANK 1 and no TIME gives
                // <ITEM><SYS>120</SYS><DIA>80</DIA><PR>70</PR><RANK>1</RANK></ITEM>.
                for (int i = 0; i < items.length; i += 2) {
                    if (items[i + 1] != null) {
                        xml.append('<').append(items[i]).append('>').append(escape(String.valueOf(items[i + 1])))
                                .append("</").append(items[i]).append('>');
                    }
                }
                xml.append("</ITEM>");
            }
        }
        return xml.append("</DATA>").toString();
    }

    private static String escape(String s) {
        // & is replaced first, so the & inside the &lt; and &gt; added next is not escaped a
        // second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
