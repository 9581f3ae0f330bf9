/*
 * Sets the current-next range of one organization from the console. It reads database settings
 * from ReplicationExportSetup.properties, opens one connection kept in con, selects a client and
 * then one of its organizations, asks for a minimum and maximum, and writes them to AD_ORGINFO.
 * Every query uses con, so getConnection must run first, and clientId must be chosen before
 * getOrgs builds its query. A single client or organization is taken without a prompt.
 */
package org.dorrono.replication.exp;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Scanner;
import java.util.TreeMap;

import org.dorrono.replication.common.DB;
import org.dorrono.replication.common.IcalUtil;

public class SetUpOrgCurrentNext {

	private static String dbHost = "localhost";
	private static String dbName = "adempiere";
	private static String dbUserName = "adempiere";
	private static String dbPassword = "adempiere";
	private static int dbPort = 5432;
	/**
	 * Prompt default when several clients exist; replaced without asking when exactly one does.
	 */
	private static int clientId = 1000000;
	private static int orgId = 1000000;
	private static int currentNextMin = 0;
	private static int currentNextMax = 0;
	
	/**
	 * Opened at the start of main and closed at its end.
	 */
	static Connection con = null;
	
	/**
	 * @param args
	 * @throws Exception 
	 */
	
	public static void main(String[] args) throws Exception {
		
		readValuesFromPropertFile();
		con  = getConnection();
		TreeMap<Integer, String> clientMap = getClients();
		if(clientMap!=null) {
			Iterator<Integer> iterator;
			// One client is taken silently; several are listed as "id : name" in ascending id
			// order and the typed id is used as entered; none exits with status 0.
			if(clientMap.keySet().size() ==1 ){
				clientId = clientMap.keySet().iterator().next();
			}else if (clientMap.keySet().size() >1 ) {
				iterator = clientMap.keySet().iterator();
				while(iterator.hasNext()){
					Integer id = iterator.next();
					System.err.println(id + " : " + clientMap.get(id));
				}
				System.err.println("Enter the ID : ");
				clientId = readIntValues(clientId,"Client Id");
			}else {
				System.err.println("No Active client exist, so quiting the program");
				System.exit(0);
			}
			
			TreeMap<Integer, String> orgMap = getOrgs();
			
			// The else branch also covers an empty list: nothing is printed and orgId keeps its
			// default unless an id is typed.
			if(orgMap.keySet().size() ==1 ){
				orgId = orgMap.keySet().iterator().next();
			}else {
				
				iterator = orgMap.keySet().iterator();
				while(iterator.hasNext()){
					Integer id = iterator.next();
					System.err.println(id + " : " + orgMap.get(id));
				}
				System.err.println("Enter the ID : ");
				orgId = readIntValues(orgId,"Org Id");
			}
			currentNextMin = readIntValues(0,"Current  Next Min");
			// The minimum is the default for the maximum, so pressing Enter gives a range with
			// equal ends such as 500 to 500; a maximum below the minimum, for example 100 after
			// 500, exits with status 0 before any update.
			currentNextMax = readIntValues(currentNextMin,"CurrentNext Max");
			
			if(currentNextMax<currentNextMin) {
				System.err.println("Current Max should be greater than Min");
				System.exit(0);
			}
			updateCurrentNext();
		}
		
		con.close();
	}
	
	
	/**
	 * Reads only the five database keys; if the file cannot be opened or loaded, the defaults
	 * stay.
	 */
	private static void readValuesFromPropertFile() {

		System.out.println(" In set up readValuesFromPropertFile ");

		String propertiesfile = "ReplicationExportSetup.properties";

		Properties properties = new Properties();

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(propertiesfile);
			properties.load(fis);
			fis.close();

			dbHost = properties.getProperty("dbHost").trim();
			dbName = properties.getProperty("dbName").trim();
			dbUserName = properties.getProperty("dbUserName").trim();
			dbPassword = properties.getProperty("dbPassword").trim();
			dbPort = new Integer(properties.getProperty("dbPort").trim());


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
	
	// active clients, excluding the system clients (id <= 11)
	private static TreeMap<Integer,String>  getClients() throws Exception {
		PreparedStatement pstmt = null;
		TreeMap<Integer,String> clientList =  new TreeMap<Integer, String>();
		
		String sql = "SELECT ad_client_id, name FROM AD_Client WHERE ad_client_id > 11 and isactive='Y' order by ad_client_id";
		ResultSet rs = null;
		
		try {
			pstmt = con.prepareStatement(sql);
			rs = pstmt.executeQuery ();
			while (rs!= null && rs.next()){
				clientList.put(rs.getInt(1), rs.getString(2));
			}
		} catch (Exception ex){
			throw new Exception(ex.getMessage());
		}finally
		{
			if (rs != null)
				rs.close();
			if (pstmt != null)
				pstmt.close ();
		}
		return clientList;
	}
	
	private static TreeMap<Integer,String>  getOrgs() throws Exception {
		PreparedStatement pstmt = null;
		TreeMap<Integer,String> orgList =  new TreeMap<Integer, String>();
		// Uses the clientId chosen in main, so it must run after that choice; the TreeMap keeps
		// the ids in ascending order for the listing.
		String sql = "SELECT ad_org_id, name FROM AD_ORG WHERE isactive ='Y' and ad_client_id =" +clientId +
						" order by ad_org_id";
		ResultSet rs = null;
		
		try {
			pstmt = con.prepareStatement(sql);
			rs = pstmt.executeQuery ();
			while (rs!= null && rs.next()){
				orgList.put(rs.getInt(1), rs.getString(2));
			}
		} catch (Exception ex){
			throw new Exception(ex.getMessage());
		}finally
		{
			if (rs != null)
				rs.close();
			if (pstmt != null)
				pstmt.close ();
		}
		return orgList;
	}
	
	/**
	 * Sets both columns for the chosen organization in one UPDATE; "Update Failed" is printed when
	 * no AD_ORGINFO row has that ad_org_id.
	 */
	private static TreeMap<Integer,String>  updateCurrentNext() throws Exception {
		PreparedStatement pstmt = null;
		TreeMap<Integer,String> orgList =  new TreeMap<Integer, String>();
		String sql = "update AD_ORGINFO set currentnextmin="+currentNextMin +
									",currentnextmax="+currentNextMax +" WHERE ad_org_id =" +orgId;
			try {
			pstmt = con.prepareStatement(sql);
			int updateCount = pstmt.executeUpdate();
			if(updateCount >0){
				System.err.println("Update Sucessfull");
			} else{
				System.err.println("Update Failed");
			}
		} catch (Exception ex){
			throw new Exception(ex.getMessage());
		}finally
		{
			pstmt.close ();
		}
		return orgList;
	}
	
	/**
	 * Blank input or end of input gives the default; a non-numeric entry prints a hint and
	 * rethrows, ending main.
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
	 * @throws Exception
	 */
	private static Connection getConnection() throws Exception {

		return DB.getDBConnection(dbHost, dbName, dbUserName, dbPassword,dbPort);
	}

}
