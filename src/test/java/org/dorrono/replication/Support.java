/*
 * Builds the fixtures that the replication integration tests share: PostgreSQL databases loaded
 * from a schema script, working folders with message subfolders, edited copies of a properties
 * file, child JVMs running a given main class, and an in-memory ActiveMQ broker. start sends a
 * child's combined stdout and stderr to dir/<SimpleName>.log, and run and waitFor read results
 * back from that file. Relative paths resolve against ROOT, so the schema script and shipped
 * settings are found only when the JVM starts in the project directory.
 */
package org.dorrono.replication;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQDestination;

/**
 * Test helpers: databases made from the ERP stand-in script, a folder a program, the shipped
 * settings with some values changed, programs run in their own JVM, and an embedded broker.
 */
public class Support {

	public static final String USER = "adempiere";
	public static final String PASSWORD = "adempiere";
	public static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	/**
	 * The JVM's starting directory, used to locate stubs/erp_schema.sql, the shipped settings
	 * files and target/it.
	 */
	static final File ROOT = new File(System.getProperty("user.dir"));

	public static Connection connect(String db) throws SQLException {
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + db, USER, PASSWORD);
	}

	/** A fresh database made from stubs/erp_schema.sql. */
	public static Connection newDatabase(String db) throws Exception {
		// Connects to the postgres maintenance database, because PostgreSQL cannot drop the
		// database a session is connected to.
		try (Connection conn = connect("postgres"); Statement st = conn.createStatement()) {
			// FORCE ends sessions still connected to db, such as a child process left from an
			// earlier run, so the drop does not fail.
			st.executeUpdate("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
			st.executeUpdate("CREATE DATABASE " + db);
		}
		Connection conn = connect(db);
		try (Statement st = conn.createStatement()) {
			// The whole script goes through a single execute call, which relies on the PostgreSQL
			// driver accepting several semicolon-separated statements in one string.
			st.execute(new String(Files.readAllBytes(new File(ROOT, "stubs/erp_schema.sql").toPath()), "UTF-8"));
		}
		// The caller owns this connection and must close it.
		return conn;
	}

	/** An empty folder under target/it. */
	public static File newFolder(String name) throws IOException {
		File dir = new File(ROOT, "target/it/" + name);
		// Clears leftovers from an earlier run. The mkdirs calls also recreate dir and messages,
		// so the result holds only these three empty subfolders.
		delete(dir);
		new File(dir, "messages/replXMLs").mkdirs();
		new File(dir, "messages/jmsBackups").mkdirs();
		new File(dir, "messages/backupSrvDir").mkdirs();
		return dir;
	}

	public static void delete(File file) {
		// listFiles gives null for a plain or missing file, which ends the recursion. The result
		// of delete is ignored, so a file that cannot be removed stays without any error.
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		file.delete();
	}

	/** Writes the shipped settings file into dir, with the given key=value pairs changed. */
	public static void settings(File dir, String file, String... changes) throws IOException {
		Properties properties = new Properties();
		File target = new File(dir, file);
		// Reads the copy already in dir when there is one, so changes accumulate: "a=1" and then
		// "b=2" leave both keys set.
		try (FileInputStream in = new FileInputStream(target.exists() ? target : new File(ROOT, file))) {
			properties.load(in);
		}
		for (String change : changes)
			properties.setProperty(change.substring(0, change.indexOf('=')), change.substring(change.indexOf('=') + 1));
		try (FileOutputStream out = new FileOutputStream(target)) {
			// store rewrites the file with a date comment line, dropping the shipped comments and
			// key order.
			properties.store(out, null);
		}
	}

	/** Starts main in its own JVM in dir, its output in dir/<class>.log, all of stdin written at once. */
	public static Process start(File dir, Class<?> main, String stdin, String... args) throws IOException {
		List<String> command = new ArrayList<String>();
		// Uses the test's own JRE and classpath, so the child loads the same classes and stubs.
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(main.getName());
		for (String arg : args)
			command.add(arg);
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(log(dir, main)).start();
		// Writing before the child reads can block once stdin exceeds the pipe buffer. Closing the
		// stream gives the child end-of-file.
		process.getOutputStream().write(stdin.getBytes("UTF-8"));
		process.getOutputStream().close();
		return process;
	}

	public static File log(File dir, Class<?> main) {
		return new File(dir, main.getSimpleName() + ".log");
	}

	/** Runs main to its end and returns its output. */
	public static String run(File dir, Class<?> main, String stdin, String... args) throws Exception {
		Process process = start(dir, main, stdin, args);
		// The exit code is not checked. On a timeout, fail throws an AssertionError carrying
		// whatever the log held.
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			fail(main.getSimpleName() + " did not end: " + read(log(dir, main)));
		}
		return read(log(dir, main));
	}

	public static String read(File file) throws IOException {
		// A missing log reads as "", which waitFor treats as not yet written.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}

	/** Waits until the file holds text, failing after a minute. */
	public static String waitFor(File file, String text) throws Exception {
		// 600 polls with 100 ms sleeps wait for roughly 60 seconds.
		for (int i = 0; i < 600; i++) {
			String content = read(file);
			if (content.contains(text))
				return content;
			Thread.sleep(100);
		}
		fail("no \"" + text + "\" in " + file + ": " + read(file));
		// This line is never reached, because fail throws. The compiler still requires a return.
		return null;
	}

	public static void stop(Process process) throws InterruptedException {
		if (process != null) {
			// Only asks the process to end. After 10 seconds it returns whether or not the child
			// has exited.
			process.destroy();
			process.waitFor(10, TimeUnit.SECONDS);
		}
	}

	public static String query(Connection conn, String sql) throws SQLException {
		StringBuilder sb = new StringBuilder();
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					sb.append(i > 1 ? "," : "").append(rs.getString(i));
				sb.append(";");
			}
		}
		return sb.toString();
	}

	public static void execute(Connection conn, String... sqls) throws SQLException {
		try (Statement st = conn.createStatement()) {
			for (String sql : sqls)
				st.execute(sql);
		}
	}

	/** An embedded broker on localhost, on the given port (0: a free one), with the given destinations. */
	public static BrokerService startBroker(int port, ActiveMQDestination... destinations) throws Exception {
		BrokerService broker = new BrokerService();
		// Messages live only in memory and are lost when the broker stops.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setDestinations(destinations);
		broker.addConnector("tcp://localhost:" + port);
		broker.start();
		broker.waitUntilStarted();
		return broker;
	}

	public static int port(BrokerService broker) throws Exception {
		// Reads the port actually bound, which matters when startBroker was given 0.
		return broker.getTransportConnectors().get(0).getPublishableConnectURI().getPort();
	}

	/** All files under dir, as relative paths, sorted. */
	public static List<String> files(File dir) {
		List<String> names = new ArrayList<String>();
		File[] files = dir.listFiles();
		if (files != null) {
			// File sorts by pathname, so siblings come out in name order.
			java.util.Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory()) {
					// Prefixes each nested name with its folder, so a/b.xml and c.txt give
					// "a/b.xml" and "c.txt". An empty folder adds nothing.
					for (String name : files(file))
						names.add(file.getName() + "/" + name);
				} else
					names.add(file.getName());
			}
		}
		return names;
	}
}
