/*
 * Starts the system package installer for an APK, either one copied out of the app's assets or one
 * at a given path, and can open a URL in a viewer. installFromAssets copies the asset into
 * internal storage through writeStreamToFile, makes it world-readable, then hands the path to
 * installApk. installApk picks a FileProvider content URI or a plain file URI depending on the SDK
 * level.
 */
package com.fennolor.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ApkInstaller
{
    public static boolean installFromAssets(Context context, String filePath)
    {
        try{
            // AssetManager.open throws IOException for a missing asset, so that case ends in the
            // catch and returns false.
            InputStream is = context.getAssets().open(filePath);
            if (is == null) {
                Toast.makeText(context, "assets no apk", Toast.LENGTH_SHORT).show();
                return false;
            }
            String dest = context.getFilesDir() + "/";
            File dir = new File(dest);
            if (!dir.exists()) {
                dir.mkdir();
            }
            // filePath is reused as the name under the files directory. Only that directory itself
            // is created above, so any subfolders named in filePath must already exist.
            String destFilePath = dest + filePath;
            File file = new File(destFilePath);
            boolean res = writeStreamToFile(is, file);
            if (!res) {
                return false;
            } else {
                // Mode 644 lets the installer process read a file kept in private storage. exec
                // only starts chmod; it does not wait for it to finish.
                String command = "chmod 644 " + file.getAbsolutePath();
                Runtime.getRuntime().exec(command);
                installApk(context, destFilePath);
                return true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * No FLAG_ACTIVITY_NEW_TASK is set, so the context should be an Activity.
     */
    public static void openDownloadWeb(Context context,String url){
        Uri uri = Uri.parse(url);
        context.startActivity(new Intent(Intent.ACTION_VIEW,uri));
    }

    /**
     * Copies the stream in 1024-byte chunks and closes both streams. It returns true only if the
     * copy and both closes succeed, because a failed close returns false from finally and
     * overrides the earlier true.
     */
    private static boolean writeStreamToFile(InputStream is, File file) {

        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                //关闭失败时视为写入失败
                return false;
            }
        }
        return false;
    }

    public static void installApk(Context context,String filePath){
        File file = new File(filePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // Needed because the context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // From Android 7.0 a file URI passed to another app throws FileUriExposedException, so a
        // content URI with a read grant is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            //参数3：要安装的apk文件的File对象，过直接new File（）
            String pckName = "com.fennolor.sz.Health";
            // Must equal the authorities value of the FileProvider in the manifest, and the file's
            // folder must be listed in that provider's paths, or getUriForFile throws
            // IllegalArgumentException.
            String authority = pckName+".fileprovider";

            //AndroidManifest.xml里面provider的authorities属性的值
            // 参数2:清单文件中provider节点里面的authorities ;参数3:共享的文件,即apk包的file类
            Uri uriForFile = FileProvider.getUriForFile(context, authority, file);

            intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
        }
        else
        {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }
}
