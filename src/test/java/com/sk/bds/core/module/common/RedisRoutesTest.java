package com.sk.bds.core.module.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Redis routes against the machine's Redis. */
public class RedisRoutesTest {

	@BeforeClass
	public static void setUp() throws Exception {
		CommonNode.start();
	}

	@Test
	public void putThenGetReturnsTheValue() throws Exception {
		// The nanoTime suffix keeps runs from reading each other's values.
		String key = "common-test:" + System.nanoTime();
		assertEquals(200, CommonNode.call("PUT", "/redis/?key=" + key + "&value=stored", null).statusCode());
		assertEquals("stored", CommonNode.get("/redis/" + key).getString("data"));
	}

	@Test
	public void getOfAKeyNeverSetIsNull() throws Exception {
		JsonObject answer = CommonNode.get("/redis/common-test:never-set-" + System.nanoTime());
		assertEquals(200, (int) answer.getInteger("statusCode"));
		assertTrue(answer.containsKey("data"));
		// The key must be present with a JSON null, not left out.
		assertEquals(null, answer.getValue("data"));
	}

	/** Sends one command to the machine's Redis and returns the first line of its answer that starts with the prefix. */
	private static String redis(String command, String prefix) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 6379)) {
			socket.getOutputStream().write((command + "\r\n").getBytes(StandardCharsets.UTF_8));
			BufferedReader answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String line = answer.readLine();
			// INFO answers with many lines, so lines are skipped until the one with the prefix;
			// RPUSH's integer reply starts with ':'.
			while (!line.startsWith(prefix)) {
				line = answer.readLine();
			}
			return line;
		}
	}

	private static int connectedClients() throws Exception {
		return Integer.parseInt(redis("INFO clients", "connected_clients:").substring("connected_clients:".length()));
	}

	@Test(timeout = 20000)
	public void aFailingGetAnswers500() throws Exception {
		String key = "common-test:list-" + System.nanoTime();
		// The key now holds a list, so a string GET on it draws Redis's wrong-type error, and the
		// route must answer 500.
		redis("RPUSH " + key + " a", ":");
		HttpResponse<String> answer = CommonNode.call("GET", "/redis/" + key, null);
		assertEquals(500, answer.statusCode());
		assertEquals("09035", new JsonObject(answer.body()).getString("subErrorCode"));
	}

	@Test
	public void eachCallGivesItsConnectionBack() throws Exception {
		int before = connectedClients();
		for (int i = 0; i < 10; i++) {
			CommonNode.call("PUT", "/redis/?key=common-test:connections&value=" + i, null);
			CommonNode.get("/redis/common-test:connections");
		}
		int after = connectedClients();
		// Connections may close only after the answers arrive, so the count is polled every 100 ms
		// for up to five seconds; ten kept connections would hold it at before + 10 or more.
		for (int wait = 0; after >= before + 10 && wait < 50; wait++) {
			Thread.sleep(100);
			after = connectedClients();
		}
		assertTrue(after < before + 10);
	}
}
