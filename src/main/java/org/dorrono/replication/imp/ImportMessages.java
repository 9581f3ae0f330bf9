/*
 * Caches, per table, a map from column name to database type name read from JDBC metadata, and
 * answers type lookups from that cache. getDataType fills a table on its first request through
 * addToDataTypeMap, then throws if the column is not in the map; main only preloads c_order.
 */
package org.dorrono.replication.imp;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.HashMap;

import org.dorrono.replication.common.DB;

public class ImportMessages {
	
	private static HashMap<String, HashMap<String, String>> dataTypeMap = new HashMap<String, HashMap<String, String>>();
	
	public static void main (String[] args) {
		addToDataTypeMap("c_order");

	}
		
	public static void addToDataTypeMap(String tableName) {
		ResultSet result = null;
		Connection conn = null;
		try {
			conn = DB.getConnectionRW();
			DatabaseMetaData databaseMetaData = conn.getMetaData();
			// Null catalog and schema match this table name in every schema, and '%' selects all
			// columns, so a later column of the same name overwrites the earlier type.
			result = databaseMetaData.getColumns(null, null, tableName, "%");
	        int count = 1;
	        HashMap<String, String> tempMap = new HashMap<String, String>();
			while(result.next()){
	        	count++;
	        	tempMap.put(result.getString("column_name"), result.getString("type_name"));
	        }
			dataTypeMap.put(tableName, tempMap);
		}catch(Exception exc) {
				exc.printStackTrace();
		}finally {
			DB.close(result);
		}
	}
	
	public static String getDataType(String tableName, String columnName) throws Exception {
		if(!dataTypeMap.containsKey(tableName))
			addToDataTypeMap(tableName);
		HashMap<String, String> columnMap = dataTypeMap.get(tableName); 
		String retValue = columnMap.get(columnName);
		if(retValue == null) {
			throw new Exception("For table " + tableName + " Column " + columnName + " not able to fetch");
		}
		return retValue;
	}
	

}
