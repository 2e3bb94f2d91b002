/*
 * Handles both the boot broadcast and the task alarms. On boot it loads the saved tasks and
 * re-registers every alarm; on an alarm it loads state, shows the notification for the extra id,
 * drops one-shot tasks and saves so the raised completeCount persists.
 */
package com.elrenix.devsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationTaskReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context c, Intent intent) 
    {
    	Log.v("NotificationTaskAlarmReceiver onReceive");
    	if (intent.getAction() != null && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
    		Log.v("Boot Complete");
    		// init must run here first, since the controller's other methods work on the list it
    		// loads.
    		NotificationController.init(c.getApplicationContext());
        	NotificationController.rescheduleAllNotificationTask();
    	} else {
    		Log.v("onAlarm");
    		String id = intent.getStringExtra("id");
    		if(id != null)
    		{
    			NotificationController.init(c.getApplicationContext());
    			NotificationTask task = NotificationController.findNotificationTaskById(id);
    			if(task != null){
    				Log.v("NotificationTaskAlarmReceiver do task id: " + id);
	                task.buildNotification(c);
	            	
	                if ( task.getRepeatInterval() == 0 ) {
	                	NotificationController.removeNotificationTask(id);
	                }
	                NotificationController.saveNotificationTask();
    			}
    		}
    	}
    }
}
