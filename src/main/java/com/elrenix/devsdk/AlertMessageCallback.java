/*
 * Callback base for alert results; subclasses implement onFinished.
 */
package com.elrenix.devsdk;

public abstract class AlertMessageCallback implements Callback {
    public AlertMessageCallback() {
    }

    public abstract void onFinished(Object... results);
}
