/*
 * Runs each setup and utility program as a separate process in a fresh folder against a fresh
 * database, feeding answers on standard input. The tests check printed output, rewritten settings
 * files and the rows left behind. Several tests run a program twice over the same database to
 * check that a rerun replaces earlier rows or refuses bad input. Tests that need fixed host paths
 * under /opt or /postgres are skipped when those paths exist, and they delete what they create.
 */
package org.dorrono.replication;

import static org.dorrono.replication.Support.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.sql.Connection;

import org.dorrono.replication.common.IcalUtil;
import org.dorrono.replication.common.TableNamesProcessor;
import org.dorrono.replication.common.tablelog;
import org.dorrono.replication.exp.AD_ReplicationSequenceSetup;
import org.dorrono.replication.exp.ReplicationExportSetup;
import org.dorrono.replication.exp.SetUp;
import org.dorrono.replication.exp.SetUpOrgCurrentNext;
import org.dorrono.replication.imp.ImportMessages;
import org.dorrono.replication.imp.ReplicationImportSetup;
import org.junit.Test;

public class SetupTest {

	@Test
	public void setUpRewritesBothSettingsFilesAndRunsBothSetups() throws Exception {
		// SetUp prompts in the order listed in the comment below and rewrites both settings files
		// from the answers.
		try (Connection conn = newDatabase("it_setup")) {
			File dir = newFolder("setup");
			settings(dir, "ReplicationExportSetup.properties");
			settings(dir, "ReplicationImportSetup.properties");
			// home, DB host, name, user, password, port, client, JMS host, port, central?, backup?,
			// returns in any org?, backup exporter?, currentNext, min, max, subscription, org, multi client?
			String out = run(dir, SetUp.class, "\nlocalhost\nit_setup\nadempiere\nadempiere\n5432\nExample Trading Co\n"
					+ "localhost\n61617\nN\nN\nN\nN\n0\n2000000\n2999999\nstore-1\nMain Store\nN\n");
			// SetUp runs both the export and the import setup.
			assertTrue(out, out.contains("Export set up complete!!!") && out.contains("Import set up complete!!!"));
			for (String file : new String[] { "ReplicationExportSetup.properties", "ReplicationImportSetup.properties" }) {
				String text = read(new File(dir, file));
				for (String expected : new String[] { "dbName=it_setup", "jmsPort=61617", "isCentralServer=false",
						"subscriptionName=store-1", "jmsMsgDir=messages/replXMLs" })
					assertTrue(file + ": " + text, text.contains(expected));
			}
			// The id range is written only to the export settings.
			assertTrue(read(new File(dir, "ReplicationExportSetup.properties")).contains("currentNextMin=2000000"));
			// A non-central server exports on the upload topic and imports from the download
			// topic.
			assertEquals("Upload2centralServer;", query(conn, "SELECT parametervalue FROM exp_processorparameter WHERE value='topicName'"));
			assertEquals("Download2localservers;", query(conn, "SELECT parametervalue FROM imp_processorparameter WHERE value='topicName'"));
			assertEquals("2000000,2999999;", query(conn, "SELECT currentnextmin, currentnextmax FROM ad_orginfo"));
		}
	}

	@Test
	public void exportSetupOfACentralServerAndASecondRunOverIt() throws Exception {
		try (Connection conn = newDatabase("it_export")) {
			File dir = newFolder("export");
			settings(dir, "ReplicationExportSetup.properties", "dbName=it_export");
			run(dir, ReplicationExportSetup.class, "");
			// The strategy id from the first run, compared after the second run.
			String firstStrategy = query(conn, "SELECT ad_replicationstrategy_id FROM ad_client WHERE ad_client_id=1000000");
			String out = run(dir, ReplicationExportSetup.class, "");
			assertTrue(out, out.contains("Export set up complete!!!"));

			// After two runs each setup table exists exactly once.
			assertEquals("3;", query(conn, "SELECT count(*) FROM pg_tables WHERE tablename IN "
					+ "('ad_replicationsequence','exp_serverprocess','trxreplicationstatus')"));
			// Two heartbeat rows, not four, after the rerun.
			assertEquals("central_it_export_exporter_Heartbeat,0;central_it_export_importer_Heartbeat,0;",
					query(conn, "SELECT * FROM ad_replicationsequence ORDER BY 1"));
			assertEquals("3;", query(conn, "SELECT count(*) FROM exp_serverprocess"));
			assertEquals("Download2localservers;", query(conn, "SELECT parametervalue FROM exp_processorparameter WHERE value='topicName'"));
			// one format a replicated table, with a line for each of its columns
			assertEquals("67,67;", query(conn, "SELECT count(*), count(DISTINCT ad_table_id) FROM exp_format"));
			// Counts formats whose line count differs from their table's column count; zero means
			// every format has a line for each column.
			assertEquals("0;", query(conn, "SELECT count(*) FROM exp_format f WHERE (SELECT count(*) FROM exp_formatline l "
					+ "WHERE l.exp_format_id=f.exp_format_id) <> (SELECT count(*) FROM ad_column c WHERE c.ad_table_id=f.ad_table_id)"));
			// In c_order's format the only mandatory line is c_order_id, which is also part of the
			// unique index.
			assertEquals("c_order_id,Y,Y;", query(conn, "SELECT l.value, l.ismandatory, l.ispartuniqueindex FROM exp_formatline l "
					+ "JOIN exp_format f ON f.exp_format_id=l.exp_format_id WHERE f.ad_table_id=259 AND l.ismandatory='Y'"));
			// On a central server all 67 replicated tables get type M.
			assertEquals("M,67;", query(conn, "SELECT replicationtype, count(*) FROM ad_replicationtable GROUP BY 1"));
			String strategy = query(conn, "SELECT ad_replicationstrategy_id FROM ad_replicationstrategy");
			// The rerun made a new strategy rather than keeping the first.
			assertNotEquals(firstStrategy, strategy);
			// The client points at the new strategy and carries the export validator.
			assertEquals(strategy.replace(";", "") + ",org.adempiere.model.ExportModelValidator;", query(conn,
					"SELECT ad_replicationstrategy_id, modelvalidationclasses FROM ad_client WHERE ad_client_id=1000000"));
			assertEquals("1;", query(conn, "SELECT count(*) FROM ad_modelvalidator"));
		}
	}

	@Test
	public void exportSetupOfAMiniServer() throws Exception {
		try (Connection conn = newDatabase("it_mini")) {
			File dir = newFolder("mini");
			// jmsMsgDir with backslashes must reach the database unchanged.
			settings(dir, "ReplicationExportSetup.properties", "dbName=it_mini", "isCentralServer=false",
					"subscriptionName=store1", "currentNextMin=2000000", "currentNextMax=2999999", "jmsMsgDir=C:\\jms\\replXMLs");
			// the settings file named by the argument
			new File(dir, "ReplicationExportSetup.properties").renameTo(new File(dir, "mini.properties"));
			// The extra argument names the settings file to read instead of the default name.
			String out = run(dir, ReplicationExportSetup.class, "", "mini.properties");
			assertTrue(out, out.contains("Export set up complete!!!"));
			assertEquals("C:\\jms\\replXMLs;", query(conn, "SELECT parametervalue FROM exp_processorparameter WHERE value='jmsMsgDir'"));
			assertEquals("Upload2centralServer;", query(conn, "SELECT parametervalue FROM exp_processorparameter WHERE value='topicName'"));
			// masters M, documents sent to the central server C, returns C unless allowed in any org
			assertEquals("m_inout,C;c_order,C;m_product,M;", query(conn, "SELECT t.tablename, r.replicationtype FROM ad_replicationtable r "
					+ "JOIN ad_table t ON t.ad_table_id=r.ad_table_id WHERE t.tablename IN ('c_order','m_inout','m_product') ORDER BY r.replicationtype, 1 DESC"));
			// The range in the settings file is written to ad_orginfo.
			assertEquals("2000000,2999999;", query(conn, "SELECT currentnextmin, currentnextmax FROM ad_orginfo"));
			// c_order's sequence moves to the range minimum, while c_paymenttype stays at 1000000.
			assertEquals("c_order,2000000;c_paymenttype,1000000;", query(conn,
					"SELECT name, currentnext FROM ad_sequence WHERE name IN ('c_order','c_paymenttype') ORDER BY 1"));
			assertEquals("N,Q;", query(conn, "SELECT c.iscostimmediate, s.value FROM ad_client c, ad_sysconfig s WHERE c.ad_client_id=1000000"));

			// another active client with model validators: the answer y stops the setup
			execute(conn, "INSERT INTO ad_client (ad_client_id, name, modelvalidationclasses) VALUES (1000001, 'Other Co', 'x.Validator')");
			// With a second active client that has validators, the setup asks a question, and
			// answering y stops it before completion.
			out = run(dir, ReplicationExportSetup.class, "y\n", "mini.properties");
			assertTrue(out, out.contains("Multiple Clients are avaialable") && !out.contains("Export set up complete!!!"));
		}
	}

	@Test
	public void importSetupGivesEachServerRoleItsTopic() throws Exception {
		try (Connection conn = newDatabase("it_import")) {
			File dir = newFolder("import");
			// Each row gives isCentralServer, isBackupServer, isVirtualTopic and the topic
			// expected. Virtual variants use Consumer.<subscription>.VirtualTopic.<short name>.
			String[][] cases = { { "true", "false", "false", "Upload2centralServer" },
					{ "true", "false", "true", "Consumer.hq.VirtualTopic.UCS" },
					{ "false", "true", "false", "Upload2BackupServer" },
					{ "false", "true", "true", "Consumer.hq.VirtualTopic.UBS" },
					{ "false", "false", "false", "Download2localservers" },
					{ "false", "false", "true", "Consumer.hq.VirtualTopic.DLS" } };
			for (String[] c : cases) {
				settings(dir, "ReplicationImportSetup.properties", "dbName=it_import", "subscriptionName=hq",
						"isCentralServer=" + c[0], "isBackupServer=" + c[1], "isVirtualTopic=" + c[2]);
				String out = run(dir, ReplicationImportSetup.class, "");
				assertTrue(out, out.contains("Import set up complete!!!"));
				assertEquals(c[3] + ";", query(conn, "SELECT parametervalue FROM imp_processorparameter WHERE value='topicName'"));
			}
			// After six runs there is one processor type, one processor and 16 parameters, so
			// reruns replace their rows.
			assertEquals("1,1,16;", query(conn, "SELECT (SELECT count(*) FROM imp_processor_type), (SELECT count(*) FROM imp_processor), "
					+ "(SELECT count(*) FROM imp_processorparameter)"));

			// without its settings file it sets nothing up
			String out = run(newFolder("import-nofile"), ReplicationImportSetup.class, "");
			// Without its settings file the program prints only this line.
			assertEquals("Could not open properties file for ReplicationImportSetup", out.trim());
		}
	}

	@Test
	public void replicationSequenceSetupMakesTheHeartbeatRows() throws Exception {
		try (Connection conn = newDatabase("it_seq")) {
			File dir = newFolder("seq");
			settings(dir, "ReplicationExportSetup.properties", "dbName=it_seq");
			run(dir, AD_ReplicationSequenceSetup.class, "");
			// The expected identifier is the host name with hyphens turned into underscores,
			// joined to the database name.
			String id = InetAddress.getLocalHost().getHostName().replace("-", "_") + "_it_seq";
			assertEquals(id + "_exporter_Heartbeat,0;" + id + "_importer_Heartbeat,0;",
					query(conn, "SELECT * FROM ad_replicationsequence ORDER BY 1"));
			assertEquals("103,1000000;", query(conn, "SELECT ad_process_id, ad_client_id FROM exp_serverprocesses"));
		}
	}

	@Test
	public void setUpOrgCurrentNextWritesTheRangeAndRefusesMaxBelowMin() throws Exception {
		try (Connection conn = newDatabase("it_orgnext")) {
			File dir = newFolder("orgnext");
			settings(dir, "ReplicationExportSetup.properties", "dbName=it_orgnext");
			String out = run(dir, SetUpOrgCurrentNext.class, "5000000\n5999999\n");
			assertTrue(out, out.contains("Update Sucessfull"));
			assertEquals("5000000,5999999;", query(conn, "SELECT currentnextmin, currentnextmax FROM ad_orginfo"));

			// A max below the min is refused, and the range stored earlier stays.
			out = run(dir, SetUpOrgCurrentNext.class, "7000000\n6000000\n");
			assertTrue(out, out.contains("Current Max should be greater than Min"));
			assertEquals("5000000,5999999;", query(conn, "SELECT currentnextmin, currentnextmax FROM ad_orginfo"));
		}
	}

	@Test
	public void tableNamesProcessorReportsTheAbsentName() throws Exception {
		// TableNamesProcessor works on a database with this fixed name and reads the fixed file
		// below.
		newDatabase("adempiere_import").close();
		File names = new File("/opt/tableNames.txt");
		assumeAbsent(names);
		try {
			Files.write(names.toPath(), "C_Order, no_such_table\n".getBytes());
			String out = run(newFolder("tablenames"), TableNamesProcessor.class, "");
			// C_Order is found despite its case and reported by id in brackets. Only no_such_table
			// is reported absent.
			assertTrue(out, out.contains("[259]"));
			assertTrue(out, out.contains("table 'no_such_table' not present"));
			assertFalse(out, out.contains("'c_order' not present"));
		} finally {
			names.delete();
		}
	}

	@Test
	public void importMessagesKnowsTheColumnTypes() throws Exception {
		newDatabase("it_types").close();
		// Sets the database that getDataType reads column types from. The setting is static and
		// lasts for the rest of this JVM.
		IcalUtil.setDbName("it_types");
		assertEquals("bpchar", ImportMessages.getDataType("c_order", "docstatus"));
		assertEquals("numeric", ImportMessages.getDataType("c_order", "c_order_id"));
		try {
			// An unknown column throws, and the message names the column.
			ImportMessages.getDataType("c_order", "no_such_column");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no_such_column"));
		}
	}

	@Test
	public void tablelogListsTheTablesWrittenAfterTheTime() throws Exception {
		File logDir = new File("/postgres/data/pg_log");
		File outDir = new File("/opt/Replication_TableUpadates");
		assumeAbsent(new File("/postgres"));
		assumeAbsent(outDir);
		try {
			logDir.mkdirs();
			outDir.mkdirs();
			// Lines before the timestamped start line are skipped, and AD_Sequence is filtered
			// out. The expected output prints the count 2 and then each table once, c_order
			// included despite its two inserts.
			Files.write(new File(logDir, "postgresql-2009-07-21_093705.log").toPath(), ("LOG: INSERT INTO m_early (a) VALUES (1)\n"
					+ "2009-07-21 10:29:48 LOG: start\n" + "LOG: INSERT INTO c_order (a) VALUES (1)\n"
					+ "LOG: UPDATE m_product SET a=1\n" + "LOG: UPDATE AD_Sequence SET a=1\n"
					+ "LOG: INSERT INTO c_order (a) VALUES (2)\n").getBytes());
			String out = run(newFolder("tablelog"), tablelog.class, "");
			assertTrue(out, out.contains("2\nc_order, m_product, "));
			String copy = read(new File(outDir, "postgresql-2009-07-21_093705.log"));
			// The copy keeps only the lines that were counted.
			assertTrue(copy, copy.contains("UPDATE m_product") && !copy.contains("AD_Sequence") && !copy.contains("m_early"));
		} finally {
			delete(new File("/postgres"));
			delete(outDir);
		}
	}

	/**
	 * Skips the test instead of failing when the path exists, so a test's cleanup never deletes
	 * files it did not create.
	 */
	private static void assumeAbsent(File file) {
		org.junit.Assume.assumeFalse(file + " exists already", file.exists());
	}
}
