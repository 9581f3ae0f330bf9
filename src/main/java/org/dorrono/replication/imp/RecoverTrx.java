/*
 * Rebuilds a replication transaction from its backed-up message file by re-reading each affected
 * row from the database and writing new XML messages to an output directory. recoverTrx, or
 * startRecovery, which reads its arguments from a request document, finds the backup by name and
 * splits it into single messages at each XML declaration. processMessage then re-selects each row
 * by primary key and serializes it through createXMLForResultSet. All generated XML collects in
 * the static trxMsg buffer; createTrxEndDoc closes it with a TransactionEnd message and
 * writeRecoveredTrxToFile writes it out. The static trxName, uniqId, intendedReciever,
 * dataVersionNumber and dbConn are shared by every call, so only one recovery should run at a
 * time.
 */
package org.dorrono.replication.imp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.dorrono.replication.common.DB;
import org.dorrono.replication.common.DBSynchronizer;
import org.dorrono.replication.common.IcalUtil;
import org.jboss.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class RecoverTrx {

	/**
	 * Transaction name stamped on every generated message and used in output file names;
	 * recoverTrx sets it and startRecovery clears it to null afterwards.
	 */
	private static String trxName="";
	/**
	 * Taken from the uniqueIdentifier attribute of the last data message processed and copied onto
	 * each message built after it.
	 */
	private static String uniqId="";
	/**
	 * Written as a reciever attribute only when non-blank; startRecovery passes null when the
	 * failure was in the central server.
	 */
	private static String intendedReciever = "";
	/**
	 * Regex for the XML declaration that opens each message in a backup file; splitting on it
	 * leaves one declaration-free message per piece, plus an empty first piece that callers skip.
	 */
	private static String delimitter = "<\\?xml version=\"1.0\" encoding=\"UTF-8\"\\?>";
	/**
	 * Per-table cache of primary key columns, keyed by the table name exactly as it appears in the
	 * message; the inner maps are reused, and each message overwrites their values with its own
	 * key values.
	 */
	private static Map<String,Map<String,String>> pkMap = new HashMap<String, Map<String,String>>();
	private static Connection dbConn = null;
	private static XPath xPath =  XPathFactory.newInstance().newXPath();
	/**
	 * dataVersionNo counter, advanced once per emitted row and not reset between recoveries, so
	 * numbers keep rising for the life of the class.
	 */
	private static int dataVersionNumber = 1;
	/**
	 * Holds the serialized messages of the output being built until it is written to a file and
	 * replaced with an empty buffer.
	 */
	private static StringBuffer trxMsg = new StringBuffer("");
	private static String jmsMsgBackup=null;	
	private static int messageSizeLimit=2500000;
	/**
	 * Tables whose recovered inserts are sent as changes; matched ignoring case.
	 */
	private static String[] recoverUpdateInsteadInsert = {"M_Storage","C_Cash","C_OrderTax","C_BPartner"};
	
	/**
	 * Returns the first entry in jmsBackupDir whose name contains trxName, which may be a single
	 * file or a directory of split parts; subdirectories whose names contain blobDir are searched
	 * recursively. A missing or empty directory throws internally, and the method returns null,
	 * the same as not found.
	 */
	private static File findTrxFile(String trxName, String jmsBackupDir) {

		File trxFile = null;
		try {
			File backupDir = new File(jmsBackupDir);
			if(backupDir != null && backupDir.exists()) {
				File[] files  = backupDir.listFiles();
				if(files != null && files.length != 0) {
					String temp = null;
					for (File tempFile : files) {
						if(tempFile.isDirectory()) {
							temp = tempFile.getName();
							if(temp.indexOf("blobDir") != -1) {
								// A miss inside the blob directory leaves trxFile null, so the
								// loop goes on with the next entry.
								trxFile = findTrxFile(trxName,tempFile.getAbsolutePath());
							}else if(tempFile.getName().indexOf(trxName) != -1) {
								trxFile = tempFile;
							}
						}else if(tempFile.getName().indexOf(trxName) != -1){
							trxFile = tempFile;
						}
						if(trxFile != null) {
							return trxFile;
						}
					}
				}else {
					throw new Exception("Backup directory doesn't contains any files ");
				}
			}else {
				throw new Exception("Backup directory can't be found at " + jmsBackupDir);
			}		
		}catch (Exception e) {
			trxFile = null;
		}		
		return trxFile;
	}
	
	/**
	 * Writes trxMsg to a file named from dataVersionNumber padded to five digits. With partNum 0
	 * the file goes straight into jmsDir; otherwise it goes into a trxName_splitted subfolder with
	 * a _partN or _end suffix. Example: counter 12, trxName T1, partNum 3, not the end, gives
	 * T1_splitted/00012_T1_part3_recovered.xml. Errors are printed, not thrown, and the caller
	 * resets trxMsg.
	 */
	public static void writeRecoveredTrxToFile(String jmsDir, int partNum,boolean isEnd, boolean isBlob) {
		
		NumberFormat formatter = new DecimalFormat("00000");
		PrintWriter pw = null;
		FileWriter fw = null;
		File file = null;
		try {

			File msgDir = new File(jmsDir);
			if(!msgDir.exists()) {
				msgDir.mkdir();
			}
			// Rejecting separators keeps the output inside jmsDir, since trxName can come from
			// request documents and backup messages.
			if(!isSinglePathName(trxName)) {
				throw new IOException("Transaction name is not a plain file name: " + trxName);
			}
			String location = jmsDir;
			String partStr = "";
			if(partNum != 0) {
				if(isEnd) {
					partStr="_end";
				}else {
					partStr="_part"+partNum;
				}
				location = location + File.separator + trxName+"_splitted";
				File splitDir =new File(location);
				if(splitDir != null && !splitDir.exists()) {
					splitDir.mkdir();
				}
			}	
			String blobStr = "";
			if(isBlob) {
				blobStr = "_Blob";
			}
			file = new File(location +  File.separator + formatter.format(dataVersionNumber) + "_" + trxName + partStr+blobStr+"_recovered.xml");
			fw = new FileWriter(file);
			pw = new PrintWriter(fw);
			pw.write(trxMsg.toString());			
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				fw.flush();
				pw.close();
				pw = null;
				fw.close();
				fw = null;
			}catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * True when name holds no slash, no backslash and no platform separator; null also counts as
	 * plain.
	 */
	private static boolean isSinglePathName(String name) {
		return name == null || (name.indexOf('/') == -1 && name.indexOf('\\') == -1
				&& name.indexOf(File.separatorChar) == -1);
	}
	
	/**
	 * Builds the closing TransactionEnd message from the current trxName, uniqId and receiver;
	 * returns null if the document cannot be created.
	 */
	public static Document createTrxEndDoc() {
		Document trxEndDoc = null;
		try {
			trxEndDoc = createNewDocument();
			trxEndDoc.setXmlStandalone(true);	
			Element rootElement = trxEndDoc.createElement("TransactionEnd");	
			rootElement.setAttribute("TransactionName", trxName);	
			rootElement.setAttribute("ReplicationEvent",String.valueOf(StandAloneImport.TYPE_AFTER_TXN));
			try {
				rootElement.setAttribute("uniqueIdentifier", uniqId);
				if(intendedReciever != null && intendedReciever.trim().length() > 0) {
					rootElement.setAttribute("reciever", intendedReciever);
				}	
			}catch (Exception e) {
				System.out.println("Inside RecoverTrx: Unable to get hostname/DBname ");
				e.printStackTrace();
			}			
			trxEndDoc.appendChild(rootElement);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return trxEndDoc;
	}
	
	/**
	 * Parses one message and appends its recovered form to trxMsg. Flag messages, SQL-run messages
	 * and AD_Process messages with event 100 are copied unchanged, and transaction end messages
	 * are dropped because the caller appends its own. Any other root is taken as a table name: the
	 * child element names form the select list and the key children form the WHERE clause, so the
	 * row is re-read in its current state.
	 */
	private static void processMessage(String msg) throws Exception  {
		
		Document doc = null;
		// Client id used when the message has no ClientID attribute.
		int clientId = 1000000;
		StringBuffer selectQuery = new StringBuffer("SELECT ");
		try {
			doc = createDocumentFromString(msg);
			doc.setXmlStandalone(true);	
			Element rootElement = doc.getDocumentElement();
			String temp = rootElement.getAttribute("ClientID");
			if(temp != null && temp.trim().length() > 0) {
				clientId = Integer.parseInt(temp);
			}
			if(rootElement.getNodeName().equalsIgnoreCase("TrxBlobFlag")) {
				trxMsg.append(getMsgFromDocumennt(doc));
				return;
			}else if(rootElement.getNodeName().equalsIgnoreCase("TrxSplitFlag")) {
				trxMsg.append(getMsgFromDocumennt(doc));
				return;
			}else if(rootElement.getNodeName().equalsIgnoreCase("AD_SQLRUN")) {
				trxMsg.append(getMsgFromDocumennt(doc));
				return;
			}
			String replEvent = rootElement.getAttribute("ReplicationEvent");
			String replType = rootElement.getAttribute("ReplicationType");
			if(rootElement.getNodeName().equalsIgnoreCase("AD_Process") && replEvent.equalsIgnoreCase("100")){
				trxMsg.append(getMsgFromDocumennt(doc));
				return;
			}
			if(rootElement.getNodeName().equalsIgnoreCase("transactionend")) {
				return;
			}
			String tableName = rootElement.getNodeName();
			uniqId = rootElement.getAttribute("uniqueIdentifier");			
			Map<String,String> pkList = getPKListForTable(tableName);
			NodeList nodes_i = (NodeList) xPath.evaluate("/"+tableName+"/*", rootElement, XPathConstants.NODESET);
			if(nodes_i == null)
			{
				System.out.println("xpath returns null");	
				return;
			}
			Node curNode = null;
			
			// Example: children C_Order_ID=5 and DocumentNo, with C_Order_ID the numeric key, give
			// SELECT C_Order_ID,DocumentNo FROM C_Order followed by WHERE C_Order_ID = 5.
			for(int i=0; i<nodes_i.getLength(); i++)
			{
				if(i > 0)
					selectQuery.append(",");
				curNode = nodes_i.item(i);	
				selectQuery.append(curNode.getNodeName());
				// Only key columns yield a value, and it is stored in the cached key map,
				// replacing the value from any earlier message for this table.
				String value = getValueIfPK(pkList,tableName,curNode);
				if(value!=null)
					pkList.put(curNode.getNodeName(), value);
			}
			selectQuery.append(" FROM "+tableName);
			
			// With no key columns there is no WHERE clause, so every row of the table becomes a
			// message.
			if(pkList!=null && pkList.size()!=0){
				selectQuery.append("\n");
				selectQuery.append(" WHERE ");
				Set<Map.Entry<String,String>> entries = pkList.entrySet() ;
				Iterator<Map.Entry<String,String>> itr = entries.iterator();
				boolean flag=false;
				while (itr.hasNext()) {
					if(flag)
						selectQuery.append(" AND ");
					Map.Entry<String, String> entry = itr.next();
					selectQuery.append(entry.getKey()+" = "+entry.getValue());
					flag = true;
				}			
			}
			
			ResultSet rs1 = null;
			rs1 = executeQuery(selectQuery.toString());
			// executeQuery returns null after a database error, which is reported here as a failed
			// recovery.
			if(rs1 == null)
				throw new SQLException("Could not read the record of " + tableName + " to recover");
			// inserts into these tables are recovered as updates
			if(replEvent.equalsIgnoreCase(String.valueOf(StandAloneImport.TYPE_AFTER_NEW)) && isAvailableInRecoverUpdateInsteadInsert(tableName))
			{
				replEvent = String.valueOf(StandAloneImport.TYPE_AFTER_CHANGE);
			}
			// Recovery type 1 adds no tryInsert attribute.
			createXMLForResultSet(rs1,tableName,replEvent,replType,1,clientId);
			
		}catch (Exception e) {
			throw e;
		}
	}
	
	private static boolean isAvailableInRecoverUpdateInsteadInsert(String tableName){
		
		for(int i=0;i < recoverUpdateInsteadInsert.length;i++){
			if(recoverUpdateInsteadInsert[i].equalsIgnoreCase(tableName))
				return true;
		}
		return false;
	}
	
	/**
	 * Overload that keeps every column.
	 */
	public static void createXMLForResultSet(ResultSet rs,String tableName,String replEvent,String replType,int recoveryType,int clientId){
		
		createXMLForResultSet(rs, tableName, replEvent, replType, recoveryType, clientId, null);
	}
	
	/**
	 * Turns each row of rs into one message rooted at tableName, with one child per column, and
	 * appends each to trxMsg. excludeColumns must hold lower-case names, because column names are
	 * lower-cased before the lookup. Recovery types 2 and 3 mark messages with tryInsert. The
	 * statement behind rs is closed once the rows are done; errors are printed and not thrown.
	 */
	public static void createXMLForResultSet(ResultSet rs,String tableName,String replEvent,String replType,int recoveryType,int clientId,HashSet<String> excludeColumns){
		
		try (Statement st = rs.getStatement()) {
			while(rs.next()) {
				Document doc = createNewDocument();				
				doc.setXmlStandalone(true);					
				Element mainNode = doc.createElement(tableName);				
				mainNode.setAttribute("ClientID", String.valueOf(clientId));	
				mainNode.setAttribute("ReplicationEvent", replEvent);	
				mainNode.setAttribute("ReplicationMode", "0");	
				mainNode.setAttribute("ReplicationType", replType);
				mainNode.setAttribute("uniqueIdentifier", uniqId);
				// The counter is read and then advanced, so rows get consecutive dataVersionNo
				// values.
				mainNode.setAttribute("dataVersionNo",String.valueOf(dataVersionNumber++));				
				mainNode.setAttribute("TransactionName", trxName);										
				if(intendedReciever != null && intendedReciever.trim().length() > 0) {
					mainNode.setAttribute("reciever", intendedReciever);
				}
				if(recoveryType == 2 || recoveryType == 3) {
					mainNode.setAttribute("tryInsert", "true");						
				}
				doc.appendChild(mainNode);
				ResultSetMetaData rsMetaData = rs.getMetaData();
				int numberOfColumns = rsMetaData.getColumnCount();
				for (int i = 1; i <= numberOfColumns; i++) {
					String columnName = rsMetaData.getColumnName(i);
					if (excludeColumns == null || !excludeColumns.contains(columnName.toLowerCase())) {
						Element newElement = doc.createElement(columnName);
						Object valueObj = "";
						String value = "";
						// Binary and blob columns are Base64 encoded and flagged isEncoded so the
						// bytes survive as XML text; null values of any type become empty text.
						if (rsMetaData.getColumnType(i) == Types.BINARY 
								|| rsMetaData.getColumnType(i) == Types.BLOB) {
							valueObj = Base64.encodeBytes(rs.getBytes(i));
							newElement.setAttribute("isEncoded", "true");
						}
						else {
							valueObj = rs.getObject(i);
						}
						if (valueObj != null) {
							value = valueObj.toString();
						}
						Text newText = doc.createTextNode(value);
						newElement.appendChild(newText);
						mainNode.appendChild(newElement);
					}					
				}
				String textContent = getMsgFromDocumennt(doc);
				trxMsg.append(textContent);
				// Once the buffer reaches IcalUtil.messageSizeLimit bytes in the platform charset,
				// the part so far gets a TransactionEnd, is written out, and the buffer restarts,
				// so one large result can yield several files. For types 3 and 7, later rows go
				// under a newly generated transaction name.
				if(trxMsg.toString().getBytes().length >= IcalUtil.messageSizeLimit) { 
					Document trxEndDoc = createTrxEndDoc();
					if(trxEndDoc != null) {
						setTrxMsg(getTrxMsg().append(getMsgFromDocumennt(trxEndDoc)));
					}
					// A backup server writes into its backup directory, any other server into the
					// message directory.
					if(DBSynchronizer.isBackUpServer()) {
						writeRecoveredTrxToFile(DBSynchronizer.getBackupSrvDir(),0,false,false);
					}else {
						writeRecoveredTrxToFile(DBSynchronizer.getJmsMsgDir(),0,false,false);
					}	
					setTrxMsg (new StringBuffer(""));
					if(recoveryType == 3 || recoveryType == 7){
						setTrxName("TrxMisses_Recovered_" + System.currentTimeMillis());
					}
				}
			}			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Serializes the document to indented text; returns null and prints the error if the transform
	 * fails.
	 */
	public static String getMsgFromDocumennt(Document document) {

		String msg = null;
		TransformerFactory tranFactory = null;
		try {
			tranFactory = TransformerFactory.newInstance();
			Transformer aTransformer = tranFactory.newTransformer();
			aTransformer.setOutputProperty(OutputKeys.INDENT,"yes");
			Source src = new DOMSource(document);
			Writer writer = new StringWriter();
			Result dest = new StreamResult(writer);

			//transform
			aTransformer.transform(src, dest);
			msg = writer.toString();
		}catch (Exception ex) {
			System.out.println("Exception while getting string content from the XML Document");
			ex.printStackTrace();
		}
		return msg;
	}	
	
	/**
	 * Runs query on the shared connection and opens the connection on first use. On any error the
	 * connection is dropped so the next call opens a new one, and null is returned. The statement
	 * stays open behind the result set; createXMLForResultSet closes it.
	 */
	public static ResultSet executeQuery(String query) {
		
		PreparedStatement pstmt = null;		
		ResultSet rs= null;
		try {
			if(dbConn == null) {
				dbConn = DB.getConnectionRW();
			}
			pstmt = dbConn.prepareStatement(query);
			rs = pstmt.executeQuery();
			pstmt = null;
		}catch (Exception e) {
			e.printStackTrace();
			dbConn = null;
			pstmt = null;
		}finally {
			pstmt = null;
		}
		return rs;
	}
		
	/**
	 * Returns the message value of node when it is a key column of the table, otherwise null.
	 */
	private static String getValueIfPK(Map<String,String> pkList,String tableName,Node node) throws Exception{
		
		String value = null;
		if(pkList.containsKey(node.getNodeName()))
		{
			value = getVal(tableName, node);
		}
		return value;
	}
	
	/**
	 * Numeric columns, as reported by ImportMessages.getDataType on lower-cased names, return the
	 * raw text for the SQL literal; all others go through DB.TO_STRING.
	 */
	private static String getVal(String tableName,Node cNode) throws Exception
	{
		String buffer; 
		boolean unquoted = false;
		buffer = cNode.getNodeName();
		unquoted = ImportMessages.getDataType(tableName.toLowerCase(), buffer.toLowerCase()).equals("numeric");
		if 		(unquoted) 	
		{
			return cNode.getFirstChild().getNodeValue();
		}
		else 
		{
			return DB.TO_STRING(cNode.getFirstChild().getNodeValue());
		}
		
	}
	
	/**
	 * Looks up the key columns in the cache and loads them on a miss; returns null when loading
	 * fails.
	 */
	private static Map<String,String> getPKListForTable(String tableName){
		
		Map<String,String> pkList = pkMap.get(tableName);
		if(pkList == null)
		{
			pkList = addPKListForTable(tableName);
		}		
		return pkList;		
	}
	
	/**
	 * A failed lookup is neither cached nor thrown, and the shared connection is dropped so the
	 * next attempt reconnects.
	 */
	private static Map<String,String> addPKListForTable(String tableName) {
		
		Map<String,String> pkList = null;
		try {
			if(dbConn == null) {
				dbConn = DB.getConnectionRW();
			}
			pkList = getPrimaryKeys(tableName);
			pkMap.put(tableName, pkList);
		}catch (Exception e) {
			e.printStackTrace();
			dbConn = null;
		}
		return pkList;
	}
	
	/**
	 * Returns the key column names of the table, each mapped to null until a message fills it in;
	 * the table name is lower-cased for the metadata lookup.
	 */
	private static Map<String,String> getPrimaryKeys(String tableName) throws Exception
	{		
		ResultSet rs;		
		String err;
		Map<String,String> pkMap = new HashMap<String, String>();
		int i=0;
		try
		{
			//Gets primary keys for tableName in the databse
			DatabaseMetaData databaseMetaData = dbConn.getMetaData();
			rs = databaseMetaData.getPrimaryKeys( null,null,tableName.toLowerCase() );	
			while(rs.next())
			{
				pkMap.put(rs.getString("COLUMN_NAME"), null);
				i++;
			}
			rs.close();
			rs = null;
		}
		catch(SQLException e)
		{
			err = "GetPrimaryKeys: error fetching primarykey columns for "+tableName + "\n" + e.toString();
			e.printStackTrace();
			throw new Exception(err);
		}	
		return pkMap;
	}
	
	/**
	 * Creates an empty document marked standalone.
	 */
	public static Document createNewDocument() throws ParserConfigurationException {
		
		Document 	result = null;
		DocumentBuilderFactory 	documentBuilderFactory = null;
		DocumentBuilder 		documentBuilder = null;
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilder = documentBuilderFactory.newDocumentBuilder();		
		result = documentBuilder.newDocument();
		result.setXmlStandalone(true);
		return result;
	}
	
	/**
	 * Parses one message string into a DOM; malformed XML or a DOCTYPE makes it throw.
	 */
	public static Document createDocumentFromString(String str) throws Exception
	{
		DocumentBuilderFactory 	documentBuilderFactory = null;	
		DocumentBuilder 		documentBuilder = null;
		Document 				document = null;
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// no DOCTYPE, so no external entities are resolved
		documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		documentBuilder = documentBuilderFactory.newDocumentBuilder();
		document = documentBuilder.parse(new InputSource(new StringReader(str)));
		return document;		
	}
	
	/**
	 * Reads the whole file and ends every line with a newline; on a read error it returns the text
	 * read so far, which may be empty.
	 */
	private static String getTrxContent(File trxFile) {

		BufferedReader br=null;
		StringBuffer content = new StringBuffer("");
		try {
			br = new BufferedReader(new FileReader(trxFile));
			String line = "";
			while((line=br.readLine()) != null) {
				content.append(line+"\n");
			}			
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if(br != null)
					br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return content.toString();
	}
	
	
	
	
	/**
	 * Shared connection used for key lookups and row queries; null until first use or after an
	 * error.
	 */
	public static Connection getDbConn() {
		return dbConn;
	}


	public static void setDbConn(Connection dbConn) {
		RecoverTrx.dbConn = dbConn;
	}
	
	/**
	 * Starts a recovery from a request document: TransactionName names the backup, producedBy is
	 * passed as the id, and failedIn gives the receiver unless failedInCentralServer is true. The
	 * receiver and transaction name are cleared afterwards, but an exception from the recovery
	 * skips that clearing.
	 */
	public static void startRecovery(Document doc, String jmsMsgBackup, String jmsMsgDir  ) throws Exception {
		Element root = doc.getDocumentElement();		
		String trxName = root.getAttribute("TransactionName");
		String uniqId = root.getAttribute("producedBy");
		boolean failedInCentralServer = Boolean.parseBoolean(root.getAttribute("failedInCentralServer")); 
		String reciever = root.getAttribute("failedIn");
		if(failedInCentralServer) {
			reciever = null;
		}	
		recoverTrx(trxName, uniqId, reciever, jmsMsgBackup, jmsMsgDir);
		intendedReciever = null;
		RecoverTrx.trxName = null;
	}
	
	/**
	 * Finds the backup for trxName in jmsMsgBackup. A directory holds a split transaction and is
	 * recovered part by part. A file is split into messages, each is processed, and the result is
	 * closed with one TransactionEnd and written to jmsMsgDir. A missing or empty backup only
	 * prints a notice, while an exception from processMessage propagates and leaves trxMsg partly
	 * filled.
	 */
	public static void recoverTrx(String trxName,String uniqId,String reciever, String jmsMsgBackup,String jmsMsgDir) throws Exception {
		
		intendedReciever = reciever;
		RecoverTrx.trxName = trxName;
		// a recovery that failed before left its part here
		trxMsg = new StringBuffer("");
		String content = null;		
		File trxFile = findTrxFile(trxName,jmsMsgBackup);
		if(trxFile == null) {
			System.out.println("No file corresponding to transaction "+trxName+" in "+jmsMsgBackup); 
			return;
		}	
		if(trxFile.isDirectory()) {
			recoverSplittedTrx(trxName,trxFile,jmsMsgDir);
			return;
		}
		content = getTrxContent(trxFile);		
		if(content != null && !content.equals(""))
		{							
			String[] splittedMsgs = content.split(delimitter);
			for (String msg : splittedMsgs) {
				if(msg != null && !msg.equals("")) {				
					processMessage(msg);
				}
			}
			Document trxEndDoc = createTrxEndDoc();
			if(trxEndDoc != null) {
				trxMsg.append(getMsgFromDocumennt(trxEndDoc));
			}
			writeRecoveredTrxToFile(jmsMsgDir,0,false,false);
			trxMsg = new StringBuffer("");
		}else
		{
			System.out.println("The content from file is null");
		}
	}
	
	/**
	 * Searches the backup tree, newest entries first, for the file holding the insert of row id in
	 * tableName, and returns it or null. Top-level xml files are checked directly; zip archives
	 * are extracted next to themselves unless an entry of the same name exists; other plain files
	 * are skipped. Each directory is scanned one level deep, and any exception, such as a missing
	 * backup directory, ends the search with null.
	 */
	public static File findTrxFileForId(String jmsMsgBackup,String tableName, int id) {

		try {
			
			
			File resultFile = null;
			File jmsBackup = new File(jmsMsgBackup);
			File [] backUpDirs = jmsBackup.listFiles();
			sortFilesLatestFirst(backUpDirs);
			String dirName = null;
			System.out.println("checking for "+tableName+"_id "+id +" in "+jmsBackup.getAbsolutePath());
			for (File file : backUpDirs) {
				File datedDir = null;
				if(!file.isDirectory()) { // either an xml file or a zip archive
					if(file.getName().indexOf(".xml") != -1) { //because xml file may exists in this directory
						if(checkForIdInFile(file,tableName,id)) { 
							return file;
						}
						continue;
					}else {
						dirName = isZippedFile(file);
						if(dirName == null) { 
							System.out.println("Handles only .zip files as of now.So skipping " +file.getName());
							continue;
						}						 
						// The extracted folder is already in the listing and is scanned when the
						// loop reaches it.
						if(isAlreadyUnzipped(backUpDirs,dirName)) {
							continue;						
						}
						datedDir = unzip(file,file.getParent() + File.separator + dirName);
					}
				}else {
					datedDir = file;
				}
				File[] trxFiles = datedDir.listFiles();
				System.out.println("checking for "+tableName+"_id "+id +" in "+datedDir.getAbsolutePath());
				for (File trxFile : trxFiles) {
					String tempDirName = isZippedFile(trxFile);
					if(tempDirName != null) { // zip files are skipped
						continue;
					}
					if(checkForIdInFile(trxFile,tableName,id)) {
						resultFile = trxFile;
						return resultFile;
					}
				}
			}			
			return resultFile;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Sorts in place, newest lastModified first, breaking ties by name ignoring case.
	 */
	public static void sortFilesLatestFirst(File[] files) {

		Arrays.sort(files, new Comparator<File>() {
			
			@Override
			public int compare(File f1 , File f2) {
				int retVal = Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
				if(retVal == 0) {
					retVal = f1.getName().compareToIgnoreCase(f2.getName());
				}
				return retVal;
			}
		});
	}	
	
	/**
	 * True when the file holds an insert message for tableName whose tableName_id child equals id
	 * as text: id 1000123 matches 1000123 but not 01000123. On a match the static trxName becomes
	 * that message's TransactionName. Directories give false, and unparseable messages throw.
	 */
	public static boolean checkForIdInFile(File trxFile, String tableName, int id) throws Exception {

		boolean result = false;
		String content = null;
		if(trxFile.isDirectory()) {
			return result;
		}
		content = getTrxContent(trxFile);
		String[] strSplitter = content.split("<\\?xml version=\"1.0\" encoding=\"UTF-8\"\\?>");
		String value = null;
		for (String msg : strSplitter) {
			if(msg == null || msg.equals("")) {
				continue;
			}
			Document tempDoc = createDocumentFromString(msg);
			Element rootElement = tempDoc.getDocumentElement();
			String tempTableName = rootElement.getNodeName();
			if(tempTableName.equalsIgnoreCase(tableName)) {
				String event = rootElement.getAttribute("ReplicationEvent");
				if(event.equals(String.valueOf(StandAloneImport.TYPE_AFTER_NEW))) {
					NodeList nodes = (NodeList) getXPath().evaluate("/"+tempTableName+"/*", rootElement, XPathConstants.NODESET);
					for(int i=0;i < nodes.getLength();i++)
					{
						Element tempElement = (Element) nodes.item(i);
						if(tempElement.getNodeName().equalsIgnoreCase(tableName+"_id")) {
							value = tempElement.getFirstChild().getNodeValue();
							if(value.equals(String.valueOf(id)) ) {
								System.out.println(id+" ...ID FOUND!!!!!!!!!!!");
								System.out.println("File name is "+trxFile.getName());
								setTrxName(rootElement.getAttribute("TransactionName"));
								result = true;
								return result;
							}
							value = null;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the file name without its extension when the extension is zip in any case, otherwise
	 * null: backup_a.zip gives backup_a, while a.tar.gz and a name without a dot give null.
	 */
	private static String isZippedFile(File file){
		
		String dirName=null; // zip file Name
		String fileName = file.getName();
		int pos = fileName.lastIndexOf('.');
		if(pos != -1) {
			String extention = fileName.substring(pos+1);
			if(extention != null && extention.equalsIgnoreCase("zip")) {
				dirName = fileName.substring(0, pos);
			}else {
				dirName = null;
			}
		}
		return dirName;		
	}
	
	/**
	 * Matches dirName against the names in the listing, ignoring case.
	 */
	private static boolean isAlreadyUnzipped(File[] backUpDirs, String dirName) {
		
		for (File file : backUpDirs) {
			if(file.getName().equalsIgnoreCase(dirName)) {
				System.out.println("Already unzipped "+dirName);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Extracts every entry into destDir, keeping only the part after the last slash, so entries
	 * with the same base name overwrite each other. Directory entries reduce to an empty name and
	 * resolve to destDir itself. Errors are printed, and the destDir file is returned either way.
	 */
	private static File unzip(File zippedFile, String destDir) {
	
		System.out.println("Unzipping "+zippedFile.getName());
		int BUFFER = 2048; 
		try {
			ZipFile zip = new ZipFile(zippedFile);
			Enumeration en = zip.entries();
			while (en.hasMoreElements()) {
				ZipEntry file = (ZipEntry) en.nextElement();
				String fileName = file.getName();
				fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
				File dir = new File(destDir + File.separator);
				if(!dir.exists()) {
					dir.mkdir();
				}
				// Write the file to the disk
				File f = new File(destDir + File.separator + fileName);
				if (file.isDirectory()) {
					// if its a directory, create it
					f.mkdir();
					continue;
				}
				InputStream is = zip.getInputStream(file);
				FileOutputStream fos = new FileOutputStream(f);
				byte[] data = new byte[BUFFER];
				int count;

				// Write the data read to the file

				while ((count = is.read(data, 0, BUFFER)) != -1) {

					fos.write(data, 0, count);

				}
				// close the streams
				fos.close();
				is.close();

			}
			zip.close();
		}catch (Exception exp) {
			exp.printStackTrace();
		}
		return new File(destDir);
	}
	
	/**
	 * Recovers each part file in order as its own output, closed by a TransactionEnd and numbered
	 * from 1; the last is written as _end, so three parts give _part1, _part2 and _end. An empty
	 * part stops the loop, and later parts are not written.
	 */
	private static void recoverSplittedTrx(String trxName, File splittedDir, String jmsMsgDir) throws Exception {

		File[] trxFiles = splittedDir.listFiles();
		if(trxFiles == null || trxFiles.length == 0) {
			System.out.println("No files related to trx "+trxName+" in the splitted trx dir");
			return;
		}
		sortFilesonName(trxFiles);
		int count = 0;
		for (File trxFile : trxFiles) {
			count++;
			String content = getTrxContent(trxFile);
			if(content != null && !content.equals(""))
			{							
				String[] splittedMsgs = content.split(delimitter);
				for (String msg : splittedMsgs) {
					if(msg != null && !msg.equals("")) {				
						processMessage(msg);
					}
				}
				Document trxEndDoc = createTrxEndDoc();
				if(trxEndDoc != null) {
					trxMsg.append(getMsgFromDocumennt(trxEndDoc));
				}
				boolean isEnd = false;
				if(count == trxFiles.length) {
					isEnd = true;
				}
				writeRecoveredTrxToFile(jmsMsgDir,count,isEnd,false);
				trxMsg = new StringBuffer("");
			}else
			{
				System.out.println("The content from file is null");
				return;
			}
		}		
	}
	
	/**
	 * Sorts in place, oldest lastModified first, breaking ties by name ignoring case, so the order
	 * in which parts were written decides the recovery order.
	 */
	public static void sortFilesonName(File[] files) {

		Arrays.sort(files, new Comparator<File>() {
			
			@Override
			public int compare(File f1 , File f2) {
				int retVal = Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
				if(retVal == 0) {
					retVal = f1.getName().compareToIgnoreCase(f2.getName());
				}
				return retVal;
			}
		});
		
	}

	public static String getIntendedReciever() {
		return intendedReciever;
	}
	public static void setIntendedReciever(String intendedReciever) {
		RecoverTrx.intendedReciever = intendedReciever;
	}
	
	public static String getTrxName() {
		return trxName;
	}
	/**
	 * checkForIdInFile and the size split in createXMLForResultSet also set this.
	 */
	public static void setTrxName(String trxName) {
		RecoverTrx.trxName = trxName;
	}

	public static StringBuffer getTrxMsg() {
		return trxMsg;
	}

	public static void setTrxMsg(StringBuffer trxMsg) {
		RecoverTrx.trxMsg = trxMsg;
	}	
	
	public static XPath getXPath() {
		return xPath;
	}

	public static void setJmsMsgBackup(String jmsMsgBackup) {
		RecoverTrx.jmsMsgBackup = jmsMsgBackup;
	}
	
	public static String getJmsMsgBackup() {
		return jmsMsgBackup;
	}
	
	public static String getUniqId() {
		return uniqId;
	}

	public static void setUniqId(String uniqId) {
		RecoverTrx.uniqId = uniqId;
	}
	
	public static void setMessageSizeLimit(int messageSizeLimit) {
		RecoverTrx.messageSizeLimit = messageSizeLimit;
	}
	
}
