/*
 * Hashes a string with MD5 and returns the 32-character lowercase hex digest with its first two
 * characters moved to the end. Only encryptionString is public, and it returns null for null or
 * empty input.
 */
package com.fennolor.tools;

import java.security.MessageDigest;

public class MD5Util {

    /**
     * 编码
     * @param origin
     * @return
     */
    private static String string2MD5(String origin) {
        String resultString = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes differently
            // where that charset differs.
            byte[] b = md.digest(origin.getBytes());
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < b.length; i++) {
                int tempInt = b[i] & 0xff;
                // Values below 16 are padded so each byte gives two hex digits, for example 0x0a
                // becomes "0a" rather than "a", which keeps the result 32 characters long.
                if (tempInt < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(tempInt));
            }
            resultString = buf.toString();
        } catch (Exception ex) {
            System.out.println(ex.toString());
            ex.printStackTrace();
            resultString = "";
        }
        return resultString;
    }

    /**
     * 自定义加密方式
     * @param origin
     * @return
     */
    private static String encryptionMD5(String origin){
        if(origin!=null&&origin.length()==32){
            // "ab" followed by 30 more characters becomes those 30 characters followed by "ab".
            // Any other length, such as the empty string returned when hashing fails, gives null.
            return origin.substring(2,origin.length())+origin.substring(0, 2);
        }else{
            return null;
        }
    }

    /**
     * 加密接口
     * @param origin
     * @return
     */
    public static String encryptionString(String origin){
        if(origin!=null&&!"".equals(origin)){
            return encryptionMD5(string2MD5(origin));
        }else{
            return null;
        }
    }

}
