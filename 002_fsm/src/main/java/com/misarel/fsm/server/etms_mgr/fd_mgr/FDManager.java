package com.misarel.fsm.server.etms_mgr.fd_mgr;

import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.server.etms_mgr.ETMSManager;
import com.misarel.fsm.server.etms_mgr.ETMSOptions;
import com.misarel.fsm.server.etms_mgr.ETMSProcessor;
import com.misarel.fsm.server.etms_mgr.ETMSService;

/**
 * The Class FDManager extends ETMSManager to provide a means of watching flight data.
 */
public class FDManager extends ETMSManager {

    /** The fd options as required by the ETMSManager class */
    private final ETMSOptions fdOptions;

    /** The fd service as required by the ETMSManager class */
    private final ETMSService fdService;

    /** The fd processor as required by the ETMSManager class */
    private final FDProcessor fdProcessor;

    /**
     * Instantiates a new fd manager.
     */
    public FDManager() {
        super(FSMSvcType.FD_MGR);
        this.fdOptions = new ETMSOptions(this);
        this.fdProcessor = new FDProcessor(this.etmsGroup, this);
        // The processor and service share the group inherited from ETMSManager, so the base
        // constructor must run first; options are built before them.
        this.fdService = new ETMSService(this.etmsGroup, this);
    }

    /* (non-Javadoc)
     * @see com.misarel.fsm.server.etms_mgr.ETMSManager#getOptions()
     */
    @Override
    public ETMSOptions getOptions() {
        return this.fdOptions;
    }

    /* (non-Javadoc)
     * @see com.misarel.fsm.server.etms_mgr.ETMSManager#getService()
     */
    @Override
    public ETMSService getService() {
        return this.fdService;
    }

    /* (non-Javadoc)
     * @see com.misarel.fsm.server.etms_mgr.ETMSManager#getProcessor()
     */
    @Override
    public ETMSProcessor getProcessor() {
        return this.fdProcessor;
    }

    // ------------------------------------------------------------------
    // Internal routines
    // ------------------------------------------------------------------

    /**
     * Forward message to an FSM service
     *
     * @param msg
     *            the msg
     * @param dst
     *            the dst
     */
    public void forwardMessage(final FSMMessage msg, final FSMSvcAddress dst) {
        // The message is re-addressed from this manager's own address to dst rather than sent as
        // is.
        this.sendMessage(msg.forward(this.myAddr, dst));
    }

    /**
     * Processes messages from clients.
     *
     * @param msg
     *            the msg
     */
    @Override
    protected void processClientMessage(final FSMMessage msg) {

        final FSMMsgType msgType = msg.getType();

        // Log the incoming client message
        this.sInfo.writeEvent(2, "Got message: " + msg);

        // Format the message header and forward to ETMS service
        if (msgType == FSMMsgType.FLT_DATA_PACKET
                || msgType == FSMMsgType.SS_DATA_PACKET
                || msgType == FSMMsgType.GDP_REQ) {
            final FSMSvcAddress src = msg.getSrc();
            // The client id is OR-ed into the short data so a reply from the ETMS server can be
            // routed back to this client; this assumes the client's own short data leaves those
            // bits clear.
            final int fdNum = this.fdProcessor.assignTag(src);
            // The header is rebuilt as an FSM-to-VOLPE_SERVER message carrying this manager's
            // client tag; the payload is passed through unchanged.
            final FSMMessage msg2 = new FSMMessage(
                msgType,
                FSMSvcType.FSM,
                FSMSvcType.VOLPE_SERVER,
                this.fdOptions.getClientTag(),
                fdNum | msg.getShortData(),
                msg.getData()
            );
            this.fdService.sendMessage(msg2);
        } else {

            // Handle registration and unregistration for FSM clients
            if (msgType == FSMMsgType.REGISTER) {
                // Registration is acknowledged by the processor, which also reports whether the
                // ETMS service is connected.
                this.fdProcessor.register(msg.getSrc());
            } else if (msgType == FSMMsgType.UN_REGISTER) {
                this.fdProcessor.unregister(msg.getSrc());
            } else {
                // Any other type is only logged and gets no reply.
                this.sInfo.writeEvent(128, "Wrong type of message from " + msg.getSrc() + ": " + msgType);
            }
        }
    }
}
