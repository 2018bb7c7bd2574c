/*
 * Serves Redis get and put requests. handle copies the request's query and form parameters into a
 * JsonObject, then calls CommonService.getRedis or putRedis according to the bound function. Once
 * the asynchronous call completes, it replies through the interface's sendResult or sendError.
 * Unlike the JDBC handler, it adds no client ID header value to the parameters.
 */
package com.sk.bds.core.module.common.handler.impl;

import com.sk.bds.core.module.common.handler.RedisHandler;
import com.sk.bds.core.module.common.service.CommonService;

import io.vertx.core.MultiMap;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisHandlerImpl implements RedisHandler {
    private Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Null after the one-argument constructor, and handle's switch throws NullPointerException
     * until it is set.
     */
    private RedisHandler.Functions function;
    private CommonService service;

    public RedisHandlerImpl(CommonService service) {
        this.service = service;
    }

    public RedisHandlerImpl(CommonService service, RedisHandler.Functions function) {
        this.service = service;
        this.function = function;
    }

    public RedisHandler.Functions getFunction() {
        return function;
    }

    public void setFunction(RedisHandler.Functions function) {
        this.function = function;
    }

    @Override
    public void handle(RoutingContext routingContext) {
        HttpServerResponse response = routingContext.response();
        MultiMap params = routingContext.request().params();
        JsonObject param = new JsonObject();
        // For a repeated parameter name the later value overwrites the earlier, so only the last
        // value reaches the service.
        params.forEach(entry -> param.put(entry.getKey(), entry.getValue()));
        // Logs the raw MultiMap rather than the built JsonObject, so repeated names all appear
        // here even though only the last one is passed on.
        log.debug("params : {}", params);

        switch (this.function) {
            case REDIS_GET: {
                this.service.getRedis(param, ar -> {
                    if(ar.succeeded()) {
                        sendResult(response, ar.result());
                    } else if(ar.failed()) {
                        // Casts the failure to ReplyException so that its failure code drives the
                        // HTTP status and its message becomes the body.
                        sendError(response, (ReplyException) ar.cause());
                    }
                });
                break;
            }
            case REDIS_PUT: {
                this.service.putRedis(param, ar -> {
                    if(ar.succeeded()) {
                        sendResult(response, ar.result());
                    } else if(ar.failed()) {
                        sendError(response, (ReplyException) ar.cause());
                    }
                });
                break;
            }
            // This branch ends the switch without writing to or ending the response.
            default: break;
        }
    }
}
