/*
 * Builds the Vert.x Router for this module, mapping HDFS, JDBC and Redis paths to handlers. Each
 * handler receives the shared CommonService and a Functions value that selects its operation.
 * Every call to getRouter creates and returns a new Router with the same routes.
 */
package com.sk.bds.core.module.common.router;

import com.sk.bds.core.module.common.handler.JdbcDataHandler;
import com.sk.bds.core.module.common.handler.RedisHandler;
import com.sk.bds.core.module.common.handler.WebHdfsHandler;
import com.sk.bds.core.module.common.service.CommonService;

import io.vertx.core.Vertx;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;

public class CommonRouter {
	private final Vertx vertx;

	private final CommonService service;

	public CommonRouter(Vertx vertx, CommonService service) {
		this.vertx = vertx;
		this.service = service;
	}

	public Router getRouter(){
		Router router = Router.router(vertx);

		// Registered before every other route, on a catch-all path, so the request body is read
		// before the handlers added below run. Vert.x runs matching routes in registration order.
		router.route().handler(BodyHandler.create());

		registerWebHdfsHandler(router);		
		registerJdbcHandler(router);	
		registerRedisHandler(router);

		return router;

	}

	private void registerWebHdfsHandler(Router router){
		// The HDFS routes use blockingHandler, so Vert.x runs them on a worker thread instead of
		// the event loop. The JDBC and Redis routes below use handler and run on the event loop.
		router.get("/hdfs/web").blockingHandler(WebHdfsHandler.create(service, WebHdfsHandler.Functions.GET_HDFS_WEB));

		router.put("/hdfs/web").blockingHandler(WebHdfsHandler.create(service, WebHdfsHandler.Functions.PUT_HDFS_WEB));

		router.post("/hdfs/web").blockingHandler(WebHdfsHandler.create(service, WebHdfsHandler.Functions.POST_HDFS_WEB));

		router.delete("/hdfs/web").blockingHandler(WebHdfsHandler.create(service, WebHdfsHandler.Functions.DELETE_HDFS_WEB));
	}

	private void registerJdbcHandler(Router router){
		router.get("/jdbc/databases").handler(JdbcDataHandler.create(service, JdbcDataHandler.Functions.DB_LIST));

		router.get("/jdbc/databases/:database/tables").handler(JdbcDataHandler.create(service, JdbcDataHandler.Functions.TABLE_LIST));

		router.get("/jdbc/databases/:database/tables/:table").handler(JdbcDataHandler.create(service, JdbcDataHandler.Functions.TABLE_SCHEMES));

		router.get("/jdbc/query/execute").handler(JdbcDataHandler.create(service, JdbcDataHandler.Functions.EXEC_QUERY));		

		router.get("/jdbc/query/validate").handler(JdbcDataHandler.create(service, JdbcDataHandler.Functions.VALIDATE_QUERY));
	}
	
	private void registerRedisHandler(Router router){
		router.get("/redis/:key").handler(RedisHandler.create(service, RedisHandler.Functions.REDIS_GET));
		
		router.put("/redis/").handler(RedisHandler.create(service, RedisHandler.Functions.REDIS_PUT));
	}

}
