/*
 * Serves JDBC utility requests by copying the HTTP request's parameters into a JsonObject and
 * dispatching on the bound Functions constant to the matching CommonService method. When the
 * asynchronous result arrives, it is written with the interface's sendResult or sendError. The
 * service and function come from the constructors or setFunction, and handle reads both on every
 * request, so function must be non-null before the first request arrives.
 */
package com.sk.bds.core.module.common.handler.impl;

import com.sk.bds.core.module.common.handler.JdbcDataHandler;
import com.sk.bds.core.module.common.service.CommonService;

import io.vertx.core.MultiMap;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcDataHandlerImpl implements JdbcDataHandler {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Selects the service call in handle; it stays null after the one-argument constructor until
     * setFunction runs.
     */
    private JdbcDataHandler.Functions function;
    private CommonService service;

    public JdbcDataHandlerImpl(CommonService service) {
        this.service = service;
    }

    public JdbcDataHandlerImpl(CommonService service, Functions function) {
        this.service = service;
        this.function = function;
    }

    public JdbcDataHandler.Functions getFunction() {
        return function;
    }

    public void setFunction(JdbcDataHandler.Functions function) {
        this.function = function;
    }

    @Override
    public void handle(RoutingContext routingContext) {
        HttpServerResponse response = routingContext.response();
        MultiMap params = routingContext.request().params();
        JsonObject param = new JsonObject();
        // Each query or form entry is copied, and for a repeated name the later value overwrites
        // the earlier one, so ?db=a&db=b yields db=b.
        params.forEach(entry -> param.put(entry.getKey(), entry.getValue()));
        // This is written after the copy, so the header value replaces any clientId parameter, and
        // an absent header stores null.
        param.put("clientId", routingContext.request().getHeader("SKCC-Client-ID"));
        logger.debug("params : {}", param);
        // A null function makes this switch throw NullPointerException before any case or the
        // default is reached.
        switch (this.function) {
            case TABLE_LIST :{
                this.service.getTableList(param, ar -> {
                   if(ar.succeeded()) {
                       sendResult(response, ar.result());
                   } else if(ar.failed()) {
                       // The cast assumes the service fails with a ReplyException, whose code and
                       // message become the HTTP status and body.
                       sendError(response, (ReplyException) ar.cause());
                   }
                });

                break;
            }
            case EXEC_QUERY:{
                this.service.execQuery(param, ar -> {
                    if(ar.succeeded()) {
                        sendResult(response, ar.result());
                    } else if(ar.failed()) {
                        sendError(response, (ReplyException) ar.cause());
                    }
                });

                break;
            }
            case DB_LIST:{
                this.service.getDatabaseList(param, ar -> {
                    if(ar.succeeded()) {
                        sendResult(response, ar.result());
                    } else if(ar.failed()) {
                        sendError(response, (ReplyException) ar.cause());
                    }
                });
                break;
            }
            case VALIDATE_QUERY:{
                this.service.validateQuery(param, ar -> {
                    if(ar.succeeded()) {
                        sendResult(response, ar.result());
                    } else if(ar.failed()) {
                        sendError(response, (ReplyException) ar.cause());
                    }
                });
                break;
            }
            case TABLE_SCHEMES:{
                this.service.getTableSchemes(param, ar -> {
                   if(ar.succeeded()) {
                       sendResult(response, ar.result());
                   } else if(ar.failed()) {
                       sendError(response, (ReplyException) ar.cause());
                   }
                });
                break;
            }
            // Reached only by a constant with no case above, and each of the five current
            // constants has one.
            default: {
                response.setStatusCode(404);
                response.end("service does not exist");
                break;
            }
        }
    }
}
