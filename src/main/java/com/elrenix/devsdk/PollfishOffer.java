package com.elrenix.devsdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A poll-type offer parsed from one wall JSON entry. Tapping it in the list opens
 * OfferWallPollfishOfferActivity.
 */
public class PollfishOffer extends Offer
{
	
	protected static int typeNameResouce = R.string.offer_poll_type;

	/**
	 *	官方網站或是操作步驟敘述
	 */
	protected String						actionStep;

	/**
	 *	完成次數
	 */
	protected int								completeCount;

	/**
	 *	獎金敘述
	 */
	protected String						prizeTag;
	
	/**
	 *	建構子
	 */
	public PollfishOffer(JSONObject json) {
		// Defaults are set first, so fields left unparsed after an exception are empty strings or
		// zero, not null.
		actionStep = "";
		completeCount = 0;
		prizeTag = "";
		// The first missing or mistyped key stops parsing. offerValid is set true only when every
		// field has been read.
		try {
			this.imageUrl = json.getString("logo_url");
			this.title = json.getString("name");
			this.subTitle1 = json.getString("short_description");
			this.subTitle2 = "";
			this.prize = json.getInt("prize");
			this.prizeTag = json.getString("prize_tag");
			this.status = json.getString("status");
			this.actionStep = json.getString("action_step");
			this.description = json.getString("description");
			this.type = json.getString("type");
			// The match is on the exact lowercase text "true". A JSON boolean true also reads as
			// "true", while "True" or "1" gives false.
			this.highlight = json.getString("is_highlight").compareTo("true") == 0 ? true : false;
			this.completeCount = json.getInt("complete_count");
			this.offerValid = true;
		} catch (JSONException e) {
			; // 若解析過程中有錯誤表示物件不正確
		}
	}
	
	/**
	 *	<p><strong>onClickInList</strong> 處理在廣告列表中點選廣告的事件, 會進入廣告頁面</p>
	 *
	 *  @param activity 當前的 Activity, 用以進入另一次 Activity
	 */
	
	public void onClickInList(Activity activity){
		Intent intent = new Intent(activity, OfferWallPollfishOfferActivity.class);
		activity.startActivity(intent);
		
	}
	
	/**
	 *	<p><strong>getSubTitle2</strong> 取得廣告副標題 2 字串, 因為子標題 2 內容可能隨廣告狀況而變動, 所以重新 Override</p>
	 *
	 *  @return String, 副標題 2 字串
	 */
	public String getSubTitle2()
	{
		// This is always built from completeCount, so the subTitle2 set in the constructor is
		// never returned.
		return Language.show(R.string.offer_poll_subtitle,new String[] { Integer.toString(getCompleteCount()) });
	}
	
	/**
	 *	<p><strong>getStatusText</strong> 取得可以在按鈕上顯示的廣告狀態字串, 因為不同狀態按鈕外觀不同, 所以重新 Override</p>
	 *
	 *  @return String, 狀態字串
	 */
	@Override
	public String getStatusText(Activity activity)
	{
		return Language.show(R.string.btn_do);
	}
	
	/**
	 *	<p><strong>canShowInList</strong> 判斷此廣告在廣告列表中是否可以顯示</p>
	 *
	 *  @return boolean, true/false:可顯示/不可顯示
	 */
	public boolean canShowInList(Activity activity)
	{
		// Visibility depends only on the global Pollfish flag, never on status.
		return LSDevSDK.isPollfishEnable;
	}
	
	/**
	 *	<p><strong>getStatusBackgroundColor</strong> 取得狀態按鈕背景顏色, 為 ARGB 值</p>
	 *
	 *  @return int, 按鈕背景顏色
	 */
	public int getStatusBackgroundColor(Activity activity)
	{
		// The base colour is computed but discarded, so the button is always green.
		super.getStatusBackgroundColor(activity);
		return 0xFF11BA00;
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
	 *	<p><strong>getPrizeTag</strong> 取得廣告獎金字串, 為了改變廣告列表中顯示的文字敘述方式, 所以重新 Override</p>
	 *
	 *  @return String, 獎金字串
	 */
	public String getPrizeTag()
	{
		// For example, prize_tag "100" gives "100 " followed by the unit.
		return prizeTag + " " + LSDevSDK.getUnit();
	}
	
	/**
	 *	<p><strong>getCompleteCount</strong> 取得完成次數</p>
	 *
	 *  @return int, 完成次數
	 */
	public int getCompleteCount()
	{
		return completeCount;
	}
	
	/**
	 *	<p><strong>getDescription</strong> 取得廣告應用的敘述</p>
	 *
	 *  @return String, 廣告應用的敘述
	 */
	public String getDescription()
	{
		return description;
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
	 *	<p><strong>setDescription</strong> 用以指定廣告應用的敘述</p>
	 *
	 *  @param description 廣告應用的敘述
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	/**
	 *	<p><strong>setCompleteCount</strong> 用以指定完成次數</p>
	 *
	 *  @param completeCount 完成次數
	 */
	public void setCompleteCount(int completeCount)
	{
		this.completeCount = completeCount;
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
