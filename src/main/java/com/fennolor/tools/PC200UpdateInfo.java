/*
 * Plain mutable holder for one update record: two current version numbers, two lower-bound version
 * numbers, a file URL and descriptive text, with a getter and setter for each field and a one-line
 * toString.
 */
package com.fennolor.tools;

/**
 * PC-200软件更新信息
 */
public class PC200UpdateInfo {
    /**
     * Fields are not validated; the ints start at 0 and the strings at null until their setters
     * run.
     */
    private int hardwareV;
    private int softwareV;
    private String fileUrl;
    private String updateInfo;
    private int lowSoftV;
    private int lowHardwareV;

    public int getHardwareV() {
        return hardwareV;
    }

    public void setHardwareV(int hardwareV) {
        this.hardwareV = hardwareV;
    }

    public int getSoftwareV() {
        return softwareV;
    }

    public void setSoftwareV(int softwareV) {
        this.softwareV = softwareV;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfo(String updateInfo) {
        this.updateInfo = updateInfo;
    }

    public int getLowSoftV() {
        return lowSoftV;
    }

    public void setLowSoftV(int lowSoftV) {
        this.lowSoftV = lowSoftV;
    }

    public int getLowHardwareV() {
        return lowHardwareV;
    }

    public void setLowHardwareV(int lowHardwareV) {
        this.lowHardwareV = lowHardwareV;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and a null one prints as the word null, for
        // example fileUrl='null'.
        return "PC200UpdateInfo{" +
                "hardwareV=" + hardwareV +
                ", softwareV=" + softwareV +
                ", fileUrl='" + fileUrl + '\'' +
                ", updateInfo='" + updateInfo + '\'' +
                ", lowSoftV=" + lowSoftV +
                ", lowHardwareV=" + lowHardwareV +
                '}';
    }
}
