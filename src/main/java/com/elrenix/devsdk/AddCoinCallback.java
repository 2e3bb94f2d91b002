/*
 * Adapts onFinished to onAddCoin; results[0] must be a non-null Integer, since unboxing null
 * throws.
 */
package com.elrenix.devsdk;

public abstract class AddCoinCallback implements Callback {
    public AddCoinCallback() {
    }
    public abstract void onAddCoin(int amount);
    public void onFinished(Object... results) {
        int amount = (Integer) results[0];
        onAddCoin(amount);
    }
}
