/*
 * Builds custom-layout notifications, with or without a progress bar, then shows them, updates
 * their progress and cancels them. Each create call stores the notification under the next integer
 * ID, starting at 1, and returns that ID, which the show and update methods look up. Progress
 * notifications also record their bar view ID and maximum. Cancelling takes a notification off the
 * status bar but keeps it stored.
 */
package com.fennolor.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.RemoteViews;

public class CreativeNotification {

    private NotificationManager notiManager;
    private Notification notification;
    private Context context;
    private int proviewid;
    private int proMax;
    /**
     * The last ID handed out; it is incremented before use, so the first ID is 1.
     */
    private int notificationID = 0;
    /** Each created notification under its ID, with its progress bar view and maximum. */
    private SparseArray<Notification> notifications = new SparseArray<Notification>();
    /**
     * Only progress notifications get an entry here; text notifications have none.
     */
    private SparseArray<int[]> progressBars = new SparseArray<int[]>();

    public CreativeNotification(Context context){
        this.context = context;
        notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    /**
     * 创建带进度条的通知
     * @return 通知ID
     */
    public int createProNotification(int layout,int proviewid,int proMax,int textid, String text,String TickerText,int pictureid,Intent intent){
        this.proviewid = proviewid;
        this.proMax = proMax;
        notification = new Notification();
        notification.icon = pictureid;
        notification.tickerText = TickerText;
        notification.when = System.currentTimeMillis();
        // FLAG_NO_CLEAR keeps the notification through the user's clear-all, so it goes away only
        // through the cancel methods.
        notification.flags = Notification.FLAG_NO_CLEAR;
        notification.contentView = new RemoteViews(context.getPackageName(), layout);
        notification.contentView.setProgressBar(proviewid, proMax, 0, false);
        notification.contentView.setTextViewText(textid, text);
        if (intent != null){
            // Every notification here shares request code 0x1111. With FLAG_UPDATE_CURRENT, a
            // later Intent that matches an earlier one replaces the extras of both.
            PendingIntent spendingIntent = PendingIntent.getActivity(context,0x1111,intent,PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentIntent = spendingIntent;
        }
        notificationID++;
        notifications.put(notificationID, notification);
        progressBars.put(notificationID, new int[]{proviewid, proMax});
        return notificationID;
    }

    /**
     * 创建文字通知
     * @return 通知ID
     */
    public int createTextNotification(int layout, int textid, String text,String TickerText,int pictureid,Intent intent){
        notification = new Notification();
        notification.icon = pictureid;
        notification.tickerText = TickerText;
        notification.when = System.currentTimeMillis();
        notification.flags = Notification.FLAG_NO_CLEAR;
        notification.contentView = new RemoteViews(context.getPackageName(), layout);
        notification.contentView.setTextViewText(textid, text);
        if (intent != null){
            PendingIntent spendingIntent = PendingIntent.getActivity(context,0x1111,intent,PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentIntent = spendingIntent;
        }
        notificationID++;
        notifications.put(notificationID, notification);
        return notificationID;
    }

    /**
     * 开始通知
     */
    public void startNotification(int notificationID){
        // The ID must come from a create call on this instance, or get returns null.
        notiManager.notify(notificationID, notifications.get(notificationID));
    }

    /**
     * 更新通知
     * @param precent 进度
     */
    public void UpdateNotification(int notificationID,int precent){
        // Only IDs from createProNotification have a bar entry. precent is the progress measured
        // against the stored maximum, so with a maximum of 200 a value of 50 fills a quarter of
        // the bar. The same Notification is posted again to redraw it.
        int[] bar = progressBars.get(notificationID);
        notifications.get(notificationID).contentView.setProgressBar(bar[0], bar[1], precent, false);
        notiManager.notify(notificationID, notifications.get(notificationID));
    }

    /**
     * 取消通知
     */
    public void cancelNotification(int id){
        // The stored Notification stays in the SparseArray, so startNotification can show it
        // again.
        notiManager.cancel(id);
    }

    /**
     * 取消全部通知
     */
    public void cancelNotificationall(){
        notiManager.cancelAll();
    }

}
