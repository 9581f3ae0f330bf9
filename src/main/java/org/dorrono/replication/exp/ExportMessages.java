package org.dorrono.replication.exp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.jms.Session;
import javax.jms.TextMessage;

import org.dorrono.replication.common.DB;
import org.dorrono.replication.common.IcalUtil;
import org.dorrono.replication.common.SendHeartbeat;
import org.dorrono.replication.imp.RecoverTrx;

/**
 * The exporter: sends the message files of jmsMsgDir (backupSrvDir for a backup server exporter)
 * to the broker, oldest first, one TextMessage a file, and moves what was sent into jmsMsgBackup.
 * It runs SendHeartbeat and, unless it is a backup server exporter, ReadTrxStatus beside it.
 * Its settings come from ReplicationExportSetup.properties in the working directory.
 */
public class ExportMessages {

	private static final long POLL_PAUSE = 5000;

	private static String dbHost;
	private static String dbName;
	private static String dbUserName;
	private static String dbPassword;
	private static int dbPort;
	private static String clientName;
	private static String jmsHost;
	private static int jmsPort;
	private static String jmsMsgDir;
	private static String jmsMsgBackup;
	private static String backupSrvDir;
	private static String subscriptionName;
	private static boolean isCentralServer;
	private static boolean isBackupServerExporter;
	private static boolean isVirtualTopic;
	private static int exportCounter = 1;

	static {
		String propertiesfile = "ReplicationExportSetup.properties";
		Properties properties = new Properties();
		try {
			properties.load(new FileInputStream(propertiesfile));
		} catch (IOException e) {
			System.out.println("Could not open properties file for ExportMessages " + propertiesfile);
		}
		dbHost = properties.getProperty("dbHost", "localhost").trim();
		dbName = properties.getProperty("dbName", "adempiere").trim();
		dbUserName = properties.getProperty("dbUserName", "adempiere").trim();
		dbPassword = properties.getProperty("dbPassword", "adempiere").trim();
		dbPort = Integer.parseInt(properties.getProperty("dbPort", "5432").trim());
		clientName = properties.getProperty("clientName", "").trim();
		jmsHost = properties.getProperty("jmsHost", "localhost").trim();
		jmsPort = Integer.parseInt(properties.getProperty("jmsPort", "61616").trim());
		jmsMsgDir = properties.getProperty("jmsMsgDir", "").trim();
		jmsMsgBackup = properties.getProperty("jmsMsgBackup", "").trim();
		backupSrvDir = properties.getProperty("backupSrvDir", "").trim();
		subscriptionName = properties.getProperty("subscriptionName", "").trim();
		isCentralServer = Boolean.parseBoolean(properties.getProperty("isCentralServer", "false").trim());
		isBackupServerExporter = Boolean.parseBoolean(properties.getProperty("isBackupServerExporter", "false").trim());
		isVirtualTopic = Boolean.parseBoolean(properties.getProperty("isVirtualTopic", "false").trim());
	}

	public static void main(String[] args) throws Exception {
		setDBSettings();
		IcalUtil.jmsProtocol = "tcp";
		IcalUtil.jmsHost = jmsHost;
		IcalUtil.jmsPort = jmsPort;
		// a backup server exporter runs beside the central exporter, so its client ID differs
		IcalUtil.op = isBackupServerExporter ? "backupServerExport" : "export";

		Connection conn = null;
		try {
			conn = getDBConnection(args, dbName);
		} catch (SQLException e) {
			System.out.println("No DB Connection Available: " + e.getMessage());
			System.exit(0);
		}
		ExportProcessor exportProcessor = getExportProcessor(conn);
		if (exportProcessor.getTopicName() == null) {
			System.out.println("Missing EXP_ProcessorParameter 'topicName': run ReplicationExportSetup first");
			System.exit(3);
		}
		DB.setDBTarget(conn);

		SendHeartbeat.isExporterImporter = "exporter_Heartbeat";
		new SendHeartbeat().start();
		// the central exporter reports its own database's failures
		if (!isBackupServerExporter)
			new ReadTrxStatus().start();

		File msgDir = new File(isBackupServerExporter ? backupSrvDir : jmsMsgDir);
		new File(jmsMsgBackup).mkdirs();
		System.out.println("Exporting " + msgDir.getAbsolutePath() + " to " + exportProcessor.getTopicName());
		Session session = null;
		while (true) {
			File[] files = msgDir.listFiles();
			if (files != null && files.length > 0) {
				if (session == null) {
					session = IcalUtil.getJMSConnection();
					if (session != null && IcalUtil.createProducer(session, exportProcessor) == null) {
						IcalUtil.closeJMSconnection();
						session = null;
					}
				}
				if (session != null) {
					try {
						sendFiles(session, files);
						continue;
					} catch (Exception e) {
						System.out.println("Could not send messages: " + e);
						IcalUtil.closeJMSconnection();
						session = null;
					}
				}
			}
			Thread.sleep(POLL_PAUSE);
		}
	}

	/**
	 * The topic and time to live come from the client's EXP_ProcessorParameter rows; a backup
	 * server exporter sends to the topic its backup server imports from.
	 */
	private static ExportProcessor getExportProcessor(Connection conn) throws Exception {
		ExportProcessor exportProcessor = new ExportProcessor();
		int clientId = IcalUtil.getClientID(conn, clientName);
		exportProcessor.setClientID(clientId);
		if (isBackupServerExporter) {
			exportProcessor.setTopicName(isVirtualTopic ? "VirtualTopic.UBS" : "Upload2BackupServer");
			return exportProcessor;
		}
		// getParameterValue commits after reading
		conn.setAutoCommit(false);
		exportProcessor.setTopicName(IcalUtil.getParameterValue(conn, "EXP_ProcessorParameter", clientId, "topicName"));
		String timeToLive = IcalUtil.getParameterValue(conn, "EXP_ProcessorParameter", clientId, "timeToLive");
		conn.setAutoCommit(true);
		if (timeToLive != null)
			exportProcessor.setTimeToLive(Integer.parseInt(timeToLive.trim()));
		return exportProcessor;
	}

	/**
	 * Sends each file, or each part of a <trx>_splitted folder, as one message, commits, and moves
	 * it (a folder's parts) into jmsMsgBackup.
	 */
	private static void sendFiles(Session session, File[] files) throws Exception {
		RecoverTrx.sortFilesonName(files);
		for (File file : files) {
			File[] parts = file.isDirectory() ? file.listFiles() : new File[] { file };
			RecoverTrx.sortFilesonName(parts);
			String trxName = null;
			try {
				for (File part : parts) {
					String text = new String(Files.readAllBytes(part.toPath()), "UTF-8");
					trxName = getTransactionName(text);
					TextMessage message = session.createTextMessage(text);
					message.setStringProperty("TransactionName", trxName);
					IcalUtil.producer.send(message);
				}
				session.commit();
			} catch (Exception e) {
				session.rollback();
				throw e;
			}
			File backup = new File(jmsMsgBackup, file.getName());
			if (file.isDirectory()) {
				// a <trx>_splitted folder may stand in jmsMsgBackup already (the importer writes both)
				backup.mkdirs();
				for (File part : parts)
					Files.move(part.toPath(), new File(backup, part.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				file.delete();
			} else {
				Files.move(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			System.out.println("Sent " + file.getName() + " (" + trxName + ")");
		}
	}

	private static String getTransactionName(String text) throws Exception {
		for (String msg : text.split("<\\?xml version=\"1.0\" encoding=\"UTF-8\"\\?>")) {
			if (msg.trim().length() != 0)
				return RecoverTrx.createDocumentFromString(msg.trim()).getDocumentElement().getAttribute("TransactionName");
		}
		throw new Exception("No document in the message file");
	}

	/**
	 * Points IcalUtil's DB settings, which DB opens its target from, at the exporter's database.
	 */
	public static void setDBSettings() {
		IcalUtil.setDbHost(dbHost);
		IcalUtil.setDbName(dbName);
		IcalUtil.setDbUserName(dbUserName);
		IcalUtil.setDbPassword(dbPassword);
		IcalUtil.setDbPort(dbPort);
	}

	public static Connection getDBConnection(String[] args, String dbName) throws SQLException {
		return DriverManager.getConnection("jdbc:postgresql://" + dbHost + ":" + dbPort + "/" + dbName, dbUserName, dbPassword);
	}

	/**
	 * This server's id as the importers build theirs: subscriptionName (the host name when it is
	 * blank) with '-' made '_', then '_' and dbName.
	 */
	public static String getUniqID() {
		String hostName = subscriptionName;
		try {
			if (hostName.length() == 0)
				hostName = InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return hostName.replace("-", "_") + "_" + dbName;
	}

	public static boolean isBackupServer() {
		return isBackupServerExporter;
	}

	public static boolean isCentralServer() {
		return isCentralServer;
	}

	public static String getJmsMsgDir() {
		return jmsMsgDir;
	}

	public static String getJmsMsgBackup() {
		return jmsMsgBackup;
	}

	/**
	 * Moves exportCounter past the numbers of the <n>trxFailure.xml files that ReadTrxStatus wrote
	 * into jmsMsgDir and jmsMsgBackup before, so that a restart overwrites none of them.
	 */
	public static void skipUsedExportCounters() {
		for (String dir : new String[] { jmsMsgDir, jmsMsgBackup }) {
			File[] files = new File(dir).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				String name = files[i].getName();
				if (name.matches("\\d+trxFailure\\.xml"))
					exportCounter = Math.max(exportCounter, Integer.parseInt(name.substring(0, name.indexOf('t'))) + 1);
			}
		}
	}

	public static int getExportCounter() {
		return exportCounter;
	}

	public static void setExportCounter(int exportCounter) {
		ExportMessages.exportCounter = exportCounter;
	}
}
