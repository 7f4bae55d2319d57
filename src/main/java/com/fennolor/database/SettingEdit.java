/*
 * Stores app settings as key-value pairs in one SharedPreferences file named "setting", reached
 * through a single lazily created instance. Each public getter reads one fixed key and returns a
 * fixed default while that key has never been written. Each setter writes its key through a typed
 * helper that commits at once. Boolean flags, long values, an int user id and a string device
 * address share the one file. Each key must therefore keep a single type, because
 * SharedPreferences getters throw ClassCastException when a stored value has another type.
 */
package com.fennolor.database;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingEdit {
    /**
     * Handle to the "setting" file, assigned once in the constructor and used by every getter and
     * setter.
     */
    private SharedPreferences spf;

    private static SettingEdit setEdit;

    /**
     * Builds the instance on the first call and returns it on every later call. Before creation a
     * null context yields null; after creation the context is ignored, so a later call with null
     * still returns the existing instance.
     */
    public static SettingEdit getSharedPre(Context context) {
        if (setEdit == null) {
            if (context == null) {
                return null;
            }
            setEdit = new SettingEdit(context);
        }
        return setEdit;
    }

    /**
     * Private, so only getSharedPre creates instances; MODE_PRIVATE keeps the file readable only
     * by this app.
     */
    private SettingEdit(Context context) {
        spf = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }


    /**
     * Reads spf directly instead of going through getBoolean, with the same result; true is
     * returned until setFirstPrivacy stores a value.
     */
    public boolean isFirstPrivacy() {
        return this.spf.getBoolean("isfrist_privacy", true);
    }

    public void setFirstPrivacy(boolean isfirst) {
        this.setValuseBoolean("isfrist_privacy", isfirst);
    }
    public boolean isFirstRun() {
        return this.spf.getBoolean("isfristrun", true);
    }

    public void setFirstRun(boolean isfirst) {
        this.setValuseBoolean("isfristrun", isfirst);
    }

    /**
     * Returns 0 until setGrantLocTime stores a time; the key "isGrantLocation" holds a long, so it
     * must never be read as a boolean.
     */
    public long getGrantLocTime() {
        return this.getLong("isGrantLocation",0);
    }

    public void setGrantLocTime(long time) {
        this.setLongValues("isGrantLocation", time);
    }

    public long getIniBluetoothTime() {
        return this.getLong("IniBluetoothTime",0);
    }

    public void setIniBluetoothTime(long time) {
        this.setLongValues("IniBluetoothTime", time);
    }

    /**
     * Reads and writes the key "onlywifi", defaulting to true when it is unset.
     */
    public boolean isAutoUpdate() {
        return this.getBoolean("onlywifi", true);
    }

    public void setAutoUpdate(boolean isAutoUpdate) {
        this.setValuseBoolean("onlywifi", isAutoUpdate);
    }
    public void setShowUA(boolean isShowUAData) {
        this.setValuseBoolean("show_ua_chol", isShowUAData);
    }

    public boolean isShowUA() {
        return this.getBoolean("show_ua_chol", false);
    }
    public void setUpdateFireware(boolean isUpdate) {
        this.setValuseBoolean("update_fireware", isUpdate);
    }

    public boolean isUpdateFireware() {
        return this.getBoolean("update_fireware", false);
    }
    public void setWeightUnit(boolean isKG) {
        this.setValuseBoolean("weight_unit", isKG);
    }

    /**
     * Like the other unit getters below, this defaults to true when nothing has been stored.
     */
    public boolean getWeightUnit() {
        return this.getBoolean("weight_unit", true);
    }

    public void setNIBPUnit(boolean isKPA) {
        this.setValuseBoolean("nibp_unit", isKPA);
    }

    public boolean getNIBPUnit() {
        return this.getBoolean("nibp_unit", true);
    }

    public void setTEMPUnit(boolean isC) {
        this.setValuseBoolean("temp_unit", isC);
    }

    public boolean getTEMPUnit() {
        return this.getBoolean("temp_unit", true);
    }

    public void setGLUUnit(boolean ismmol) {
        this.setValuseBoolean("glu_unit", ismmol);
    }

    public boolean getGLUUnit() {
        return this.getBoolean("glu_unit", true);
    }

    public boolean isSpoData() {
        return this.getBoolean("spodata", false);
    }

    public void setSpoData(boolean isSpoData) {
        this.setValuseBoolean("spodata", isSpoData);
    }

    public boolean isSpeech() {
        return this.getBoolean("speech", false);
    }

    public void setSpeech(boolean open) {
        this.setValuseBoolean("speech", open);
    }

    public boolean isShowWeightTips() {
        return this.getBoolean("weighttips", true);
    }

    public void setShowWeightTips(boolean open) {
        this.setValuseBoolean("weighttips", open);
    }



    public void setBindDeviceAddress(String value) {
        this.setValueSting("bindDevice", value);
    }

    /**
     * Returns null when no address has been stored under "bindDevice".
     */
    public String getBindDevice() {
        return this.getString("bindDevice", null);
    }


    /**
     * commit writes synchronously before returning; its success flag is discarded here, as it is
     * in the other put helpers.
     */
    public void setValuseBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = this.spf.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key, boolean defvalue) {
        return this.spf.getBoolean(key, defvalue);
    }

    public void setUserIDVal(int userId){
        this.setValuseInt("userid", userId);
    }

    /**
     * Returns 0 when no user id has been stored; "userid" is the only key written through the int
     * helper.
     */
    public int getUserID(){
        return this.getInt("userid",0);
    }

    public void setDownUpdataID(long downloadId){
        this.setLongValues("downLoadID", downloadId);
    }

    /**
     * Returns 0 until a download id has been stored under "downLoadID".
     */
    public long getDownUpdataID(){
        return this.getLong("downLoadID",0);
    }

    private void setValuseInt(String key, int value) {
        SharedPreferences.Editor editor = spf.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private int getInt(String key, int defvalue) {
        return this.spf.getInt(key, defvalue);
    }

    private void setLongValues(String key, long value) {
        SharedPreferences.Editor editor = spf.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    private long getLong(String key, long defvalue) {
        return this.spf.getLong(key, defvalue);
    }

    public void setValueSting(String key, String value) {
        SharedPreferences.Editor spedit = this.spf.edit();
        spedit.putString(key, value);
        spedit.commit();
    }

    public String getString(String key, String defvalue) {
        return this.spf.getString(key, defvalue);
    }

}
