/*
 * Stand-in for the ERP's (ADempiere's) org.compiere.util.CLogger, which no registry serves: a
 * java.util.logging.Logger that also keeps the last exception org.compiere.util.DB saw.
 */
package org.compiere.util;

import java.util.logging.LogManager;
import java.util.logging.Logger;

public class CLogger extends Logger {

	private static Exception lastException = null;

	private CLogger(String name) {
		super(name, null);
	}

	public static synchronized CLogger getCLogger(Class<?> clazz) {
		Logger logger = LogManager.getLogManager().getLogger(clazz.getName());
		if (logger instanceof CLogger)
			return (CLogger) logger;
		CLogger newLogger = new CLogger(clazz.getName());
		LogManager.getLogManager().addLogger(newLogger);
		return newLogger;
	}

	static void saveException(Exception e) {
		lastException = e;
	}

	/**
	 * @return the last saved exception, which is then cleared
	 */
	public static Exception retrieveException() {
		Exception e = lastException;
		lastException = null;
		return e;
	}
}
