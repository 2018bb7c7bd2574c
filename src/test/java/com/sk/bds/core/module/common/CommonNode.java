package com.sk.bds.core.module.common;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The module as the Launcher runs it (clustered Vert.x, Hazelcast from cluster.xml, CommonVerticle),
 * started once for the whole test run, and an HTTP client for its routes.
 */
public class CommonNode {

	static final int PORT = 18080;

	private static final HttpClient http = HttpClient.newHttpClient();

	private static boolean started;

	static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		VertxOptions options = new VertxOptions().setClusterManager(new HazelcastClusterManager());
		options.getEventBusOptions().setHost("127.0.0.1");
		CompletableFuture<String> deployed = new CompletableFuture<>();
		Vertx.clusteredVertx(options, cluster -> {
			if (cluster.failed()) {
				deployed.completeExceptionally(cluster.cause());
				return;
			}
			cluster.result().deployVerticle(CommonVerticle.class.getName(),
					new DeploymentOptions().setConfig(new JsonObject().put("http.port", PORT)), ar -> {
						if (ar.succeeded()) {
							deployed.complete(ar.result());
						} else {
							deployed.completeExceptionally(ar.cause());
						}
					});
		});
		deployed.get(60, TimeUnit.SECONDS);
		started = true;
	}

	/** Sends the request and returns the answer; a body of null sends none. */
	static HttpResponse<String> call(String method, String pathAndQuery, String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + pathAndQuery))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (headers.length > 0) {
			request.headers(headers);
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** GET, and the answer's JSON body. */
	static JsonObject get(String pathAndQuery) throws Exception {
		return new JsonObject(call("GET", pathAndQuery, null).body());
	}
}
