package com.misarel.fsm.lib.conn;

import com.misarel.fsm.lib.FSMServiceThread;
import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.genlib.message.MessageAddress;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
	 * Queue of router entries keyed by address.  Tag allocation is synchronized on the free tag list.
	 * 
	 */
public class RouterQueue {
	private final FSMServiceThread parentService;
	private final FSMSvcType clientType;
	private final Map routerQ;
	private final LinkedList freeTags;

	public RouterQueue(FSMServiceThread parent, FSMSvcType svcType) {
		parentService = parent;
		clientType = svcType;
		routerQ = new Hashtable();
		freeTags = new LinkedList();
		// Only 128 router tags exist (0 to 127), which fits the top byte of the combined client
		// tag.
		for (int i = 0; i < 128; i++) {
			freeTags.addLast(new Integer(i));
		}
	}
	/**
	 * @return the parentService
	 */
	public FSMServiceThread getParentService() {
		return parentService;
	}

	/**
	 * @param addr
	 * @return the tag of the router for the address, creating the router if needed
	 */
	public int getTag(MessageAddress addr) {
		return getRouter(addr).getTag();
	}
	
	/**
	 * Get the router for the MessageAddress, or create a new one if none exists.
	 * 
	 * @param addr
	 * @return the RouterEntry matching the address, newly created if none is found
	 */
	public RouterEntry getRouter(MessageAddress addr) {
		RouterEntry match = null;
		SysInfo.logEvent(2, "Getting router for " + addr);
		if (!routerQ.isEmpty()) {
			// The lookup and the insert below are not atomic together; two callers with a new
			// address can each allocate a tag.
			match = (RouterEntry) routerQ.get(addr);
		}
		if (match == null) {
			SysInfo.logEvent(2, "creating new router");
			Integer tag;
			synchronized (freeTags) {
				// removeFirst throws NoSuchElementException once all 128 tags are in use.
				tag = (Integer) freeTags.removeFirst();
			}
			match = new RouterEntry(parentService, tag.intValue(), addr, clientType);
			routerQ.put(addr, match);
			tag = null;
		}
		return match;
	}

	/**
	 * @param value is the router value to be found.
	 * @return the router entry with the given value, or null if none is found.
	 */
	public RouterEntry getRouter(int value) {
		Iterator ri = routerQ.values().iterator();
		RouterEntry match;
		while (ri.hasNext()) {
			match = (RouterEntry) ri.next();
			if (match.getTag() == value) {
				return match;
			}
		}
		return null;
	}

	/**
	 * Remove the RouterEntry specified by the MessageAddress, if it's found.
	 * 
	 * @param addr
	 */
	public void removeRouter(MessageAddress addr) {
		if (routerQ.size() != 0) {
			RouterEntry match = (RouterEntry) routerQ.remove(addr);
			if (match != null) {
				SysInfo.logEvent(2, "Removing router (tag " + match.getTag() + ")");
				synchronized (freeTags) {
					// A freed tag goes to the back of the list, so it is reused only after the
					// other free tags.
					freeTags.addLast(new Integer(match.getTag()));
				}
			}
			match = null;
		}
	}

	/**
	 * Return an iterator for all connections.
	 * 
	 * @return Iterator
	 */
	public Iterator iterator() {
		return routerQ.values().iterator();
	}
}
