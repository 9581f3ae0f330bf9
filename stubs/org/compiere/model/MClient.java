/*
 * Stand-in for the ERP's (ADempiere's) org.compiere.model.MClient, which no registry serves: a
 * client read from AD_Client.
 */
package org.compiere.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.compiere.util.DB;

public class MClient {

	private final Properties ctx;
	private final int replicationStrategyId;

	private MClient(Properties ctx, int replicationStrategyId) {
		this.ctx = ctx;
		this.replicationStrategyId = replicationStrategyId;
	}

	/**
	 * Each call reads AD_Client again, whereas ADempiere's MClient.get serves clients from a
	 * cache.
	 */
	public static MClient get(Properties ctx, int AD_Client_ID) throws SQLException {
		PreparedStatement pstmt = DB.prepareStatement("SELECT AD_ReplicationStrategy_ID FROM AD_Client WHERE AD_Client_ID = ?", null);
		ResultSet rs = null;
		try {
			pstmt.setInt(1, AD_Client_ID);
			rs = pstmt.executeQuery();
			return rs.next() ? new MClient(ctx, rs.getInt(1)) : null;
		} finally {
			DB.close(rs, pstmt);
		}
	}

	public Properties getCtx() {
		return ctx;
	}

	public int getAD_ReplicationStrategy_ID() {
		return replicationStrategyId;
	}
}
