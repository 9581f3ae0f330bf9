/*
 * Runs DBSynchronizer end to end on two PostgreSQL databases whose rows differ in chosen ways,
 * feeds it menu answers as typed lines, and checks what it prints and the message files it writes
 * into messages/replXMLs. setUp creates both databases and runs ReplicationImportSetup on each
 * under its own subscription name. It then inserts rows that both sides share, followed by rows
 * that only the central or only the store holds. Each test calls synchronizer to get a fresh
 * folder with export settings, two client hosts and one old backup message, then reads that folder
 * through output and messages.
 */
package org.dorrono.replication;

import static org.dorrono.replication.Support.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import org.dorrono.replication.common.DBSynchronizer;
import org.dorrono.replication.imp.ReplicationImportSetup;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DBSynchronizer between a central database and a store database whose rows differ, answered as a
 * user types: host 1 is the store, host 2 the same database as a backup server.
 */
public class DBSynchronizerTest {

	/**
	 * Shared tail of the seeding INSERTs: each statement lists its own key columns before it, so
	 * every VALUES tuple ends with the client id and org id, in that order.
	 */
	static final String ROW = "ad_client_id, ad_org_id) VALUES ";
	/**
	 * Both connections stay open for the whole class; they are used only for seeding and are
	 * closed in tearDown.
	 */
	static Connection central;
	static Connection store;

	@BeforeClass
	public static void setUp() throws Exception {
		// The database names match the dbName values written into the settings files below.
		central = newDatabase("it_sync_central");
		store = newDatabase("it_sync_store");
		// The subscription name joins the database name in the ids the tests check: store1 with
		// it_sync_store gives the receiver store1_it_sync_store.
		importSetup("it_sync_central", "central");
		importSetup("it_sync_store", "store1");
		for (Connection conn : new Connection[] { central, store })
			execute(conn, "INSERT INTO c_order (c_order_id, docstatus, " + ROW + "(100, 'CO', 1000000, 1000000), (101, 'CO', 1000000, 1000000)",
					"INSERT INTO m_product (m_product_id, " + ROW + "(201, 1000000, 1000000)",
					"INSERT INTO m_storage (m_product_id, m_locator_id, " + ROW + "(1, 1, 1000000, 1000000)",
					"INSERT INTO m_productprice (m_productprice_id, m_product_id, m_pricelist_version_id, " + ROW + "(10, 1, 1, 1000000, 0)",
					"INSERT INTO m_inventory (m_inventory_id, " + ROW + "(300, 1000000, 1000000)",
					"INSERT INTO m_inventoryline (m_inventoryline_id, m_inventory_id, " + ROW + "(3001, 300, 1000000, 1000000)");
		execute(central, "INSERT INTO c_order (c_order_id, docstatus, " + ROW + "(102, 'CO', 1000000, 1000000)",
				"INSERT INTO c_orderline (c_orderline_id, c_order_id, " + ROW + "(1021, 102, 1000000, 1000000)",
				"INSERT INTO c_payment (c_payment_id, c_order_id, " + ROW + "(1022, 102, 1000000, 1000000)",
				"INSERT INTO m_product (m_product_id, " + ROW + "(200, 1000000, 1000000)",
				"INSERT INTO m_storage (m_product_id, m_locator_id, " + ROW + "(1, 2, 1000000, 1000000)",
				"INSERT INTO m_inventoryline (m_inventoryline_id, m_inventory_id, " + ROW + "(3002, 300, 1000000, 1000000)",
				"INSERT INTO c_order (c_order_id, docstatus, isactive, " + ROW + "(104, 'VO', 'N', 1000000, 1000000)",
				"INSERT INTO c_bpartner (c_bpartner_id, " + ROW + "(500, 1000000, 1000000)",
				"INSERT INTO c_bp_customer_acct (c_bp_customer_acct_id, c_bpartner_id, " + ROW + "(5001, 500, 1000000, 1000000)",
				"INSERT INTO ad_process (ad_process_id, " + ROW + "(600, 0, 0)",
				"INSERT INTO ad_process_para (ad_process_para_id, ad_process_id, " + ROW + "(6001, 600, 0, 0)");
		execute(store, "INSERT INTO c_order (c_order_id, docstatus, " + ROW + "(103, 'CO', 1000000, 1000000)",
				"INSERT INTO c_orderline (c_orderline_id, c_order_id, " + ROW + "(1031, 103, 1000000, 1000000)",
				"INSERT INTO m_storage (m_product_id, m_locator_id, " + ROW + "(2, 1, 1000000, 1000000)",
				"INSERT INTO m_productprice (m_productprice_id, m_product_id, m_pricelist_version_id, " + ROW + "(11, 2, 1, 1000000, 0)");
	}

	/**
	 * The setup runs with an empty answer string, so the settings file gives it only the database
	 * and the subscription name.
	 */
	static void importSetup(String db, String subscription) throws Exception {
		File dir = newFolder("sync-setup-" + db);
		settings(dir, "ReplicationImportSetup.properties", "dbName=" + db, "subscriptionName=" + subscription);
		run(dir, ReplicationImportSetup.class, "");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		central.close();
		store.close();
	}

	/** Runs DBSynchronizer in a folder of its own with the given answers. */
	static File synchronizer(String name, String answers, String... args) throws Exception {
		File dir = newFolder(name);
		settings(dir, "ReplicationExportSetup.properties", "dbName=it_sync_central");
		// Host 1 names only the store database and takes the other settings by default, while host
		// 2 spells out the same database flagged isBackUpServer2, so choosing 2 makes the
		// synchronizer treat it as a backup server.
		settings(dir, "ClientDBDetails.properties", "dbName1=it_sync_store", "dbHost2=localhost", "dbPort2=5432",
				"dbName2=it_sync_store", "dbUserName2=adempiere", "dbPassword2=adempiere", "OrgID2=1000000", "isBackUpServer2=true");
		// An old draft backup of order 102 in transaction tOld; option 1 is expected to resend it
		// as tOld_recovered.xml carrying the current docstatus CO.
		Files.write(new File(dir, "messages/jmsBackups/00001_tOld.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<c_order ReplicationEvent=\"4\" TransactionName=\"tOld\" uniqueIdentifier=\"central_it_sync_central\">"
				+ "<c_order_id>102</c_order_id><docstatus>DR</docstatus></c_order>").getBytes("UTF-8"));
		// The answers go in as input lines, and args can carry the runForAll flag.
		run(dir, DBSynchronizer.class, answers, args);
		return dir;
	}

	static String output(File dir) throws Exception {
		return read(log(dir, DBSynchronizer.class));
	}

	/** The message files written into jmsMsgDir, one after another. */
	static String messages(File dir) throws Exception {
		// Joins every file name and its contents so that assertions can search across all files,
		// for example by counting "_recovered.xml".
		StringBuilder sb = new StringBuilder();
		for (String name : files(new File(dir, "messages/replXMLs")))
			sb.append(name).append(":\n").append(read(new File(dir, "messages/replXMLs/" + name)));
		return sb.toString();
	}

	@Test
	public void hostChoiceRowCountsAndTheMenuWalk() throws Exception {
		// 7 is outside the two hosts, so the prompt is repeated; 1 picks the store, and 4 and 11
		// then walk the menu.
		File dir = synchronizer("sync-hosts", "7\n1\n4\n2\n11\n");
		String out = output(dir);
		assertTrue(out, out.contains("Enter a Valid Serial Number [1 - 2]"));
		// The test expects c_order to read as in sync with a count of 3 even though the two sides
		// hold different order ids.
		assertTrue(out, out.contains("Table c_order seem to be in sync (same number of rows) 3"));
		// Payment 1022 exists only on the central server, so the counts are 1 against 0.
		assertTrue(out, out.contains("Table c_payment rows in central server 1") && out.contains("Table c_payment rows in client  server 0"));
		assertTrue(out, out.contains("Table m_inventoryline rows in central server 2"));
		// 4 goes to the next host, 11 ends
		assertEquals(out, 2, out.split("Checking DB Sysnchoronization in localhost").length - 1);
		// The menu is printed once for each host.
		assertEquals(out, 2, out.split(" 11- For exit").length - 1);

		// runForAll walks every host once and ends
		out = output(synchronizer("sync-all", "", "true"));
		assertEquals(out, 2, out.split("Checking DB Sysnchoronization in localhost").length - 1);
		// Running with no answers left must still end without an uncaught exception.
		assertFalse(out, out.contains("Exception in thread"));

		// 0 and 5 are both outside [1 - 2], and then the input runs out, so no host is ever
		// checked.
		out = output(synchronizer("sync-badhost", "0\n5\n"));
		assertFalse(out, out.contains("Checking DB Sysnchoronization"));
	}

	@Test
	public void option1RecoversWhatTheClientMissesAndAsksForWhatTheCentralServerMisses() throws Exception {
		File dir = synchronizer("sync-1", "1\n1\nc_order\ndocstatus='CO'\n11\n");
		String out = output(dir);
		// The where clause leaves out voided order 104, so only 102 (central only) and 103 (store
		// only) remain as misses.
		assertTrue(out, out.contains("clientMisses [102]") && out.contains("centralSvrMisses [103]"));
		String messages = messages(dir);
		assertTrue(messages, messages.contains("tOld_recovered.xml") && messages.contains("<docstatus>CO</docstatus>")
				&& messages.contains("reciever=\"store1_it_sync_store\""));
		// The central server asks the store for order 103 with recoveryType 1.
		assertTrue(messages, messages.contains("<TrxMisses") && messages.contains("ids=\"103\"") && messages.contains("recoveryType=\"1\""));
		assertTrue(files(new File(dir, "messages/jmsBackups")).toString(), files(new File(dir, "messages/jmsBackups")).size() == 2);
	}

	@Test
	public void option2AsksForQueriedRowsButNotFromABackupServer() throws Exception {
		// The text after "excludecolumn" is split off the where clause and sent as excludeColumn.
		File dir = synchronizer("sync-2", "1\n2\nm_product\nisactive='Y' excludecolumn updated\n11\n");
		String messages = messages(dir);
		assertTrue(messages, messages.contains("<TrxMisses") && messages.contains("recoveryType=\"2\"")
				&& messages.contains("whereClause=\" where isactive='Y' \"") && messages.contains("excludeColumn=\"updated\"")
				&& messages.contains("reciever=\"store1_it_sync_store\""));

		// Host 2 is the backup server, so option 2 is refused and replXMLs stays empty.
		dir = synchronizer("sync-2-backup", "2\n2\nm_product\nisactive='Y'\n11\n");
		assertTrue(output(dir).contains("Cannot Synchoroize Back Server DB with Center Server"));
		assertEquals("[]", files(new File(dir, "messages/replXMLs")).toString());
	}

	@Test
	public void option3WritesTheQueriedCentralRowsForTheClientOrForAll() throws Exception {
		// Both queried products go into a single recovered file with updated left out and
		// tryInsert set.
		String messages = messages(synchronizer("sync-3", "1\n3\nm_product\nm_product_id in (200, 201) excludecolumn updated\n11\n"));
		assertTrue(messages, messages.contains("<m_product_id>200</m_product_id>") && messages.contains("<m_product_id>201</m_product_id>")
				&& messages.contains("<created>") && !messages.contains("<updated>") && messages.contains("reciever=\"store1_it_sync_store\"")
				&& messages.contains("tryInsert=\"true\""));
		assertEquals(messages, 1, messages.split("_recovered.xml").length - 1);

		// A leading '*' on the where clause sends the rows without a receiver.
		messages = messages(synchronizer("sync-3-all", "1\n3\nm_product\n*m_product_id = 200\n11\n"));
		assertTrue(messages, messages.contains("<m_product_id>200</m_product_id>") && !messages.contains("reciever"));
	}

	@Test
	public void option5ReportsBothMissListsAlsoByCompositeKeys() throws Exception {
		String out = output(synchronizer("sync-5", "1\n5\nc_order\ndocstatus='CO'\n5\nm_storage\nisactive='Y'\n5\nm_productprice\nisactive='Y'\n11\n"));
		assertTrue(out, out.contains("clientMisses [102]") && out.contains("centralSvrMisses [103]"));
		// The m_storage keys are composite: the client misses (1,2) and the central server misses
		// (2,1), each printed one key column per line.
		assertTrue(out, out.contains("Client Misses : [1]\n[2]") && out.contains("centralSvrMisses [2]\n[1]"));
		// The store's price 11 (product 2, version 1) is missing on the central side, and the
		// client misses none.
		assertTrue(out, out.contains("centralSvrMisses [2]\n[1]") && out.contains("clientMisses []"));
	}

	@Test
	public void options6And7SynchroniseMissesWithRelatedAndDependedTables() throws Exception {
		// The where clause takes in rows updated in the last five days, which includes all the
		// freshly seeded rows.
		String messages = messages(synchronizer("sync-6", "1\n6\nupdated > current_date - 5\n11\n"));
		assertTrue(messages, messages.contains("tableName=\"c_order\"") && messages.contains("c_order_ID in (103)"));
		assertTrue(messages, messages.contains("tableName=\"C_Payment\"") && messages.contains("excludeColumn=\"c_order_id,c_invoice_id\""));
		assertTrue(messages, messages.contains("tableName=\"c_orderline\"") && messages.contains("tableName=\"c_ordertax\""));
		assertFalse(messages, messages.contains("(102)"));

		messages = messages(synchronizer("sync-7", "1\n7\nupdated > current_date - 5\n11\n"));
		// Option 7 pushes the central order 102 together with its line to the client.
		assertTrue(messages, messages.contains("<c_order_id>102</c_order_id>") && messages.contains("<c_orderline_id>1021</c_orderline_id>"));
		String payment = messages.substring(messages.indexOf("<C_Payment"), messages.indexOf("</C_Payment>"));
		// The payment is sent without its c_order_id column.
		assertTrue(payment, payment.contains("<c_payment_id>1022</c_payment_id>") && !payment.contains("<c_order_id>"));
		assertFalse(messages, messages.contains("<c_order_id>103</c_order_id>"));
		// the voided order's pass leaves the other missing orders, and the related tables after one
		// without misses, and those of the system client's processes, to be synchronised too
		assertTrue(messages, messages.contains("<c_order_id>104</c_order_id>") && messages.contains("<c_bp_customer_acct_id>5001<")
				&& messages.contains("<ad_process_para_id>6001<"));
	}

	@Test
	public void option8ListsInventoriesWhoseLinesDiffer() throws Exception {
		assertTrue(output(synchronizer("sync-8", "1\n8\n5\n11\n")).contains("Mismatched ids : [300]"));
	}

	@Test
	public void options9And10SendMastersAndStorageToAllServers() throws Exception {
		String messages = messages(synchronizer("sync-9", "1\n9\n11\n"));
		// Option 9 sends master data such as product 200 to every server, but no orders.
		assertTrue(messages, messages.contains("<m_product_id>200</m_product_id>") && !messages.contains("reciever"));
		assertFalse(messages, messages.contains("<c_order"));

		// the default where clause, taken with two blank lines, leaves the menu reading the next choice
		File dir = synchronizer("sync-10", "1\n10\n\n\n5\nc_order\ndocstatus='CO'\n11\n");
		messages = messages(dir);
		// The central-only storage (1,2) goes to every server.
		assertTrue(messages, messages.contains("<m_storage") && messages.contains("<m_locator_id>2</m_locator_id>") && !messages.contains("reciever"));
		String out = output(dir);
		// After option 10 the menu still reads 5 as the next choice and runs the order comparison.
		assertTrue(out, out.contains("clientMisses [102]"));
	}
}
