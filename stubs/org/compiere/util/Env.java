/*
 * Stand-in for the ERP's (ADempiere's) org.compiere.util.Env, which no registry serves: the
 * context the model stand-ins take.
 */
package org.compiere.util;

import java.util.Properties;

public class Env {

	private static final Properties ctx = new Properties();

	public static Properties getCtx() {
		return ctx;
	}
}
