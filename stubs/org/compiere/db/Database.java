/*
 * Stand-in for the ERP's (ADempiere's) org.compiere.db.Database, which no registry serves:
 * only the constant that StandAloneImport uses.
 */
package org.compiere.db;

public interface Database {
	String DB_POSTGRESQL = "PostgreSQL";
}
