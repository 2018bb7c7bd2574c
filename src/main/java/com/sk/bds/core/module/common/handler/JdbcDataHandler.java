/*
 * Defines the Vert.x Web route handler for JDBC utility operations: Functions names each operation
 * with a dotted key, and the factories build JdbcDataHandlerImpl with or without a preset
 * function. Implementations reply through the two default methods, which write a pretty-printed
 * JSON body on success, or the failure message with a mapped status on error.
 */
package com.sk.bds.core.module.common.handler;

import com.sk.bds.core.module.common.handler.impl.JdbcDataHandlerImpl;
import com.sk.bds.core.module.common.service.CommonService;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

public interface JdbcDataHandler extends Handler<RoutingContext> {
    enum Functions {
        DB_LIST("util.jdbc.dblist")
        , TABLE_LIST("util.jdbc.tablelist")
        , TABLE_SCHEMES("util.jdbc.tablelist.schemes")
        , EXEC_QUERY("util.jdbc.query.execute")
        , VALIDATE_QUERY("util.jdbc.query.validate")
        ;

        private String key;

        Functions(String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }
    }

    /**
     * Leaves the function unset, so the returned handler can route only after its function is
     * supplied later.
     */
    static JdbcDataHandler create(CommonService service) {
        return new JdbcDataHandlerImpl(service);
    }

    static JdbcDataHandler create(CommonService service, Functions function) { return new JdbcDataHandlerImpl(service, function); }

    default void sendResult(HttpServerResponse response, JsonObject result) {
        response.putHeader("content-type", "application/json");
        response.end(result.encodePrettily());
    }

    default void sendError(HttpServerResponse response, ReplyException exception) {
        response.putHeader("content-type", "application/json");
        // A negative failure code becomes 500, so -1 gives 500, while 404 passes through unchanged
        // as the HTTP status.
        response.setStatusCode(exception.failureCode() < 0 ? 500 : exception.failureCode());
        response.end(exception.getMessage());
    }
}
