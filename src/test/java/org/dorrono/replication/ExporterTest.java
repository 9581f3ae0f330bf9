/*
 * Runs ExportMessages and ReadTrxStatus as separate processes against an ActiveMQ broker and a
 * fresh it_exporter database prepared by ReplicationExportSetup. Each test checks what arrives on
 * the broker, which files end up in replXMLs and jmsBackups, and the state of the
 * trxreplicationstatus rows. The first test covers send order, split folders, moving sent files,
 * heartbeats and failure reports. The others cover a heartbeat whose sequence query fails, the
 * numbering of failure files across restarts, an unwritable report, and a backup server exporter
 * running beside a central one.
 */
package org.dorrono.replication;

import static org.dorrono.replication.Support.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.dorrono.replication.exp.ExportMessages;
import org.dorrono.replication.exp.ReadTrxStatus;
import org.dorrono.replication.exp.ReplicationExportSetup;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExporterTest {

	/**
	 * The transaction name is filled in with String.format; its TransactionName attribute is what
	 * the exporter copies into the message property.
	 */
	static final String END = DECLARATION + "<TransactionEnd ReplicationEvent=\"99\" TransactionName=\"%s\"/>";
	static BrokerService broker;
	static javax.jms.Connection jms;
	static Connection conn;

	@BeforeClass
	public static void setUp() throws Exception {
		broker = startBroker(0);
		// The test's own JMS connection, used to consume what the exporters send.
		jms = new ActiveMQConnectionFactory("tcp://localhost:" + port(broker)).createConnection();
		jms.start();
		conn = newDatabase("it_exporter");
		File dir = newFolder("exporter-setup");
		settings(dir, "ReplicationExportSetup.properties", "dbName=it_exporter");
		// The setup writes the topicName parameter; without it ExportMessages exits with status 3.
		run(dir, ReplicationExportSetup.class, "");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		jms.close();
		conn.close();
		broker.stop();
	}

	static File exporterFolder(String name, String... changes) throws Exception {
		File dir = newFolder(name);
		settings(dir, "ReplicationExportSetup.properties", "dbName=it_exporter", "jmsPort=" + port(broker));
		// The changes are written after the base settings, for example
		// isBackupServerExporter=true.
		settings(dir, "ReplicationExportSetup.properties", changes);
		return dir;
	}

	static File write(File file, String text, long lastModified) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		// Sets the modification time to the given value, so the test controls each file's age.
		file.setLastModified(lastModified);
		return file;
	}

	/** A transaction that failed on the central server, waiting in trxreplicationstatus to be reported. */
	static void failedTransaction(String trx, String producedBy, String reason) throws Exception {
		// With issent 'N', the row is one that ReadTrxStatus still has to report.
		execute(conn, "INSERT INTO trxreplicationstatus (trxname, producedby, failedin, reason, issent, isself, iscorrected, ad_client_id) "
				+ "VALUES ('" + trx + "', '" + producedBy + "', 'central_it_exporter', '" + reason + "', 'N', 'N', 'N', 1000000)");
	}

	static List<TextMessage> receive(MessageConsumer consumer, int count) throws Exception {
		List<TextMessage> messages = new ArrayList<TextMessage>();
		while (messages.size() < count) {
			// Each message gets up to a minute to arrive; a miss fails the test with the count
			// received so far.
			TextMessage message = (TextMessage) consumer.receive(60000);
			assertNotNull("only " + messages.size() + " messages arrived", message);
			messages.add(message);
		}
		return messages;
	}

	@Test
	public void exporterSendsFilesInOrderWithHeartbeatAndFailureReports() throws Exception {
		// The heartbeat should report this sequence number, which is checked further down.
		execute(conn, "UPDATE ad_replicationsequence SET sequenceno=7 WHERE uniqueid='central_it_exporter_exporter_Heartbeat'");
		failedTransaction("trxFailed", "store1_db", "duplicate key");
		File dir = exporterFolder("exporter");
		long now = System.currentTimeMillis();
		String trxA = DECLARATION + "<c_order TransactionName=\"trxA\" ReplicationEvent=\"4\"/>" + String.format(END, "trxA");
		// trxA is the oldest file and is expected to go out first, with its text unchanged.
		write(new File(dir, "messages/replXMLs/00001_trxA.xml"), trxA, now - 30000);
		// The parts are written out of order; sorting by name puts 00001 (the split flag) before
		// 00002 (the end).
		write(new File(dir, "messages/replXMLs/trxS_splitted/00002_trxS_end.xml"), String.format(END, "trxS"), now - 10000);
		write(new File(dir, "messages/replXMLs/trxS_splitted/00001_trxS.xml"), DECLARATION + "<TrxSplitFlag TransactionName=\"trxS\"/>", now - 20000);
		new File(dir, "messages/replXMLs/trxS_splitted").setLastModified(now - 10000);
		// the central importer writes a passed-on split transaction into jmsMsgBackup too
		write(new File(dir, "messages/jmsBackups/trxS_splitted/00001_trxS.xml"), "old copy", now - 20000);

		Session session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Consumers are created before the exporter starts, because a non-durable topic consumer
		// receives only messages sent after it subscribed.
		MessageConsumer topic = session.createConsumer(session.createTopic("Download2localservers"));
		MessageConsumer heartbeat = session.createConsumer(session.createQueue("central_it_exporter_exporter_Heartbeat"));
		Process exporter = start(dir, ExportMessages.class, "");
		try {
			// Four messages are expected: trxA, the two trxS parts and the failure report.
			List<TextMessage> messages = receive(topic, 4);
			List<String> names = new ArrayList<String>();
			for (TextMessage message : messages)
				names.add(message.getStringProperty("TransactionName"));
			assertEquals(names.toString(), "trxA", names.get(0));
			assertEquals(trxA, messages.get(0).getText());
			assertTrue(names.toString(), names.indexOf("trxS") < names.lastIndexOf("trxS"));
			assertTrue(messages.get(names.indexOf("trxS")).getText().contains("TrxSplitFlag"));
			assertTrue(messages.get(names.lastIndexOf("trxS")).getText().contains("TransactionEnd"));
			String failure = messages.get(names.indexOf("trxFailed")).getText();
			assertTrue(failure, failure.contains("producedBy=\"store1_db\"") && failure.contains("TransactionEnd"));

			String beat = ((TextMessage) heartbeat.receive(60000)).getText();
			assertTrue(beat, beat.contains("Heartbeat from central_it_exporter_exporter_Heartbeat") && beat.contains("Sequence No. = 7"));

			// Each "Sent" line is logged after the file has been moved, so the folder checks that
			// follow see settled state.
			waitFor(log(dir, ExportMessages.class), "Sent 00001_trxA.xml");
			waitFor(log(dir, ExportMessages.class), "Sent trxS_splitted");
			waitFor(log(dir, ExportMessages.class), "Sent 1trxFailure.xml");
			assertTrue(files(new File(dir, "messages/jmsBackups")).containsAll(Arrays.asList(
					"00001_trxA.xml", "trxS_splitted/00001_trxS.xml", "trxS_splitted/00002_trxS_end.xml")));
			// REPLACE_EXISTING has overwritten the stale copy with the real part.
			assertTrue(read(new File(dir, "messages/jmsBackups/trxS_splitted/00001_trxS.xml")).contains("TrxSplitFlag"));
			// The split folder is deleted once its parts have been moved.
			assertEquals("[]", files(new File(dir, "messages/replXMLs")).toString());
			assertNull(topic.receive(1000));
		} finally {
			stop(exporter);
			session.close();
		}
	}

	@Test
	public void heartbeatReportsAFailedSequenceQuery() throws Exception {
		Session session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer heartbeat = session.createConsumer(session.createQueue("central_it_exporter_exporter_Heartbeat"));
		// With the table renamed, the sequence query fails, but a heartbeat carrying the error is
		// still expected.
		execute(conn, "ALTER TABLE ad_replicationsequence RENAME TO ad_replicationsequence_moved");
		Process exporter = start(exporterFolder("exporter-heartbeat"), ExportMessages.class, "");
		try {
			String beat = ((TextMessage) heartbeat.receive(60000)).getText();
			assertTrue(beat, beat.contains("Error getting seqNO for central_it_exporter_exporter_Heartbeat"));
		} finally {
			// IF EXISTS restores the table name even when the rename has already been undone.
			execute(conn, "ALTER TABLE IF EXISTS ad_replicationsequence_moved RENAME TO ad_replicationsequence");
			stop(exporter);
			session.close();
		}
	}

	@Test
	public void readTrxStatusTurnsAFailedTransactionIntoTrxFailureFilesNumberedPastEarlierOnes() throws Exception {
		File dir = exporterFolder("readtrxstatus");
		File backups = new File(dir, "messages/jmsBackups");
		// Each transaction gets a fresh reader process, which runs until a new file shows up in
		// jmsBackups (or a minute passes) and half a second more.
		for (String trx : new String[] { "trxBroken", "trxBroken2" }) {
			failedTransaction(trx, "store2_db", "no such column");
			int before = files(backups).size();
			Process reader = start(dir, ReadTrxStatus.class, "");
			try {
				for (int i = 0; i < 600 && files(backups).size() == before; i++)
					Thread.sleep(100);
				Thread.sleep(500);
			} finally {
				stop(reader);
			}
		}
		String sent = read(new File(dir, "messages/replXMLs/1trxFailure.xml"));
		// One report takes two numbers: 1 in replXMLs and 2 for its copy in jmsBackups.
		assertEquals(sent, read(new File(backups, "2trxFailure.xml")));
		assertTrue(sent, sent.contains("<TrxFailure") && sent.contains("TransactionName=\"trxBroken\"")
				&& sent.contains("producedBy=\"store2_db\"") && sent.contains("failedIn=\"central_it_exporter\"")
				&& sent.contains("uniqueIdentifier=\"central_it_exporter\"") && sent.contains("<TransactionEnd"));
		// On restart the counter moves past 1 and 2, so the second report becomes 3 and its copy
		// 4.
		String second = read(new File(dir, "messages/replXMLs/3trxFailure.xml"));
		assertTrue(second, second.contains("TransactionName=\"trxBroken2\""));
		assertEquals(second, read(new File(backups, "4trxFailure.xml")));
		// Both rows are marked as sent.
		assertEquals("0;", query(conn, "SELECT count(*) FROM trxreplicationstatus WHERE issent='N'"));

		// a report that cannot be written stays to be sent
		dir = exporterFolder("readtrxstatus-nodir", "jmsMsgDir=messages/none/replXMLs");
		failedTransaction("trxUnwritten", "store2_db", "no such column");
		Process reader = start(dir, ReadTrxStatus.class, "");
		try {
			// jmsMsgDir points at a folder that does not exist, so writing the report fails.
			waitFor(log(dir, ReadTrxStatus.class), "No such file or directory");
			Thread.sleep(1000);
		} finally {
			stop(reader);
		}
		// The row stays unsent so a later run can report it.
		assertEquals("N;", query(conn, "SELECT issent FROM trxreplicationstatus WHERE trxname='trxUnwritten'"));
		// Removes the row so that later tests do not report it.
		execute(conn, "DELETE FROM trxreplicationstatus WHERE trxname='trxUnwritten'");
	}

	@Test
	public void backupServerExporterSendsBackupSrvDirToTheBackupServer() throws Exception {
		File central = exporterFolder("backup-central");
		write(new File(central, "messages/replXMLs/00001_trxC.xml"), String.format(END, "trxC"), System.currentTimeMillis());
		// This exporter reads messages/backupSrvDir and sends to Upload2BackupServer.
		File dir = exporterFolder("backup-exporter", "isBackupServerExporter=true");
		String trx = String.format(END, "trxB");
		write(new File(dir, "messages/backupSrvDir/00001_trxB.xml"), trx, System.currentTimeMillis());
		Session session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer topic = session.createConsumer(session.createTopic("Upload2BackupServer"));
		MessageConsumer heartbeat = session.createConsumer(session.createQueue("central_it_exporter_exporter_Heartbeat"));
		// the central exporter holds its connection once it has sent, and has read trxreplicationstatus
		Process centralExporter = start(central, ExportMessages.class, "");
		Process exporter = null;
		try {
			waitFor(log(central, ExportMessages.class), "Sent 00001_trxC.xml");
			// The failure is inserted after the central exporter starts, and only the central
			// exporter runs ReadTrxStatus.
			failedTransaction("trxCentralFailed", "store1_db", "duplicate key");
			exporter = start(dir, ExportMessages.class, "");
			TextMessage message = receive(topic, 1).get(0);
			assertEquals("trxB", message.getStringProperty("TransactionName"));
			assertEquals(trx, message.getText());
			waitFor(log(dir, ExportMessages.class), "Sent 00001_trxB.xml");
			// the central exporter's next poll, a minute after its start, reports the row
			String sent = "SELECT issent FROM trxreplicationstatus WHERE trxname='trxCentralFailed'";
			// Polls for up to 90 seconds for the row to be marked sent.
			for (int i = 0; i < 900 && !query(conn, sent).equals("Y;"); i++)
				Thread.sleep(100);
			assertEquals("Y;", query(conn, sent));
			// The backup server exporter reports nothing, so the failure copy appears only in the
			// central folder.
			assertTrue(files(new File(central, "messages/jmsBackups")).contains("2trxFailure.xml"));
			// The backup server exporter has moved only its own file.
			assertEquals("[00001_trxB.xml]", files(new File(dir, "messages/jmsBackups")).toString());
			assertEquals("[]", files(new File(dir, "messages/replXMLs")).toString());
			// taken here, the central exporter's heartbeat reaches no other test
			while (heartbeat.receive(1000) != null)
				;
		} finally {
			stop(centralExporter);
			stop(exporter);
			session.close();
		}
	}
}
