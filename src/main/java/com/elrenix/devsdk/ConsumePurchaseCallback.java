/*
 * Passes results[0], cast to Boolean, to onConsumePurchase; a null value passes through unchanged.
 */
package com.elrenix.devsdk;

public abstract class ConsumePurchaseCallback implements Callback {
    public ConsumePurchaseCallback() {
    }

    public abstract void onConsumePurchase(Boolean result);
    public void onFinished(Object... results) {
        Boolean result = (Boolean) results[0];
        onConsumePurchase(result);
    }
}
