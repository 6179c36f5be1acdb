/*
 * Lets code attach structured JSON details to an unchecked IllegalStateException, so catchers can
 * read payload without a null check.
 */
package com.torbeno.cloud;

import org.json.JSONObject;

/**
 * 携带一个 JSON 负载的非 checked 异常；负载为 null 时换成空对象。
 */
public class JsonIllegalStateException extends IllegalStateException {
    public final JSONObject payload;

    public JsonIllegalStateException(String message, JSONObject payload) {
        super(message);
        this.payload = payload == null ? new JSONObject() : payload;
    }
}
