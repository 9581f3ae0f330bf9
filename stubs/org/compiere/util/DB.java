/*
 * Stand-in for the ERP's (ADempiere's) org.compiere.util.DB, which no registry serves: the
 * members StandAloneImport calls, on PostgreSQL. A statement given the name of an open Trx runs
 * on that Trx's connection; any other runs on the read-write connection in autocommit mode. A
 * failed update returns -1 and leaves its SQLException for CLogger.retrieveException().
 */
package org.compiere.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.compiere.db.CConnection;

public class DB {

	private static CConnection target = null;
	private static Connection connRW = null;

	public static void setDBTarget(CConnection cc) {
		target = cc;
	}

	static CConnection getTarget() {
		return target;
	}

	public static synchronized Connection getConnectionRW() {
		try {
			if (connRW == null || connRW.isClosed())
				connRW = target.getConnection(true);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return connRW;
	}

	private static Connection getConnection(String trxName) {
		Trx trx = Trx.find(trxName);
		return trx != null ? trx.getConnection() : getConnectionRW();
	}

	public static PreparedStatement prepareStatement(String sql, String trxName) {
		try {
			return getConnection(trxName).prepareStatement(sql);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int executeUpdate(String sql, String trxName) {
		return executeUpdate(sql, null, false, trxName);
	}

	public static int executeUpdate(String sql, Object[] params, boolean ignoreError, String trxName) {
		PreparedStatement pstmt = null;
		try {
			pstmt = prepareStatement(sql, trxName);
			for (int i = 0; params != null && i < params.length; i++)
				pstmt.setObject(i + 1, params[i]);
			return pstmt.executeUpdate();
		} catch (SQLException e) {
			if (!ignoreError)
				System.out.println("executeUpdate failed: " + sql + " - " + e.getMessage());
			// PostgreSQL's SQLSTATE for a detected deadlock
			if ("40P01".equals(e.getSQLState()) && Trx.find(trxName) != null)
				Trx.find(trxName).setOnDeadlock(true);
			CLogger.saveException(e);
			return -1;
		} finally {
			close(pstmt);
		}
	}

	public static String TO_STRING(String txt) {
		if (txt == null)
			return "NULL";
		return "'" + txt.replace("'", "''") + "'";
	}

	public static void close(ResultSet rs, Statement stmt) {
		close(rs);
		close(stmt);
	}

	public static void close(ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException e) {
		}
	}

	public static void close(Statement stmt) {
		try {
			if (stmt != null)
				stmt.close();
		} catch (SQLException e) {
		}
	}
}
