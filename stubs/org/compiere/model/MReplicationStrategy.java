/*
 * Stand-in for the ERP's (ADempiere's) org.compiere.model.MReplicationStrategy, which no
 * registry serves: a strategy's AD_ReplicationTable row for a table.
 */
package org.compiere.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.compiere.util.DB;

/**
 * Ignores ctx and keeps only ReplicationType of the first active matching row, unlike ADempiere,
 * which loads the whole record.
 */
public class MReplicationStrategy {

	public static X_AD_ReplicationTable getReplicationTable(Properties ctx, int AD_ReplicationStrategy_ID, int AD_Table_ID)
			throws SQLException {
		PreparedStatement pstmt = DB.prepareStatement("SELECT ReplicationType FROM AD_ReplicationTable"
				+ " WHERE AD_ReplicationStrategy_ID = ? AND AD_Table_ID = ? AND IsActive = 'Y'", null);
		ResultSet rs = null;
		try {
			pstmt.setInt(1, AD_ReplicationStrategy_ID);
			pstmt.setInt(2, AD_Table_ID);
			rs = pstmt.executeQuery();
			return rs.next() ? new X_AD_ReplicationTable(rs.getString(1)) : null;
		} finally {
			DB.close(rs, pstmt);
		}
	}
}
