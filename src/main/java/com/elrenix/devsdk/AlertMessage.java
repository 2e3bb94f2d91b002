/*
 * Holder for an alert's type, message, button labels, optional parameters and the callback to
 * invoke; it only stores and returns these values.
 */
package com.elrenix.devsdk;

import java.util.HashMap;
import java.util.Map;

public class AlertMessage {
    private String type = "";
    private String message = "";
    private String positiveButtonText = "";
    private String negativeButtonText = "";
    private Map<String, Object> parameters;
    private AlertMessageCallback callback;

    public AlertMessage(
            String type,
            String message,
            String positiveButtonText,
            String negativeButtonText,
            HashMap<String, Object> parameters,
            AlertMessageCallback callback) {
        this.type = type;
        this.positiveButtonText = positiveButtonText;
        this.negativeButtonText = negativeButtonText;
        this.message = message;
        // Keeps the caller's map itself, not a copy; it is null when the short constructor is
        // used.
        this.parameters = parameters;
        this.callback = callback;
    }

    /**
     * Uses the localised confirm and cancel labels and no parameters.
     */
    public AlertMessage(String type , String message, AlertMessageCallback callback) {
        this(type, message, Language.show(R.string.btn_confirm),Language.show(R.string.btn_cancel),null, callback);
    }

    public String getMessage() {
        return message;
    }

    public String getPositiveButtonText() {
        return positiveButtonText;
    }

    public String getNegativeButtonText() {
        return negativeButtonText;
    }

    public AlertMessageCallback getCallback() {
        return callback;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }
}
