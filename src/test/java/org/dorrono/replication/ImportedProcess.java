package org.dorrono.replication;

import org.adempiere.server.rpl.imp.ServerProcess;
import org.compiere.util.DB;
import org.w3c.dom.Element;

/** Plays the ERP's process that a replication message (event 100) names: records the process it ran. */
public class ImportedProcess implements ServerProcess {

	@Override
	public void start(Element rootElement, String trxName) throws Exception {
		int id = Integer.parseInt(rootElement.getElementsByTagName("ad_process_id").item(0).getTextContent());
		if (DB.executeUpdate("INSERT INTO ad_process (ad_process_id) VALUES (?)", new Object[] { id }, false, trxName) != 1)
			throw new Exception("process not recorded");
	}
}
