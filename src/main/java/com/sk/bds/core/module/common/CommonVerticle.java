/*
 * Starts the module by binding CommonServiceImpl on the event bus at
 * CommonService.SERVICE_ADDRESS, building a proxy to that same address and handing the proxy to
 * CommonRouter, whose router handles every HTTP request. The start promise completes only once the
 * server listens, so a failed bind fails the deployment.
 */
package com.sk.bds.core.module.common;

import com.sk.bds.core.module.common.router.CommonRouter;
import com.sk.bds.core.module.common.service.CommonService;
import com.sk.bds.core.module.common.service.impl.CommonServiceImpl;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.serviceproxy.ServiceBinder;
import io.vertx.serviceproxy.ServiceProxyBuilder;

/**
 * Registers CommonServiceImpl on the event bus at CommonService.SERVICE_ADDRESS and serves
 * CommonRouter's routes, which call the service through its event-bus proxy.
 */
public class CommonVerticle extends AbstractVerticle {

	@Override
	public void start(Promise<Void> startPromise) {
		new ServiceBinder(vertx).setAddress(CommonService.SERVICE_ADDRESS)
				.register(CommonService.class, new CommonServiceImpl(vertx));
		CommonService proxy = new ServiceProxyBuilder(vertx).setAddress(CommonService.SERVICE_ADDRESS)
				.build(CommonService.class);

		vertx.createHttpServer()
				.requestHandler(new CommonRouter(vertx, proxy).getRouter())
				.listen(config().getInteger("http.port", 8080), config().getString("http.host", "127.0.0.1"), ar -> {
					if (ar.succeeded()) {
						startPromise.complete();
					} else {
						startPromise.fail(ar.cause());
					}
				});
	}
}
