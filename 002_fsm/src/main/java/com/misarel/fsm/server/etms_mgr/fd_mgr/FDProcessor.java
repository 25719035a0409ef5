package com.misarel.fsm.server.etms_mgr.fd_mgr;

import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.server.etms_mgr.ETMSProcessor;

import java.util.LinkedList;

/**
 * The Class FDProcessor extends ETMSProcessor and implements an event
 * processor thread for the ETMS manager.
 */
public final class FDProcessor extends ETMSProcessor {

    /** The owning FD manager. */
    private final FDManager fdManager;

    /** The registered clients. */
    private LinkedList registeredAddresses;

    /**
     * Instantiates a new fD processor.
     *
     * @param group
     *            the group
     * @param fdManager
     *            the owning FD manager
     */
    public FDProcessor(final ThreadGroup group, final FDManager fdManager) {
        super(group, fdManager);
        this.registeredAddresses = new LinkedList();
        this.fdManager = fdManager;
    }

    // ------------------------------------------------------------------
    // Register and unregister clients with the manager.
    // ------------------------------------------------------------------

    /**
     * Registers a new client address with the FD manager.
     *
     * @param addr
     *            the addr
     */
    public final void register(final FSMSvcAddress addr) {
        int err = 0;

        // Registration still succeeds when the service is down; err of -1 only tells the client
        // that the ETMS link is not connected yet.
        if (!this.fdManager.getService().isConnected()) {
            err = -1;
        }
        synchronized (this.registeredAddresses) {
            // A duplicate register adds the address again, so broadcasts reach it once per
            // registration.
            this.registeredAddresses.add(addr);
        }
        final FSMMessage msg = new FSMMessage(
            FSMMsgType.REGISTER_ACK,
            FSMSvcType.FD_MGR,
            FSMSvcType.FSM,
            0,
            err
        );
        this.fdManager.forwardMessage(msg, addr);
    }

    /**
     * Dropping a client from the base processor also drops it from the broadcast list, so no
     * further broadcasts go to it.
     */
    @Override
    public final void removeClientAddress(final FSMSvcAddress addr) {
        super.removeClientAddress(addr);
        synchronized (this.registeredAddresses) {
            this.registeredAddresses.remove(addr);
        }
    }
    /**
     * Unregisters a client address with the FD manager.
     *
     * @param addr
     *            the addr
     */
    public final void unregister(final FSMSvcAddress addr) {
        // Unregistering an address that was never registered is not an error here beyond the
        // reply: the ack carries -1 instead of 0.
        int err = -1;
        synchronized (this.registeredAddresses) {
            // Only one occurrence is removed, so an address registered twice stays in the list.
            if (this.registeredAddresses.remove(addr)) {
                err = 0;
            }
        }
        final FSMMessage msg = new FSMMessage(
            FSMMsgType.UN_REGISTER_ACK,
            FSMSvcType.FD_MGR,
            FSMSvcType.FSM,
            0,
            err
        );
        this.fdManager.forwardMessage(msg, addr);
    }

    /**
     * Process a message from the ETMS server.
     *
     * @param msg
     *            the msg
     */
    @Override
    protected final void processMessage(final FSMMessage msg) {
        if (msg == null) {
            return;
        }
        final FSMMsgType msgType = msg.getType();

        // Forward the message from the ETMS server to the FSM client.
        if (msgType == FSMMsgType.FLT_DATA_REPLY
                || msgType == FSMMsgType.SS_DATA_REPLY
                || msgType == FSMMsgType.GDP_REPLY) {
            this.fdManager.clientReply(msg);

        } else if (msgType == FSMMsgType.SLOT_DATA
                || msgType == FSMMsgType.GDP_MESSAGE) {

            // Broadcast to every registered client, or reply to the addressed one
            final int dat = msg.getShortData();
            // A short data of zero means no client id was set, so the message goes to every
            // registered client; otherwise it is routed back to the client whose id it carries.
            if (dat == 0) {
                // The lock is held for the whole loop so register and unregister cannot modify the
                // list while it is iterated.
                synchronized (this.registeredAddresses) {
                    for (Object registeredAddress : this.registeredAddresses) {
                        final FSMSvcAddress dst = (FSMSvcAddress) registeredAddress;
                        this.fdManager.forwardMessage(msg, dst);
                    }
                }
            } else {
                this.fdManager.clientReply(msg);
            }

        } else {
            // Unknown types from the ETMS server are logged and dropped.
            this.info.writeEvent(
                64,
                "Message from ETMS not processed: " + msg
            );
        }
    }
}
