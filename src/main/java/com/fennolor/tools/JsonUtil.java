/*
 * Builds a UserInfo and parses the given text into a JSONObject, printing the stack trace on a
 * JSONException; getUserInfoByQQ returns null on both paths.
 */
package com.fennolor.tools;

import com.fennolor.user.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    public UserInfo getUserInfoByQQ(String jsonData)
    {
        UserInfo userInfo = null;
        try {
            userInfo = new UserInfo();
            JSONObject jsonRoot = new JSONObject(jsonData);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null ;
    }

}
