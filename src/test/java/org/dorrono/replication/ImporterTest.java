/*
 * Runs a store importer and a central importer as separate processes, each on its own fresh
 * database, both connected to one broker that this class starts. The tests publish hand-built XML
 * messages on the importers' topics and then check rows, files, logs and the store's error queue.
 * setUp must finish before any test runs: it creates ad_image, runs both setups for each server
 * folder, starts the importers and waits until each logs its consumer, so nothing is published
 * before they listen. All tests share the session, connections and importers, so each test keeps
 * to its own transaction names and ids.
 */
package org.dorrono.replication;

import static org.dorrono.replication.Support.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;

import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.dorrono.replication.exp.ReplicationExportSetup;
import org.dorrono.replication.imp.ReplicationImportSetup;
import org.dorrono.replication.imp.StandAloneImport;
import org.dorrono.replication.imp.TestVirtualTopic;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A store server's importer and a central server's importer, each set up by ReplicationImportSetup
 * and run as users run it, fed by messages published on their topics.
 */
public class ImporterTest {

	/**
	 * Sender identities: the store ignores messages whose uniqueIdentifier is STORE as its own.
	 * The error queue name and the producedby and failedin columns use the same strings.
	 */
	static final String CENTRAL = "central_it_central";
	static final String STORE = "store1_it_store";
	static BrokerService broker;
	static javax.jms.Connection jms;
	static Session session;
	static Connection store;
	static Connection central;
	static File storeDir;
	static File centralDir;
	/**
	 * Child processes started in setUp and stopped in tearDown.
	 */
	static Process storeImporter;
	static Process centralImporter;

	@BeforeClass
	public static void setUp() throws Exception {
		// port(broker) reads the port the broker actually listens on. The JMS client and both
		// servers' settings files use it, so no fixed port is needed.
		broker = startBroker(0);
		jms = new ActiveMQConnectionFactory("tcp://localhost:" + port(broker)).createConnection();
		jms.start();
		// A non-transacted, auto-acknowledging session that every helper and test uses for
		// producers and consumers.
		session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
		store = newDatabase("it_store");
		central = newDatabase("it_central");
		// Both databases need ad_image for the blob and recovery tests. binarydata is bytea so
		// that stored bytes can be compared exactly.
		for (Connection conn : new Connection[] { store, central })
			execute(conn, "CREATE TABLE ad_image (ad_image_id numeric(10) PRIMARY KEY, ad_client_id numeric(10), name varchar(60), binarydata bytea)");
		// The store is not central and subscribes as store1; the central server subscribes as
		// central. Both share the same id range.
		storeDir = server("importer-store", "it_store", "store1", "false");
		centralDir = server("importer-central", "it_central", "central", "true");
		storeImporter = start(storeDir, StandAloneImport.class, "");
		centralImporter = start(centralDir, StandAloneImport.class, "");
		// Blocks until each importer has logged its consumer, so that the first test's topic
		// messages reach a listener.
		waitFor(log(storeDir, StandAloneImport.class), "consumer =");
		waitFor(log(centralDir, StandAloneImport.class), "consumer =");
	}

	/** A folder with both settings files for the server, and both setups run on its database. */
	static File server(String name, String db, String subscription, String isCentral) throws Exception {
		// The same changes go into both settings files, so the export and import setups agree on
		// database, role, subscription, broker port and id range.
		File dir = newFolder(name);
		String[] changes = { "dbName=" + db, "subscriptionName=" + subscription, "isCentralServer=" + isCentral,
				"jmsPort=" + port(broker), "currentNextMin=2000000", "currentNextMax=2999999" };
		settings(dir, "ReplicationExportSetup.properties", changes);
		settings(dir, "ReplicationImportSetup.properties", changes);
		// The export setup runs before the import setup, and only the import setup's completion
		// line is asserted.
		run(dir, ReplicationExportSetup.class, "");
		assertTrue(run(dir, ReplicationImportSetup.class, "").contains("Import set up complete!!!"));
		return dir;
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// The importers are stopped before the broker they are connected to.
		stop(storeImporter);
		stop(centralImporter);
		jms.close();
		store.close();
		central.close();
		broker.stop();
	}

	/**
	 * Builds one record element with ClientID 1000000 and ReplicationType M. The varargs are
	 * name/value pairs, so an odd count throws. For example,
	 * doc("c_order",3,"t1",5,CENTRAL,"c_order_id","1000202") gives <c_order … ReplicationEvent="3"
	 * … dataVersionNo="5" …><c_order_id>1000202</c_order_id></c_order>. Values are not escaped, so
	 * "two\nlines" passes through raw.
	 */
	static String doc(String table, int event, String trx, int version, String sender, String... columns) {
		StringBuilder sb = new StringBuilder("<" + table + " ClientID=\"1000000\" ReplicationEvent=\"" + event
				+ "\" ReplicationType=\"M\" TransactionName=\"" + trx + "\" dataVersionNo=\"" + version
				+ "\" uniqueIdentifier=\"" + sender + "\">");
		for (int i = 0; i < columns.length; i += 2)
			sb.append("<" + columns[i] + ">" + columns[i + 1] + "</" + columns[i] + ">");
		return sb.append("</" + table + ">").toString();
	}

	/**
	 * A c_order record whose client and org are both 1000000 and which carries the given
	 * docstatus.
	 */
	static String order(int event, String trx, int version, String sender, int id, String docstatus) {
		return doc("c_order", event, trx, version, sender, "c_order_id", "" + id, "ad_client_id", "1000000",
				"ad_org_id", "1000000", "docstatus", docstatus);
	}

	/**
	 * The event-99 element that closes a transaction; every test ends its transactions with it.
	 */
	static String end(String trx, String sender) {
		return "<TransactionEnd ReplicationEvent=\"99\" TransactionName=\"" + trx + "\" uniqueIdentifier=\"" + sender + "\"/>";
	}

	/**
	 * Each document gets its own XML declaration, and all of them go into one text message back to
	 * back.
	 */
	static void publish(String topic, String trx, String... docs) throws Exception {
		StringBuilder text = new StringBuilder();
		for (String doc : docs)
			text.append(DECLARATION).append(doc);
		send(topic, trx, text.toString());
	}

	/**
	 * Opens a producer for this one message and closes it afterwards. The TransactionName property
	 * repeats the name that the documents carry.
	 */
	static void send(String topic, String trx, String text) throws Exception {
		MessageProducer producer = session.createProducer(session.createTopic(topic));
		TextMessage message = session.createTextMessage(text);
		message.setStringProperty("TransactionName", trx);
		producer.send(message);
		producer.close();
	}

	/**
	 * The topic the store importer consumes; SetupTest shows the import setup gives a non-central
	 * server this topic.
	 */
	static void toStore(String trx, String... docs) throws Exception {
		publish("Download2localservers", trx, docs);
	}

	/**
	 * Polls up to 300 times at 100 ms, about 30 seconds, and then asserts, so a timeout shows the
	 * last result. query joins a row's columns with commas and ends each row with ';'.
	 */
	static void awaitQuery(Connection conn, String sql, String expected) throws Exception {
		for (int i = 0; i < 300 && !expected.equals(query(conn, sql)); i++)
			Thread.sleep(100);
		assertEquals(sql, expected, query(conn, sql));
	}

	/**
	 * Polls the folder with the same 30-second limit. On timeout it fails with the folder listing
	 * and the store importer's log.
	 */
	static File awaitFile(File dir, String namePart) throws Exception {
		for (int i = 0; i < 300; i++) {
			for (String name : files(dir))
				if (name.contains(namePart))
					return new File(dir, name);
			Thread.sleep(100);
		}
		fail("no file " + namePart + " in " + files(dir) + ": " + read(log(storeDir, StandAloneImport.class)));
		return null;
	}

	@Test
	public void aTransactionLandsOnceAndMessagesForOthersAreIgnored() throws Exception {
		// Records apply in dataVersionNo order 1–5: insert 1000201, its line, insert 1000202,
		// update 1000201 to CO, delete 1000202. So only 1000201 remains, with status CO.
		toStore("t1", order(4, "t1", 1, CENTRAL, 1000201, "DR"),
				doc("c_orderline", 4, "t1", 2, CENTRAL, "c_orderline_id", "1000301", "c_order_id", "1000201", "ad_client_id", "1000000"),
				order(4, "t1", 3, CENTRAL, 1000202, "DR"), doc("c_order", 2, "t1", 4, CENTRAL, "c_order_id", "1000201", "docstatus", "CO"),
				doc("c_order", 3, "t1", 5, CENTRAL, "c_order_id", "1000202"), end("t1", CENTRAL));
		awaitQuery(store, "SELECT c_order_id, docstatus FROM c_order WHERE c_order_id IN (1000201, 1000202)", "1000201,CO;");
		assertEquals("1000301,1000201;", query(store, "SELECT c_orderline_id, c_order_id FROM c_orderline WHERE c_orderline_id=1000301"));

		// Reusing the name t1 is caught as already processed, and 1000203 is not inserted.
		toStore("t1", order(4, "t1", 1, CENTRAL, 1000203, "DR"), end("t1", CENTRAL));
		waitFor(log(storeDir, StandAloneImport.class), "Message Already Processed !!! with Trx Name: t1");
		// A message whose sender is the store itself is skipped.
		toStore("self", order(4, "self", 1, STORE, 1000204, "DR"), end("self", STORE));
		waitFor(log(storeDir, StandAloneImport.class), "Received XML from self, ignoring");
		// A reciever attribute on the end marker that names another store makes this store ignore
		// the transaction.
		toStore("other", order(4, "other", 1, CENTRAL, 1000205, "DR"),
				end("other", CENTRAL).replace("/>", " reciever=\"store9_db\"/>"));
		waitFor(log(storeDir, StandAloneImport.class), "Transaction resend for store9_db So ignoring");
		// None of the three ignored transactions left a row.
		assertEquals("0;", query(store, "SELECT count(*) FROM c_order WHERE c_order_id IN (1000203, 1000204, 1000205)"));
	}

	@Test
	public void aFailingTransactionIsRolledBackRecordedReportedAndLaterCorrected() throws Exception {
		// Pre-inserting 1000400 makes the transaction's second insert break the primary key.
		execute(store, "INSERT INTO c_order (c_order_id, ad_client_id) VALUES (1000400, 1000000)");
		MessageConsumer errors = session.createConsumer(session.createQueue(STORE + "_error"));
		// the second insert breaks the primary key
		toStore("t2", order(4, "t2", 1, CENTRAL, 1000401, "DR"), order(4, "t2", 2, CENTRAL, 1000400, "DR"), end("t2", CENTRAL));
		TextMessage error = (TextMessage) errors.receive(60000);
		assertNotNull(error);
		assertTrue(error.getText(), error.getText().contains("t2"));
		// The failure is recorded as produced by central, failed in the store, and neither sent
		// nor corrected.
		assertEquals("t2,central_it_central,store1_it_store,N,N;", query(store,
				"SELECT trxname, producedby, failedin, issent, iscorrected FROM trxreplicationstatus WHERE trxname='t2'"));
		// The first insert of the failed transaction was rolled back with the rest.
		assertEquals("0;", query(store, "SELECT count(*) FROM c_order WHERE c_order_id=1000401"));

		// Resending t2 without the bad record succeeds and marks the earlier failure corrected.
		toStore("t2", order(4, "t2", 1, CENTRAL, 1000401, "DR"), end("t2", CENTRAL));
		awaitQuery(store, "SELECT iscorrected FROM trxreplicationstatus WHERE trxname='t2'", "Y;");
		assertEquals("1;", query(store, "SELECT count(*) FROM c_order WHERE c_order_id=1000401"));

		// a deadlock on the retry too fails the transaction
		execute(store, "INSERT INTO c_order (c_order_id, ad_client_id) VALUES (1000402, 1000000)",
				"CREATE FUNCTION deadlock() RETURNS trigger AS $$ BEGIN RAISE EXCEPTION 'deadlock detected' USING ERRCODE = '40P01'; END $$ LANGUAGE plpgsql",
				"CREATE TRIGGER deadlock BEFORE DELETE ON c_order FOR EACH ROW WHEN (OLD.c_order_id = 1000402) EXECUTE FUNCTION deadlock()");
		// Event 3 deletes 1000402, which makes the trigger raise SQLSTATE 40P01. The importer must
		// then record t2d as failed and report it on the error queue.
		toStore("t2d", doc("c_order", 3, "t2d", 1, CENTRAL, "c_order_id", "1000402"), end("t2d", CENTRAL));
		awaitQuery(store, "SELECT trxname FROM trxreplicationstatus WHERE trxname='t2d'", "t2d;");
		assertTrue(((TextMessage) errors.receive(60000)).getText().contains("t2d"));
		errors.close();
	}

	@Test
	public void anUpdateOfAMissingRowInsertsIt() throws Exception {
		// Event 2 for a row that does not exist yet; the row is inserted with status CO.
		toStore("t3", doc("c_order", 2, "t3", 1, CENTRAL, "c_order_id", "1000501", "ad_client_id", "1000000", "docstatus", "CO"),
				end("t3", CENTRAL));
		awaitQuery(store, "SELECT docstatus FROM c_order WHERE c_order_id=1000501", "CO;");
	}

	@Test
	public void trxMissesRecoverQueriedRowsAndTheTransactionsOfIds() throws Exception {
		// 1000601 is recovered by id from a backup; 1000602 is selected by a where clause.
		execute(store, "INSERT INTO c_order (c_order_id, ad_client_id, docstatus) VALUES (1000601, 1000000, 'CL'), (1000602, 1000000, 'CO')");
		// A backup of an old store transaction whose record says DR. The assertion at the end of
		// this test expects the current status CL instead.
		Files.write(new File(storeDir, "messages/jmsBackups/00009_t6old.xml").toPath(),
				(DECLARATION + order(4, "t6old", 1, STORE, 1000601, "DR") + DECLARATION + end("t6old", STORE)).getBytes("UTF-8"));
		// Recovery type 2 queries c_order with the where clause. The written file holds rows of
		// type C with tryInsert, closed by a TransactionEnd. The excluded columns are left out
		// even though DocStatus is given in mixed case.
		toStore("t6", "<TrxMisses ClientID=\"1000000\" TransactionName=\"t6\" uniqueIdentifier=\"" + CENTRAL
				+ "\" tableName=\"c_order\" recoveryType=\"2\" whereClause=\" where c_order_id=1000602 \" excludeColumn=\"ad_org_id, DocStatus\"/>",
				end("t6", CENTRAL));
		String queried = read(awaitFile(new File(storeDir, "messages/replXMLs"), "TrxMisses_Queried_c_order"));
		assertTrue(queried, queried.contains("<c_order_id>1000602</c_order_id>") && queried.contains("ReplicationType=\"C\"")
				&& queried.contains("tryInsert=\"true\"") && queried.contains("<TransactionEnd"));
		assertFalse(queried, queried.contains("<docstatus>") || queried.contains("<ad_org_id>"));

		// Recovery type 1 looks up the backed-up transaction that holds id 1000601. It writes a
		// file named after that transaction, with the row's current values.
		toStore("t7", "<TrxMisses ClientID=\"1000000\" TransactionName=\"t7\" uniqueIdentifier=\"" + CENTRAL
				+ "\" tableName=\"c_order\" recoveryType=\"1\" ids=\"1000601\"/>", end("t7", CENTRAL));
		String recovered = read(awaitFile(new File(storeDir, "messages/replXMLs"), "t6old_recovered"));
		assertTrue(recovered, recovered.contains("<c_order_id>1000601</c_order_id>") && recovered.contains("<docstatus>CL</docstatus>"));
	}

	@Test
	public void trxFailureRecoversTheTransactionWithItsBytesThatTheCentralServerImports() throws Exception {
		// The bytes include 0, 0xfe and 0xff, which only survive if they are carried as Base64.
		byte[] bytes = { 0, 1, 2, (byte) 0xfe, (byte) 0xff, 'x' };
		try (PreparedStatement pstmt = store.prepareStatement(
				"INSERT INTO ad_image (ad_image_id, ad_client_id, name, binarydata) VALUES (1000801, 1000000, 'logo', ?)")) {
			pstmt.setBytes(1, bytes);
			pstmt.executeUpdate();
		}
		// The backup's record has name old and empty binarydata. The recovered file must carry the
		// database's current name, the Base64 of the bytes, no reciever attribute, and type M.
		Files.write(new File(storeDir, "messages/jmsBackups/00010_t8old.xml").toPath(), (DECLARATION
				+ doc("ad_image", 4, "t8old", 1, STORE, "ad_image_id", "1000801", "name", "old", "binarydata", "")
				+ DECLARATION + end("t8old", STORE)).getBytes("UTF-8"));
		toStore("t8", "<TrxFailure TransactionName=\"t8old\" ClientID=\"1000000\" uniqueIdentifier=\"" + CENTRAL + "\" producedBy=\""
				+ STORE + "\" failedIn=\"" + CENTRAL + "\" failedInCentralServer=\"true\"/>", end("t8", CENTRAL));
		String recovered = read(awaitFile(new File(storeDir, "messages/replXMLs"), "t8old_recovered"));
		assertTrue(recovered, recovered.contains("<ad_image_id>1000801</ad_image_id>") && recovered.contains("<name>logo</name>")
				&& recovered.contains(Base64.getEncoder().encodeToString(bytes)) && !recovered.contains("reciever")
				&& recovered.contains("ReplicationType=\"M\""));

		// The recovered text is sent unchanged to the central topic. The central importer must
		// store the same name and exact bytes, and keep a copy in replXMLs.
		send("Upload2centralServer", "t8old", recovered);
		awaitQuery(central, "SELECT name FROM ad_image WHERE ad_image_id=1000801", "logo;");
		assertTrue(read(awaitFile(new File(centralDir, "messages/replXMLs"), "_t8old.xml")).contains("<name>logo</name>"));
		try (Statement st = new Statement(central, "SELECT binarydata FROM ad_image WHERE ad_image_id=1000801")) {
			assertTrue(Arrays.equals(bytes, st.rs.getBytes(1)));
		}

		// a record that cannot be read again fails the recovery instead of leaving the transaction without it
		Files.write(new File(storeDir, "messages/jmsBackups/00011_t10old.xml").toPath(), (DECLARATION
				+ order(4, "t10old", 1, STORE, 1000801, "DR").replace("</c_order>", "<no_such_column>x</no_such_column></c_order>")
				+ DECLARATION + end("t10old", STORE)).getBytes("UTF-8"));
		// The error-queue consumer exists before t10 is published and is closed at the end.
		MessageConsumer errors = session.createConsumer(session.createQueue(STORE + "_error"));
		// The backup record has a column the table lacks, so reading it again fails. The failure
		// is recorded under t10, it is reported, and no recovered file is written.
		toStore("t10", "<TrxFailure TransactionName=\"t10old\" ClientID=\"1000000\" uniqueIdentifier=\"" + CENTRAL + "\" producedBy=\""
				+ STORE + "\" failedIn=\"" + CENTRAL + "\" failedInCentralServer=\"true\"/>", end("t10", CENTRAL));
		awaitQuery(store, "SELECT trxname FROM trxreplicationstatus WHERE trxname='t10'", "t10;");
		assertTrue(((TextMessage) errors.receive(60000)).getText().contains("t10"));
		errors.close();
		assertFalse(files(new File(storeDir, "messages/replXMLs")).toString().contains("t10old_recovered"));
	}

	@Test
	public void splitAndBlobTransactions() throws Exception {
		// The split flag lets one transaction span two messages. The first message holds versions
		// 1 and 3; the second holds 2 and 4 and the end marker.
		toStore("t9", "<TrxSplitFlag TransactionName=\"t9\" uniqueIdentifier=\"" + CENTRAL + "\"/>", order(4, "t9", 1, CENTRAL, 1000901, "DR"),
				doc("ad_image", 4, "t9", 3, CENTRAL, "ad_image_id", "1000903", "ad_client_id", "1000000", "name", "two\nlines"));
		toStore("t9", doc("c_orderline", 4, "t9", 2, CENTRAL, "c_orderline_id", "1000902", "c_order_id", "1000901"),
				"<AD_Process ReplicationEvent=\"100\" TransactionName=\"t9\" dataVersionNo=\"4\" uniqueIdentifier=\"" + CENTRAL
						+ "\" className=\"" + ImportedProcess.class.getName() + "\"><ad_process_id>1000904</ad_process_id></AD_Process>",
				end("t9", CENTRAL));
		// The line, version 2, arrived only in the second message, so this waits for both parts to
		// be applied.
		awaitQuery(store, "SELECT c_order_id FROM c_orderline WHERE c_orderline_id=1000902", "1000901;");
		assertEquals("1;", query(store, "SELECT count(*) FROM c_order WHERE c_order_id=1000901"));
		// The newline in the name survives, and ImportedProcess (version 4) wrote its ad_process
		// row.
		assertEquals("two\nlines,1;", query(store, "SELECT name, (SELECT count(*) FROM ad_process WHERE ad_process_id=1000904) FROM ad_image WHERE ad_image_id=1000903"));

		// The blob flag with isEncoded="true" makes the importer store the decoded Base64 as
		// bytes.
		byte[] bytes = { 9, 8, 7, 0, (byte) 0x80 };
		String blob = doc("ad_image", 4, "t11", 1, CENTRAL, "ad_image_id", "1001001", "ad_client_id", "1000000", "binarydata",
				Base64.getEncoder().encodeToString(bytes)).replace("<binarydata>", "<binarydata isEncoded=\"true\">");
		toStore("t11", "<TrxBlobFlag TransactionName=\"t11\" uniqueIdentifier=\"" + CENTRAL + "\"/>", blob,
				end("t11", CENTRAL));
		awaitQuery(store, "SELECT count(*) FROM ad_image WHERE ad_image_id=1001001", "1;");
		try (Statement st = new Statement(store, "SELECT binarydata FROM ad_image WHERE ad_image_id=1001001")) {
			assertTrue(Arrays.equals(bytes, st.rs.getBytes(1)));
		}
	}

	@Test
	public void sqlRunsWithItsIdsAndServerProcessesStart() throws Exception {
		execute(store, "INSERT INTO c_order (c_order_id, ad_client_id, docstatus) VALUES (1001101, 1000000, 'CO')");
		// Event 97 runs the SQL with its placeholders bound in order from AD_Table_ID and
		// Record_ID. So the condition "? = 259" holds, and row 1001101 becomes VO.
		String sqlRun = "<AD_SQLRUN ReplicationEvent=\"97\" TransactionName=\"t12\" dataVersionNo=\"1\" uniqueIdentifier=\"" + CENTRAL
				+ "\"><ctx><SQL value=\"UPDATE c_order SET docstatus='VO' WHERE ? = 259 AND c_order_id = ?\"/>"
				+ "<AD_Table_ID value=\"259\"/><Record_ID value=\"1001101\"/></ctx></AD_SQLRUN>";
		// Event 100 starts the named class, which inserts ad_process 1001201.
		String process = "<AD_Process ReplicationEvent=\"100\" TransactionName=\"t12\" dataVersionNo=\"2\" uniqueIdentifier=\"" + CENTRAL
				+ "\" className=\"" + ImportedProcess.class.getName() + "\"><ad_process_id>1001201</ad_process_id></AD_Process>";
		toStore("t12", sqlRun, process, end("t12", CENTRAL));
		awaitQuery(store, "SELECT docstatus FROM c_order WHERE c_order_id=1001101", "VO;");
		awaitQuery(store, "SELECT count(*) FROM ad_process WHERE ad_process_id=1001201", "1;");
	}

	@Test
	public void theCentralServerPassesMasterDataOnAndBacksUpEveryMessage() throws Exception {
		// Central receives a store's master record (t13) and a type C record (t14). Both must land
		// in its database.
		String master = order(4, "t13", 1, STORE, 1001301, "CO");
		publish("Upload2centralServer", "t13", master, end("t13", STORE));
		publish("Upload2centralServer", "t14", order(4, "t14", 1, STORE, 1001401, "CO").replace("ReplicationType=\"M\"",
				"ReplicationType=\"C\""), end("t14", STORE));
		awaitQuery(central, "SELECT count(*) FROM c_order WHERE c_order_id IN (1001301, 1001401)", "2;");
		// t13 is kept in all three message folders.
		for (String folder : new String[] { "replXMLs", "jmsBackups", "backupSrvDir" })
			assertTrue(folder, read(awaitFile(new File(centralDir, "messages/" + folder), "_t13.xml")).contains(master));
		// t14 appears in backupSrvDir but never in replXMLs.
		awaitFile(new File(centralDir, "messages/backupSrvDir"), "_t14.xml");
		assertFalse(files(new File(centralDir, "messages/replXMLs")).toString().contains("t14"));
	}

	@Test
	public void testVirtualTopicPrintsTheMessageItSent() throws Exception {
		// A successful connection means something already holds port 61616, which TestVirtualTopic
		// needs, so the test is skipped.
		boolean busy;
		try (Socket socket = new Socket("localhost", 61616)) {
			busy = true;
		} catch (Exception e) {
			busy = false;
		}
		Assume.assumeFalse("port 61616 is taken", busy);
		// A broker on the fixed port with the virtual-topic queue already declared.
		BrokerService fixed = startBroker(61616, new ActiveMQQueue("Consumer.test.VirtualTopic.Orders"));
		File dir = newFolder("virtualtopic");
		Process process = start(dir, TestVirtualTopic.class, "");
		try {
			waitFor(log(dir, TestVirtualTopic.class), "hai to all");
		} finally {
			stop(process);
			fixed.stop();
		}
	}

	/** A query's first row. */
	static class Statement implements AutoCloseable {
		final java.sql.Statement st;
		final ResultSet rs;

		Statement(Connection conn, String sql) throws Exception {
			st = conn.createStatement();
			rs = st.executeQuery(sql);
			assertTrue(sql, rs.next());
		}

		@Override
		public void close() throws Exception {
			// Closing the statement also closes rs under JDBC.
			st.close();
		}
	}
}
