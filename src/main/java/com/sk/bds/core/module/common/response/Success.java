package com.sk.bds.core.module.common.response;

import io.vertx.core.json.JsonObject;

/**
 * JSON success body. data is serialized as a bean, so its content appears under data.map.
 */
public class Success {

    private int statusCode;

    private JsonObject data;

    public Success(int statusCode, JsonObject data) {
        this.statusCode = statusCode;
        this.data = data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public JsonObject getData() {
        return data;
    }
}
