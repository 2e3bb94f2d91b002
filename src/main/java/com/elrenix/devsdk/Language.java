/*
 * Resolves string resources with numbered placeholders filled in, and switches the app locale to a
 * given language while keeping the device's country.
 */
package com.elrenix.devsdk;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class Language {
    public static String show(int resID) {
        return Language.show(LSDevSDK.applicationContext,resID,new String[]{});
    }
    public static String show(Context context, int resID) {
        return Language.show(context,resID,new String[]{});
    }
    public static String show(int resID, String[] replacement) {
        return Language.show(LSDevSDK.applicationContext,resID,replacement);
    }
    /**
     * Placeholders are 1-based: replacement[0] fills ##$1##, replacement[1] fills ##$2##, so "Earn
     * ##$1## coins" with {"5"} gives "Earn 5 coins". Every occurrence is replaced, and
     * placeholders with no matching entry stay as written.
     */
    public static String show(Context context, int resID, String[] replacement) {          
        String text = context.getApplicationContext().getString(resID);
        
        for(int i = 0; i < replacement.length; i++){
        	String searchStr = "##$" + (i + 1) + "##";
        	text = text.replace(searchStr, replacement[i]);
        }
        return text;
    }
    
    public static void setSystemLanguage(String lang) {
    	Log.v("Language setSystemLanguage");
		String deviceCountry = Locale.getDefault().getCountry();
		Configuration config = LSDevSDK.applicationContext.getResources().getConfiguration();
	    // Sets the process-wide default Locale as well as the resources configuration, so later
	    // locale-dependent formatting also follows lang.
	    Locale locale = new Locale(lang, deviceCountry);
	    Locale.setDefault(locale);
	    config.locale = locale;
	    LSDevSDK.applicationContext.getResources().updateConfiguration(config, LSDevSDK.applicationContext.getResources().getDisplayMetrics());
    }
}
