package com.sk.bds.core.module.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonObject;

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
		String key = "common-test:" + System.nanoTime();
		assertEquals(200, CommonNode.call("PUT", "/redis/?key=" + key + "&value=stored", null).statusCode());
		assertEquals("stored", CommonNode.get("/redis/" + key).getString("data"));
	}

	@Test
	public void getOfAKeyNeverSetIsNull() throws Exception {
		JsonObject answer = CommonNode.get("/redis/common-test:never-set-" + System.nanoTime());
		assertEquals(200, (int) answer.getInteger("statusCode"));
		assertTrue(answer.containsKey("data"));
		assertEquals(null, answer.getValue("data"));
	}
}
