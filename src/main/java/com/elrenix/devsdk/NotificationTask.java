/*
 * One persisted local notification: its alarm request code, text, icon name, trigger time in
 * seconds and repeat interval. schedule registers an AlarmManager broadcast to
 * NotificationTaskReceiver carrying the id, cancel removes that alarm by matching the same request
 * code, and buildNotification posts the visible notification and counts it. NotificationController
 * serialises instances with Gson, which stores the fields directly, not through the accessors.
 */
package com.elrenix.devsdk;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

public class NotificationTask {
	private int requestCode;
	private String id;
	private String icon;
	private String title;
	private String message;
	private int triggerTime;
	private int repeatInterval;
	/**
	 * Times shown; schedule uses it to tell a repeating task that has already fired from a fresh
	 * one.
	 */
	private int completeCount = 0;
	
	public NotificationTask(int requestCode, String id, String icon, String title, String message, int triggerTime, int repeatInterval, int completeCount) {
		this.requestCode = requestCode;
		this.id = id;
		this.icon = icon;
		this.title = title;
		this.message = message;
		this.triggerTime = triggerTime;
		this.repeatInterval = repeatInterval;
		this.completeCount = completeCount;
	}
	
	public void buildNotification(Context c){
		Log.v("NotificationTask buildNotification");
		String packageName = c.getPackageName();
		Intent launchIntent = c.getPackageManager().getLaunchIntentForPackage(packageName);
    	
    	PendingIntent resultPendingIntent = PendingIntent.getActivity(c, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c)
	    	.setSmallIcon(c.getResources().getIdentifier(this.icon, "drawable", c.getPackageName()))
	    	.setContentTitle(this.title)
	    	.setContentText(this.message)
	    	.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 })
	    	.setLights(Color.RED, 3000, 3000)
	    	.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
	    	.setContentIntent(resultPendingIntent)
	    	.setAutoCancel(true);
    	

		NotificationManager mNotifyMgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
	    // Builds the notification and issues it.
	    mNotifyMgr.notify(this.requestCode, mBuilder.build());
	    
	    // Only raised in memory; the receiver saves through NotificationController afterwards.
	    this.completeCount++;
	}
	
	public void cancel(Context c){
		AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(c, NotificationTaskReceiver.class);
		// Rebuilds a PendingIntent with the same request code and component; extras play no part
		// in PendingIntent matching, so this finds the alarm that schedule set.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(c, this.requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		if(alarmIntent != null){
			alarmIntent.cancel();
			alarmManager.cancel(alarmIntent);
		}
	}
	
	public void schedule(Context c){
		AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(c, NotificationTaskReceiver.class);
		intent.putExtra("id", id);
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this request code, so
		// rescheduling supersedes the previous alarm.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(c, this.requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		if(this.repeatInterval == 0){
			// triggerTime is in seconds and becomes milliseconds for RTC_WAKEUP; a time already
			// past fires at once.
			alarmManager.set(AlarmManager.RTC_WAKEUP, this.triggerTime * 1000L, alarmIntent);
		}else{
			int timeDiff = Util.getCurrentTimeStamp() - this.triggerTime;
			// Example: triggerTime 1000, interval 300, now 1700 gives timeDiff 700 and
			// ceil(700/300) = 3, so the next trigger is 1000 + 900 = 1900, the first slot after
			// now. Before the first showing (completeCount 0) the original time is kept.
			int numOfInterval = (int)Math.ceil((double)timeDiff / this.repeatInterval);
			long nextTriggerTime = this.triggerTime;
			if(this.completeCount > 0 && this.triggerTime < Util.getCurrentTimeStamp()){
				nextTriggerTime += this.repeatInterval * numOfInterval;
			}
			// nextTriggerTime is a long, so the seconds-to-milliseconds product is computed in
			// long and does not overflow int.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextTriggerTime * 1000, this.repeatInterval * 1000L, alarmIntent);
		}
	}
	
	public int getRequestCode() {
		return requestCode;
	}
	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public long getTriggerTime() {
		return triggerTime;
	}
	public void setTriggerTime(int triggerTime) {
		this.triggerTime = triggerTime;
	}
	public long getRepeatInterval() {
		return repeatInterval;
	}
	public void setRepeatInterval(int repeatInterval) {
		this.repeatInterval = repeatInterval;
	}
	public int getCompleteCount() {
		return completeCount;
	}
	public void setCompleteCount(int completeCount) {
		this.completeCount = completeCount;
	}
	
	
	
}
