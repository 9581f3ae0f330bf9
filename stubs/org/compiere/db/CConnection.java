/*
 * Stand-in for the ERP's (ADempiere's) org.compiere.db.CConnection, which no registry serves:
 * the connection settings StandAloneImport hands to org.compiere.util.DB, opened over JDBC.
 */
package org.compiere.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class CConnection {

	private final String url;
	private final String user;
	private final String password;

	private CConnection(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public static CConnection get(String type, String host, int port, String db, String user, String password) {
		return new CConnection("jdbc:postgresql://" + host + ":" + port + "/" + db, user, password);
	}

	public Connection getConnection(boolean autoCommit) throws SQLException {
		Connection conn = DriverManager.getConnection(url, user, password);
		conn.setAutoCommit(autoCommit);
		return conn;
	}
}
