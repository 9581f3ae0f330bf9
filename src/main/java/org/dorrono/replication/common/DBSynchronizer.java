/*
 * Compares a central PostgreSQL database with one client database at a time and repairs gaps
 * between them by writing replication messages as XML files. Startup reads
 * ReplicationExportSetup.properties and opens the central connection first, because the shared
 * host, name, user and password fields are then overwritten with each client's values from
 * ClientDBDetails.properties. For each client, row counts of fixed table lists are compared. A
 * console menu then reads a recovery type and a filter into the static tableName and whereClause
 * fields that the recovery methods read. Missing rows are found as id set differences. Each gap is
 * either replayed through RecoverTrx from backed-up transaction files or written as a TrxMisses
 * request into the message and backup directories.
 */
package org.dorrono.replication.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Scanner;
import java.util.StringTokenizer;

import org.dorrono.replication.imp.RecoverTrx;
import org.dorrono.replication.imp.StandAloneImport;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DBSynchronizer {

	/**
	 * Connection to the central server, opened once in main and used as the source whenever rows
	 * are rebuilt from central data.
	 */
	protected static Connection conn1 = null;

	/**
	 * Connection to the currently selected client; replaced on every pass of the host loop and
	 * null when that connection fails.
	 */
	protected static Connection conn2 = null;

	/**
	 * Replaced in main by the central subscriptionName with hyphens turned into underscores, plus
	 * an underscore and the central database name; it is the uniqueIdentifier on the requests and
	 * end documents built here.
	 */
	protected static String centralSvrUniqId = "osbho";

	/**
	 * Built like centralSvrUniqId from the client's own settings; main clears it before each host,
	 * so null means the client could not be reached, which makes getQueries move to the next host.
	 */
	protected static String clientUniqId;

	/**
	 * Host used in the JDBC URL; holds the central value only until getClientDbDetails overwrites
	 * it.
	 */
	private static String dbHost;

	/**
	 * Host label from the client properties, used only for display; the connection always uses
	 * dbHost.
	 */
	private static String dbHostName;

	/**
	 * Client id found on the central server by clientName, overridden per host when ClientID<n> is
	 * set, and used as the ad_client_id filter in count and inventory queries and in option 1 and
	 * 5 filters.
	 */
	private static int AD_Client_Id;

	private static int dbPort;

	/**
	 * Holds the property value times 1000, as set by setMessageSizeLimit.
	 */
	private static int messageSizeLimit;

	private static String dbName;

	private static String dbUser;

	private static String dbPassword;

	/**
	 * Table chosen at the menu; for option 3 it may be a comma-separated list, and it also names
	 * the files written by writeToCombinedFile and the end-of-transaction document.
	 */
	protected static String tableName;

	/**
	 * Filter built by getQuery, always starting with " where " when set, so callers append it
	 * straight after the table name; getQuery clears it before each option and options 1, 5 and 8
	 * reset it to null when they finish.
	 */
	protected static String whereClause = null;

	/**
	 * Directory for new message files, and the output of option 1 and 3 recoveries on hosts that
	 * are not backup servers.
	 */
	protected static String jmsMsgDir;

	/**
	 * Directory holding copies of sent messages; findMissingIdsAndSync searches it for the saved
	 * transaction of each missing id.
	 */
	protected static String jmsMsgBackup;

	/**
	 * Output directory used instead of jmsMsgDir when the selected client is a backup server; read
	 * without trim, so it may be absent and null.
	 */
	protected static String backupSrvDir = null;

	private static String clientName;

	protected static boolean isCentralServer;

	/**
	 * Incremented before each file name is formed, so the first written file is numbered 0001112.
	 */
	private static int exportCounter = 1111;

	/**
	 * Also holds menu choices 3 to 10; with runForAll it keeps its initial value of 1 because no
	 * input is read.
	 */
	protected static int recoveryType = 1; // 1 -id based recovery 2- table based
											// recovery

	private static int adOrgId;

	/**
	 * Read per host; when true, recovered messages go to backupSrvDir and menu option 2 is
	 * refused.
	 */
	protected static boolean isBackUpServer = false;

	/**
	 * Index used as the suffix of the host properties; starts at 1 and is advanced after each host
	 * is loaded, which is how runForAll walks dbHost1, dbHost2 and so on.
	 */
	private static int hostCount = 1;

	/**
	 * First program argument; when true every host is visited in turn without reading any menu
	 * choice.
	 */
	private static boolean runForAll = false;

	/**
	 * Second argument; adds the two additional table lists to the row count check.
	 */
	private static boolean inclduAdditionalTable = false;

	/**
	 * Third argument; skips checkNumberOfRows for every host.
	 */
	private static boolean skipChecking = false;

	/**
	 * Fourth argument; counts m_inventoryline across all organizations and adds a client-wide
	 * M_Transaction count.
	 */
	public static boolean checkTrxForAllOrg = false;

	/**
	 * When true, executeQueryCreateXMLs sends its message with no intended receiver; getQuery
	 * clears it and sets it for a leading asterisk, and options 9 and 10 set it before their run.
	 */
	public static boolean sendToAllMiniServers = false;

	/**
	 * Upper bound on primary keys, read per host and inserted as text into the count queries of
	 * tables that checkContains accepts.
	 */
	private static String PKeyLimit = null;

	// add table in this array which needs to be synched
	private static String[] orgTables = { "c_order", "c_orderline",
			"c_ordertax", "c_invoice", "c_invoiceline", "c_invoicetax",
			"c_payment", "m_inout", "m_inoutline", "c_cash",
			"c_bankstatement", "m_transaction", "m_inventoryline" };

	// add table in this array which needs to be merged
	private static String[] mergeTables = { "m_inventory", "m_storage",
			"m_movement", "m_movementline", "m_product", "m_productprice",
			"ad_process_access", "ad_role", "ad_user", "c_bpartner" };

	// add table in this array which needs to be synched
	private static String[] additionalTablesOrg = {};

	// add table in this array which needs to be merged
	private static String[] additionalTablesMerge = { "m_discountschemabreak",
			"M_AttributeInstance" };

	/**
	 * Runs the whole session: loads central settings, connects, derives the central identity,
	 * reads four optional boolean arguments and then loops over client hosts until getQueries asks
	 * to stop. Each argument is parsed with Boolean.parseBoolean, so anything other than true in
	 * any letter case means false.
	 */
	public static void main(String[] args) throws Exception {

		checkContains("c_order", orgTables);

		getInitialParameters();
		String centralDBName = dbName;
		System.err.println("Details of central database connection");
		System.err.println("DB Name:" + dbName);

		// Must run before getClientDbDetails, since both methods write the same connection fields
		// and getDBConnection reads them.
		conn1 = getDBConnection();

		if (conn1 == null) {
			System.err.println("Error in getting connection with central server DB");
		}
		AD_Client_Id = IcalUtil.getClientID(conn1, clientName);
		centralSvrUniqId = IcalUtil.getImpProcessorParameter(conn1, AD_Client_Id, "subscriptionName");
		// A subscriptionName of a-b on database erp gives a_b_erp.
		centralSvrUniqId = centralSvrUniqId.replace("-", "_");
		centralSvrUniqId = centralSvrUniqId + "_" + centralDBName;

		if (args.length >= 1) {
			runForAll = Boolean.parseBoolean(args[0]);
		}
		if (args.length >= 2) {
			inclduAdditionalTable = Boolean.parseBoolean(args[1]);
		}

		if (args.length >= 3) {
			skipChecking = Boolean.parseBoolean(args[2]);
		}

		if (args.length >= 4) {
			checkTrxForAllOrg = Boolean.parseBoolean(args[3]);
		}

		// Each pass selects one client host. The loop ends when getQueries returns false, or with
		// runForAll after the last host.
		while (true) {

			clientUniqId = null;
			getClientDbDetails();
			// Shows the host label when one is configured, else the raw host.
			String temp = dbHostName != null ? dbHostName : dbHost;
			System.err.println("\nChecking DB Sysnchoronization in " + temp);

			// Taken from the fields just loaded for this client, as the client identity below
			// needs the client's database name.
			String clientDBName = dbName;
			conn2 = getDBConnection();
			if (conn2 == null) {
				System.err.println("Error in getting connection with client server DB");
			}

			else {

				clientUniqId = IcalUtil.getImpProcessorParameter(conn2, AD_Client_Id, "subscriptionName");
				clientUniqId = clientUniqId.replace("-", "_");
				clientUniqId = clientUniqId + "_" + clientDBName;

				// Row counts are compared only after a successful client connection, because
				// checkNumberOfRows queries conn2 directly.
				if (!skipChecking)
					checkNumberOfRows();

			}

			// getQueries stays on this host until option 4 is chosen; false ends the program, true
			// moves on to the next host.
			if (getQueries() == false)
				break;

		}

	}

	/**
	 * Shows the menu, reads a choice and runs the matching recovery on the current host, repeating
	 * until the user asks for the next host or exits. Returns true to move to the next host and
	 * false to stop. Input that is not an integer, a choice outside 1 to 10, or an exception from
	 * a recovery step each stops the program.
	 */
	private static boolean getQueries() {

		Scanner sc = null;
		try {

			while (true) {
				// reset restores the default whitespace delimiter that getQuery replaced with the
				// line separator, so nextInt reads the menu number.
				sc = IcalUtil.stdin.reset();
				System.out.println("\n 1- For insertions like c_order,m_inout,c_payment...(complete transction will be recovered)");
				System.out.println(" 2- Update central DB with client DB - like m_storage,c_cash-- (only queried rows)");
				System.out.println(" 3- Update client DB with central DB - like m_storage,c_cash-- (only queried rows)");
				System.out.println(" 4- For continue with next Client..");
				System.out.println(" 5- For Fetching missed data..");
				System.out.println(" 6- Auto Update client DB with central DB(Auto Synch Data Missed in Central Server)");
				System.out.println(" 7- Auto Update central DB with client DB(Auto Synch Data Missed in Client Server)");
				System.out.println(" 8- For fetching differents in m_inventoryline of completed stock take)");
				System.out.println(" 9- Auto Update central DB with client DB Only Master datas(Auto Synch Data Missed in Client Server)");
				System.out.println(" 10- Auto Update central MsTorage with client DB ");
				System.out.println(" 11- For exit..");

				try {
					// With runForAll no input is read, and the check below returns at once. Each pass
					// then just advances to the next host.
					if (!runForAll) {
						recoveryType = sc.nextInt();
					}
				} catch (Exception e) {
					return false;
				}

				// 11 and any number outside 1 to 10 exit.
				if (recoveryType >= 11 || recoveryType < 1)
					return false;

				// With no client connection the chosen option is not run; the loop moves straight
				// to the next host.
				if (recoveryType == 4 || clientUniqId == null || runForAll) {
					return true;

				}

				else {

					// Every option from here first reads its table name and filter, or option 8's
					// day count.
					getQuery();

					if (recoveryType == 1) {

						findMissingIdsAndSync();
					}

					else if (recoveryType == 2) {

						if (isBackUpServer) {
							System.err.println("Cannot Synchoroize Back Server DB with Center Server");
							// Skips only this option; the menu is shown again for the same host.
							continue;
						}

						// Asks the client to resend rows matching the filter; this request carries
						// the where clause instead of ids.
						createXMLForDBSync(centralSvrUniqId, clientUniqId, isCentralServer, centralSvrUniqId, tableName, recoveryType, null, whereClause);

					}

					else if (recoveryType == 3) {

						executeQueryCreateXMLs();
					}

					else if (recoveryType == 5) {

						findMissingIds();
					}

					else if (recoveryType == 6) {
						AutoSynchronizer.autoSynchCentralServer(AD_Client_Id,
								adOrgId, whereClause);
					}

					else if (recoveryType == 7) {

						AutoSynchronizer.autoSynchClientServer(AD_Client_Id,
								adOrgId, whereClause);
					}

					else if (recoveryType == 8) {
						findMissingInventoryLines();
					}
					else if (recoveryType == 9) {
						// Set after getQuery, which clears it, so it stays true for this run.
						sendToAllMiniServers = true;
						AutoSynchronizer.autoSynchClientServerOnlyMasters(
								AD_Client_Id, adOrgId, whereClause);
					}
					
					else if (recoveryType == 10) {
						sendToAllMiniServers = true;
						AutoSynchronizer.autoSynchMStorageValues(
								AD_Client_Id, adOrgId, whereClause);
					}

				}

			}
		} catch (Exception e) {

			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Option 3: reads the filtered rows of each listed table from the central server and turns
	 * them into one recovered transaction message for the client. RecoverTrx holds the connection,
	 * receiver, unique id, transaction name and message buffer as shared state. These are set
	 * before the loop, and the receiver is cleared at the end.
	 */
	protected static void executeQueryCreateXMLs() {

		RecoverTrx.setDbConn(conn1); // set database connection for central
										// server
		DB.setDBTarget(conn1);

		// set to whom message should be sent to
		if(sendToAllMiniServers)
			RecoverTrx.setIntendedReciever(null);
		else
			RecoverTrx.setIntendedReciever(clientUniqId);
		RecoverTrx.setUniqId(centralSvrUniqId);
		RecoverTrx.setTrxName("TrxMisses_Recovered_" + System.currentTimeMillis());
		// tableName may list several tables separated by commas; the field is overwritten with
		// each trimmed name and ends holding the last one.
		StringTokenizer st = new StringTokenizer(tableName, ",");
		while (st.hasMoreTokens()) {
			tableName = st.nextToken();
			tableName = tableName.trim();

			// Text after the keyword excludecolumn lists columns to leave out of the message. For
			// " where ad_org_id=5 excludecolumn qtyonhand, updated" the filter becomes " where
			// ad_org_id=5 " and the excluded set {qtyonhand, updated}; 13 is the keyword's length.
			// The index is above zero whenever the keyword is present because getQuery puts "
			// where " first.
			int index = whereClause.indexOf("excludecolumn");
			String werCls = null;
			HashSet<String> excludeColumns = null;
			if (index > 0) {
				werCls = whereClause.substring(0, index);
				excludeColumns = new HashSet<String>();
				StringTokenizer columns = new StringTokenizer(whereClause.substring(index + 13, whereClause.length()), ",");
				while (columns.hasMoreTokens()) {
					excludeColumns.add(columns.nextToken().trim().toLowerCase());
				}
			} else {
				werCls = whereClause;
			}

			// Runs on the central connection set on RecoverTrx above.
			String sql = "select * from " + tableName + " " + werCls;
			ResultSet rs = RecoverTrx.executeQuery(sql);
			// Each table's rows are added to the shared message buffer, so all listed tables land
			// in one transaction.
			RecoverTrx.createXMLForResultSet(rs, tableName, String.valueOf(StandAloneImport.TYPE_AFTER_CHANGE), "M",
					recoveryType, AD_Client_Id, excludeColumns);
		}

		// if any trx msg formed write to file - End Processing of the
		// transaction and complete the trx
		if (RecoverTrx.getTrxMsg() != null
				&& RecoverTrx.getTrxMsg().toString().trim().length() != 0) {
			// Closes the transaction with an end document before writing; nothing is written when
			// no rows matched.
			Document trxEndDoc = RecoverTrx.createTrxEndDoc();
			if (trxEndDoc != null) {
				RecoverTrx.setTrxMsg(RecoverTrx.getTrxMsg().append(
						RecoverTrx.getMsgFromDocumennt(trxEndDoc)));
			}
			if (isBackUpServer)

				RecoverTrx.writeRecoveredTrxToFile(backupSrvDir, 0, false,
						false);
			else
				RecoverTrx.writeRecoveredTrxToFile(jmsMsgDir, 0, false, false);

			// Clears the buffer so the next option starts a new message.
			RecoverTrx.setTrxMsg(new StringBuffer(""));

		}

		// Clears the receiver so later RecoverTrx work is not addressed to this client.
		RecoverTrx.setIntendedReciever(null);

	}

	/**
	 * Option 1: compares the primary key lists of tableName on both servers under the same filter
	 * and repairs both directions. Ids found only on the central server are replayed to the client
	 * from saved transaction files. Ids found only on the client are requested from it with a
	 * TrxMisses document. A null list from getIds, which comes from no connection or a failed
	 * query, is treated as empty.
	 */
	private static void findMissingIdsAndSync() {

		try {

			ArrayList<Integer> centralSvrIds = getIds(conn1, tableName, whereClause, true);
			ArrayList<Integer> clientIds = getIds(conn2, tableName, whereClause, false);

			if (centralSvrIds != null)
				System.err.println("size from cetral server is "
						+ centralSvrIds.size());
			else
				centralSvrIds = new ArrayList<Integer>();
			if (clientIds != null)
				System.err.println("size from client is " + clientIds.size());
			else
				clientIds = new ArrayList<Integer>();

			// With central [1,2,3] and client [2,3,4], total becomes [2,3,4,1,2,3]; removing the
			// client ids leaves [1], the rows the client lacks.
			ArrayList<Integer> total = new ArrayList<Integer>();// to find elements
														// in central server but
														// not in client
			total.addAll(clientIds);
			total.addAll(centralSvrIds);
			total.removeAll(clientIds);
			ArrayList<Integer> clientMisses = new ArrayList<Integer>(total);

			// Adding the client ids gives [1,2,3,4]; removing the central ids leaves [4], the rows
			// the central server lacks. removeAll drops every copy of a matched id, but an id
			// repeated in only one list, as the tax tables produce, stays repeated in the result.
			total.addAll(clientIds);// to find elements in client but
									// not in central server
			total.removeAll(centralSvrIds);
			ArrayList<Integer> centralSvrMisses = new ArrayList<Integer>(total);

			System.err.println("clientMisses " + clientMisses);
			System.err.println("centralSvrMisses " + centralSvrMisses);

			// Local flag that shadows the field, so this request always says the rows failed in
			// the central server.
			boolean isCentralServer = true;

			// client is missing the trxs
			if (clientMisses.size() > 0) {

				// set database connection for central server
				RecoverTrx.setDbConn(conn1); // set database connection for
												// central server
				DB.setDBTarget(conn1);

				// see for trxs for these ids
				for (Integer integer : clientMisses) {
					int id = integer;
					// Looks up the saved transaction containing this id in the backup directory;
					// an id with no file is reported and skipped.
					File trxFile = RecoverTrx.findTrxFileForId(jmsMsgBackup, tableName, id);
					if (trxFile == null) {
						System.err.println("No file found for " + tableName + "_id " + id);
						continue;
					}
					// The replayed transaction is addressed only to this client and is read from
					// the folder that holds the found file.
					RecoverTrx.setIntendedReciever(clientUniqId);
					if (isBackUpServer)
						RecoverTrx.recoverTrx(RecoverTrx.getTrxName(), null, clientUniqId, trxFile.getParent(), backupSrvDir);
					else
						RecoverTrx.recoverTrx(RecoverTrx.getTrxName(), null, clientUniqId, trxFile.getParent(), jmsMsgDir);
					RecoverTrx.setIntendedReciever(null);
					// Clearing the name lets the next recoverTrx call start its own transaction.
					RecoverTrx.setTrxName(null);

				}

			}

			else
				System.err.println("No misses on client for table " + tableName);

			if (centralSvrMisses.size() > 0) {
				// for these ids need to formmessage and write to jmsdir and a
				// copy to the jmsbackup dir
				createXMLForDBSync(centralSvrUniqId, clientUniqId, isCentralServer, centralSvrUniqId, tableName, recoveryType, centralSvrMisses, whereClause);

			} else {
				System.err.println("No misses on central server for table " + tableName);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Cleared whether or not recovery succeeded, so each run needs a fresh filter from
			// getQuery.
			whereClause = null;
		}

	}

	/**
	 * Option 5: the same two-way comparison as findMissingIdsAndSync, but it only prints the
	 * differences and changes nothing. m_storage and m_productprice have no single id column, so
	 * their rows are compared by the composite keys from getCompoIds.
	 */
	private static void findMissingIds() {

		try {

			if (tableName.trim().equalsIgnoreCase("m_storage")
					|| tableName.trim().equalsIgnoreCase("m_productprice")) {
				// get value of ids
				ArrayList<String> centralSvrIds = getCompoIds(conn1, tableName, whereClause, true);

				ArrayList<String> clientSvrIds = getCompoIds(conn2, tableName, whereClause, false);

				if (centralSvrIds != null)
					System.err.println("size from central is "
							+ centralSvrIds.size());
				else
					centralSvrIds = new ArrayList<String>();

				if (clientSvrIds != null)
					System.err.println("size from client  is "
							+ clientSvrIds.size());
				else
					clientSvrIds = new ArrayList<String>();

				ArrayList<String> total = new ArrayList<String>();// to find elements
															// in central server
															// but not in client

				total.addAll(clientSvrIds);
				total.addAll(centralSvrIds);
				total.removeAll(clientSvrIds);
				ArrayList<String> clientMisses = new ArrayList<String>(total);

				total.addAll(clientSvrIds);// to find elements in client
											// but not in central server
				total.removeAll(centralSvrIds);
				ArrayList<String> centralSvrMisses = new ArrayList<String>(total);

				if (clientMisses.size() > 0) {

					Iterator<String> iterator = clientMisses.iterator();
					HashSet<String> key1 = new HashSet<String>();
					HashSet<String> key = new HashSet<String>();

					while (iterator.hasNext()) {
						String temp = iterator.next();
						// Splits each key at its first underscore: "1000_2000" adds 1000 to key1
						// and 2000 to key. The two sets are printed separately, so the output does
						// not show which parts belonged together.
						key1.add(temp.substring(0, temp.indexOf("_")));
						key.add(temp.substring(temp.indexOf("_") + 1,
								temp.length()));
					}

					System.out.println("Client Misses : " + key1);
					System.out.println(key);
				}

				else
					System.err.println("clientMisses " + clientMisses);

				if (centralSvrMisses.size() > 0) {
					Iterator<String> iterator = centralSvrMisses.iterator();
					HashSet<String> key1 = new HashSet<String>();
					HashSet<String> key = new HashSet<String>();

					while (iterator.hasNext()) {
						String temp = iterator.next();
						key1.add(temp.substring(0, temp.indexOf("_")));
						key.add(temp.substring(temp.indexOf("_") + 1,
								temp.length()));
					}

					System.out.println("centralSvrMisses " + key1);
					System.out.println(key);
				} else {
					System.err.println("centralSvrMisses " + centralSvrMisses);
				}

			} else {
				// get value of ids
				ArrayList<Integer> centralSvrIds = getIds(conn1, tableName, whereClause, true);
				ArrayList<Integer> clientIds = getIds(conn2, tableName, whereClause, false);

				if (centralSvrIds != null)
					System.err.println("size from cetral server is "
							+ centralSvrIds.size());
				else
					centralSvrIds = new ArrayList<Integer>();
				if (clientIds != null)
					System.err.println("size from client is " + clientIds.size());
				else
					clientIds = new ArrayList<Integer>();

				ArrayList<Integer> total = new ArrayList<Integer>();// to find elements
															// in central server
															// but not in client
				total.addAll(clientIds);
				total.addAll(centralSvrIds);
				total.removeAll(clientIds);
				ArrayList<Integer> clientMisses = new ArrayList<Integer>(total);

				total.addAll(clientIds);// to find elements in client but
										// not in central server
				total.removeAll(centralSvrIds);
				ArrayList<Integer> centralSvrMisses = new ArrayList<Integer>(total);

				System.err.println("clientMisses " + clientMisses);
				System.err.println("centralSvrMisses " + centralSvrMisses);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			whereClause = null;
		}

	}

	/**
	 * Builds the TransactionEnd document that closes a TrxMisses message. Its transaction name
	 * uses the static tableName without a timestamp, so it differs from the name in the TrxMisses
	 * element. Returns null, with the error printed, if RecoverTrx.createNewDocument throws.
	 */
	private static Document createTrxEndDoc() {
		Document trxEndDoc = null;
		try {

			trxEndDoc = RecoverTrx.createNewDocument();
			trxEndDoc.setXmlStandalone(true);

			Element rootElement = trxEndDoc.createElement("TransactionEnd");
			rootElement.setAttribute("TransactionName", "TrxMisses_" + tableName);
			rootElement.setAttribute("ReplicationEvent",
					String.valueOf(StandAloneImport.TYPE_AFTER_TXN));
			try {

				rootElement.setAttribute("uniqueIdentifier", centralSvrUniqId);
			} catch (Exception e) {
				System.err.println("Inside RecoverTrx: Unable to get hostname/DBname ");
				e.printStackTrace();

			}

			trxEndDoc.appendChild(rootElement);

		} catch (Exception e) {
			e.printStackTrace();

		}
		return trxEndDoc;
	}

	/**
	 * Loads central server and directory settings from ReplicationExportSetup.properties in the
	 * working directory. Every key except backupSrvDir is trimmed, so each of them must be
	 * present. Only an I/O error is caught here, and in that case the fields keep their defaults.
	 */
	private static void getInitialParameters() {

		String propertiesfile = "ReplicationExportSetup.properties";
		Properties properties = new Properties();
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(propertiesfile);

			properties.load(fis);
			fis.close();

			clientName = properties.getProperty("clientName").trim();

			dbHost = properties.getProperty("dbHost").trim();
			dbName = properties.getProperty("dbName").trim();
			dbUser = properties.getProperty("dbUserName").trim();
			dbPassword = properties.getProperty("dbPassword").trim();
			dbPort = new Integer(properties.getProperty("dbPort").trim());

			jmsMsgDir = properties.getProperty("jmsMsgDir").trim();
			jmsMsgBackup = properties.getProperty("jmsMsgBackup").trim();
			backupSrvDir = properties.getProperty("backupSrvDir");

			isCentralServer = Boolean.parseBoolean(properties.getProperty("isCentralServer").trim());
			// The configured value is multiplied by 1000, so 512 becomes 512000; the setter also
			// copies it to IcalUtil.
			setMessageSizeLimit(new Integer(properties.getProperty("messageSizeLimit").trim()) * 1000);

		} catch (IOException e) {
			System.err.println("Could not open properties file for ReplicationExportSetup "
					+ propertiesfile);
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

	}

	/**
	 * Reads the table name and filter for the chosen option into tableName and whereClause, after
	 * clearing sendToAllMiniServers and whereClause so nothing carries over from the previous
	 * option. The scanner delimiter is switched to the line separator so that a whole line, spaces
	 * included, is one token; getQueries resets it before the next menu read.
	 */
	private static void getQuery() {

		try {

			sendToAllMiniServers = false;
			whereClause = null;
			Scanner sc = IcalUtil.stdin;
			sc.useDelimiter(System.getProperty("line.separator"));

			// Only options 1, 2, 3 and 5 read a table name; the other options read none.
			if ((recoveryType == 1) || (recoveryType == 2 | recoveryType == 3)
					|| (recoveryType == 5)) {
				tableName = null;
				System.err.println("Enter the table name");
				tableName = sc.next();
			}

			// Option 9 needs no filter, so whereClause stays null.
			if (recoveryType == 9) {
				return;
			}else if (recoveryType == 8)
				System.err
						.print("Enter number of back days you want to check");
			else
				System.err.print("Enter where clause :");

			if (recoveryType == 7 || recoveryType == 6)
				System.err
						.print("DeafultValue is  - updated > current_date  -5 - To continue with default value hit enter twice");
			
			if (recoveryType == 10)
				System.err
						.print("DeafultValue is  - updated > current_date  -1 - To continue with default value hit enter twice");

			System.err.println();

			// Option 8 takes a day count instead: 7 gives " current_date -7", which
			// findMissingInventoryLines compares with m.created.
			if (recoveryType == 8) {
				int temp = sc.nextInt();
				whereClause = " current_date -" + temp;
				return;
			} else {
				String tempWhere = sc.next();

				// An empty line selects the default filter for options 6, 7 and 10; other options
				// keep reading lines until one is not blank.
				if ((recoveryType == 7 || recoveryType == 6)
						&& (tempWhere == null || tempWhere.trim().length() == 0)) {
					tempWhere = "updated > current_date  -5";
				}
				
				if ((recoveryType == 10)
						&& (tempWhere == null || tempWhere.trim().length() == 0)) {
					tempWhere = "updated > current_date  -1";
				}

				while (tempWhere == null || tempWhere.trim().length() == 0)
					tempWhere = sc.next();

				if (tempWhere != null && tempWhere.trim().length() != 0) {
					tempWhere = tempWhere.trim();

					// For option 3, a leading asterisk is removed and makes executeQueryCreateXMLs
					// send the message with no intended receiver.
					if (recoveryType == 3 && tempWhere.startsWith("*")) {
						tempWhere = tempWhere.substring(1, tempWhere.length());
						sendToAllMiniServers = true;
					}
					
					// A typed where or WHERE is dropped and the keyword is added back with a
					// leading space, so "where ad_org_id=5" and "ad_org_id=5" both become a clause
					// that can follow a table name directly.
					if (tempWhere.startsWith("where")
							|| tempWhere.startsWith("WHERE")) {

						// remove the where
						String temp = tempWhere.substring(5,
								tempWhere.length());
						whereClause = " where " + temp;
					} else
						whereClause = " where " + tempWhere;

					// Options 1 and 5 get the client filter unless the typed text starts with
					// ad_client_id: "ad_org_id=5" with client 11 gives " where ad_org_id=5 and
					// ad_client_id =11". The test is made on the text before any where prefix is
					// removed.
					if ((recoveryType == 1 || recoveryType == 5)
							&& !tempWhere.startsWith("ad_client_id"))
						whereClause = whereClause + " and ad_client_id ="
								+ AD_Client_Id;
				}
			}

			System.err.println(whereClause);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads one client's connection and organization settings from ClientDBDetails.properties,
	 * where every key carries the host number as a suffix, such as dbHost2 or OrgID2.
	 * Interactively, it lists the hosts and reads a serial number; with runForAll it takes the
	 * host at hostCount. Either way hostCount is advanced afterwards, and the program exits when
	 * runForAll has no host left.
	 */
	private static void getClientDbDetails() {

		String propertiesfile = "ClientDBDetails.properties";
		Properties properties = new Properties();
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(propertiesfile);

			properties.load(fis);
			fis.close();

			if (!runForAll) {
				hostCount = 1;
				try {
					// Counts hosts from 1 until neither dbHost<n> nor dbHostName<n> exists; with
					// three hosts hostCount ends at 4 and MaxHostCount is 3.
					while (true) {

						String temp2 = properties.getProperty("dbHost"
								+ hostCount);
						String temp3 = properties.getProperty("dbHostName"
								+ hostCount);
						String temp1 = properties.getProperty("OrgID"
								+ hostCount);
						String temp = temp3 != null ? temp3 : temp2;
						if (temp == null)
							break;
						System.err.println(hostCount + ". " + temp + "[" + temp1
								+ "]");
						hostCount++;
					}
				} catch (Exception ex) {
				}

				int MaxHostCount = hostCount - 1;
				Scanner sc = IcalUtil.stdin;
				sc.useDelimiter(System.getProperty("line.separator"));
				System.err.println("Enter The Serail Number of the host");
				int temp = sc.nextInt();

				// One retry is allowed; a second number out of range ends the program.
				if (temp < 1 || temp > MaxHostCount) {
					System.err.println("Enter a Valid Serial Number [1 - "
							+ MaxHostCount + "]");
					temp = sc.nextInt();
					if (temp < 1 || temp > MaxHostCount)
						System.exit(0);
				}

				hostCount = temp;

			} else if (properties.getProperty("dbHost" + hostCount) == null && properties.getProperty("dbHostName" + hostCount) == null)
				System.exit(0); // runForAll has been through every host

			// dbPort<n> and OrgID<n> are converted to integers and so must be present; a missing
			// isBackUpServer<n> reads as false.
			dbHost = properties.getProperty("dbHost" + hostCount);
			dbHostName = properties.getProperty("dbHostName" + hostCount);
			dbPort = new Integer(properties.getProperty("dbPort" + hostCount));
			dbName = properties.getProperty("dbName" + hostCount);
			dbUser = properties.getProperty("dbUserName" + hostCount);
			dbPassword = properties.getProperty("dbPassword" + hostCount);
			adOrgId = new Integer(properties.getProperty("OrgID" + hostCount));
			isBackUpServer = new Boolean(properties.getProperty("isBackUpServer"
					+ hostCount));
			PKeyLimit = properties.getProperty("PKeyLimit" + hostCount);

			// A non-blank ClientID<n> replaces the client id found on the central server, for this
			// host and for later ones.
			String temp1 = properties.getProperty("ClientID" + hostCount);
			if (temp1 != null && temp1.trim().length() > 0)
				AD_Client_Id = new Integer(properties.getProperty("ClientID"
						+ hostCount));
			// In runForAll mode this is what moves the next call to the following host.
			hostCount++;

		} catch (IOException e) {
			System.err.println("Could not open properties file for ReplicationExportSetup "
					+ propertiesfile);
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

	}

	/**
	 * Writes a TrxMisses request, followed by a transaction end document, as one message into both
	 * jmsMsgDir and jmsMsgBackup. For recovery type 1 the request lists the missing ids; for any
	 * other type it carries the filter and the excluded columns instead. Returns the TrxMisses
	 * document, or null if building it fails. A failed file write is only printed, and the
	 * document is still returned.
	 */
	protected static Document createXMLForDBSync(String failedIn,
			String producedBy, boolean isCentralServer, String uniqID,
			String tableName, int recoveryType, ArrayList<Integer> missedIds,
			String whereClause) {
		Document doc = null;
		try {

			doc = RecoverTrx.createNewDocument();
			doc.setXmlStandalone(true);

			Element trxMisses = doc.createElement("TrxMisses");

			String trxNameTableName = null;
			// Only the first name of a comma-separated table list goes into the transaction name:
			// "m_storage,c_cash" gives TrxMisses_m_storage_ followed by the current time in
			// milliseconds.
			if (tableName.indexOf(',') > 0) {
				trxNameTableName = tableName.substring(0,
						tableName.indexOf(','));
			} else {
				trxNameTableName = tableName;
			}
			trxMisses.setAttribute("ClientID", String.valueOf(AD_Client_Id));
			trxMisses.setAttribute("TransactionName", "TrxMisses_"
					+ trxNameTableName + "_" + System.currentTimeMillis());

			trxMisses.setAttribute("uniqueIdentifier", uniqID);
			// Callers pass the client's identity here, so this names the receiver of the request.
			trxMisses.setAttribute("reciever", producedBy);
			trxMisses.setAttribute("tableName", tableName);
			trxMisses.setAttribute("failedInCentralServer",
					String.valueOf(isCentralServer));

			trxMisses.setAttribute("recoveryType",
					String.valueOf(recoveryType));
			if (recoveryType == 1) {
				// Joins the ids with commas: [4, 9] gives "4,9". missedIds must not be null for
				// this type.
				String values = "";
				Iterator<Integer> itr = missedIds.iterator();
				while (itr.hasNext()) {

					if (values.trim().length() == 0)
						values = values + String.valueOf(itr.next());
					else
						values = values + "," + String.valueOf(itr.next());
				}

				trxMisses.setAttribute("ids", values);
			} else {
				// Same excludecolumn split as in executeQueryCreateXMLs, except that the column
				// list stays one trimmed string.
				int index = whereClause.indexOf("excludecolumn");
				String werCls = null;
				String excludeColumn = "";
				if (index > 0) {
					werCls = whereClause.substring(0, index);
					excludeColumn = whereClause.substring(index + 13,
							whereClause.length());
				} else {
					werCls = whereClause;
				}
				trxMisses.setAttribute("excludeColumn", excludeColumn.trim());
				trxMisses.setAttribute("whereClause", werCls);
			}

			doc.appendChild(trxMisses);
			Document trxEndDoc = createTrxEndDoc();

			// write individual xmls into combined file
			String msg = RecoverTrx.getMsgFromDocumennt(doc);
			String trxEndMsg = RecoverTrx.getMsgFromDocumennt(trxEndDoc);
			msg = msg + trxEndMsg;
			try {
				// Each call takes its own counter value, so the two copies get consecutive
				// numbers, such as 0001112 and 0001113.
				writeToCombinedFile(msg, jmsMsgDir);
				writeToCombinedFile(msg, jmsMsgBackup);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return doc;

		} catch (Exception e) {
			e.printStackTrace();

			return null;
		}
	}

	/**
	 * Returns the primary key values of tableName that match the filter, or null when there is no
	 * connection or the query fails. The tax tables are queried for their parent order or invoice
	 * id, one per tax row, so ids can repeat. The filter is appended as is, so it must start with
	 * a space, as getQuery ensures.
	 */
	protected static ArrayList<Integer> getIds(Connection conn,
			String tableName, String whereClause, boolean print) {
		if (conn == null) {
			System.err.println("No database connection .");
			return null;
		}

		ArrayList<Integer> ids = new ArrayList<Integer>();

		try {

			Statement st = conn.createStatement();
			ResultSet rs = null;

			String sql = null;
			if (tableName.equalsIgnoreCase("C_OrderTax"))
				sql = "select c_order_id from " + tableName;
			else if (tableName.equalsIgnoreCase("C_InvoiceTax"))
				sql = "select c_invoice_id from " + tableName;

			else
				sql = "select " + tableName + "_id from " + tableName;

			if (whereClause != null)
				sql += whereClause;

			// Only the central call prints its SQL, so each comparison shows the query once.
			if (print)
				System.out.println(sql);

			rs = st.executeQuery(sql);

			while (rs.next())
				ids.add(rs.getInt(1));
			DB.close(rs, st);

			return ids;
		} catch (Exception e) {
			e.printStackTrace();
			return null;

		}

	}

	/**
	 * Returns composite keys made of the product id, an underscore and a second id, built with
	 * PostgreSQL's || operator. m_storage pairs the product with its locator; any other table name
	 * is paired with m_pricelist_version_id. Null is returned in the same cases as getIds.
	 */
	protected static ArrayList<String> getCompoIds(Connection conn,
			String tableName, String whereClause, boolean print) {
		if (conn == null) {
			System.err.println("No database connection .");
			return null;
		}

		ArrayList<String> ids = new ArrayList<String>();

		try {

			Statement st = conn.createStatement();
			ResultSet rs = null;

			String sql = null;
			if (tableName.trim().equalsIgnoreCase("m_storage"))
				sql = "select m_product_id || '_' || m_locator_id from "
						+ tableName;
			else
				sql = "select m_product_id || '_' || m_pricelist_version_id from "
						+ tableName;

			if (whereClause != null)
				sql += whereClause;

			if (print)
				System.out.println(sql);

			rs = st.executeQuery(sql);

			while (rs.next())
				ids.add(rs.getString(1));
			DB.close(rs, st);

			return ids;
		} catch (Exception e) {
			e.printStackTrace();
			return null;

		}

	}

	/**
	 * Opens a PostgreSQL connection from the shared dbHost, dbPort, dbName, dbUser and dbPassword
	 * fields, so it connects to whichever server the last properties load described. Errors are
	 * printed and null is returned.
	 */
	private static Connection getDBConnection() {
		Connection conn = null;
		try {
			Class.forName("org.postgresql.Driver");
			conn = DriverManager.getConnection("jdbc:postgresql://" + dbHost
					+ ":" + dbPort + "/" + dbName, dbUser, dbPassword);

			if (conn == null) {
				System.err.println("Not able to connect to DB");
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
		return conn;

	}

	/**
	 * Writes msg to a file in dir named from the pre-incremented counter, the static tableName and
	 * the current time, for example 0001112_c_order_ followed by the milliseconds and .xml. The
	 * writer opens in append mode, so text is added if the name already exists. Any failure is
	 * printed and rethrown as a plain Exception with a fixed message.
	 */
	private static File writeToCombinedFile(String msg, String dir)
			throws Exception {

		File trxFile = null;
		PrintWriter pw = null;

		try {

			NumberFormat formatter = new DecimalFormat("0000000");

			trxFile = new File(dir + File.separator
					+ formatter.format(++exportCounter) + "_" + tableName + "_"
					+ System.currentTimeMillis() + ".xml");
			if (trxFile != null && !trxFile.exists())
				trxFile.createNewFile();

			pw = new PrintWriter(new FileWriter(trxFile, true));
			pw.write(msg);
			pw.flush();
			pw.close();
		} catch (Exception e) {
			System.err.println("File in writeToCombinedFile catch is "
					+ trxFile);
			String err = "Error while writing individual xml into combined file";
			e.printStackTrace();
			throw new Exception(err);
		} finally {
			try {
				pw.close();
				pw = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return trxFile;
	}

	/**
	 * Prints, for each table in the fixed lists, whether this client's active row count matches
	 * the central server's. Tables in orgTables are limited to the host's organization, merge
	 * tables count the whole client, and the additional lists are counted only when the second
	 * argument is true. Equal counts go to standard output and differences to standard error. A
	 * failed count gives 0, so a table missing on both servers shows as in sync.
	 */
	private static void checkNumberOfRows() {
		int centralCount = 0;
		int clientCount = 0;

		for (String tableName : orgTables) {
			centralCount = 0;
			clientCount = 0;

			// Organization 0 makes getCountOfRows drop the organization filter, so with the fourth
			// argument m_inventoryline is counted for every organization.
			if (checkTrxForAllOrg && tableName.equalsIgnoreCase("m_inventoryline")) {

				// checkContains decides whether the host's PKeyLimit bounds the count, and the
				// same bound is applied on both servers.
				centralCount = getCountOfRows(tableName, conn1, 0,
						checkContains(tableName, orgTables));

				clientCount = getCountOfRows(tableName, conn2, 0,
						checkContains(tableName, orgTables));

			} else {
				centralCount = getCountOfRows(tableName, conn1, adOrgId,
						checkContains(tableName, orgTables));

				clientCount = getCountOfRows(tableName, conn2, adOrgId,
						checkContains(tableName, orgTables));
			}

			if (centralCount == clientCount) {
				System.out.println("---------------------------------");
				System.out
						.println(" Table " + tableName
								+ " seem to be in sync (same number of rows) "
								+ centralCount);
			} else {
				System.err.println("---------------------------------");
				System.err.println("Table " + tableName
						+ " rows in central server " + centralCount);
				System.err.println("Table " + tableName
						+ " rows in client  server " + clientCount);
			}

		}

		for (String tableName : mergeTables) {

			centralCount = getCountOfRows(tableName, conn1, 0,
					checkContains(tableName, mergeTables));
			clientCount = getCountOfRows(tableName, conn2, 0,
					checkContains(tableName, mergeTables));

			if (centralCount == clientCount) {
				System.out.println("---------------------------------");
				System.out
						.println(" Table " + tableName
								+ " seem to be in sync (same number of rows) "
								+ centralCount);
			} else {
				System.err.println("---------------------------------");
				System.err.println("Table " + tableName
						+ " rows in central server " + centralCount);
				System.err.println("Table " + tableName
						+ " rows in client  server " + clientCount);
			}

		}

		if (inclduAdditionalTable) {

			for (String tableName : additionalTablesOrg) {

				centralCount = getCountOfRows(tableName, conn1, adOrgId, false);
				clientCount = getCountOfRows(tableName, conn2, adOrgId, false);

				if (centralCount == clientCount) {
					System.out.println("---------------------------------");
					System.out
							.println(" Table "
									+ tableName
									+ " seem to be in sync (same number of rows) "
									+ centralCount);
				} else {
					System.err.println("---------------------------------");
					System.err.println("Table " + tableName
							+ " rows in central server " + centralCount);
					System.err.println("Table " + tableName
							+ " rows in client  server " + clientCount);
				}

			}

			for (String tableName : additionalTablesMerge) {

				centralCount = getCountOfRows(tableName, conn1, 0, false);
				clientCount = getCountOfRows(tableName, conn2, 0, false);

				if (centralCount == clientCount) {
					System.out.println("---------------------------------");
					System.out
							.println(" Table "
									+ tableName
									+ " seem to be in sync (same number of rows) "
									+ centralCount);
				} else {
					System.err.println("---------------------------------");
					System.err.println("Table " + tableName
							+ " rows in central server " + centralCount);
					System.err.println("Table " + tableName
							+ " rows in client  server " + clientCount);
				}

			}

		}

		// Counts M_Transaction once more, without the organization filter or key limit, unlike its
		// organization-limited count above.
		if (checkTrxForAllOrg) {

			// seperate check for transaction table
			centralCount = getCountOfRows("M_Transaction", conn1, 0, false);
			clientCount = getCountOfRows("M_Transaction", conn2, 0, false);

			if (centralCount == clientCount) {
				System.out.println("---------------------------------");
				System.out
						.println(" Table M_Transaction* seem to be in sync (same number of rows) "
								+ centralCount);
			} else {
				System.err.println("---------------------------------");
				System.err
						.println("Table M_Transaction* rows in central server "
								+ centralCount);
				System.err
						.println("Table M_Transaction* rows in client  server "
								+ clientCount);
			}
		}

	}

	/**
	 * Counts the client's active rows in tableName, optionally within one organization and below
	 * PKeyLimit. With c_order, client 11, organization 50 and limit 1000000 the query is select
	 * count(*) from c_order where isActive='Y' and ad_client_id =11 and ad_org_id=50 and
	 * c_order_ID < 1000000. Any error is printed and 0 is returned.
	 */
	private static int getCountOfRows(String tableName, Connection conn,
			int orgId, boolean includePKey) {

		int count = 0;
		String query = "select count(*) from " + tableName + " where isActive='Y' and ad_client_id =" + AD_Client_Id;
		if (orgId != 0) {
			query += "  and ad_org_id=" + orgId;
		}
		if (includePKey && PKeyLimit != null) {
			query += " and " + tableName + "_ID < " + PKeyLimit;
		}

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			pstmt = conn.prepareStatement(query);
			rs = pstmt.executeQuery();

			if (rs.next()) {
				count = rs.getInt(1);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DB.close(rs, pstmt);
			rs = null;
			pstmt = null;

		}

		return count;

	}

	/**
	 * Keeps IcalUtil's copy equal to this one.
	 */
	public static void setMessageSizeLimit(int messageSizeLimit) {
		DBSynchronizer.messageSizeLimit = messageSizeLimit;
		IcalUtil.messageSizeLimit = messageSizeLimit;
	}

	public static int getMessageSizeLimit() {
		return messageSizeLimit;
	}

	public static String getJmsMsgDir() {
		return jmsMsgDir;
	}

	public static void setJmsMsgDir(String jmsMsgDir) {
		DBSynchronizer.jmsMsgDir = jmsMsgDir;
	}

	public static String getJmsMsgBackup() {
		return jmsMsgBackup;
	}

	public static void setJmsMsgBackup(String jmsMsgBackup) {
		DBSynchronizer.jmsMsgBackup = jmsMsgBackup;
	}

	public static boolean isBackUpServer() {
		return isBackUpServer;
	}

	public static void setBackUpServer(boolean isBackUpServer) {
		DBSynchronizer.isBackUpServer = isBackUpServer;
	}

	public static String getBackupSrvDir() {
		return backupSrvDir;
	}

	public static void setBackupSrvDir(String backupSrvDir) {
		DBSynchronizer.backupSrvDir = backupSrvDir;
	}

	/**
	 * Returns true only when a PKeyLimit is set, the table is not m_storage, m_productprice,
	 * m_transaction or ad_process_access, and the table appears in the given list ignoring case.
	 * The result switches on the primary key bound in getCountOfRows.
	 */
	private static boolean checkContains(String value, String[] tables) {

		if (PKeyLimit != null && !value.equalsIgnoreCase("m_storage")
				&& !value.equalsIgnoreCase("m_productprice")
				&& !value.equalsIgnoreCase("m_transaction")
				&& !value.equalsIgnoreCase("ad_process_access")) {

			boolean retValue = false;

			for (int i = 0; i < tables.length; i++) {
				if (tables[i].equalsIgnoreCase(value)) {
					retValue = true;
					break;
				}

			}

			return retValue;
		}

		return false;
	}

	/**
	 * Option 8: for each active inventory created after the day limit, compares its number of
	 * lines on both servers and prints the inventory ids that differ. Central counts are loaded
	 * into a map first. Each client inventory is then reported when it is absent from the map or
	 * its count differs. Inventories present only on the central server are not reported, since
	 * only client rows are walked.
	 */
	private static void findMissingInventoryLines() {

		Statement st = null;
		ResultSet rs = null;
		ArrayList<Integer> idsMismatched = new ArrayList<Integer>();
		try {

			// Step: 1 get count of m_inventory and count of m_inventoryline per
			// m_inventory from central server

			String sql = "select m.m_inventory_id, count(ml.*) from m_inventory m left join m_inventoryline ml on ml.m_inventory_id=m.m_inventory_id where m.isactive='Y' and m.created > "
					+ whereClause
					+ " AND m.ad_client_id= "
					+ AD_Client_Id
					+ " group by 1,m.created order by m.created";
			System.out.println(sql);

			// The left join with count(ml.*) gives 0 for an inventory without lines, so empty
			// inventories still take part.
			st = conn1.createStatement();
			rs = st.executeQuery(sql);
			HashMap<Integer, Integer> centralServerCount = new HashMap<Integer, Integer>();

			while (rs.next()) {

				centralServerCount.put(rs.getInt(1), rs.getInt(2));

			}

			// Closed here because st and rs are reused for the client query; finally closes only
			// the last pair.
			rs.close();
			st.close();

			// The same SQL text runs on the client, so both sides use identical filters.
			st = conn2.createStatement();
			rs = st.executeQuery(sql);

			while (rs.next()) {
				int inventoryId = rs.getInt(1);
				Integer count = centralServerCount.get(inventoryId);
				int count1 = rs.getInt(2);
				// A match needs the id present on central with the same count; central 12 lines
				// against client 11 lines adds the id.
				if (!(count!= null && count1 == count)) {
					idsMismatched.add(inventoryId);
				}

			}

			System.out.println("Mismatched ids : " + idsMismatched);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Cleared as in the other recovery methods, so the next option reads a new filter.
			whereClause = null;
		}

	}

}
