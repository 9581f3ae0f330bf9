/*
 * Stand-in for the ERP's (ADempiere's) org.adempiere.server.rpl.imp.ServerProcess, which no
 * registry serves: the process a replication message (event 100) names.
 */
package org.adempiere.server.rpl.imp;

import org.w3c.dom.Element;

public interface ServerProcess {

	void start(Element rootElement, String trxName) throws Exception;
}
