/*
 * A plain mutable record of one transaction's replication status: its id, transaction name,
 * producer and failure-location strings, a reason, three flags, a client id and a creation time.
 * Each field has one getter and one setter that only read or write it, with no checks, so nulls
 * and any int value are stored as given.
 */
package org.dorrono.replication.exp;

import java.sql.Timestamp;

public class TrxStatus {

	private int trxStatusId;
	private String trxName;
	private String producedBy;
	private String failedIn;
	private String reason;
	private boolean isCorrected;
	private boolean isSent;
	private boolean isSelf;
	private int AD_Client_ID;
	private Timestamp created;
	
	public String getTrxName() {
		return trxName;
	}
	public void setTrxName(String trxName) {
		this.trxName = trxName;
	}
	public String getProducedBy() {
		return producedBy;
	}
	public void setProducedBy(String producedBy) {
		this.producedBy = producedBy;
	}
	public String getFailedIn() {
		return failedIn;
	}
	public void setFailedIn(String failedIn) {
		this.failedIn = failedIn;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	/**
	 * The is-prefixed boolean fields are exposed without repeating the prefix, so isCorrected is
	 * read by isCorrected() and written by setCorrected().
	 */
	public boolean isCorrected() {
		return isCorrected;
	}
	public void setCorrected(boolean isCorrected) {
		this.isCorrected = isCorrected;
	}
	public boolean isSent() {
		return isSent;
	}
	public void setSent(boolean isSent) {
		this.isSent = isSent;
	}
	public boolean isSelf() {
		return isSelf;
	}
	public void setSelf(boolean isSelf) {
		this.isSelf = isSelf;
	}
	public void setTrxStatusId(int trxStatusId) {
		this.trxStatusId = trxStatusId;
	}
	public int getTrxStatusId() {
		return trxStatusId;
	}
	public void setAD_Client_ID(int aD_Client_ID) {
		AD_Client_ID = aD_Client_ID;
	}
	public int getAD_Client_ID() {
		return AD_Client_ID;
	}
	public void setCreated(Timestamp created) {
		this.created = created;
	}
	public Timestamp getCreated() {
		return created;
	}
	
}
