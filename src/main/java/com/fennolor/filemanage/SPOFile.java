/*
 * Holds one continuous-oximetry file in memory for FileOperation to write and read: its index,
 * mode, start time and named per-second series.
 */
package com.fennolor.filemanage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 一个连续血氧文件：每秒一个点，键 "spo"（血氧%）、"PR"（脉率）、"PI"（灌注指数×10），格式见 FileOperation
 */
public class SPOFile {
    /** 记录中的文件号，从1开始 */
    public int nIndex;
    public int nMeasureMode;
    /** 开始时间 yyyy-MM-dd HH:mm:ss，默认为创建时刻 */
    public String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    /**
     * Keyed series; HashMap gives no fixed iteration order.
     */
    public Map<String, List<Integer>> data = new HashMap<String, List<Integer>>();
}
