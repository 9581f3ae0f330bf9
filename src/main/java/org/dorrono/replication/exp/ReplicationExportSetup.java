/*
 * Prepares a PostgreSQL database for replication export. main reads a properties file into static
 * fields, then runs four steps for each configured client in a fixed order:
 * createReplicationTables, processorSetup, exportCleanup and exportSetup. The steps create or
 * patch helper tables, switch background processors on or off, delete the client's earlier export
 * and replication configuration, and insert a new export processor with its parameters, formats,
 * format lines, replication strategy, replication table rows and model validator. Every step reads
 * the same static configuration, the shared connection conn and the transaction name trxName. The
 * central, backup and mini server flags decide the delete scope, the topic name and the
 * replication type given to each table.
 */
package org.dorrono.replication.exp;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Scanner;

import org.dorrono.replication.common.DB;
import org.dorrono.replication.common.IcalUtil;

/**
 * All state and behaviour are static, so a second run in the same JVM starts from whatever the
 * previous run left in these fields.
 */
public class ReplicationExportSetup {

	/**
	 * Opened by createReplicationTables on each pass of the client loop; processorSetup and
	 * exportCleanup open it only when it is still null, and exportSetup uses it as it is.
	 */
	private static Connection conn = null;

	// AD_Table_IDs that get export formats; on the central server they replicate as masters
	static int[] tablesToReplicate = { 113, 114, 145, 155, 156, 157, 162, 175, 176, 177, 183, 184, 185, 190, 191, 197,
			201, 202, 207, 208, 210, 217, 228, 229, 249, 250, 251, 252, 254, 255, 259, 260, 261, 265, 273, 284, 289,
			291, 293, 295, 296, 297, 303, 312, 313, 314, 316, 318, 319, 320, 321, 322, 323, 324, 325, 326, 327, 329,
			333, 334, 335, 336, 348, 378, 383, 385, 390, 391, 396, 399, 407, 408, 409, 410, 422, 429, 431, 451, 453,
			473, 477, 539, 546, 548, 551, 555, 558, 559, 560, 561, 562, 563, 632, 727, 728, 735, 737, 738, 759, 760,
			762, 764, 52004, 142, 188, 53012, 53043, 53133, 52002, 52012, 52013, 53176, 53177, 53178, 53179, 53066,
			53180, 53181, 53182, 50009, 475, 476, 394, 395, 60003, 146, 209, 401, 301, 586, 770, 472, 392, 393, 60005,
			389, 798, 53018, 53019, 60002, 60006, 637, 771, 60007, 60020, 60021, 315, 266, 279, 164, 60026, 72225,
			60133, 60134, 60145, 60146, 60147, 60148, 72252, 72254, 72319, 224, 225, 226, 411, 702, 703, 60131, 60132,
			72287, 663, 664, 556, 557, 72301, 72302, 72303, 72290, 72296, 72252, 72271, 72272, 60152, 60153, 72304,
			72305, 72306, 72315, 72316, 72307, 461, 689, 72324, 72325, 72326, 72334, 72335, 270, 808, 817
	};

	// AD_Table_IDs a mini server replicates as masters
	static int[] tablesToReplicateAll = { 113, 114, 145, 155, 156, 157, 162, 175, 176, 177, 183, 184, 185, 190, 191, 197,
		201, 202, 207, 208, 210, 217, 228, 229, 249, 250, 251, 252, 301, 254, 255, 261, 265, 273, 284, 289, 291,
		293, 295, 296, 297, 303, 312, 313, 632, 637, 316, 321, 322, 323, 324, 336, 348, 378, 383, 391, 394, 395,
		396, 399, 408, 409, 422, 429, 431, 451, 453, 475, 476, 477, 546, 548, 555, 556, 557, 558, 559, 560, 561,
		562, 563, 737, 738, 764, 52004, 53012, 53043, 50009, 52002, 52012, 52013, 53176, 53177, 53178, 53179, 53180,
		53181, 53066, 53182, 60003, 146, 209, 401, 586, 770, 771, 389, 389, 798, 53018, 53019, 60002, 325, 326, 224,
		225, 226, 72287, 385, 142, 188, 60007, 60020, 60021, 315, 266, 279, 164, 60026, 72225, 60133, 60134, 60145,
		60146, 60147, 60148, 60131, 60132, 72301, 72302, 72290, 72296, 72252, 72254, 72271, 72272, 60152, 60153,
		72304, 72305, 72319, 60005, 60006, 461, 689, 72324, 72325, 270, 808, 817
		};

	// AD_Table_IDs a mini server sends to the central server
	static int[] tablesToReplicateToCentral = { 319, 320, 327, 329, 407, 410, 473, 539, 727,
		728, 762, 53133, 473, 392,
		393,
		759, 760,
		711,
		72306, 72307,
		72326, 72334, 72335
	};

	// AD_Table_IDs sent to the central server unless returns are allowed in any organization
	static int[] tablesToReplicateSpecial = { 
		259,
		260,
		314, 
		318,
		333,
		334,
		335,
		390,
		551, 
		735,
		411, 702, 703,
		663, 664,
		72303,
		72315, 72316
			};

	/**
	 * Empty, so the document loop in exportSetup inserts no AD_ReplicationDocument rows.
	 */
	static int[] docsToReplicate = {};

	/**
	 * main replaces each of these with the trimmed value from the properties file.
	 */
	static String dbHost = "localhost";
	static String dbName = "adempiere_export";
	static String userName = "adempiere";
	static String password = "YOUR_DB_PASSWORD";
	static String clientName = "Example Trading Co";
	/**
	 * Required on a mini server (neither central nor backup); processorSetup resolves it to
	 * AD_ORG_ID.
	 */
	static String OrgName = "";
	/**
	 * Transaction name passed to most DB calls here; exportSetup rolls back this transaction when
	 * any of its steps throws.
	 */
	private static String trxName = "replicationExport";
	
	/**
	 * Stays 0 unless processorSetup runs on a mini server; exportSetup then checks the currentNext
	 * value against this org's range.
	 */
	private static  int  AD_ORG_ID = 0;

	private static int dbPort = 5432;
	private static String jmsHost = "localhost";
	/**
	 * When blank, main sets it to the local host name; it becomes part of the heartbeat keys and
	 * an export processor parameter.
	 */
	private static String subscriptionName = "";
	private static String jmsMsgDir = "";

	/**
	 * A server with neither isCentralServer nor isBackupServer set is treated as a mini server
	 * throughout.
	 */
	private static boolean isCentralServer = false;
	private static boolean isBackupServer = false;
	private static boolean isBackupServerExporter = false;
	private static boolean allowReturnInAnyOrg = false;

	/**
	 * Chooses between the VirtualTopic.* topic names and the plain topic names in exportSetup.
	 */
	private static boolean isVirtualTopic = false;

	/**
	 * Has no default, and insertExpProcessor writes it unquoted into the port column, so it must
	 * hold digits.
	 */
	private static String jmsPort;
	private static String jmsMsgBackup = "";
	private static String backupSrvDir = "";

	// Disable/stop processors
	private static boolean stopAccountProcessor = false;
	private static boolean stopRequestProcessor = false;
	private static boolean stopWorkFlowProcessor = false;
	private static boolean stopAlertProcessor = false;
	private static boolean stopScheduler = false;
	private static boolean stopLDAPProcessor = false;
	private static boolean stopInOutProcessor = false;
	
	/**
	 * Stored as a quoted 'true' or 'false' processor parameter.
	 */
	private static boolean sendAsSingleMessage = true;
	/**
	 * When true, exportSetup skips the prompt about other clients with model validators, and a
	 * central server adds the client ID to its topic name.
	 */
	private static boolean isMultiClient = false;

	/**
	 * Read from the properties file in thousands and multiplied by 1000 in main; the default
	 * equals 250 times 1000.
	 */
	private static int messageSizeLimit = 250000;
	/**
	 * The org's allowed ID range is currentNextMin (inclusive) to currentNextMax (exclusive), and
	 * currentNext is the requested start value; 0 for currentNext means keep existing sequences
	 * and only raise the low ones.
	 */
	private static int currentNextMin = 0;
	private static int currentNextMax = 0;
	private static int currentNext = 0;
	
	/**
	 * Filled in exportSetup with every non-view AD_Table_ID and never cleared, so later clients in
	 * the loop add the same IDs again; contains() gives the same answers either way.
	 */
	private static ArrayList<Integer> tableIds = new ArrayList<Integer>();

	/**
	 * @param args
	 * @throws UnknownHostException
	 */
	public static void main(String[] args) throws UnknownHostException {
		// Runs in this order: load the properties, validate them, push the DB settings to
		// IcalUtil, then run the four setup steps for each client name.
		System.out.println(" in main()-----------------");
		// Resolved against the working directory unless the first argument names another file.
		String propertiesfile = "ReplicationExportSetup.properties";
		if (args.length > 0) {
			propertiesfile = args[0];
			System.out.println("setting properties file to " + propertiesfile);
		}

		// Prints the sizes of the first three table lists.
		System.out.println(tablesToReplicate.length + " " + tablesToReplicateAll.length + " " + tablesToReplicateToCentral.length);

		Properties properties = new Properties();
		FileInputStream fis = null;
		String clientList = null;
		try {
			// The stream is closed right after load, so the catch block only has to close it when
			// opening or loading fails.
			fis = new FileInputStream(propertiesfile);
			properties.load(fis);
			fis.close();
			// Each key read straight through getProperty(...).trim() must be present: a missing
			// key gives null, and trim then throws a NullPointerException, which the IOException
			// handler below does not catch.
			dbHost = properties.getProperty("dbHost").trim();
			dbName = properties.getProperty("dbName").trim();
			userName = properties.getProperty("dbUserName").trim();
			password = properties.getProperty("dbPassword").trim();
			// Any text that is not an integer throws NumberFormatException here and ends main.
			dbPort = new Integer(properties.getProperty("dbPort").trim());
			clientList = properties.getProperty("clientName").trim();
			jmsHost = properties.getProperty("jmsHost").trim();
			jmsPort = properties.getProperty("jmsPort").trim();
			jmsMsgDir = properties.getProperty("jmsMsgDir").trim();
			jmsMsgBackup = properties.getProperty("jmsMsgBackup").trim();
						
			// Optional key: a missing or blank value keeps the default, which is empty.
			String temp2 = properties.getProperty("backupSrvDir");
			if (temp2 != null && temp2.trim().length() >0)	
				backupSrvDir = temp2.trim();
			
			
			// parseBoolean returns true only for "true" in any letter case; every other text, such
			// as "yes" or "1", gives false.
			isCentralServer = Boolean.parseBoolean(properties.getProperty("isCentralServer").trim());
			isBackupServer = Boolean.parseBoolean(properties.getProperty("isBackupServer").trim());
			
			String temp4 = properties.getProperty("isBackupServerExporter");
			if (temp4 != null && temp4.trim().length() >0)	
				isBackupServerExporter = Boolean.parseBoolean(temp4.trim());
			
			String temp = properties.getProperty("allowReturnInAnyOrg");
			if (temp != null && temp.trim().length() != 0) {
				allowReturnInAnyOrg = Boolean.parseBoolean(temp.trim());
			}

			// All three are required integers; their use is traced in exportSetup.
			currentNext = new Integer(properties.getProperty("currentNext").trim());
			currentNextMin = new Integer(properties.getProperty("currentNextMin").trim());
			currentNextMax = new Integer(properties.getProperty("currentNextMax").trim());

			messageSizeLimit = new Integer(properties.getProperty("messageSizeLimit").trim());
			// Worked case: a property value of 300 gives 300000.
			messageSizeLimit *=1000;

			stopAccountProcessor = Boolean.parseBoolean(properties.getProperty("stopAccountProcessor").trim());
			stopRequestProcessor = Boolean.parseBoolean(properties.getProperty("stopRequestProcessor").trim());
			stopWorkFlowProcessor = Boolean.parseBoolean(properties.getProperty("stopWorkFlowProcessor").trim());
			stopAlertProcessor = Boolean.parseBoolean(properties.getProperty("stopAlertProcessor").trim());
			stopScheduler = Boolean.parseBoolean(properties.getProperty("stopScheduler").trim());
			stopLDAPProcessor = Boolean.parseBoolean(properties.getProperty("stopLDAPProcessor").trim());
			stopInOutProcessor = Boolean.parseBoolean(properties.getProperty("stopInOutProcessor").trim());
			
			sendAsSingleMessage = Boolean.parseBoolean(properties.getProperty("sendAsSingleMessage").trim());

			// A present but blank value parses to false, the same as the default.
			String temp1 = properties.getProperty("isMultiClient");
			if (temp1 != null)
				isMultiClient = Boolean.parseBoolean(temp1.trim());
			subscriptionName = properties.getProperty("subscriptionName").trim();
			
			String temp3 = properties.getProperty("isVirtualTopic");
			if (temp3 != null)
				isVirtualTopic = Boolean.parseBoolean(temp3.trim());

			System.out.println("----------------after setting flags");

			String temp5 = properties.getProperty("OrgName");
			if (temp5 != null && temp5.trim().length()>0)
				OrgName = temp5.trim();
			
			// A mini server cannot pick an org without OrgName, so the run stops here with exit
			// status 0 before any database work.
			if (!isCentralServer && !isBackupServer &&  (OrgName == null || OrgName.trim().length() == 0))
			{
				System.err.println("Organization name is mandatory for Mini server setup");
				System.exit(0);
			}
		} catch (IOException e) {
			System.out.println("Could not open properties file for ReplicationExportSetup " + propertiesfile);
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		// Gives heartbeat keys and the subscriptionName parameter a per-host default.
		if (subscriptionName == null || subscriptionName.trim().length() == 0) {
			subscriptionName = InetAddress.getLocalHost().getHostName();
		}
		
		// A backup server exporter stops here with status 0, before it touches the database.
		if(isBackupServerExporter)
		{
			System.err.println("No Need to run Export Set up for Back Up Server Exporter");
			System.exit(0);
		}

		// IcalUtil keeps these settings; insertADReplicationSequence later reads the database name
		// back through IcalUtil.getDbName.
		IcalUtil.setDbHost(dbHost);
		IcalUtil.setDbName(dbName);
		IcalUtil.setDbUserName(userName);
		IcalUtil.setDbPassword(password);
		IcalUtil.setDbPort(dbPort);
		
		try {
			// A mini server may hold only one client
			if (!isCentralServer) {
				// Worked case: "ClientA,ClientB" splits into two names, so a central server
				// processes both, while any other server stops.
				if (clientList.split(",").length > 1) {
					System.out.println("Mini server cannot have more than one client lsit");
					System.exit(0);
				}
			}

			// Names are not trimmed after the split, so "A, B" makes the second name " B" with a
			// leading space.
			for (int a = 0; a < clientList.split(",").length; a++) {
				// Cleanup must run before exportSetup for the same client, because exportSetup
				// inserts fresh rows that the earlier rows would otherwise sit beside.
				clientName = clientList.split(",")[a];

				// 1. createReplicationTables
				createReplicationTables();

				// 2. Update/ProcessorSetup
				processorSetup();

				// 3. Cleanup
				exportCleanup();

				// 4. ExportSteup
				exportSetup();
			}
		}
		catch (Exception e) {
			// Any exception from a step ends the run with status 1; clients already finished in
			// this loop keep their changes.
			e.printStackTrace();
			System.exit(1);
		}

	}

	/**
	 * Method for Creating Replication Required tables
	 * 
	 * @throws Exception
	 */
	private static void createReplicationTables() throws Exception {
		// Each call opens a new connection into conn, which the later steps for this client reuse.
		try {
			conn = DB.getDBConnection(dbHost, dbName, userName, password, dbPort);
			int AD_CLIENT_ID;
			AD_CLIENT_ID = IcalUtil.getClientID(conn, clientName);
			ResultSet rs = null;
			DatabaseMetaData dbm = conn.getMetaData();
			String tableName = "AD_ReplicationSequence";
			// Names are lowercased because PostgreSQL stores unquoted identifiers in lower case,
			// and the metadata lookup matches them exactly.
			rs = dbm.getTables(null, null, tableName.toLowerCase(), null);
			if (rs.next()) {
				System.out.println("AD_ReplicationSequence table exists");

			} else {
				System.out.println("AD_ReplicationSequence table does not exists");
				createADReplicationSequence(conn, tableName);
			}
			// Runs whether the table was just created or already existed; on a rerun the primary
			// key rejects the same keys and insertADReplicationSequence swallows that error.
			insertADReplicationSequence(conn, tableName);

			tableName = "Exp_ServerProcess";
			rs = dbm.getTables(null, null, tableName.toLowerCase(), null);
			if (rs.next()) {
				// recreate the unique constraint on process and client
				String indexChange = "alter table Exp_ServerProcess drop constraint exp_serverprocess_ad_process_id_key";
				DB.executeUpdate(indexChange, trxName);
				// The new unique key covers process and client together, so the same three process
				// IDs can be inserted once for each client in the loop.
				indexChange = "alter table Exp_ServerProcess add constraint exp_serverprocess_ad_process_id_key unique  (ad_process_id,ad_client_id)";
				DB.executeUpdate(indexChange, trxName);
				System.out.println("Exp_ServerProcesses table exists");

			} else {
				System.out.println("Exp_ServerProcesses table does not exists");
				createExpServerProcessorTable(conn, tableName);
			}
			// One row per process for this client; on a rerun the (ad_process_id, ad_client_id)
			// key rejects the row and insertExpServerProcessor hides the error.
			insertExpServerProcessor(conn, AD_CLIENT_ID, 103, "org.adempiere.server.rpl.imp.PriceListProcess");
			insertExpServerProcessor(conn, AD_CLIENT_ID, 500, "org.adempiere.server.rpl.imp.StockClearImportProcess");
			insertExpServerProcessor(conn, AD_CLIENT_ID, 501, "org.adempiere.server.rpl.imp.StockTransferImportProcess");
			tableName = "TrxReplicationStatus";
			rs = dbm.getTables(null, null, tableName.toLowerCase(), null);
			if (rs.next()) {
				System.out.println("TrxReplicationStatus table exists");
				// The pattern %created% can match other columns, so the loop below keeps only an
				// exact, case-insensitive match on created.
				rs = dbm.getColumns(null, null, tableName.toLowerCase(), "%created%");
				boolean found = false;
				while (rs.next()) {
					String dd = rs.getString("column_name");
					if (dd.equalsIgnoreCase("created"))
						found = true;

				}
				// An older table without created gets both AD_Client_ID and created in that order,
				// each through its own statement.
				if (!found) {
					Statement st = conn.createStatement();
					String alter = "ALTER Table TrxReplicationStatus ADD COLUMN  AD_Client_ID NUMERIC(10,0)";
					int res = st.executeUpdate(alter);
					st.close();

					st = conn.createStatement();
					alter = "ALTER Table TrxReplicationStatus ADD COLUMN  created timestamp without time zone DEFAULT now()";
					res = st.executeUpdate(alter);
					st.close();

				}

			} else {
				System.out.println("TrxReplicationStatus table does not exists");

				createTrxReplicationStatusTable(conn, tableName);
			}
		}

		catch (SQLException e) {
			// A SQLException is rolled back and printed but not rethrown, so main goes on to
			// processorSetup for this client.
			System.out.println("Creation of Tabel AD_ReplicationSequence ");
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} catch (Exception e) {
			// Any other exception is rolled back and rethrown with only its message, which makes
			// main exit with status 1.
			System.out.println("Creation of Tabel AD_ReplicationSequence ");
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Builds the INSERT from literal values; any failure, such as a duplicate row on a rerun, is
	 * silently ignored.
	 */
	private static void insertExpServerProcessor(Connection dbConn, int adClientId, int processId, String className) {
		String sqlExp;
		try {
			sqlExp = "INSERT INTO exp_serverprocess (ad_client_id,ad_process_id,className) VALUES (" + adClientId + "," + processId + ",'" + className + "')";
			insertRow(dbConn, sqlExp);
		} catch (Exception e) {
		}

	}

	/**
	 * Returns the update count of the CREATE statement, or -1 after printing the error;
	 * createReplicationTables ignores the result.
	 */
	private static int createExpServerProcessorTable(Connection dbConn, String tableName) {

		try {
			Statement st = dbConn.createStatement();

			// SERIAL gives each row its own key, and the unique key allows one class per process
			// for each client.
			String table = "CREATE TABLE " + tableName.toLowerCase() + "(" + "exp_serverprocess_id SERIAL ," + "ad_process_id numeric(10),"
					+ "ad_client_id numeric(10)," + "className varchar(100)," + "CONSTRAINT exp_serverProcess_pkey PRIMARY KEY (exp_serverprocess_id),"
					+ "constraint exp_serverprocess_ad_process_id_key unique  (ad_process_id,ad_client_id))";

			int res = st.executeUpdate(table);
			st.close();
			st = null;
			return res;

		} catch (Exception e) {
			System.out.println("Exception in create process table");

			e.printStackTrace();

		}
		return -1;

	}

	/**
	 * Adds an exporter key and an importer key, each starting at sequence 0. Worked case:
	 * subscription name pos-01 and database shop give pos_01_shop_exporter_Heartbeat and
	 * pos_01_shop_importer_Heartbeat.
	 */
	private static void insertADReplicationSequence(Connection dbConn, String tablename) {
		// insert value into ad_replicationSequence
		// (uniqueid, sequenceno)
		String sqlExp, sqlImp;
		try {
			// UniqueId is varchar(60), so a longer host and database name fails to insert, and the
			// catch below ignores the failure.
			String uniqID = subscriptionName.replace("-", "_");
			uniqID += "_" + IcalUtil.getDbName();
			String uniqIDExp = uniqID + "_exporter_Heartbeat";
			String uniqIDImp = uniqID + "_importer_Heartbeat";

			System.out.println("Inside AD_ReplicationSequence.java, uniqId of system: " + uniqID);

			sqlExp = "INSERT INTO " + tablename.toLowerCase() + "(UniqueId, SequenceNo) VALUES ('" + uniqIDExp + "',0)";

			insertRow(dbConn, sqlExp);

			sqlImp = "INSERT INTO " + tablename.toLowerCase() + "(UniqueId, SequenceNo) VALUES ('" + uniqIDImp + "',0)";
			insertRow(dbConn, sqlImp);
		} catch (Exception e) {
		}

	}

	/**
	 * Logs the SQL and the affected row count; SQL errors go to the caller, which decides whether
	 * to ignore them.
	 */
	private static void insertRow(Connection dbConn, String sql) throws SQLException {
		System.out.println("sql: " + sql);
		Statement st = dbConn.createStatement();
		int res = st.executeUpdate(sql);

		if (res != 0)
			System.out.println(res + " rows inserted");
		else
			System.out.println("No rows were inserted");
		st.close();
		st = null;
	}

	/**
	 * UniqueId is the primary key, so each heartbeat key can hold only one row.
	 */
	private static int createADReplicationSequence(Connection dbConn, String tablename) throws SQLException {
		Statement st = dbConn.createStatement();
		String table = "CREATE TABLE " + tablename.toLowerCase() + "(" + "UniqueId varchar(60), SequenceNo numeric(10), " + "CONSTRAINT ad_replicationsequence_pkey PRIMARY KEY (UniqueId))";
		int res = st.executeUpdate(table);
		st.close();
		st = null;

		return res;
	}

	/**
	 * ProcessorSetup
	 * 
	 * @throws Exception
	 */
	public static void processorSetup() throws Exception {
		// Opens a connection only when createReplicationTables left none.
		if (conn == null)
			conn = DB.getDBConnection(dbHost, dbName, userName, password, dbPort);
		int AD_CLIENT_ID;

		AD_CLIENT_ID = IcalUtil.getClientID(conn, clientName);
		// Central and backup servers skip the org lookup, so AD_ORG_ID stays 0 for them.
		if (!isCentralServer && !isBackupServer)
			AD_ORG_ID = IcalUtil.getOrgID(conn, OrgName, AD_CLIENT_ID);

		if (!isCentralServer) {
			// Applies to backup servers as well as mini servers, because only the central server
			// is excluded.
			String sql = "update ad_sysconfig set value='Q' where name='CLIENT_ACCOUNTING' and ad_client_id=" + AD_CLIENT_ID;
			int a = DB.executeUpdate(sql, null);

			System.out.println("Updated CLIENT_ACCOUNTING :" + a);
		}

		// Each call switches one processor table; stopInOutProcessor is not passed to any of these
		// calls.
		updateProcessor("C_AcctProcessor", stopAccountProcessor, AD_CLIENT_ID);
		updateProcessor("R_RequestProcessor", stopRequestProcessor, AD_CLIENT_ID);
		updateProcessor("AD_WorkFlowProcessor", stopWorkFlowProcessor, AD_CLIENT_ID);
		updateProcessor("AD_AlertProcessor", stopAlertProcessor, AD_CLIENT_ID);
		updateProcessor("AD_Scheduler", stopScheduler, AD_CLIENT_ID);
		updateProcessor("AD_LdapProcessor", stopLDAPProcessor, AD_CLIENT_ID);

	}

	/*
	 * stopAccountProcessor=false stopRequestProcessor = false stopWorkFlowProcessor
	 * = false stopAlertProcessor =false
	 */
	public static void updateProcessor(String tableName, boolean stopProcessor, int AD_CLIENT_ID) throws Exception {

		// On a non-central server the first update switches off every row of the table for all
		// clients; the second then sets only this client's rows. The net effect is that only this
		// client's processors can stay active there, and only when the stop flag is false.
		try {

			if (!isCentralServer)
				System.out.println("Made processor: " + tableName + " isactive ='N'"
						+ DB.executeUpdate("UPDATE " + tableName + " SET isActive = 'N' ", null));

			String isActive = "Y";
			if (stopProcessor) {
				isActive = "N";
				System.out.println("-----------------------------" + isActive);

			}
			// tableName goes straight into the SQL text, so callers must pass a real table name.
			StringBuffer sql = new StringBuffer("UPDATE " + tableName + " SET isActive = '" + isActive + "' ");

			sql.append("WHERE AD_CLIENT_ID = ");
			sql.append(AD_CLIENT_ID);
			System.out.println(sql.toString());
			String trx = null;
			DB.executeUpdate(sql.toString(), trx);

		} catch (Exception e) {
			// Only the message of the original exception is kept in the new one.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Cleanup
	 */
	private static int exportCleanup() throws Exception {
		// A failed connect is only printed, so the calls below then run with a null connection.
		if (conn == null) {
			try {
				conn = DB.getDBConnection(dbHost, dbName, userName, password, dbPort);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Returned at the end, although main ignores the result.
		int AD_CLIENT_ID = IcalUtil.getClientID(conn, clientName);
		System.out.println("Main: AD_Client_ID for ClientName = " + AD_CLIENT_ID);

		// References are cleared before the deletes below: the client's strategy link first, then
		// the strategy's processor link.
		update_ADClient_ReplStrategyID(conn, AD_CLIENT_ID);
		update_AD_RepStrategy_ExpProcID(conn, AD_CLIENT_ID);

		// Deletes go from children to parents: parameters, processors, format lines, formats and
		// processor types, then replication documents, tables, replication rows and strategies.
		int ExpProcessorParameters = delete(conn, AD_CLIENT_ID, "EXP_PROCESSORPARAMETER");
		System.out.println("Main: " + ExpProcessorParameters + " rows were deleted from EXP_PROCESSORPARAMETERS");
		int ExpProcessor = delete(conn, AD_CLIENT_ID, "EXP_PROCESSOR");
		System.out.println("Main: " + ExpProcessor + " rows were deleted from EXP_PROCESSOR");
		int ExpFormatline = delete(conn, AD_CLIENT_ID, "EXP_FORMATLINE");
		System.out.println("Main: " + ExpFormatline + " rows were deleted from EXP_FORMATLINE");
		int ExpFormat = delete(conn, AD_CLIENT_ID, "EXP_FORMAT");
		System.out.println("Main: " + ExpFormat + " rows were deleted from EXP_FORMAT");
		int ExpProcType = delete(conn, AD_CLIENT_ID, "EXP_PROCESSOR_TYPE");
		System.out.println("Main: " + ExpProcType + " rows were deleted from EXP_PROCESSOR_TYPE");

		int AdReplDoc = delete(conn, AD_CLIENT_ID, "AD_REPLICATIONDOCUMENT");
		System.out.println("Main: " + AdReplDoc + " rows were deleted from AD_REPLICATIONDOCUMENT");
		int AdReplTable = delete(conn, AD_CLIENT_ID, "AD_REPLICATIONTABLE");
		System.out.println("Main: " + AdReplTable + " rows were deleted from AD_REPLICATIONTABLE");
		delete(conn, AD_CLIENT_ID, "AD_REPLICATION");

		// On a mini server delete has no client filter, so every ws_application row goes.
		if (!isCentralServer) {
			int AdReplStrat = delete(conn, AD_CLIENT_ID, "ws_application");
			System.out.println("Main: " + AdReplStrat + " rows were deleted from ws_application");
		}

		int AdReplStrat = delete(conn, AD_CLIENT_ID, "AD_REPLICATIONSTRATEGY");
		System.out.println("Main: " + AdReplStrat + " rows were deleted from AD_REPLICATIONSTRATEGY");

		int AdModelValidator = delete(conn, AD_CLIENT_ID, "AD_MODELVALIDATOR");
		// Also removes system-level validators (client 0) on the central server. On other servers
		// the previous call already removed every row without a filter, so this one returns 0.
		int otherModelValidators = delete(conn, 0, "AD_MODELVALIDATOR");
		AdModelValidator += otherModelValidators;
		System.out.println("Main: " + AdModelValidator + " rows were deleted from AD_MODELVALIDATOR");
		return AD_CLIENT_ID;

	}

	/**
	 * ExportSteup
	 */
	private static void exportSetup() throws Exception {
		// Runs after exportCleanup for the same client, so the IDs and rows created here replace
		// the ones deleted there.
		try {

			int AD_CLIENT_ID = IcalUtil.getClientID(conn, clientName);

			// Mini servers get their currentnext range
			if (!isCentralServer && !isBackupServer) {
				// Only orgs with no range (null or 0) get the configured one; orgs that already
				// have a range keep it.
				String update = "update ad_orginfo set currentnextmin=" + currentNextMin + " ,currentnextmax=" + currentNextMax
						+ " where (currentnextmin is null or currentnextmin =0) and ad_client_id=" + AD_CLIENT_ID;

				System.out.println("updated OrgInfo with currentnextmin and max :" + DB.executeUpdate(update, null));

			}

			// Validate currentNext value
			if (currentNext != 0) {
				if (!isCentralServer && !isBackupServer)
				{
					// Range test is min <= currentNext < max. Worked case: min 1000000 and max
					// 2000000 accept 1999999 but reject 2000000, and then the query finds no row.
					String sql = "select ad_org_id from ad_orgInfo where (currentnextmin <=" + currentNext + " and currentnextmax > " + currentNext + ") and ad_org_id="+ AD_ORG_ID;
	
					int id = DB.getSQLValue(null, sql);
					// The code treats -1 from getSQLValue as no matching row and stops with status
					// 0.
					if (id == -1) {
	
						System.err.println("Current next value should be between " + currentNextMin + " and " + currentNextMax);
						System.exit(0);
					}
				}
				// Always passes org 0, not AD_ORG_ID.
				setUpSequenceIds(AD_CLIENT_ID, 0, currentNext);
			} 
			else
			{
				if (!isCentralServer  && !isBackupServer)
				{
					// Update the current next for the tables, if the current next is less than minimum
					// required
					StringBuffer sb = new StringBuffer();
					// Builds a comma-separated ID list from tablesToReplicate, which is used here
					// even on a mini server.
					for (int i = 0; i < tablesToReplicate.length; i++) {
						if (i != 0)
							sb.append(",");
	
						sb.append(tablesToReplicate[i]);
	
					}
					// Finds table sequences of the listed tables that are still below
					// currentNextMin.
					String seqSelect = "select name from ad_sequence where name in (select tablename from ad_table where ad_table_id in (" + sb.toString() + ")) and istableid ='Y' and currentnext < " + currentNextMin;
					PreparedStatement pstmt = DB.prepareStatement(seqSelect);
					ResultSet rs = pstmt.executeQuery();
					String temp = "";
					while (rs.next()) {
						temp += rs.getString(1);
						temp += ",";
					}
					DB.close(rs, pstmt);
					if (temp.trim().length() > 0) {
						System.err.println("CurrentNext for following tables are less than current next so updating " + temp);
						// Worked case: with currentNextMin 5000000, a listed table sequence at
						// 1200 is set to 5000000, while one at 5000100 is left alone.
						String sql = "UPDATE ad_sequence SET currentNext=" + currentNextMin + " where name in (select tablename from ad_table where ad_table_id in (" + sb.toString() + ")) and istableid ='Y' and currentnext < " + currentNextMin;
						System.out.println("Update current next for " + DB.executeUpdate(sql, trxName) + " rows");
					}
				} // end for mini server
			}

			// 1.insert ExpProcessorType
			int ExpProcessorTypeID = insertExpProcessorType(AD_CLIENT_ID);
			// 2.insert ExpProcessor
			int ExpProcessorID = insertExpProcessor(AD_CLIENT_ID, ExpProcessorTypeID);
			
			// Holds a quoted SQL literal because insertExpProcessorparameter writes its arguments
			// into the SQL unchanged.
			String topic = null;

			// Only tables in this set get formats and replication rows, so listed IDs absent from
			// the database or marked as views are skipped.
			String tableSql = "select ad_table_id from ad_table where isview ='N'";
			PreparedStatement pstmt = DB.prepareStatement(tableSql);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				tableIds.add(rs.getInt(1));
			}
			DB.close(rs, pstmt);
			// Ask whether to stop when other clients with model validators exist
			String sql = "select ad_client_id from ad_client where isactive='Y' and modelvalidationclasses is not null and ad_client_id not in (0,11," + AD_CLIENT_ID + ")";

			// Looks for another active client with model validators, other than clients 0, 11 and
			// this one; -1 means none was found.
			int id = DB.getSQLValue(trxName, sql);

			// The prompt appears only when such a client exists and isMultiClient is false;
			// answering y ends the run with status 0.
			if (id != -1 && !isMultiClient && confirmMultiClient()) {
				System.exit(0);
			}

			// 9.insert ExpProcessorparameter
			if(isCentralServer)
			{
				// Worked case: a central server with virtual topics and multi-client mode for
				// client 1000000 gets 'VirtualTopic.DLS_1000000'.
				if(isVirtualTopic)
				{
					topic = "'VirtualTopic.DLS'";
					if(isMultiClient)
						topic = "'VirtualTopic.DLS_"+AD_CLIENT_ID+"'";
				}else
				{
					topic = "'Download2localservers'";
					if(isMultiClient)
						topic = "'Download2localservers_"+AD_CLIENT_ID+"'";
				}
			} else	
			{
				if(isVirtualTopic)
				{
					topic = "'VirtualTopic.UCS'";
				}else
				{
					topic = "'Upload2centralServer'";
				}
			}
			// The second argument lands in the value column as the parameter key, and the third
			// becomes parametervalue; both must already be valid SQL literals.
			insertExpProcessorparameter(AD_CLIENT_ID, ExpProcessorID, "'topicName'", topic);
			insertExpProcessorparameter(AD_CLIENT_ID, ExpProcessorID, "'protocol'", "'tcp'");
			// Written without quotes, as a number.
			insertExpProcessorparameter(AD_CLIENT_ID, ExpProcessorID, "'clientID'", String.valueOf(AD_CLIENT_ID));
			insertExpProcessorparameter(AD_CLIENT_ID, ExpProcessorID, "'timeToLive'", "1000000");
			insertExpProcessorparameter(AD_CLIENT_ID, ExpProcessorID, "'isDeliveryModePersistent'", "'true'");
			insertExpProcessorparameter(AD_CLIENT_ID, ExpProcessorID, "'sendMsgImmediate'", "'false'");

			// Backslashes are doubled because the paths go inside PostgreSQL E'' strings, where a
			// backslash starts an escape; C:\jms becomes C:\\jms in SQL and is stored as C:\jms.
			jmsMsgDir = jmsMsgDir.replace("\\", "\\\\");
			jmsMsgBackup = jmsMsgBackup.replace("\\", "\\\\");
			if (backupSrvDir != null && backupSrvDir.trim().length() > 0) 
			{
				backupSrvDir = backupSrvDir.replace("\\", "\\\\");
			}
			insertExpProcessorparameter(AD_CLIENT_ID, ExpProcessorID, "'jmsMsgDir'", "E'" + jmsMsgDir + "'");
			insertExpProcessorparameter(AD_CLIENT_ID, ExpProcessorID, "'jmsMsgBackup'", "E'" + jmsMsgBackup + "'");
			// The backup directory parameter is written only on the central server, and only when
			// it is set.
			if (backupSrvDir != null && backupSrvDir.trim().length() > 0 && isCentralServer)
				insertExpProcessorparameter(AD_CLIENT_ID, ExpProcessorID, "'backupSrvDir'", "E'" + backupSrvDir + "'");

			insertExpProcessorparameter(AD_CLIENT_ID, ExpProcessorID, "'subscriptionName'", "'" + subscriptionName + "'");
			insertExpProcessorparameter(AD_CLIENT_ID, ExpProcessorID, "'sendAsSingleMessage'", "'" + sendAsSingleMessage + "'");
			insertExpProcessorparameter(AD_CLIENT_ID, ExpProcessorID, "'isCentralServer'", "'" + isCentralServer + "'");
			insertExpProcessorparameter(AD_CLIENT_ID, ExpProcessorID, "'isVirtualTopic'", "'" + isVirtualTopic + "'");
			
			// added for currentnext checking
			insertExpProcessorparameter(AD_CLIENT_ID, ExpProcessorID, "'currentNextMax'", String.valueOf(currentNextMax));
			insertExpProcessorparameter(AD_CLIENT_ID, ExpProcessorID, "'currentNextMin'", String.valueOf(currentNextMin));
			insertExpProcessorparameter(AD_CLIENT_ID, ExpProcessorID, "'messageSizeLimit'", String.valueOf(messageSizeLimit));
			// Each existing table in tablesToReplicate gets one export format and its format
			// lines, on every server type.
			int EXPFormatID =0;
			for (int i = 0; i < tablesToReplicate.length; i++) {
				if (tableIds.contains(tablesToReplicate[i])){
					// 3.insert ExpFormat
					EXPFormatID = insertExpFormat(AD_CLIENT_ID, tablesToReplicate[i]);
					// 5.insert ExpFormatlines
					prepareExpFormatlines(AD_CLIENT_ID, tablesToReplicate[i], EXPFormatID);
				}
			}

			// 6.insert AD_ReplResplStrategy
			int ADReplicationStrategyID = insertADReplStrategy(AD_CLIENT_ID, ExpProcessorID);
			// 7.insert ADReplDocument
			for (int i = 0; i < docsToReplicate.length; i++) {
				// Does not run while docsToReplicate is empty.
				insertADReplDocument(AD_CLIENT_ID, ADReplicationStrategyID, docsToReplicate[i]);
			}
			// 8.insert ADReplTable
			if (isCentralServer) {
				// On the central server every listed table is a master (M), except IDs 270 and
				// 808, which get type L.
				for (int i = 0; i < tablesToReplicate.length; i++) {
					if (tableIds.contains(tablesToReplicate[i])) {
						String replicationType = "M";
						if (tablesToReplicate[i] == 270 || tablesToReplicate[i]==808){
							replicationType = "L";
						}
						insertADReplTable(AD_CLIENT_ID, ADReplicationStrategyID, tablesToReplicate[i], replicationType);
					}
				}
			} else {

				// A mini server takes its master (M) tables from tablesToReplicateAll rather than
				// tablesToReplicate.
				for (int i = 0; i < tablesToReplicateAll.length; i++) {
					if (tableIds.contains(tablesToReplicateAll[i])) {
						insertADReplTable(AD_CLIENT_ID, ADReplicationStrategyID, tablesToReplicateAll[i], "M");
					}
				}

				// These tables get type C in this strategy.
				for (int i = 0; i < tablesToReplicateToCentral.length; i++) {
					if (tableIds.contains(tablesToReplicateToCentral[i])) {
						insertADReplTable(AD_CLIENT_ID, ADReplicationStrategyID, tablesToReplicateToCentral[i], "C");
					}
				}

				// These are C unless allowReturnInAnyOrg is true; then they are M, the same as
				// master tables.
				for (int i = 0; i < tablesToReplicateSpecial.length; i++) {

					if (tableIds.contains(tablesToReplicateSpecial[i])) {
						String replicationType = "C";
						if (allowReturnInAnyOrg) {
							replicationType = "M";
						}
						insertADReplTable(AD_CLIENT_ID, ADReplicationStrategyID, tablesToReplicateSpecial[i], replicationType);
					}
				}
			}

			// 10.insert AD_ReplModelValidator
			insertADModelValidator(AD_CLIENT_ID);
			// 11.update AD_ReplClient
			updateADClient(AD_CLIENT_ID, ADReplicationStrategyID);

			// Menu changes and constraint drops apply only to mini servers.
			if (!isCentralServer && !isBackupServer) {
				inActivateMenus();
				dropContraintInMiniServer();
			}

			System.out.println("Export set up complete!!!");

		}

		catch (Exception ex) {
			// Rolls back trxName, then rethrows only the message, so main exits with status 1.
			try {
				DB.rollback(false, trxName);
			} catch (SQLException e) {
				System.out.println("failed to rollback");
				e.printStackTrace();
			}
			ex.printStackTrace();
			System.out.println("Exiting............");
			throw new Exception(ex.getMessage());

		}

		finally {
			// Runs whether setup succeeded or failed.
			DB.closeTarget();
		}
	}

	/**
	 * Switches off whole menu categories, then switches a fixed set of menu IDs back on.
	 */
	public static void inActivateMenus() {
		System.out.println("In Activate Webmenus in Mini servers");

		String updateSql = "UPDATE u_webmenu set isactive='N'" +
							" where lower(category) in ('entities','activities','entries','setup','product','accounts','users','management')";
		int noRows = DB.executeUpdate(updateSql, trxName);
		System.out.println("Updated menus "  + noRows);

		System.out.println("Activating few menus "  );		
		// Must run after the category update, which would otherwise switch these entries off
		// again.
		updateSql = "UPDATE u_webmenu set isactive='Y'" + 
							" where u_webmenu_id in " + 
								"(1000022,1000053, 1000384, 1000071, 1000098, 1000086, 1000084,1000383,1000057,1000059,1000347,1000430,500002,1000266,1000381)";
		 noRows = DB.executeUpdate(updateSql, trxName);
		System.out.println("Activated menus "  + noRows);

	}

	/**
	 * Every drop uses if exists, so running setup again does not fail on a constraint that is
	 * already gone.
	 */
	public static void dropContraintInMiniServer() {
		System.out.println(" Dropping Contraints ...");

		String sql = "ALTER TABLE c_loyaltyredemption DROP constraint if exists  c_invoice_c_loyaltyredemption";
		DB.executeUpdate(sql, trxName);
		sql = "ALTER TABLE c_loyaltyredemption DROP constraint if exists c_invoiceline_c_loyaltyredemption";
		DB.executeUpdate(sql, trxName);
		sql = "ALTER TABLE c_loyaltyredemption DROP constraint if exists c_order_c_loyaltyredemption";
		DB.executeUpdate(sql, trxName);
		sql = "ALTER TABLE c_loyaltyredemption DROP constraint if exists c_payment_c_loyaltyredemption";
		DB.executeUpdate(sql, trxName);

		sql = "ALTER TABLE c_loyaltypoints DROP constraint if exists loyaltypoints_invoice_id";
		DB.executeUpdate(sql, trxName);
		sql = "ALTER TABLE c_loyaltypoints DROP constraint if exists loyaltypoints_invoiceline_id";
		DB.executeUpdate(sql, trxName);

		sql = "ALTER TABLE c_voucher DROP constraint if exists  cinvoice_cvoucher";
		DB.executeUpdate(sql, trxName);
		sql = "ALTER TABLE c_voucher DROP constraint if exists cpayment_cvoucher";
		DB.executeUpdate(sql, trxName);

		sql = "ALTER TABLE c_voucher_redeem DROP constraint if exists cinvoice_cvoucherredeem";
		DB.executeUpdate(sql, trxName);

	}

	/**
	 * Prompts when the requested start is below the highest current value. Worked case: with a
	 * maximum of 1000450 and currentNext 1000000 the user is asked; with 1000500 the updates run
	 * without a prompt.
	 */
	public static void setUpSequenceIds(int ad_client_id, int ad_org_id, int currentNext) throws Exception {
		// Rows of client 0 are included, so the maximum also covers system sequences.
		String whereClause = "(ad_client_id=" + ad_client_id + " and ad_org_id=" + ad_org_id + ") or" + "(ad_client_id = 0)";
		String maxSeqSql = "SELECT max(currentnext) from AD_SEQUENCE where ";
		int maxSeq = DB.getSQLValue(trxName, maxSeqSql + whereClause);

		// A central server is expected to run with currentNext 0
		if (isCentralServer && currentNext > 0) {
			System.out.println("Central server current next value should be 0!!!!");
			if (!confirmCurrentNext(currentNext)) {
				System.out.println(" Exiting Replication Export Setup");
				throw new Exception("Exiting Replication Export Setup.Change currentNext value and try again.");
			} else {
				System.out.println("Continuing with the previous value entered");
			}
		}
		// A no at the prompt throws, and exportSetup turns that into a rollback and exit status 1.
		if ((currentNext < maxSeq)) {
			String minSeqSql = "SELECT min(currentnext) from AD_SEQUENCE where ";
			DB.getSQLValue(trxName, minSeqSql + "ad_client_id=" + ad_client_id + " and ad_org_id=" + ad_org_id);
			if (!confirmCurrentNext(currentNext)) {
				System.out.println(" Exiting Replication Export Setup");
				throw new Exception("Exiting Replication Export Setup.Change currentNext value and try again.");
			} else {
				System.out.println("Continuing with the previous value entered");
			}
		}

		String updateSql;
		int noRows;

		System.out.println("sequence id update for Non Tables(Documents)");
		// Document sequences (istableid N) change only for this client and org.
		updateSql = "UPDATE ad_sequence SET currentNext=" + currentNext + " WHERE istableid ='N' and ad_client_id=" + ad_client_id + " and ad_org_id=" + ad_org_id;

		System.out.println(updateSql);
		noRows = DB.executeUpdate(updateSql, trxName);

		// Treats a negative update count as failure; an update of 0 rows still passes.
		if (noRows < 0)
			throw new Exception("unable to update seq ids");

		System.out.println("sequence id update for Tables");
		// Table sequences have no client filter here, so every client's table sequences for this
		// org are set.
		updateSql = "UPDATE ad_sequence SET currentNext=" + currentNext + " WHERE istableid ='Y' and ad_org_id=" + ad_org_id;

		System.out.println(updateSql);
		noRows = DB.executeUpdate(updateSql, trxName);

		if (noRows < 0)
			throw new Exception("unable to update seq ids");
		System.out.println("rows updated = " + noRows);

	}

	/**
	 * Recreates the line and transaction sequences starting at currentNext
	 */
	private static boolean createSequence(int currentNext) {
		String dropSequence = "DROP SEQUENCE c_orderline_seq,c_invoiceline_seq,m_inoutline_seq,m_transaction_seq";
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(dropSequence);
			pstmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DB.close(pstmt);
		}

		// Worked case: currentNext 5000000 makes the first nextval of each sequence return
		// 5000000.
		String createSequenceOrderLine = "CREATE SEQUENCE c_orderline_seq start " + currentNext;
		String createSequenceInvoiceLine = "CREATE SEQUENCE c_invoiceline_seq start " + currentNext;
		String createSequenceInOutLine = "CREATE SEQUENCE m_inoutline_seq start " + currentNext;
		String createSequenceTransaction = "CREATE SEQUENCE m_transaction_seq start " + currentNext;

		DB.executeUpdate(createSequenceOrderLine, trxName);
		DB.executeUpdate(createSequenceInvoiceLine, trxName);
		DB.executeUpdate(createSequenceInOutLine, trxName);
		DB.executeUpdate(createSequenceTransaction, trxName);
		return true;
	}

	/**
	 * Only "y" or "Y" continues, and any other line counts as no.
	 */
	private static boolean confirmCurrentNext(int currentNext) {
		System.out.println("Do you want to continue with the entered currentNext value (" + currentNext + ") ?(y/n) :");
		Scanner scanner = IcalUtil.stdin;
		// Reads a full line from the shared stdin scanner; surrounding spaces make the answer
		// count as no.
		String decision = scanner.nextLine();

		if (decision.equalsIgnoreCase("y"))
			return true;
		else
			return false;
	}

	/**
	 * Here y means stop, so true makes exportSetup end the run.
	 */
	private static boolean confirmMultiClient() {
		System.out.println("Multiple Clients are avaialable in the system, Do you want exist the system and make parameter isMultiClient = true ? (y/n) :");
		Scanner scanner = IcalUtil.stdin;
		String decision = scanner.nextLine();

		if (decision.equalsIgnoreCase("y"))
			return true;
		else
			return false;

	}

	/**
	 * Writes one format line for each physical column of the table, except posted. Primary key
	 * columns from IcalUtil are flagged both mandatory and part of the unique index.
	 */
	public static void prepareExpFormatlines(int AD_CLIENT_ID, int AD_Table_ID, int EXPFormatID) {
		ArrayList<String> keys = IcalUtil.getPrimaryKeys(AD_Table_ID);

		boolean ispartuniqueindex = false;
		boolean ismandatory = false;
		// The table ID is written as a quoted literal, which PostgreSQL converts for the
		// comparison with the numeric column.
		StringBuffer sql = new StringBuffer("SELECT AD_Column_ID, columnName, columnsql from AD_Column WHERE AD_Table_ID = ");
		sql.append("'");
		sql.append(AD_Table_ID);
		sql.append("'");

		ResultSet rs2 = null;
		PreparedStatement pstmt = null;

		try {
			pstmt = DB.prepareStatement(sql.toString(), null);
			rs2 = pstmt.executeQuery();
			while (rs2.next()) {
				ispartuniqueindex = false;
				ismandatory = false;

				int ColID = rs2.getInt(1);
				String ColName = rs2.getString(2);
				String columnSql = rs2.getString(3);

				// virtual (SQL) columns and the posted column are not exported
				if (columnSql == null || columnSql.length() == 0) {
					// The posted column is compared ignoring letter case, so any spelling of
					// posted is skipped.
					if (!ColName.equalsIgnoreCase("posted")) {
						Iterator<String> t = keys.iterator();
						while (t.hasNext()) {
							// The key comparison also ignores letter case, so the first matching
							// key sets both flags.
							if (ColName.equalsIgnoreCase(t.next())) {
								ispartuniqueindex = true;
								ismandatory = true;
								break;
							}
						}
						// Both flags always hold the same value here, so their order in this call
						// does not change the row; the column name is stored in lower case.
						insertExpFormatline(AD_CLIENT_ID, AD_Table_ID, ColName.toLowerCase(), ColID, EXPFormatID, ismandatory, ispartuniqueindex);
					}
				}

			}
			System.out.println("Inserted formatlines for table: " + AD_Table_ID);
			// Closes the statement and result set only on success; on an exception they are left
			// open.
			pstmt.close();
			rs2.close();
			rs2 = null;
			pstmt = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Points the client at the replication strategy and adds the export model
	 * validator once to its model validation classes
	 * 
	 * @param AD_CLIENT_ID
	 * @param ADReplicationStrategyID
	 */

	private static void updateADClient(int AD_CLIENT_ID, int ADReplicationStrategyID) {
		StringBuffer sql = new StringBuffer("UPDATE AD_CLIENT SET ");
		// Every server except the central one also has immediate costing switched off.
		if (!isCentralServer)
			sql.append(" IsCostImmediate='N',");
		sql.append(" ad_replicationstrategy_id = ");
		sql.append(ADReplicationStrategyID);
		String selectSql = "Select modelvalidationclasses from AD_CLIENT WHERE AD_CLIENT_ID= " + AD_CLIENT_ID;

		PreparedStatement ps = DB.prepareStatement(selectSql, null);
		try {
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				String modelvalidationclasses = rs.getString(1);
				// Appends the validator with a ; separator when the list has other classes; a list
				// that already contains it stays as it is.
				if (modelvalidationclasses != null && !modelvalidationclasses.contains("org.adempiere.model.ExportModelValidator")) {
					sql.append(", modelvalidationclasses = modelvalidationclasses ||");
					sql.append("';org.adempiere.model.ExportModelValidator'");
				} else if (modelvalidationclasses == null) {
					sql.append(", modelvalidationclasses = ");
					sql.append("'org.adempiere.model.ExportModelValidator'");
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		sql.append(" WHERE AD_CLIENT_ID = ");
		sql.append(AD_CLIENT_ID);
		// If the select failed, the update still sets the strategy and leaves
		// modelvalidationclasses as it was.
		int Success = DB.executeUpdate(sql.toString(), null);
		System.out.println("Updated " + Success + " Row(s). Updated AD_Client: " + AD_CLIENT_ID + ", set AD_ReplicationStrategyID to " + ADReplicationStrategyID + ", set modelvalidationclasses to "
				+ "org.adempiere.model.ExportModelValidator");
	}

	/**
	 * Adds one row linking a table to the strategy, with org 0, creator 0 and the given one-letter
	 * replication type.
	 */
	public static void insertADReplTable(int AD_CLIENT_ID, int ADReplicationStrategyID, int AD_Table_ID, String replicationType) {
		// Gets the next ID for this client's AD_ReplicationTable through DB.getNextID.
		int ADReplicationTableID = DB.getNextID(AD_CLIENT_ID, "AD_ReplicationTable", trxName);
		StringBuffer sql = new StringBuffer("INSERT INTO AD_REPLICATIONTABLE( ");
		sql.append("ad_replicationtable_id, ad_client_id, ad_org_id, isactive, created, createdby,");
		sql.append("updated, updatedby, ad_replicationstrategy_id, ad_table_id, replicationtype )");
		sql.append("VALUES( ");
		sql.append(ADReplicationTableID);
		sql.append(',');
		sql.append(AD_CLIENT_ID);
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append("'Y'");
		sql.append(',');
		sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), true));
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), true));
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append(ADReplicationStrategyID);
		sql.append(',');
		sql.append(AD_Table_ID);
		sql.append(',');
		sql.append("'");
		sql.append(replicationType);
		sql.append("'");
		sql.append(")");

		int Success = DB.executeUpdate(sql.toString(), trxName);
		System.out.println(Success + " row(s) were inserted for " + AD_Table_ID + " into AD_ReplicationTable");
	}

	/**
	 * Adds one document row to the strategy with a fixed doc type and type M.
	 */
	private static void insertADReplDocument(int AD_CLIENT_ID, int ADReplicationStrategyID, int AD_Table_ID) {

		int ADReplicationDocumentID = DB.getNextID(AD_CLIENT_ID, "AD_ReplicationDocument", trxName);
		StringBuffer sql = new StringBuffer("INSERT INTO AD_REPLICATIONDOCUMENT( ");

		sql.append("ad_replicationdocument_id, ad_replicationstrategy_id, ad_client_id, ad_org_id, isactive,");
		sql.append("created, createdby, updated, updatedby,c_doctype_id, replicationtype, ad_table_id )");
		sql.append("VALUES( ");
		sql.append(ADReplicationDocumentID);
		sql.append(',');
		sql.append(ADReplicationStrategyID);
		sql.append(',');
		sql.append(AD_CLIENT_ID);
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append("'Y'");
		sql.append(',');
		sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), true));
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), true));
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append(132);
		sql.append(',');
		sql.append("'M'");
		sql.append(',');
		sql.append(AD_Table_ID);
		sql.append(")");

		int Success = DB.executeUpdate(sql.toString(), trxName);
		System.out.println(Success + " row(s) were inserted for " + AD_Table_ID + " into AD_ReplicationDocument");

	}

	/**
	 * Adds one validator row per run; exportCleanup removes the rows from earlier runs.
	 */
	private static void insertADModelValidator(int AD_CLIENT_ID) {
		int ADModelValidatorID = DB.getNextID(AD_CLIENT_ID, "AD_ModelValidator", trxName);
		StringBuffer sql = new StringBuffer("INSERT INTO AD_MODELVALIDATOR( ");
		sql.append("ad_client_id, ad_modelvalidator_id, ad_org_id, isactive, created, createdby,");
		sql.append("updated, updatedby, \"name\", modelvalidationclass, entitytype) ");
		sql.append("VALUES( ");
		sql.append(AD_CLIENT_ID);
		sql.append(',');
		sql.append(ADModelValidatorID);
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append("'Y'");
		sql.append(',');

		sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), true));
		sql.append(',');
		sql.append(0);
		sql.append(',');

		sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), true));
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append("'Checkout Export Model Validator'");
		sql.append(',');
		sql.append("'org.adempiere.model.ExportModelValidator'");
		sql.append(',');
		sql.append("'EXT'");
		sql.append(")");
		int Success = DB.executeUpdate(sql.toString(), trxName);
		System.out.println(Success + " row(s) were inserted into AD_ModelValidator");
	}

	/**
	 * Creates the client's single strategy and returns its new ID, which exportSetup uses for
	 * every replication table row and for the client update.
	 */
	public static int insertADReplStrategy(int AD_CLIENT_ID, int exp_processor_id) {
		int ADReplicationStrategyID = DB.getNextID(AD_CLIENT_ID, "AD_ReplicationStrategy", trxName);
		StringBuffer sql = new StringBuffer("INSERT INTO AD_REPLICATIONSTRATEGY( ");
		sql.append("ad_replicationstrategy_id, ad_client_id, ad_org_id, isactive, created, createdby, updated, updatedby, \"name\", exp_processor_id )");
		sql.append("VALUES( ");
		sql.append(ADReplicationStrategyID);
		sql.append(',');
		sql.append(AD_CLIENT_ID);
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append("'Y'");
		sql.append(',');
		sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), true));
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), true));
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append("'Checkout Replication Strategy'");
		sql.append(',');
		if (exp_processor_id > 0) {
			sql.append(exp_processor_id);
		} else {
			// Appending a null String to a StringBuffer writes the text null, which SQL reads as
			// NULL.
			String null_Exp_ProcID = null;
			sql.append(null_Exp_ProcID);
		}
		sql.append(")");
		int Success = DB.executeUpdate(sql.toString(), trxName);
		System.out.println(Success + " row(s) were inserted into AD_REPLICATIONSTRATEGY");
		return ADReplicationStrategyID;
	}

	/**
	 * Every parameter row gets the name 'a'; the key passed as value is what tells the rows apart.
	 */
	private static void insertExpProcessorparameter(int AD_CLIENT_ID, int ExpProcessorID, String value, String param) {
		int ExpProcessorparameterID = DB.getNextID(AD_CLIENT_ID, "EXP_ProcessorParameter", trxName);
		StringBuffer sql = new StringBuffer("INSERT INTO EXP_PROCESSORPARAMETER( ");
		sql.append("exp_processorparameter_id, exp_processor_id, ad_client_id, ad_org_id, ");
		sql.append("isactive, created, createdby, updated, updatedby, \"value\", \"name\", parametervalue) ");
		sql.append("VALUES( ");
		// parameter id, processor id, client id, org id
		sql.append(ExpProcessorparameterID + "," + ExpProcessorID + "," + AD_CLIENT_ID + ",0,");
		sql.append("'Y'");
		sql.append(',');
		sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), true));
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), true));
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append(value);
		sql.append(',');
		sql.append("'a'");
		sql.append(',');

		sql.append(param);
		sql.append(")");
		int Success = DB.executeUpdate(sql.toString(), trxName);
		System.out.println(Success + " row(s) were inserted for " + value + " into EXP_PROCESSORPARAMETER");

	}

	/**
	 * value and name both hold the column name, and both the embedded-format ID and the format ID
	 * are set to expFormatID.
	 */
	public static void insertExpFormatline(int AD_CLIENT_ID, int AD_Table_ID, String columnName, int columnID, int expFormatID, boolean ispartuniqueindex, boolean ismandatory) {
		int expFormatlineID = DB.getNextID(AD_CLIENT_ID, "EXP_FormatLine", trxName);
		StringBuffer sql = new StringBuffer("INSERT INTO EXP_FormatLine( ");
		sql.append("exp_formatline_id, ad_client_id, ad_org_id, isactive, created, createdby, ");
		sql.append("updated, updatedby, \"value\", \"name\", ad_column_id,exp_embeddedformat_id, ");
		sql.append("exp_format_id,  ismandatory, ispartuniqueindex, dateformat ) ");
		sql.append("VALUES( ");
		sql.append(expFormatlineID);
		sql.append(',');
		sql.append(AD_CLIENT_ID);
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append("'Y'");
		sql.append(',');
		sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), true));
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), true));
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append('\'');
		sql.append(columnName);
		sql.append('\'');
		sql.append(',');
		sql.append('\'');
		sql.append(columnName);
		sql.append('\'');
		sql.append(',');
		sql.append(columnID);
		sql.append(',');
		sql.append(expFormatID);
		sql.append(',');
		sql.append(expFormatID);
		sql.append(',');
		if (ismandatory)
			sql.append("'Y'");
		else
			sql.append("'N'");
		sql.append(',');
		if (ispartuniqueindex)
			sql.append("'Y'");
		else
			sql.append("'N'");
		sql.append(',');
		// Every line gets the same date pattern with milliseconds.
		sql.append("'yyyy-MM-dd HH:mm:ss.SSS'");
		sql.append(")");

		DB.executeUpdate(sql.toString(), trxName);

	}

	/**
	 * Uses the table name from IcalUtil as both value and name, and returns the new format ID for
	 * prepareExpFormatlines.
	 */
	public static int insertExpFormat(int AD_CLIENT_ID, int AD_Table_ID) {
		int expFormatID = DB.getNextID(AD_CLIENT_ID, "EXP_Format", trxName);
		String tableName = IcalUtil.getTableName(AD_Table_ID);
		StringBuffer sql = new StringBuffer("INSERT INTO EXP_Format( ");
		sql.append("exp_format_id, ad_client_id, ad_org_id, isactive, created, createdby, ");
		sql.append("updated, updatedby, \"value\", \"name\", ad_table_id,\"version\")");
		sql.append("VALUES( ");
		sql.append(expFormatID);
		sql.append(',');
		sql.append(AD_CLIENT_ID);
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append("'Y'");
		sql.append(',');
		sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), true));
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), true));
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append('\'');
		sql.append(tableName);
		sql.append('\'');
		sql.append(',');
		sql.append('\'');
		sql.append(tableName);
		sql.append('\'');
		sql.append(',');
		sql.append(AD_Table_ID);
		sql.append(',');
		sql.append("'3.2.0'");
		sql.append(")");
		int Success = DB.executeUpdate(sql.toString(), trxName);
		System.out.println(Success + " row(s) were inserted for " + AD_Table_ID + " into EXP_FORMAT");
		return expFormatID;

	}

	/**
	 * Creates the processor pointing at the JMS host and port; the host is quoted, and the port
	 * goes in as written.
	 */
	private static int insertExpProcessor(int AD_CLIENT_ID, int ExpProcessorTypeID) {
		int ExpProcessorID = DB.getNextID(AD_CLIENT_ID, "EXP_Processor", trxName);
		System.out.println("ExpProcessorID " + ExpProcessorID);
		StringBuffer sql = new StringBuffer("INSERT INTO EXP_PROCESSOR( ");
		sql.append("exp_processor_id, exp_processor_type_id, ad_client_id, ad_org_id, ");
		sql.append("isactive, created, createdby, updated, updatedby, \"value\", \"name\", host, port) ");
		sql.append("VALUES( ");
		sql.append(ExpProcessorID);
		sql.append(',');
		sql.append(ExpProcessorTypeID);
		sql.append(',');
		sql.append(AD_CLIENT_ID);
		sql.append(',');
		sql.append(0);
		sql.append(",'Y'");
		sql.append(',');
		sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), true));
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), true));
		sql.append(',');
		sql.append(0);
		sql.append(",'a'");
		sql.append(",'a'");
		sql.append(",'" + jmsHost + "'");
		sql.append("," + jmsPort);
		sql.append(")");
		int Success = DB.executeUpdate(sql.toString(), trxName);
		System.out.println(Success + " row(s) were inserted into EXP_PROCESSOR");
		return ExpProcessorID;

	}

	/**
	 * Must run before insertExpProcessor, which needs the type ID returned here.
	 */
	private static int insertExpProcessorType(int AD_CLIENT_ID) {
		int ExpProcessorTypeID = DB.getNextID(AD_CLIENT_ID, "EXP_Processor_Type", trxName);
		System.out.println("ExpProcessorTypeID " + ExpProcessorTypeID);
		StringBuffer sql = new StringBuffer("INSERT INTO EXP_PROCESSOR_TYPE( ");
		sql.append("exp_processor_type_id, ad_client_id, ad_org_id, isactive, created, ");
		sql.append("createdby, updated, updatedby, \"value\", \"name\", javaclass) ");
		sql.append("VALUES( ");
		sql.append(ExpProcessorTypeID);
		sql.append(',');
		sql.append(AD_CLIENT_ID);
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append("'Y'");
		sql.append(',');
		sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), true));
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), true));
		sql.append(',');
		sql.append(0);
		sql.append(',');
		sql.append("'a'");
		sql.append(',');
		sql.append("'a'");
		sql.append(',');
		sql.append("'org.adempiere.process.rpl.exp.TopicExportProcessor'");
		sql.append(")");
		int Success = DB.executeUpdate(sql.toString(), trxName);
		System.out.println(Success + " row(s) were inserted into EXP_PROCESSOR_TYPE");
		return ExpProcessorTypeID;

	}

	/*
	 * Reports an EXP_PROCESSOR_ID still set on the replication strategy and
	 * resets it to null
	 */
	private static void update_AD_RepStrategy_ExpProcID(Connection conn, int AD_CLIENT_ID) {
		String sql = "SELECT EXP_PROCESSOR_ID FROM AD_REPLICATIONSTRATEGY where EXP_PROCESSOR_ID > 0 ";
		if (isCentralServer) {
			sql += " and AD_CLIENT_ID = ?";
		}
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int result = 0;

		try {
			pstmt = conn.prepareStatement(sql);
			if (isCentralServer) {
				pstmt.setInt(1, AD_CLIENT_ID);
			}

			rs = pstmt.executeQuery();

			// The query already keeps only values above 0, so any row found here leads to the
			// update.
			if (rs.next()) {
				result = rs.getInt(1);
				if (result != 0) {// 0 is default value
					System.out.println("Found EXP_PROCESSOR_ID for client: " + AD_CLIENT_ID + " set to: " + result + ". Updating this to null.");
					sql = "UPDATE AD_REPLICATIONSTRATEGY SET EXP_PROCESSOR_ID = null";
					if (isCentralServer) {
						sql += " WHERE AD_CLIENT_ID = ?";
					}
					pstmt.close();
					pstmt = conn.prepareStatement(sql);
					if (isCentralServer) {
						pstmt.setInt(1, AD_CLIENT_ID);
					}
					int result2 = pstmt.executeUpdate();
					if (result2 != 0) {
						System.out.println("Successfully updated EXP_PROCESSOR_ID to null in AD_REPLICATIONSTRATE for client id: " + AD_CLIENT_ID);
					}
				} else {
					System.out.println("EXP_PROCESSOR_ID set to 0, no update necessessary on AD_REPLICATIONSTRATEGY");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		finally {
			DB.close(rs, pstmt);
			rs = null;
			pstmt = null;
		}

	}

	/*
	 * Resets AD_REPLICATIONSTRATEGY_ID on the client to null
	 */
	private static void update_ADClient_ReplStrategyID(Connection conn, int AD_CLIENT_ID) {
		String sql = "SELECT AD_REPLICATIONSTRATEGY_ID FROM AD_CLIENT";
		if (isCentralServer) {
			sql += " where AD_CLIENT_ID = ?";
		}
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int result = -1;

		try {
			pstmt = conn.prepareStatement(sql);
			if (isCentralServer) {
				pstmt.setInt(1, AD_CLIENT_ID);
			}
			rs = pstmt.executeQuery();

			while (rs.next()) {
				result = rs.getInt(1);

			}
			// Only the last value read decides whether the update runs, and the update then clears
			// every row in the same scope.
			if (result != 0) {// 0 is default value
				System.out.println("Found AD_REPLICATIONSTRATEGY_ID for client: " + AD_CLIENT_ID + " set to: " + result + ". Updating this to null.");
				sql = "UPDATE AD_CLIENT SET AD_REPLICATIONSTRATEGY_ID = null";
				if (isCentralServer) {
					sql += " WHERE AD_CLIENT_ID = ?";
				}
				pstmt.close();
				pstmt = conn.prepareStatement(sql);
				if (isCentralServer) {
					pstmt.setInt(1, AD_CLIENT_ID);
				}
				int updateResult = pstmt.executeUpdate();

				if (updateResult != 0) {
					System.out.println("Successfully updated AD_REPLICATIONSTRATEGY_ID in AD_CLIENT for client id: " + AD_CLIENT_ID);
				}
			} else {
				System.out.println("AD_Replicationstrategy_ID set to 0, no update necessessary on AD_CLIENT");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		finally {
			DB.close(rs, pstmt);
			rs = null;
			pstmt = null;
		}

	}

	/**
	 * Creates the status table with SERIAL keys, a client column and a created timestamp that
	 * defaults to now(); it returns -1 after printing any error.
	 */
	private static int createTrxReplicationStatusTable(Connection dbConn, String tableName) {
		try {
			Statement st = dbConn.createStatement();

			String table = "CREATE TABLE " + tableName.toLowerCase() + "(" + "trxstatus_id SERIAL," + "trxName varchar(200)," + "producedBy varchar(200), " + "failedIn varchar(200),"
					+ "reason text," + "isSent character(1), " + "isSelf character(1)," + "isCorrected character(1),"
					+ "AD_Client_ID numeric(10,0),created timestamp without time zone DEFAULT now()," + " CONSTRAINT trxstatus_id PRIMARY KEY (trxstatus_id))";

			int res = st.executeUpdate(table);

			st.close();
			st = null;
			return res;

		} catch (Exception e) {
			System.out.println("Exception in create process table");

			e.printStackTrace();

		}
		return -1;

	}

	/**
	 * Deletes the rows of a table; on the central server only those of the client
	 * 
	 * @return number of deleted rows
	 */
	private static int delete(Connection conn, int AD_CLIENT_ID, String TableName) {
		String sql = "DELETE FROM " + TableName;
		// On every other server the delete has no filter and removes all rows, for every client.
		if (isCentralServer) {
			sql += " where AD_CLIENT_ID = ?";
		}
		PreparedStatement pstmt = null;
		int result = 0;
		try {
			pstmt = conn.prepareStatement(sql);
			if (isCentralServer) {
				pstmt.setInt(1, AD_CLIENT_ID);
			}

			result = pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			pstmt = null;

		}
		// Any failure is printed and 0 is returned, so callers cannot tell a failed delete from an
		// empty table.
		return result;

	}

}
