/*
 * Builds an Offer from a JSON object and adjusts its list texts, colour and click target. The
 * constructor reads fixed keys in order; a JSONException stops at the failing key, skips the
 * offerValid assignment and leaves later fields at their defaults.
 */
package com.elrenix.devsdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class TapjoyOffer extends Offer {

	protected String actionStep = "";
	protected int completeCount = 0;
	protected String prizeTag = "";
	protected static int typeNameResouce = R.string.offer_tapjoy_type;
	
	public TapjoyOffer(JSONObject json) {
		try {
			imageUrl = json.getString("logo_url");
			title = json.getString("name");
			subTitle1 = json.getString("short_description");
			subTitle2 = "";
			prize = json.getInt("prize");
			prizeTag = json.getString("prize_tag");
			status = json.getString("status");
			actionStep = json.getString("action_step");
			description = json.getString("description");
			type = json.getString("type");
			// Only the exact string "true" marks the offer as highlighted.
			highlight = (json.getString("is_highlight").compareTo("true") == 0);
			completeCount = json.getInt("complete_count");
			
			offerValid = true;
		} catch (JSONException e) {
		}
	}
	
	@Override
	public boolean canShowInList(final Activity activity) {
		// Listed only while LSDevSDK.isTapjoyEnable is set.
		return LSDevSDK.isTapjoyEnable;
	}
	
	@Override
	public void onClickInList(Activity activity) {
		Intent intent = new Intent(activity, OfferWallTapjoyOfferActivity.class);
		activity.startActivity(intent);
	}
	
	@Override
	public String getSubTitle2() {
		// completeCount is passed as the one format argument; for example complete_count 3 fills
		// in "3".
		return Language.show(R.string.offer_tapjoy_subtitle, new String[]{Integer.toString(getCompleteCount())});
	}
	
	@Override
	public String getStatusText(Activity activity) {
		// A positive prize shows the collect label; zero or less shows the do label.
		if(prize > 0)
			return Language.show(R.string.btn_collect);
		else
			return Language.show(R.string.btn_do);
	}
	
	public String getActionStep() {
		return actionStep;
	}
	
	public int getCompleteCount() {
		return completeCount;
	}
	
	public void setActionStep(String actionStep) {
		this.actionStep = actionStep;
	}
	
	public void setCompleteCount(int completeCount) {
		this.completeCount = completeCount;
	}
	
	@Override
	public String getPrizeTag() {
		// Adds the SDK unit after the tag; a tag "50" and unit "pts" give "50 pts".
		return prizeTag + " " + LSDevSDK.getUnit();
	}
	
	public static String getTypeName() {
		return Language.show(typeNameResouce);
	}
	
	
	@Override
	public int getStatusBackgroundColor(final Activity activity) {
		super.getStatusBackgroundColor(activity);
		
		// The first colour is the default, and a positive prize switches to the second.
		int color = 0xFF11BA00;
		if(prize > 0)
			color = 0xFF49B3D8;
		
		return color;
		
	}
	
	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
	public void setDescription(String description) {
		this.description = description;
	}
}
