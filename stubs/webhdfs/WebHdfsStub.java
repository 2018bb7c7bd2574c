/*
 * WebHDFS stand-in: no Hadoop cluster runs on this machine, so this starts a real HDFS in one JVM
 * (Hadoop's MiniDFSCluster, one NameNode and one DataNode) with WebHDFS on 127.0.0.1:50070, where
 * dataaccess.properties' webhdfs.restapi.httpurl points. It lives among the test sources, so Hadoop
 * never enters the module's runtime classpath. `mvn test-compile exec:java@webhdfs` runs main.
 */
package webhdfs;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;

public class WebHdfsStub {

	public static final int HTTP_PORT = 50070;

	/** Starts the NameNode and DataNode on a fresh directory and returns once both serve. */
	public static MiniDFSCluster start() throws Exception {
		Configuration conf = new Configuration();
		conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "webhdfs-stub").toString());
		conf.setBoolean("dfs.permissions.enabled", false);
		MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf)
				.numDataNodes(1)
				.nameNodeHttpPort(HTTP_PORT)
				.build();
		cluster.waitActive();
		return cluster;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("WebHDFS stand-in on http://127.0.0.1:" + HTTP_PORT + "/webhdfs/v1/");
	}
}
