/*
 * Keeps the list of scheduled local notifications in memory and mirrors it to default
 * SharedPreferences as Gson JSON, together with the next alarm request code. init loads that state
 * once per process and must precede the other calls; the methods that check isInit do nothing
 * before it, while findNotificationTaskById and saveNotificationTask rely on it having run. Each
 * add, remove or reschedule updates AlarmManager through NotificationTask and then saves, so the
 * stored list follows the registered alarms.
 */
package com.elrenix.devsdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class NotificationController {
	private static boolean isInit = false;
	private static ArrayList<NotificationTask> notificationTask;
	/**
	 * Increases by one per added task so each task gets its own PendingIntent identity; it is
	 * saved so the sequence survives restarts.
	 */
	private static int nextRequestCode = 1;
	private static Context context;
	
	public static void init(Context c) {
		if(NotificationController.isInit == false) {
			NotificationController.isInit = true;
			NotificationController.context = c;
			NotificationController.fetchNotificationTask();
			Log.v("NotifcationController Task Size: " + NotificationController.notificationTask.size());
			for(int i = 0; i < NotificationController.notificationTask.size(); i++) {
				Log.v("NotifcationController task id: " + NotificationController.notificationTask.get(i).getId());
			}
		}
	}
	
	public static void cancelAllNotification() {
		if(NotificationController.isInit == true) {
			NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nMgr.cancelAll();
		}
	}
	
	public static void rescheduleAllNotificationTask() {
		if(NotificationController.isInit == true) {
			for(int i = 0; i < NotificationController.notificationTask.size(); i++) {
				NotificationTask task = NotificationController.notificationTask.get(i);
				// Re-registers every alarm, as needed after boot when AlarmManager has dropped
				// them; saving afterwards persists the unchanged list.
				task.schedule(NotificationController.context);
			}
			NotificationController.saveNotificationTask();
		}
	}

	public static void removeNotificationTask(String id) {
		if(NotificationController.isInit == true) {
			if(id == null || id.equals("")){
				return;
			}
			NotificationTask task = NotificationController.findNotificationTaskById(id);
			if(task != null){
				task.cancel(NotificationController.context);
				NotificationController.notificationTask.remove(task);
				NotificationController.saveNotificationTask();
			}
		}
	}
	
	public static void addNotificationTask(String id, String icon, String title, String message, int fromNowTriggerTime, int repeatInterval){
		if(NotificationController.isInit == true) {
			if(id == null || icon == null || title == null || message == null || id.equals("") || icon.equals("") || title.equals("") || message.equals("")) {
				return;
			}
			// Removing first keeps ids unique: adding an existing id cancels its old alarm and
			// replaces the task with one carrying a fresh request code.
			NotificationController.removeNotificationTask(id);
			// Trigger time is absolute in seconds: with now at 1000 and fromNowTriggerTime 60 the
			// task stores 1060. A repeatInterval of 0 means it fires once.
			NotificationTask task = new NotificationTask(NotificationController.nextRequestCode,id,icon,title,message,Util.getCurrentTimeStamp()+fromNowTriggerTime,repeatInterval,0);
			NotificationController.nextRequestCode++;
			NotificationController.notificationTask.add(task);
			task.schedule(NotificationController.context);
			NotificationController.saveNotificationTask();
		}
	}

	/**
	 * Linear scan returning the first task whose id matches, or null for a null or unknown id.
	 */
	public static NotificationTask findNotificationTaskById(String id) {
		NotificationTask task = null;
		if(id != null){
			for(int i = 0; i < NotificationController.notificationTask.size(); i++) {
				if(NotificationController.notificationTask.get(i).getId().equals(id)) {
					task = NotificationController.notificationTask.get(i);
					break;
				}
			}
		}
		return task;
	}
	
	private static void fetchNotificationTask(){
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(NotificationController.context);
		String notificationTaskJsonString = preference.getString("notification", "");
		// Defaults to 1 when nothing has been stored yet.
		NotificationController.nextRequestCode = preference.getInt("notificationRequestCode", 1);
		Log.v("fetchNotificationTask: " + notificationTaskJsonString);
		
		try{
			Gson gson = new Gson();
			// Empty JSON makes Gson return null and malformed JSON throws; both paths end with an
			// empty list and request codes restarting at 1.
			NotificationController.notificationTask = gson.fromJson(notificationTaskJsonString, new TypeToken<ArrayList<NotificationTask>>(){}.getType());
		}catch(Exception e){
			NotificationController.notificationTask = new ArrayList<NotificationTask>();
			NotificationController.nextRequestCode = 1;
		}finally{
			if(NotificationController.notificationTask == null){
				NotificationController.notificationTask = new ArrayList<NotificationTask>();
				NotificationController.nextRequestCode = 1;
			}
		}
	}
	
	public static void saveNotificationTask(){
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(NotificationController.context);
		String jsonString = "";
		try{
			Gson gson = new Gson();
			jsonString = gson.toJson(NotificationController.notificationTask);
		}catch(Exception e){
			jsonString = "";
			// If serialisation fails an empty string is stored, which fetchNotificationTask later
			// reads back as an empty list.
			NotificationController.nextRequestCode = 1;
		}
		
		Log.v("saveNotificationTask: " + jsonString);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString("notification", jsonString);
		editor.putInt("notificationRequestCode", NotificationController.nextRequestCode);
		// commit writes synchronously, so the state is stored before this method returns.
		editor.commit();
	}
}
