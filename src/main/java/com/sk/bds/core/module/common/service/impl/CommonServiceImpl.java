/*
 * Exposes three groups of async service calls: proxied HDFS REST requests, JDBC queries and
 * metadata lookups, and Redis get/set. Each reports through a resultHandler, either as a succeeded
 * JsonObject shaped {statusCode, data} or as a ServiceException. Blocking work (the
 * commons-httpclient probe and all JDBC calls) runs on the shared worker executor built in the
 * constructor, with ordered=false so tasks may run in parallel; the Redis calls run on the
 * caller's thread with a fresh client per call. JDBC methods open one connection per call through
 * getJdbcConnection and close it before reporting. hdfsRequest completes its worker future once
 * the Vert.x request is sent, so its HTTP result reaches resultHandler later, after that future
 * has completed.
 */
package com.sk.bds.core.module.common.service.impl;

import com.sk.bds.core.module.common.handler.JdbcDataHandler;
import com.sk.bds.core.module.common.handler.RedisHandler;
import com.sk.bds.core.module.common.response.HttpResponse;
import com.sk.bds.core.module.common.service.CommonService;
import com.sk.bds.core.module.common.util.CacheUtil;
import com.sk.bds.core.module.common.util.PropertiesUtil;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.WorkerExecutor;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.redis.RedisClient;
import io.vertx.redis.RedisOptions;
import io.vertx.serviceproxy.ServiceException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.net.util.Base64;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless apart from the three fields set in the constructor, so one instance can serve
 * concurrent calls; per-call state (connections, clients, cache config) lives in locals.
 */
public class CommonServiceImpl implements CommonService {
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Read afresh on every hdfsRequest call; supplies the fallback WebHDFS and ambari URLs and the
	 * ambari user and password used for Basic auth.
	 */
	private static final String PROP_FILE = "dataaccess.properties";
 	
	/**
	 * Every blocking method submits its work here; Vert.x shares a worker pool by name, so
	 * instances created with the same pool name use the same threads.
	 */
	private WorkerExecutor workerExecutor;
	/**
	 * Config of the Vert.x context current at construction; read once and used only to size the
	 * worker pool.
	 */
	private JsonObject moduleConfig;
	private Vertx vertx;

	/**
	 * The pool size is read as a string under "worker.thread.pool" and parsed, so a non-numeric
	 * value makes construction throw NumberFormatException.
	 */
	public CommonServiceImpl(final Vertx vertx){
		this.vertx = vertx;
		this.moduleConfig = vertx.getOrCreateContext().config();
		this.workerExecutor = vertx.createSharedWorkerExecutor(WORKER_THREAD_POOL_NAME, Integer.parseInt(this.moduleConfig.getString("worker.thread.pool", WORKER_THREAD_POOL_SIZE)));
	}


	/**
	 * Forwards one WebHDFS operation and mutates params along the way. The keys webhdfsUrl, path
	 * and bodyString are consumed and removed, and every remaining key is appended as a query
	 * parameter. For example, path "/user/a b", operation "MKDIRS" and a leftover permission=755
	 * give base + "%2Fuser%2Fa+b?op=MKDIRS&permission=755", because URLEncoder encodes "/" as %2F
	 * and a space as "+". A restfulType other than GET, PUT, POST or DELETE sends no request, and
	 * resultHandler is never called.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void hdfsRequest(String clientId, String restfulType,  String operation, JsonObject params, Handler<AsyncResult<JsonObject>> resultHandler) {
		workerExecutor.executeBlocking(future -> {
			JsonObject result = new JsonObject();

			Configuration prop ;
			String webhdfsUrl; 
			JsonObject cacheConf;
			String uri;
			try {
				// Any failure loading the properties file or the cache entry goes to the catch
				// below and is reported as status 404.
				prop = new PropertiesConfiguration(PROP_FILE);
				cacheConf =  CacheUtil.getCacheConfig(clientId);
				
				if(cacheConf == null){
					webhdfsUrl = prop.getString("webhdfs.restapi.httpurl");
				}else{
					webhdfsUrl = "http://" + cacheConf.getString("nnIP") + ":" + cacheConf.getString("nnWebPort")  + "/webhdfs/v1/";
					logger.debug("CommonWorker({}) - Get Cache WebHDFS URL: {}",Thread.currentThread().getName(), webhdfsUrl);
				}
			}catch (Exception e) {
				e.printStackTrace();
				result.put("statusCode", 404);
				result.put("exceptionMessage", e.getMessage());
				// result is already a JsonObject, so returnJSONValid parses its text straight back
				// and the status and message keep their values.
				JsonObject resultJson = this.returnJSONValid(result);
				resultHandler.handle(ServiceException.fail(resultJson.getInteger("statusCode"), resultJson.getString("exceptionMessage")));
				future.complete();
				return;					
			}

			// A caller-supplied base URL wins over cache and properties; it is removed so that the
			// loop below does not append it as a query parameter.
			if(params.containsKey("webhdfsUrl")){
				webhdfsUrl = params.getString("webhdfsUrl");
				params.remove("webhdfsUrl");
			}
			
			if(params.getString("path")!= null){
				try {
					String encodedPath = URLEncoder.encode(params.getString("path"), "UTF-8");
					uri = webhdfsUrl + encodedPath + "?op=" + operation;
				} catch (UnsupportedEncodingException e) {
					uri = webhdfsUrl + params.getString("path") +"?op="+ operation;
					e.printStackTrace();
				}
				
				// Removed for the same reason: only the leftover keys may become "&key=value"
				// pairs.
				params.remove("path");
			} else {
				uri = webhdfsUrl + "?op=" + operation;
			}
			
			String bodyString = "";
			if(params.containsKey("bodyString")){
				bodyString = params.getString("bodyString");
				System.out.println("bodyString : "+bodyString);
				params.remove("bodyString");
			}
			
			// bodyString is reassigned above, so it is not effectively final; this final copy lets
			// the PUT and POST redirect lambdas capture the body.
			final String requestBody = bodyString;
			// Keys and values are appended without encoding, using each value's toString, in the
			// JsonObject's iteration order.
			for(Map.Entry<String, Object> entry : params){
				uri = uri + "&" + entry.getKey() + "=" + entry.getValue();
	        }
			
			// Probe phase: a blocking GET of base + "?op=liststatus" checks whether the configured
			// name node answers, before the real request is built on uri. The probe deliberately
			// ignores path and operation.
			GetMethod getMethod = null;
			try {
				String ambariUrl;
				if(cacheConf == null){
					ambariUrl = prop.getString("webhdfs.ambari.httpurl");
					logger.debug("CommonWorker({}) - cacheConfig is null from : {}", Thread.currentThread().getName(), clientId);
				}else{
					ambariUrl = "http://" + cacheConf.getString("ambariIP") + ":" + cacheConf.getString("ambariPort")  + "/api/v1/clusters/dpcluster/";
					logger.debug("CommonWorker({}) - GET Cache : {}", Thread.currentThread().getName(), cacheConf);
					logger.debug("CommonWorker({}) - GET Cache ambari Url : {}", Thread.currentThread().getName(), ambariUrl);
				}
				HttpClient client = new HttpClient();
				client.getParams().setParameter("http.protocol.content-charset","UTF-8");
				
				getMethod = new GetMethod(webhdfsUrl + "?op=liststatus");
				// Up to 3 retries, and no retry of a request whose body was already sent.
				getMethod.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(3, false));

				int status = client.executeMethod(getMethod);
				// A non-2xx reply whose body mentions StandbyException means the node is not the
				// active one. The code then asks the ambari URL which NAMENODE host has
				// HAState=active, authenticating with Basic auth over the ISO-8859-1 bytes of
				// "user:password".
				if(status/100 != 2){
					if(getMethod.getResponseBodyAsString().contains("StandbyException")){
						String auth = prop.getString("webhdfs.ambari.user") + ":" + prop.getString("webhdfs.ambari.password");
						byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(Charset.forName("ISO-8859-1")));
						
						// The first connection is released before getMethod is reassigned; the
						// finally block then releases only the second one.
						getMethod.releaseConnection();
						getMethod = new GetMethod(ambariUrl + "host_components?HostRoles/component_name=NAMENODE&metrics/dfs/FSNamesystem/HAState=active");
						getMethod.setRequestHeader("Authorization", "Basic " + new String(encodedAuth));

						int nextStatus = client.executeMethod(getMethod);
						if(nextStatus == 200){
							JsonObject hostObject = new JsonObject(getMethod.getResponseBodyAsString());
							JsonArray nameNodeList = hostObject.getJsonArray("items");
							
							String pastNameNode = webhdfsUrl.substring(webhdfsUrl.indexOf("//")+2, webhdfsUrl.indexOf(":", webhdfsUrl.indexOf(":")+1));
							String nameNode;
							// Every listed host that differs from the old one is substituted into
							// the first matching spot of uri, so a single active node moves the
							// request to that host.
							for(int i = 0; i < nameNodeList.size(); i++){
								nameNode = nameNodeList.getJsonObject(i).getJsonObject("HostRoles").getString("host_name");
								if(!pastNameNode.equals(nameNode)){
									uri = uri.replaceFirst(pastNameNode, nameNode);
								}
							}
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				result.put("statusCode", 500);
				result.put("exceptionMessage", e1.getMessage());
				JsonObject resultJson = this.returnJSONValid(result);
				resultHandler.handle(ServiceException.fail(resultJson.getInteger("statusCode"), HttpResponse.createError(500, "09999", "Undefined error", resultJson.getString("exceptionMessage"))));
				future.complete();
				return;	
			}finally{
				if(getMethod != null){
					getMethod.releaseConnection();
				}
			}
			// A new Vert.x client per call, closed inside each body handler once the response body
			// has been read; up to 32 redirects are allowed.
			io.vertx.core.http.HttpClient client = vertx.createHttpClient(new HttpClientOptions().setMaxRedirects(32));
			try{
				// Matching is exact and case-sensitive, so "get" falls through every case.
				switch(restfulType){
				case "GET" :
						client.getAbs(uri, response -> {
							response.bodyHandler( body -> {
								client.close();
								logger.debug("Common Worker - statusCode : {} Received response body: {}", response.statusCode(), body.toString());							
								// The same rule holds for every method: a non-2xx status fails
								// with that status and the raw body, while a 2xx body goes through
								// returnJSONValid and HttpResponse.createResult, so a non-JSON
								// body arrives as {"Message": body}.
								if(response.statusCode()/100 != 2){
									resultHandler.handle(ServiceException.fail(response.statusCode(), body.toString()));
								}else {
									JsonObject resultMessage = (JsonObject) HttpResponse.createResult(response.statusCode(), this.returnJSONValid(body.toString()));
									resultHandler.handle(Future.succeededFuture(resultMessage));
								}
							});
						})
						.setFollowRedirects(true)
						.end();
						
						// Get cachemap for redirection
						client.redirectHandler((HttpClientResponse response) -> {
							// Only a 307 with a Location header is followed, after
							// getCacheMapLocation has mapped the hostname in Location to a cached
							// IP; returning null for anything else makes Vert.x treat that
							// response as final.
							if(response.statusCode() == 307 && response.getHeader("Location") != null){
								String redirectUri = response.getHeader("Location");
								redirectUri = this.getCacheMapLocation(redirectUri, cacheConf,clientId);
                                return Future.succeededFuture(client.getAbs(redirectUri));
                            }
                            return null;

                        });
					break;
				case"PUT" :
						client.putAbs (uri, response -> {
							response.bodyHandler( body -> {
								client.close();
								logger.debug("Common Worker - statusCode : {} Received response body: {}", response.statusCode(), body.toString());							
								if(response.statusCode()/100 != 2){
									resultHandler.handle(ServiceException.fail(response.statusCode(), body.toString()));
								}else {
									JsonObject resultMessage = (JsonObject) HttpResponse.createResult(response.statusCode(), this.returnJSONValid(body.toString()));
									resultHandler.handle(Future.succeededFuture(resultMessage));
								}
							});
						})
						.putHeader("content-type", "application/json")
						.putHeader("charset", "UTF-8")
						.setTimeout(5000)
						.setFollowRedirects(true)
						.end(bodyString);
						
						// Get cachemap for redirection
						client.redirectHandler((HttpClientResponse response) -> {
							if(response.statusCode() == 307 && response.getHeader("Location") != null){
								String redirectUri = response.getHeader("Location");
								redirectUri = this.getCacheMapLocation(redirectUri, cacheConf, clientId);
                                // The redirected PUT cannot reuse the sent body, so requestBody is
                                // written again, chunked, to the rewritten location.
                                return Future.succeededFuture(client.putAbs(redirectUri, redirected -> {}).setChunked(true).write(requestBody));
                            }
                            return null;

                        });
					break;
				case "POST" : 
					client.postAbs(uri, response -> {
							response.bodyHandler( body -> {
								client.close();
								logger.debug("Common Worker - statusCode : {} Received response body: {}", response.statusCode(), body.toString());
								if(response.statusCode()/100 != 2){
									resultHandler.handle(ServiceException.fail(response.statusCode(), body.toString()));
								}else {
									JsonObject resultMessage = (JsonObject) HttpResponse.createResult(response.statusCode(), this.returnJSONValid(body.toString()));
									resultHandler.handle(Future.succeededFuture(resultMessage));
								}
							});
						})
						.putHeader("content-type", "application/json")
						.putHeader("charset", "UTF-8")
						.setTimeout(5000)
						.setFollowRedirects(true)
						.end(bodyString);
					
						// Get cachemap for redirection
						client.redirectHandler((HttpClientResponse response) -> {
							if(response.statusCode() == 307 && response.getHeader("Location") != null){
								String redirectUri = response.getHeader("Location");
								redirectUri = this.getCacheMapLocation(redirectUri, cacheConf, clientId);
                                // Same scheme as PUT: the POST body is re-sent chunked to the
                                // mapped location.
                                return Future.succeededFuture(client.postAbs(redirectUri, redirected -> {}).setChunked(true).write(requestBody));
                            }
                            return null;

                        });
					break;
				case "DELETE" :
						// DELETE has no redirect handler and does not follow redirects, so a 307
						// reaches the body handler and is reported as a failure.
						client.deleteAbs(uri, response -> {
							response.bodyHandler( body -> {
								client.close();
								logger.debug("Common Worker - statusCode : {} Received response body: {}", response.statusCode(), body.toString());							
								if(response.statusCode()/100 != 2){
									resultHandler.handle(ServiceException.fail(response.statusCode(), body.toString()));
								}else {
									JsonObject resultMessage = (JsonObject) HttpResponse.createResult(response.statusCode(), this.returnJSONValid(body.toString()));
									resultHandler.handle(Future.succeededFuture(resultMessage));
								}
							});
						})
						.setFollowRedirects(false)
						.end();
					break;
				}
	
			} catch (Exception e) {
				e.printStackTrace();
				result.put("statusCode", 500);
				result.put("exceptionMessage", e.getMessage());
				
				JsonObject resultJson = this.returnJSONValid(result);
				resultHandler.handle(ServiceException.fail(resultJson.getInteger("statusCode"), resultJson.getString("exceptionMessage")));
				return;	
			}finally{
				// The worker future completes as soon as the request is dispatched, on success or
				// failure alike; responses arrive later on the client's context.
				future.complete();
			}

		}, false, null);
	}
	
	/**
	 * Response시 전달 받은 location host 명이 hostname일 경우 cachemap에 지정된 ip로 변환
	 */
	public String getCacheMapLocation(String redirectUri, JsonObject cacheConf, String clientId) {
		if(!redirectUri.substring(redirectUri.indexOf("http://")+7,redirectUri.indexOf("http://")+8).matches("^-?\\d+$")){
			JsonObject hostIpMapObject;
			String compareHost = redirectUri.substring(7, redirectUri.indexOf(":", redirectUri.indexOf(":")+1));
			String ipAddress = "";
			hostIpMapObject = new JsonObject();

			if(cacheConf != null){
				// The cache entry stores its host-to-IP map as a JSON string under "hosts". With
				// no cache entry the map stays empty, so no rewrite happens.
				hostIpMapObject = new JsonObject(cacheConf.getString("hosts"));
				logger.debug("CommonWorker({}) - GET-- hostIpMapObject : {}", Thread.currentThread().getName(), hostIpMapObject.toString());	
				
			}
			if(hostIpMapObject.containsKey(compareHost)){
				ipAddress = hostIpMapObject.getString(compareHost);
				redirectUri = redirectUri.replaceFirst(
						redirectUri.substring(7, redirectUri.indexOf(":", redirectUri.indexOf(":")+1)), ipAddress);
				logger.debug("CommonWorker({}) - GET-- transformed redirectUri: {}", Thread.currentThread().getName(), redirectUri);

			}
		}
		return redirectUri;
	}
	
	/**
	 * Returns {statusCode:200, data:{table:[...]}}, listing the tables in the schema named by the
	 * "database" param. The connection is closed before the success handler runs, and on failure
	 * the call answers 500 with code "09031".
	 */
	@Override
	public void getTableList(JsonObject params, Handler<AsyncResult<JsonObject>> resultHandler) {
		workerExecutor.executeBlocking(future -> {
			logger.debug("CommonWorker({}) - eventbus id : {}", Thread.currentThread().getName(), JdbcDataHandler.Functions.TABLE_LIST.getKey());
			logger.debug("getTableList's params : {}", params.encodePrettily());
			JsonObject returnObj = new JsonObject();
			
			Connection conn = null;
			try{
				conn = this.getJdbcConnection(params);
				returnObj.put("table", this.getUserTableList(conn, params.getString("database", "")));
				conn.close();
				
				JsonObject resultMessage = new JsonObject()
						.put("statusCode", 200)
						.put("data", returnObj);
				
				resultHandler.handle(Future.succeededFuture(resultMessage));
			}catch(Exception e){
				if (conn != null)
					try {
						conn.close();
					} catch (SQLException se) {
						se.printStackTrace();
					}
				e.printStackTrace();
				String errorMessage = HttpResponse.createError(500, "09031", "Internal Server Error", e.getMessage());	
				resultHandler.handle(
						ServiceException.fail(500, errorMessage)
				);
			}
			future.complete();
		}, false, null);
	}
	
	/**
	 * Routes on the first word of the trimmed, lowercased query. "select" and "explain" go to
	 * getJdbcData (rows, with optional paging); "show", "desc" and "describe" go to getMetaData;
	 * anything else runs as an update. Trimming first matters: "  Select * from t" still yields
	 * "select".
	 */
	@Override
	public void execQuery(JsonObject params, Handler<AsyncResult<JsonObject>> resultHandler) {
		workerExecutor.executeBlocking(future -> {
			logger.debug("CommonWorker({}) - eventbus id : {}", Thread.currentThread().getName(), JdbcDataHandler.Functions.EXEC_QUERY.getKey());
			JsonObject returnObj = new JsonObject();
			
			String query = params.getString("query", "");
			String type = params.getString("type", "");
			String[] parts = query.trim().split("\\s+");
			// split always returns at least one element, so an empty query gives queryType "" and
			// is run as an update of the empty string.
			String queryType = (parts.length > 0) ? parts[0].toLowerCase() : "";
			
			Connection conn = null;
			try{
				conn = this.getJdbcConnection(params);
				if("select".equals(queryType) || "explain".equals(queryType)){
					returnObj.mergeIn(this.getJdbcData(conn, params));
				}else if("show".equals(queryType) || "desc".equals(queryType) || "describe".equals(queryType)){
					returnObj.mergeIn(this.getMetaData(conn, params, queryType));					
				}else{
					System.out.println(parts.length > 1 ? parts[1] : "");
					// A second word of "overwrite", as in "INSERT OVERWRITE ...", is run with
					// execute() rather than executeUpdate().
					if(parts.length > 1 && parts[1].toLowerCase().equals("overwrite")){
						System.out.println("here");
						conn.createStatement().execute(query);						
					}else{
						conn.createStatement().executeUpdate(query);
					}
					
					// Connections of any type other than "hive" are committed explicitly after an
					// update.
					if(!"hive".equals(type)){
						conn.commit();
					}
				}
				
				JsonObject resultMessage = new JsonObject()
						.put("statusCode", 200)
						.put("data", returnObj);
				conn.close();
				resultHandler.handle(Future.succeededFuture(resultMessage));
			}catch(Exception e){					
				if (conn != null)
					try {
						conn.close();
					} catch (SQLException se) {
						se.printStackTrace();
					}
				String errorMessage = HttpResponse.createError(500, "09032", "Internal Server Error", e.getMessage());	
				resultHandler.handle(
						ServiceException.fail(500, errorMessage)
				);
			}
			future.complete();
		}, false, null);
	}
	
	/**
	 * Switches to the requested database with "use" unless the type is "phoenix" or the database
	 * is empty. It then maps each row to an object keyed by lowercased column labels and returns
	 * them under "DESC". Statement and result set are closed on both paths, and the exception is
	 * rethrown to the caller, which owns the connection.
	 */
	private JsonObject getMetaData(Connection conn, JsonObject params, String queryType) throws Exception{
		String type = params.getString("type", "");
		String database = params.getString("database", "");
		StringBuilder query = new StringBuilder(params.getString("query", ""));
		Statement stmt = null;
		ResultSet res = null;
		JsonArray resultArray =  new JsonArray();
		JsonObject resultObject =  new JsonObject();
		try{
			stmt = conn.createStatement();
			if(!type.equals("phoenix") && !database.isEmpty()){
				stmt.execute("use " + database);
			}
				
				res = stmt.executeQuery(query.toString());
				while (res.next()) {
					int columnCount = res.getMetaData().getColumnCount();
					JsonObject metaObj = new JsonObject();
					System.out.println(columnCount);
				    for (int i = 0; i < columnCount; i++) {
			    		metaObj.put(res.getMetaData().getColumnLabel(i+1).toLowerCase(), res.getObject(i + 1));
				    }
				    resultArray.add(metaObj);
				}
				resultObject.put("DESC", resultArray);
				res.close();
			stmt.close();
			return resultObject;
		}catch(Exception e){
			if(res != null)
				try {
					res.close();
				}catch(SQLException se){
					se.printStackTrace();
				}
				
			if(stmt != null)
				try {
					stmt.close();
				}catch(SQLException se){
					se.printStackTrace();
				}
			throw e;
		}
	}
	
	/**
	 * Runs "show databases" and collects the first column of each row into data.databases; on
	 * failure every resource that was opened is closed, and the call answers with code "09033".
	 */
	@Override
	public void getDatabaseList(JsonObject params, Handler<AsyncResult<JsonObject>> resultHandler) {
		workerExecutor.executeBlocking(future -> {
			logger.debug("CommonWorker({}) - eventbus id : {}", Thread.currentThread().getName(), JdbcDataHandler.Functions.DB_LIST.getKey());
			JsonObject result = new JsonObject();
			
			Connection conn = null;
			Statement stmt  = null;
			ResultSet rs = null;
			try{
				conn = this.getJdbcConnection(params);
				stmt = conn.createStatement();
				rs = stmt.executeQuery("show databases");
				JsonArray databases = new JsonArray();
				while ( rs.next() ) {
				    databases.add(rs.getString(1));
				}
				result.put("databases", databases);
				JsonObject resultMessage = new JsonObject()
						.put("statusCode", 200)
						.put("data", result);
				rs.close();
				stmt.close();
				conn.close();
				resultHandler.handle(Future.succeededFuture(resultMessage));
			}catch(Exception e){
				if (rs != null)
					try {
						rs.close();
					} catch (SQLException se) {
						se.printStackTrace();
					}
				if (stmt != null)
					try {
						stmt.close();
					} catch (SQLException se) {
						se.printStackTrace();
					}
				if (conn != null)
					try {
						conn.close();
					} catch (SQLException se) {
						se.printStackTrace();
					}
				e.printStackTrace();
				String errorMessage = HttpResponse.createError(500, "09033", "Internal Server Error", e.getMessage());	
				resultHandler.handle(
						ServiceException.fail(500, errorMessage)
				);
			}
			future.complete();
		}, false, null);
	}

	/**
	 * Checks a query without running it by prefixing "EXPLAIN " ("select 1" becomes "EXPLAIN
	 * select 1"). Success means only that no exception was thrown; the plan rows are discarded and
	 * the reply carries "Query is OK". Failure answers with code "09034".
	 */
	@Override
	public void validateQuery(JsonObject params, Handler<AsyncResult<JsonObject>> resultHandler) {
		workerExecutor.executeBlocking(future -> {
			logger.debug("CommonWorker({}) - eventbus : {}", Thread.currentThread().getName(), JdbcDataHandler.Functions.VALIDATE_QUERY.getKey());
			JsonObject result = new JsonObject();
			String query = params.getString("query", "");
			StringBuilder queryBuilder = new StringBuilder(query).insert(0, "EXPLAIN ");
			
			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;
			try{
				conn = this.getJdbcConnection(params);
				stmt = conn.createStatement();
				rs = stmt.executeQuery(queryBuilder.toString());
				result.put("message", "Query is OK");
				JsonObject resultMessage = new JsonObject()
						.put("statusCode", 200)
						.put("data", result);
				rs.close();
				stmt.close();
				conn.close();
				resultHandler.handle(Future.succeededFuture(resultMessage));
			}catch(Exception e){
				if (rs != null)
					try {
						rs.close();
					} catch (SQLException se) {
						se.printStackTrace();
					}
				if (stmt != null)
					try {
						stmt.close();
					} catch (SQLException se) {
						se.printStackTrace();
					}
				if (conn != null)
					try {
						conn.close();
					} catch (SQLException se) {
						se.printStackTrace();
					}
				e.printStackTrace();
				String errorMessage = HttpResponse.createError(500, "09034", "Internal Server Error", e.getMessage());	
				resultHandler.handle(
						ServiceException.fail(500, errorMessage)
				);
			}
			future.complete();
		}, false, null);
	}
	
	/**
	 * Reads column metadata through DatabaseMetaData.getColumns with schema = database and table
	 * name = table. Columns 4 and 6 of that JDBC result are COLUMN_NAME and TYPE_NAME. Unlike the
	 * sibling methods, failures carry the raw exception message rather than a createError body.
	 */
	@Override
	public void getTableSchemes(JsonObject params, Handler<AsyncResult<JsonObject>> resultHandler) {
		workerExecutor.executeBlocking(future -> {
			logger.debug("CommonWorker({}) - eventbus id : {}", Thread.currentThread().getName(), JdbcDataHandler.Functions.TABLE_SCHEMES.getKey());
			String database = params.getString("database", "");
			String table = params.getString("table", "");
			
			JsonObject result = new JsonObject();
			JsonArray columns = new JsonArray();
			Connection conn = null;
			ResultSet rs = null;
			
			try{
				conn = this.getJdbcConnection(params);
				rs = conn.getMetaData().getColumns(null, database, table, null);
				while(rs.next()){
					JsonObject column = new JsonObject()
							.put("name", rs.getString(4))
							.put("type", rs.getString(6));
					columns.add(column);
				}
				result.put("columns", columns);
				JsonObject resultMessage = new JsonObject()
						.put("statusCode", 200)
						.put("data", result);
				rs.close();
				conn.close();
				resultHandler.handle(Future.succeededFuture(resultMessage));
			}catch(Exception e){
				if (rs != null)
					try {
						rs.close();
					} catch (SQLException se) {
						se.printStackTrace();
					}
				if (conn != null)
					try {
						conn.close();
					} catch (SQLException se) {
						se.printStackTrace();
					}
				resultHandler.handle(
						ServiceException.fail(500, e.getMessage())
				);
			}
			future.complete();
		}, false, null);
	}
	
	/**
	 * Reads one key from a Redis server on 127.0.0.1. The reply value, or null for a missing key,
	 * is put under data, and errors use code "09035"; the catch only sees exceptions thrown while
	 * issuing the command.
	 */
	@Override
	public void getRedis(JsonObject params,	Handler<AsyncResult<JsonObject>> resultHandler) {
		logger.debug("CommonWorker({}) - eventbus id : {}", Thread.currentThread().getName(), RedisHandler.Functions.REDIS_GET.getKey());
		RedisOptions config = new RedisOptions()
				.setHost("127.0.0.1");
		// each call makes its own client, whose close() would keep the connection open: it shuts itself once idle
		config.setIdleTimeout(1);
		RedisClient redis = RedisClient.create(vertx, config);
		try{
			redis.get(params.getString("key"), res -> {
				if (res.succeeded()) {
					JsonObject resultMessage = new JsonObject()
							.put("statusCode", 200)
							.put("data", res.result());
					resultHandler.handle(Future.succeededFuture(resultMessage));
				} else {
					resultHandler.handle(ServiceException.fail(500, HttpResponse.createError(500, "09035", "Internal Server Error", res.cause().getMessage())));
				}
			});
		}catch(Exception e){
			String errorMessage = HttpResponse.createError(500, "09035", "Internal Server Error", e.getMessage());	
			resultHandler.handle(
					ServiceException.fail(500, errorMessage)
			);
		}
	}

	/**
	 * Stores a string value under a key on the same local Redis. data carries whatever the set
	 * callback returns, and failures use code "09036".
	 */
	@Override
	public void putRedis(JsonObject params, Handler<AsyncResult<JsonObject>> resultHandler) {
		logger.debug("CommonWorker({}) - eventbus id : {}", Thread.currentThread().getName(), RedisHandler.Functions.REDIS_PUT.getKey());
		RedisOptions config = new RedisOptions()
				.setHost("127.0.0.1");
		// each call makes its own client, whose close() would keep the connection open: it shuts itself once idle
		config.setIdleTimeout(1);
		RedisClient redis = RedisClient.create(vertx, config);
		try{
			logger.debug("key"+params.getString("key"));
			logger.debug("value"+params.getString("value"));
			redis.set(params.getString("key"), params.getString("value"), res -> {
				if (res.succeeded()) {
					JsonObject resultMessage = new JsonObject()
							.put("statusCode", 200)
							.put("data", res.result());
					resultHandler.handle(Future.succeededFuture(resultMessage));
				} else {
					resultHandler.handle(ServiceException.fail(500, HttpResponse.createError(500, "09036", "Internal Server Error", res.cause().getMessage())));
				}
			});
		}catch(Exception e){
			String errorMessage = HttpResponse.createError(500, "09036", "Internal Server Error", e.getMessage());	
			resultHandler.handle(
					ServiceException.fail(500, errorMessage)
			);
		}
	}

	/**
	 * Return JsonObject. 
	 * When String parameter can't parse to jsonObject, put key:Message and value:parameter
	 * (an empty parameter gives an empty JsonObject).
	 */
	private JsonObject returnJSONValid(Object resultBody) {
		// A null argument throws NullPointerException here and again inside the catch, so it
		// propagates to the caller.
		try{
			String jsonInString = resultBody.toString();
			ObjectMapper mapper = new ObjectMapper();
			// Jackson first checks JSON syntax; valid JSON that is not an object, such as "[1]",
			// passes this check but makes new JsonObject throw, so it ends up as
			// {"Message":"[1]"}.
			mapper.readTree(jsonInString);
			return new JsonObject(jsonInString);
		}catch(Exception e){
			JsonObject jsonMessage = new JsonObject();
			if(resultBody.toString().length()!=0){
				jsonMessage.put("Message", resultBody.toString());
				return jsonMessage;
			} else {
				return jsonMessage;
			}
		}
	}
	
	/**
	 * Picks the driver class from property "jdbc.restapi.<type>" and resolves the URL in priority
	 * order, then opens a connection that the caller must close.
	 */
	private Connection getJdbcConnection(JsonObject params) throws Exception{
		String type = params.getString("type","");
		String database = params.getString("database", "");
		String user = params.getString("user", "");
		String password = params.getString("password", "");

		String jdbcClass = PropertiesUtil.getProperty("jdbc.restapi." + type, "");
		
		JsonObject cacheConf =  CacheUtil.getCacheConfig(params.getString("clientId"));
		
		String url = ""; 
		if(type.equals("hive")){
			url = Optional.ofNullable(params.getString("url"))
					.filter(i -> !i.isEmpty())
					.orElseGet(() ->Optional.ofNullable(cacheConf)
							.filter(c -> !c.getString("hiveIP").isEmpty())
							.filter(c -> !c.getString("hivePort").isEmpty())
							.map(c -> "jdbc:hive2://".concat(c.getString("hiveIP")).concat(":").concat(c.getString("hivePort")))
							.orElse(PropertiesUtil.getProperty("hive.default.url")));
		}else{
			url = Optional.ofNullable(params.getString("url")).filter(i -> !i.isEmpty()).orElseGet(() -> PropertiesUtil.getProperty(type + ".default.url"));
		}
		logger.debug("jdbc url : {}", url);
		//Class loading
		Class.forName(jdbcClass);
		Connection conn;
		if("phoenix".equals(type)){
			conn = DriverManager.getConnection(url);
		}else{
			conn = DriverManager.getConnection(url + "/" + database, user, password);		
		}
		return conn;
	}

	/**
	 * Lists objects of JDBC type "TABLE" whose schema matches database. Names are qualified as
	 * "schema.table" when the driver reports a schema and are bare otherwise; the result set is
	 * closed here, and the connection stays with the caller.
	 */
	private List<String> getUserTableList(Connection conn, String database) throws Exception{
		List<String> tableList = new ArrayList<>();
		String[] types = {"TABLE"};
		ResultSet res = null;
		try{
			res = conn.getMetaData().getTables(null, database, null, types);
			while(res.next()){
				String tableSchem = res.getString("TABLE_SCHEM");
				if(tableSchem == null){
					tableList.add(res.getString("TABLE_NAME"));
				}else{
					tableList.add(res.getString("TABLE_SCHEM") + "." +res.getString("TABLE_NAME"));					
				}
			}
			res.close();
		} catch(Exception e){
			if(res != null){
				try {
					res.close();
				}catch(SQLException se){
					se.printStackTrace();
				}
			}
			throw e;
		}
		return tableList;
	}

	/**
	 * Runs a SELECT or EXPLAIN and returns {query, columns, rows}, where query is the SQL actually
	 * executed after any paging rewrite. Paging applies only when the "limit" param is above 0,
	 * and only for the "mariadb" and "hive" types; other types run the query unchanged.
	 */
	private JsonObject getJdbcData(Connection conn, JsonObject params) throws Exception{
		String type = params.getString("type","");
		String database = params.getString("database", "");
		StringBuilder query = new StringBuilder(params.getString("query", ""));
		int limit = Integer.valueOf(params.getString("limit", "0"));
		int pageNumber = Integer.valueOf(params.getString("pageNumber", "0"));
		
		JsonObject resultObj = new JsonObject();
		Statement stmt = null;
		ResultSet res = null;
		try{
			stmt = conn.createStatement();
			if(!type.equals("phoenix") && !database.isEmpty()){
				stmt.execute("use " + database);
			}

			if(limit > 0){
				Pattern pattern = Pattern.compile("\\bselect\\b", Pattern.CASE_INSENSITIVE);
			    Matcher matcher = pattern.matcher(query);
			    // Starting at -1 makes subqueries the number of "select" words beyond the first.
			    // For "select * from (select a from t limit 5) x" this is 1, so only the tail
			    // after the last ")", here ") x", is checked for a LIMIT.
			    int subqueries = -1;
			    while(matcher.find()){
				    subqueries++;
			    }
			    
			    String lastPartSql ="";
			    
			    if(subqueries > 0){
			    	String tmpSql = query.toString();
			    	// Math.max turns a missing ")" (index -1) into 0, so the whole query is
			    	// checked instead.
			    	lastPartSql= tmpSql.substring(Math.max(tmpSql.lastIndexOf(")"), 0));
			    }else{
			    	lastPartSql = query.toString();
			    }
			    
			    pattern = Pattern.compile("\\blimit\\b", Pattern.CASE_INSENSITIVE);
			    matcher = pattern.matcher(lastPartSql);
			    int limitCount = 0;
			    while(matcher.find()){
			    	limitCount++;
			    }
			    
			    // The outer query must not carry its own LIMIT when paging is requested: "select *
			    // from t limit 5" with limit=10 fails with SQLException.
			    if(limitCount > 0){
			    	logger.error("Root 쿼리에 limit 있으면 안됨!!");
			    	throw new SQLException("Root 쿼리에 LIMIT 절이 있는 경우 파라미터 limit 을 사용할 수 없습니다.");
			    }
				if(type.equals("mariadb")){					
					// MariaDB takes "LIMIT offset , count": pageNumber 3 with limit 10 appends "
					// LIMIT 20 , 10", while pageNumber 0 or 1 appends " LIMIT 10".
					if(pageNumber > 1){
						// MariaDB: LIMIT offset , count
						query.append(" LIMIT ").append((pageNumber - 1) * limit).append(" , ").append(limit).toString();
					}else{
						query.append(" LIMIT ").append(limit).toString();
					}
				}else if(type.equals("hive")){
					// Each insert(0, ...) prepends, so the three fragments end up in reverse order
					// of the calls. pageNumber 2 with limit 10 gives "SELECT * FROM ( SELECT T.*,
					// ROW_NUMBER() OVER() AS ROWNO  FROM ( q ) T  ) P  WHERE P.ROWNO BETWEEN 11
					// AND 20".
					if(pageNumber > 0){
						query.insert(0, " FROM ( ").insert(0, "SELECT T.*, ROW_NUMBER() OVER() AS ROWNO ").insert(0, "SELECT * FROM ( ").append(" ) T ").append(" ) P ")
						.append(" WHERE P.ROWNO BETWEEN ").append((pageNumber - 1) * limit + 1).append(" AND ").append(pageNumber * limit).toString();
					}else{
						query.append(" LIMIT ").append(limit).toString();
					}
				}
			}
			
			logger.debug(query.toString());
			
			resultObj.put("query", query.toString());
			
			res = stmt.executeQuery(query.toString());

			ResultSetMetaData rsmd = res.getMetaData();

			List<String> columns = new ArrayList<>(rsmd.getColumnCount());  
			
			for(int i = 1; i<=rsmd.getColumnCount(); i++ ){
			   // Keys are lowercased column names, so two columns whose names differ only in case,
			   // or repeat, share one key in each row map, and the later column's value wins.
			   columns.add(rsmd.getColumnName(i).toLowerCase()); // add column names to the List
			}
			
			List<Map<String,Object>> data = new ArrayList<>();
			while(res.next()){
				// LinkedHashMap keeps the columns in result-set order, and every value is read
				// with getString, so numbers and dates arrive as strings or null.
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for(int i = 0; i < columns.size(); i++){
					row.put(columns.get(i), res.getString(i+1));
				}
				data.add(row);
			}
			resultObj.put("columns", columns);
			resultObj.put("rows", data);
			
			res.close();
			stmt.close();
			return resultObj;
		}catch(Exception e){
			if(res != null){
				try {
					res.close();
				}catch(SQLException se){
					se.printStackTrace();
				}
			}
			if(stmt != null){
				try {
					stmt.close();
				}catch(SQLException se){
					se.printStackTrace();
				}
			}
			throw e;
		}
	}
}
