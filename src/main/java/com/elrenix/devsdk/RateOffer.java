/*
 * Holds one rating offer parsed from a wall-list entry, and maps its status plus the shared static
 * isDone flag to the list button's text and color. The constructor reads the JSON fields, and
 * onClickInList opens OfferWallRateOfferActivity, which sets isDone when it sends the user to the
 * store.
 */
package com.elrenix.devsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class RateOffer extends Offer
{
	/**
	 *	是否已前往評價的全域標記
	 */
	static boolean	isDone					= false;
	
	/**
	 *	流程訊息框
	 */
	private ProgressDialog progressDialog;
	
	
	protected static int typeNameResouce = R.string.offer_rate_type;

	/**
	 *	應用程式包裹名稱, Android 應用中判別應用程式的唯一性
	 */
	protected String						packageName				= "";

	/**
	 *	官方網站或是操作步驟敘述
	 */
	protected String						actionStep;
	
	/**
	 *	建構子
	 */
	public RateOffer(JSONObject json)
	{
		actionStep = "";
		// Keys are read in order; the first missing key throws, which leaves the later fields
		// unassigned and skips offerValid = true.
		try
		{
			this.imageUrl = json.getString("logo_url");
			this.title = json.getString("name");
			this.subTitle1 = json.getString("short_description");
			this.subTitle2 = "";
			this.prize = json.getInt("prize");
			this.actionStep = json.getString("action_step");
			this.status = json.getString("status");
			this.type = json.getString("type");
			// The flag is compared as text, so only "true" counts; any other value gives false.
			this.highlight = json.getString("is_highlight").compareTo("true") == 0 ? true : false;
			this.packageName = json.getString("package_id");
			this.offerValid = true;
		}
		catch (JSONException e)
		{
			; // 若解析過程中有錯誤表示物件不正確
		}
	}
	

	/**
	 *	<p><strong>getActionStep</strong> 取得廣告應用的網址或是操作步驟</p>
	 *
	 *  @return String, 網址或操作步驟
	 */
	public String getActionStep()
	{
		return actionStep;
	}

	/**
	 *	<p><strong>setActionStep</strong> 用以指定操作步驟敘述</p>
	 *
	 *  @param actionStep 操作步驟敘述字串
	 */
	public void setActionStep(String actionStep)
	{
		this.actionStep = actionStep;
	}

	/**
	 *	<p><strong>onClickInList</strong> 處理在廣告列表中點選廣告的事件, 會進入廣告頁面</p>
	 *
	 *  @param activity 當前的 Activity, 用以進入另一次 Activity
	 */
	
	public void onClickInList(Activity activity){
		Intent intent = new Intent(activity, OfferWallRateOfferActivity.class);
		activity.startActivity(intent);
	}
	
	public String getStatusText(Activity activity)
	{
		String base = super.getStatusText(activity);
		// Example: "accept" with isDone true gives the redeem label, and with isDone false the
		// rate label; "available" gives the do label; any other status keeps the base class text.
		if (getStatus().compareTo("accept") == 0)
		{
			if (isDone)
				base = Language.show(R.string.btn_redeem);
			else
				base = Language.show(R.string.btn_rate);
		}
		else if (getStatus().compareTo("available") == 0)
			base = Language.show(R.string.btn_do);
		return base;
	}
	
	/**
	 *	<p><strong>getStatusBackgroundColor</strong> 取得狀態按鈕背景顏色, 為 ARGB 值</p>
	 *
	 *  @return int, 按鈕背景顏色
	 */
	public int getStatusBackgroundColor(Activity activity)
	{
		int base = super.getStatusBackgroundColor(activity);
		// Follows the same cases as getStatusText: accept after rating gives 0xFF49B3D8, accept
		// before rating and available give 0xFF11BA00, and any other status keeps the base color.
		if (getStatus().compareTo("accept") == 0)
		{
			if (isDone)
				base = 0xFF49B3D8;
			else
				base = 0xFF11BA00;
		}
		else if (getStatus().compareTo("available") == 0)
			base = 0xFF11BA00;
			
		return base;
	}
	
	/**
	 *	<p><strong>getPackageName</strong> 取得應用程式包裹名稱, Android 應用中判別應用程式的唯一性</p>
	 *
	 *  @return String, 包裹名稱
	 */
	public String getPackageName()
	{
		return packageName;
	}

	/**
	 *	<p><strong>setPackageName</strong> 用以指定應用程式包裹名稱, Android 應用中判別應用程式的唯一性</p>
	 *
	 *  @param packageName 包裹名稱
	 */
	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}
	
	/**
	 *	<p><strong>getTypeName</strong> 取得廣告類型名稱</p>
	 *
	 *  @return 廣告類型名稱
	 */
	public static String getTypeName()
	{
		return Language.show(typeNameResouce);
	}



}
