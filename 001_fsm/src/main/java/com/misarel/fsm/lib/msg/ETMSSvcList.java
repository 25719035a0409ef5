/*
 * Tracks which services report monitoring each airport, FCA and FEA element, keeping one sorted
 * map per element type from a name to its descriptive string and an ordered list of reporting
 * services. processStatus rebuilds a sender's entries from its status lines, removeSvc drops a
 * service everywhere, and getService picks the head of an element's list. Entries whose service
 * list empties are removed. Every change ends by sending a NEW_ETMS_DATA_LIST action, carrying the
 * interface built in the constructor, to registered status listeners.
 */
package com.misarel.fsm.lib.msg;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.ArrivalAirport.ElementType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class ETMSSvcList extends LoadBalancedSvcList {
	
	/**
	 * Returns the stored strings in ascending key order, since TreeMap values iterate by key; an
	 * empty map gives an empty array.
	 */
	public static String[] getDataInfoList(TreeMap<String,DataInfo> branchMap) {
		String[] branchList = new String[branchMap.size()];
		
		int index = 0;
		for (DataInfo dataInfo: branchMap.values()) {
			branchList[index++] = dataInfo.dataInfo;
		}
		
		return branchList;
	}

	/**
	 * Holds the latest full descriptive string for one element and the services reporting it; the
	 * head of etmsMgrs is the one getService returns.
	 */
	private class DataInfo {
		String dataInfo;
		LinkedList<FSMSvcAddress> etmsMgrs = new LinkedList<FSMSvcAddress>();
		
		public String toString() {
			return dataInfo + etmsMgrs;
		}
		
	} // DataInfo
	
	private final TreeMap<String, DataInfo> airportDataSets = new TreeMap<String, DataInfo>();
	private final TreeMap<String, DataInfo> fcaDataSets = new TreeMap<String, DataInfo>();
	private final TreeMap<String, DataInfo> feaDataSets = new TreeMap<String, DataInfo>();
	
	private final ETMSSvcListInterface etmsSvcListInterface;
	/**
	 * Guarded by its own monitor rather than this object's, so listeners can be added or removed
	 * without waiting on list updates.
	 */
	private List<ETMSStatusListener> statusListeners = new ArrayList<ETMSStatusListener>(1);
		
	public ETMSSvcList(String category) {
		super("APT", category);
		etmsSvcListInterface = new ComponentETMSSvcList(this);
	}
	
	/**
	 * Removes the service from every element's list and deletes elements left with no service,
	 * then notifies listeners before the inherited removal runs.
	 */
	public synchronized boolean removeSvc(FSMSvcAddress fsmSvc) {
		// remove them from the ArrivalAirport lists
		
		for (Iterator<DataInfo> iter = airportDataSets.values().iterator();iter.hasNext();) {
			DataInfo dataInfo = iter.next();
			dataInfo.etmsMgrs.remove(fsmSvc);
			if (dataInfo.etmsMgrs.size() == 0)
				iter.remove();
		}
		
		for (Iterator<DataInfo> iter = fcaDataSets.values().iterator();iter.hasNext();) {
			DataInfo dataInfo = iter.next();
			dataInfo.etmsMgrs.remove(fsmSvc);
			if (dataInfo.etmsMgrs.size() == 0)
				iter.remove();
		}
		
		for (Iterator<DataInfo> iter = feaDataSets.values().iterator();iter.hasNext();) {
			DataInfo dataInfo = iter.next();
			dataInfo.etmsMgrs.remove(fsmSvc);
			if (dataInfo.etmsMgrs.size() == 0)
				iter.remove();
		}
		
		notifyStatusListeners();

		return super.removeSvc(fsmSvc);
	}

	public ETMSSvcListInterface getInterface() {
		return etmsSvcListInterface;
	}
	
	public void addStatusListener(ETMSStatusListener listener) {
		synchronized (statusListeners) {
			statusListeners.add(listener);
		}
	}
	
	public boolean removeStatusListener(ETMSStatusListener listener) {
		boolean removed;
		synchronized (statusListeners) {
			removed = statusListeners.remove(listener);
		}
		return removed;
	}
	
	/**
	 * Returns null when the inherited size() is zero; otherwise the descriptive strings sorted by
	 * name.
	 */
	public synchronized String[] monitoredAirportList() {
		return size() == 0 ? null : getDataInfoList(airportDataSets);
	}
	
	public synchronized String[] monitoredFcaList() {
		return size() == 0 ? null : getDataInfoList(fcaDataSets);
	}
	
	public synchronized String[] monitoredFeaList() {
		return size() == 0 ? null : getDataInfoList(feaDataSets);
	}
	
	public synchronized DataInfo findDataInfo(String dataInfoName,ElementType elementType) {
		DataInfo dataInfo = null;
		if (elementType == ElementType.APT)
			dataInfo = airportDataSets.get(dataInfoName);
		else if (elementType == ElementType.FCA)
			dataInfo = fcaDataSets.get(dataInfoName);
		else if (elementType == ElementType.FEA)
			dataInfo = feaDataSets.get(dataInfoName);
		return dataInfo;
	}
	
	/**
	 * With no entry for the name, clears activeService and falls back to getActiveSvc(false); with
	 * an entry and a non-empty inherited list, the entry's first service becomes activeService and
	 * is returned, otherwise null.
	 */
	public synchronized FSMSvcAddress getService(String dataInfoName,ElementType elementType) {
		DataInfo dataInfo = findDataInfo(dataInfoName, elementType);
		
		FSMSvcAddress svcToUse = null;
		if (dataInfo == null) {
			activeService = null;
			svcToUse = getActiveSvc(false);
		} else if (size() != 0)
			activeService = svcToUse = dataInfo.etmsMgrs.getFirst();
		
		return svcToUse;
	}
	
	public synchronized void processStatus(FSMSvcAddress statusFrom, ArrayList msgList) {
		// remove the sender from the ArrivalAirport lists it was
		// listed as managing
		
		for (DataInfo dataInfo: airportDataSets.values())
			dataInfo.etmsMgrs.remove(statusFrom);
		
		for (DataInfo dataInfo: fcaDataSets.values())
			dataInfo.etmsMgrs.remove(statusFrom);
		
		for (DataInfo dataInfo: feaDataSets.values())
			dataInfo.etmsMgrs.remove(statusFrom);

		// A sender whose router address equals preferredIP keeps etmsCount at -1 and always goes
		// to the front of each list; other senders count their recognized lines.
		boolean firstOnlyEntry;
		int etmsCount;
		
		if (statusFrom.getRouterIPString().equals(preferredIP)) {
			firstOnlyEntry = true;
			etmsCount = -1;
		} else {
			firstOnlyEntry = false;
			etmsCount = 0;
		}
		
		// adds items in list so that last element in list is always on top of LinkedList
		for (String airportInfo: (ArrayList<String>) msgList) {
			// For a line "FCA ABC x", the prefix before the first space picks the type, dataInfo
			// becomes "ABC x" and routerIP "ABC"; a line with no space makes substring throw
			// StringIndexOutOfBoundsException.
			ElementType elementType = ElementType.getElementType(airportInfo.substring(0, airportInfo.indexOf(' ')));
			if (elementType != ElementType.NONE) {
				if (etmsCount >= 0)
					++etmsCount;
				
				String dataInfo = airportInfo.substring(elementType.name().length() + 1);
				int endOfName = dataInfo.indexOf(" ");
				String routerIP;
				if (endOfName == -1)
					routerIP = dataInfo;
				else
					routerIP = dataInfo.substring(0, endOfName);
				
				// An existing entry keeps its service list but takes the newest descriptive
				// string.
				DataInfo etmsInfo = findDataInfo(routerIP,elementType);
				if (etmsInfo == null) {
					etmsInfo = new DataInfo();
					etmsInfo.dataInfo = dataInfo;
				} else if (!etmsInfo.dataInfo.equals(dataInfo)) {
					etmsInfo.dataInfo = dataInfo;
				}
				
				// Keeps a preferred-address service at the head: a non-preferred sender goes to
				// index 1 when the head is preferred, otherwise to the front.
				if (firstOnlyEntry || preferredIP == null || etmsInfo.etmsMgrs.size() == 0 || !etmsInfo.etmsMgrs.getFirst().getRouterIPString().equals(preferredIP))
					etmsInfo.etmsMgrs.addFirst(statusFrom);
				else
					etmsInfo.etmsMgrs.add(1,statusFrom);

				if (elementType == ElementType.APT)
					airportDataSets.put(routerIP,etmsInfo);
				else if (elementType == ElementType.FCA)
					fcaDataSets.put(routerIP,etmsInfo);
				else
					feaDataSets.put(routerIP,etmsInfo);

				SysInfo.logEvent(4, "updating EtmsSvcList: " + etmsInfo + " of element type " + elementType);
			}
		}
		
		// remove the arrival airports that are no longer being monitored
		for (Iterator<DataInfo> iter = airportDataSets.values().iterator();iter.hasNext();) {
			// Entries that lost this sender and have no other service are dropped only after all
			// lines are applied, so an element reported again keeps its entry.
			DataInfo dataInfo = iter.next();
			
			if (dataInfo.etmsMgrs.size() == 0) {
				SysInfo.logEvent(4,dataInfo.dataInfo + " of element type APT no longer being monitored");
				iter.remove();
			}
		}
		
		for (Iterator<DataInfo> iter = fcaDataSets.values().iterator();iter.hasNext();) {
			DataInfo dataInfo = iter.next();
			
			if (dataInfo.etmsMgrs.size() == 0) {
				SysInfo.logEvent(4,dataInfo.dataInfo + " of element type FCA no longer being monitored");
				iter.remove();
			}
		}
		
		for (Iterator<DataInfo> iter = feaDataSets.values().iterator();iter.hasNext();) {
			DataInfo dataInfo = iter.next();
			
			if (dataInfo.etmsMgrs.size() == 0) {
				SysInfo.logEvent(4,dataInfo.dataInfo + " of element type FEA no longer being monitored");
				iter.remove();
			}
		}
		
		// etmsCount, -1 for the preferred sender, is handed to the inherited updateList with the
		// sender.
		updateList(statusFrom,etmsCount);
		
		SysInfo.logEvent(2, "Found " + etmsCount + " airports being monitored by " + statusFrom);
		
		notifyStatusListeners();
	}

	/**
	 * Runs while callers hold this object's monitor and then takes the listener lock, so listener
	 * callbacks execute with both locks held.
	 */
	private void notifyStatusListeners() {
		synchronized (statusListeners) {
			FSMAction action = new FSMAction(FSMAction.NEW_ETMS_DATA_LIST,etmsSvcListInterface);
			
			for (ETMSStatusListener listener: statusListeners)
				listener.newAction(action);
		}
	}

}
