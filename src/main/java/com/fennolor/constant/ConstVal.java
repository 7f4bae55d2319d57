package com.fennolor.constant;

import com.fennolor.tools.FileHelper;

/**
 * 常量
 */
public class ConstVal {

    /** 下载的安装包所在目录（以"/"结尾） */
    public static String INSTALL_APK_DIR = FileHelper.getRootPath() + "/apk/";
}
