/*
 * Finds rows that exist in only one of two databases and passes them to DBSynchronizer for export,
 * one table at a time. DBSynchronizer.conn1 is read as the central server and conn2 as the client.
 * Each public entry point fills the relation maps, corrects movement statuses on both connections,
 * clears tablesSynched and then walks masterTables and orgTables, giving each table a client (and,
 * for documents, an org) filter. A checkAndSynch method compares id lists under that filter,
 * builds an ID-list condition, exports depended tables first, then exports the table, then
 * recurses into related tables with its own condition. The static fields tablesSynched,
 * tableSynching and tableinLoop carry state through that recursion and are shared by every call.
 */
package org.dorrono.replication.common;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * All state is static, so each entry point rebuilds tablesSynched and every call reads and writes
 * the same maps and fields.
 */
public class AutoSynchronizer {
	/**
	 * Document tables, handled after all masters. On the central path a positive org id adds an
	 * org filter, or a warehouse filter for movements and requisitions. On the client path
	 * m_movement, m_requisition and m_inventory stay client-wide.
	 */
	private static String[]	orgTables	= { "c_order", "c_invoice", "m_inout", "c_orderline", "c_invoiceline", "c_payment", "c_cash", "c_bankstatement", "m_inventory",
															"m_requisition", "m_movement", "m_matchinv", "m_matchpo", "c_allocationhdr", "m_discountschemabreak", "c_bankstatementline" };

	// entries ending in "*" are synched for the system client (ad_client_id=0)
	private static String[]	masterTables	= { "ad_process*", "u_webmenu*", "u_webmenu", "u_webmenu_attribute", "c_uom", "c_elementvalue", "c_doctype", "ad_role", "c_bank",
															"c_bankaccount", "c_loyaltytype", "c_location", "c_bpartner", "c_bpartner_location", "ad_user", "c_bpartner_loyalty", "m_costelement",
															"m_warehouse", "m_locator", "m_product_category", "c_chargetype", "c_charge", "c_cashbook", "u_posterminal", "m_pricelist_version",
															"m_attribute", "m_attributeset", "m_attributesetinstance", "m_product" };

	/**
	 * Child tables processed after their parent's export, with the parent's condition passed in as
	 * innerClause.
	 */
	private static Map<String, String[]>	relatedTables	= new HashMap<String, String[]>();
	/**
	 * Tables processed before the key table's own export, using the key table's original
	 * whereClause so rows they point to arrive first.
	 */
	private static Map<String, String[]>	dependedTables	= new HashMap<String, String[]>();

	/**
	 * Null until an entry point creates it, and both checkAndSynch methods call contains on it, so
	 * they must only run inside an entry point.
	 */
	private static HashSet<String>	tablesSynched	= null;
	/**
	 * Top-level table currently driven by an entry point. The payment export reads it to skip
	 * c_invoice while the top-level table is c_order.
	 */
	private static String	tableSynching			=	null;
	/**
	 * Latest major table on the recursion path, used to name its line table in subqueries, e.g.
	 * "m_movement" gives m_movementline.
	 */
	private static String	tableinLoop			=	null;

	/**
	 * Sends rows that exist on the client (conn2) but not on the central server (conn1). Masters
	 * go first, then documents.
	 */
	public static void autoSynchCentralServer(int AD_Client_ID, int AD_Org_ID, String werCls) {
		if (DBSynchronizer.isBackUpServer) {
			System.err.println("Cannot synch data from back up to central server");
			return;
		}
		putValues();
		// Statuses are corrected on both sides before any ids are read, so the docstatus passes
		// below compare matching states.
		updateMovementTables(AD_Client_ID, DBSynchronizer.conn1);
		updateMovementTables(AD_Client_ID, DBSynchronizer.conn2);

        ResultSet rs = null;
        boolean isNewMovementTable = false;
		try {
            // The column pattern also matches names such as m_warehouseto_id, so only an exact
            // m_warehouse_id match sets the flag. The flag selects the warehouse-based org filter
            // for movements and requisitions.
            DatabaseMetaData dbm = DBSynchronizer.conn1.getMetaData();
            rs = dbm.getColumns(null, null,"m_movement", "%m_warehouse_id%");
            while (rs.next()){
                String dd = rs.getString("column_name");
                if (dd.equalsIgnoreCase("m_warehouse_id")){
                    isNewMovementTable = true;
                }
                System.out.println(isNewMovementTable);
            }
            rs.close();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
		// A fresh set per run, so tables recorded in an earlier run are compared again.
		tablesSynched = new HashSet<String>();
		for (int i = 0; i < masterTables.length; i++) {
			// Starred entries are filtered to the system client. With werCls null this gives "
			// where ad_client_id=0 ". A non-empty werCls must already hold a where clause, because
			// " and ..." is appended to it.
			if (masterTables[i].endsWith("*")) {
				tableSynching = masterTables[i].replace("*", "");
				String wer = werCls;
				if (wer != null && wer.trim().length() > 0) {
					wer += " and ad_client_id=0";
				} else
					wer = " where ad_client_id=0 ";
				checkAndSynchToCentralServer(tableSynching, wer, null, false);
			} else {
				tableSynching = masterTables[i];
				String wer = werCls;
				if (wer != null && wer.trim().length() > 0) {
					wer += " and ad_client_id=" + AD_Client_ID;
				} else
					wer = " where ad_client_id= " + AD_Client_ID;

				checkAndSynchToCentralServer(tableSynching, wer, null, false);
			}
		}
		for (int i = 0; i < orgTables.length; i++) {
			tableSynching = orgTables[i];
			String wer = werCls;
			if (wer != null && wer.trim().length() > 0) {
				wer += " and ad_client_id=" + AD_Client_ID;
			} else
				wer = " where ad_client_id= " + AD_Client_ID;
			if (AD_Org_ID > 0){
                if(isNewMovementTable && (tableSynching.equalsIgnoreCase("m_movement") || tableSynching.equalsIgnoreCase("m_requisition"))){
                    // With AD_Org_ID 11, this keeps movements whose source or target warehouse
                    // belongs to org 11, so transfers into the org are included.
                    wer +=  " and ((m_warehouse_id in (select m_warehouse_id from m_warehouse  where ad_org_id = " + AD_Org_ID + " )) or (m_warehouseto_id in (select m_warehouse_id from m_warehouse  where ad_org_id = " + AD_Org_ID +")))";
                }
                else{
                    wer += " and ad_org_id=" + AD_Org_ID;
                }
            }

			if (tableSynching.equalsIgnoreCase("c_order") || tableSynching.equalsIgnoreCase("c_invoice") || tableSynching.equalsIgnoreCase("m_inout")) {
				// The RE/VO pass records this table and its children in tablesSynched. Restoring
				// the snapshot removes those names, so the full pass below is not skipped.
				HashSet<String> synched = new HashSet<String>(tablesSynched);
				checkAndSynchToCentralServer(tableSynching, wer + " and docstatus in ('RE','VO') ", null, false);
				// the full pass below syncs the other documents of the table and its related tables too
				tablesSynched = synched;
			}
			checkAndSynchToCentralServer(tableSynching, wer, null, false);

			// This pass does anything only if the full pass did not record the table, e.g. when it
			// found no missing ids, because recorded tables return at once.
			if (tableSynching.equalsIgnoreCase("m_movement") || tableSynching.equalsIgnoreCase("m_inventory")) {
				checkAndSynchToCentralServer(tableSynching, wer + " and docstatus in ('CO','CL','RE','VO') ", null, false);
			}
		}
	}

	/**
	 * Returns true after an export. Returns false when the table is already recorded, is
	 * m_storage, an id lookup gives null, or nothing is missing on the central side. A false
	 * return never records the table.
	 */
	private static boolean checkAndSynchToCentralServer(String tableName, String whereClause, String innerClause, boolean isInnerLoop) {
		if (tablesSynched.contains(tableName))
			return false;
		if(tableName.equalsIgnoreCase("m_storage")){
            return false;
		}
		String werCls = whereClause;
		StringBuffer condition = new StringBuffer(" where ");
		boolean isMajorTable = isMajorTable(tableName);
		// A non-major child reached from a parent reuses the parent's condition as is, with no id
		// comparison. For example, c_ordertax gets " where c_order_ID in (5,9)".
		if (innerClause != null && innerClause.trim().length() > 0 && isMajorTable == false) {
			werCls = innerClause;
			condition = new StringBuffer(innerClause);
		} else {
			if (isInnerLoop) {
				if (tableName.equalsIgnoreCase("m_transaction") || tableName.equalsIgnoreCase("m_movementlineconfirm")) {
                    // Trace: top-level m_inout sets tableinLoop to m_inout, and m_inoutline passes
                    // on " where m_inout_ID in (4)". Here that becomes " where m_inoutline_id in
                    // (select m_inoutline_id from m_inoutline where m_inout_ID in (4))".
                    werCls = " where " + tableinLoop + "line_id in (select " + tableinLoop + "line_id from " + tableinLoop + "line " + innerClause + ")";
                } else {
                    werCls = innerClause;
                    // A major table reached as a child is id-compared under the parent's clause
                    // and becomes the new tableinLoop for its own children.
                    if (isMajorTable) {
                        tableinLoop = tableName;
                    }
                }
			}
			else
				tableinLoop = tableName;
				// Under the same clause, the central ids come from conn1 and the client ids from
				// conn2. A null list stops the table without recording it.
				ArrayList<Integer> centralSvrIds = DBSynchronizer.getIds(DBSynchronizer.conn1, tableName, werCls, true);
				ArrayList<Integer> clientIds = DBSynchronizer.getIds(DBSynchronizer.conn2, tableName, werCls, false);

				System.err.print("size on " + tableName + " in ");
				if (centralSvrIds == null)
					return false;
				System.err.print(" cetral server : " + centralSvrIds.size());
				if (clientIds == null)
					return false;
				System.err.print(" - client : " + clientIds.size());
				System.err.println();
				// ids present on only one side
				ArrayList<Integer> total = new ArrayList<Integer>();
				total.addAll(clientIds);
				total.addAll(centralSvrIds);
				// Example: client [1,2,3] and central [2,3,4] give [1,2,3,2,3,4]. Removing client
				// ids leaves [4] as clientMisses. Adding client ids back and removing central ids
				// leaves [1] as centralSvrMisses.
				total.removeAll(clientIds);
				ArrayList<Integer> clientMisses = new ArrayList<Integer>(total);
				total.addAll(clientIds);

				total.removeAll(centralSvrIds);
				ArrayList<Integer> centralSvrMisses = new ArrayList<Integer>(total);

				System.out.println("clientMisses " + clientMisses);
				System.out.println("centralSvrMisses " + centralSvrMisses);
				// m_movementlineconfirm is always exported with its subquery clause, even when no
				// ids are missing.
				if (centralSvrMisses.size() > 0 || tableName.equalsIgnoreCase("m_movementlineconfirm")) {
					if (tableName.equalsIgnoreCase("m_movementlineconfirm")) {
						condition = new StringBuffer(werCls);
					} else {
						if (innerClause != null && innerClause.trim().length() > 0 && isInnerLoop == false) {

						} else {
							// Only the missing ids are exported. For misses [1,7] the loop leaves
							// " where c_order_ID in (1,7," and the trailing comma is then dropped.
							condition.append(tableName + "_ID in (");
							for (Integer id : centralSvrMisses) {
								condition.append(id).append(",");
							}
							condition.deleteCharAt(condition.length() - 1);
							condition.append(")");
						}
					}
					System.err.println("Synching " + tableName + " ,its related and depended tables");
				} else {
					System.err.println("No misses on central server for table " + tableName);
					return false;
				}
			}
		

		
		// Payments matched by the document's id condition are exported before the document itself.
		// The excludecolumn suffix travels inside the same condition string.
		if (tableName.equalsIgnoreCase("c_order") || (tableName.equalsIgnoreCase("c_invoice") && tableSynching.equalsIgnoreCase("c_order") == false)) {
			DBSynchronizer.tableName = "C_Payment";
			
			
			DBSynchronizer.createXMLForDBSync(DBSynchronizer.centralSvrUniqId, DBSynchronizer.clientUniqId, true,DBSynchronizer.centralSvrUniqId,"C_Payment",2,null,condition + " excludecolumn c_order_id,c_invoice_id");

 
		}
		if (tableName.equalsIgnoreCase("c_bpartner")) {
			DBSynchronizer.tableName = "c_bpartner_loyalty";


			DBSynchronizer.createXMLForDBSync(DBSynchronizer.centralSvrUniqId, DBSynchronizer.clientUniqId, true,DBSynchronizer.centralSvrUniqId,"c_bpartner_loyalty",2,null,condition + " excludecolumn c_bpartner_id");

		

		}
		// Depended tables get the caller's original whereClause and no inner clause, so each is
		// compared on its own before this table's rows are sent.
		if (dependedTables.get(tableName) != null) {
			String depends[] = dependedTables.get(tableName);
			for (int i = 0; i < depends.length; i++) {
				checkAndSynchToCentralServer(depends[i], whereClause, null, false);

			}
		}
		DBSynchronizer.tableName = tableName;
		DBSynchronizer.createXMLForDBSync(DBSynchronizer.centralSvrUniqId, DBSynchronizer.clientUniqId, true,DBSynchronizer.centralSvrUniqId,tableName,2,null,condition.toString());
		// m_transaction is never recorded, so it can be exported again under each parent line
		// table.
		if (tableName.equalsIgnoreCase("m_transaction") == false) {
			tablesSynched.add(tableName);
		}
		if (relatedTables.get(tableName) != null) {
			String depends[] = relatedTables.get(tableName);
			// The ID list was built as " where c_elementvalue_ID in (3)". The span from the table
			// name to the first "_ID" becomes "Account", giving " where Account_ID in (3)" for
			// c_validcombination.
			if (tableName.equalsIgnoreCase("C_ElementValue")) {
				condition = condition.replace(condition.indexOf("c_elementvalue_ID"), condition.indexOf("_ID"), "Account");

			}
			// Children receive this table's condition as innerClause and isInnerLoop true, so
			// non-major children copy it and major ones are compared under it.
			for (int i = 0; i < depends.length; i++) {
				checkAndSynchToCentralServer(depends[i], whereClause, condition.toString(), true);
			}
		}

		return true;
	}

	/**
	 * The reverse direction: rows on the central server (conn1) that the client lacks are handed
	 * to DBSynchronizer.executeQueryCreateXMLs through its tableName and whereClause fields.
	 */
	public static void autoSynchClientServer(int AD_Client_ID, int AD_Org_ID, String werCls) {
		putValues();
		updateMovementTables(AD_Client_ID, DBSynchronizer.conn1);
		updateMovementTables(AD_Client_ID, DBSynchronizer.conn2);
        ResultSet rs = null;
        boolean isNewMovementTable = false;
        try {
            DatabaseMetaData dbm = DBSynchronizer.conn1.getMetaData();
            rs = dbm.getColumns(null, null,"m_movement", "%m_warehouse_id%");
            while (rs.next()){
                String dd = rs.getString("column_name");
                if (dd.equalsIgnoreCase("m_warehouse_id")){
                    isNewMovementTable = true;
                }
                System.out.println(isNewMovementTable);
            }
            rs.close();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
		tablesSynched = new HashSet<String>();
		for (int i = 0; i < masterTables.length; i++) {
			if (masterTables[i].endsWith("*")) {
				tableSynching = masterTables[i].replace("*", "");
				String wer = werCls;
				if (wer != null && wer.trim().length() > 0) {
					wer += " and ad_client_id=0";
				} else
					wer = " where ad_client_id=0 ";
				checkAndSynchToClientServer(tableSynching, wer, null, false);
			} else {
				tableSynching = masterTables[i];
				String wer = werCls;
				if (wer != null && wer.trim().length() > 0) {
					wer += " and ad_client_id=" + AD_Client_ID;
				} else
					wer = " where ad_client_id= " + AD_Client_ID;

				checkAndSynchToClientServer(tableSynching, wer, null, false);
			}
		}
		for (int i = 0; i < orgTables.length; i++) {
			tableSynching = orgTables[i];
			String wer = werCls;
			if (wer != null && wer.trim().length() > 0) {
				wer += " and ad_client_id=" + AD_Client_ID;
			} else
				wer = " where ad_client_id= " + AD_Client_ID;
			if (AD_Org_ID > 0 && tableSynching.equalsIgnoreCase("m_movement") == false && tableSynching.equalsIgnoreCase("m_requisition") == false
					&& tableSynching.equalsIgnoreCase("m_inventory") == false)
				wer += " and ad_org_id=" + AD_Org_ID;
			if (tableSynching.equalsIgnoreCase("c_order") || tableSynching.equalsIgnoreCase("c_invoice") || tableSynching.equalsIgnoreCase("m_inout")) {
				HashSet<String> synched = new HashSet<String>(tablesSynched);
				checkAndSynchToClientServer(tableSynching, wer + " and docstatus in ('RE','VO') ", null, false);
				// the full pass below syncs the other documents of the table and its related tables too
				tablesSynched = synched;
			}
			checkAndSynchToClientServer(tableSynching, wer, null, false);

			if (tableSynching.equalsIgnoreCase("m_movement") || tableSynching.equalsIgnoreCase("m_inventory")) {
				checkAndSynchToClientServer(tableSynching, wer + " and docstatus in ('CO','CL','RE','VO') ", null, false);
			}
		}
		// Transactions of other orgs tied to shipment lines. M_Transaction is never recorded in
		// tablesSynched, so this comparison always runs.
		if (DBSynchronizer.checkTrxForAllOrg) {
			String wer = werCls;
			if (wer != null && wer.trim().length() > 0) {
				wer += " and ad_client_id=" + AD_Client_ID;
			} else
				wer = " where ad_client_id= " + AD_Client_ID;
			wer += " and m_inoutline_id > 0 and ad_org_id != " + AD_Org_ID;
			checkAndSynchToClientServer("M_Transaction", wer, null, false);
		}
	}

	/**
	 * Same flow as the central method with clientMisses in place of centralSvrMisses. m_storage is
	 * not rejected here but is exported by product without an id comparison.
	 */
	private static boolean checkAndSynchToClientServer(String tableName, String whereClause, String innerClause, boolean isInnerLoop) {
		if (tablesSynched.contains(tableName)) {
            return false;
        }
		String werCls = whereClause;
		StringBuffer condition = new StringBuffer(" where ");
		boolean isMajorTable = isMajorTable(tableName);
		if (innerClause != null && innerClause.trim().length() > 0 && isMajorTable == false) {
			werCls = innerClause;
			condition = new StringBuffer(innerClause);
		} else {
			if (isInnerLoop) {
				// When tableinLoop is m_inoutline, set when m_inoutline was handled as a depended
				// table, the inner clause already lists m_inoutline ids, so m_transaction uses it
				// directly.
				if ((tableName.equalsIgnoreCase("m_transaction") == false && tableName.equalsIgnoreCase("m_movementlineconfirm") == false) || tableinLoop.equalsIgnoreCase("m_inoutline")) {
                    if (tableName.equalsIgnoreCase("m_storage")) {
                        // Example: under m_movement with inner clause " where m_movement_ID in
                        // (2)", storage is limited to products on those movements' lines.
                        werCls = " where m_product_id in (select m_product_id from " + tableinLoop + "line " + innerClause + ")";
                    } else {
                        werCls = innerClause;
                        if (isMajorTable)
                            tableinLoop = tableName;
                    }
                }

                else {
                    werCls = " where " + tableinLoop + "line_id in (select " + tableinLoop + "line_id from " + tableinLoop + "line " + innerClause + ")";
                }

			} else
				tableinLoop = tableName;
			ArrayList<Integer> centralSvrIds = new ArrayList<Integer>();
			ArrayList<Integer> clientIds = new ArrayList<Integer>();
			// m_storage skips both lookups. Its lists stay empty, so it reaches the export only
			// through the name check below.
			if (tableName.equalsIgnoreCase("m_storage") == false) {
				centralSvrIds = DBSynchronizer.getIds(DBSynchronizer.conn1, tableName, werCls, true);
				clientIds = DBSynchronizer.getIds(DBSynchronizer.conn2, tableName, werCls, false);

				System.err.print("size on " + tableName + " in");
				if (centralSvrIds == null) {
                    return false;
                }
				System.err.print(" cetral server : " + centralSvrIds.size());
				if (clientIds == null) {
                    return false;
                }
				System.err.print(" - client : " + clientIds.size());
			}
			System.err.println();
			// ids present on only one side
			ArrayList<Integer> total = new ArrayList<Integer>();
			total.addAll(clientIds);
			total.addAll(centralSvrIds);
			total.removeAll(clientIds);
			ArrayList<Integer> clientMisses = new ArrayList<Integer>(total);
			total.addAll(clientIds);

			total.removeAll(centralSvrIds);
			ArrayList<Integer> centralSvrMisses = new ArrayList<Integer>(total);
			if (clientMisses.size() > 0 || centralSvrMisses.size() > 0) {
				System.out.println("clientMisses " + clientMisses);
				System.out.println("centralSvrMisses " + centralSvrMisses);
			}
			// m_movementlineconfirm and m_storage are exported with their own clause whether or
			// not ids differ.
			if (clientMisses.size() > 0 || tableName.equalsIgnoreCase("m_movementlineconfirm") || tableName.equalsIgnoreCase("m_storage")) {
				if (tableName.equalsIgnoreCase("m_movementlineconfirm") == false && tableName.equalsIgnoreCase("m_storage") == false) {
                    if (innerClause != null && innerClause.trim().length() > 0 && isInnerLoop == false) {

					} else {
                        condition.append(tableName + "_ID in (");
                        for (Integer id : clientMisses) {
                            condition.append(id).append(",");
                        }
                        condition.deleteCharAt(condition.length() - 1);
                        condition.append(")");
                    }
				} else {
                    condition = new StringBuffer(werCls);
                }
				System.err.println("Synching " + tableName + " ,its related and depended tables");
			} else {
				System.err.println("No misses on client server for table " + tableName);
				return false;
			}
		}
		if (tableName.equalsIgnoreCase("c_order") || (tableName.equalsIgnoreCase("c_invoice") && tableSynching.equalsIgnoreCase("c_order") == false)) {
			DBSynchronizer.tableName = "C_Payment";
			DBSynchronizer.whereClause = condition.toString() + " excludecolumn c_order_id,c_invoice_id";
			DBSynchronizer.executeQueryCreateXMLs();
		}
		if (tableName.equalsIgnoreCase("c_bpartner")) {
			DBSynchronizer.tableName = "c_bpartner_loyalty";
			DBSynchronizer.whereClause = condition.toString() + " excludecolumn c_bpartner_id";
			DBSynchronizer.executeQueryCreateXMLs();
		}
		if (dependedTables.get(tableName) != null) {
			String depends[] = dependedTables.get(tableName);
			for (int i = 0; i < depends.length; i++) {
				checkAndSynchToClientServer(depends[i], whereClause, null, false);

			}
		}
		DBSynchronizer.tableName = tableName;
		DBSynchronizer.whereClause = condition.toString();
		DBSynchronizer.executeQueryCreateXMLs();
		// m_storage, like m_transaction, stays unrecorded so each parent line table can export it
		// again.
		if (tableName.equalsIgnoreCase("m_transaction") == false && tableName.equalsIgnoreCase("m_storage") == false) {
			tablesSynched.add(tableName);
		}
		if (relatedTables.get(tableName) != null) {
			String depends[] = relatedTables.get(tableName);
			if (tableName.equalsIgnoreCase("C_ElementValue")) {
				condition = condition.replace(condition.indexOf("c_elementvalue_ID"), condition.indexOf("_ID"), "Account");

			}
			for (int i = 0; i < depends.length; i++) {
				checkAndSynchToClientServer(depends[i], whereClause, condition.toString(), true);
			}
		}
		return true;
	}

	/**
	 * Sends masters only. It does not correct movement statuses. ad_sequence goes first with the
	 * client filter alone, ignoring werCls.
	 */
	public static void autoSynchClientServerOnlyMasters(int AD_Client_ID, int AD_Org_ID, String werCls) {
		putValues();
		tablesSynched = new HashSet<String>();
		checkAndSynchToClientServer("ad_sequence", " where ad_client_id= " + AD_Client_ID, null, false);

		for (int i = 0; i < masterTables.length; i++) {
			if (masterTables[i].endsWith("*")) {
				tableSynching = masterTables[i].replace("*", "");
				String wer = werCls;
				if (wer != null && wer.trim().length() > 0) {
					wer += " and ad_client_id=0";
				} else
					wer = " where ad_client_id=0 ";
				checkAndSynchToClientServer(tableSynching, wer, null, false);
			} else {
				tableSynching = masterTables[i];
				String wer = werCls;
				if (wer != null && wer.trim().length() > 0) {
					wer += " and ad_client_id=" + AD_Client_ID;
				} else
					wer = " where ad_client_id= " + AD_Client_ID;

				checkAndSynchToClientServer(tableSynching, wer, null, false);
			}
		}
	}
	
	
	/**
	 * Exports m_storage for the whole client filter in one call. It does not compare ids, fill the
	 * maps or touch tablesSynched.
	 */
	public static void autoSynchMStorageValues(int AD_Client_ID, int AD_Org_ID, String werCls) {
		
		String wer = werCls;
		if (wer != null && wer.trim().length() > 0) {
			wer += " and ad_client_id=" + AD_Client_ID;
		} else
			wer = " where ad_client_id= " + AD_Client_ID;

		DBSynchronizer.tableName = "m_storage";
		DBSynchronizer.whereClause= wer;
		DBSynchronizer.executeQueryCreateXMLs();
		
	}

	/**
	 * Each put replaces the same keys, so calling this on every entry leaves the maps unchanged
	 * after the first time.
	 */
	private static void putValues() {
		relatedTables.put("u_webmenu", new String[] { "u_webmenu_attribute" });
		relatedTables.put("c_elementvalue", new String[] { "c_validcombination" });
		relatedTables.put("m_product", new String[] { "m_product_acct", "m_productprice" });
		relatedTables.put("m_product_category", new String[] { "m_product_category_acct" });
		relatedTables.put("ad_role", new String[] { "ad_process_access", "ad_role_orgaccess", "ad_user_roles", "u_rolemenu", "u_webmenu_preference",
				"ad_document_action_access" });
		relatedTables.put("c_bpartner", new String[] { "ad_user", "c_bp_employee_acct", "c_bp_customer_acct", "c_bp_vendor_acct", "c_bpartner_location",
				"c_bpartner_loyalty" });
		relatedTables.put("c_order", new String[] { "c_ordertax", "c_orderline" });
		relatedTables.put("c_invoice", new String[] { "c_invoicetax", "m_inout", "c_invoiceline", "c_loyaltypoints" });
		relatedTables.put("m_inout", new String[] { "m_inoutline" });
		relatedTables.put("c_cash", new String[] { "c_cashline" });
		relatedTables.put("m_inoutline", new String[] { "m_transaction" });
		relatedTables.put("c_bankstatement", new String[] { "c_bankstatementline" });
		relatedTables.put("m_inventory", new String[] { "m_inventoryline" });
		relatedTables.put("m_inventoryline", new String[] { "m_transaction" });
		relatedTables.put("m_movementline", new String[] { "m_transaction", "m_movementlineconfirm", "m_storage" });
		relatedTables.put("m_movement", new String[] { "m_movementconfirm", "m_movementline" });
		relatedTables.put("c_payment", new String[] { "c_bankstatementline" });
		relatedTables.put("c_charge", new String[] { "c_charge_acct" });
		relatedTables.put("m_pricelist_version", new String[] { "m_productprice" });
		relatedTables.put("c_allocationhdr", new String[] { "c_allocationline" });
		relatedTables.put("c_cashbook", new String[] { "c_cashbook_acct" });
		relatedTables.put("c_bankaccount", new String[] { "c_bankaccount_acct" });
		relatedTables.put("u_posterminal", new String[] { "u_posterminalconfig", "u_posterminalpayment" });
		relatedTables.put("m_attribute", new String[] { "m_attributeinstance" });
		relatedTables.put("m_attributeset", new String[] { "m_attributesetinstance", "m_attributeuse" });
		relatedTables.put("m_requisition", new String[] { "m_requisitionline" });
		relatedTables.put("ad_process", new String[] { "ad_process_para", "ad_process_access" });

		dependedTables.put("c_bankstatementline", new String[] { "c_bankstatement" });
		dependedTables.put("u_posterminalpayment", new String[] { "c_paymenttype" });
		dependedTables.put("c_invoiceline", new String[] { "m_inoutline" });
		dependedTables.put("m_discountschemabreak", new String[] { "m_discountschema" });
		dependedTables.put("m_productprice", new String[] { "m_product" });
	}

	/**
	 * Major tables are id-compared even when reached as children. Starred master entries match
	 * only with the star included.
	 */
	private static boolean isMajorTable(String tableName) {
		if (tableName.equalsIgnoreCase("m_transaction") || tableName.equalsIgnoreCase("m_movementlineconfirm") || tableName.equalsIgnoreCase("m_storage"))
			return true;
		for (int i = 0; i < masterTables.length; i++) {
			if (masterTables[i].equalsIgnoreCase(tableName))
				return true;
		}
		for (int i = 0; i < orgTables.length; i++) {
			if (orgTables[i].equalsIgnoreCase(tableName))
				return true;
		}
		return false;
	}

	// completes movements that already have transactions and reopens completed ones that have none
	private static void updateMovementTables(int AD_Client_ID, Connection con) {
		// Moves movements in IP status that have at least one transaction on a line to CO with
		// docaction CL, for this client only.
		String sql = "update m_movement set docstatus ='CO', docaction='CL' where m_movement_id in (select distinct m.m_movement_id from m_movement m join m_movementline ml on ml.m_movement_id=m.m_movement_id join m_transaction t on t.m_movementline_id=ml.m_movementline_id where m.docstatus in ('IP') and m.ad_client_id="
				+ AD_Client_ID + ")";
		String sql1 = "update m_movement set docstatus='IP' where m_movement_id in (select distinct m.m_movement_id from m_movement m join m_movementline ml on ml.m_movement_id=m.m_movement_id left join m_transaction t on t.m_movementline_id=ml.m_movementline_id where m.docstatus in ('CO','CL','RE','VO') and t.m_movementline_id is null and m.ad_client_id="
				+ AD_Client_ID + ")";

		// Each update has its own statement, closed in finally. A failure in the first is printed
		// and the second still runs. No commit is issued here, so the connection's auto-commit
		// setting decides whether the changes persist.
		Statement pstmt = null;
		try {
			pstmt = con.createStatement();
			int a = pstmt.executeUpdate(sql);
			System.err.println(" Update " + a);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		try {
			pstmt = con.createStatement();
			int a = pstmt.executeUpdate(sql1);
			System.err.println(" Update " + a);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
