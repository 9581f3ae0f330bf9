/*
 * Stand-in for the ERP's (ADempiere's) org.compiere.model.MTable, which no registry serves: a
 * table's id read from AD_Table.
 */
package org.compiere.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.compiere.util.DB;

public class MTable {

	private final int id;

	private MTable(int id) {
		this.id = id;
	}

	public static MTable get(Properties ctx, String tableName) throws SQLException {
		PreparedStatement pstmt = DB.prepareStatement("SELECT AD_Table_ID FROM AD_Table WHERE lower(TableName) = lower(?)", null);
		ResultSet rs = null;
		try {
			pstmt.setString(1, tableName);
			rs = pstmt.executeQuery();
			return rs.next() ? new MTable(rs.getInt(1)) : null;
		} finally {
			DB.close(rs, pstmt);
		}
	}

	public int get_ID() {
		return id;
	}
}
