package com.elrenix.devsdk;

import android.app.Activity;

/**
 * One entry of the offer wall. Subclasses parse their JSON entry into these fields and set
 * offerValid once every key was read.
 */
public abstract class Offer {
	protected String imageUrl = "";
	protected String title = "";
	protected String subTitle1 = "";
	protected String subTitle2 = "";
	protected String description = "";
	protected String status = "";
	protected String type = "";
	protected int prize = 0;
	protected boolean highlight = false;
	protected boolean offerValid = false;
	
	public abstract void onClickInList(Activity activity);
	
	/**
	 * Statuses the subclasses leave to the base, such as "complete", show the done text.
	 */
	public String getStatusText(Activity activity) {
		return Language.show(R.string.btn_complete);
	}
	
	/**
	 * Grey, the colour of a button that can't be used.
	 */
	public int getStatusBackgroundColor(Activity activity) {
		return 0xFFAAAAAA;
	}
	
	public boolean canShowInList(Activity activity) {
		return offerValid;
	}
	
	/**
	 * For example, prize 1500 with unit "coins" gives "1,500 coins".
	 */
	public String getPrizeTag() {
		return Util.formatNumber(prize) + " " + LSDevSDK.getUnit();
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getSubTitle1() {
		return subTitle1;
	}
	
	public String getSubTitle2() {
		return subTitle2;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public int getPrize() {
		return prize;
	}
}
