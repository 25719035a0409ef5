package com.misarel.fsm.server.nwa_mgr;

import com.misarel.fsm.lib.algorithm.DOMUtils;
import com.misarel.fsm.lib.msg.FSMMsgType;

import etms.nwa.AddressFieldId;
import etms.nwa.EtmsNwa;
import etms.nwa.events.DataMessage;
import etms.nwa.events.FtpReplyMessage;
import etms.nwa.events.Message;
import etms.nwa.events.MessageAdapter;
import etms.nwa.events.MessageHeader;
import etms.nwa.events.ReconfigureMessage;
import etms.nwa.events.StatisticsReplyMessage;
import etms.nwa.events.StatsMessage;

import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Extension of a MessageAdapter specific to the NWA network adapter server.
 * Class type: NwaMessageAdapter
 */
public final class NwaMessageAdapter extends MessageAdapter {
    
    /**
     * This is the name returned by lookupSiteName when the source site id is not known to etmsNwa.
     */
    private static String invalidSite = "invalid_site";
    
    private final NWAConnector fadtManager;
    private final NWAManager nwaManager;
    private final NumberFormat advNumFormat;

    /**
     * The number format is built once and kept for reformatting advisory numbers in
     * processAdvNumReply.
     */
    public NwaMessageAdapter(NWAConnector fadtManager, NWAManager nwaManager, EtmsNwa etmsNwa) {
        super(etmsNwa);
        this.fadtManager = fadtManager;
        this.nwaManager = nwaManager;
        advNumFormat = new DecimalFormat();
        advNumFormat.setGroupingUsed(false);
        advNumFormat.setMinimumIntegerDigits(3);
    }

    /**
     * Only packet types 3803, 3805, 1001, 1010 and 1018 are handled here. Every other header is
     * passed to the base adapter for its own dispatch. A read failure in a handled type is logged
     * and the message is dropped.
     */
    @Override
    public final void onMessage(MessageHeader mh) { //NOPMD (too many return statments)
        // Advisory number reply
        if (mh.packetType == 3803) {
            try {
                DataMessage dm = new DataMessage(mh);
                processAdvNumReply(dm);
            }
            catch (IOException e) {
                fadtManager.log(128, "Error reading in an Advisory Number Reply message from the byte stream");
            }
            return;
        }
        // Message distribution reply
        else if (mh.packetType == 3805) {
            try {
                DataMessage dm = new DataMessage(mh);
                processMsgDistReply(dm);
            }
            catch (IOException e) {
                fadtManager.log(128, "Error reading in a Message Distribution Reply message from the byte stream");
            }
            return;
        }
        // IFCNFE message error
        else if (mh.packetType == 1001) {
            try {
                DataMessage dm = new DataMessage(mh);
                // new String(byte[]) decodes with the platform default charset.
                String errorMessage = new String(dm.getData());
                String messageId = firstWord(errorMessage);
                // Unknown site ids yield the invalidSite name. That name is passed to
                // isIfcnfeSiteOperational like any real site name.
                String ifcnfeSiteName = lookupSiteName(dm);
                nwaManager.logEvent(8, "Message error from IFCNFE (" + ifcnfeSiteName + "): " + errorMessage );

                // Notify RAMS that the message could not be sent, if IFCNFE is operational:
                if (nwaManager.isIfcnfeSiteOperational(ifcnfeSiteName)) {
                    // The text after the first space becomes the error sent on, so "M12 bad
                    // address" gives "bad address". With no space, the whole text serves as both
                    // the id and the error.
                    String shortError = errorMessage;
                    int firstSpace = errorMessage.indexOf(' ');
                    if (firstSpace != -1) {
                        shortError = errorMessage.substring(firstSpace + 1);
                    }
                    // The error is forwarded only when purgeTask returns a retrieval id. A null
                    // result means nothing is sent to RAMS, though the error is still logged
                    // above.
                    String rtrvId = fadtManager.purgeTask(messageId);
                    if (rtrvId != null) {
                        nwaManager.sendFADTSendMessage(FSMMsgType.FADT_SEND_ERROR, rtrvId, shortError);
                    }
                }
            }
            catch (IOException e) {
                fadtManager.log(128, "Error reading in a FADT Error message from the byte stream");
            }
            return;
        }
        // IFCNFE message ack
        else if (mh.packetType == 1010) {
            try {
                DataMessage dm = new DataMessage(mh);
                String ackMessage = new String(dm.getData());
                String messageId = firstWord(ackMessage);
                String ifcnfeSiteName = lookupSiteName(dm);
                nwaManager.logEvent(8, "Message ack from IFCNFE (" + ifcnfeSiteName + "): " + ackMessage );

                // The task is always cancelled here but removed only when the site is not
                // operational. Otherwise the entry stays, and the error and reply branches later
                // look up the same message id through purgeTask.
                fadtManager.cancelTask(messageId);
                if (!nwaManager.isIfcnfeSiteOperational(ifcnfeSiteName)) {
                    fadtManager.removeTask(messageId);
                }
            }
            catch (IOException e) {
                fadtManager.log(128, "Error reading in FADT Ack message from the byte stream");
            }
        }
        // IFCNFE message reply
        else if (mh.packetType == 1018) {
            try {
                DataMessage dm = new DataMessage(mh);
                String replyMessage = new String(dm.getData());
                String messageId = firstWord(replyMessage);
                String ifcnfeSiteName = lookupSiteName(dm);
                nwaManager.logEvent(8, "Message reply from IFCNFE (" + ifcnfeSiteName + "): " + replyMessage );

                // Send reply to RAMS if IFCNFE still operational:
                if (nwaManager.isIfcnfeSiteOperational(ifcnfeSiteName)) {
                    String rtrvId = fadtManager.purgeTask(messageId);
                    if (rtrvId != null) {
                        nwaManager.sendFADTSendMessage(FSMMsgType.FADT_SEND_REPLY, rtrvId, null);
                    }
                }
            }
            catch (IOException e) {
                fadtManager.log(128, "Error reading in a FADT Reply message from the byte stream");
            }
        }
        else {
            super.onMessage(mh);
        }
    }

    /**
     * Invoked when a StatsLevel0 message is received.
     *
     * @param sm the StatsLevel0 message received Stats Level 0
     */
    @Override
    public final void onStatsLevel0Message(StatsMessage sm) {
        sendStatistics(sm, 0);
    }

    /**
     * Invoked when a StatsLevel1 message is received.
     *
     * @param sm
     *            the StatsLevel1 message received Stats Level 1
     */
    @Override
    public final void onStatsLevel1Message(StatsMessage sm) {
        sendStatistics(sm, 1);
    }

    /**
     * Invoked when a StatsLevel2 message is received.
     *
     * @param sm
     *            the StatsLevel2 message received Stats Level 2
     */
    @Override
    public final void onStatsLevel2Message(StatsMessage sm) {
        sendStatistics(sm, 2);
    }

    /**
     * Invoked when a StatsLevel3 message is received.
     *
     * @param sm
     *            the StatsLevel3 message received Stats Level 3
     */
    @Override
    public final void onStatsLevel3Message(StatsMessage sm) {
        sendStatistics(sm, 3);
    }

    /**
     * Invoked when a StatsLevel4 message is received.
     *
     * @param sm
     *            the StatsLevel4 message received Stats Level 4
     */
    @Override
    public final void onStatsLevel4Message(StatsMessage sm) {
        sendStatistics(sm, 4);
    }

    /**
     * Invoked when a StatsLevel5 message is received.
     *
     * @param sm
     *            the StatsLevel5 message received Stats Level 5
     */
    @Override
    public final void onStatsLevel5Message(StatsMessage sm) {
        sendStatistics(sm, 5);
    }

    /**
     * Invoked when a StatsLevel6 message is received.
     *
     * @param sm
     *            the StatsLevel6 message received Stats Level 6
     */
    @Override
    public final void onStatsLevel6Message(StatsMessage sm) {
        sendStatistics(sm, 6);
    }

    /**
     * Invoked when a StatsLevel7 message is received.
     *
     * @param sm
     *            the StatsLevel7 message received Stats Level 7
     */
    @Override
    public final void onStatsLevel7Message(StatsMessage sm) {
        sendStatistics(sm, 7);
    }

    /**
     * Invoked when a StatsLevel8 message is received.
     *
     * @param sm
     *            the StatsLevel8 message received Stats Level 8
     */
    @Override
    public final void onStatsLevel8Message(StatsMessage sm) {
        sendStatistics(sm, 8);
    }

    /**
     * Invoked when a StatsLevel9 message is received.
     *
     * @param sm
     *            the StatsLevel9 message received Stats Level 9
     */
    @Override
    public final void onStatsLevel9Message(StatsMessage sm) {
        sendStatistics(sm, 9);
    }

    /**
     * Invoked when a data message is received.
     *
     * @param dm the data message received
     * 
     */
    @Override
    public final void onDataMessage(DataMessage dm) {
        String input = new String(dm.getData());
        fadtManager.log(8, "NWAMessageAdapter: Received DataMessage \""
                        +input+"\" from " +formatSource(dm));


        // Trimming and upper-casing come before the prefix check, so " shutdown" and "ShutdownNow"
        // both shut the server down. The unsupported-command reply echoes this normalized text.
        input = input.trim().toUpperCase();
        if (input.startsWith("SHUTDOWN")) {
            fadtManager.shutdownServer();
            return;
        }
        final String output = "The "+input+" command is unsupported.";
        // send an unsupported function message back
        fadtManager.log(8, "NWAMessageAdapter: Sending DataMessage \"" +output+ "\" to " +formatSource(dm));

        try {
            // The reply goes back to the sender's source address.
            DataMessage msg = new DataMessage(dm.getHeader().srcAddress, output.getBytes());
            etmsNwa.send(msg);
        }
        catch ( Message.BadMessageParameterException e)    {
            fadtManager.log(128, "NWAMessageAdapter: BadMessageParameterException for Unsupported Message.");
        }
        catch (EtmsNwa.EtmsNwaStateException e) {
            fadtManager.log(128, "NWAMessageAdapter: EtmsNwaStateException for Unsupported Message.");
        }

    }
    /**
     * Invoked when a reconfigure message is received.
     *
     * @param rm the reconfigure message received
     * 
     */
    @Override
    public final void onReconfigureMessage(ReconfigureMessage rm) {
        final String input = rm.getConfigFileName();
        fadtManager.log(8, "NWAMessageAdapter: Received Reconfigure \""
                        +input+"\" from " +formatSource(rm));
        fadtManager.reloadAll();
    }
    /**
     * Invoked when a successful FTP Transfer message is received.
     *
     * @param ftm the successful FTP Transfer message received
     * 
     */
    @Override
    public final void onFtpTransferOkMessage(FtpReplyMessage ftm) {
        fadtManager.log(8, "NWAMessageAdapter: Received successful transfer\n"+ftm.getErrorMsg());
        // The source path is the task key. The task is cancelled and then removed, whereas a
        // failed transfer only logs and leaves the task in place.
        fadtManager.cancelTask(ftm.getSrcPath());
        fadtManager.removeTask(ftm.getSrcPath());
    }
    /**
     * Invoked when a bad FTP Transfer message is received.
     *
     * @param ftm the bad FTP Transfer message received
     * 
     */
    @Override
    public final void onFtpTransferBadMessage(FtpReplyMessage ftm) {
        fadtManager.log(8, "NWAMessageAdapter: Received failed transfer\n"+ftm.getErrorMsg());
    }

    /**
     * Process an Advisory Number Reply Message from the RAMS and send the number back to the FSM
     * 
     */
    private void processAdvNumReply(DataMessage dm) {
        // Get the message contents
        String advNumReplyMsg = new String(dm.getData());
        
        // Inititialize variables for the data we need. We'll return the number if we get it,
        // otherwise we'll enter the error handler below and set these to non-null.
        String messageId = "";
        // messageId starts non-null so the error reply below can always carry an id field, even
        // when parsing fails early.
        String advNum = null;
        String errorMsg = null;
        
        // Log the raw message from RAMS.
        nwaManager.logEvent(8, "Message from RAMS:\n" + advNumReplyMsg);
        
        try {
            // Parse out the parts from RAMS that we need
            InputSource source = new InputSource(new StringReader(advNumReplyMsg));
            // Any parse failure, or a root element other than RAMS, falls to the generic catch and
            // becomes an error reply to the FSM.
            Document doc = DOMUtils.parse(source);
            Element el = doc.getDocumentElement();
            if (!el.getTagName().equals("RAMS")) {
                throw new IllegalArgumentException("NWAMessageAdapter.onAdvNumReplyMessage: element is not RAMS");
            }
            Iterator<Element> elIt = DOMUtils.childIterator(el);

            while (elIt.hasNext()) {
                Element child = elIt.next();
                String tagName = child.getTagName();
                if (tagName.equals("uniqueMessageId")) {
                    // Use the text to extract the message ID to use in our response
                    messageId = DOMUtils.getText(child);
                }
                else if (tagName.equals("advisoryNumberResponse")) {
                    Iterator<Element> childIt = DOMUtils.childIterator(child);
                    while (childIt.hasNext()) {
                        Element childChild = childIt.next();
                        String childChildName = childChild.getTagName();
                        if (childChildName.equals("advisoryNumber")) {
                            // Use the text to get the advisory number to use in our response
                            advNum = DOMUtils.getText(childChild);
                        }
                    }
                }
                else if (tagName.equals("advisoryRequestException")) {
                    Iterator<Element> childIt = DOMUtils.childIterator(child);
                    while (childIt.hasNext()) {
                        Element childChild = childIt.next();
                        String childChildName = childChild.getTagName();
                        if (childChildName.equals("errorMsg")) {
                            // Use the text as the error message to report back
                            errorMsg = DOMUtils.getText(childChild);
                        }
                    }
                }
            } 
            
            // Verify that we have all the required fields
            if (messageId == null || (advNum == null && errorMsg == null)) {
                throw new IllegalArgumentException("NWAMessageAdapter.onAdvNumReplyMessage: missing contents");
            }
            // If RAMS sent both a number and an exception, errorMsg is set and the exception wins.
            // The number is then ignored and the error path below runs.
            if (errorMsg == null) {
                // Reformat the number and send it back to the FSM
                String advNumFormated = advNumFormat.format(Integer.parseInt(advNum));
                nwaManager.logEvent(8, "Received advisory number from RAMS: " + advNumFormated);
                nwaManager.sendAdvNumMessage(FSMMsgType.ADV_NUM_REPLY, messageId, advNumFormated);
                return;
            }
        }
        catch(NumberFormatException nfe) {
            // We received an advisory number, but it was malformed
            errorMsg = "Received advisory number response from RAMS, but it had an unexpected format: " + advNum;
        }
        catch (Exception e) {
            // Something happened while processing the message
            nwaManager.logEvent(128, "NWAMessageAdapter.onAdvNumReplyMessage: error: " + e.toString() );
            errorMsg = "Received advisory number response from RAMS, but it had an unexpected message format.";
        }
        
        // This is reached only after a caught exception or an exception reported by RAMS, because
        // the success path returns above. messageId may still be the initial value if parsing
        // failed before it was read.
        if (errorMsg != null) {
            // Send the error message back to the FSM.
            nwaManager.logEvent(128, "NWAMessageAdapter.onAdvNumReplyMessage: " + errorMsg);
            nwaManager.sendAdvNumMessage(FSMMsgType.ADV_NUM_ERROR, messageId, errorMsg);
        }
    }

    /**
     * Process a Message Distribution Reply Message from RAMS and send the result back to the FSM
     */
    private void processMsgDistReply(DataMessage dm) {
        String msgDistReplyMsg = new String(dm.getData());
        
        // Inititialize variables for the data we need.
        String messageId = "";
        String success = null;
        boolean advisoryDistributionSuccess = false;
        String errorMsg = null;
        
        // Log the raw message from RAMS.
        nwaManager.logEvent(8, "Message from RAMS:\n" + msgDistReplyMsg);
        
        try {
            // Parse out the parts from RAMS that we need
            InputSource source = new InputSource(new StringReader(msgDistReplyMsg));
            Document doc = DOMUtils.parse(source);
            Element el = doc.getDocumentElement();
            if (!el.getTagName().equals("RAMS")) {
                throw new IllegalArgumentException("NWAMessageAdapter.onMsgDistReplyMessage: element is not RAMS");
            }
            Iterator<Element> elIt = DOMUtils.childIterator(el);

            while (elIt.hasNext()) {
                Element child = elIt.next();
                String tagName = child.getTagName();
                if (tagName.equals("uniqueMessageId")) {
                    // Use the text to extract the message ID to use in our response
                    messageId = DOMUtils.getText(child);
                }
                else if (tagName.equals("advisoryDistributionResponse")) {
                    Iterator<Element> childIt = DOMUtils.childIterator(child);
                    while (childIt.hasNext()) {
                        Element childChild = childIt.next();
                        String childChildName = childChild.getTagName();
                        if (childChildName.equals("success")) {
                            // Use the text to get the distribution result to use in our response
                            success = DOMUtils.getText(childChild);
                            // The comparison is case-insensitive, so "true" and "True" both count
                            // as success. Any other value counts as failure.
                            advisoryDistributionSuccess = "TRUE".equals(success.toUpperCase());
                        }
                        else if (childChildName.equals("errorText")) {
                            errorMsg = DOMUtils.getText(childChild);
                        }
                    }
                }
            } 
            
            // Verify that we have all the required fields
            if (messageId == null || success == null || (!advisoryDistributionSuccess && errorMsg == null)) {
                throw new IllegalArgumentException("NWAMessageAdapter.onMsgDistReplyMessage: missing contents");
            }
            if (advisoryDistributionSuccess) {
                // Send success code back to the FSM
                nwaManager.logEvent(8, "Received message distribution success from RAMS");
                // The raw success text is forwarded, not the normalized form, so "true" is sent as
                // "true".
                nwaManager.sendMsgDistMessage(FSMMsgType.MSG_DIST_REPLY, messageId, success);
                return;
            } 
        }
        catch (Exception e) {
         // Something happened while processing the message
            nwaManager.logEvent(128, "NWAMessageAdapter.onMsgDistReplyMessage: error: " + e.toString() );
            errorMsg = "Received message distribution response from RAMS, but it had an unexpected message format.";
        }
        
        // The error text is either the errorText from RAMS for a failed distribution or the
        // generic text set in the catch above.
        if (errorMsg != null) {
            // Send the error message back to the FSM.
            nwaManager.logEvent(128, "NWAMessageAdapter.onMsgDistReplyMessage: " + errorMsg);
            nwaManager.sendMsgDistMessage(FSMMsgType.MSG_DIST_ERROR, messageId, errorMsg);
        }

    }

    /**
     * Requests for every level go through this one method and are serialized on this adapter
     * instance. The reply is sent to the requester's source address.
     */
    private synchronized void sendStatistics(StatsMessage sm, int level) {
        fadtManager.log(8, "NWAMessageAdapter: Received Stats Level "+level+" Request from "
                        +formatSource(sm));
        String stats = fadtManager.getStatistics(level);
        try {
            StatisticsReplyMessage msg = new StatisticsReplyMessage(
                        sm.getHeader().srcAddress, stats, false);
            etmsNwa.send(msg);
        }
        catch ( Message.BadMessageParameterException e)    {
            fadtManager.log(128, "NWAMessageAdapter: BadMessageParameterException for Stats Level "+level+".");
        }
        catch (EtmsNwa.EtmsNwaStateException e) {
            fadtManager.log(128, "NWAMessageAdapter: EtmsNwaStateException for Stats Level "+level+".");
        }

    }

    /**
     * Converts a message's source address to a probably
     * useful string.  This is for printing messages.
     *
     * @param msg the message.
     * @return a string that represents the message source.
     */
    private static String formatSource(Message msg) {
        return "("+msg.getHeader().srcAddress.toString()+")";
    }
    
    /**
     * This never returns null. An unknown site id is logged and mapped to the shared invalidSite
     * name.
     */
    private String lookupSiteName(Message msg) {        
        AddressFieldId siteInfo = etmsNwa.getSite(msg.getHeader().srcAddress.siteId.id);
        if (siteInfo == null) {
            fadtManager.log(128, "NWAMessageAdapter: Invalid site id "+msg.getHeader().srcAddress.siteId.id );
            return NwaMessageAdapter.invalidSite;
        }
        else {
            return siteInfo.name;
        }
    }
    
    /**
     * Finds the first word of a string, where the first word is delimited by the first blank (space) character,
     * and returns it. If no blank characters are found, returns the entire string.
     * @param s an input string
     * @return the first word of the string
     */
    private static String firstWord(String s) {
        // Only a space delimits the word, not a tab. A leading space gives an empty word, so " A1"
        // returns an empty id.
        int firstSpace = s.indexOf(' ');
        if (firstSpace != -1) {
            return s.substring(0, firstSpace);
        }
        return s;
    }

}
