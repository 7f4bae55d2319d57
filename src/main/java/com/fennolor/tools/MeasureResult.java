/*
 * Maps a measured value to an integer rating band using fixed thresholds, with one static method
 * per measure: blood glucose, uric acid by time of day, cholesterol, body temperature, blood
 * oxygen and pulse rate. The checks run top to bottom and the first matching range wins. Values
 * that match none of them, such as NaN, fall through to 0.
 */
package com.fennolor.tools;

public class MeasureResult {
    /**
     * 获取血糖评级
     * @param result
     * @return
     */
    public static int getGLURank(float result){
        // 0
        if(result>=3.9f&&result<=6.1f){
            // For example, 6.1 gives 0, 6.5 gives 1, and 2.0 falls past the first five checks to
            // give 5.
            return 0;
        }
        // 1
        if(result>6.1f&&result<7.0f){
            return 1;
        }
        // 2
        if(result>=7.0f&&result<33.3f){
            return 2;
        }
        // 3
        if(result<1.1f){
            return 3;
        }
        // 4
        if(result>=33.3f){
            return 4;
        }
        // 5
        if(result>=1.1f&&result<3.9f){
            return 5;
        }
        return 0;
    }

    /**
     * @param type 0为空腹1为餐后两小时2为睡前
     * @param result
     * @return
     */
    public static int getUARank(int type,float result){
        //空腹
        if(type==0){
            // 0
            if(result>=0.2f&&result<=0.42f){
                // Type 0 covers every non-NaN value. For example, exactly 1.19 matches no type-0
                // check and reaches the shared check below, giving 4.
                return 0;
            }
            // 1
            if(result>=0.18f&&result<0.2f){
                return 1;
            }
            // 2
            if(result>0.42f&&result<1.19f){
                return 2;
            }
            // 3
            if(result <0.18f){
                return 3;
            }
            // 4
            if(result >1.19f){
                return 4;
            }
        }
        //餐后两小时
        if(type==1){
            // 0
            if(result>=0.14f&&result<=0.36f){
                return 0;
            }
            // 1
            if(result<0.14f){
                // For types 1 and 2 the low band is 1 rather than 3. A value of 1.19 or more
                // reaches the shared check and gives 4.
                return 1;
            }
            // 2
            if(result>0.36f&&result<1.19f){
                return 2;
            }
        }
        //睡前
        if(type==2){
            // 0
            if(result>=0.12f&&result<=0.33f){
                return 0;
            }
            // 1
            if(result<0.12f){
                return 1;
            }
            // 2
            if(result>0.33f&&result<1.19f){
                return 2;
            }
        }
        // 4 (any type)
        if(result>=1.19f){
            // This check also applies to types other than 0, 1 and 2; for those types, any value
            // below 1.19 gives 0.
            return 4;
        }
        return 0;
    }

    /**
     *获取胆固醇结果评级
     * @param result
     * @return
     */
    public static int getCHOLRank(float result){
        //0
        if (result >= 2.59f && result < 5.2f) {
            // For example, 5.2 gives 1 and 2.59 gives 0; every non-NaN value matches one range.
            return 0;
        }
        // 1
        if(result>=5.2f&&result<=10.35f){
            return 1;
        }
        // 2
        if(result<2.59f){
            return 2;
        }
        // 3
        if(result>10.35f){
            return 3;
        }
        return 0;
    }

    /**
     * 体温结果评级
     * @param result
     * @return
     */
    public static int getTempRank(float result){
        // 0
        if (result < 32f) {
            // For example, 31 gives 0, 36.5 and 37.4 give 2, and 37.5 gives 3.
            return 0;
        }
        // 1
        if (result >= 32f&&result<35.8f) {
            return 1;
        }
        // 2
        if (result >= 35.8f&&result <=37.4f) {
            return 2;
        }
        // 3
        if (result > 37.4f&&result <=43f) {
            return 3;
        }
        // 4
        if (result > 43f) {
            return 4;
        }
        return 0;
    }

    /**
     * 获取血氧结果评级
     * @param result
     * @return
     */
    public static int getSpO2Rank(int result){
        // 0
        if (result > 95) {
            // The three checks cover every int; for example, 95 gives 1 and 90 gives 2.
            return 0;
        }
        // 1
        if (result > 90&&result<=95) {
            return 1;
        }
        // 2
        if (result <= 90) {
            return 2;
        }
        return 0;
    }

    /**
     * 获取脉率结果评级
     * @param result
     * @return
     */
    public static int getPRRank(int result){
        // 0
        if (result>60&&result < 100) {
            // 60 gives 1 and 100 gives 3, because the normal band excludes both ends.
            return 0;
        }
        // 1
        if (result > 50&&result <= 60) {
            return 1;
        }
        // 2
        if (result <=50) {
            return 2;
        }
        // 3
        if (result >=100&&result < 120) {
            return 3;
        }
        // 4
        if (result >=120) {
            return 4;
        }
        return 0;
    }

}
