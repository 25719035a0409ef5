package com.misarel.fsm.lib.conn;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.Airport;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;

/**
 * Client entry, representing a unique FSM client for the service.  That is, each client entry represents
 * connection from a unique host/port/user on a particular FSM client type.  Thus, a single host may have more
 * than one client, differing by user, each of which is unique to the service. 
 *
 */
public class ClientEntry {
	private final RouterEntry mRouter;
	private final int fsmTag;
	private final int combinedTag;
	private final FSMSvcAddress clientAddr;
	// The following data changes periodically so it should only be read
	// via synchronized methods.
	private String clientDesc = "<unidentified>";
	private String clientApDesc = null; 
	private boolean useHistoricalData = true;
	private Airport dataAp = null;

	
	/*
	 *  Our own SysInfo instance (but it has no type).
	 */
	private final SysInfo info; 

	/**
	 * @param router
	 * @param svcType
	 * @param tag
	 */
	public ClientEntry(RouterEntry router, FSMSvcType svcType, int tag) {
		
		this.mRouter = router;
		this.fsmTag = tag;
		this.clientAddr = new FSMSvcAddress(svcType, mRouter.getAddr());
		//
		// Calculate the combined router/client tag.
		//
		combinedTag = (mRouter.getTag() << 24) | fsmTag; 
		info = new SysInfo("Client" + tag);
	}

	public int getFsmTag() {
		return fsmTag;
	}

	/**
	 * @return the client tag
	 */
	public int getTag() {
		return combinedTag;
	}

	/**
	 * @return the full address for this client
	 */
	public FSMSvcAddress getClientAddr() {
		return clientAddr;
	}

	synchronized public boolean useHistoricalData() {
		return useHistoricalData;
	}

	synchronized public void setHistoricalData(boolean flag) {
		useHistoricalData = flag;
	}

	/**
	 * @return the airport
	 */
	synchronized public Airport getDataAp() {
		return dataAp;
	}

	/**
	 * @param dataAp
	 */
	synchronized public void setDataAp(Airport dataAp) {
		this.dataAp = dataAp;
	}

	/**
	 * @param desc
	 */
	synchronized public void setClientDesc(String desc) {
		this.clientDesc = desc;
	}

	/**
	 * Set the description of the client airport.
	 * 
	 * @param apdesc
	 */
	synchronized public void setClientApDesc(String apdesc) {
		this.clientApDesc = apdesc;
	}

	/**
	 * @param msg
	 */
	public void sendMsg(FSMMessage msg) {
		// The message is re-addressed from the original source to this client, and only the copy
		// has its tag rewritten below.
		FSMMessage myMessage = msg.forward(msg.getSrc(), clientAddr);
		//
		// Cleanse message for client I/O by assigning the client tag
		// that's known to the FSMClient.
		//
		myMessage.setTag(fsmTag);
		// Flight info and file chunks are frequent, so they are not logged.
		if (!(msg.getType() == FSMMsgType.FLT_INFO
				|| msg.getType() == FSMMsgType.FILE_CHUNK)) {
			info.writeEvent(1, "Sending message to client: " + msg);
		}
		// Delivery goes through the router's parent service thread rather than any direct socket.
		mRouter.getParent().sendMessage(myMessage);
	}

	public void removeClient() {
		mRouter.removeClient(fsmTag);
	}

	/**
	 * Return a printable description of this client, fully resolved.
	 * 
	 * @return String
	 */
	synchronized public String toString() {
		// The lock on this entry keeps the description, airport and historical flag consistent
		// while the string is built.
		StringBuffer desc = new StringBuffer(clientDesc);

		if (dataAp != null) {
			// The airport read lock is held while reading its name and date fields, and it is
			// released only on the normal path.
			dataAp.acquireReadLock();
			desc.append(':').append(dataAp.getElementName());
			// Historical clients show the data date, live clients the airport's update time.
			if (useHistoricalData) {
				desc.append(' ').append(dataAp.getMonth());
				desc.append('/').append(dataAp.getDay());
				desc.append('/').append(dataAp.getYear());
			} else {
				desc.append(' ').append(dataAp.getUpdateTime());
			}
			dataAp.releaseReadLock();
		} else if (clientApDesc != null) {
			desc.append(':').append(clientApDesc);
		}

		return desc.toString();
	}

}
