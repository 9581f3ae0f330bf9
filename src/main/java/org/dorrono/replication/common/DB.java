package org.dorrono.replication.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * JDBC helper for PostgreSQL. Statements run on one target connection in autocommit mode, so they
 * take effect at once; trxName names no transaction here. When there is no target, or it was
 * closed, the target is opened again from IcalUtil's DB settings.
 */
public class DB {

	private static Connection target = null;

	public static Connection getDBConnection(String host, String name, String user, String password, int port)
			throws SQLException {
		target = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/" + name, user, password);
		return target;
	}

	public static void setDBTarget(Connection conn) {
		target = conn;
	}

	public static void closeTarget() {
		try {
			if (target != null)
				target.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		target = null;
	}

	public static Connection getConnectionRW() {
		try {
			if (target == null || target.isClosed())
				getDBConnection(IcalUtil.dbHost, IcalUtil.dbName, IcalUtil.dbUserName, IcalUtil.dbPassword, IcalUtil.dbPort);
		} catch (SQLException e) {
			System.out.println("No DB Connection Available: " + e.getMessage());
		}
		return target;
	}

	public static Connection getConnectionID() {
		return getConnectionRW();
	}

	public static PreparedStatement prepareStatement(String sql) {
		return prepareStatement(sql, null);
	}

	public static PreparedStatement prepareStatement(String sql, String trxName) {
		try {
			return getConnectionRW().prepareStatement(sql);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the row count, or -1 on error
	 */
	public static int executeUpdate(String sql, String trxName) {
		Statement st = null;
		try {
			st = getConnectionRW().createStatement();
			return st.executeUpdate(sql);
		} catch (Exception e) {
			System.out.println("executeUpdate failed: " + sql + " - " + e.getMessage());
			return -1;
		} finally {
			close(st);
		}
	}

	/**
	 * @return the first column of the first row as int, or -1 for no row or an error
	 */
	public static int getSQLValue(String trxName, String sql) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = prepareStatement(sql, trxName);
			rs = pstmt.executeQuery();
			if (rs.next() && rs.getObject(1) != null)
				return rs.getInt(1);
		} catch (Exception e) {
			System.out.println("getSQLValue failed: " + sql + " - " + e.getMessage());
		} finally {
			close(rs, pstmt);
		}
		return -1;
	}

	/**
	 * The next id of the table from its AD_Sequence row (IsTableID 'Y'); CurrentNext moves on by
	 * one. Returns -1 when the table has no sequence.
	 */
	public static int getNextID(int AD_Client_ID, String tableName, String trxName) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = prepareStatement("UPDATE AD_Sequence SET CurrentNext = CurrentNext + 1"
					+ " WHERE lower(Name) = lower(?) AND IsTableID = 'Y' RETURNING CurrentNext - 1", trxName);
			pstmt.setString(1, tableName);
			rs = pstmt.executeQuery();
			if (rs.next())
				return rs.getInt(1);
			System.out.println("No AD_Sequence for table " + tableName);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(rs, pstmt);
		}
		return -1;
	}

	public static String TO_DATE(Timestamp time, boolean dayOnly) {
		if (dayOnly)
			return "TO_DATE('" + new SimpleDateFormat("yyyy-MM-dd").format(time) + "','YYYY-MM-DD')";
		return "TO_TIMESTAMP('" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time) + "','YYYY-MM-DD HH24:MI:SS')";
	}

	public static String TO_STRING(String txt) {
		if (txt == null)
			return "NULL";
		return "'" + txt.replace("'", "''") + "'";
	}

	/**
	 * Statements take effect at once here, so there is nothing to roll back.
	 */
	public static boolean rollback(boolean throwException, String trxName) throws SQLException {
		return true;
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
