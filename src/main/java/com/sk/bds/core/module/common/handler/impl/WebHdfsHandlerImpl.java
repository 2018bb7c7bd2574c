/*
 * Serves WebHDFS-style HTTP requests in Vert.x by handing them to CommonService.hdfsRequest and
 * writing the outcome back as JSON. handle copies every request parameter into a JsonObject, adds
 * the raw body under bodyString when it is not empty, and takes out the op value. The function
 * field picks the verb group, and op then picks one allowed operation in that group. The service
 * call is asynchronous: on success sendResult copies the returned statusCode and nested body to
 * the response, and on failure a 500 error with an operation-specific code is sent. Unknown ops
 * get a 404 JSON body and an unknown function gets a 404 text body; function belongs to the
 * instance and is read by every request it serves.
 */
package com.sk.bds.core.module.common.handler.impl;

import com.sk.bds.core.module.common.handler.WebHdfsHandler;
import com.sk.bds.core.module.common.response.HttpResponse;
import com.sk.bds.core.module.common.service.CommonService;

import io.vertx.core.AsyncResult;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * function decides which group of operations handle accepts, so each route needs an instance built
 * with the matching Functions value.
 */
public class WebHdfsHandlerImpl implements WebHdfsHandler {

    /**
     * Used only for the debug trace at the start of handle and for the error logged in the catch
     * block.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Read on every call to handle, so a later setFunction changes the dispatch of every following
     * request on this instance.
     */
    private Functions function;
    /**
     * Performs the actual WebHDFS call; handle passes it the client ID, the HTTP verb, the
     * operation name, the parameter object and a callback that receives the result.
     */
    private CommonService service;

    public WebHdfsHandlerImpl(CommonService service) {
        this.service = service;
        // LIST_STATUS is not one of the four groups handle switches on (GET_HDFS_WEB,
        // PUT_HDFS_WEB, POST_HDFS_WEB, DELETE_HDFS_WEB), so a handler built with this constructor
        // answers every request with 404 "service does not exist" until setFunction assigns one of
        // those groups.
        function = Functions.LIST_STATUS;
    }

    /**
     * Pass one of the four verb-group values here to make handle accept that group's operations.
     */
    public WebHdfsHandlerImpl(CommonService service, Functions function) {
        this.service = service;
        this.function = function;
    }

    public Functions getFunction() {
        return function;
    }

    /**
     * Takes effect from the next request; a request whose service call is already running is
     * unaffected because its group was chosen before the call.
     */
    public void setFunction(Functions function) {
        this.function = function;
    }

    /**
     * Builds the parameter object, dispatches on function and then on op, and returns before the
     * service replies; the response is ended later in a callback, or at once on the 404 paths.
     */
    @Override
    public void handle(RoutingContext routingContext) {
        // Logged before dispatch, so the configured group shows up even for requests that are
        // later rejected with 404.
        logger.debug("Sending a message to the event bus. function = {}", function);
        // Taken up front so that each asynchronous callback below writes to this request's
        // response.
        HttpServerResponse response = routingContext.response();

        MultiMap params = routingContext.request().params();
        JsonObject param = new JsonObject();
        // JsonObject.put replaces an earlier value for the same key, so when a parameter name
        // appears twice only the value iterated last is forwarded. Every value is stored as a
        // string; no type conversion happens in this handler.
        params.forEach(entry -> param.put(entry.getKey(), entry.getValue()));
        // Only an exactly empty body is skipped; any other value is stored, and it overwrites a
        // request parameter that happens to be named bodyString.
        if (!"".equals(routingContext.getBodyAsString())) {
            // The body is forwarded as one unparsed string; the service receives request content
            // only through this entry.
            param.put("bodyString", routingContext.getBodyAsString());
        }
        // A missing op becomes the empty string, which no case matches, so such a request ends in
        // the 404 default of its group. Matching is case-sensitive: op=liststatus is accepted,
        // op=LISTSTATUS gets 404.
        String operation = param.getString("op", "");
        // op is removed so it reaches the service only as the separate operation argument of
        // hdfsRequest, not inside param.
        param.remove("op");

        // getHeader returns null when the header is absent; the value is passed to the service
        // unchanged, null included.
        final String clientId = routingContext.request().getHeader("SKCC-Client-ID");

        // Covers only work done while handle itself runs; an exception thrown inside a callback
        // after handle has returned is not caught here.
        try {
            // A switch on a null enum throws NullPointerException, so a null function lands in the
            // catch below as a 500 with code 09999.
            switch (function) {
                // GET group: each branch calls the service with verb GET and the same op string it
                // matched.
                case GET_HDFS_WEB:
                    switch (operation){
                        case "liststatus":
                            // The callback receives the service's JsonObject; success hands it to
                            // sendResult, which needs its statusCode and data.map fields.
                            service.hdfsRequest(clientId, "GET","liststatus",param, ar -> {
                                if (ar.succeeded()) {
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    // The content type must be set before end, because headers can
                                    // no longer change once the response has been written.
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09001", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        // Same pattern as liststatus; only the op string and the failure code
                        // 09002 differ. A new operation needs its own case like this, since the
                        // default rejects anything unlisted.
                        case "getfilestatus":
                            service.hdfsRequest(clientId,"GET","getfilestatus", param, ar -> {
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09002", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        case "getcontentsummary":
                            service.hdfsRequest(clientId,"GET","getcontentsummary", param, ar -> {
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09003", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        case "getfilechecksum":
                            service.hdfsRequest(clientId,"GET","getfilechecksum", param, ar -> {
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09004", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        case "gethomedirectory":
                            service.hdfsRequest(clientId,"GET","gethomedirectory", param, ar -> {
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09005", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        case "listxattrs":
                            service.hdfsRequest(clientId,"GET","listxattrs", param, ar -> {
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09006", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        // open goes through the same sendResult path, so whatever the service puts
                        // under data.map becomes the JSON body; this handler writes no raw file
                        // stream.
                        case "open":
                            service.hdfsRequest(clientId,"GET","open", param, ar -> {
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09007", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        case "getdelegationtoken":
                            service.hdfsRequest(clientId,"GET","getdelegationtoken", param, ar -> {
                                if (ar.succeeded()) {
                                    // the result carries a delegation token, so it is not printed
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09008", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        // getxattrs reports 09010 and checkaccess 09011 on failure; clients that
                        // match on codes must use these exact values.
                        case "getxattrs":
                            service.hdfsRequest(clientId,"GET","getxattrs", param, ar -> {
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09010", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        // Even an access check answers through sendResult, so its HTTP status is
                        // whatever statusCode the service reports, not a fixed 200.
                        case "checkaccess":
                            service.hdfsRequest(clientId,"GET","checkaccess", param, ar -> {
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09011", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        // Unknown GET op: answered at once with 404, without calling the service.
                        // The body is built inline instead of through HttpResponse.createError and
                        // holds only statusCode, message and an empty exceptionMessage.
                        default:
                            JsonObject errorMsg = new JsonObject();
                            errorMsg.put("statusCode",404);
                            errorMsg.put("message","Operation name(\"op\" parameter) does not exist");
                            errorMsg.put("exceptionMessage","");
                            response.putHeader("content-type", "application/json");
                            response.setStatusCode(404);
                            response.end(errorMsg.encode());
                    }
                    // Without this break, control would fall into the PUT case and dispatch the
                    // same op a second time under PUT.
                    break;
                // PUT group: each matched op is sent with verb PUT. An op listed in another group
                // is not recognized here, so op=create on a GET handler gets 404.
                case PUT_HDFS_WEB:
                    switch (operation){
                        // Any content uploaded with create reaches the service only as
                        // param.bodyString, because handle reads the whole body as a single
                        // string.
                        case "create":
                            service.hdfsRequest(clientId,"PUT","create", param, ar->{
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09012", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        case "mkdirs":
                            service.hdfsRequest(clientId,"PUT","mkdirs", param, ar->{
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09013", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        case "createsymlink":
                            service.hdfsRequest(clientId,"PUT","createsymlink", param, ar->{
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09014", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        case "rename":
                            service.hdfsRequest(clientId,"PUT","rename", param, ar->{
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09015", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        // Like every PUT op, setreplication gets its arguments only as the string
                        // values copied into param.
                        case "setreplication":
                            service.hdfsRequest(clientId,"PUT","setreplication", param, ar->{
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09016", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        case "setowner":
                            service.hdfsRequest(clientId,"PUT","setowner", param, ar->{
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09017", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        case "setpermission":
                            service.hdfsRequest(clientId,"PUT","setpermission", param, ar->{
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09018", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        case "settimes":
                            service.hdfsRequest(clientId,"PUT","settimes", param, ar->{
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09019", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        // The token operations reuse the same success and failure handling;
                        // renewdelegationtoken reports 09020 and canceldelegationtoken 09021 on
                        // failure.
                        case "renewdelegationtoken":
                            service.hdfsRequest(clientId,"PUT","renewdelegationtoken", param, ar->{
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09020", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        case "canceldelegationtoken":
                            service.hdfsRequest(clientId,"PUT","canceldelegationtoken", param, ar->{
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09021", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        case "createsnapshot":
                            service.hdfsRequest(clientId,"PUT","createsnapshot", param, ar->{
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09022", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        case "renamesnapshot":
                            service.hdfsRequest(clientId,"PUT","renamesnapshot", param, ar->{
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09023", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        case "setxattr":
                            service.hdfsRequest(clientId,"PUT","setxattr", param, ar->{
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09024", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        case "removexattr":
                            service.hdfsRequest(clientId,"PUT","removexattr", param, ar->{
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09025", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        // Unknown PUT op: same 404 JSON as the GET group. Here the status is set
                        // before the header, which works equally well because both come before
                        // end.
                        default:
                            JsonObject errorMsg = new JsonObject();
                            errorMsg.put("statusCode",404);
                            errorMsg.put("message","Operation name(\"op\" parameter) does not exist");
                            errorMsg.put("exceptionMessage","");
                            response.setStatusCode(404);
                            response.putHeader("content-type", "application/json");
                            response.end(errorMsg.encode());
                    }

                    // Ends the PUT group so control does not fall into the POST group.
                    break;
                // POST group: three ops, each sent to the service with verb POST.
                case POST_HDFS_WEB:
                    switch (operation){
                        // Any body sent with append reaches the service only via bodyString, the
                        // same as with create.
                        case "append":
                            service.hdfsRequest(clientId,"POST","append", param, ar->{
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09026", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        case "concat":
                            service.hdfsRequest(clientId,"POST","concat", param, ar->{
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09027", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        case "truncate":
                            service.hdfsRequest(clientId,"POST","truncate", param, ar->{
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09028", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        // Unknown POST op: the same 404 JSON body as in the other groups, sent
                        // without a service call.
                        default:
                            JsonObject errorMsg = new JsonObject();
                            errorMsg.put("statusCode",404);
                            errorMsg.put("message","Operation name(\"op\" parameter) does not exist");
                            errorMsg.put("exceptionMessage","");
                            response.putHeader("content-type", "application/json");
                            response.setStatusCode(404);
                            response.end(errorMsg.encode());
                    }
                    break;
                // DELETE group: its two ops report 09029 and 09030 on failure.
                case DELETE_HDFS_WEB:
                    switch (operation){
                        case "delete":
                            service.hdfsRequest(clientId,"DELETE","delete", param, ar->{
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09029", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        case "deletesnapshot":
                            service.hdfsRequest(clientId,"DELETE","deletesnapshot", param, ar->{
                                if (ar.succeeded()) {
                                    System.out.println("Handler get:"+ar.result());
                                    sendResult(response, ar.result());
                                } else if (ar.failed()) {
                                    response.putHeader("content-type", "application/json");
                                    response.setStatusCode(500)
                                        .end(HttpResponse.createError(500, "09030", "webhdfs internal error", ar.cause().getMessage()));
                                }
                            });
                            break;
                        // Unknown DELETE op: the same 404 JSON body as the other groups.
                        default:
                        JsonObject errorMsg = new JsonObject();
                        errorMsg.put("statusCode",404);
                        errorMsg.put("message","Operation name(\"op\" parameter) does not exist");
                        errorMsg.put("exceptionMessage","");
                        response.setStatusCode(404);
                        response.putHeader("content-type", "application/json");
                        response.end(errorMsg.encode());
                    }

                    break;
                // Reached for any function value outside the four groups, such as LIST_STATUS from
                // the one-argument constructor; the body is a plain string, not JSON, and no
                // content type is set.
                default:
                    response.setStatusCode(404);
                    response.end("service does not exist");
            }
        } catch (Exception e) {
            // Logs the exception with its stack trace before the reply is sent.
            logger.error("Sending a message to the event bus failed.", e);
            // The reply carries code 09999 and an empty detail, so the exception text never
            // reaches the client.
            response.setStatusCode(500);
            response.end(HttpResponse.createError(500, "09999", "Undefined error.", ""));
        }

    }

    /**
     * Precondition: result holds an integer statusCode and a data object that contains a map
     * object; the service's own status becomes the HTTP status. Example:
     * {"statusCode":200,"data":{"map":{"boolean":true}}} gives status 200 and the indented body
     * {"boolean" : true}.
     */
    private void sendResult(HttpServerResponse response, JsonObject result) {
        // getInteger returns an Integer that is unboxed here, so the field must be present in
        // every result passed in.
        int statusCode = result.getInteger("statusCode");
        // the WebHDFS reply body is nested under data.map
        JsonObject data = result.getJsonObject("data").getJsonObject("map");

        // Both headers and status must be set before end, which finalizes them.
        response.putHeader("content-type", "application/json");
        response.setStatusCode(statusCode);
        // end writes the body and completes the response, so sendResult may run only once per
        // request; each branch in handle calls it at most once, from its success path.
        response.end(data.encodePrettily());
    }

}
