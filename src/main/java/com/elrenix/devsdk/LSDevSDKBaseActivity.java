/*
 * Base activity that forwards each lifecycle callback to LSDevSDK after the framework's own
 * handling, and reapplies the SDK language in onCreate once LSDevSDK is initialised, so subclasses
 * get this wiring just by extending it.
 */
package com.elrenix.devsdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

public class LSDevSDKBaseActivity extends Activity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done only after init, because setSystemLanguage reads LSDevSDK.applicationContext.
        if(LSDevSDK.isInit == true){
        	Language.setSystemLanguage(LSDevSDK.lang);
        }
    }
    protected void onResume() {
        super.onResume();
        LSDevSDK.onActivityResume(this);
    }
    protected void onPause() {
        super.onPause();
        LSDevSDK.onActivityPause(this);
    }
    protected void onStart() {
        super.onStart();
        LSDevSDK.onActivityStart(this);
    }
    protected void onStop() {
        super.onStop();
        LSDevSDK.onActivityStop(this);
    }
    protected void onDestroy() {
        super.onDestroy();
        LSDevSDK.onActivityDestroy(this);
    } 
    public void onConfigurationChanged(Configuration newConfig) {
		Log.v("onConfigurationChanged");
        // The framework receives the configuration that LSDevSDK returns, not the raw newConfig.
        super.onConfigurationChanged(LSDevSDK.getNewConfiguration(this, newConfig));
    }
}
