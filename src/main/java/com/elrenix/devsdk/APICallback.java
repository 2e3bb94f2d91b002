/*
 * Callback base whose subclasses handle API results in onFinished.
 */
package com.elrenix.devsdk;

public abstract class APICallback implements Callback {
    public abstract void onFinished(Object... results);
    public APICallback() {
    }
}
