/*
 * Stand-in for the ERP's (ADempiere's) org.compiere.util.Trx, which no registry serves: a named
 * database transaction on a connection of its own, which org.compiere.util.DB runs the
 * statements of that name on.
 */
package org.compiere.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class Trx {

	private static final Map<String, Trx> trxs = new HashMap<String, Trx>();

	private final String trxName;
	private Connection conn = null;
	private boolean onDeadlock = false;

	private Trx(String trxName) {
		this.trxName = trxName;
	}

	/**
	 * This stub stores even a null name, whereas ADempiere's Trx.get throws on a null or empty
	 * one.
	 */
	public static synchronized Trx get(String trxName, boolean createNew) {
		Trx trx = trxs.get(trxName);
		if (trx == null && createNew) {
			trx = new Trx(trxName);
			trxs.put(trxName, trx);
		}
		return trx;
	}

	static synchronized Trx find(String trxName) {
		return trxName == null ? null : trxs.get(trxName);
	}

	/**
	 * Returns true on an already open connection too, whereas ADempiere's returns false while a
	 * transaction is active.
	 */
	public boolean start() {
		try {
			if (conn == null || conn.isClosed())
				conn = DB.getTarget().getConnection(false);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	Connection getConnection() {
		start();
		return conn;
	}

	public boolean commit(boolean throwException) throws SQLException {
		try {
			if (conn != null)
				conn.commit();
			return true;
		} catch (SQLException e) {
			if (throwException)
				throw e;
			return false;
		}
	}

	public boolean rollback() {
		try {
			if (conn != null)
				conn.rollback();
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean close() {
		synchronized (Trx.class) {
			trxs.remove(trxName);
		}
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		conn = null;
		return true;
	}

	public String getTrxName() {
		return trxName;
	}

	public boolean isOnDeadlock() {
		return onDeadlock;
	}

	public void setOnDeadlock(boolean onDeadlock) {
		this.onDeadlock = onDeadlock;
	}
}
