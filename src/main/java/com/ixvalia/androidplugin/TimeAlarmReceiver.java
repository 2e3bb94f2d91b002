/*
 * Turns an alarm broadcast into a notification. The title, text, small icon and notification ID
 * come from the intent's extras. Tapping the notification opens the Plugin activity and dismisses
 * the notification.
 */
package com.ixvalia.androidplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class TimeAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Plugin.DEBUG_LOG) System.out.println("TimeAlarmReceiver.onReceive-------------");
        // Extras must be present. Missing int extras read as 0, and a repeated notifyID replaces
        // the notification already shown under that ID.
        Bundle extras = intent.getExtras();
        int notifyID = extras.getInt("notifyID");
        int iconID = extras.getInt("iconID");
        String title = extras.getString("title");
        String subject = extras.getString("subject");

        if (Plugin.DEBUG_LOG) {
            System.out.println("TimeAlarmReceiver " +
                    "notifyID = " + notifyID +
                    " iconID = " + iconID +
                    " title = " + title +
                    " subject = " + subject);
        }

        Intent intentNotify = new Intent(context, Plugin.class);
        intentNotify.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code and flags are both 0, so an existing matching PendingIntent is reused.
        PendingIntent intentContent = PendingIntent.getActivity(context, 0, intentNotify, 0);
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(subject)
                .setSmallIcon(iconID)
                .setContentIntent(intentContent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifyID, notification);
    }
}
