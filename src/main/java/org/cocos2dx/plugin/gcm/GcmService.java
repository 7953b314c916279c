/*
 * Turns each incoming cloud message into a system notification. onMessageReceived reads the
 * "message" text from the payload, and sendNotification builds a notification whose tap reopens
 * the app's launcher activity.
 */
package org.cocos2dx.plugin.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Calendar;

public class GcmService extends GcmListenerService {
	
	@Override
    public void onMessageReceived(String from, Bundle data) {
		String message = data.getString("message");
		sendNotification(message);
    }

    private void sendNotification(String msg) {
        String packageName = getPackageName();
        PackageManager packageManager = getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        // The launcher activity's class name comes from the package manager, so the notification
        // opens whatever activity the manifest marks as the entry point.
        String strActivity = launchIntent.getComponent().getClassName();
        Intent notificationIntent;
        try {
            Class<?> main = Class.forName(strActivity);
            notificationIntent =  new Intent(this, main);        
            // CLEAR_TOP with SINGLE_TOP brings a running instance of that activity forward instead
            // of stacking a new one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);        
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            NotificationCompat.Builder notif = new NotificationCompat.Builder(getApplicationContext())
                    .setContentIntent(contentIntent).setSmallIcon(getApplicationInfo().icon);
            notif.setWhen( Calendar.getInstance().getTimeInMillis()).setStyle(
                    new NotificationCompat.BigTextStyle().bigText(msg)).setAutoCancel(true)
                    .setContentText(msg).setContentTitle("");
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // With the fixed id 0, each new message replaces the previous notification instead of
            // adding another.
            notificationManager.notify(0, notif.build());
        } catch (ClassNotFoundException e) {
            // If the class cannot be loaded, no notification is shown and the error is only
            // printed.
            e.printStackTrace();
        }
        
    }
}
