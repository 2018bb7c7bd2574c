/*
 * Unit tests for ConverterUtil and for the error bodies built by response.HttpResponse, run
 * without a node. The MultiMap test shows that the converted JsonObject is a live view: puts,
 * removes and putAll on its map change the MultiMap. A repeated key reads as its first value but
 * encodes as an array.
 */
package com.sk.bds.core.module.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sk.bds.core.module.common.response.HttpResponse;

import io.vertx.core.MultiMap;
import io.vertx.core.json.JsonObject;

import java.util.Collections;

import org.junit.Test;

public class ConverterUtilTest {

	private static void assertEncodes(String expected, JsonObject json) {
		// Comparing decoded JSON ignores key order and spacing but still checks what encode
		// writes.
		assertEquals(new JsonObject(expected), new JsonObject(json.encode()));
	}

	@Test
	public void multiMapViewReadsAndWritesThrough() {
		MultiMap multiMap = MultiMap.caseInsensitiveMultiMap().add("a", "1").add("a", "2").add("b", "3");
		JsonObject json = ConverterUtil.convertMultiMapToJsonObject(multiMap);
		assertEquals("1", json.getString("a"));
		assertEncodes("{\"a\":[\"1\",\"2\"],\"b\":\"3\"}", json);

		json.put("c", "4");
		assertEquals("4", multiMap.get("c"));
		assertTrue(json.getMap().containsValue("4"));
		assertEncodes("{\"a\":[\"1\",\"2\"],\"b\":\"3\",\"c\":\"4\"}", json);

		assertEquals("3", json.remove("b"));
		assertFalse(multiMap.contains("b"));
		assertEncodes("{\"a\":[\"1\",\"2\"],\"c\":\"4\"}", json);

		json.getMap().putAll(Collections.singletonMap("d", "5"));
		assertEquals("5", multiMap.get("d"));
		assertEncodes("{\"a\":[\"1\",\"2\"],\"c\":\"4\",\"d\":\"5\"}", json);
	}

	@Test
	public void singleValuesAndErrorBodies() throws Exception {
		// Any value is stored under result in its string form, so 42 becomes "42".
		assertEquals(new JsonObject().put("result", "42"), ConverterUtil.convertValueToJsonObject(42));
		assertEquals(new JsonObject().put("result", "a\"b"), ConverterUtil.convertValueToJsonObject("a\"b"));

		assertEquals("{\"message\":\"bad\"}", HttpResponse.createError("bad"));
		// Status 0 with an empty sub-code gives the same body as the message-only form.
		assertEquals("{\"message\":\"bad\"}", HttpResponse.createError(0, "", "bad"));
		// A null exception shows as an empty exceptionMessage.
		assertEquals(new JsonObject().put("statusCode", 500).put("subErrorCode", "09001").put("message", "bad").put("exceptionMessage", ""),
				new JsonObject(HttpResponse.createError(500, "09001", "bad", null)));
		// Without a status code the body has no statusCode, and here a null exception adds no
		// exceptionMessage.
		assertEquals(new JsonObject().put("subErrorCode", "09001").put("message", "bad"),
				new JsonObject(HttpResponse.createError("09001", "bad", null)));
	}
}
