-- Stand-in for the ERP's database schema (ADempiere's), which these machines lack: in an empty
-- PostgreSQL database it makes only the tables and columns that this project's SQL names, and a
-- plain seed (the system client 0, one client with one organisation, AD_Table, AD_Column and
-- AD_Sequence rows). It is not the ERP's own schema.
-- psql -v ON_ERROR_STOP=1 -h localhost -U adempiere -d <database> -f stubs/erp_schema.sql

CREATE TABLE ad_system (ad_system_id numeric(10) PRIMARY KEY, version varchar(20));
CREATE TABLE ad_table (ad_table_id numeric(10) PRIMARY KEY, ad_client_id numeric(10) DEFAULT 0,
	tablename varchar(40), isview char(1) DEFAULT 'N');
CREATE TABLE ad_column (ad_column_id numeric(10) PRIMARY KEY, ad_client_id numeric(10) DEFAULT 0,
	ad_table_id numeric(10), columnname varchar(40), columnsql varchar(2000));
CREATE TABLE m_storage (m_product_id numeric(10), m_locator_id numeric(10), ad_client_id numeric(10),
	ad_org_id numeric(10), isactive char(1) DEFAULT 'Y', created timestamp DEFAULT now(),
	updated timestamp DEFAULT now(), PRIMARY KEY (m_product_id, m_locator_id));

-- Every other table: <table>_id as its key (else the column after '='), the client,
-- organisation, active flag and dates, then the columns named after the colon.
DO $$
DECLARE
	t text;
	name text;
	key text;
	setup text := 'createdby numeric(10) DEFAULT 0, updatedby numeric(10) DEFAULT 0, value varchar(60), name varchar(60)';
BEGIN
	FOREACH t IN ARRAY ARRAY[
		'ad_client: name varchar(60), modelvalidationclasses varchar(255), ad_replicationstrategy_id numeric(10), iscostimmediate char(1)',
		'ad_org: name varchar(60)', 'ad_orginfo=ad_org_id: currentnextmin numeric(10), currentnextmax numeric(10)',
		'ad_sysconfig: name varchar(60), value varchar(255)',
		'ad_sequence: name varchar(60), istableid char(1), currentnext numeric(10)',
		'exp_processor_type: ' || setup || ', javaclass varchar(255)',
		'exp_processor: ' || setup || ', exp_processor_type_id numeric(10), host varchar(60), port numeric(10)',
		'exp_processorparameter: ' || setup || ', exp_processor_id numeric(10), parametervalue varchar(255)',
		'exp_format: ' || setup || ', ad_table_id numeric(10), version varchar(40)',
		'exp_formatline: ' || setup || ', ad_column_id numeric(10), exp_embeddedformat_id numeric(10), exp_format_id numeric(10), ismandatory char(1), ispartuniqueindex char(1), dateformat varchar(40)',
		'imp_processor_type: ' || setup || ', javaclass varchar(255)',
		'imp_processor: ' || setup || ', imp_processor_type_id numeric(10), frequencytype char(1), frequency numeric(10), host varchar(60), port numeric(10), account varchar(60), passwordinfo varchar(255)',
		'imp_processorparameter: ' || setup || ', imp_processor_id numeric(10), parametervalue varchar(255)',
		'imp_processorlog: imp_processor_id numeric(10)',
		'ad_replicationstrategy: ' || setup || ', exp_processor_id numeric(10)',
		'ad_replicationtable: ' || setup || ', ad_replicationstrategy_id numeric(10), ad_table_id numeric(10), replicationtype char(1)',
		'ad_replicationdocument: ' || setup || ', ad_replicationstrategy_id numeric(10), c_doctype_id numeric(10), replicationtype char(1), ad_table_id numeric(10)',
		'ad_replication:', 'ad_modelvalidator: ' || setup || ', modelvalidationclass varchar(255), entitytype varchar(40)',
		'c_acctprocessor:', 'r_requestprocessor:', 'ad_workflowprocessor:', 'ad_alertprocessor:', 'ad_scheduler:',
		'ad_ldapprocessor:', 'ws_application:', 'u_webmenu: category varchar(60)', 'u_webmenu_attribute: u_webmenu_id numeric(10)',
		'u_rolemenu: ad_role_id numeric(10)', 'u_webmenu_preference: ad_role_id numeric(10)',
		'c_loyaltyredemption:', 'c_loyaltypoints: c_invoice_id numeric(10)', 'c_voucher:', 'c_voucher_redeem:', 'c_loyaltytype:',
		'c_order: docstatus char(2)', 'c_orderline: c_order_id numeric(10)', 'c_ordertax=c_order_id:',
		'c_invoice: docstatus char(2)', 'c_invoiceline: c_invoice_id numeric(10)', 'c_invoicetax=c_invoice_id:',
		'c_payment: c_order_id numeric(10), c_invoice_id numeric(10)', 'c_paymenttype:',
		'm_inout: docstatus char(2), c_invoice_id numeric(10)', 'm_inoutline: m_inout_id numeric(10)',
		'c_cash:', 'c_cashline: c_cash_id numeric(10)', 'c_cashbook:', 'c_cashbook_acct: c_cashbook_id numeric(10)',
		'c_bankstatement:', 'c_bankstatementline: c_bankstatement_id numeric(10), c_payment_id numeric(10)',
		'c_bank:', 'c_bankaccount:', 'c_bankaccount_acct: c_bankaccount_id numeric(10)',
		'c_allocationhdr:', 'c_allocationline: c_allocationhdr_id numeric(10)',
		'm_transaction: m_inoutline_id numeric(10), m_inventoryline_id numeric(10), m_movementline_id numeric(10)',
		'm_inventory: docstatus char(2)', 'm_inventoryline: m_inventory_id numeric(10)',
		'm_movement: docstatus char(2), docaction char(2)', 'm_movementline: m_movement_id numeric(10), m_product_id numeric(10)',
		'm_movementconfirm: m_movement_id numeric(10)', 'm_movementlineconfirm: m_movementline_id numeric(10)',
		'm_requisition:', 'm_requisitionline: m_requisition_id numeric(10)', 'm_matchinv:', 'm_matchpo:',
		'm_product:', 'm_product_acct: m_product_id numeric(10)', 'm_product_category:',
		'm_product_category_acct: m_product_category_id numeric(10)', 'm_pricelist_version:',
		'm_productprice: m_product_id numeric(10), m_pricelist_version_id numeric(10)',
		'm_discountschema:', 'm_discountschemabreak:', 'm_costelement:', 'm_warehouse:', 'm_locator:',
		'm_attribute:', 'm_attributeinstance: m_attribute_id numeric(10)', 'm_attributeset:',
		'm_attributesetinstance: m_attributeset_id numeric(10)', 'm_attributeuse: m_attributeset_id numeric(10)',
		'ad_process:', 'ad_process_para: ad_process_id numeric(10)',
		'ad_process_access: ad_role_id numeric(10), ad_process_id numeric(10)', 'ad_role:', 'ad_role_orgaccess: ad_role_id numeric(10)',
		'ad_user: c_bpartner_id numeric(10)', 'ad_user_roles: ad_role_id numeric(10)',
		'ad_document_action_access: ad_role_id numeric(10)', 'c_bpartner:',
		'c_bpartner_location: c_bpartner_id numeric(10)', 'c_bpartner_loyalty: c_bpartner_id numeric(10)',
		'c_bp_employee_acct: c_bpartner_id numeric(10)', 'c_bp_customer_acct: c_bpartner_id numeric(10)',
		'c_bp_vendor_acct: c_bpartner_id numeric(10)', 'c_location:', 'c_uom:', 'c_doctype:',
		'c_elementvalue:', 'c_validcombination: account_id numeric(10)', 'c_chargetype:', 'c_charge:',
		'c_charge_acct: c_charge_id numeric(10)', 'u_posterminal:', 'u_posterminalconfig: u_posterminal_id numeric(10)',
		'u_posterminalpayment: u_posterminal_id numeric(10)'
	] LOOP
		name := split_part(split_part(t, ':', 1), '=', 1);
		key := coalesce(nullif(split_part(split_part(t, ':', 1), '=', 2), ''), name || '_id');
		EXECUTE format('CREATE TABLE %I (%I numeric(10) PRIMARY KEY, %s%s)', name, key,
			replace('ad_client_id numeric(10) DEFAULT 0, ad_org_id numeric(10) DEFAULT 0, isactive char(1) DEFAULT ''Y'', '
				|| 'created timestamp DEFAULT now(), updated timestamp DEFAULT now()', key || ' numeric(10) DEFAULT 0, ', ''),
			coalesce(', ' || nullif(trim(split_part(t, ':', 2)), ''), ''));
	END LOOP;
END $$;

INSERT INTO ad_system VALUES (0, '3.5.4');
INSERT INTO ad_client (ad_client_id, name) VALUES (0, 'System'), (1000000, 'Example Trading Co');
INSERT INTO ad_org (ad_org_id, ad_client_id, name) VALUES (1000000, 1000000, 'Main Store');
INSERT INTO ad_orginfo (ad_org_id, ad_client_id) VALUES (1000000, 1000000);
INSERT INTO ad_sysconfig (ad_sysconfig_id, ad_client_id, name, value) VALUES (1000000, 1000000, 'CLIENT_ACCOUNTING', 'I');

-- AD_Table ids: those of ReplicationExportSetup's lists for the tables they stand for, the
-- others from 1000000 on.
INSERT INTO ad_table (ad_table_id, tablename)
SELECT coalesce(ids.id, 1000000 + row_number() OVER (ORDER BY ids.id NULLS FIRST, c.relname)), c.relname
FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace AND n.nspname = current_schema()
LEFT JOIN (VALUES ('ad_user', 114), ('ad_role', 156), ('ad_user_roles', 157), ('ad_role_orgaccess', 422),
	('ad_process', 284), ('ad_document_action_access', 53012), ('c_bpartner', 291), ('c_bpartner_location', 293),
	('c_bp_customer_acct', 183), ('c_bp_employee_acct', 184), ('c_bp_vendor_acct', 185), ('c_location', 162),
	('c_uom', 146), ('c_doctype', 217), ('c_elementvalue', 188), ('c_validcombination', 176), ('c_bank', 296),
	('c_bankaccount', 297), ('c_bankaccount_acct', 391), ('c_charge', 313), ('c_charge_acct', 396),
	('c_chargetype', 53176), ('c_cashbook', 408), ('c_cashbook_acct', 409), ('c_cash', 407), ('c_cashline', 410),
	('c_order', 259), ('c_orderline', 260), ('c_ordertax', 314), ('c_invoice', 318), ('c_invoiceline', 333),
	('c_invoicetax', 334), ('c_payment', 335), ('c_bankstatement', 392), ('c_bankstatementline', 393),
	('c_allocationhdr', 735), ('c_allocationline', 390), ('m_product', 208), ('m_product_category', 209),
	('m_product_acct', 273), ('m_product_category_acct', 401), ('m_warehouse', 190), ('m_locator', 207),
	('m_storage', 250), ('m_transaction', 329), ('m_inout', 319), ('m_inoutline', 320), ('m_inventory', 321),
	('m_inventoryline', 322), ('m_movement', 323), ('m_movementline', 324), ('m_movementconfirm', 727),
	('m_movementlineconfirm', 728), ('m_pricelist_version', 295), ('m_productprice', 251), ('m_matchinv', 472),
	('m_matchpo', 473), ('m_requisition', 702), ('m_requisitionline', 703), ('m_attribute', 562),
	('m_attributeset', 560), ('m_attributesetinstance', 559), ('m_attributeinstance', 561),
	('m_attributeuse', 563), ('m_discountschema', 475), ('m_discountschemabreak', 476), ('m_costelement', 770)
	) AS ids (name, id) ON ids.name = c.relname
WHERE c.relkind = 'r';

INSERT INTO ad_column (ad_column_id, ad_table_id, columnname)
SELECT row_number() OVER (ORDER BY t.ad_table_id, c.ordinal_position), t.ad_table_id, c.column_name
FROM ad_table t JOIN information_schema.columns c ON c.table_name = t.tablename AND c.table_schema = current_schema();

INSERT INTO ad_sequence (ad_sequence_id, name, istableid, currentnext)
SELECT row_number() OVER (ORDER BY ad_table_id), tablename, 'Y', 1000000 FROM ad_table;
