/*
 * Captures the activity's whole window into a PNG in a given directory and opens ShareActivity
 * with that file's path. getShareApps lists the activities that accept an image sent with
 * ACTION_SEND.
 */
package com.fennolor.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fennolor.Health.ShareActivity;
import com.fennolor.tools.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 分享当前界面:截屏保存为图片后交给 ShareActivity 选择接收的应用
 */
public class Share {

    private Activity activity;

    public Share(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param dirPath 截图保存目录
     */
    public void share(String dirPath) {
        View view = activity.getWindow().getDecorView();
        // Nothing happens when the directory can't be made, or before the window has been laid
        // out, since a zero width or height cannot make a bitmap.
        if (view.getWidth() <= 0 || view.getHeight() <= 0 || FileHelper.createDir(dirPath) == null) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The fixed name means each share overwrites the previous screenshot.
        File file = new File(dirPath, "share.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            // Runs on success and on failure, so the pixel memory is freed either way; on an
            // IOException the method returns without opening ShareActivity.
            bitmap.recycle();
        }
        Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra("imgPath", file.getPath());
        activity.startActivity(intent);
    }

    /**
     * 可接收图片分享(ACTION_SEND image/*)的应用
     */
    public static List<ResolveInfo> getShareApps(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }
}
