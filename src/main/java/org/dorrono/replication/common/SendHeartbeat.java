/*
 * Runs as a thread that, every ten minutes, reports this instance's replication sequence number to
 * the message broker. run reads broker host, port and an optional subscription name from
 * ReplicationExportSetup.properties and builds uniqID. It then loops: it reopens the database
 * connection if needed, opens a fresh JMS connection whose producer writes to a queue named
 * uniqID, reads or creates the ad_replicationsequence row, sends one text message and sleeps. The
 * session, producer and connection are static and shared, and sendMessage always closes them when
 * it finishes, so each cycle must call getJMSConnection again before sending.
 */
package org.dorrono.replication.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.dorrono.replication.exp.ExportMessages;

/**
* Thread that periodically sends heartbeat messages, carrying the current
* replication sequence number, to the message broker.
*/


public class SendHeartbeat extends Thread {

	// host information used to build the unique identifier of this exporter / importer
	private static InetAddress addr;
	/**
	 * Taken from the subscriptionName property when non-blank, otherwise from the machine's host
	 * name in run; forms part of uniqID.
	 */
	private static String hostName;
	
	// uniqID - 
	//the ID of the current server DB [{subscriptionName}{host}_{dbName}_{isExporterImporter}]
	private static String uniqID;  
	
	/**
	 * Transacted session opened by getJMSConnection; sendMessage commits on it after each send.
	 */
	private static  Session session;
	
	// Create the producer
	private static MessageProducer producer;
	
	// connection
	public static Connection connection;
	
	public static String isExporterImporter; // a static flag to indicate whether the process is exporter | importer
	
	/**
	 * Instance field shared by run and sendCurrentSeqNo; it is set to null whenever a failure
	 * closes it, so the loop reopens it.
	 */
	java.sql.Connection dbConn = null;
	
	/**
	 * Lets a caller hand in an open connection, which run then uses instead of opening one.
	 */
	public void setDbConn(java.sql.Connection dbConn){
		this.dbConn = dbConn;
	}
	/**
	 * Overriding the default run method from Thread class
	 */
	@Override
	public void run(){
		
		// no command-line arguments are passed for the DB connection
		String []args=null;
		
		try {
			// Get hostname
			addr = InetAddress.getLocalHost();
			setDetailsFromProperyFile();
			// The property file's subscriptionName takes precedence over the machine's host name.
			if(hostName==null)
			{
				hostName = addr.getHostName();
			}
			
			// Hyphens in the host name would make the message selector unparsable
			uniqID = IcalUtil.subscriptionName+hostName.replace("-","_")+"_"+IcalUtil.getDbName()+"_"+isExporterImporter;
			
			// If Backup server exporter then INSTANCE ID=Backupserver
			if(ExportMessages.isBackupServer())
			{
				// A backup-server exporter drops the subscription prefix and the flag, so its ID
				// is the same whatever isExporterImporter holds.
				uniqID = hostName.replace("-","_")+"_"+IcalUtil.getDbName()+"_"+"BackUpServerExporter";
			}
			System.out.println("Inside send heartbeat uniqID:"+uniqID);
			while (true){
				
				
				if(dbConn==null) {
					dbConn = getDBConnection(dbConn, args);
				}
				
				// A new connection, session and producer each cycle, since the previous send
				// closed them.
				producer = getJMSConnection(uniqID); 
												
				if(producer==null){
					System.out.println("Unable to get producer from SendHeartbeat. Existing Sendheartbeat for "+uniqID);
					// Without a broker the whole JVM exits with status 0.
					System.exit(0);
				}
				
				try {
					// Send current sequence number
					sendCurrentSeqNo(dbConn);
					
				}catch (SQLException e){
					try {
						dbConn.close();
					} catch (Exception ex){
						ex.printStackTrace();
					}
					dbConn = null;
				}
				// Repeats the close done at the end of sendMessage; it acts only on fields still
				// set.
				closeJMSConnection();
			}
		} catch (Exception e) {
			String str = "Send Heartbeat: Could not fetch hostname/dbname";
			System.out.println(str);
			e.printStackTrace();
			// addr+"_error" is used only if no producer is open; otherwise the message goes to the
			// open producer's queue.
			sendMessage(str, producer, addr+"_error");
			
		}finally {
			try {
				dbConn.close();
				closeJMSConnection();
			} catch (SQLException sqle) {
				sqle.printStackTrace();
			}
			catch (Exception e){
				e.printStackTrace();
			}
			dbConn = null;
			
		}				
	}
	
	/**
	 * On failure the error is reported over JMS if a producer can be made and the JVM exits with
	 * status 0, so this returns only what ExportMessages.getDBConnection gave.
	 */
	private static java.sql.Connection getDBConnection(java.sql.Connection dbConn, String []args){

		try {
	        dbConn = ExportMessages.getDBConnection(args, IcalUtil.getDbName()); 
	        
		} catch (Exception e) {
			String str = "No DB Connection Available";
			System.out.println(str);
			if(producer==null)
			{
				producer = getJMSConnection(uniqID);
			}
			sendMessage(str, producer, addr.toString()+"_error");
			e.printStackTrace();
			closeJMSConnection();
			System.out.println("Exiting SendHeartbeat...");
			System.exit(0);
		}
		return dbConn;
		
	}

	/**
	 * Closes producer, session and connection, the reverse of creation; each field is nulled only
	 * when its close succeeds, so a failed close leaves the reference for the next call.
	 */
	public static void closeJMSConnection(){
		if(producer!=null)
		{
			try
			{
				producer.close();
				producer=null;
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		if(session!=null)
		{
			try {
				session.close();
				session=null;
			} catch (JMSException e1) {
				e1.printStackTrace();
			}
		}
		
		if(connection!=null)
		{
			try
			{
				connection.stop();
				connection.close();				
				connection = null;
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Gets the sequence number of this instance from the DB (creating the entry
	 * if missing) and sends it as heartbeat, then sleeps for 10 minutes.
	 */
	
	private void sendCurrentSeqNo(java.sql.Connection dbConn) throws Exception
	{
		
		try {
			String sql = "SELECT sequenceno FROM ad_replicationsequence WHERE uniqueid = ?";
			PreparedStatement st = dbConn.prepareStatement(sql);
			st.setString(1, uniqID);
			String msg = "Heartbeat from "+uniqID+" at "+ new Date();
			try
			{
			ResultSet rs = st.executeQuery();
			// A found row puts the stored number in the message; otherwise a row with sequence 0
			// is inserted, this heartbeat carries no number and the next one reports 0.
			if (rs.next()) {
				int currSeq = rs.getInt(1);
				msg+=". Sequence No. = "+currSeq;
			}else
			{
				String sqlImp = "INSERT INTO ad_replicationsequence(UniqueId, SequenceNo) VALUES (?,0)";
				PreparedStatement insert = dbConn.prepareStatement(sqlImp);
				insert.setString(1, uniqID);
				insert.executeUpdate();
				insert.close();
				st.close();
			}
			DB.close(rs, st);
			}
			catch (Exception e) {
				// sent in place of the heartbeat; the next heartbeat opens the connection anew
				msg = "Error getting seqNO for "+uniqID+" @ "+new Date()+". DB is possibly down!!!";
				System.out.println(msg);
				dbConn.close();
				this.dbConn = null;
			}
			// Goes to the producer opened in run; uniqID matters only if that producer is gone.
			sendMessage(msg, producer, uniqID);
			 
			
		} catch (Exception e) {
			String msg = "Error getting seqNO for "+uniqID+" @ "+new Date()+". DB is possibly down!!!"; 
			System.out.println(msg);
			sendMessage(msg, producer, uniqID + "_error");
			throw e;
		}
		
		try {
			// 10*60*1000 = 600000 ms; an interrupt only ends this sleep early and run's loop
			// continues.
			sleep(10*60*1000);
		} catch (InterruptedException e) {
		}
	}// method sendCurrentSeqNo	
	
	/**
	 * The default 720000 ms time to live is 12 minutes, two more than the pause between
	 * heartbeats, so a consumer can still see the last heartbeat until shortly after the next is
	 * due.
	 */
	public static void sendMessage(String msg, MessageProducer producer, String uniqID) {
		sendMessage(msg, producer, uniqID, 720000L, DeliveryMode.NON_PERSISTENT);
	}
	
	/**
	 * uniqID is used only when producer is null, as the client ID and queue name of a new
	 * connection; otherwise the message goes wherever the given producer points, and the session
	 * field must belong to that producer's connection.
	 */
	public static void sendMessage(String msg, MessageProducer producer, String uniqID,
			long timeToLive, int deliveryMode) {
		
		System.out.println("Message: " + msg);
		
		try {
			if (producer == null) { // no producer available yet, open a new connection
				producer = getJMSConnection(uniqID);
				if (producer == null)
					return; // getJMSConnection has printed why
			}
			
			TextMessage message = session.createTextMessage(msg);
			message.setJMSExpiration(2*60*60*1000);
			producer.setTimeToLive(timeToLive);
			producer.setDeliveryMode(deliveryMode);
			producer.send(message);
			// The session is transacted, so nothing is delivered until this commit.
			session.commit();

		} catch (JMSException ex) {
			System.out.println("JMS Can't send the message! " + ex.toString());
			try {
				session.rollback();
			} catch (JMSException e) {
				e.printStackTrace();
			}
		} finally {
			closeJMSConnection();
		}
	}
	/**
	 * Broker host and port as read from the properties file; null until it has been read.
	 */
	public static String host = null;
	public static String port = null;
	
	/**
	 * Synchronized on the class so two calls cannot interleave while rebuilding the shared fields.
	 */
	public synchronized static MessageProducer getJMSConnection(String uniqID) {
		setDetailsFromProperyFile();
		ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
				"tcp://" + host + ":" + port);
		try {
			// The old connection is closed first so uniqID can be set as the client ID again.
			closeJMSConnection();
			connection = connectionFactory.createConnection();
			connection.setClientID(uniqID);
			connection.start();
			System.out.println("SendHeartbeat started connection, Connection: " + connection.toString());
			session = connection.createSession(true, Session.AUTO_ACKNOWLEDGE);
			System.out.println("SendHeartbeat established session, session: " + session.toString());
			
			// timeToLive 0: messages never expire
			producer = IcalUtil.createProducer(session, uniqID, 0);
			System.out.println("SendHeartbeat got producer, producer: " + producer.toString());
		} catch (Exception ex) {
			System.out.println("Can't establish JMS connection from sendheartbeat");
			System.out.println(ex.toString());
			ex.printStackTrace();
			if (session != null) {
				try {
					session.rollback();
				} catch (Exception e) {
					System.out
							.println("Error while session.rollback inside sendheartbeat.getJMSConnection");
				}
			}
			closeJMSConnection();
			return null;
		}
		return producer;
	}
	
	/**
	 * Reads the file from the working directory only while host, port or hostName is null; once
	 * run fills hostName from the machine name, later calls skip the file. A missing file is only
	 * printed and the values stay null.
	 */
	private static void setDetailsFromProperyFile(){
		String propertiesfile = "ReplicationExportSetup.properties";
		Properties properties = new Properties();
		if(host==null || port==null || hostName==null) {
			try {
	            FileInputStream fis = new FileInputStream(propertiesfile);
	            properties.load(fis);
	            fis.close();
	
	            // Parse the port and host name for the message broker
	            host = properties.getProperty("jmsHost");
	            port = properties.getProperty("jmsPort");
	            
	            String temp = properties.getProperty("subscriptionName");
	            if(temp != null && temp.trim().length()!=0) hostName=temp;
	        }
	        catch (IOException e) {
	            e.printStackTrace();
	            String err = "Could not open properties file from SendHeartbeat. " + e.toString();
	            System.out.println(err);
	        }
		}
	}


}// class SendHeartbeat
