package com.misarel.fsm.lib.conn;

import com.misarel.fsm.lib.FSMServiceThread;
import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.genlib.message.MessageAddress;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Router entry, which stores the tag and address for the router, plus the threaded service
 * parent for the router, which defines the client type.  Also, it contains a list or queue of
 * ClientEntry objects for all remote client connections through the router.
 * 
 */
public class RouterEntry implements Comparable
{
	private final FSMServiceThread parentService;
	private final MessageAddress myAddr;
	private final int mTag;
	private final FSMSvcType clientType;
	private Map clientQ; 
	
	/**
	 * Construct a router entry with the given tag and connection address.
	 * 
	 * @param parent
	 * @param tag
	 * @param addr 
	 * @param cType 
	 */
	public RouterEntry(FSMServiceThread parent, int tag, MessageAddress addr, FSMSvcType cType) {
		parentService = parent;
		myAddr = addr;
		mTag = tag;
		clientType = cType;
		clientQ = new HashMap();
	}

	/**
	 * Construct an empty router entry as a template for searching an actual 
	 * Router queue using a Comparator of some sort - presumably a TreeSet.  
	 * The supplied MessageAddress must be complete (router ID plus service ID).
	 * 
	 * @param addr
	 */
	public RouterEntry(MessageAddress addr) {
		// A search template has no parent, a tag of -1 and no client type, so only its address is
		// meaningful.
		this(null, -1, addr, null);
	}

	/**
	 * @return the parent service for the full router queue
	 */
	public FSMServiceThread getParent() {
		return parentService;
	}

	/**
	 * @return the routerTag
	 */
	public int getTag() {
		return mTag;
	}

	/**
	 * @return the address
	 */
	public MessageAddress getAddr() {
		return myAddr;
	}
	
	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object arg1) {
		RouterEntry e1 = (RouterEntry) arg1;
		// The difference is kept as a sign test rather than returned directly, so a large gap
		// between router IDs cannot be reported with the wrong sign.
		long mytag = myAddr.getRouterID() - e1.getAddr().getRouterID();
		int result;
		if (mytag < 0) {
			result = -1;
		}
		else if (mytag > 0) {
			result = 1;
		}
		else {
			//
			// Equality is determined only by a resource's routerID 
			// AND serviceID, not by the tag.
			//
			result = myAddr.getServiceID() - e1.getAddr().getServiceID();
		}
		return result;
	}


	/**
	 * Get the ClientEntry object associated with a particular client tag (client ID), or
	 * create a new one if allowed and none exists.
	 * 
	 * @param ctag
	 * @param permitCreate
	 * @return ClientEntry or NULL
	 */
	public synchronized ClientEntry findClient(int ctag, boolean permitCreate) {
		Integer mykey = new Integer(ctag);
		ClientEntry match = (ClientEntry) clientQ.get(mykey);
		// With permitCreate false this returns null for an unknown tag; with it true the lookup
		// and insert happen under one lock, so two callers never create two entries for one tag.
		if (match == null && permitCreate) {
			SysInfo.logEvent(2, "Creating new ClientEntry for client tag " + ctag + 
					" in router tag " + mTag);
			match = new ClientEntry(this, clientType, ctag);
			clientQ.put(mykey, match); 
		}
		mykey = null;
 		return match;
	}

	/**
	 * Remove the client identified by the client tag.
	 * 
	 * @param ctag
	 */
	public synchronized void removeClient(int ctag) {
		Integer mykey = new Integer(ctag);
		SysInfo.logEvent(2, "Removing client tag " + ctag + " from router tag " + mTag);
		clientQ.remove(mykey);
	}

	/**
	 * The iterator is not guarded after it is returned; a client added or removed while iterating
	 * may cause a ConcurrentModificationException.
	 */
	public synchronized Iterator clients() {
		return clientQ.values().iterator();
	}
}
