/*
 * Prepares a database for replication by reading connection settings from a properties file and
 * connecting. For each of the two tables AD_ReplicationSequence and Exp_ServerProcesses, it looks
 * the table up through JDBC metadata and, only when it is absent, creates it and inserts its seed
 * rows. Existing tables are left untouched, so a rerun inserts nothing again. Errors in one
 * table's step are printed and the other step still runs, and the connection and the last result
 * set are closed at the end.
 */
package org.dorrono.replication.exp;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.dorrono.replication.common.DB;
import org.dorrono.replication.common.IcalUtil;

public class AD_ReplicationSequenceSetup {

	/**
	 * These are the defaults used when the properties file lacks a key or cannot be read, and
	 * getProperties overwrites them before connecting.
	 */
	private static String dbHost = "localhost";

	private static String dbName = "adempiere";

	private static String dbUserName = "adempiere";

	private static String dbPassword = "adempiere";

	private static int dbPort = 5432;

	public static void main(String[] args) {
		String propertiesfile = "ReplicationExportSetup.properties";
		if (args.length > 0) {
			propertiesfile = args[0];
			System.out.println("setting properties file to " + propertiesfile);
		}
		getProperties(propertiesfile);
		// This is set before any insert, because insertADReplicationSequence builds its unique id
		// from IcalUtil.getDbName().
		IcalUtil.setDbName(dbName);
		Connection dbConn = null;

		try {
			dbConn = DB.getDBConnection(dbHost, dbName, dbUserName, dbPassword,
					dbPort);
		} catch (Exception e1) {
			e1.printStackTrace();
			// Without a connection nothing else can run, so the process exits with status 1.
			System.exit(1);
		}
		DatabaseMetaData dbm = null;
		ResultSet rs = null;
		try {

			dbm = dbConn.getMetaData();
			String tablename = "AD_ReplicationSequence";
			// check if table exists
			rs = dbm.getTables(null, null, tablename.toLowerCase(), null);
			// The lookup uses the lowercased name because PostgreSQL stores unquoted identifiers
			// in lower case, and the CREATE TABLE statements use the same lowercased name.
			if (rs.next()) {
				System.out.println("AD_ReplicationSequence table exists");

			} else {
				System.out
						.println("AD_ReplicationSequence table does not exists");
				createDB(dbConn, tablename);
				// If createDB throws, control jumps to the catch and no heartbeat rows are
				// inserted.
				insertADReplicationSequence(dbConn, tablename);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			String tableName = "Exp_ServerProcesses";
			// check if table exists
			rs = dbm.getTables(null, null, tableName.toLowerCase(), null);
			if (rs.next()) {
				System.out.println("Exp_ServerProcesses table exists");

			} else {
				System.out
						.println("Exp_ServerProcesses table does not exists");
				createExpServerProcessorTable(dbConn, tableName);
				insertExpServerProcessor(dbConn, tableName);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				dbConn.close();
				dbConn = null;
				rs.close();
				rs = null;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * This method is for inserting a row in the table Exp_ServerProcesses
	 * 
	 * @param dbConn
	 * @param tableName
	 */
	private static void insertExpServerProcessor(Connection dbConn,
			String tableName) {
		try {
			InetAddress addr = java.net.InetAddress.getLocalHost();// get server
																	// details
			addr.getHostName();
			System.out.println("Inside insertExpServerProcessor");

			// Seeds one row with fixed process and client ids, and the SERIAL id column fills
			// itself.
			String sqlExp = "INSERT INTO " + tableName.toLowerCase()
					+ "(ad_process_id,ad_client_id) VALUES (103,1000000)";
			insertRow(dbConn, sqlExp);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * This method creates Exp_ServerProcesses
	 * 
	 * @param dbConn
	 * @param tableName
	 */
	private static int createExpServerProcessorTable(Connection dbConn,
			String tableName) {
		try {
			Statement st = dbConn.createStatement();
			String table = "CREATE TABLE "
					+ tableName.toLowerCase()
					+ "(exp_serverprocess_id SERIAL ,ad_process_id numeric(10),"
					+ "ad_client_id numeric(10),"
					+ "CONSTRAINT exp_serverProcess_pkey PRIMARY KEY (exp_serverprocess_id))";

			// For a DDL statement executeUpdate returns 0, and -1 is returned only when an
			// exception is caught here.
			int res = st.executeUpdate(table);
			st.close();
			st = null;
			return res;
		} catch (Exception e) {
			System.out.println("Exception in create process table");
			e.printStackTrace();
			return -1;
		}

	}

	/**
	 * Inserts records into the table AD_ReplicationSequence for the exporter
	 * and importer heartbeats
	 */
	private static void insertADReplicationSequence(Connection dbConn,
			String tablename) {
		try {
			String uniqIDExp = null;
			String uniqIDImp = null;
			InetAddress addr = java.net.InetAddress.getLocalHost();
			String hostName = addr.getHostName();
			// For host db-01 and database adempiere this gives db_01_adempiere. The rows then
			// become db_01_adempiere_exporter_Heartbeat and db_01_adempiere_importer_Heartbeat,
			// each starting at SequenceNo 0.
			String uniqID = hostName.replace("-", "_") + "_" + IcalUtil.getDbName();
			uniqIDExp = uniqID + "_exporter_Heartbeat";
			uniqIDImp = uniqID + "_importer_Heartbeat";
			System.out
					.println("Inside AD_ReplicationSequence.java, uniqId of system: "
							+ uniqID);
			String sqlExp = "INSERT INTO " + tablename.toLowerCase()
					+ "(UniqueId," + " SequenceNo) VALUES ('" + uniqIDExp
					+ "',0)";
			insertRow(dbConn, sqlExp);
			String sqlImp = "INSERT INTO " + tablename.toLowerCase()
					+ "(UniqueId," + " SequenceNo) VALUES ('" + uniqIDImp
					+ "',0)";
			// UniqueId is the primary key, so these rows can go in only once, and main calls this
			// only right after creating the table.
			insertRow(dbConn, sqlImp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Executes one statement and prints the SQL and the affected row count, and an SQLException
	 * propagates to the caller.
	 */
	private static void insertRow(Connection dbConn, String sql)
			throws SQLException {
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

	private static int createDB(Connection dbConn, String tablename)
			throws SQLException {
		Statement st = dbConn.createStatement();
		String table = "CREATE TABLE "
				+ tablename.toLowerCase()
				+ "(UniqueId varchar(60), SequenceNo numeric(10), CONSTRAINT ad_replicationsequence_pkey PRIMARY KEY (UniqueId))";
		int res = st.executeUpdate(table);
		st.close();
		st = null;
		return res;

	}

	/**
	 * Loads the database connection settings from the given properties file
	 * 
	 * @param propertiesfile
	 */
	private static void getProperties(String propertiesfile) {
		Properties properties = new Properties();
		try {
			properties.load(new FileInputStream(propertiesfile));
			// A key that is absent from the file keeps the default above.
			dbHost = properties.getProperty("dbHost", dbHost);
			dbName = properties.getProperty("dbName", dbName);
			dbUserName = properties.getProperty("dbUserName", dbUserName);
			dbPassword = properties.getProperty("dbPassword", dbPassword);
			// A dbPort value that is not a number throws NumberFormatException, which the
			// IOException catch below does not handle.
			dbPort = new Integer(properties.getProperty("dbPort", String.valueOf(dbPort)));

		} catch (IOException e) {
			// A missing or unreadable file leaves all the defaults in place, and setup continues
			// with them.
			e.printStackTrace();
			System.out
					.println("Could not open properties file for stand alone export");
		}

	}
}
