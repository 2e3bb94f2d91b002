/*
 * Hosts the share flow: it finishes at once unless LSDevSDK.isInit is set, and otherwise passes
 * onCreate, activity results and back presses to ShareController, which builds the screen and ends
 * the activity.
 */
package com.elrenix.devsdk;

import android.content.Intent;
import android.os.Bundle;

public class ShareActivity extends LSDevSDKBaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(!LSDevSDK.isInit)
			finish();
		else
			ShareController.onCreate(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ShareController.onActivityResult(this, requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		ShareController.onBackPressed(this);
	}
}
