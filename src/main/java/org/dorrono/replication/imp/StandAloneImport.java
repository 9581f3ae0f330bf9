/*
 * Receives replication messages from a JMS consumer and applies the XML records they carry to a
 * PostgreSQL database through the DB and Trx helpers. main reads a properties file and the
 * IMP_PROCESSOR settings, and process then passes each received message to onMessage. onMessage
 * skips transaction names already applied and hands the text to processFromSingleMessage, which
 * splits it into XML parts for processMessage. processMessage parks records per transaction by
 * dataVersionNo until a part with ReplicationEvent 99 arrives, then inserts, updates or deletes
 * them in one Trx. State lives in static fields shared by all calls, so messages must be handled
 * one at a time.
 */
package org.dorrono.replication.imp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.adempiere.exceptions.ReplImportException;
import org.adempiere.server.rpl.imp.ServerProcess;
import org.compiere.db.CConnection;
import org.compiere.db.Database;
import org.compiere.model.MClient;
import org.compiere.model.MReplicationStrategy;
import org.compiere.model.MTable;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.dorrono.replication.common.IcalUtil;
import org.dorrono.replication.common.ReplSelfMessageException;
import org.dorrono.replication.common.SendHeartbeat;
import org.jboss.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * Implements MessageListener, so onMessage can be driven by a JMS listener as well as by the
 * blocking receive loop in process; the receive loop is the only caller in this class.
 */
public class StandAloneImport implements MessageListener {

	/**
	 * Holds, per transaction name, the record document of a blob transaction until its end marker
	 * arrives; put replaces any earlier document, so only the latest one is kept. processBlobTrx
	 * reads it and processFromSingleMessage removes it after every message.
	 */
	static Map<String, Document> blobMap = new HashMap<String, Document>();
	/**
	 * Incremented once per message on a central server before its copies are written; formatted
	 * with "00000" it prefixes the file names in writeToSingleFile, e.g. 7 becomes
	 * 00007_<trx>.xml.
	 */
	static int exportcounter = 0;
	/**
	 * Names of transactions announced by a TrxBlobFlag part; while a name is listed, its record
	 * parts go to blobMap instead of trxMsgs.
	 */
	private static List<String>  blobTrxs = new ArrayList<String>();
	/**
	 * Counts deliveries per JMS message id; when a message fails on its second delivery (count 2)
	 * the session is committed and the failure recorded instead of rolling back again, so one bad
	 * message is not redelivered endlessly.
	 */
	private static Map<String, Integer> msgProcessingCount = new HashMap<String, Integer>();
	/**
	 * Caches primary-key column lists by table name as written in the XML; only non-empty lists
	 * are stored, so a table with no key found is looked up again on each call.
	 */
	private static Map<String, ArrayList<String>> tablePKey = new HashMap<String, ArrayList<String>>();
	/**
	 * Id of the JMS message being handled; set in onMessage and read later by
	 * processFromSingleMessage and addToMessageMap without being passed along.
	 */
	private static String jmsMsgID = null;
	/**
	 * Backup folder from the jmsMsgBackup processor parameter; also hosts SplittedTrxs_Imported,
	 * where parts of split transactions wait for their end marker.
	 */
	private static String jmsMsgBackup = "";
	/**
	 * Output folder from the jmsMsgDir processor parameter; receives messages to be resent and
	 * recovered transactions.
	 */
	private static String jmsMsgDir = "";
	/**
	 * Folder from the backupSrvDir parameter; a central server writes a copy of every processed
	 * message here.
	 */
	private static String backupSrvDir = "";
	private static CLogger log = CLogger.getCLogger(CConnection.class);
	/**
	 * Level used by log when no level is passed; main sets it to FINE or WARNING from the logLevel
	 * property, otherwise it stays INFO.
	 */
	private static Level logLevel = Level.INFO;
	/**
	 * Set when a part of a split transaction was stored to file during the current message; while
	 * true processFromSingleMessage skips the Trx commit. Unlike most state here it is an instance
	 * field.
	 */
	private boolean isSplittedTrx = false;
	/**
	 * TrxFailure documents accepted by shouldResendTrx; replayed through RecoverTrx when the end
	 * marker arrives and cleared after every message.
	 */
	private static Set<Document> resendingTrxs = new HashSet<Document>();
	/**
	 * Set by processMessage when a part with event 99 is seen and reset after each message;
	 * writeToSingleFile reads it to add the "_end" suffix to split-transaction files.
	 */
	private static boolean trxCompleteFlag = false;
	/**
	 * From the isCentralServer parameter; a central server collects parts that must be resent and
	 * writes copies of every message to its folders.
	 */
	private static boolean isCentralServer;
	private static boolean isBackupServer;
	/**
	 * From the sendAsSingleMessage parameter; onMessage processes text only when this is true and
	 * otherwise just logs.
	 */
	private static boolean sendAsSingleMessage;
	/**
	 * Value of the messageSizeLimit parameter; IcalUtil receives it multiplied by 1000 while
	 * RecoverTrx receives it unchanged.
	 */
	private static int messageSizeLimit = 2500000;
	/**
	 * Reset to false for each message and then taken from its isBlobTrx property; read through the
	 * static accessors.
	 */
	private static boolean isBlobTrx = false;
	/**
	 * Maps a transaction name to the JMS id of the message that applied it; together with
	 * msgProcessed1 it forms the two-map memory that onMessage checks to skip duplicates.
	 */
	private static Map<String, String> msgProcessed = new HashMap<String, String>();
	private static Map<String, String> msgProcessed1 = new HashMap<String, String>();
	/**
	 * Names announced by a TrxSplitFlag part; their record parts are stored to files and replayed
	 * by processSplittedTrx at the end marker. Kept across messages because a split transaction
	 * spans several JMS messages.
	 */
	private static Set<String> splittedTrxs = new HashSet<String>();
	/**
	 * TrxMisses request documents collected during one message; handled by
	 * resendMissedTransactions at the end marker and cleared afterwards.
	 */
	private static ArrayList<Document> trxMisses = new ArrayList<Document>();

	// ENTITY_TYPEs
	public static final int TYPE_BEFORE_NEW = 1;
	/**
	 * Event codes carried in the ReplicationEvent attribute; several names share one code, so the
	 * dispatch tests plain and after forms together: 1 or 4 insert, 2 or 5 update, 3 or 6 delete.
	 */
	public static final int TYPE_NEW = 1;
	public static final int CHANGETYPE_NEW = 1;
	public static final int TYPE_AFTER_NEW = 4;
	public static final int TYPE_AFTER_NEW_REPLICATION = 7;
	public static final int TYPE_BEFORE_CHANGE = 2;
	public static final int TYPE_CHANGE = 2;
	public static final int CHANGETYPE_CHANGE = 2;
	public static final int TYPE_AFTER_CHANGE = 5;
	public static final int TYPE_RUN_PROCESS = 5;
	public static final int TYPE_AFTER_CHANGE_REPLICATION = 8;
	public static final int TYPE_BEFORE_DELETE = 3;
	public static final int TYPE_DELETE = 3;
	public static final int CHANGETYPE_DELETE = 3;
	public static final int TYPE_AFTER_DELETE = 6;
	public static final int TYPE_BEFORE_DELETE_REPLICATION = 9;
	/**
	 * Marks the last part of a transaction; processMessage compares the attribute text with "99"
	 * and only then applies the parked records.
	 */
	public static final int TYPE_AFTER_TXN = 99;

	// DocActionConstants
	public static final int TIMING_BEFORE_PREPARE = 1;
	public static final int DOCTIMING_BEFORE_PREPARE = 1; 
	public static final int TIMING_BEFORE_VOID = 2;
	public static final int TIMING_BEFORE_CLOSE = 3;
	public static final int TIMING_BEFORE_REACTIVATE = 4;
	public static final int TIMING_BEFORE_REVERSECORRECT = 5;
	public static final int TIMING_BEFORE_REVERSEACCRUAL = 6;
	public static final int TIMING_BEFORE_COMPLETE = 7;

	public static final int TIMING_AFTER_PREPARE = 8;
	public static final int TIMING_AFTER_COMPLETE = 9;
	public static final int DOCTIMING_AFTER_COMPLETE = 9; 
	public static final int TIMING_AFTER_VOID = 10;
	public static final int TIMING_AFTER_CLOSE = 11;
	public static final int TIMING_AFTER_REACTIVATE = 12;
	public static final int TIMING_AFTER_REVERSECORRECT = 13;
	public static final int TIMING_AFTER_REVERSEACCRUAL = 14;
	public static final int TIMING_BEFORE_POST = 15;
	public static final int TIMING_AFTER_POST = 16;

	///XPath
	private static XPath xPath = XPathFactory.newInstance().newXPath();

	private static Map<Integer, Element> messageMap = new TreeMap<Integer, Element>();

	/**
	 * Defaults replaced in main by the properties file values, which are then passed to IcalUtil
	 * and DB.setDBTarget.
	 */
	private static String dbHost = "localhost";
	private static String dbName = "adempiere_import";
	private static String dbUserName = "adempiere";
	private static String dbPassword= "adempiere";
	private static int dbPort = 5432;

	/**
	 * Transacted JMS session from IcalUtil; commit acknowledges the current message and rollback
	 * makes the broker redeliver it, so it is committed only after the database work succeeded or
	 * a final failure was recorded.
	 */
	private static Session session;
	//properties
	private static Properties properties = new Properties();

	/**
	 * Shared read-write connection used for metadata and status-table work; helpers set it to null
	 * after an error so the next call opens a fresh one, and closeDB closes it after a failed
	 * message.
	 */
	static Connection dbConn;

	/**
	 * Database transaction for the current message; created lazily in processFromSingleMessage,
	 * started on each attempt in processMessage, and closed and nulled after every message, so
	 * each JMS message gets its own Trx.
	 */
	private static Trx trx = null;
	/**
	 * Parks record documents of unfinished transactions by name, each map ordered by dataVersionNo
	 * so records are applied in version order; an entry is dropped once its transaction is applied
	 * or its message fails.
	 */
	private static HashMap<String, TreeMap<Integer,Document>> trxMsgs = new HashMap<String, TreeMap<Integer,Document>>();

	//primary key description of the records written in the current trx
	private static TreeMap<String, Integer> tableIds = new TreeMap<String, Integer>();

	private static String trxName = "test";
	/**
	 * Resolved in main from the client name property; selects the IMP_PROCESSOR row and, when
	 * non-zero, lets resendMissedTransactions read each table's replication type.
	 */
	private static int adClientID;
	private static String adClientName = "Example Trading Co";

	private static MessageConsumer consumer = null;
	private static InetAddress addr;
	private static String hostName;
	/**
	 * Receiver identity built by getHostAndDBName and cached; compared with the sender and
	 * reciever attributes to drop this importer's own messages and messages meant for another
	 * receiver.
	 */
	private static String uniqID = null;
	/**
	 * Incremented for each received message and never reset; numbers the files of stored split
	 * parts so they sort in arrival order.
	 */
	private static int partCount;
	/**
	 * TransactionName property of the current message; keys the duplicate check, the status table
	 * rows and the cleanup after each message.
	 */
	private static String currentTrxProcessing;
	/**
	 * uniqueIdentifier attribute of the last parsed part; stored as producer in
	 * TrxReplicationStatus.
	 */
	private static String senderUniqId;
	
	/**
	 * Opens the JMS session and consumer, then blocks on receive and handles messages one by one
	 * on this thread. A JMS receive without timeout returns null when the consumer is closed; the
	 * loop then closes both and throws, so the method never returns normally and main turns the
	 * exception into an exit.
	 */
	public void process() throws Exception {

		//create a connection with the JMS broker
		
		session = IcalUtil.getJMSConnection();
		log("session = " + session, null);
		if (session == null) {
			System.out.println("exiting as session is null ");
			throw new Exception("Unable to create Session");
		}
		consumer = IcalUtil.createConsumer(session);
		log("consumer = " + consumer, null);
		if (consumer == null) {
			// The session is closed here because the exception leaves the method before the
			// closing steps at its end.
			session.close();
			System.out.println("exiting as consumer is null ");			
			throw new Exception("Unable to create Consumer");
		}
		
		while (true) {
			Message message = consumer.receive();
			if (message == null)
				break;
			onMessage(message);
		}

		consumer.close();
		session.close();
		
		System.out.println("exiting as message is null ");	
		throw new Exception("Exception while receiving message..");		

	}

	/**
	 * Reads primary-key columns through JDBC metadata, passing the table name in lower case
	 * because PostgreSQL stores unquoted names that way, e.g. C_Order is looked up as c_order.
	 * Returns the column names as reported, and an empty array when none are found.
	 */
	private String[] getPrimaryKeys(String tableName) throws SQLException {
 
		ArrayList<String> col = null;
		ResultSet rs = null;
		Connection conn = null;

		try {
			// use cached key columns if known
			if(tablePKey.containsKey(tableName) && (tablePKey.get(tableName)!= null)) {
				// Cached lists are returned as a fresh array, so callers cannot change the cache.
				return tablePKey.get(tableName).toArray(new String[0]);
			}

			col = new ArrayList<String>();
				
			conn = dbConn;
			// Falls back to a connection from DB when dbConn was dropped after an error; that
			// connection is not stored in dbConn.
			if (conn == null)
				conn = DB.getConnectionRW();
			DatabaseMetaData databaseMetaData = conn.getMetaData();
			rs = databaseMetaData.getPrimaryKeys(null, null, tableName.toLowerCase());
			
			while (rs.next()) {
				col.add(rs.getString("COLUMN_NAME"));			
			}              

			if(col.size() > 0) 
			tablePKey.put(tableName, col);

		} catch (SQLException e) {
			String err = "StandAloneImport-GetPrimaryKeys: error fetching primarykey columns for " + tableName
			+ "\n" + e.toString();
			e.printStackTrace();
			throw new SQLException(err);
		}
		finally {
			DB.close(rs);
		}
		return col.toArray(new String[0]);
	}

	/**
	 * Renders a column element's text as an SQL literal: a column whose type from
	 * ImportMessages.getDataType is numeric is inlined as is, anything else is quoted by
	 * DB.TO_STRING. E.g. <grandtotal>12.5</grandtotal> gives 12.5. An empty element yields Java
	 * null, which string concatenation later prints as null, i.e. SQL NULL.
	 */
	private String getVal(String tableName, Node cNode) throws Exception {

		String value = null;		
		if (cNode == null || cNode.getFirstChild() == null)
			return value;
		boolean unquoted = ImportMessages.getDataType(tableName.toLowerCase(),
				cNode.getNodeName().toLowerCase()).equals("numeric");
		if (unquoted) {
			value = cNode.getFirstChild().getNodeValue();
		}else {
			value = DB.TO_STRING(cNode.getFirstChild().getNodeValue());
		}		
		return value;
	}

	/**
	 * Builds "column = value " with a trailing space, e.g. "c_order_id = 1000 "; the same text
	 * serves in WHERE clauses and in tableIds keys.
	 */
	private String getNameVal(String tableName, Node cNode) throws Exception {
		String buffer = cNode.getNodeName();
		return buffer + " = " + getVal(tableName, cNode) + " ";
	}

	/**
	 * Builds DELETE FROM table WHERE k1 = v1 AND k2 = v2 from the table's primary keys and the
	 * matching child elements of root. On success it removes the tableIds key of that row, so a
	 * later insert of the same key in this transaction runs as a real insert.
	 */
	private void deleteRecord(Element root, String trxName) throws Exception {

		StringBuffer sql = new StringBuffer("DELETE FROM ");
		String tableName = root.getNodeName();

		sql.append(tableName + " WHERE ");
		String[] keys = getPrimaryKeys(root.getNodeName());
		StringBuffer mapValue = new StringBuffer(tableName);
		Node curNode = null;
		try {
			// Each key name is evaluated as a relative XPath under root; XPath names are case
			// sensitive, so element names must match the column names as JDBC reports them.
			curNode = (Node)xPath.evaluate(keys[0], root, XPathConstants.NODE);
			sql.append(getNameVal(tableName, curNode));
			// The key string is the table name followed directly by the name/value pairs, e.g.
			// table c_order with key 5 gives "c_orderc_order_id = 5 ".
			mapValue.append(getNameVal(tableName, curNode));
			for (int i = 1; i < keys.length; i++) {
				curNode = (Node)xPath.evaluate(keys[i], root, XPathConstants.NODE);
				sql.append(" AND " + getNameVal(tableName, curNode));
				mapValue.append(",").append(getNameVal(tableName, curNode));
			}

		} catch (Exception e) {
			String err = "StandAloneImport-Delete: error in xpath evaluation" + e.toString();
			System.err.println(err);
			e.printStackTrace();
			// An XPath failure ends the JVM here instead of propagating to the caller.
			System.exit(0);
		}
		sql.append(";");
		PreparedStatement pstmt = null;
		try {
			pstmt = DB.prepareStatement(sql.toString(), trxName);
			// DB.executeUpdate reports failure as -1; the SQLException it logged is fetched from
			// CLogger, so the caller sees the database message rather than a generic one.
			if (DB.executeUpdate(sql.toString(), trxName) == -1) {
				Exception ex = CLogger.retrieveException();
				if (ex != null && ex instanceof SQLException)
					throw (SQLException)ex;
				throw new SQLException("Error in executeUpdate() for table "+tableName);
			}else{
				tableIds.remove(mapValue.toString());
			}
		} catch (SQLException e) {
			String err = "StandAloneImport-Delete: SQL Exception " +
			"occurred when deleting record" + e.toString();
			throw new SQLException(err);
		} catch (Exception e) {
			String err = " error on delete : " + e.toString();
			System.err.println (err);
			e.printStackTrace();
			System.exit(0);
		}finally {
			DB.close(pstmt);
		}
	}

	/**
	 * Builds UPDATE table SET col = val, ... over every child element, keys included, WHERE the
	 * primary keys match. When a row changes, its key goes into tableIds; when no row matches it
	 * falls back to insertRecord with fromUpdateRecord true, which prevents insertRecord from
	 * turning back into an update.
	 */
	private void updateRecord(Element root, String trxName) throws Exception {

		StringBuffer sql = new StringBuffer("UPDATE ");
		String tableName = root.getNodeName();
		sql.append(tableName + " SET ");
		try {
			NodeList nodes_i =
			(NodeList)xPath.evaluate("/" + tableName + "/*", root, XPathConstants.NODESET);
			if (nodes_i == null) {
				System.out.println("xpath returns null");
				return;
			}	
			Node curNode = nodes_i.item(0);
			sql.append(getNameVal(tableName, curNode));
			for (int i = 1; i < nodes_i.getLength(); i++) {
				curNode = nodes_i.item(i);
				sql.append(", " + getNameVal(tableName, curNode)); 
			}

		} catch (Exception e) {
			e.printStackTrace();
			String err = "StandAloneImport-Update: error in xpath evaluation" + e.toString();
			System.err.println(err);
			e.printStackTrace();
			System.exit(0);
		}
		sql.append(" WHERE ");
		StringBuffer mapValue = new StringBuffer(tableName);

		try {
			String[] keys = getPrimaryKeys(root.getNodeName());
			Node curNode = (Node)xPath.evaluate(keys[0], root, XPathConstants.NODE);
			sql.append(getNameVal(tableName, curNode));
			mapValue.append(getNameVal(tableName, curNode));

			for (int i = 1; i < keys.length; i++) {
				curNode = (Node)xPath.evaluate(keys[i], root, XPathConstants.NODE);
				sql.append(" AND " + getNameVal(tableName, curNode));
				mapValue.append(",").append(getNameVal(tableName, curNode));
			}
		} catch (Exception e) {
			String err = "StandAloneImport-Update: error in xpath evaluation" + e.toString();
			System.err.println(err);
			e.printStackTrace();
			System.exit(0);
		}
		sql.append(";");
		PreparedStatement pstmt = null;
		try {
			pstmt = DB.prepareStatement(sql.toString(), trxName);
			// A count above zero means at least one row matched the keys; zero leads to the insert
			// fallback below.
			if (DB.executeUpdate(sql.toString(), trxName) > 0) {
				tableIds.put(mapValue.toString(), 0);
			}else {
				//If the update does not succeed it is converted into an insert,
				//unless the "tryInsert" attribute is missing.
				if(root.getAttribute("tryInsert")==null) {
					Exception ex = CLogger.retrieveException();
					if (ex != null && ex instanceof SQLException)
						throw (SQLException)ex;
					throw new SQLException("Error in executeUpdate for table "+tableName);
				}
				insertRecord(root, trxName, true);	
			}
		} catch (SQLException e) {
			String err = "StandAloneImport-Update: SQL exception occured while" +
			" updating record" + e.toString();
			e.printStackTrace();
			throw new SQLException(err);
		} catch (Exception e) {
			String err = "error on Update: " + e.toString();
			System.err.println (err);
			e.printStackTrace();
			System.exit(0);
		}
		finally {
			DB.close(pstmt);
		}
	}

	/**
	 * Builds INSERT INTO table (c1,...) values (v1,...) from the child elements in document order.
	 * Before executing, it builds the row's tableIds key; if that key was already written in this
	 * transaction and the call did not come from updateRecord, the record is applied as an update
	 * instead, e.g. a second insert of c_order 5 becomes an update.
	 */
	private void insertRecord(Element root, String trxName, boolean fromUpdateRecord) throws Exception  {
		boolean isEncoded = false;
		byte[] decodedBytes = null;
		StringBuffer sql = new StringBuffer("INSERT INTO ");
		String tableName = root.getNodeName();
		sql.append(tableName + " (");
		Node curNode = null;
		NodeList nodes_i = null;
		try {
			nodes_i =
			(NodeList)xPath.evaluate("/" + tableName + "/*", root, XPathConstants.NODESET);
			if (nodes_i == null) {
				System.out.println("xpath returns null");
				return;
			}
			curNode = nodes_i.item(0);
			sql.append(curNode.getNodeName());

			for (int i = 1; i < nodes_i.getLength(); i++) {
				curNode = nodes_i.item(i);
				sql.append("," + curNode.getNodeName());
			}
			sql.append(") values (");
			curNode = nodes_i.item(0);

			sql.append(getVal(tableName, curNode));
			for (int i = 1; i < nodes_i.getLength(); i++) {

				curNode = nodes_i.item(i);
				// A non-empty isEncoded attribute marks Base64 content; the decoded bytes replace
				// the literal with a ? placeholder. decodedBytes keeps the last such column and is
				// bound to parameter 1.
				String isEncodedStr = ((Element)curNode).getAttribute("isEncoded");
				if (isEncodedStr != null && isEncodedStr.trim().length() != 0) {
					isEncoded = true;
					decodedBytes = getDecodedVal(tableName, curNode);
					sql.append(",?");
				}
				else {
					sql.append("," + getVal(tableName, curNode));
				}
			}
		} catch (Exception e) {
			String err = "StandAloneImport-Insert: error in xpath evaluation \n" + e.toString();
			System.err.println(err);
			e.printStackTrace();
			System.exit(0);
		}
		sql.append(");");
		PreparedStatement pstmt = null;
		try {
			pstmt = DB.prepareStatement(sql.toString(), trxName);
			if (isEncoded) {
				pstmt.setBytes(1, decodedBytes);
			}
			String [] keys = getPrimaryKeys(root.getNodeName());			
			StringBuffer mapValue = new StringBuffer(tableName);
			curNode = (Node)xPath.evaluate(keys[0], root, XPathConstants.NODE);
			mapValue.append(getNameVal(tableName,curNode));

			for (int i = 1; i < keys.length; i++) {
				curNode = (Node)xPath.evaluate(keys[i], root, XPathConstants.NODE);
				mapValue.append(",").append(getNameVal(tableName,curNode));					
			}
			// fromUpdateRecord stops the cycle update to insert to update when updateRecord found
			// no row.
			if(tableIds.containsKey(mapValue.toString()) && !fromUpdateRecord ) {
				System.out.println("COnverting INSERT to UPDATE!!!");
				updateRecord(root,trxName);
			}else if (pstmt.executeUpdate() <= 0) {
				Exception ex = CLogger.retrieveException();
				if (ex != null && ex instanceof SQLException)
					throw (SQLException)ex;
				throw new SQLException("Error in executeUpdate() for table "+tableName);
			}
			// Also runs after the update path, so the key stays recorded for later records of the
			// same transaction.
			tableIds.put(mapValue.toString(), 0);
		} catch (SQLException e) {
			String err = "StandAloneImport-Insert: SQL error while updating record \n" + e.toString();
			e.printStackTrace();
			throw new SQLException(err);
		} catch (Exception e) {
			String err = "StandAloneImport-Insert: \n" + e.toString();
			System.err.println(err);
			e.printStackTrace();
			System.exit(0);
		}
		finally {
			DB.close(pstmt);
		}
	}

	/**
	 * Decodes the element text with the JBoss Base64 helper; returns null for a missing or empty
	 * element.
	 */
	private byte [] getDecodedVal(String tableName, Node cNode) { 	
		byte [] bytes = null;
		if (cNode == null || cNode.getFirstChild() == null)
			return bytes;
		bytes = Base64.decode(cNode.getFirstChild().getNodeValue());
		return bytes;
	}

	/**
	 * Handles one delivery: counts redeliveries per JMS id, reads the TransactionName and
	 * isBlobTrx properties, and acknowledges without further work any transaction name already
	 * recorded as applied. Otherwise the text goes to processFromSingleMessage, which has already
	 * committed or rolled back the session when it throws; the error text is then sent to the
	 * error queue.
	 */
	public void onMessage(Message message) {
		if (message instanceof TextMessage) {
			try {
				String jmsCorrelationID;				
				partCount = partCount + 1;
				setBlobTrx(false);
				TextMessage txtMessage = (TextMessage) message;	
				int processCount = 1;

				jmsMsgID = txtMessage.getJMSMessageID();
				jmsCorrelationID = txtMessage.getJMSCorrelationID();
				// First delivery stores 1; a redelivery after a session rollback finds 1 and
				// stores 2.
				if(msgProcessingCount.get(jmsMsgID) != null) {
					processCount = msgProcessingCount.get(jmsMsgID) + 1;
				}
				msgProcessingCount.put(jmsMsgID, processCount);

				currentTrxProcessing = txtMessage.getStringProperty("TransactionName");
				setBlobTrx(txtMessage.getBooleanProperty("isBlobTrx"));
				String text = txtMessage.getText();

				log("Recieved Msg for Trx ->" + currentTrxProcessing 
						+ " -- with JMS Correlation ID: "+ jmsCorrelationID, null);

				// Both maps are checked because addToMessageMap may have moved recent names into
				// the second map.
				String mapString = msgProcessed.get(currentTrxProcessing);
				if(mapString == null || mapString.trim().length() == 0)
					mapString = msgProcessed1.get(currentTrxProcessing);

				if(mapString != null && mapString.trim().length() != 0){
					System.err.println("Message Already Processed !!! with Trx Name: "+currentTrxProcessing
							+" And JMSMsgId : "+mapString);
					// Differing ids mean the same transaction name arrived in another JMS message.
					if(!mapString.equalsIgnoreCase(jmsMsgID)){
						System.err.println("JMSMessage Id are not same for Trx. JMSMsgId : "+jmsMsgID);
					}					
					// Committing acknowledges the duplicate so the broker does not redeliver it.
					session.commit();
					return;
				}

				if(sendAsSingleMessage){
					processFromSingleMessage(text);
				}
				else{
					System.out.println("UnExpected Message Processing TypeType...");
				}
			} catch (Exception e) {
				String err = e.getMessage(); 
				System.out.println("Error occured inside OnMessage.. Last trx processed "+currentTrxProcessing);
				e.printStackTrace();
				reportErrorToJMS(err);
			}
		} else {
			System.out.println("Received UnExpected Message Type: ");
		}
	}

	/**
	 * Derives the receiver identity: the configured subscription name, or the local host name when
	 * none is set, with '-' replaced by '_' and '_' plus the database name appended, e.g. host
	 * imp-1 and database repl give imp_1_repl. Returns null when IcalUtil has no database name,
	 * and stores the result in uniqID too.
	 */
	private static String getHostAndDBName() throws UnknownHostException {
		hostName = IcalUtil.subscriptionName;
		if(hostName == null || hostName.length() == 0) { 
			addr = InetAddress.getLocalHost();
			hostName = addr.getHostName();
		}
		if(null != IcalUtil.getDbName())
			uniqID = hostName.replace("-", "_") + "_" + IcalUtil.getDbName();
		else
			uniqID = null;
		return uniqID;
	}

	/**
	 * Applies one JMS message that may hold several XML documents joined together. Each non-empty
	 * part goes through processMessage in order; on success the Trx is committed unless split
	 * parts are pending, the JMS session is committed, and a central server writes the raw message
	 * to its folders. On failure both are rolled back on the first delivery, or the session is
	 * committed and the failure recorded on the second; the finally block clears per-message
	 * state.
	 */
	private void processFromSingleMessage(String recievedMessage) throws Exception{
		isSplittedTrx = false;
		try {
			if(trx == null)			
				trx = Trx.get("Replication_"+ System.currentTimeMillis() + "_" + Thread.currentThread().getId(), true);
			// Splitting removes the declaration from each part, and text before the first
			// declaration becomes an empty part that the check below skips.
			String[] strSplitter = recievedMessage.split("<\\?xml version=\"1.0\" encoding=\"UTF-8\"\\?>");
			String lastSplittedMsg = null;
			StringBuffer messageToResent = new StringBuffer();
			for (String msg : strSplitter) {

				if(msg != null && msg.trim().length() != 0){
					try{
						lastSplittedMsg = msg;
						processMessage(msg, trx, messageToResent);
					} catch (ReplSelfMessageException ex) {
						if(session != null)
							session.commit();
						return;
					}
				}
			}

			String trxName = "";

			// Only a central server keeps copies; the transaction name for the file names comes
			// from the last part, parsed again from its text.
			if(isCentralServer && lastSplittedMsg != null){

				Document tempDoc = RecoverTrx.createDocumentFromString(lastSplittedMsg);
				Element rootElement = tempDoc.getDocumentElement(); 
				trxName = rootElement.getAttribute("TransactionName");
				log("Writing recieved message to file...", null);
				exportcounter++;
				// When any part needed resending, the whole raw message goes to the output and
				// backup folders; every message goes to backupSrvDir.
				if(messageToResent.length() > 0){
					writeToSingleFile(recievedMessage, trxName, jmsMsgDir, splittedTrxs.contains(trxName));
					writeToSingleFile(recievedMessage, trxName, jmsMsgBackup, splittedTrxs.contains(trxName));
				}
				writeToSingleFile(recievedMessage, trxName, backupSrvDir, splittedTrxs.contains(trxName));
			}else if(lastSplittedMsg == null){
				if(recievedMessage != null && recievedMessage.length() >250)
					log("First 250 Character of Recd Message :"+recievedMessage.substring(0, 250), null);
				else
					log("First Character of Recd Message :"+recievedMessage, null);
			}
			// Reset after the file names were built, so the next message gets "_end" only if it
			// too carries an end marker.
			trxCompleteFlag = false;

			// A pending split transaction is not committed here; commit(true) asks Trx to throw on
			// failure, which lands in the catch blocks below.
			if(trx != null && !isSplittedTrx){
				trx.commit(true);
				splittedTrxs.remove(trxName);
			}

			if (session != null)
				session.commit();

			// The message is acknowledged, so its delivery count is no longer needed.
			msgProcessingCount.remove(jmsMsgID);	
			// Marks an earlier failure row for this name as corrected now that it went through.
			changeTrxStatusEntry(currentTrxProcessing);

			if(splittedTrxs.contains(trxName)){
				System.out.println("Message Added to Map for Splitted Message Processing");
			}
			else{
				log("Message Processed Successfuly --- ", null);
			}
		} catch (SQLException e) {
			System.out.println("Caught SQLException --trx rolling back ");
			if (trx != null ){
				trx.rollback();
			}
			// On the second delivery, or for a split transaction, the message is acknowledged to
			// stop redelivery and its failure stored and reported; otherwise the session rollback
			// makes the broker deliver it again.
			if(msgProcessingCount.get(jmsMsgID) == 2 || (splittedTrxs.contains(currentTrxProcessing))){
				if (session != null)
					session.commit();
				msgProcessingCount.remove(jmsMsgID);	
				enterToTrxStatus(e.getMessage());
				String err = e.getMessage(); 
				reportErrorToJMS(err);
			}else
			{
				if (session != null)
					session.rollback();
			}

			// processMessage may have recorded the name before the commit failed; forgetting it
			// keeps a redelivered copy from being skipped as already applied.
			if(msgProcessed.containsKey(currentTrxProcessing) || msgProcessed1.containsKey(currentTrxProcessing)){
				msgProcessed.remove(currentTrxProcessing);
				msgProcessed1.remove(currentTrxProcessing);
			}
			// Drops the shared connection after an error so the next message opens a fresh one.
			closeDB();
		} catch (Exception e) {			
			System.out.println("In catch of processFromSingleMessage--rolling back ");
			if (trx != null ){
				trx.rollback();
			}

			if(msgProcessingCount.get(jmsMsgID) == 2 || (splittedTrxs.contains(currentTrxProcessing))){
				if (session != null)
					session.commit();
				enterToTrxStatus(e.getMessage());
				msgProcessingCount.remove(jmsMsgID);	
			}else
			{
				if (session != null)
					session.rollback();
			}

			// Discards parts parked for this transaction so a redelivered copy starts from
			// scratch.
			trxMsgs.remove(currentTrxProcessing);
			
			if(msgProcessed.containsKey(currentTrxProcessing) || msgProcessed1.containsKey(currentTrxProcessing)){
				msgProcessed.remove(currentTrxProcessing);
				msgProcessed1.remove(currentTrxProcessing);
			}
			closeDB();
			// Rethrown so onMessage reports the error to the error queue.
			throw e;
		}
		finally {

			// Runs for success and failure: the Trx is closed and nulled so the next message
			// creates its own, and per-message sets are cleared; trxMsgs and splittedTrxs keep
			// their entries for transactions spread over several messages.
			if(trx != null){
				trx.close();
				trx = null;
			}
			messageMap.clear();			
			blobTrxs.remove(currentTrxProcessing);
			blobMap.remove(currentTrxProcessing);
			resendingTrxs.clear();
			trxMisses.clear();
		}
	}

	/**
	 * Records a failed transaction once in TrxReplicationStatus. A null message becomes "simple
	 * error", and a message over 120 characters is cut to its first 110, e.g. 300 characters keep
	 * 110; an existing row for the name leaves the table unchanged.
	 */
	private void enterToTrxStatus(String message) {
		if(message == null){
			message = "simple error";
		}
		if(message.length() > 120)
			message = message.substring(0, 110);

		if(checkIfAlreadyEntered(currentTrxProcessing)){
			System.out.println(" Trx "+currentTrxProcessing +" already added in TrxReplicationStatus");
			return;
		}

		System.out.println("adding "+currentTrxProcessing +" into trxFailures");
		insertIntoTrxStatus(message);
	}

	/**
	 * Inserts the transaction name, sender identity, this receiver's identity and the reason with
	 * issent, isself and iscorrected set to 'N', quoting every value with DB.TO_STRING. It runs on
	 * dbConn, not on the replication Trx; errors are printed and dbConn dropped.
	 */
	private void insertIntoTrxStatus(String message) {

		Statement st = null;
		String sql = "INSERT INTO TrxReplicationStatus " +
				" (trxname,producedby,failedin,reason,issent,isself,iscorrected) values ("
				+DB.TO_STRING(currentTrxProcessing)+","
				+DB.TO_STRING(senderUniqId)+","
				+DB.TO_STRING(uniqID)+","
				+DB.TO_STRING(message)+",'N','N','N')";

		try {
			if (dbConn == null)
				dbConn = DB.getConnectionRW();
			st = dbConn.createStatement();
			st.executeUpdate(sql);
			st.close();

		} catch (Exception e) {
			e.printStackTrace();
			dbConn = null;  
		}
		finally {
			st = null;
		}
	}

	/**
	 * Writes a whole received message to location as NNNNN_<trx>.xml, NNNNN being exportcounter;
	 * an existing file is overwritten. For a split transaction the file goes into a <trx>_splitted
	 * subfolder and gets "_end" once the end marker was seen, e.g. counter 12 for trx T gives
	 * T_splitted/00012_T_end.xml.
	 */
	private void writeToSingleFile(String completeMessage, String trxReplicating, String location, boolean isSplitted) throws Exception {
		PrintWriter pw = null;
		FileWriter fw = null;
		try{
			NumberFormat formatter = new DecimalFormat("00000");
			File msgDir = null;
			String endFlag = "";
			if(!isSplitted) {
				msgDir = new File(location);
			}
			else {
				System.out.println("value of isSplitted is "+isSplitted);
				msgDir = new File(location+File.separator+trxReplicating+"_splitted");
				if(trxCompleteFlag)
					endFlag = "_end";
			}
			// mkdir creates only the last folder level, so the parent of location must already
			// exist.
			if(!msgDir.exists()) {
				msgDir.mkdir();
			}

			File trxFile = new File(msgDir + File.separator + formatter.format(exportcounter) + "_"+ trxReplicating + endFlag + ".xml");
			if(trxFile != null && !trxFile.exists()){
				trxFile.createNewFile();
			}
			fw = new FileWriter(trxFile);
			pw = new PrintWriter(fw);        
			pw.write(completeMessage);

		} catch (Exception e) {
			String err = "Error while writing into single file";
			e.printStackTrace();
			throw new Exception(err);
		}
		finally{
			try{
				fw.flush();
				pw.close();
				pw = null;
				fw.close();
				fw =null;
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}

	}

	/**
	 * Closes and forgets the shared connection; later helpers reopen it through DB.getConnectionRW
	 * when they find it null.
	 */
	private void closeDB() {
		if (dbConn != null) {
			try {
				dbConn.close();			
			} catch (SQLException e) {
				e.printStackTrace();
			}
			dbConn = null;
		}

	}

	/**
	 * Parses one XML part and decides from its root element what to do. Control parts
	 * (TrxSplitFlag, TrxMisses, TrxBlobFlag, TrxFailure) only register their transaction for
	 * special handling; record parts are parked in trxMsgs, blobMap or split files. When the
	 * part's ReplicationEvent is 99, the transaction is applied inside trx, retrying once on
	 * deadlock.
	 */
	public void processMessage(String text, Trx trx, StringBuffer messageToResent) throws ReplSelfMessageException, Exception {

		boolean trxComplete = false;
		String trxReplicating=null;
		try {
			Document documentToBeImported = RecoverTrx.createDocumentFromString(text);
			Element rootElement = documentToBeImported.getDocumentElement(); 
			// The identity is computed once and then served from the cache.
			uniqID = getUniqId();
			senderUniqId = rootElement.getAttribute("uniqueIdentifier");
			String reciever = rootElement.getAttribute("reciever");
			// An empty reciever attribute means the part is meant for every importer.
			if(reciever != null && reciever.trim().length() !=0 && !reciever.equalsIgnoreCase(uniqID)){
				System.out.println("Transaction resend for "+reciever+" So ignoring");
				throw new ReplSelfMessageException("Transaction resend for "+reciever+" So ignoring");
			}
			if(senderUniqId.equalsIgnoreCase(uniqID)){
				System.out.println("Received XML from self, ignoring");
				throw new ReplSelfMessageException("Received XML from self, ignoring");
			}
			// The central server gathers parts that must be resent, restoring the declaration that
			// splitting removed.
			if(isCentralServer && messageToBeResend(rootElement)){
				messageToResent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				messageToResent.append(text);
			}

			trxReplicating = rootElement.getAttribute("TransactionName");
			TreeMap<Integer, Document> messageList = trxMsgs.get(trxReplicating);
			// The attribute text is compared with "99"; a missing attribute is an empty string and
			// counts as not complete.
			trxComplete = (rootElement.getAttribute("ReplicationEvent").equalsIgnoreCase(String.valueOf(TYPE_AFTER_TXN)));
			if(rootElement != null && rootElement.getNodeName().equalsIgnoreCase("TrxSplitFlag")){
				System.out.println("transaction "+trxReplicating+" is processed as Splitted Trx");
				splittedTrxs.add(trxReplicating);
				return;
			}
			//trx misses
			if(rootElement != null && rootElement.getNodeName().equalsIgnoreCase("TrxMisses")) {
				System.out.println("Trx miss found");
				trxMisses.add(documentToBeImported);
				return;
			}
			if(rootElement != null && rootElement.getNodeName().equalsIgnoreCase("TrxBlobFlag")){
				System.out.println("Transaction "+trxReplicating+" is processed as Blob Msg");
				blobTrxs.add(trxReplicating);
				return;
			}
			if( rootElement != null && rootElement.getNodeName().equalsIgnoreCase("TrxFailure") ){
				if(shouldResendTrx(rootElement)) {
					resendingTrxs.add(documentToBeImported);
				}
				return;
			}
			// Parts of a split transaction go to disk, and isSplittedTrx holds back the commit
			// until the end marker.
			if(splittedTrxs.contains(trxReplicating) && !trxComplete){

				storeSplittedtrxMsg(trxReplicating, text);
				isSplittedTrx = true;
				return;
			}
			if(blobTrxs.contains(trxReplicating) && !trxComplete){
				blobMap.put(trxReplicating, documentToBeImported);
				return;
			}

			if (messageList == null && !splittedTrxs.contains(trxReplicating)){
				messageList = new TreeMap<Integer, Document>();
				trxMsgs.put(trxReplicating, messageList);			
			}


			if(!trxComplete){
				// A missing or non-numeric dataVersionNo throws and is reported through the
				// generic catch below. Parts with versions 3, 1, 2 are applied as 1, 2, 3; a
				// repeated version replaces the earlier document.
				int dataVersionNo = Integer.valueOf(rootElement.getAttribute("dataVersionNo"));
				if(messageList.put(dataVersionNo, documentToBeImported) != null)
					System.err.println(" Message with same dataversion number exist for trx "+trxReplicating+" ."
							+"Replication may fail...");
			}
			else{
				// The end marker joins the resend copy when other parts of it needed resending or
				// the transaction was split, so the copy is complete.
				if(messageToResent.length() > 0 || splittedTrxs.contains(trxReplicating)){
					messageToResent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
					messageToResent.append(text);
				}
			}
		} catch (SAXParseException ex) {
			System.out.println("The message is " + text);
			ex.printStackTrace();
			// The parse error is rethrown with the transaction name so the failure can be traced.
			throw new Exception("Exception while parsing the XML message ..in processMessage On Trx Name: "+currentTrxProcessing +"\n"+ex.getMessage());
		}catch(ReplSelfMessageException ex){
			// Rethrown unchanged so processFromSingleMessage can tell a self or misaddressed part
			// from a real failure.
			throw ex;
		}
		catch(Exception e){
			String err = "Error occured inside processMessage Ist Try: On Trx Name: "+trxReplicating+"--"+ e.getMessage();
			e.printStackTrace();
			System.out.println(err);
			throw new Exception(err);
		}
		
		// Only the first matching kind of work runs: split files, the blob record, failure
		// resends, missed-transaction recovery, and otherwise the parked records in version order.
		if(trxComplete){
			trxCompleteFlag = true;
			isSplittedTrx = false;
			boolean addToMessageMap = false;
			// retried once more when a deadlock is detected
			int retryLeft = 2;
			while (retryLeft > 0){
				// Started on every pass, so a retry after rollback begins a fresh database
				// transaction.
				trx.start();
				try {
					if (dbConn == null)
						dbConn = DB.getConnectionRW();
					if(splittedTrxs.contains(trxReplicating)){
						processSplittedTrx(trxReplicating);
						addToMessageMap();
						return;
					}
					if(blobTrxs.contains(trxReplicating)){ 
						processBlobTrx(trxReplicating, trx.getTrxName());
						addToMessageMap();
						return;
					}
					//resend transactions reported as failed
					if(resendingTrxs.size() >0){
						// A message carrying failure reports only triggers resends; its records
						// are not applied to the database.
						resendTransactions();
						resendingTrxs.clear();
						return;
					}

					//Missed trx code
					if(trxMisses.size() > 0) {
						resendMissedTransactions();
						trxMisses.clear();
						return;

					}
					// Process all records in TRX Msg 
					TreeMap<Integer, Document> messageList = trxMsgs.get(trxReplicating);
					Iterator<Document> itr = messageList.values().iterator();	
					while (itr.hasNext()) {
						// Set only when at least one record document was parked, so marker-only
						// transactions are not recorded as applied.
						addToMessageMap = true;
						Document doc = itr.next();
						// Get the root elememt
						Element rootElement = doc.getDocumentElement();					
						// Codes 1 or 4 insert, 3 or 6 delete, 2 or 5 update, 100 runs a server
						// process, 97 runs SQL from the record's ctx element; any other code is
						// logged and skipped.
						int ReplicationEvent = new Integer(rootElement.getAttribute("ReplicationEvent"));
						if (ReplicationEvent == TYPE_AFTER_NEW ||
								ReplicationEvent == TYPE_NEW ) {
							insertRecord(rootElement, trx.getTrxName(), false);
						}else if (ReplicationEvent == TYPE_DELETE ||
								ReplicationEvent == TYPE_AFTER_DELETE) {
							deleteRecord(rootElement, trx.getTrxName());
						}else if (ReplicationEvent == TYPE_AFTER_CHANGE ||
								ReplicationEvent == TYPE_CHANGE) {
							updateRecord(rootElement, trx.getTrxName());
						}else if (ReplicationEvent == 100) {
							//for executing process 
							runServerProcess(rootElement, trx.getTrxName());
						}else if(ReplicationEvent == 97) {
							runSQL(rootElement,trx.getTrxName());
						}else {
							System.out.println("unexpected replication event " + 
									ReplicationEvent + " for table " + rootElement.getNodeName());
							doc = null;
						}
					}
					// Success ends the loop.
					retryLeft =0;
				}
				catch (SQLException e) {
					// isOnDeadlock is a Trx flag; a retry happens only while two attempts remain,
					// and the flag is cleared so the next pass starts clean.
					if(trx.isOnDeadlock() && retryLeft > 1){
						trx.rollback();
						trx.setOnDeadlock(false);
						System.err.println("Deadlock Detected retrying the Trx :"+trxReplicating);
						retryLeft--;
						continue;
					}
					retryLeft = 0;
					System.out.println(e.toString());
					String err = "Exception in processMessage after getting Trx completer Trx Name: "+trxReplicating+"--"+ e.getMessage();
					throw new SQLException(err);
				}
				catch (Exception e){
					if(trx.isOnDeadlock() && retryLeft > 1){
						trx.rollback();
						trx.setOnDeadlock(false);
						System.err.println("Deadlock Detected retrying the Trx :"+trxReplicating);
						retryLeft--;
						continue;
					}
					retryLeft = 0;
					String err = "Exception in processMessage after getting Trx completer "+ trxReplicating +"--" + e.getMessage();
					System.out.println(e.toString());
					e.printStackTrace();
					throw new Exception(err);
				}
				finally{
					// Parked parts are dropped only once the outcome is final; tableIds is cleared
					// after every pass because a rollback undid the rows it described.
					if(retryLeft == 0){
						trxMsgs.remove(trxReplicating);
					}
					tableIds.clear();
				}

				// Remembers the transaction as applied so a duplicate delivery is acknowledged
				// without work.
				if(addToMessageMap){
					addToMessageMap();
				}
			}
		}
	}

	/**
	 * A part needs resending from the central server when its ReplicationType is "M" or its
	 * ReplicationEvent is 100, the server-process code.
	 */
	public static boolean messageToBeResend(Element rootElement) {
		if ("M".equals(rootElement.getAttribute("ReplicationType")))
			return true;						
		if(String.valueOf(100).equals(rootElement.getAttribute("ReplicationEvent")))
			return true;

		return false;
	}

	//Process Blob Records..
	private void processBlobTrx(String trxReplicating, String trxName) throws Exception {

		// Applies the record stored in blobMap for this transaction: insert and delete codes go
		// through insertRecord and deleteRecord, while change codes are only reported.
		Document doc = blobMap.get(trxReplicating);
		// Get the root elememt
		Element rootElement = doc.getDocumentElement();					
		int ReplicationEvent = new Integer(rootElement.getAttribute("ReplicationEvent"));
		if (ReplicationEvent == TYPE_AFTER_NEW ||
				ReplicationEvent == TYPE_NEW ) {
			insertRecord(rootElement, trxName, false);
		}else if (ReplicationEvent == TYPE_DELETE ||
				ReplicationEvent == TYPE_AFTER_DELETE) {
			deleteRecord(rootElement, trxName);
		}else if (ReplicationEvent == TYPE_AFTER_CHANGE ||
				ReplicationEvent == TYPE_CHANGE) {
			System.out.println("Update of Blog data not done yet.");
		}
		else {
			System.out.println("unexpected replication event " + 
					ReplicationEvent + " for table " + rootElement.getNodeName());					
		}

	}

	/**
	 * Inserts through fully parameterised SQL: every column gets a ? and a typed value from
	 * addDataToList instead of an inlined literal. Like insertRecord it checks tableIds first, and
	 * an existing key always leads to updateRecord.
	 */
	private void insertBlobRecord(Element root, Connection conn) throws Exception  {
		StringBuffer insertSql = new StringBuffer("INSERT INTO ");
		String tableName = root.getNodeName();
		insertSql.append(tableName + " (");
		Node curNode = null;
		NodeList nodes_i = null;

		ArrayList<Object> values = new ArrayList<Object>();

		try {
			nodes_i =
			(NodeList)xPath.evaluate("/" + tableName + "/*", root, XPathConstants.NODESET);
			if (nodes_i == null) {
				System.out.println("xpath returns null");
				return;
			}
			curNode = nodes_i.item(0);
			insertSql.append(curNode.getNodeName());

			for (int i = 1; i < nodes_i.getLength(); i++) {
				curNode = nodes_i.item(i);
				insertSql.append("," + curNode.getNodeName());
			}
			insertSql.append(") values (");
			curNode = nodes_i.item(0);

			// Values are added in the same order as the placeholders, so parameter i+1 belongs to
			// column i.
			addDataToList(tableName, curNode, values);
			insertSql.append("?");
			for (int i = 1; i < nodes_i.getLength(); i++) {

				curNode = nodes_i.item(i);
				addDataToList(tableName, curNode, values);
				insertSql.append(",?");
			}

		} catch (Exception e) {
			String err = "iCal TIPImport-Insert: error in xpath evaluation \n" + e.toString();
			e.printStackTrace();
			throw new Exception(err);			
		}
		insertSql.append(");");
		PreparedStatement pstmt = DB.prepareStatement(insertSql.toString(), trxName);
		int count = 1;
		for (Object value : values) {
			try {
				pstmt.setObject(count, value);
				count++;
			} catch (Exception e) {
				// The statement is closed before rethrowing because the finally block below is not
				// reached from this loop.
				DB.close(pstmt);
				System.out.println(" exception while mapping values to query ");
				e.printStackTrace();
				throw new Exception("exception while mapping values to query");
			}
		}
		try {
			String [] keys = getPrimaryKeys(root.getNodeName());			
			StringBuffer mapValue = new StringBuffer(tableName);
			curNode = (Node)xPath.evaluate(keys[0], root, XPathConstants.NODE);
			mapValue.append(getNameVal(tableName,curNode));

			for (int i = 1; i < keys.length; i++) {
				curNode = (Node)xPath.evaluate(keys[i], root, XPathConstants.NODE);
				mapValue.append(",").append(getNameVal(tableName,curNode));					
			}
			if(tableIds.containsKey(mapValue.toString()) ) {
				System.out.println("Converting INSERT to UPDATE!!!");
				updateRecord(root,null);
			}
			else if (pstmt.executeUpdate() < 0) {

				throw new SQLException("Error in executeUpdate() for table "+tableName);
			}
			tableIds.put(mapValue.toString(), 0);
		} catch (SQLException e) {
			String err = "iCal TIPImport-Insert: SQL error while updating record \n" + e.toString();
			System.err.println("Insert Query Failed \n :"+insertSql);
			e.printStackTrace();
			throw new Exception(err);
		} catch (Exception e) {
			String err = "iCal TIPImport-Insert: Error in xpath evaluation \n" + e.toString();
			e.printStackTrace();
			throw new Exception(err);			
		}
		finally {
			DB.close(pstmt);
		}
	}


	/**
	 * Appends a split-transaction part to
	 * jmsMsgBackup/SplittedTrxs_Imported/<trx>_splitted_importer/NNNNN_<trx>.xml, numbered by
	 * partCount and prefixed again with the declaration that splitting removed. Parts from one JMS
	 * message share a partCount and thus one file, appended in order; processSplittedTrx reads the
	 * folder back.
	 */
	private void storeSplittedtrxMsg(String trxName, String text) throws Exception {
		try{
			NumberFormat formatter = new DecimalFormat("00000");
			PrintWriter pw = null;
			File msgDir = new File(jmsMsgBackup);			
			if (!msgDir.exists()) 
				msgDir.mkdir();

			File newDir = new File(msgDir + File.separator + "/"+ "SplittedTrxs_Imported");
			if(!newDir.exists()){
				newDir.mkdir();
			}

			File trxDir = new File(newDir + File.separator+"/"+trxName+"_splitted_importer");
			if(!trxDir.exists()){
				trxDir.mkdir();
			}
			File trxFile = new File(trxDir + File.separator + formatter.format(partCount) + "_"+ trxName + ".xml");
			if(trxFile != null && !trxFile.exists()){
				trxFile.createNewFile();
			}
			pw = new PrintWriter(new FileWriter(trxFile, true));  
			pw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+text);
			pw.flush();
			pw.close();
			pw = null; 
		}
		catch(Exception e){
			String err = "Error while writing part of splitted Trx message";
			e.printStackTrace();
			throw new Exception(err);
		}
	}

	/**
	 * Computes the identity on first use; if the host lookup fails the error is printed and null
	 * returned.
	 */
	private String getUniqId() {
		if(uniqID == null) {
			try {
				uniqID = getHostAndDBName();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		return uniqID; 
	}

	/**
	 * Accepts a TrxFailure part when this importer produced the failed transaction or when running
	 * as central server; a non-central importer ignores failures produced by others.
	 */
	private boolean shouldResendTrx(Element rootElement) {
		if(!(rootElement.getAttribute("producedBy").equalsIgnoreCase(uniqID))
				&& !isCentralServer) {
			return false;
		}
		return true;

	}

	/**
	 * Hands each accepted failure document to RecoverTrx.startRecovery with the backup folder as
	 * source and jmsMsgDir as output.
	 */
	private void resendTransactions() throws Exception {
		Iterator<Document> itr = resendingTrxs.iterator();
		while (itr.hasNext()) {
			Document doc = itr.next();
			RecoverTrx.startRecovery(doc, jmsMsgBackup, jmsMsgDir);			
		}
	}

	//Report Error to JMS incase Exception
	public static void reportErrorToJMS(String str) {
		// Sends str to an error queue named after this importer: <uniqID>_error when the identity
		// is known, else <hostName>_error, else the address text plus "_error". The identity is
		// derived first when neither host name nor address is set, and a failed host lookup ends
		// the JVM.
		String destinationQueue;
		if(hostName == null && addr == null){
			try{
				getHostAndDBName();
			}
			catch (UnknownHostException e1) {
				String err = "Error Fetching hostname/dbname @ " + new Date();
				System.out.println(err);
				e1.printStackTrace();
				System.out.println("Exiting StandAloneImport...");
				System.exit(0);
			}
		}
		if(uniqID!=null){
			destinationQueue = uniqID+"_error";
			MessageProducer msgprod = SendHeartbeat.getJMSConnection(destinationQueue);      
			SendHeartbeat.sendMessage(str, msgprod, destinationQueue, 0, 2);
		}			
		else if(hostName != null){
			destinationQueue = hostName + "_error";
			MessageProducer msgprod = SendHeartbeat.getJMSConnection(destinationQueue);      
			SendHeartbeat.sendMessage(str, msgprod, destinationQueue, 0, 2);
		}
		else {
			destinationQueue = addr.toString() +  "_error";
			MessageProducer msgprod = SendHeartbeat.getJMSConnection(destinationQueue);      
			SendHeartbeat.sendMessage(str, msgprod, destinationQueue, 0, 2);
		}
	}

	/**
	 * Loads JMS and folder settings from the IMP_PROCESSOR row of adClientID and its
	 * IMP_PROCESSORPARAMETER key/value rows into IcalUtil and this class. It does nothing when
	 * IcalUtil.jmsProtocol is already set. It exits with status 1 or 2 on query errors and 3 when
	 * topicName or protocol is absent.
	 */
	private static void getImpProcessParameters(String trxName) {
		if(IcalUtil.jmsProtocol != null) return;
		int impProcessorID = 0;
		String sql = "SELECT HOST, PORT, ACCOUNT, PASSWORDINFO,IMP_PROCESSOR_ID " 
			+ "FROM IMP_PROCESSOR " 
			+ "WHERE AD_CLIENT_ID = ";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = DB.prepareStatement(sql + adClientID, null);
			rs = pstmt.executeQuery();
			// Only the first processor row is read; with none, impProcessorID stays 0 and the
			// parameter query finds no rows.
			if (rs.next()){
				// Account and password come from columns 3 and 4; the JMS host and port are taken
				// from the parameter rows below.
				IcalUtil.jmsAccount = rs.getString(3);
				IcalUtil.jmsPassword = rs.getString(4);
				impProcessorID = rs.getInt(5);
			}
		}
		catch (Exception e) {
			System.out.println("Could not fetch imp_processor record" + e.toString());
			System.exit(1);
		}
		finally {
			DB.close(rs, pstmt);
		}
		//Now the processor parameters
		String sql2 = "SELECT VALUE, PARAMETERVALUE " 
			+ "FROM IMP_PROCESSORPARAMETER " 
			+ "WHERE IMP_PROCESSOR_ID = ";
		try {
			pstmt = DB.prepareStatement(sql2 + impProcessorID, null);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				String value = rs.getString(1);
				String parameterValue = rs.getString(2);
				if (value.equals("topicName")) {
					IcalUtil.topicName = parameterValue;
				}
				else if (value.equals("protocol")) {
					IcalUtil.jmsProtocol = parameterValue;
				}
				else if (value.equals("host")) {
					IcalUtil.jmsHost = parameterValue;
				}
				else if (value.equals("port")) {
					IcalUtil.jmsPort = Integer.parseInt(parameterValue);
				}
				else if(value.equals("jmsMsgDir")) {
					jmsMsgDir = parameterValue;
				}
				else if(value.equals("jmsMsgBackup")) {
					jmsMsgBackup = parameterValue;
				}
				else if(value.equals("backupSrvDir")) {
					backupSrvDir = parameterValue;
				}
				else if(value.equals("wireFormatInactivityDuration")) {
					IcalUtil.wireFormatInactivityDuration = Integer.parseInt(parameterValue);
				}
				else if(value.equals("isDurableSubscription")) {
					IcalUtil.isDurableSubscription = Boolean.parseBoolean(parameterValue);					
				}
				else if(value.equals("subscriptionName")) {
					IcalUtil.subscriptionName = parameterValue;
				}
				else if(value.equals("clientID")) {
					IcalUtil.jmsClientID = parameterValue;
				}
				else if(value.equals("isCentralServer")) {
					isCentralServer = Boolean.parseBoolean(parameterValue);					
				}
				else if(value.equals("isBackupServer")) {
					setBackupServer(Boolean.parseBoolean(parameterValue));					
				}
				else if(value.equals("sendAsSingleMessage")) {
					sendAsSingleMessage = Boolean.parseBoolean(parameterValue);					
				}
				else if(value.equals("messageSizeLimit")) {
					// The parameter is given in thousands for IcalUtil, e.g. 2500 becomes 2500000
					// there, while this class keeps 2500.
					messageSizeLimit = Integer.parseInt(parameterValue);
					IcalUtil.messageSizeLimit = messageSizeLimit * 1000;
				}
				else if(value.equals("isVirtualTopic")) {
					IcalUtil.isVirtualTopic = Boolean.parseBoolean(parameterValue);
				}
			}
		}
		catch (Exception e) {
			System.out.println("Could not fetch exp_processorparamter records" + e.toString());
			System.exit(2);
		}
		finally {
			DB.close(rs, pstmt);
		}
		//now check the necessary ones
		if (IcalUtil.topicName == null || IcalUtil.topicName.length() == 0) {
			System.out.println("Missing ProcessorParameter with key 'topicName'!");
			System.exit(3);
		}
		if (IcalUtil.jmsProtocol == null || IcalUtil.jmsProtocol.length() == 0) {
			System.out.println("Missing ProcessorParameter with key 'protocol'!");
			System.exit(3);
		}
		
	}

	/**
	 * Main function
	 * @param args optional path of the properties file
	 */

	public static void main(String[] args) throws Exception {

		// Startup order: load properties from ReplicationImportSetup.properties or args[0],
		// configure IcalUtil and DB for PostgreSQL, open dbConn, resolve the client id, load
		// processor parameters, then run process. getImpProcessParameters needs adClientID and the
		// DB target, and process needs the JMS settings it fills.
		StandAloneImport importer = new StandAloneImport();
		//properties file
		String propertiesfile = "ReplicationImportSetup.properties";
		
		if(args.length > 0){	
			propertiesfile = args[0];
			System.out.println("setting properties file to " + propertiesfile);		
		}
		try {			
			properties.load(new FileInputStream(propertiesfile));
			dbHost = properties.getProperty("dbHost");
			dbName = properties.getProperty("dbName");
			dbUserName = properties.getProperty("dbUserName");
			dbPassword = properties.getProperty("dbPassword");
			// dbPort is required: a missing or non-numeric value throws and the catch below ends
			// startup.
			dbPort = new Integer(properties.getProperty("dbPort"));
			adClientName = properties.getProperty("clientName");
			String temp = properties.getProperty("logLevel");
			// Only "fine" and "warn" (any case) change the level; other values keep INFO.
			if(temp != null && temp.equalsIgnoreCase("fine"))
				logLevel = Level.FINE;
			else if(temp != null && temp.equalsIgnoreCase("warn"))
				logLevel = Level.WARNING;
		} catch (Exception e) {
			String err = "Could not open properties file for stand alone import" + e.toString();
			System.out.println(err);
			System.exit(0);
		}

		IcalUtil.setDbHost(dbHost);
		IcalUtil.setDbName(dbName);
		IcalUtil.setDbUserName(dbUserName);
		IcalUtil.setDbPassword(dbPassword);
		IcalUtil.setDbPort(dbPort);

		try {
			DB.setDBTarget(CConnection.get(Database.DB_POSTGRESQL, dbHost, dbPort, dbName, dbUserName, dbPassword));
			dbConn = DB.getConnectionRW();
		} catch (Exception e) {
			String str = "No DB Connection Available @ " + new Date();
			System.out.println(str);
			e.printStackTrace();
			// The importer identity is derived inside reportErrorToJMS, so the queue name does not
			// depend on a database connection.
			reportErrorToJMS(str);
			System.out.println("Exiting Importer....");
			System.exit(0);
		}		
		adClientID = IcalUtil.getClientID(dbConn, adClientName);
		getImpProcessParameters(trxName);
		IcalUtil.op = "import";
		try {
			importer.process();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
		finally {
			try {
				System.out.println("Closing JMS Connection!");
				if (consumer != null) {
					consumer.close();
					consumer = null;
				}
				if (session != null) {
					session.close();
					session = null;
				}
			}
			catch(Exception e) {
				System.out.println("Caught JMS Exception");
				System.out.println(e.toString());
				e.printStackTrace();
			}
		}
	}

	//function to writemsg to file
	public static void writeMsgToFile(String trxName, String msg, int size, String dir) {
		// Writes msg to dir/<trxName>/messageNNNNN with size as the five-digit number, e.g. size 3
		// gives message00003; both folders are created one level each if absent. An I/O error is
		// reported to the error queue and ends the JVM.
		NumberFormat formatter = new DecimalFormat("00000");
		FileWriter fw = null;
		PrintWriter pw = null;
		try{
			File msgDir = new File(dir);
			msgDir.mkdir();
			File trxDir = new File(msgDir, trxName);
			trxDir.mkdir();
			File file =  new File(trxDir.getAbsolutePath()
					+ "/message" + formatter.format(size));
			fw = new FileWriter(file);
			pw = new PrintWriter(fw);        
			pw.write(msg);
			pw.flush();
			pw.close();
			pw = null;
		} catch (IOException Ex) {
			Ex.printStackTrace();
			String err = "StandAloneImport-WriteMsgToFile: error while " +
			"writing to file" + Ex.toString();
			System.out.println(err);
			reportErrorToJMS(err);
			System.out.println("Exiting StandAloneImporter!!!");
			System.exit(0);
		}
		finally{ 
			try{
				fw.flush();
				fw.close();
				fw = null;
			}catch(IOException e){
				e.printStackTrace();

			}
		}
	}

	/**
	 * After a transaction is applied, marks any earlier failure row for the same name as corrected
	 * with iscorrected='Y'. LIKE treats % and _ in the name as wildcards, so such characters widen
	 * the match.
	 */
	private void changeTrxStatusEntry(String trxName) {
		if(checkIfAlreadyEntered(trxName)){

			String sql = "UPDATE TrxReplicationStatus SET iscorrected='Y' where trxName like "+DB.TO_STRING(trxName);
			
			try {
				if (dbConn == null)
					dbConn = DB.getConnectionRW();
				DB.executeUpdate(sql, null);
			} catch (Exception e) {
				e.printStackTrace();
				dbConn = null;  
			}
		}
	}

	/**
	 * Returns true when TrxReplicationStatus has a row matching the name; on error it prints,
	 * drops dbConn and returns false.
	 */
	private boolean checkIfAlreadyEntered(String trxName) {
		boolean retVal = false;

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "select * from TrxReplicationStatus where trxName like "+DB.TO_STRING(trxName);
		
		try {
			if (dbConn == null)
				dbConn = DB.getConnectionRW();
			pstmt = dbConn.prepareStatement(sql);
			rs = pstmt.executeQuery();

			if(rs.next()){
				retVal = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			dbConn = null;  
		}
		finally {
			DB.close(rs, pstmt);
		}
		return retVal;
	}
	/**
	 * Replays a split transaction from the files storeSplittedtrxMsg wrote: finds
	 * <trx>_splitted_importer under jmsMsgBackup/SplittedTrxs_Imported and applies its files
	 * through processMessageFromFile inside the current trx. The folder's contents are deleted
	 * afterwards whether or not the replay succeeded.
	 */
	private void processSplittedTrx(String trxReplicating) throws Exception {
		try{
			File splitDir = new File(jmsMsgBackup+ File.separator + "SplittedTrxs_Imported");
			File[] trxDirs = splitDir.listFiles();
			sortFilesonName(trxDirs);            
			for (File trxDir : trxDirs) {
				if(trxDir.getName().equals(trxReplicating + "_splitted_importer")){
					File[] trxFiles = trxDir.listFiles();
					//Sort files by modification time, then name
					sortFilesonName(trxFiles);
					try{
						for (File file : trxFiles) {
							processMessageFromFile(file);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
					finally{
						//delete files(Parts OF Trx)
						deleteFile(trxDir);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Sorts in place by last-modified time, ties broken by case-insensitive name; as names start
	 * with the zero-padded partCount, equal times still keep arrival order, e.g. 00004_T.xml
	 * before 00005_T.xml.
	 */
	private static void sortFilesonName(File[] files) {
		Arrays.sort(files, new Comparator<File>() {

			@Override
			public int compare(File f1, File f2) {
				// Long.compareTo avoids the overflow that subtracting two millisecond values cast
				// to int could produce.
				int retVal = Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
				if(retVal == 0)
					retVal = f1.getName().compareToIgnoreCase(f2.getName());
				return retVal;
			}
		});
	}

	/**
	 * Reads a stored file, splits it on the XML declaration, puts the declaration back on each
	 * part and applies it with the dispatch of processMessage, except that code 97 is not handled
	 * here and goes to the unexpected-event branch. It uses the static trx, so it must run while
	 * processMessage has started it.
	 */
	private void processMessageFromFile(File file) throws SQLException, Exception {
		String msgFromFile = getMsgFromFile(file);
		String [] strSplitter = msgFromFile.split("<\\?xml version=\"1.0\" encoding=\"UTF-8\"\\?>" );         
		for (String msg : strSplitter) {
			if(msg != null && !msg.equals("")){
				try {
					Document doc = RecoverTrx.createDocumentFromString("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+msg);
					Element rootElement = doc.getDocumentElement(); 
					int ReplicationEvent = new Integer(rootElement.getAttribute("ReplicationEvent"));

					if (ReplicationEvent == TYPE_AFTER_NEW ||
							ReplicationEvent == TYPE_NEW ) {
						insertRecord(rootElement, trx.getTrxName(), false);
					}else if (ReplicationEvent == TYPE_DELETE ||
							ReplicationEvent == TYPE_AFTER_DELETE) {
						deleteRecord(rootElement, trx.getTrxName());
					}else if (ReplicationEvent == TYPE_AFTER_CHANGE ||
							ReplicationEvent == TYPE_CHANGE) {
						updateRecord(rootElement, trx.getTrxName());
					}else if (ReplicationEvent == 100) {
						//for executing process 
						runServerProcess(rootElement, trx.getTrxName());
					}
					else {
						System.out.println("unexpected replication event " + 
								ReplicationEvent + " for table " + rootElement.getNodeName());
					}
				} catch (Exception e) {
					throw e;
				}
			}
		}
	}

	/**
	 * Deletes the folder's contents recursively, emptying subfolders before removing them; the
	 * given folder itself is kept.
	 */
	private static void deleteFile(File file) {
		try {
			File[] files = file.listFiles();
			for (File tmpFile : files) {
				if(tmpFile.isDirectory()) {
					deleteFile(tmpFile);
				}
				tmpFile.delete();            
			}
		} catch (Exception e) {
			System.out.println(file);
			e.printStackTrace();
		}
	}

	/**
	 * Reads the file line by line and joins the lines with "\n", so a trailing newline is always
	 * added. On a read error the error is reported to the error queue and an empty string
	 * returned.
	 */
	private static String getMsgFromFile(File msgFile) {
		String messageText = "";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(msgFile));
			String line  = null;
			StringBuilder  stringBuilder = new StringBuilder();
			while( (line = reader.readLine()) != null ) {
				stringBuilder.append(line).append("\n");
			}
			messageText = stringBuilder.toString();
		} catch(IOException e1) {
			String err = "unable to read from message file " + msgFile;
			System.out.println(err);
			reportErrorToJMS(err);
			e1.printStackTrace();	
		}finally{
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return messageText;	
	}

	/**
	 * Instantiates the class named in the className attribute through its no-argument constructor
	 * and calls ServerProcess.start with the element and the replication trx name, so the process
	 * works in the same transaction. Any failure, including a class that is not a ServerProcess,
	 * is rethrown with the cause text.
	 */
	private void runServerProcess(Element rootElement, String trxName) throws Exception {
		String className = rootElement.getAttribute("className");
		try {
			Class<?> classObj = Class.forName(className);
			Object obj = classObj.newInstance();
			((ServerProcess)obj).start(rootElement, trxName);
		} catch (Exception e) {				
			e.printStackTrace();
			String err = "Error in SvrProcess : " + e.toString();
			throw new Exception(err);
		}
	}



	/**
	 * Runs the statement from the SQL element's value attribute inside ctx with AD_Table_ID and
	 * Record_ID bound as its two parameters; an empty id binds as 0. The statement is executed
	 * with a null transaction name. A record without a ctx element does nothing.
	 */
	private void runSQL(Element rootElement, String trxName) throws ReplImportException {
		try {           
			int tableId=0;
			int recordId = 0;

			Element ctxElement = (Element)rootElement.getElementsByTagName("ctx").item(0);
			if(ctxElement !=null) {
				Element sqlElement = (Element)ctxElement.getElementsByTagName("SQL").item(0);
				String sql = sqlElement.getAttribute("value");

				Element tableIdElement = (Element)ctxElement.getElementsByTagName("AD_Table_ID").item(0);
				String value = tableIdElement.getAttribute("value");
				if(value!= null && value.length() > 0) 
					tableId = Integer.parseInt(value);

				Element recordIdelElement = (Element)ctxElement.getElementsByTagName("Record_ID").item(0);
				value = recordIdelElement.getAttribute("value");
				if(value!=null && value.length() >0) {
					recordId = Integer.parseInt(value);
				}
				DB.executeUpdate(sql, new Object[] {tableId,recordId}, false, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			String err = "Error While Importing SQL : "+e.getMessage();
			throw new ReplImportException(err);
		} 
		catch (Throwable e) {
			e.printStackTrace();
			String err = "Error While Importing SQL : "+e.getMessage();
			throw new ReplImportException(err);
		}
	}

	/**
	 * Converts a column's text into a Java object chosen by its database type so setObject binds a
	 * matching SQL type, e.g. numeric "12.5" goes through Double to BigDecimal 12.5. Types not
	 * listed add no value to the list.
	 */
	private void addDataToList(String tableName, Node currentNode, ArrayList<Object> values) throws Exception{
		try {
			String type = ImportMessages.getDataType(tableName.toLowerCase(), currentNode.getNodeName().toLowerCase());
			System.out.println(" Data type returned for column :"+currentNode.getNodeName() +" for table :" + tableName+" is :---"+type);
			if(type.equalsIgnoreCase("numeric") || type.equalsIgnoreCase("decimal")){				
				values.add(BigDecimal.valueOf(Double.valueOf(getVal(tableName, currentNode))));
			}
			else if(type.equalsIgnoreCase("float"))
				values.add(Float.valueOf(getVal(tableName, currentNode)));
			else if(type.equalsIgnoreCase("integer"))
				values.add(Integer.valueOf(getVal(tableName, currentNode)));
			else if(type.equalsIgnoreCase("TIMESTAMP"))	
				values.add(Timestamp.valueOf(getVal(tableName, currentNode)));
			else if(type.equalsIgnoreCase("BIT") || type.equalsIgnoreCase("bpchar"))	
				values.add(getVal(tableName, currentNode));
			else if(type.equalsIgnoreCase("varchar"))
				values.add(getVal(tableName, currentNode));

		} catch (Exception e) {
			System.out.println(" Error in addDataToList----------");
			e.printStackTrace();
			throw new Exception (" Error in addDataToList----------");
		}
	}

	// remembers processed trxs, rotating between two bounded maps
	private static void addToMessageMap(){
		// Trace: names go into msgProcessed until the put that makes it 2000, which clears
		// msgProcessed1; later names fill msgProcessed1 until it reaches 2000, which clears
		// msgProcessed, and filling resumes there. After the first 2000, between 2000 and 4000
		// recent names are remembered.
		if(msgProcessed.size() >= 2000){
			msgProcessed1.put(currentTrxProcessing, jmsMsgID);
			if(msgProcessed1.size() >= 2000)
				msgProcessed.clear();
		}
		else{
			msgProcessed.put(currentTrxProcessing, jmsMsgID);
			if(msgProcessed.size() >= 2000)
				msgProcessed1.clear();
		}
	}


	/**
	 * Handles TrxMisses requests. With recoveryType 1, ids lists record ids of tableName; for
	 * each, the backup file holding it is found in jmsMsgBackup and its transaction recovered into
	 * jmsMsgDir. Otherwise, for each comma-separated table, the rows selected by whereClause
	 * become change messages (event 5) of the table's replication type, without the excludeColumn
	 * columns, and are written to jmsMsgDir as one transaction closed by an end document.
	 */
	private void resendMissedTransactions() throws Exception{
		System.out.println("In ResendMissedTransactions");
		MClient client = null;
		Iterator<Document> itr = trxMisses.iterator();
		while(itr.hasNext()) {
			Document doc = itr.next();
			Element element = doc.getDocumentElement();
			int recoveryType = Integer.valueOf(element.getAttribute("recoveryType"));	
			String tableName = element.getAttribute("tableName");
			String ids = element.getAttribute("ids");
			String whereClause = element.getAttribute("whereClause");

			if(recoveryType == 1) {
				StringTokenizer st = new StringTokenizer(ids,",");
				while (st.hasMoreTokens()) {
					int id = Integer.valueOf(st.nextToken());
					File trxFile = RecoverTrx.findTrxFileForId(jmsMsgBackup,tableName,id);
					if(trxFile == null) {
						System.out.println("No file found for "+tableName+"_id "+id);
						continue;
					}
					RecoverTrx.recoverTrx(RecoverTrx.getTrxName(), null, null, trxFile.getParent(), jmsMsgDir);
					// RecoverTrx keeps this state statically, so it is reset before the next id.
					RecoverTrx.setIntendedReciever(null);
					RecoverTrx.setTrxName(null);
				}
			} else {
				// "M" is used when no client is known; otherwise the table's replication strategy
				// decides.
				String replicationType ="M";
				HashSet<String> excludeColumns = new HashSet<String>();
				StringTokenizer columns = new StringTokenizer(element.getAttribute("excludeColumn"), ",");
				while (columns.hasMoreTokens()) {
					excludeColumns.add(columns.nextToken().trim().toLowerCase());
				}
				StringTokenizer st = new StringTokenizer(tableName,",");
				while (st.hasMoreTokens()) {
					tableName = st.nextToken();
					//ignore blank chars after tablenames.
					tableName = tableName.trim();
					if(adClientID != 0) {
						client = MClient.get(Env.getCtx(), adClientID);
						MTable table = MTable.get(client.getCtx(), tableName);
						replicationType = MReplicationStrategy.getReplicationTable(client.getCtx(), client.getAD_ReplicationStrategy_ID(), table.get_ID()).getReplicationType();
					}
					// The whereClause text is appended as sent, so it must start with its own
					// WHERE keyword when rows are to be filtered.
					String sql = "select * from "+tableName+" "+whereClause;
					ResultSet rs = RecoverTrx.executeQuery(sql);
					RecoverTrx.setTrxName("TrxMisses_Queried_"+tableName+"_"+System.currentTimeMillis());
					RecoverTrx.setMessageSizeLimit(messageSizeLimit);
					RecoverTrx.createXMLForResultSet(rs, tableName, String.valueOf(TYPE_AFTER_CHANGE), replicationType, recoveryType, adClientID, excludeColumns);
				}
				if(RecoverTrx.getTrxMsg() != null && RecoverTrx.getTrxMsg().toString().trim().length() !=0) {
					Document trxEndDoc = RecoverTrx.createTrxEndDoc();
					if(trxEndDoc != null){
						RecoverTrx.setTrxMsg(RecoverTrx.getTrxMsg().append(RecoverTrx.getMsgFromDocumennt(trxEndDoc)));
					}
					RecoverTrx.writeRecoveredTrxToFile(jmsMsgDir, 0, false, false);	
					// Resets the shared buffer so the next request does not resend these rows.
					RecoverTrx.setTrxMsg(new StringBuffer(""));
				}
			}
		}
	}

	/**
	 * Writes through the class logger, using logLevel when no level is given.
	 */
	private void log(String msg, Level level) {

		if(level == null)
			log.log(logLevel, msg);
		else 
			log.log(level, msg);

	}

	public static void setBlobTrx(boolean isBlobTrx) {
		StandAloneImport.isBlobTrx = isBlobTrx;
	}

	public static boolean isBlobTrx() {
		return isBlobTrx;
	}

	public static void setBackupServer(boolean isBackupServer) {
		StandAloneImport.isBackupServer = isBackupServer;
	}

	public static boolean isBackupServer() {
		return isBackupServer;
	}


}
