/*
 * Converts recording pages between byte lists and ECGFile or SPOFile objects. The Pack methods
 * serialize a page into memory, then write it as one file named by its index. The Analyse methods
 * walk the bytes with the private Reader. AnalyseSCPFile checks magic, checksum and exact length
 * and throws on a mismatch, while AnalyseECGFile and AnalyseSPOFile return null when Reader.open
 * or a length check fails.
 */
package com.fennolor.filemanage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * 记录文件的读写。一条记录是一个目录（见 SaveFileThread），目录中每页（块）一个文件。
 * 读入时每个元素是文件的一个字节（0..255）。多字节数均为大端无符号数，时间为 ASCII "yyyy-MM-dd HH:mm:ss"。
 * <pre>
 * 心电页 "&lt;nIndex&gt;.ecg"（PackECGFile / AnalyseECGFile）
 *   'E' 'C' 'G' 1                       标志和版本
 *   n(1) 时间(n)
 *   nIndex(1) nAnalysis(1) nAverageHR(2) nGain(1) nMeasureMode(1) nSmoothingMode(1) unitType(1)
 *   N(4) 采样点 N×2
 *
 * 血氧页 "&lt;nIndex&gt;.spo"（PackSPOFile / AnalyseSPOFile）
 *   'S' 'P' 'O' 1                       标志和版本
 *   n(1) 时间(n)
 *   nIndex(1) nMeasureMode(1) k(1)      k 个序列
 *   每个序列：m(1) 键名(m，如 "spo" "PR" "PI") N(4) 数值 N×2
 *
 * 心电设备（PC-80B）传来的文件（AnalyseSCPFile）
 *   'S' 'C' 'P'
 *   年-2000 月 日 时 分 秒              各1字节
 *   nAnalysis(1) nAverageHR(1) nGain(1) nSmoothingMode(1)
 *   N(2) 采样点 N×2（12位，基线2048）
 *   校验(1) = 之前所有字节之和 & 0xFF
 * </pre>
 */
public class FileOperation {

    private static final Charset ASCII = Charset.forName("US-ASCII");

    /**
     * 解析心电设备传来的文件，格式不符时抛出 IllegalArgumentException。
     * 为null的元素（保存缓冲中其他类型的数据，如波形点）被跳过。
     */
    public static ECGFile AnalyseSCPFile(Vector<Integer> src) {
        // Only non-null entries are copied, so the offsets below count from the file's first byte.
        Vector<Integer> bytes = new Vector<Integer>(src.size());
        for (Integer b : src) {
            if (b != null) {
                bytes.add(b);
            }
        }
        // 16 bytes is a file with no samples: 3 magic, 6 time, 4 info, 2 count and 1 checksum.
        if (bytes.size() < 16 || bytes.get(0) != 'S' || bytes.get(1) != 'C' || bytes.get(2) != 'P') {
            throw new IllegalArgumentException("not an ECG device file");
        }
        int sum = 0;
        // Sums every byte except the last, which is the checksum itself; bytes summing to 0x1234
        // need a final byte of 0x34.
        for (int i = 0; i < bytes.size() - 1; i++) {
            sum += bytes.get(i);
        }
        if ((sum & 0xff) != bytes.get(bytes.size() - 1)) {
            throw new IllegalArgumentException("ECG device file checksum");
        }
        Reader r = new Reader(bytes, 3);
        ECGFile file = new ECGFile();
        // Java evaluates arguments left to right, so the six u(1) calls read year, month, day,
        // hour, minute and second in file order, and 2000 is added to the year byte.
        file.time = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", 2000 + r.u(1), r.u(1), r.u(1), r.u(1), r.u(1), r.u(1));
        file.nAnalysis = r.u(1);
        file.nAverageHR = r.u(1);
        file.nGain = r.u(1);
        file.nSmoothingMode = r.u(1);
        int n = r.u(2);
        // This is an exact length check, so 100 samples need 16 + 200 = 216 bytes. It also keeps
        // the sample reads below within range.
        if (bytes.size() != 16 + n * 2) {
            throw new IllegalArgumentException("ECG device file length");
        }
        for (int i = 0; i < n; i++) {
            file.ecgData.add(r.u(2));
        }
        // A device file is a single page, so it becomes page 1 of the 12-bit PC-80B kind.
        file.nIndex = 1;
        file.unitType = 1;
        return file;
    }

    /** 把一页心电数据写入记录目录 dirPath，文件名为页号 */
    public static void PackECGFile(ECGFile f, String dirPath) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the magic ECG and format version 1, which Reader.open requires.
        out.write(new byte[]{'E', 'C', 'G', 1});
        putTime(out, f.time);
        put(out, f.nIndex, 1);
        put(out, f.nAnalysis, 1);
        // put writes only the low len bytes, big-endian, so nAverageHR 300 becomes 0x01 0x2C.
        put(out, f.nAverageHR, 2);
        put(out, f.nGain, 1);
        put(out, f.nMeasureMode, 1);
        put(out, f.nSmoothingMode, 1);
        put(out, f.unitType, 1);
        // Writes the sample count as 4 bytes and each sample as 2, the layout AnalyseECGFile reads
        // back.
        put(out, f.ecgData.size(), 4);
        for (Integer v : f.ecgData) {
            put(out, v, 2);
        }
        write(out, dirPath, f.nIndex + ".ecg");
    }

    /** 把一个血氧文件写入记录目录 dirPath，文件名为文件号；写失败时只打印 */
    public static void PackSPOFile(SPOFile f, String dirPath) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('S');
        out.write('P');
        out.write('O');
        out.write(1);
        putTime(out, f.time);
        put(out, f.nIndex, 1);
        put(out, f.nMeasureMode, 1);
        // The series count and each key length take one byte each.
        put(out, f.data.size(), 1);
        // Series are written in the map's iteration order; AnalyseSPOFile stores them by key, so
        // their position does not matter.
        for (Map.Entry<String, List<Integer>> e : f.data.entrySet()) {
            byte[] key = e.getKey().getBytes(ASCII);
            put(out, key.length, 1);
            out.write(key, 0, key.length);
            put(out, e.getValue().size(), 4);
            for (Integer v : e.getValue()) {
                put(out, v, 2);
            }
        }
        try {
            write(out, dirPath, f.nIndex + ".spo");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 解析一页心电文件，不是心电页或数据不全时返回null */
    public static ECGFile AnalyseECGFile(Vector<Integer> bytes) {
        Reader r = Reader.open(bytes, 'E', 'C', 'G');
        if (r == null) {
            return null;
        }
        ECGFile file = new ECGFile();
        file.time = r.time();
        file.nIndex = r.u(1);
        file.nAnalysis = r.u(1);
        file.nAverageHR = r.u(2);
        file.nGain = r.u(1);
        file.nMeasureMode = r.u(1);
        file.nSmoothingMode = r.u(1);
        file.unitType = r.u(1);
        int n = r.u(4);
        // The count is multiplied as a long so a large 4-byte count cannot wrap the int product
        // before the bounds check.
        if (!r.has(n * 2L)) {
            return null;
        }
        for (int i = 0; i < n; i++) {
            file.ecgData.add(r.u(2));
        }
        return file;
    }

    /** 解析一个血氧文件，不是血氧文件或数据不全时返回null */
    public static SPOFile AnalyseSPOFile(Vector<Integer> bytes) {
        Reader r = Reader.open(bytes, 'S', 'P', 'O');
        if (r == null) {
            return null;
        }
        SPOFile file = new SPOFile();
        file.time = r.time();
        file.nIndex = r.u(1);
        file.nMeasureMode = r.u(1);
        int k = r.u(1);
        for (int s = 0; s < k; s++) {
            int m = r.u(1);
            // Confirms that the key and its 4-byte count are present before reading either.
            if (!r.has(m + 4)) {
                return null;
            }
            String key = r.text(m);
            int n = r.u(4);
            if (!r.has(n * 2L)) {
                return null;
            }
            List<Integer> list = new ArrayList<Integer>(n);
            for (int i = 0; i < n; i++) {
                list.add(r.u(2));
            }
            // A repeated key replaces the earlier series.
            file.data.put(key, list);
        }
        return file;
    }

    private static void putTime(ByteArrayOutputStream out, String time) {
        // A null time is stored with length 0 and reads back as an empty string.
        byte[] t = (time == null ? "" : time).getBytes(ASCII);
        put(out, t.length, 1);
        out.write(t, 0, t.length);
    }

    private static void put(ByteArrayOutputStream out, int value, int len) {
        // Writes the highest byte first, so 0x01020304 with len 4 becomes 01 02 03 04.
        for (int i = len - 1; i >= 0; i--) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }

    private static void write(ByteArrayOutputStream data, String dirPath, String name) throws IOException {
        File dir = new File(dirPath);
        // Throws only when the directory neither exists nor can be made; an existing file with the
        // same name is overwritten.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dirPath);
        }
        OutputStream out = new FileOutputStream(new File(dir, name));
        try {
            data.writeTo(out);
        } finally {
            out.close();
        }
    }

    /** 按顺序读取无符号字节 */
    private static class Reader {
        private final Vector<Integer> bytes;
        private int pos;

        Reader(Vector<Integer> bytes, int pos) {
            this.bytes = bytes;
            this.pos = pos;
        }

        /** 检查标志和版本1，并确认时间和固定头完整 */
        static Reader open(Vector<Integer> bytes, char a, char b, char c) {
            if (bytes == null || bytes.size() < 5 || bytes.get(0) != a || bytes.get(1) != b
                    || bytes.get(2) != c || bytes.get(3) != 1) {
                return null;
            }
            Reader r = new Reader(bytes, 4);
            // The 1 counts the time-length byte. After the time come 12 fixed bytes for ECG pages
            // (nIndex through the 4-byte count) or 3 for SPO files (nIndex, nMeasureMode, k).
            int headLen = 1 + bytes.get(4) + (a == 'E' ? 12 : 3);
            return r.has(headLen) ? r : null;
        }

        boolean has(long n) {
            return pos + n <= bytes.size();
        }

        int u(int len) {
            int v = 0;
            for (int i = 0; i < len; i++) {
                // Reads len bytes big-endian and advances pos, so 0x01 0x02 gives 258. It does no
                // bounds check of its own, so callers check has() first.
                v = (v << 8) | bytes.get(pos++);
            }
            return v;
        }

        String text(int len) {
            byte[] b = new byte[len];
            for (int i = 0; i < len; i++) {
                // Values 0..255 are narrowed to a byte before ASCII decoding.
                b[i] = (byte) (int) bytes.get(pos++);
            }
            return new String(b, ASCII);
        }

        String time() {
            return text(u(1));
        }
    }
}
