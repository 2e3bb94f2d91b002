/*
 * Periodically dumps logcat, clears it and posts the text to the API under logcat_log. init
 * creates the Handler and runnable and must come first; until then the other calls do nothing.
 * capture schedules itself one second later when the log is empty or building the request throws;
 * otherwise the next capture is scheduled from the API callback once the reply arrives.
 * stopCapture removes any pending runnable, and a reply arriving afterwards sees isCapturing false
 * and does not reschedule.
 */
package com.elrenix.devsdk;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class LogcatController {
	private static boolean isInit = false;
	private static boolean isCapturing = false;
	private static boolean isWaitingReply = false;
	
	private static Handler handler;
	private static Runnable captureRunnable;
	
	public static void init() {
		if(LogcatController.isInit == false) {
			LogcatController.isInit = true;
			// new Handler() binds to the calling thread's Looper, so init must run on a thread
			// that has one, and captures then run on that thread.
			LogcatController.handler = new Handler();
			LogcatController.captureRunnable = new Runnable() {
				@Override
				public void run() {
					LogcatController.capture();
				}
			};
		}
	}
	
	public static void startCapture() {
		if(LogcatController.isInit == true && LogcatController.isCapturing == false) {
			LogcatController.isCapturing = true;
			// The first capture runs immediately, unless a reply is still awaited: its callback
			// schedules the next one. Later ones are scheduled from capture itself.
			if(LogcatController.isWaitingReply == false) {
				LogcatController.capture();
			}
		}
	}
	
	public static void stopCapture() {
		if(LogcatController.isInit == true) {
			LogcatController.isCapturing = false;
			LogcatController.handler.removeCallbacks(LogcatController.captureRunnable);
		}
	}
	
	private static void capture() {
		if(LogcatController.isInit == true && LogcatController.isCapturing == true) {
			// Dropping the buffer-start marker line means a dump holding only that marker counts
			// as empty.
			String log = LogcatController.getLogCatDetails().replace("--------- beginning of main\n", "");
			if(log.equals("") == false){
				// Clearing right after reading makes each upload carry only lines logged since the
				// previous capture.
				clearLog();
				try{
					JSONObject json = new JSONObject();
					json.put("log", log);
					API api = new API();
					LogcatController.isWaitingReply = true;
					api.request("logcat_log", json, new APICallback(){
						public void onFinished(Object... params) {
							LogcatController.isWaitingReply = false;
							if(LogcatController.isCapturing == true) {
								LogcatController.handler.postDelayed(LogcatController.captureRunnable, 1000);
							}
						}
					});
				}catch(Exception e){
					LogcatController.handler.postDelayed(LogcatController.captureRunnable, 1000);
				}
			}
			else {
				LogcatController.handler.postDelayed(LogcatController.captureRunnable, 1000);
			}
		}
	}
	
	/**
	 * Runs logcat -d, which dumps the current buffer and exits, and joins its lines with newlines;
	 * any exception yields an empty string, which capture treats as nothing to send.
	 */
	public static String getLogCatDetails()
	{
	    String log = "";
	    try {
	        Process process = Runtime.getRuntime().exec("logcat -d");
	        BufferedReader bufferedReader = new BufferedReader(
	        new InputStreamReader(process.getInputStream()));
	  
	               StringBuilder builder = new StringBuilder();
	           String line = null;
	        while ((line = bufferedReader.readLine()) != null) {    
	           builder.append(line + "\n");    
	        }   
	        log = builder.toString();
	        bufferedReader.close();
	        process.destroy();
	   
	    } catch (Exception e) {
	        if (e != null) {
	            e.printStackTrace();
	        }
	    }
	    return log;
	}
	
	public static void clearLog()
	{
	    try {
	        Process process = Runtime.getRuntime().exec("logcat -c");
	        process.waitFor();
	        process.destroy();
	    } catch (Exception e) {
	        if (e != null) {
	            e.printStackTrace();
	        }
	    }
	}
	
}
