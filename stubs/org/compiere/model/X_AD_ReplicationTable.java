/*
 * Stand-in for the ERP's (ADempiere's) org.compiere.model.X_AD_ReplicationTable, which no
 * registry serves: a row of AD_ReplicationTable, as MReplicationStrategy hands it out.
 */
package org.compiere.model;

public class X_AD_ReplicationTable {

	private final String replicationType;

	X_AD_ReplicationTable(String replicationType) {
		this.replicationType = replicationType;
	}

	public String getReplicationType() {
		return replicationType;
	}
}
