/*
 * Checks the /hdfs/web routes against the one-JVM HDFS from WebHdfsStub, which must be up before
 * the shared node starts. setUp makes a per-run directory that every test writes under; create and
 * open wrap the PUT op=create and GET op=open calls. tearDown shuts HDFS down while the node keeps
 * running. Other tests count this JVM's TCP connections to the WebHDFS port, or put client entries
 * into the cluster's Hazelcast map.
 */
package com.sk.bds.core.module.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hazelcast.core.Hazelcast;

import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import webhdfs.WebHdfsStub;

/** The WebHDFS routes against the HDFS stand-in of stubs/, which the properties name. */
public class WebHdfsRoutesTest {

	/**
	 * The nanoTime suffix gives each run its own directory.
	 */
	private static final String DIR = "tmp/common-test-" + System.nanoTime();

	private static MiniDFSCluster hdfs;

	@BeforeClass
	public static void setUp() throws Exception {
		hdfs = WebHdfsStub.start();
		CommonNode.start();
		// mkdirs must succeed before any test creates a file under DIR.
		assertEquals(200, CommonNode.call("PUT", "/hdfs/web?op=mkdirs&path=" + DIR, null).statusCode());
	}

	@AfterClass
	public static void tearDown() {
		hdfs.shutdown();
	}

	private static void create(String file, String body) throws Exception {
		// Creation answers 201, and the request body becomes the file's content.
		assertEquals(201, CommonNode.call("PUT", "/hdfs/web?op=create&path=" + DIR + "/" + file, body).statusCode());
	}

	private static String open(String file) throws Exception {
		// The file's content comes back as text under Message.
		return CommonNode.get("/hdfs/web?op=open&path=" + DIR + "/" + file).getString("Message");
	}

	/** This JVM's open connections to the stand-in's WebHDFS port, once the garbage collector has closed the unreachable ones. */
	private static long connectionsToWebHdfs() throws Exception {
		// The GC followed by a 500 ms sleep gives collected connections time to close before they
		// are counted.
		System.gc();
		Thread.sleep(500);
		// /proc/net/tcp writes ports as four upper-case hex digits after a colon, so port 50070 is
		// matched as :C396.
		String port = String.format(":%04X", WebHdfsStub.HTTP_PORT);
		long open = 0;
		for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
			// Each line's third field is the remote address:port and its fourth is the state,
			// where 01 means ESTABLISHED; the header line never matches.
			open += Files.readAllLines(Paths.get(table)).stream().map(line -> line.trim().split("\\s+"))
					.filter(fields -> fields[2].endsWith(port) && fields[3].equals("01")).count();
		}
		return open;
	}

	@Test
	public void putCreatesAFileThatGetOpensAndLists() throws Exception {
		create("created.txt", "hello ");
		assertEquals("hello ", open("created.txt"));
		JsonObject listing = CommonNode.get("/hdfs/web?op=liststatus&path=" + DIR);
		// Only an entry with pathSuffix created.txt is checked, since other tests add files to the
		// same directory.
		assertTrue(listing.getJsonObject("FileStatuses").encode().contains("\"pathSuffix\":\"created.txt\""));
	}

	@Test
	public void postAppendsToTheFile() throws Exception {
		create("appended.txt", "hello ");
		// An append answers 200, and the new bytes follow the old ones.
		assertEquals(200, CommonNode.call("POST", "/hdfs/web?op=append&path=" + DIR + "/appended.txt", "world").statusCode());
		assertEquals("hello world", open("appended.txt"));
	}

	@Test
	public void filesOpenedAtTheSameTimeEachAnswerTheirOwn() throws Exception {
		List<Callable<String>> opens = new ArrayList<>();
		for (int i = 1; i <= 12; i++) {
			String file = "f" + i + ".txt";
			create(file, "content-" + i);
			opens.add(() -> open(file));
		}
		// One thread per file keeps all twelve opens in flight at once, so a mixed-up answer shows
		// as the wrong content.
		ExecutorService pool = Executors.newFixedThreadPool(opens.size());
		List<Future<String>> opened = pool.invokeAll(opens);
		pool.shutdown();
		for (int i = 1; i <= 12; i++) {
			// invokeAll returns futures in task order, so future i-1 belongs to file f{i}.
			assertEquals("content-" + i, opened.get(i - 1).get());
		}
	}

	@Test
	public void eachRequestGivesItsConnectionBack() throws Exception {
		create("connections.txt", "x");
		long before = connectionsToWebHdfs();
		for (int i = 0; i < 10; i++) {
			open("connections.txt");
		}
		long after = connectionsToWebHdfs();
		// Polls up to ten more times, each with its own GC and wait; ten unreleased connections
		// would keep the count at before + 10 or more.
		for (int wait = 0; after >= before + 10 && wait < 10; wait++) {
			after = connectionsToWebHdfs();
		}
		assertTrue(after < before + 10);
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		create("deleted.txt", "gone");
		assertEquals(new JsonObject().put("boolean", true),
				new JsonObject(CommonNode.call("DELETE", "/hdfs/web?op=delete&path=" + DIR + "/deleted.txt", null).body()));
		assertEquals(500, CommonNode.call("GET", "/hdfs/web?op=getfilestatus&path=" + DIR + "/deleted.txt", null).statusCode());
	}

	@Test
	public void errorsAnswerAsJson() throws Exception {
		HttpResponse<String> unknown = CommonNode.call("GET", "/hdfs/web?op=nope", null);
		assertEquals(404, unknown.statusCode());
		// An unknown op answers 404 with this message, and a request with no op gives the exact
		// same body.
		assertEquals("Operation name(\"op\" parameter) does not exist", new JsonObject(unknown.body()).getString("message"));

		HttpResponse<String> noOp = CommonNode.call("GET", "/hdfs/web", null);
		assertEquals(404, noOp.statusCode());
		assertEquals(unknown.body(), noOp.body());

		HttpResponse<String> missing = CommonNode.call("GET", "/hdfs/web?op=liststatus&path=" + DIR + "/missing", null);
		assertEquals(500, missing.statusCode());
		// A path that does not exist answers 500, with the HDFS RemoteException text in
		// exceptionMessage.
		assertTrue(new JsonObject(missing.body()).getString("exceptionMessage").contains("RemoteException"));
	}

	@Test
	public void clientIdIsServedFromItsCacheEntry() throws Exception {
		create("cached.txt", "cached");
		// the platform fills dpCoreCache with each client's settings
		Map<String, String> cache = Hazelcast.getAllHazelcastInstances().iterator().next().getMap("dpCoreCache");
		cache.put("stand-in", new JsonObject().put("nnIP", "127.0.0.1").put("nnWebPort", "" + WebHdfsStub.HTTP_PORT).encode());
		// Port 1 has no WebHDFS behind it, so requests for this client must fail.
		cache.put("no-namenode", new JsonObject().put("nnIP", "127.0.0.1").put("nnWebPort", "1").encode());

		// The SKCC-Client-ID header picks the cache entry whose nnIP and nnWebPort the route uses
		// in place of the properties.
		HttpResponse<String> served = CommonNode.call("GET", "/hdfs/web?op=open&path=" + DIR + "/cached.txt", null, "SKCC-Client-ID", "stand-in");
		assertEquals("cached", new JsonObject(served.body()).getString("Message"));
		HttpResponse<String> refused = CommonNode.call("GET", "/hdfs/web?op=open&path=" + DIR + "/cached.txt", null, "SKCC-Client-ID", "no-namenode");
		assertEquals(500, refused.statusCode());
	}
}
