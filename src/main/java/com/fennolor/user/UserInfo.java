/*
 * Holds one user's profile as serializable string fields, plus helpers built around it.
 * initUserData derives per-user ECG, SPO and other directories under FileHelper's root path. The
 * avatar methods read and write a PNG named after userName inside the other directory, so
 * initUserData or createUserDir must run first to set that path. Static helpers check email,
 * mobile-number and password formats. getUserFormString rebuilds a user from the brace-and-comma
 * text that toString produces, and getBMIRand maps a BMI value to a band.
 */
package com.fennolor.user;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.fennolor.tools.FileHelper;
import com.fennolor.tools.ImageHelper;
import com.fennolor.tools.NumUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UserInfo implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Every string field starts empty rather than null, so trimming and comparing in equals and
     * elsewhere work on a new instance.
     */
    public String userId = "";
    
    public String name = "";
    
    public String userName = "";
    
    public String password = "";
    
    public String birthday = "";
    
    public String sex = "";
    
    public String bloodType = "";
    
    public String email = "";
    
    public String height = "";
    
    public String weight = "";
    
    public String mobilePhone = "";
    
    public String homePhone = "";
    
    public String officePhone = "";
    
    public String qqNum = "";
    
    public String weChat = "";
    
    public String weiBo = "";
    
    public String country = "";
    
    public String ctyId = "";
    
    public String province = "";
    
    public String city = "";
    
    public String district = "";
    
    public String address = "";
    
    public String allergy = "";
    
    public String remark = "";
    
    public String dataURL = "";
    
    public String registerTime = "";
    
    public String isLogined = "";
    
    public String isLastLogin = "";
    
    /**
     * The four path fields stay empty until initUserData fills them from userId.
     */
    public String rootPath = "";
    
    public String spoPath = "";
    
    public String ecgPath = "";
    
    public String otherPath = "";

    public UserInfo()
    {
        
    }
    
    /**
     * Copies every field.
     */
    public UserInfo(UserInfo srcInfo)
    {
        this.userId = srcInfo.userId;
        this.userName = srcInfo.userName;
        this.name = srcInfo.name;
        
        this.allergy = srcInfo.allergy;
        this.birthday = srcInfo.birthday;
        this.qqNum = srcInfo.qqNum;
        this.weChat = srcInfo.weChat;
        this.weiBo = srcInfo.weiBo;
        this.email = srcInfo.email;
        this.height = srcInfo.height;
        this.weight = srcInfo.weight;
        this.mobilePhone = srcInfo.mobilePhone;
        this.password = srcInfo.password;
        this.registerTime = srcInfo.registerTime;
        this.sex = srcInfo.sex;
        this.userId = srcInfo.userId;
        this.address = srcInfo.address;
        this.bloodType = srcInfo.bloodType;
        this.city = srcInfo.city;
        this.country = srcInfo.country;
        this.ctyId = srcInfo.ctyId;
        this.dataURL = srcInfo.dataURL;
        this.district = srcInfo.district;
        this.homePhone = srcInfo.homePhone;
        this.officePhone = srcInfo.officePhone;
        this.province = srcInfo.province;
        this.remark = srcInfo.remark;
        
        this.isLastLogin = srcInfo.isLastLogin;
        this.isLogined = srcInfo.isLogined;
        
        this.otherPath = srcInfo.otherPath;
        this.rootPath = srcInfo.rootPath;
        this.spoPath = srcInfo.spoPath;
        this.ecgPath = srcInfo.ecgPath;
    }
    
    /**
     * Two users are equal when their userNames match after trimming and their passwords match
     * exactly; all other fields are ignored. So " bob" and "bob" with the same password are equal.
     */
    public boolean equals(Object object)
    {
        if (object instanceof UserInfo)
        {
            UserInfo info = (UserInfo)object;
            if(info.userName.trim().equals(this.userName.trim()) && info.password.equals(this.password)){
                return true;
            }
        }
        return false;
    }
    
    public void initUserData(){
        // With userId "42", the root becomes the FileHelper root plus "/42", and the data folders
        // become ".../42/ECG", ".../42/SPO" and ".../42/other".
        this.rootPath = FileHelper.getRootPath() + "/" + this.userId;
        this.ecgPath = rootPath + "/ECG";
        this.spoPath = rootPath + "/SPO";
        this.otherPath = rootPath + "/other";
    }
    
    @Override
    public String toString()
    {
        return "UserInfo {userId=" + userId + ", name=" + name + ", userName="
                + userName + ", password=" + password + ", birthday="
                + birthday + ", sex=" + sex + ", bloodType=" + bloodType
                + ", email=" + email + ", height=" + height + ", weight="
                + weight + ", mobilePhone=" + mobilePhone + ", homePhone="
                + homePhone + ", officePhone=" + officePhone + ", qqNum="
                + qqNum + ", weChat=" + weChat + ", weiBo=" + weiBo
                + ", country=" + country + ", ctyId=" + ctyId + ", province="
                + province + ", city=" + city + ", district=" + district
                + ", address=" + address + ", allergy=" + allergy + ", remark="
                + remark + ", dataURL=" + dataURL + ", registerTime="
                + registerTime + "}";
    }
    
    /**
     * The paths are recomputed first, so directories follow the current userId. The root is
     * created before its three subdirectories.
     */
    public void createUserDir(){
        initUserData();
        
        FileHelper.createDir(rootPath);
        FileHelper.createDir(ecgPath);
        FileHelper.createDir(spoPath);
        FileHelper.createDir(otherPath);
    }
    
    public Bitmap getUserHead(){
        // The file name comes from userName, so renaming a user hides an avatar saved under the
        // old name. Returns null when no file exists.
        String iconPath = this.otherPath + File.separatorChar + this.userName + ".png";
        File iconFile = new File(iconPath);
        if(iconFile.exists()){
            Drawable headIcon = Drawable.createFromPath(iconFile.getPath());
            return ImageHelper.toRoundDraw(headIcon);
        } else {
            return null;
        }
    }
    
    public void saveUserHead(byte[] imgByte){
        if(imgByte != null){
            // Bytes that BitmapFactory cannot decode produce a null bitmap, which the overload
            // below ignores.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
            saveUserHead(bitmap);
        }
    }
    
    public void saveUserHead(Bitmap headPhoto){
        if(headPhoto == null){
            return ;
        }
        
        // Any existing avatar is deleted before writing. Write errors are only logged, so a
        // failure can leave no avatar file.
        File iconFile = new File(otherPath, this.userName + ".png");
        if(iconFile.exists()){
            iconFile.delete();
        }
        
        try
        {
            FileOutputStream out = new FileOutputStream(iconFile);
            // PNG is lossless, so the quality value of 90 does not change the output.
            headPhoto.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Null input and any exception during matching both return false. The pattern has to match the
     * whole address.
     */
    public static boolean checkEmail(String mailAddress){
        if (mailAddress == null) {
            return false;
        }
        
        try {
            // The local part is letters or digits joined by single dashes, pipes, underscores or
            // dots and must end on a letter or digit; the domain needs at least one dot and a
            // final label of two or more letters. Each repeat of the local part takes exactly one
            // letter or digit, so a long run without an at-sign fails at once instead of
            // backtracking.
            String check = "^[a-z0-9A-Z]([-|_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
            return mailAddress.matches(check);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A number is accepted only if it is 11 characters long, passes NumUtil.isNumber, and starts
     * with one of the 35 three-digit prefixes listed below. "13812345678" passes through "138",
     * while "12012345678" fails.
     */
    public static boolean isMobileNO(String mobileNo) {
        boolean flag = false;
        if (mobileNo != null && mobileNo.length() == 11 && NumUtil.isNumber(mobileNo)) {
            String[] PHS = { "134", "135", "136", "137", "138", "139", "147", "150", "151", "152", "157", "158", "159", "178", "182",
                    "183", "184", "187", "188", "130", "131", "132", "145", "155", "156", "176", "185", "186", "133", "153", "177",
                    "180", "181", "189", "170" };
            if (mobileNo != null && mobileNo.length() == 11) {
                for (int i = 0; i < 35; i++) {
                    if (mobileNo.startsWith(PHS[i])) {
                        flag = true;
                        break;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Returns 1 for a mobile number and 5 for an email address. Numbers are tested first, and
     * anything matching neither returns -1.
     */
    public static int isPhoneOrEmail(String str) {
        int retNum = -1;
        
        if (isMobileNO(str)) {
            retNum = 1;
        } else if (checkEmail(str)) {
            retNum = 5;
        }
        
        return retNum;
    }
    
    /**
     * Allows 4 to 20 ASCII letters or digits and nothing else, so "abc" fails and "abc1" passes.
     */
    private static String passwdExpression = "[a-zA-Z0-9]{4,20}";
    public static boolean checkPWD(String str) {
    	if ((str != null) && (str.matches(passwdExpression))) {
			return true;
		} else {
			return false;
		}
    }
    
    /**
     * Expects text in the shape toString writes. Only the part between the first "{" and the first
     * "}" is read, as comma-separated key=value pairs.
     */
    public static UserInfo getUserFormString(String msg){
        if(msg == null){
            return null;
        }
        
        UserInfo lastUser = new UserInfo();
        String temp = msg.substring(msg.indexOf("{") + 1, msg.indexOf("}"));
        if(temp == null || temp.equals("")){
            return null;
        }
        
        String[] keyMap = temp.split(",");
        if(keyMap == null || keyMap.length <= 0){
            return null;
        }

        Map<String, String> userMap = new HashMap<String, String>();
        for(int i = 0; i < keyMap.length; i ++){
            // A value containing a comma is split into another item, and a value containing "="
            // keeps only what comes before its second "=". A key with no "=" maps to an empty
            // string.
            String[] userItem = keyMap[i].split("=");
            if(userItem != null){
                String key = userItem[0].trim();
                if(userItem.length > 1){
                    userMap.put(key, userItem[1].trim());
                } else {
                    userMap.put(key, "");
                }
            }
        }
        
        // Concatenating with "" turns a missing key into the text "null". Fields this parser does
        // not read, such as homePhone or the paths, stay empty.
        lastUser.userId = "" + userMap.get("userId");
        lastUser.name = "" + userMap.get("name");
        lastUser.userName = "" + userMap.get("userName");
        lastUser.password = "" + userMap.get("password");
        lastUser.email = "" + userMap.get("email");
        lastUser.mobilePhone = "" + userMap.get("mobilePhone");
        lastUser.qqNum = "" + userMap.get("qqNum");
        lastUser.weChat = "" + userMap.get("weChat");
        lastUser.weiBo = "" + userMap.get("weiBo");
        lastUser.height = "" + userMap.get("height");
        // Decimals are dropped by keeping the text before the first dot, so "170.5" becomes "170";
        // weight is handled the same way below.
        if(lastUser.height != null && lastUser.height.contains(".")){
            String[] heightMap = lastUser.height.split("\\.");
            lastUser.height = heightMap[0];
        }
        
        lastUser.weight = "" + userMap.get("weight");
        if(lastUser.weight != null && lastUser.weight.contains(".")) {
            String[] weightMap = lastUser.weight.split("\\.");
            lastUser.weight = weightMap[0];
        }
        
        lastUser.birthday = "" + userMap.get("birthday");
        if(lastUser.birthday != null && !lastUser.birthday.equals("")){
            // Keeps at most the first ten characters, for example the date part of a date-time; a
            // shorter value, including "null" for a missing key, is kept whole.
            lastUser.birthday = lastUser.birthday.substring(0, Math.min(10, lastUser.birthday.length()));
        }
        
        lastUser.sex = "" + userMap.get("sex");
        lastUser.allergy = "" + userMap.get("allergy");
        lastUser.registerTime = "" + userMap.get("registerTime");
        if(lastUser.registerTime != null && !lastUser.registerTime.equals("")){
            // Colons become underscores and the result keeps at most nineteen characters, for
            // example a date-time with seconds; shorter values are kept whole.
            lastUser.registerTime = lastUser.registerTime.replace(":", "_").substring(0, Math.min(19, lastUser.registerTime.length()));
        }
        // The login flags are cleared because toString never writes them.
        lastUser.isLastLogin = "";
        lastUser.isLogined = "";
        
        return lastUser;
    }
    
    /**
     * Below 18.5 gives 0, 18.5 to 24.9 gives 1, above 24.9 up to 28.0 gives 2, and anything higher
     * gives 3. For example, 26.0 gives 2. NaN fails every comparison and also lands in 3.
     */
    public static int getBMIRand(float bmi){
    	int rateID = 0;
    	if(bmi < 18.5f){
    		rateID = 0;
    	} else if(bmi >= 18.5f && bmi <= 24.9f){
    		rateID = 1;
    	} else if(bmi > 24.9f && bmi <= 28.0f){
    		rateID = 2;
    	} else {
    		rateID = 3;
    	}
    	
    	return rateID;
    }
}
