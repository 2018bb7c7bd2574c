package com.sk.bds.core.module.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The JDBC routes against the machine's MariaDB, on a database that the test makes and drops. */
public class JdbcRoutesTest {

	/**
	 * The nanoTime suffix keeps the database name from colliding with one left by an earlier run.
	 */
	private static final String DB = "common_test_" + System.nanoTime();

	@BeforeClass
	public static void setUp() throws Exception {
		// The node starts first; CommonNode.start returns at once if another test class already
		// started it.
		CommonNode.start();
		try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
				Statement stmt = conn.createStatement()) {
			stmt.execute("create database " + DB);
			stmt.execute("create table " + DB + ".items (id int primary key, name varchar(20))");
			stmt.execute("insert into " + DB + ".items values (1,'a'),(2,'b'),(3,'c'),(4,'d'),(5,'e')");
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
				Statement stmt = conn.createStatement()) {
			stmt.execute("drop database " + DB);
		}
	}

	/**
	 * Builds the execute route for the given type, always as root on the test database; only the
	 * SQL is URL-encoded, so type must already be URL-safe.
	 */
	private static String query(String type, String sql) {
		return "/jdbc/query/execute?type=" + type + "&user=root&database=" + DB + "&query=" + URLEncoder.encode(sql, StandardCharsets.UTF_8);
	}

	/**
	 * Rows carry id as a string, so ids are compared as strings and in order, and the row count
	 * must match exactly.
	 */
	private static void assertIds(JsonArray rows, String... ids) {
		assertEquals(ids.length, rows.size());
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], rows.getJsonObject(i).getString("id"));
		}
	}

	@Test
	public void databaseListHoldsTheTestDatabase() throws Exception {
		JsonObject answer = CommonNode.get("/jdbc/databases?type=mariadb&user=root");
		assertEquals(200, (int) answer.getInteger("statusCode"));
		assertTrue(answer.getJsonObject("data").getJsonArray("databases").contains(DB));
	}

	@Test
	public void tableListIsExactlyTheDatabasesTables() throws Exception {
		JsonObject data = CommonNode.get("/jdbc/databases/" + DB + "/tables?type=mariadb&user=root").getJsonObject("data");
		// The list must be exactly [items], so any other table in the database fails the test.
		assertEquals(new JsonArray().add("items"), data.getJsonArray("table"));
	}

	@Test
	public void tableColumnsHaveNamesAndTypes() throws Exception {
		JsonObject data = CommonNode.get("/jdbc/databases/" + DB + "/tables/items?type=mariadb&user=root").getJsonObject("data");
		assertEquals(new JsonArray()
				.add(new JsonObject().put("name", "id").put("type", "INT"))
				.add(new JsonObject().put("name", "name").put("type", "VARCHAR")), data.getJsonArray("columns"));
	}

	@Test
	public void executePagesASelect() throws Exception {
		JsonObject data = CommonNode.get(query("mariadb", "select * from items order by id") + "&limit=2&pageNumber=2").getJsonObject("data");
		// MariaDB reads LIMIT 2 , 2 as skip two rows then take two, so page 2 of size 2 over ids 1
		// to 5 yields ids 3 and 4.
		assertEquals("select * from items order by id LIMIT 2 , 2", data.getString("query"));
		assertEquals(new JsonArray().add("id").add("name"), data.getJsonArray("columns"));
		assertIds(data.getJsonArray("rows"), "3", "4");
	}

	@Test
	public void insertThenSelectSeesTheRow() throws Exception {
		assertEquals(200, (int) CommonNode.get(query("mariadb", "insert into items values (6,'f')")).getInteger("statusCode"));
		JsonArray rows = CommonNode.get(query("mariadb", "select * from items where id = 6")).getJsonObject("data").getJsonArray("rows");
		// Values come back as strings, so id 6 is compared as "6".
		assertEquals(new JsonObject().put("id", "6").put("name", "f"), rows.getJsonObject(0));
	}

	@Test
	public void descListsTheColumns() throws Exception {
		// A desc statement's rows come under data.DESC rather than rows, with lowercase keys such
		// as field and type.
		JsonArray desc = CommonNode.get(query("mariadb", "desc items")).getJsonObject("data").getJsonArray("DESC");
		assertEquals(2, desc.size());
		assertEquals("id", desc.getJsonObject(0).getString("field"));
		assertEquals("varchar(20)", desc.getJsonObject(1).getString("type"));
	}

	@Test
	public void validateAcceptsAGoodQuery() throws Exception {
		// The validate route takes the same parameters as execute, so its path is built by
		// swapping the last segment.
		JsonObject answer = CommonNode.get(query("mariadb", "select * from items").replace("/execute", "/validate"));
		assertEquals("Query is OK", answer.getJsonObject("data").getString("message"));
	}

	@Test
	public void hivePagesWithRowNumber() throws Exception {
		JsonObject data = CommonNode.get(query("hive", "select * from items order by id") + "&limit=2&pageNumber=2").getJsonObject("data");
		// For type hive the paging is written with ROW_NUMBER() OVER() instead of LIMIT, yet the
		// same page 2 of size 2 still yields ids 3 and 4.
		assertTrue(data.getString("query").contains("ROW_NUMBER() OVER()"));
		assertIds(data.getJsonArray("rows"), "3", "4");
	}

	@Test
	public void errorsCarryTheirSubCodes() throws Exception {
		// A query that carries its own LIMIT while the limit parameter is also given is rejected
		// with 500 rather than combined.
		HttpResponse<String> ownLimit = CommonNode.call("GET", query("mariadb", "select * from items limit 3") + "&limit=2", null);
		assertEquals(500, ownLimit.statusCode());
		assertEquals("09032", new JsonObject(ownLimit.body()).getString("subErrorCode"));

		// Validating a query on a table that does not exist also answers 500, with its own
		// sub-error code.
		HttpResponse<String> missing = CommonNode.call("GET", query("mariadb", "select * from missing_table").replace("/execute", "/validate"), null);
		assertEquals(500, missing.statusCode());
		assertEquals("09034", new JsonObject(missing.body()).getString("subErrorCode"));
	}

	@Test
	public void showDatabasesRunsWithoutADatabase() throws Exception {
		// No database parameter is sent, and the result lists each database as an object keyed
		// database.
		JsonArray desc = CommonNode.get("/jdbc/query/execute?type=mariadb&user=root&query=show%20databases").getJsonObject("data").getJsonArray("DESC");
		assertTrue(desc.encode().contains("{\"database\":\"" + DB + "\"}"));
	}

	@Test(timeout = 45000)
	public void aQueryPastTheEventBusTimeoutAnswers500() throws Exception {
		// sleep(31) runs one second past Vert.x's default 30-second event-bus reply timeout; the
		// route must still answer 500, and the 45-second JUnit timeout fails the test if it hangs.
		assertEquals(500, CommonNode.call("GET", query("mariadb", "select sleep(31)"), null).statusCode());
	}
}
