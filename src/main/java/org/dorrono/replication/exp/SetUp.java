/*
 * Runs a console setup that loads ReplicationExportSetup.properties into the static fields and
 * lets the operator confirm or change each value on the console. It then writes the result to both
 * the export and import properties files and starts ReplicationExportSetup and
 * ReplicationImportSetup. The static fields are the shared state: readValuesFromPropertFile fills
 * them, setValues overwrites them from prompts (taking database settings from
 * AdempiereEnv.properties when it can), and the two writers copy them out. The database connection
 * and client name are checked during the prompts, so a failed check throws out of main before
 * either file is rewritten.
 */
package org.dorrono.replication.exp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Scanner;

import org.dorrono.replication.common.DB;
import org.dorrono.replication.common.IcalUtil;
import org.dorrono.replication.imp.ReplicationImportSetup;

public class SetUp {

	/**
	 * These defaults are the values the prompts in setValues offer when
	 * ReplicationExportSetup.properties cannot be opened.
	 */
	private static String dbHost = "localhost";
	private static String dbName = "adempiere";
	private static String dbUserName = "adempiere";
	private static String dbPassword = "adempiere";
	private static int dbPort = 5432;
	private static String jmsHost = "localhost";
	private static int jmsPort = 61616;
	private static boolean isCentralServer ;
	private static boolean isBackUpServer ;
	private static boolean isBackupServerExporter ;
	private static boolean allowReturnInAnyOrg ;
	/**
	 * Sequence settings written to the export file; the prompts suggest 0 for a central server.
	 */
	private static int currentNext = 0;
	private static int currentNextMin = 0;
	private static int currentNextMax = 0;
	/**
	 * setValues replaces this with the parent of the stored jmsMsgDir when that path has a '/'
	 * after its first character, then lets the operator change it.
	 */
	private static String AdempiereHome = "/home/admin/Adempiere";
	private static String subscriptionName = "";
	private static String clientName = "";
	/**
	 * After setValues this always becomes AdempiereHome + "/replXMLs", whatever the file held.
	 */
	private static String jmsMsgDir = "";
	private static String jmsMsgBackup = "";
	private static String backupSrvDir = "";
	private static boolean isMultiClient = false;
	private static String OrgName ="";
	
	/**
	 * Order matters: the read supplies the prompt defaults, and the two setup programs start only
	 * after both files have been written.
	 */
	public static void main(String[] args) throws Exception {
		readValuesFromPropertFile();
		setValues();
		setValuesToExportPropertyFile();
		setValuesToImportPropertyFile();
		ReplicationExportSetup.main(new String[]{});
		ReplicationImportSetup.main(new String[]{});
	}

	/**
	 * Loads ReplicationExportSetup.properties from the working directory into the static fields.
	 * Keys backupSrvDir, isBackupServerExporter, allowReturnInAnyOrg, isMultiClient and OrgName
	 * are optional and keep the current field value when absent; every other key is read and
	 * trimmed directly. If the file cannot be opened or loaded, only a message is printed and all
	 * fields keep their defaults, because no field is assigned before the load finishes.
	 */
	private static void readValuesFromPropertFile() {

		System.out.println(" In set up readValuesFromPropertFile ");

		String propertiesfile = "ReplicationExportSetup.properties";

		Properties properties = new Properties();

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(propertiesfile);
			properties.load(fis);
			// Properties holds every value in memory after load, so the stream is closed here; the
			// catch only closes it when opening or loading failed.
			fis.close();

			dbHost = properties.getProperty("dbHost").trim();
			dbName = properties.getProperty("dbName").trim();
			dbUserName = properties.getProperty("dbUserName").trim();
			dbPassword = properties.getProperty("dbPassword").trim();
			dbPort = new Integer(properties.getProperty("dbPort").trim());

			clientName = properties.getProperty("clientName").trim();

			jmsHost = properties.getProperty("jmsHost").trim();
			jmsPort = new Integer(properties.getProperty("jmsPort").trim());
			jmsMsgDir = properties.getProperty("jmsMsgDir").trim();
			jmsMsgBackup = properties.getProperty("jmsMsgBackup").trim();
			String temp1 = properties.getProperty("backupSrvDir");
			if (temp1 != null ){
				backupSrvDir  = temp1.trim();
			}

			// Boolean.parseBoolean accepts "true" in any letter case; any other text, such as
			// "yes", gives false.
			isCentralServer = Boolean.parseBoolean(properties.getProperty("isCentralServer").trim());
			isBackUpServer = Boolean.parseBoolean(properties.getProperty("isBackupServer").trim());
			temp1 = properties.getProperty("isBackupServerExporter");
			if(temp1!=null) {
				isBackupServerExporter = Boolean.parseBoolean(temp1.trim());
			}
			
			String temp = properties.getProperty("allowReturnInAnyOrg");
			// A blank value is treated like a missing key, so the flag keeps false.
			if(temp != null && temp.trim().length()!=0){
				allowReturnInAnyOrg = Boolean.parseBoolean(temp.trim());
			}
			
			currentNext = new Integer(properties.getProperty("currentNext").trim());
			currentNextMin = new Integer(properties.getProperty("currentNextMin").trim());
			currentNextMax = new Integer(properties.getProperty("currentNextMax").trim());
			
			
			Integer messageSizeLimit = new Integer(properties.getProperty("messageSizeLimit").trim());
			messageSizeLimit = messageSizeLimit * 1000;
			
			subscriptionName = properties.getProperty("subscriptionName").trim();
			
			temp = properties.getProperty("isMultiClient");
			if(temp != null && temp.trim().length()!=0){
				isMultiClient = Boolean.parseBoolean(temp.trim());
			}
			
			temp = properties.getProperty("OrgName");
			if(temp != null){
				OrgName = temp.trim();
			}

			System.out.println("----------------after setting flags");

		} catch (IOException e) {
			System.out.println("Could not open properties file for Setup "
					+ propertiesfile);
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Rewrites ReplicationExportSetup.properties from the static fields. The existing file is
	 * loaded first so keys not set here survive, and its messageSizeLimit is kept, falling back to
	 * 400000 when missing or blank. Processor flags are fixed: request, workflow, alert, scheduler
	 * and LDAP processors are stopped, in/out and import processors run, and the account processor
	 * runs only on a central server. Any IOException prints a message and exits the JVM with
	 * status 1, so the import file and setup programs are never reached.
	 */
	private static void setValuesToExportPropertyFile() {

		Properties properties = new Properties();

		String propertiesfile = "ReplicationExportSetup.properties";
		FileOutputStream fos = null;
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(propertiesfile);
			properties.load(fis);
			
			String messageSize = properties.getProperty("messageSizeLimit");
			if(messageSize==null || messageSize.trim().length() ==0) {
				messageSize = "400000";
			}
			
			// Opening the output truncates the file, so this must follow the load; from here on
			// the loaded Properties is the only copy of the old contents.
			fos = new FileOutputStream(propertiesfile);
			
			properties.setProperty("dbHost", dbHost);
			properties.setProperty("dbName", dbName);
			properties.setProperty("dbUserName", dbUserName);
			properties.setProperty("dbPassword", dbPassword);
			properties.setProperty("dbPort", String.valueOf(dbPort));
			

			properties.setProperty("clientName", clientName);
			
			properties.setProperty("jmsHost", jmsHost);
			properties.setProperty("jmsPort", String.valueOf(jmsPort));
			properties.setProperty("jmsMsgDir", jmsMsgDir);
			properties.setProperty("jmsMsgBackup", jmsMsgBackup);
			
			if (backupSrvDir!= null) {
				properties.setProperty("backupSrvDir", backupSrvDir);
			}
			
			
			properties.setProperty("isCentralServer", String.valueOf(isCentralServer));
			properties.setProperty("isBackupServer", String
					.valueOf(isBackUpServer));
			
			properties.setProperty("isBackupServerExporter", String
					.valueOf(isBackupServerExporter));
			
			properties.setProperty("allowReturnInAnyOrg", String
					.valueOf(allowReturnInAnyOrg));
			
			properties.setProperty("currentNext", String.valueOf(currentNext));
			properties.setProperty("currentNextMin", String.valueOf(currentNextMin));
			properties.setProperty("currentNextMax", String.valueOf(currentNextMax));
			
			// only the central server runs the accounting processor
			if (isCentralServer) {
				properties.setProperty("stopAccountProcessor", "false");
			} else {
				properties.setProperty("stopAccountProcessor", "true");
			}
			
			properties.setProperty("subscriptionName", subscriptionName);
			properties.setProperty("stopRequestProcessor", String
					.valueOf(true));
			properties.setProperty("stopWorkFlowProcessor", String
					.valueOf(true));
			properties.setProperty("stopAlertProcessor", String.valueOf(true));
			properties.setProperty("stopScheduler", String.valueOf(true));
			properties.setProperty("stopLDAPProcessor", String.valueOf(true));
			
			properties.setProperty("stopInOutProcessor", String.valueOf(false));
			properties.setProperty("stopImpProcessor", String.valueOf(false));
			
			// messageSize was captured before truncation, so the stored limit survives the rewrite
			// unchanged apart from trimming.
			properties.setProperty("messageSizeLimit", messageSize.trim());
			properties.setProperty("sendAsSingleMessage", "true");
			
			properties.setProperty("isMultiClient", String.valueOf(isMultiClient));
			properties.setProperty("OrgName", OrgName);
			
			// store writes the header comment and a timestamp line, then every key, including
			// those loaded but not set above.
			properties.store(fos, "Generated From set up");
			
			System.out.println("----------------Completed ExportProperty");
			
			fos.flush();
			fos.close();
			fis.close();

		} catch (IOException e1) {
			System.out.println("Could not open properties file for ReplicationExportSetup "
					+ propertiesfile);
			try {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
		} catch (IOException e) {
			e.printStackTrace();
		}
			System.exit(1);
	}  
	}
	
	
	/**
	 * Rewrites ReplicationImportSetup.properties in the same load-then-overwrite way for the
	 * import side. It keeps logLevel, isStandaloneImporter, messageSizeLimit and
	 * wireFormatInactivityDuration from the existing file, using "fine", "false", "400000" and
	 * "3600000" when a value is blank. Unlike the export writer it sets no processor flags,
	 * currentNext values or OrgName, and an IOException only prints a message, so main still
	 * starts both setup programs.
	 */
	private static void setValuesToImportPropertyFile() {

		Properties properties = new Properties();

		String propertiesfile = "ReplicationImportSetup.properties";
		FileOutputStream fos = null;
		FileInputStream fis = null;

		try {
			
			fis = new FileInputStream(propertiesfile);
			properties.load(fis);
			
			String tempLog = properties.getProperty("logLevel").trim();
			if (tempLog == null || tempLog.trim().length() == 0) {
				tempLog = "fine";
			}
			
			String tempIsStandalone  = properties.getProperty("isStandaloneImporter").trim();
			if (tempIsStandalone == null || tempIsStandalone.trim().length() == 0) {
				tempIsStandalone = "false";
			}
			
			String messageSize = properties.getProperty("messageSizeLimit").trim();
			if(messageSize==null || messageSize.trim().length() ==0) {
				messageSize = "400000";
			}
			
			String tempDuration  = properties.getProperty("wireFormatInactivityDuration").trim();;
			if (tempDuration == null || tempDuration.trim().length() == 0) {
				tempDuration = "3600000";
			}
			
			// Truncates the file; the four kept values were read above, before this point.
			fos = new FileOutputStream(propertiesfile);

			properties.setProperty("dbHost", dbHost);
			properties.setProperty("dbName", dbName);
			properties.setProperty("dbUserName", dbUserName);
			properties.setProperty("dbPassword", dbPassword);
			properties.setProperty("dbPort", String.valueOf(dbPort));
			properties.setProperty("clientName", clientName);
			properties.setProperty("jmsHost", jmsHost);
			properties.setProperty("jmsPort", String.valueOf(jmsPort));
			properties.setProperty("jmsMsgDir", jmsMsgDir);
			properties.setProperty("jmsMsgBackup", jmsMsgBackup);
			
			if (backupSrvDir!= null) {
				properties.setProperty("backupSrvDir", backupSrvDir);
			}
			
			properties.setProperty("isCentralServer", String
					.valueOf(isCentralServer));
			properties.setProperty("isBackupServer", String
					.valueOf(isBackUpServer));
			properties.setProperty("subscriptionName", subscriptionName);
			properties.setProperty("messageSizeLimit", messageSize.trim());
			properties.setProperty("sendAsSingleMessage", "true");
			properties.setProperty("logLevel", tempLog);
			properties.setProperty("isStandaloneImporter", tempIsStandalone);
			
			properties.setProperty("wireFormatInactivityDuration", tempDuration);
			
			properties.setProperty("isMultiClient", String.valueOf(isMultiClient));
			
			properties.store(fos, "Generated From set up");
			System.out.println("----------------Complete ImportProperty");
			fos.flush();
			fos.close();
			fis.close();

		} catch (IOException e) {
			System.out.println("Could not open properties file for ReplicationExportSetup "
					+ propertiesfile);
			try {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Interactively asks for the setup values, using the current ones as defaults.
	 * @throws Exception
	 */
	private static void setValues() throws Exception {
		
		
		// Adempiere home defaults to the parent of the message directory
		if(jmsMsgDir != null && jmsMsgDir.lastIndexOf('/') >0) {
			// Example: "/opt/app/replXMLs" becomes "/opt/app", which becomes the suggested home; a
			// value with no '/' or only a leading one, such as "/replXMLs", is left as is.
			jmsMsgDir = jmsMsgDir.substring(0,jmsMsgDir.lastIndexOf('/'));
			AdempiereHome = jmsMsgDir;
		}
		
		AdempiereHome = readValues(AdempiereHome,"Adempiere Home");
		if(jmsMsgDir==null) {
			jmsMsgDir = AdempiereHome;
		}
		
		
		
		// ask for DB settings only if they could not be read from AdempiereEnv.properties
		if(AdempiereHome!=null && AdempiereHome.trim().length() >0){
			// When AdempiereEnv.properties supplies all five settings no DB prompts appear; a
			// blank home skips both the file and the prompts, keeping the values from
			// ReplicationExportSetup.properties.
			if(!setValueFromAdempiereHome()) {
				dbHost = readValues(dbHost,"DB Host Name");
				dbName = readValues(dbName,"DB Name");
				dbUserName = readValues(dbUserName,"DB User Name");
				dbPassword = readValues(dbPassword,"DB Password");
				dbPort = readIntValues(dbPort,"DB Port");
			}
		}
		
		
		// Runs before any later prompt, so a wrong host or password ends the run with an exception
		// before the client name is asked and before any file is written.
		testDBConnection();
		
		clientName = readValues(clientName,"Client Name");
		testClientName();
		
		jmsHost = readValues(jmsHost,"JMS Host");
		jmsPort = readIntValues(jmsPort,"JMS Port");
		// The next three flags are asked only for a non-central server; on a central server they
		// keep the values read from the file.
		isCentralServer = readBooleanValues(isCentralServer," Specify 'Y' for Central or 'N' for Mini Server");
		
		if(!isCentralServer) {
			isBackUpServer = readBooleanValues(isBackUpServer," Specify 'Y' If it is a Back Up Server else 'N'");
			allowReturnInAnyOrg = readBooleanValues(allowReturnInAnyOrg,"Specify 'Y' for allow CRO From Any Organisation else 'N'");
			isBackupServerExporter = readBooleanValues(isBackupServerExporter,"Specify 'Y' for if it is Backup Server Exporter else 'N'");
		
		}
		
		
		currentNext = readIntValues(currentNext,"Current Next Value, 0 for Central server");
		currentNextMin = readIntValues(currentNextMin,"Current Next Min Value, 0 for central server");
		currentNextMax = readIntValues(currentNextMax,"Current Next Max Value");
		

		
		
		// Backup paths that sat directly under the earlier message parent follow the new home:
		// with jmsMsgDir trimmed to "/opt/app", jmsMsgBackup "/opt/app/jmsBackups" and a new home
		// "/srv/app", the result is "/srv/app/jmsBackups". The comparison ignores case, and paths
		// elsewhere are kept.
		if(jmsMsgBackup != null && jmsMsgBackup.lastIndexOf('/') >0) {
			if (jmsMsgDir.equalsIgnoreCase(jmsMsgBackup.substring(0,jmsMsgBackup.lastIndexOf('/')))) {
				jmsMsgBackup = AdempiereHome+"/jmsBackups";
			}
		}
		
		if(backupSrvDir != null && backupSrvDir.lastIndexOf('/') >0){
			if(jmsMsgDir.equalsIgnoreCase(backupSrvDir.substring(0,backupSrvDir.lastIndexOf('/')))) {
				backupSrvDir = AdempiereHome+"/backupSrvDir";
			}
		}
		
		// Assigned only now because the two checks above compare against the value trimmed at the
		// top of this method.
		jmsMsgDir = AdempiereHome+"/replXMLs";
		

		subscriptionName = readValues(subscriptionName,"Subscription Name, Not mandatory");
		
		OrgName = readValues(OrgName , "Organisation Name");
		
		isMultiClient =  readBooleanValues(isMultiClient," Specify 'Y' If it is MultiClient Server else 'N'");
		
		
	}

	

	/**
	 * Reads a line from the console; an empty line keeps the default.
	 */
	private static String readValues(String defaultValue, String msg) {
		Scanner sc = IcalUtil.stdin;
		// The delimiter affects only token methods; nextLine below still ends at any line
		// terminator.
		sc.useDelimiter(System.getProperty("line.separator"));
		System.err.println("Please Enter " + msg +" - Default Value is: "
				+ defaultValue);

		String temp = null;
		// At end of input, for example when stdin is redirected from a short file, the default is
		// used for this and every later prompt.
		if (sc.hasNextLine()) {
			temp = sc.nextLine();
		}

		if (temp == null || temp.trim().length() == 0) {
			temp = defaultValue;
		}

		// Typed input and the default are both trimmed, so "  db1 " gives "db1".
		return temp.trim();
	}

	/**
	 * Reads one console line like readValues but parses an int; a blank line or end of input gives
	 * the default, while text such as "54x" prints a hint and rethrows, which propagates out of
	 * setValues and ends main.
	 */
	private static int readIntValues(int defaultValue, String msg) {
		Scanner sc = IcalUtil.stdin;
		sc.useDelimiter(System.getProperty("line.separator"));
		System.err.println("Please Enter " + msg+" - Default Value is: "
				+ defaultValue);
		String temp = null;
		if (sc.hasNextLine()) {
			temp = sc.nextLine();
		}
		int retValue = defaultValue;
		if (temp != null && temp.trim().length() != 0) {
			try {
				retValue = Integer.parseInt(temp.trim());

			} catch (NumberFormatException e) {
				System.err.println(" Please enter numeric Value");
				throw e;
			}

		}
		return retValue;
	}

	/**
	 * Reads a Y/N answer; anything other than "Y" means false.
	 */
	private static boolean readBooleanValues(boolean defaultValue, String msg) {
		Scanner sc = IcalUtil.stdin;
		sc.useDelimiter(System.getProperty("line.separator"));
		// The default is shown as Y or N so it matches the answers accepted below.
		String defaultString = defaultValue ? "Y" : "N";
		System.err.println("Please " + msg+" - Default Value is: "
				+ defaultString);
		String temp = null;
		if (sc.hasNextLine()) {
			temp = sc.nextLine();
		}

		boolean retValue = defaultValue;
		if (temp != null && temp.trim().length() != 0) {
			// Only a non-blank answer changes the result: "y" or "Y" gives true, "n" or "yes"
			// gives false, and a blank line keeps the default.
			if (temp.equalsIgnoreCase("Y")) {
				retValue = true;
			} else {
				retValue = false;
			}
		}
		return retValue;
	}

	/**
	 * @throws Exception
	 */
	private static void testDBConnection() throws Exception {
		Connection conn = getConnection();

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn
					.prepareStatement("SELECT Version FROM AD_System");
			rs = pstmt.executeQuery();
			if (rs.next()) {
				System.err.println("DB Connection Successfull");
			} else {
				throw new Exception("DB does not exist");
			}

		} catch (SQLException e) {
			throw new Exception(e.getMessage());
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		} finally {
			DB.closeTarget();
			DB.close(rs, pstmt);

		}
	}

	/**
	 * @throws Exception
	 */
	private static void testClientName() throws Exception {
		Connection conn = getConnection();
		try {
			IcalUtil.getClientID(conn, clientName);
		} catch (SQLException e) {
			throw new Exception(e.getMessage());
		}catch (Exception e) {
			throw new Exception(e.getMessage());
		}finally{
			DB.closeTarget();
		}
		
	}

	/**
	 * @throws Exception
	 */
	private static Connection getConnection() throws Exception {

		return DB.getDBConnection(dbHost, dbName, dbUserName, dbPassword,dbPort);
	}


	/**
	 * Reads the DB settings from AdempiereEnv.properties in the Adempiere home.
	 * @return true if they could be read
	 */
	private static boolean setValueFromAdempiereHome() {
		
		String propertiesfile = "AdempiereEnv.properties";

		Properties properties = new Properties();

		FileInputStream fis = null;
		boolean retValue = false;
		try {
			fis = new FileInputStream(AdempiereHome+"/"+propertiesfile);
			properties.load(fis);
			fis.close();

			dbHost = properties.getProperty("ADEMPIERE_DB_SERVER").trim();
			dbName = properties.getProperty("ADEMPIERE_DB_NAME").trim();
			dbUserName = properties.getProperty("ADEMPIERE_DB_USER").trim();
			dbPassword = properties.getProperty("ADEMPIERE_DB_PASSWORD").trim();
			dbPort = new Integer(properties.getProperty("ADEMPIERE_DB_PORT").trim());
			// Reached only when all five keys exist and the port parses; otherwise the exception
			// is caught below and false is returned. Fields set before the failure keep their new
			// values: a file holding only ADEMPIERE_DB_SERVER changes dbHost, then the prompts
			// show that host as the default.
			retValue  =true;
			
		} catch (Exception e) {
			System.out.println("Could not open properties file for : "
					+ propertiesfile);
			try {
				fis.close();
			} catch (Exception e1) {
			}
		}
		
		return retValue;
	}
}
