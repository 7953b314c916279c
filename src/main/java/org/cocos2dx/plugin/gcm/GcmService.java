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
        String packageName = GcmService.this.getPackageName();
        PackageManager packageManager = GcmService.this.getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        String strActivity = launchIntent.getComponent().getClassName();
        Intent notIntent;
        try {
            Class<?> main = Class.forName(strActivity);
            notIntent =  new Intent(this, main);        
            notIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);        
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notIntent, 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            NotificationCompat.Builder notif;
            notif = builder.setContentIntent(contentIntent).setSmallIcon(getApplicationInfo().icon);
            notif.setWhen( Calendar.getInstance().getTimeInMillis()).setStyle(
                    new NotificationCompat.BigTextStyle().bigText(msg)).setAutoCancel(true)
                    .setContentText(msg).setContentTitle("");
            NotificationManager notificationmanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationmanager.notify(0, notif.build());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        
    }
}
