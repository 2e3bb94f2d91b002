/*
 * Sends a "heartbeat_beat" server request every 60 seconds while beating is on. A Handler runs the
 * beats: each beat sends the request and schedules the next one. init creates the Handler and
 * starts beating. onResume and onPause start and stop beating with the activity lifecycle. Because
 * new Handler() binds to the calling thread's Looper, init must run on a thread that has one.
 */
package com.elrenix.devsdk;

import android.app.Activity;
import android.os.Handler;

import org.json.JSONObject;

public class HeartBeatController {
	private static Handler handler;
	private static Runnable heartBeatRunnable;

	private static boolean isInit = false;
	
	private static boolean isBeating = false;
	private static int beatIntervalMillis = 60000;
	
	public static void init() {
		if (!isInit) {
			isInit = true;
			
			handler = new Handler();
			heartBeatRunnable = new Runnable() {
				@Override
				public void run() {
					beat();
				}
			};
			
        	startHeartBeat();
		}
	}
		
    public static void startHeartBeat() {
    	if (isInit) {
    	    // This guard prevents a second, parallel chain of scheduled beats.
    	    if (!isBeating) {
    	    	Log.v("Heartbeat start");

    	    	isBeating = true;
    	    	beat();
    	    }
    	}
    }
    
    public static void stopHeartBeat() {
    	if (isInit) {
    		Log.v("Heartbeat stop");
			
    		isBeating = false;
            // Removing the pending runnable stops the chain; the flag stops any beat that is
            // already running from rescheduling.
            handler.removeCallbacks(heartBeatRunnable);
    	}
    }
	
	public static void onResume(Activity activity) {
		if (isInit) {
			startHeartBeat();
		}
	}
	
	public static void onPause(Activity activity) {
		if (isInit) {
			stopHeartBeat();
		}
	}        
	
	static private void beat() {
		if (isInit) {
			if (isBeating) {
				Log.v("Heartbeat beat");
				
		    	API api = new API();
                api.request("heartbeat_beat", new JSONObject(), new APICallback() {
				
						@Override
						public void onFinished(Object... object) {
		      			}
                });

                // The next beat is scheduled without waiting for the response, which is ignored.
                handler.postDelayed(heartBeatRunnable, beatIntervalMillis);
			}
		}
	}
}
