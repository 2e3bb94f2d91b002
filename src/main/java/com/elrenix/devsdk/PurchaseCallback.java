package com.elrenix.devsdk;

/**
 *	Purchase 購買項目物品的回呼介面
 */
public abstract class PurchaseCallback implements Callback
{
	/**
	 *	購買的回呼, abstract method, 由 onFinished 呼叫
	 *
	 *	@param result 購買是否成功
	 *	@param orderId 訂單 ID
	 *	@param productId 產品 ID
	 */
	public abstract void onPurchase(Boolean result, String orderId, String productId);
	
	/**
	 *	拆解回傳的物件並轉交給 onPurchase
	 *
	 *	@param object 回傳的物件, 依序為 {購買是否成功, 訂單 ID, 產品 ID}
	 */
	@Override
	public void onFinished(Object... object)
	{
		// The object must hold at least three items in the order Boolean, String, String. Fewer
		// items throw an index error and other types throw a ClassCastException.
		Boolean result = (Boolean) object[0];
		String orderId = (String) object[1];
		String productId = (String) object[2];
		onPurchase(result, orderId, productId);
	}
}
