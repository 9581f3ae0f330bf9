/*
 * Reads comma-separated table names from /opt/tableNames.txt, looks them up in AD_TABLE and prints
 * the ids found and the names that match no table. Names are lowercased, trimmed and quoted, then
 * kept in a LinkedHashSet, so duplicates collapse and file order is kept. The quoted names are
 * spliced into an IN list, and each returned row removes its name from the set, so whatever
 * remains is reported as not present.
 */
package org.dorrono.replication.common;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class TableNamesProcessor {

	public static void main(String[] args) {

		StringBuffer sb = new StringBuffer("");

		Set<String> tableIds = new LinkedHashSet<String>();
		Set<String> tableNames = new LinkedHashSet<String>();
		try {
			FileReader fr = new FileReader("/opt/tableNames.txt");
			BufferedReader br = new BufferedReader(fr);
			
			String line = null;
			while ((line = br.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(line, ",");
				while (st.hasMoreTokens()) {
					tableNames.add("\'"+st.nextToken().toLowerCase().trim()+"\'");
				}

			}
			System.out.println("the size is "+tableNames.size());
			System.out.println(tableNames);
			IcalUtil.setDbHost("localhost");
			IcalUtil.setDbName("adempiere_import");
			IcalUtil.setDbPort(5432);
			DB.getConnectionRW();
			int[] test = {1,2};
			System.out.println(test);
			String trx = null;
			ResultSet rs = null;
			String tableName = null;
			StringBuffer getTableIdsSql = new StringBuffer(
					"SELECT ad_table_id,tablename FROM AD_TABLE WHERE lower (tablename) in (");
			
			Iterator<String> itr = tableNames.iterator();
			while(itr.hasNext()) {
				getTableIdsSql.append(itr.next()+",");
			}
			// The extra ' ' entry absorbs the comma after the last name and keeps the list
			// non-empty when the file has no names; e.g. c_order and m_product give in
			// ('c_order','m_product',' ').
			getTableIdsSql.append("\' \') order by ad_table_id asc");
			System.out.println(getTableIdsSql);
			PreparedStatement pstmt = null;
			try {

				pstmt = DB.prepareStatement(getTableIdsSql.toString(), trx);
				rs = pstmt.executeQuery();
				int count =0;
					while (rs.next()) {
						tableIds.add( String.valueOf(rs.getInt(1)));
						// Lowercased and quoted to match the form stored in the set; a name
						// matching no stored entry is left in place.
						tableNames.remove("\'"+rs.getString(2).toLowerCase()+"\'");
					}
				
				System.out.println(tableIds.size());
				System.out.println(tableIds);
				itr = tableNames.iterator();
				while(itr.hasNext()) {
					String t = itr.next();
					System.out.println("table "+t+" not present");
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
					DB.closeTarget();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}// finally

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
