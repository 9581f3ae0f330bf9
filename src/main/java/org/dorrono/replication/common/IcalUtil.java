/*
 * Holds the shared static settings and helpers that the replication programs use to reach the
 * database and the JMS broker. The JDBC helpers look up client, organisation, table and parameter
 * values or delete rows, and each closes its statement before returning. getJMSConnection builds a
 * broker URL from the jms* fields, replaces the shared connection and returns a transacted
 * session. createProducer and createConsumer then attach to that session using topicName,
 * subscriptionName and the delivery and subscription flags. Those fields must be filled in before
 * the calls, since the connection and consumer helpers read them at call time.
 */
package org.dorrono.replication.common;

import java.net.InetAddress;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Scanner;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.dorrono.replication.exp.ExportProcessor;

public class IcalUtil {
	/**
	 * Database host and name; getJMSConnection also puts both into the broker client ID, so they
	 * identify this instance to the broker as well as select the database.
	 */
	static String dbHost = "localhost";
	static String dbName = "adempiere";
			
	/**
	 * Appended as the last part of the client ID in getJMSConnection; two processes with the same
	 * host, database and op would request the same client ID.
	 */
	public static String op = "";
	static String dbUserName = "adempiere";
	static String dbPassword = "adempiere";
	static int dbPort = 5432;
	/**
	 * Default time to live in milliseconds (1000000, about 16.7 minutes) for producers made
	 * without an ExportProcessor; an ExportProcessor's own value is used when one is given.
	 */
	public static int timeToLive = 1000000;
	public static int messageSizeLimit = 400000;
	// the one reader of standard input for every question the programs ask, so that answers typed
	// or piped ahead are not lost between questions
	public static final Scanner stdin = new Scanner(System.in);
	public static boolean isDeliveryModePersistent = true; // default is peristent mode [for exports]
	public static boolean isDurableSubscription = true; // default is durable for import
	/**
	 * When true, createConsumer reads from a queue named topicName instead of the topic, and
	 * isDurableSubscription is then not consulted.
	 */
	public static boolean isVirtualTopic = false;

	/**
	 * Broker coordinates read by getJMSConnection; set them before it builds the URL.
	 */
	public static String jmsProtocol = null;
	public static String jmsHost = null;
	/**
	 * Overwritten by getJMSConnection with the subscription name or local host name unless that
	 * lookup fails; it is sent as the user name only when jmsPassword is also non-null.
	 */
	public static String jmsAccount = null;
	public static String jmsPassword = null;
	public static int jmsPort = 0;

	public static String topicName = "";
	/**
	 * Used as the durable subscriber name in createConsumer and, when non-empty, as the first part
	 * of the client ID in place of the local host name; SendHeartbeat also prefixes it to its ID.
	 */
	public static String subscriptionName = "";
	public static String jmsClientID = null;

	public static int wireFormatInactivityDuration = 3600000; // 1 hour
	
	/**
	 * The one shared broker connection; getJMSConnection closes any previous one before opening
	 * another, which also ends the sessions made from it.
	 */
	static public Connection connection;

	/**
	 * getJMSConnection uses a local factory of the same name, so this field is not set by it.
	 */
	static public ActiveMQConnectionFactory connectionFactory = null;

	/**
	 * Set by the two-argument createProducer and overwritten on each call, so these fields always
	 * hold the latest producer and its topic.
	 */
	static public MessageProducer producer;
	public static Destination destination;

	private static Topic topic;

	private static Queue queue;

	/**
	 * Approach the searching AD-ClientId by name
	 *
	 * @return AD_ClientId if ClientName exists in the given DB; if ClientName
	 *         doesn't exist, raise exception
	 * @throws Exception
	 */
	public static int getClientID(java.sql.Connection conn,String clientName)
	throws Exception {

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// trim applies only to the stored name, so clientName must already be trimmed: a name
		// stored as ' Main ' matches 'Main', but ' Main' as input does not.
		String sql = "SELECT AD_Client_ID FROM AD_CLIENT WHERE trim(name) = ?";
		int result = 0;
		try{
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, clientName);
			rs = pstmt.executeQuery();
			// If several clients share the name, only the first row returned is used.
			if (rs.next()) {
				result = rs.getInt(1);
			}
			else {
				System.out.println("Client name: " + clientName + " Does not exist in given DB");
				// This exception is caught by the generic catch below, which prints its trace and
				// rethrows a new Exception with the same message, so callers see only the message.
				throw new Exception("Client name does not exist");
			}
		}
		catch (SQLException e){
			// SQL errors lose their type and stack trace here; only the message is passed on.
			throw new Exception(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
		finally
		{
			DB.close(rs, pstmt);
		}

		return result;
	}


	/**
	 * Approach to search Org-Id by Organisation name
	 *
	 * @return AD_Org_Id if Destination_Org name exist in the given DB; if
	 *         DestinationOrg name doesn't exist in the given DB, raise
	 *         Exception
	 * @throws Exception
	 */

	public static int getOrgID(java.sql.Connection conn,String OrgName,int clientId)
	throws Exception {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// Scoped to the given client, so the same organisation name under another client does not
		// match; as in getClientID, trim applies only to the stored name.
		String sql = "SELECT AD_Org_ID FROM AD_Org WHERE trim(name) = ? and ad_client_id=?";

		int result = 0;
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, OrgName);
			pstmt.setInt(2, clientId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
			else {
				System.out.println("Org name: " + OrgName + " Does not exist in given DB");
				throw new Exception("Org name does not exist");
			}
		}
		catch (SQLException e){
			throw new Exception(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} finally {
			DB.close(rs, pstmt);
		}

		return result;
	}
	/**
	 * To delete all entries from the given table
	 *
	 * @param AD_CLIENT_ID
	 *            , TableName
	 */

	public static int delete(java.sql.Connection conn,int AD_CLIENT_ID, String TableName) {

		// The table name is concatenated because identifiers cannot be bound parameters; with no
		// WHERE clause every row goes, whatever AD_CLIENT_ID holds.
		String sql = "DELETE FROM " + TableName;
		PreparedStatement pstmt = null;
		int result = 0;
		try {
			pstmt = conn.prepareStatement(sql);
			// Returns the deleted row count; any error is printed and -1 returned.
			result = pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;

		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		} finally {
			DB.close(pstmt);
		}

		return result;

	}

	/**
	 * Fetches the tablename, if valid table id passed
	 *
	 * @return table name (or null if illegal tableid)
	 */
	public static String getTableName(int AD_Table_ID) {
		String trx = null;
		ResultSet rs = null;
		String tableName = null;
		StringBuffer getTableNameSql = new StringBuffer("SELECT TABLENAME FROM AD_TABLE "
				+ "WHERE AD_TABLE_ID=?");
		PreparedStatement pstmt = null;
		try {

			pstmt = DB.prepareStatement(getTableNameSql.toString(), trx);
			pstmt.setInt(1, AD_Table_ID);
			rs = pstmt.executeQuery();
			// tableName stays null when no row matches or the query throws, since SQL errors are
			// only printed.
			if (rs.next()) {
				tableName = rs.getString(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}// try
		finally {
			try {
				if (rs != null)
					rs.close();
				if (pstmt != null)
					pstmt.close();
				rs = null;
				pstmt = null;
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}// finally

		return tableName;
	}

	/**
	 * Fetches the All PrimaryKeys of corresponding table
	 */
	public static ArrayList<String> getPrimaryKeys(int AD_Table_ID) {

		ArrayList<String> col = new ArrayList<String>();
		int i = 0;

		try {

			// getPrimaryKeys matches the name as stored in the catalog, which this lookup expects
			// in lowercase; an unknown id makes getTableName return null, the call throws, the
			// catch prints it and an empty list is returned.
			String tableName = getTableName(AD_Table_ID).toLowerCase();
			java.sql.Connection conn = DB.getConnectionRW();
			DatabaseMetaData databaseMetaData = conn.getMetaData();
			// Null catalog and schema mean the search is not narrowed by them, so a same-named
			// table in several schemas contributes key columns from each.
			ResultSet rs = databaseMetaData.getPrimaryKeys(null, null, tableName);
			while (rs.next()) {

				col.add(rs.getString("COLUMN_NAME"));
				System.out.println("Primarykey Column for " + tableName +": " + col.get(i));
				// i tracks col.size() only so the column just added can be printed.
				i++;
			}

			rs.close();
			rs=null;
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		return col;
	}

	/**
	 * Opens a fresh shared connection and returns a transacted session on it, or null if the
	 * broker cannot be reached.
	 */
	static public Session getJMSConnection()
	{
		int soTimeOut = wireFormatInactivityDuration;
		ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(jmsProtocol+"://"+jmsHost + ":"+jmsPort +
				"?wireFormat.maxInactivityDuration="+wireFormatInactivityDuration+"&soTimeout="+soTimeOut);
		
		System.out.println("host "+jmsHost+" port "+jmsPort+" protocol "+jmsProtocol+" wireFormat.maxInactivityDuration="+wireFormatInactivityDuration);
		String hostName="";
		try 
		{
			// The subscription name, when set, stands in for the local host name in both the
			// client ID and the user name.
			hostName = subscriptionName;
			if(hostName == null || hostName.length() == 0) 
			{
				System.out.println("Subscription Name is Null, So getting name from InetAddress");
				InetAddress addr = InetAddress.getLocalHost();
				hostName = addr.getHostName();
			}
			jmsAccount = hostName;
		}
		catch(Exception e) 
		{
			System.out.println("Unable to get host name ");
			e.printStackTrace();
		}// catch
		
		
		
		Session session = null;
		try {

			// Any earlier shared connection is closed first, which ends its sessions, producers
			// and consumers too.
			if (connection != null) {
				connection.close();
				connection=null;
			}

				if(jmsAccount!=null && jmsPassword!=null)
					connection = connectionFactory.createConnection(jmsAccount, jmsPassword);
				else
					connection = connectionFactory.createConnection();
				
				// JMS requires the client ID before any other use of the connection, hence before
				// start; e.g. host node1, dbHost localhost, dbName repl and op imp give
				// node1_localhost_repl_imp.
				connection.setClientID(hostName+"_"+dbHost+"_"+dbName+"_"+op);
				connection.start();
				// Transacted, so the acknowledge mode is ignored and sends or receives only take
				// effect when the caller commits.
				session = connection.createSession(true, Session.AUTO_ACKNOWLEDGE);
		} catch (Exception ex) {
			System.out.println("JMS Can't establish connection");
			System.out.println(ex.toString());
			if (session != null) {
				try {
					session.rollback();
					session.close();
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}

			}
			if (connection!=null) {
				try {
					connection.stop();
					connection.close();
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
				connection = null;
			}
			return null;
		}

		return session;
	}

	/**
	 * Uses the shared topicName and timeToLive.
	 */
	public static MessageProducer createProducer(Session session) {
		return createProducer(session, null);
	}

	public static MessageProducer createProducer(Session session, ExportProcessor exportProcessor) {

		try {
			if(exportProcessor!=null)
			{
				destination = session.createTopic(exportProcessor.getTopicName());
			}
			else
			{
				destination = session.createTopic(topicName);
			}
			
				

				// Stored in the shared producer field as well as returned.
				producer = session.createProducer(destination);
				producer.setDisableMessageID(false);
			if (exportProcessor != null) {
				producer.setTimeToLive(exportProcessor.getTimeToLive());
			}
			else {
				producer.setTimeToLive(timeToLive);
			}
				// Delivery mode follows the shared flag even when an ExportProcessor supplies the
				// topic and time to live.
				if (isDeliveryModePersistent)
					producer.setDeliveryMode(DeliveryMode.PERSISTENT);
				else
					producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		} catch (Exception e) {
			System.out.println("Exception In Create Producer" + e.toString());
			e.printStackTrace();
			return null;
		}
		return producer;
	}

	/**
	 * Despite the parameter name this sends to a queue, and it leaves the shared destination and
	 * producer fields untouched, so it does not disturb a producer made by the other overloads;
	 * returns null on failure.
	 */
	public static MessageProducer createProducer(Session session, String topicName, int timeToLive) {
		MessageProducer newProducer = null;
		Destination newDestination = null;

		try {
			newDestination = session.createQueue(topicName);

			newProducer = session.createProducer(newDestination);
			System.out.println("ICalutil got producer, producer: " + newProducer.toString());
			
			newProducer.setTimeToLive(timeToLive);

		} 
		catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
			return null;
		}

		return newProducer;
	}

	/**
	 * getJMSConnection already starts the connection, so this matters only after it has been
	 * stopped; it needs a non-null connection.
	 */
	public static void startJMSconnection() throws JMSException {
		connection.start();
	}

	/**
	 * Close errors are ignored and the field keeps its reference, so the next getJMSConnection
	 * closes it again before replacing it.
	 */
	public static void closeJMSconnection(){
		if (connection != null)	{
			try{
			connection.close();
			}
			catch(Exception e){}
		}
	}

	/**
	 * Chooses one of three consumers: a queue consumer when isVirtualTopic, else a durable
	 * subscriber named subscriptionName when isDurableSubscription, else a plain topic consumer
	 * that receives only while connected. A durable subscriber needs the client ID that
	 * getJMSConnection sets. Returns null if the session refuses.
	 */
	public static MessageConsumer createConsumer(Session session) {

		try {
			if(isVirtualTopic)
			{			
				queue = session.createQueue(topicName);
				System.out.println("Queue = "+queue);
				MessageConsumer consumer = session.createConsumer(queue);
				return consumer;
				
			}
			else
			{
				topic = session.createTopic(topicName);
				System.out.println("queue = "+topic);
				if(isDurableSubscription)
				{
					TopicSubscriber consumer = session.createDurableSubscriber(topic,
							subscriptionName);
					return consumer;
				}
				else
				{
					MessageConsumer consumer = session.createConsumer(topic);
					return consumer;					
				}
			}
		} catch (JMSException e) {
			System.out.println(e.toString());
			return null;
		}

		
	}

	/**
	 * This static method fetches and returns a parameter value from a given DB
	 * table by tablename, clientid, and parameter value.
	 *
	 * @param client,
	 *            table name, parameter name
	 * @return String (parameter value)
	 */

	public static String getParameterValue(java.sql.Connection conn, String tableName, int ad_client_id, String parameter)
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// tableName is concatenated into the SQL and must name a table with parametervalue, value
		// and ad_client_id columns; only the first matching row is read.
		String sql = "SELECT parametervalue FROM " + tableName + " WHERE value = ? AND ad_client_id= ?";
                String result = null;
        try {
	            pstmt = conn.prepareStatement(sql);
	            pstmt.setString(1, parameter);
	            pstmt.setInt(2, ad_client_id);
	            rs = pstmt.executeQuery();
	            if (rs.next())
	            	result = rs.getString(1);
	            // The commit runs after result is set, so if it throws, the exception is printed
	            // and the value found is still returned.
	            conn.commit();
        }
        catch (Exception e) {
			e.printStackTrace();
        }
		finally
		{
			DB.close(rs, pstmt);
		}

		return result;
	}

	/**
	 * This method fetches and returns the ImpProcessor parameter value given
	 * the key value passed as parameter, using Like sql operation.
	 *
	 * @param
	 * @return String (parameter value)
	 */

	public static String getImpProcessorParameter(java.sql.Connection conn,int clientId, String value)
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// Client 0 rows also match and value is a LIKE pattern, so % or _ in it act as wildcards;
		// with several matches and no ORDER BY, which row comes first is left to the database.
		String sql = "SELECT parametervalue FROM imp_processorparameter WHERE ad_client_id in (0, ?) and value like ? ";
		String result = null;
        try {
	
	            pstmt = conn.prepareStatement(sql);
	            pstmt.setInt(1, clientId);
	            pstmt.setString(2, value);
	            rs = pstmt.executeQuery();
	            if (rs.next())
                    result = rs.getString(1);
	            // As in getParameterValue, a failing commit still leaves the value already read as
	            // the result.
	            conn.commit();
        }
        catch (Exception e) {
			e.printStackTrace();
        }
		finally
		{
			DB.close(rs, pstmt);

		}

		return result;
	}

	public static String getDbUserName() {
		return dbUserName;
	}

	public static void setDbUserName(String dbUserName) {
		IcalUtil.dbUserName = dbUserName;
	}

	public static String getDbPassword() {
		return dbPassword;
	}

	public static void setDbPassword(String dbPassword) {
		IcalUtil.dbPassword = dbPassword;
	}

	public static String getDbHost() {
		return dbHost;
	}

	public static void setDbHost(String dbHost) {
		IcalUtil.dbHost = dbHost;
	}

	public static String getDbName() {
		return dbName;
	}

	public static void setDbName(String dbName) {
		IcalUtil.dbName = dbName;
	}

	public static void setDbPort(int dbPort) {
		IcalUtil.dbPort = dbPort;

	}

}
