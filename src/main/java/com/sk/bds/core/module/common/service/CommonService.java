package com.sk.bds.core.module.common.service;

import io.vertx.codegen.annotations.ProxyGen;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

@ProxyGen
public interface CommonService {

	/**
	 * Service Name, Service Address
	 */
	static final String SERVICE_NAME = "common-service";
	/**
	 * The service is registered and proxied under this event-bus address, so both sides must use
	 * the same value.
	 */
	static final String SERVICE_ADDRESS = "service.common";	

	/**
	 * Worker Thread Default 사용
	 */
	static final String WORKER_THREAD_POOL_NAME = "common-worker-pool";
	/**
	 * This is kept as a string and must be parsed to an int before it is used as a pool size.
	 */
	static final String WORKER_THREAD_POOL_SIZE = "20";	


	 /**
     * @See com.sk.bds.core.module.common.handler.WebHdfsHandler
	 * @param clientId
	 * @param restfulType
	 * @param operation
	 * @param params
	 * @param resultHandler
	 */
	void hdfsRequest(String clientId, String restfulType, String operation, JsonObject params, Handler<AsyncResult<JsonObject>> resultHandler);
	
	
	/**
	 * @param request
	 * @param resultHandler
	 */
	void getTableList(JsonObject request, Handler<AsyncResult<JsonObject>> resultHandler);
	
	/**
	 * @param request
	 * @param resultHandler
	 */
	void execQuery(JsonObject request, Handler<AsyncResult<JsonObject>> resultHandler);

	/**
	 * @param request
	 * @param resultHandler
	 */
	void getDatabaseList(JsonObject request, Handler<AsyncResult<JsonObject>> resultHandler);

	/**
	 * @param request
	 * @param resultHandler
	 */
	void validateQuery(JsonObject request, Handler<AsyncResult<JsonObject>> resultHandler);

	/**
	 * @param request
	 * @param resultHandler
	 */
	void getTableSchemes(JsonObject request, Handler<AsyncResult<JsonObject>> resultHandler);

	/**
	 * @param request
	 * @param resultHandler
	 */
	void getRedis(JsonObject request, Handler<AsyncResult<JsonObject>> resultHandler);

	/**
	 * @param request
	 * @param resultHandler
	 */
	void putRedis(JsonObject request, Handler<AsyncResult<JsonObject>> resultHandler);

}
