/*
 * Declares the Vert.x Web handler for Redis get and put, the Functions constants that select
 * between them, and factories returning RedisHandlerImpl. The default methods write replies in the
 * same shape as the JDBC handler: a JSON body on success, or the failure message and a mapped
 * status on error.
 */
package com.sk.bds.core.module.common.handler;

import com.sk.bds.core.module.common.handler.impl.RedisHandlerImpl;
import com.sk.bds.core.module.common.service.CommonService;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

public interface RedisHandler extends Handler<RoutingContext> {
    enum Functions {
        REDIS_GET("util.redis.get"),
        REDIS_PUT("util.redis.put")
        ;
        private String key;

        Functions(String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }
    }

    static RedisHandler create(CommonService service) { return new RedisHandlerImpl(service); }
    static RedisHandler create(CommonService service, RedisHandler.Functions function) { return new RedisHandlerImpl(service, function); }

    default void sendResult(HttpServerResponse response, JsonObject result) {
        response.putHeader("content-type", "application/json");
        response.end(result.encodePrettily());
    }

    default void sendError(HttpServerResponse response, ReplyException exception) {
        response.putHeader("content-type", "application/json");
        // Negative failure codes map to 500, and any code of zero or above is used as the HTTP
        // status as it stands.
        response.setStatusCode(exception.failureCode() < 0 ? 500 : exception.failureCode());
        response.end(exception.getMessage());
    }
}
