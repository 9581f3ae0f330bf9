/*
 * A command-line tool that rebuilds one client's import processor configuration in the database.
 * main loads a properties file into static fields and passes the database settings to IcalUtil.
 * importCleanup then deletes the client's rows from four IMP_ tables over its own connection and
 * returns the client id. importSetup inserts a processor type, then a processor that points to it,
 * then name/value parameters that point to the processor. All inserts run through DB under the
 * shared trxName, and the topic name written depends on the central, backup, virtual-topic and
 * multi-client flags.
 */
package org.dorrono.replication.imp;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.Scanner;

import org.dorrono.replication.common.DB;
import org.dorrono.replication.common.IcalUtil;

public class ReplicationImportSetup {

	/**
	 * These defaults only survive if main never reads them from the file; every key read with a
	 * direct trim() must be present.
	 */
	static String dbHost = "localhost";
	static String dbName = "adempiere_import";
	static String userName = "adempiere";
	static String password = "adempiere";
	static String clientName = "Sample Trading Company";
	/**
	 * Every DB insert and lookup in this class passes this name, so they all share one transaction
	 * context.
	 */
	private static String trxName = "replicationImport";
	private static int dbPort = 5432;
	private static String jmsHost = "localhost";
	private static boolean isCentralServer;
	private static boolean isBackupServer;
	private static boolean isVirtualTopic;
	private static String subscriptionName;
	private static String jmsPort;
	private static String jmsMsgDir;
	private static boolean sendAsSingleMessage=false;
	private static boolean isStandaloneImporter=false;
	private static boolean isMultiClient;
	private static String jmsMsgBackup;
	private static String backupSrvDir;
	private static int wireFormatInactivityDuration;
	/**
	 * Held in the file's unit multiplied by 1000 after loading, so a file value of 512 is stored
	 * and written as 512000.
	 */
	private static int messageSizeLimit;
	
	public static void main(String[] args) {
		String propertiesfile = "ReplicationImportSetup.properties";
		
		// Only the first argument is used; it replaces the default file name in the working
		// directory.
		if(args.length > 0){
			propertiesfile = args[0];
			System.out.println("setting properties file to " +  propertiesfile);
		}
		Properties properties = new Properties();
		try{
			FileInputStream fis = new FileInputStream(propertiesfile);
			properties.load(fis);
			fis.close();
			// A missing required key makes trim() throw NullPointerException, which the
			// IOException handler below does not catch, so main ends with that exception instead
			// of the exit-1 message.
			dbHost = properties.getProperty("dbHost").trim();
		  	dbName = properties.getProperty("dbName").trim();
		  	userName =  properties.getProperty("dbUserName").trim();
		  	password =  properties.getProperty("dbPassword").trim();
		  	// A non-numeric port, inactivity duration or size limit throws NumberFormatException,
		  	// which is also not caught here.
		  	dbPort = new Integer(properties.getProperty("dbPort").trim());
		  	
		  	clientName = properties.getProperty("clientName").trim();
		  	jmsHost = properties.getProperty("jmsHost").trim();
		  	jmsPort = properties.getProperty("jmsPort").trim();
		  	jmsMsgDir = properties.getProperty("jmsMsgDir").trim();	
		  	// backupSrvDir is optional: it is set only when present and non-blank, otherwise it
		  	// stays null and its parameter is never written.
		  	String temp = properties.getProperty("backupSrvDir");
		  	if(temp!=null && temp.trim().length()>0) {
		  		backupSrvDir = temp.trim();
		  	}
		  	jmsMsgBackup = properties.getProperty("jmsMsgBackup").trim();
		  	wireFormatInactivityDuration = new Integer(properties.getProperty("wireFormatInactivityDuration").trim());
		  	messageSizeLimit = new Integer(properties.getProperty("messageSizeLimit").trim());
		  	messageSizeLimit = messageSizeLimit * 1000;
		  	// parseBoolean is true only for "true" in any letter case, so "yes" or "1" counts as
		  	// false.
		  	isCentralServer = Boolean.parseBoolean(properties.getProperty("isCentralServer").trim());
		  	isBackupServer = Boolean.parseBoolean(properties.getProperty("isBackupServer").trim());
		  	subscriptionName = properties.getProperty("subscriptionName").trim();
		  	sendAsSingleMessage = Boolean.parseBoolean(properties.getProperty("sendAsSingleMessage").trim());
		  	isStandaloneImporter = Boolean.parseBoolean(properties.getProperty("isStandaloneImporter").trim());
		  	// isMultiClient and isVirtualTopic are optional and stay false when their keys are
		  	// absent.
		  	String temp1 =properties.getProperty("isMultiClient"); 
		  	if(temp1!=null)
		  		isMultiClient =Boolean.parseBoolean(temp1.trim());
		  	String temp2 =properties.getProperty("isVirtualTopic");
		  	if(temp2!=null)
		  		isVirtualTopic =Boolean.parseBoolean(temp2.trim());
		}catch(IOException e){
		  	// Only a failed file read lands here, and nothing is set up.
		  	System.out.println("Could not open properties file for ReplicationImportSetup");
		  	System.exit(1);
		}
		
		//set db connection
		IcalUtil.setDbHost(dbHost);
		IcalUtil.setDbName(dbName);
		IcalUtil.setDbUserName(userName);
		IcalUtil.setDbPassword(password);
		IcalUtil.setDbPort(dbPort);

		int AD_CLIENT_ID = 0;
		
		try {
			// The client id must come from the cleanup, because every insert below is keyed to it.
			AD_CLIENT_ID = importCleanup();	
			importCleanup();
			// insert new data into IMP_PROCESSOR_TYPE , IMP_PROCESSOR, IMP_PROCESSORPARAMETER
			importSetup(AD_CLIENT_ID);
		}catch(Exception e) {
			e.printStackTrace();
			// Any failure ends the process with exit status 1.
			System.exit(1);
		}
	}


	/**
	 * The insert order is fixed: the type id feeds the processor row, and the processor id feeds
	 * every parameter row.
	 */
	private static void importSetup(int AD_CLIENT_ID) throws UnknownHostException {
		int ImpProcessortypeID = insertImpProcessortype(AD_CLIENT_ID);
		int ImpProcessorID = insertImpProcessor(AD_CLIENT_ID, ImpProcessortypeID);
		String topic=null;
		// A blank subscription name falls back to this machine's host name, and that lookup can
		// throw UnknownHostException out of setup.
		if(subscriptionName == null || subscriptionName.trim().length() == 0) {
			subscriptionName = InetAddress.getLocalHost().getHostName();
		}
		// Central takes precedence over backup, and local is the fallback. Topics keep their
		// single quotes because they are spliced into SQL as literals: with subscriptionName
		// "store1" and virtual topics on, central gets 'Consumer.store1.VirtualTopic.UCS'.
		if(isCentralServer) {
			if(isVirtualTopic) {
				topic = "'Consumer."+ subscriptionName + ".VirtualTopic.UCS'";
			}else {
				topic = "'Upload2centralServer'";
			}
		}else if(isBackupServer) {
			if(isVirtualTopic) {
				topic = "'Consumer."+ subscriptionName + ".VirtualTopic.UBS'";
			}else {
				topic = "'Upload2BackupServer'";
			}
		}else {
			//check whether it is multi client or not
			String sql = "select ad_client_id from ad_client where isactive='Y' and ad_client_id not in (0,11,"+ AD_CLIENT_ID + ")";
			int id = DB.getSQLValue(trxName, sql); 
			if(id!=-1 && isMultiClient!=true) {
				// Answering y exits with status 0 after the type and processor rows were inserted
				// but before any parameter row.
				if(confirmMultiClient())
					System.exit(0);
			}
			
			if(isVirtualTopic) {
				topic = "'Consumer."+ subscriptionName + ".VirtualTopic.DLS'";
				if(isMultiClient){
					// With client id 1000000 and subscription "store1", this gives
					// 'Consumer.store1.VirtualTopic.DLS_1000000'; the non-virtual branch similarly
					// gives 'Download2localservers_1000000'.
					topic = "'Consumer."+ subscriptionName + ".VirtualTopic.DLS_"+AD_CLIENT_ID +"'";
				}
			}else {
				topic = "'Download2localservers'";
				if(isMultiClient){
					topic = "'Download2localservers" +"_"+AD_CLIENT_ID +"'";
				}
			}
			
		}
		//param values for all clients
		AD_CLIENT_ID = 0;
		// Because of the reset above, the parameter rows carry client 0, while the type and
		// processor rows keep the real client id. The third argument becomes the parameter's value
		// column and the fourth its parametervalue, and both must already be quoted SQL literals.
		insertImpProcessorparameter(AD_CLIENT_ID, ImpProcessorID, "'topicName'", topic);
		insertImpProcessorparameter(AD_CLIENT_ID, ImpProcessorID, "'protocol'", "'tcp'");
		insertImpProcessorparameter(AD_CLIENT_ID, ImpProcessorID, "'subscriptionName'", "'" +subscriptionName + "'");
		insertImpProcessorparameter(AD_CLIENT_ID, ImpProcessorID, "'isDurableSubscription'", "'true'");
		insertImpProcessorparameter(AD_CLIENT_ID, ImpProcessorID, "'host'", "'"+jmsHost +"'");
		insertImpProcessorparameter(AD_CLIENT_ID, ImpProcessorID, "'port'", "'"+jmsPort +"'");
		// Backslashes are doubled because the values are written as E'' escape-string literals, so
		// C:\jms becomes E'C:\\jms' and is stored as C:\jms.
		jmsMsgDir = jmsMsgDir.replace("\\", "\\\\");
		jmsMsgBackup = jmsMsgBackup.replace("\\", "\\\\");
		if(backupSrvDir!=null && backupSrvDir.trim().length()>0) {
			backupSrvDir = backupSrvDir.replace("\\", "\\\\");
		}
		insertImpProcessorparameter(AD_CLIENT_ID, ImpProcessorID, "'jmsMsgDir'", "E'"+jmsMsgDir +"'");
		insertImpProcessorparameter(AD_CLIENT_ID, ImpProcessorID, "'jmsMsgBackup'", "E'"+jmsMsgBackup+ "'");
		// The backup directory parameter is written only for a central server, even when one is
		// configured on other roles.
		if(backupSrvDir!=null && backupSrvDir.trim().length()>0 && isCentralServer) {
			insertImpProcessorparameter(AD_CLIENT_ID, ImpProcessorID, "'backupSrvDir'", "E'"+backupSrvDir+ "'");
		}
		// Booleans are written as the quoted text 'true' or 'false', not as SQL booleans.
		insertImpProcessorparameter(AD_CLIENT_ID, ImpProcessorID, "'isCentralServer'", isCentralServer?"'true'":"'false'");
		insertImpProcessorparameter(AD_CLIENT_ID, ImpProcessorID, "'isVirtualTopic'", isVirtualTopic?"'true'":"'false'");
		insertImpProcessorparameter(AD_CLIENT_ID, ImpProcessorID, "'isBackupServer'", isBackupServer?"'true'":"'false'");
		insertImpProcessorparameter(AD_CLIENT_ID, ImpProcessorID, "'dbHost'", "'"+dbHost + "'");
		insertImpProcessorparameter(AD_CLIENT_ID, ImpProcessorID, "'dbName'", "'"+dbName +"'");
	    insertImpProcessorparameter(AD_CLIENT_ID, ImpProcessorID, "'sendAsSingleMessage'", sendAsSingleMessage?"'true'":"'false'");
	  	insertImpProcessorparameter(AD_CLIENT_ID, ImpProcessorID, "'wireFormatInactivityDuration'", "'"+wireFormatInactivityDuration +"'");
	  	insertImpProcessorparameter(AD_CLIENT_ID, ImpProcessorID, "'messageSizeLimit'", "'"+messageSizeLimit +"'");
		System.out.println("Import set up complete!!!");
		//close the connection
		DB.closeTarget();
	}
	
	/**
	 * Takes the next IMP_Processor_Type id for the client from DB.getNextID, inserts the row as a
	 * literal SQL string with org 0, user 0 and isactive 'N', and returns that id whatever row
	 * count the insert reports.
	 */
	private static int insertImpProcessortype(int AD_CLIENT_ID){
		int impProcessorTypeID = DB.getNextID(AD_CLIENT_ID, "IMP_Processor_Type", trxName);
	    StringBuffer sql = new StringBuffer("INSERT INTO IMP_Processor_Type( ");
	    sql.append("imp_processor_type_id, ad_client_id, ad_org_id, isactive, created,");
	    sql.append("createdby, updated, updatedby, \"value\", \"name\", javaclass )");
	    sql.append("VALUES( ");
	    sql.append(impProcessorTypeID);
	    sql.append(',');
	    sql.append(AD_CLIENT_ID);
	    sql.append(',');
	    sql.append(0);
	    sql.append(',');
	    sql.append("'N'");
	    sql.append(',');
	    sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), true));
	    sql.append(',');
	    sql.append(0);
	    sql.append(',');
	    sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), true));
	    sql.append(',');
	    sql.append(0);
	    sql.append(',');
	    sql.append("'ImpProcessorType'");
	    sql.append(',');
	    sql.append("'ImpProcessorType'");
	    sql.append(',');
	    sql.append("'org.adempiere.server.rpl.imp.icalTopicImportProcessor'");
	    sql.append(")");
	    
	    // execute sql
	    int Success = DB.executeUpdate(sql.toString(), trxName);
	    System.out.println(Success + " row(s) were inserted into IMP_PROCESSORTYPE");
	    return impProcessorTypeID;
	}
	
	/**
	 * value is the parameter's name literal and param its value literal. The name column is always
	 * the fixed 'a', and each call draws a fresh IMP_ProcessorParameter id.
	 */
	private static void insertImpProcessorparameter(int AD_CLIENT_ID, int ImpProcessorID, String value, String param) {
		int ImpProcessorparameterID = DB.getNextID(AD_CLIENT_ID, "IMP_ProcessorParameter", trxName);
		StringBuffer sql = new StringBuffer("INSERT INTO IMP_PROCESSORPARAMETER( ");
	    sql.append("imp_processorparameter_id, imp_processor_id, ad_client_id, ad_org_id, ");
	    sql.append("isactive, created, createdby, updated, updatedby, \"value\", \"name\", parametervalue) ");
	    sql.append("VALUES( ");
	    sql.append(ImpProcessorparameterID);
	    sql.append(',');
	    sql.append(ImpProcessorID);
	    sql.append(',');
	    sql.append(AD_CLIENT_ID);
	    sql.append(',');
	    sql.append(0);
	    sql.append(',');
	    sql.append("'Y'");
	    sql.append(',');
	    sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), false));
	    sql.append(',');
	    sql.append(0);
	    sql.append(',');
	    sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), false));
	    sql.append(',');
	    sql.append(0);
	    sql.append(',');
	    sql.append(value);
	    sql.append(',');
	    sql.append("'a'");
	    sql.append(',');
	    sql.append(param);
	    sql.append(")");
	    
	    // execute sql
	    int Success = DB.executeUpdate(sql.toString(), trxName);
	    System.out.println(Success + " row(s) were inserted for " +value + " into IMP_PROCESSORPARAMETER");
	}
	
	private static int insertImpProcessor(int AD_CLIENT_ID, int ImpProcessortypeID){
		int impProcessorID = DB.getNextID(AD_CLIENT_ID, "IMP_Processor", trxName);
		//import processor
	    StringBuffer sql = new StringBuffer("INSERT INTO IMP_Processor( ");
	    sql.append("imp_processor_id, imp_processor_type_id, ad_client_id, ad_org_id, ");
	    sql.append("isactive, created, createdby, updated, updatedby, \"value\", \"name\", frequencytype, frequency, ");
	    sql.append("host, port ) ");
	    sql.append("VALUES( ");
	    // The processor links to the type id just inserted, under the same client and org 0.
	    sql.append(impProcessorID + "," + ImpProcessortypeID + "," + AD_CLIENT_ID + ",0,");
	    // A standalone importer gets an inactive processor row ('N'); otherwise it is active.
	    if(isStandaloneImporter)
	    	sql.append("'N'," );
	    else
	    	sql.append("'Y'," );
	    sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), true));
	    sql.append(",0,");
	    sql.append(DB.TO_DATE(new Timestamp(System.currentTimeMillis()), true));
	    sql.append(",0,");
	    sql.append("'ImpProcessor','ImpProcessor','M',2");//Frequency Type Minute and frequency 2 mins
	    // The host is quoted but the port is appended unquoted, so jmsPort must be numeric text or
	    // the insert's SQL is invalid.
	    sql.append(",'"+jmsHost+"',"+jmsPort);
	    sql.append(")");
	    
	    // execute sql
	    int Success = DB.executeUpdate(sql.toString(), trxName);
	    System.out.println(Success + " row(s) were inserted into IMP_PROCESSOR");
	    
	    return impProcessorID;
	}
	
	/**
	 * Uses its own direct connection, not the shared trxName transaction, so these deletes are
	 * independent of the inserts. The rows are deleted in this order: parameters, logs,
	 * processors, then types. Parameters hold a processor id and processors hold a type id, so
	 * rows that refer to others go first.
	 */
	private static int importCleanup() throws Exception{
		
		//Create connection
		Connection conn = null;
		try{
			// A connection failure is printed and rethrown, and main then exits with status 1.
			conn = DB.getDBConnection(dbHost, dbName, userName, password, dbPort);
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		
		int AD_CLIENT_ID = IcalUtil.getClientID(conn, clientName);
		
		System.out.println("Main: AD_Client_ID for  " + clientName + " = " + AD_CLIENT_ID);
		
		
		// delete all data from IMP_PROCESSOR_TYPE , IMP_PROCESSOR,IMP_PROCESSORLOG,IMP_PROCESSORPARAMETER
	
		//delete from IMP_Processor Parameter
		int impProcessorParameter = IcalUtil.delete(conn, AD_CLIENT_ID, "IMP_PROCESSORPARAMETER");
		System.out.println("Main: " + impProcessorParameter + " rows were deleted from IMP_PROCESSORPARAMETER");
		
		//delete from Import Processor Log
		int ImpProcessorLog = IcalUtil.delete(conn, AD_CLIENT_ID, "IMP_PROCESSORLOG");
		System.out.println("Main: " + ImpProcessorLog + " rows were deleted from IMP_PROCESSORLOG");
		
		int ImpProcessor = IcalUtil.delete(conn, AD_CLIENT_ID, "IMP_PROCESSOR");
		System.out.println("Main: " + ImpProcessor + " rows were deleted from IMP_PROCESSOR");
		
		int ImpProcessorType = IcalUtil.delete(conn, AD_CLIENT_ID, "IMP_PROCESSOR_TYPE");
		System.out.println("Main: " + ImpProcessorType + " rows were deleted from IMP_PROCESSORTYPE");
		conn.close();
		
		return AD_CLIENT_ID;
  		
	}


	/**
	 * Reads one line from the shared IcalUtil.stdin scanner. Only y or Y returns true; any other
	 * answer lets setup continue, and a closed input makes nextLine throw NoSuchElementException.
	 */
	private static boolean confirmMultiClient() {
		System.out.println("Multiple Clients are avaialable in the system, Do you want exist the system and make parameter isMultiClient = true ? (y/n) :");
		Scanner scanner = IcalUtil.stdin;
		String  decision = scanner.nextLine();
		if(decision.equalsIgnoreCase("y"))
				return true;
		
		return false;
	}

}
