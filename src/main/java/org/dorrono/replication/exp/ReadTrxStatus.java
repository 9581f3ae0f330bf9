/*
 * Polls the trxreplicationstatus table once a minute for transaction failures that are not yet
 * sent, not self and not corrected. Each failure becomes a TrxFailure XML document, a closing
 * TransactionEnd document is added, and the serialized documents are written as one file into both
 * the message directory and its backup. Only when both writes succeed are the rows flagged
 * isSent='Y', which keeps them out of later polls. File names come from the export counter held by
 * ExportMessages, and each write advances it.
 */
package org.dorrono.replication.exp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dorrono.replication.common.DB;
import org.dorrono.replication.imp.StandAloneImport;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class reads if there is any transaction failure
 * and informs the concerned server
 */
public class ReadTrxStatus extends Thread {
    /**
     * Runs the polling loop on the calling thread rather than starting a new one. DB settings must
     * be set first because getFailedTrxs and updateTrxStatus use the DB connection.
     */
    public static void main(String[] args) {
        ExportMessages.setDBSettings();
        new ReadTrxStatus().run();
    }

    @Override
    public void run() {
        // Called once, before any file name is taken from the export counter.
        ExportMessages.skipUsedExportCounters();
        while (true) {
        	// keep fetching the failed transactions
            List<TrxStatus> trxStatus = getFailedTrxs();

            if (trxStatus != null && trxStatus.size() > 0) {
                List<Document> docs = createTrxFailureXMLs(trxStatus);
                // createTrxFailureXMLs never returns null, so the add below is always reached.
                if (docs == null || docs.size() == 0) {
                    System.out.println("no docs ");
                }
                // The end document is added last, so each written file ends with the
                // TransactionEnd element.
                Document endDoc = createTrxEndDocument();
                docs.add(endDoc);
                boolean written = writeToFiles(docs);
                // Rows are marked sent only after both files are written. If a write fails, or the
                // process stops between the two steps, the same failures are written again on the
                // next poll.
                Iterator<TrxStatus> itr = trxStatus.iterator();
                while (written && itr.hasNext()) {
                    TrxStatus status = itr.next();
                    // Each row gets its own update. A failed update is only printed, so that row
                    // stays isSent='N' and is sent again on the next poll.
                    updateTrxStatus(DB.getConnectionID(), status);
                }
                
            }
            try {
                // Sleeps one minute between polls. An interrupt is printed and polling continues,
                // because the loop has no exit.
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Create the end document to be uploaded
     * @return
     */
    private Document createTrxEndDocument() {
        // Returns null if a document builder cannot be created.
        Document trxEndDoc = null;
        try {
        	
            trxEndDoc = createNewDocument();
            Element rootElement = trxEndDoc.createElement("TransactionEnd");
            rootElement.setAttribute("TransactionName", "TransactionStatus");
            // ReplicationEvent carries StandAloneImport.TYPE_AFTER_TXN, and failedInCentralServer
            // carries ExportMessages.isCentralServer().
            rootElement.setAttribute("ReplicationEvent", String.valueOf(StandAloneImport.TYPE_AFTER_TXN));
            rootElement.setAttribute("failedInCentralServer", String.valueOf(ExportMessages.isCentralServer()));
            trxEndDoc.appendChild(rootElement);

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return trxEndDoc;
    }

    /**
     * Updates the status of the failure and prevents
     * from being fetched for next time
     * @param conn
     * @param trxStatus
     */
    private void updateTrxStatus(Connection conn, TrxStatus trxStatus) {
        PreparedStatement pstmt = null;
        try {
            // Setting isSent='Y' excludes the row from the isSent='N' condition in getFailedTrxs.
            String sql = "UPDATE trxreplicationstatus SET isSent='Y' where trxstatus_id = ?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, trxStatus.getTrxStatusId());
            pstmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (pstmt != null)
                    pstmt.close();
                pstmt = null;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Writes the failure messages to the message directory and its backup
     * @param docs
     */
    private boolean writeToFiles(List<Document> docs) {
        // All documents go into one string, each followed by a newline, and that same string is
        // written to both directories.
        String content = "";
        try {
            Iterator<Document> itr = docs.iterator();
            while (itr.hasNext()) {
                Document doc = itr.next();
                content = content + getMsgFromDocumennt(doc) + "\n";
            }
            File msgDir = new File(ExportMessages.getJmsMsgDir());
            File jmsBackup = new File(ExportMessages.getJmsMsgBackup());
            writeToFile(msgDir, content);
            writeToFile(jmsBackup, content);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns false so the caller leaves the rows unsent, including a failure
            // that comes after the first file was already written.
            return false;
        }
        return true;
    }

    private void writeToFile(File msgDir, String content) throws IOException {
        PrintWriter pw = null;
        FileWriter fw = null;
        try {
            if (msgDir == null || !msgDir.exists()) {
                // mkdir creates only the last directory level, so the parent must already exist.
                msgDir.mkdir();
            }
            int counter = ExportMessages.getExportCounter();
            // Each call takes one counter value, so the two files of a batch get consecutive
            // numbers. With counter 5 the message file is 5trxFailure.xml, the backup is
            // 6trxFailure.xml, and the counter is left at 7.
            File trxFailureFile = new File(msgDir + File.separator + counter++ + "trxFailure.xml");
            ExportMessages.setExportCounter(counter);
            if (trxFailureFile == null || !trxFailureFile.exists()) {
                trxFailureFile.createNewFile();
            }
            // A FileWriter without append replaces any content already in the file.
            fw = new FileWriter(trxFailureFile);
            pw = new PrintWriter(fw);

            pw.write(content);
        } catch (IOException e) {
            e.printStackTrace();
            // The exception is rethrown after printing so that writeToFiles reports failure, and
            // the finally block still attempts to close the writers.
            throw e;
        } finally {
            try {
                fw.flush();
                pw.close();
                pw = null;
                fw.close();
                fw = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates an XML doc to notify the concerned server about the failure
     * In case there are multiple failures, returns multiple xmls
     * @param trxs
     * @return
     */
    private List<Document> createTrxFailureXMLs(List<TrxStatus> trxs) {
        List<Document> docs = new ArrayList<Document>();
        Iterator<TrxStatus> itr = trxs.iterator();
        Document doc = null;
        try {
            while (itr.hasNext()) {
                // A separate document is built for each failure, because a DOM document holds only
                // one root element.
                doc = createNewDocument();
                TrxStatus trxStatus = itr.next();
                Element trxFailure = doc.createElement("TrxFailure");
                trxFailure.setAttribute("TransactionName", trxStatus.getTrxName());
                trxFailure.setAttribute("ClientID", String.valueOf(trxStatus.getAD_Client_ID()));
                trxFailure.setAttribute("uniqueIdentifier", ExportMessages.getUniqID());
                trxFailure.setAttribute("producedBy", trxStatus.getProducedBy());
                trxFailure.setAttribute("failedIn", trxStatus.getFailedIn());
                trxFailure.setAttribute("failedInCentralServer", String.valueOf(ExportMessages.isCentralServer()));
                doc.appendChild(trxFailure);
                docs.add(doc);
            }
        } catch (Exception e) {
            // On an exception, the documents built so far are still returned.
            e.printStackTrace();
        }
        return docs;
    }

    public static Document createNewDocument() throws ParserConfigurationException {
        Document result = null;

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        result = documentBuilder.newDocument();
        result.setXmlStandalone(true);

        return result;
    }

    /**
     * Gets the failed transactions
     * @return
     */
    private List<TrxStatus> getFailedTrxs() {
        List<TrxStatus> result = new ArrayList<TrxStatus>();
        // Only rows with isSent, isSelf and isCorrected all 'N' are read, and isSent is the flag
        // that updateTrxStatus sets.
        String sql = "SELECT trxstatus_id,trxname,failedin,producedby,reason,AD_Client_ID " + "FROM trxreplicationstatus WHERE " + "isSent='N' and isSelf='N'and isCorrected='N'";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = DB.prepareStatement(sql, null);
            rs = pstmt.executeQuery();
            while (rs.next()) {

                TrxStatus trxStatus = new TrxStatus();
                trxStatus.setTrxStatusId(rs.getInt("trxstatus_id"));
                trxStatus.setTrxName(rs.getString("trxname"));
                trxStatus.setFailedIn(rs.getString("failedin"));
                trxStatus.setProducedBy(rs.getString("producedby"));
                trxStatus.setReason(rs.getString("reason"));
                trxStatus.setAD_Client_ID(rs.getInt("AD_Client_ID"));
                result.add(trxStatus);
            }

            rs.close();
            pstmt.close();
        } catch (Exception e) {
            System.out.println("Could not fetch trxreplicationstatus record" + e.toString());
            e.printStackTrace();
            DB.close(rs, pstmt);
            DB.closeTarget();
        }
        rs = null;
        pstmt = null;
        return result;
    }
    private String getMsgFromDocumennt(Document document) {
        String msg = null;
        try {
            TransformerFactory tranFactory = TransformerFactory.newInstance();
            Transformer aTransformer = tranFactory.newTransformer();
            // Produces indented text, which is what writeToFiles concatenates, and returns null if
            // serialization fails.
            aTransformer.setOutputProperty("indent", "yes");
            Source src = new DOMSource(document);
            Writer writer = new StringWriter();
            Result dest = new StreamResult(writer);
            aTransformer.transform(src, dest);
            msg = writer.toString();

        } catch (Exception ex) {
            System.out.println("Exception while getting string content from the XML Document");
            ex.printStackTrace();
        }
        return msg;
    }
}
