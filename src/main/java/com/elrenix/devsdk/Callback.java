/*
 * Shared callback type; what results holds depends on the caller.
 */
package com.elrenix.devsdk;

public interface Callback {
    public void onFinished(Object... results);
}
