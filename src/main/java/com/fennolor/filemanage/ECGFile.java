package com.fennolor.filemanage;

import java.util.List;
import java.util.Vector;

/**
 * 一个心电文件（一页）：头信息和采样点，格式见 FileOperation
 */
public class ECGFile {
    /** 开始时间 yyyy-MM-dd HH:mm:ss */
    public String time;
    /** 分析结果，R.array.ecg_measureres 的下标 */
    public int nAnalysis;
    /** 记录中的页号，从1开始 */
    public int nIndex;
    /** 平均心率，0为无数据 */
    public int nAverageHR;
    /** 增益，0表示×0.5 */
    public int nGain;
    /**
     * Stored as one byte. Files from the recorder (AnalyseSCPFile) leave it 0.
     */
    public int nMeasureMode;
    /** 平滑：0关，1或128开 */
    public int nSmoothingMode;
    /** 1 PC-80B（12位），4 8位波形，5 12位波形 */
    public int unitType = 1;
    /** 采样点，基线2048（unitType 4 为128） */
    public List<Integer> ecgData = new Vector<Integer>();
}
