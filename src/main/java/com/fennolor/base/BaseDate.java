/*
 * Plain data holders the parsers fill: Wave is one sample with its marker flag, and ECGData groups
 * an ECG frame number with its samples in a list that starts empty.
 */
package com.fennolor.base;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备上传的数据
 */
public class BaseDate {

    /** 波形点：data为采样值，flag为1时表示搏动（或异常）标记 */
    public static class Wave {
        public int data;
        public int flag;

        public Wave() {
        }

        public Wave(int data, int flag) {
            this.data = data;
            this.flag = flag;
        }
    }

    /** 心电数据帧：frameNum为1表示第一帧，0表示不保存 */
    public static class ECGData {
        public int frameNum;
        public List<Wave> data = new ArrayList<Wave>();
    }
}
