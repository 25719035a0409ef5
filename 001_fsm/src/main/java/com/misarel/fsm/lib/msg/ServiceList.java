package com.misarel.fsm.lib.msg;

import com.misarel.fsm.lib.SysInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The most basic type of ServiceList.  A simple LinkedList of FSMSvcAddress objects with some
 * extra functionality added onto it.  If no active service is set, the first service in the
 * list is used.
 */
public class ServiceList {

  /** for debuging and ease of comparison */
  protected final String serviceName;

  /** simply a list of all of the FSMSvcAddress objects in this ServiceList */
  protected LinkedList<FSMSvcAddress> serviceList;

  /** present "active" service.  If this is null, then the active server is picked from the serviceList */
  protected FSMSvcAddress activeService;

  /** prefered IP.  A service added with this ip is put first in the list and made active */
  protected String preferredIP;

  /**
   * Constructor for subclasses which may not yet know their preferredIP when they are
   * initially created.
   */
  public ServiceList(String inServiceName) {
    serviceName = inServiceName;
    serviceList = new LinkedList<>();
  } // ServiceList();

  /**
   * Returns the service's name (for debuging / equality)
   */
  public String getServiceName() { return(serviceName); }

  /**
   * Checks the service name to see if it matches the specified service name
   */
  public boolean isNameMatch(String inSvcName) { return(serviceName.equals(inSvcName)); }

  /**
   * @return the ip address of the preferredIP
   */
  public synchronized String getPreferredIP() { return(preferredIP); }

  /**
   * After construction of a ServiceList, the preferredIP can be set through this method.
   */
  public synchronized void setPreferredIP(String inIP) { preferredIP = inIP; }

  /**
   * Returns the number of services in the serviceList.
   */
  public synchronized int size() { return(serviceList.size()); }

  /**
   * returns an unmodifiable copy of the services in the ServiceList
   */
  public synchronized List<FSMSvcAddress> getList() {
    // A snapshot copy, so callers can iterate without holding the lock while the list changes.
    return(Collections.unmodifiableList(new LinkedList<>(serviceList)));
  } // getList();

  /**
   * Returns an iterator over a copy of the services in the ServiceList
   */
  public synchronized Iterator<FSMSvcAddress> iterator() { return(getList().iterator()); }

  /**
   * True if the activeSvc has been set (through addSvc() or getActiveSvc())
   */
  public synchronized boolean activeSvcSet() { return(activeService != null); }

  /** A way of getting to the the active service.  This simply returns activeService, if noCreate is set to YES!
      If activeService is not set (eg. not picked yet) sets the active service as a copy of the top service in the ServiceList */
  public synchronized FSMSvcAddress getActiveSvc(boolean noCreate) {
    // With noCreate set or an empty list, this may return null.
    if (activeService == null) {
      //only pick an active address if noCreate is false and this holds an element
      if (!noCreate && size() > 0) {
	FSMSvcAddress dfSvc = serviceList.getFirst(); //gets the first service of the list
	// The active service is a copy of the first entry, not the entry itself. removeSvc therefore
	// relies on equals to clear it.
	activeService = new FSMSvcAddress(dfSvc.getType(), dfSvc);
      }
    }
    return(activeService);
  } // getActiveSvc();
  
  /**
   * Sets activeservice to null, meaning that getActiveSvc will use the first svcAddr on the serviceList
   */
  public synchronized void resetActiveService() { activeService = null; }

  /**
   * Adds the FSMSvcAddress to this ServiceList: a service on the preferredIP goes to the top of the list
   * and becomes the activeService, any other goes to the end.
   */
  public synchronized void addSvc(FSMSvcAddress svcAddr) {
    // preferredIP is null unless it has been set, so equals on a null preferredIP never matches
    // and services go to the end.
    if (svcAddr.getRouterIPString().equals(preferredIP)) {
      serviceList.addFirst(svcAddr);
      activeService = svcAddr;
    }
    else serviceList.addLast(svcAddr);
  } // addSvc();


  public synchronized boolean containsSvcName(String svcName) {
    Iterator it = serviceList.iterator();
    while (it.hasNext()) {
      FSMSvcAddress fsa = (FSMSvcAddress) (it.next());
      if (fsa.getName().equals(svcName)) return(true);
    } //while
    return(false);
  } // containsSvcName();


  /**
   * Removes a svc from the list.  If it is the active service, the active service is reset
   * and true is returned.
   */
  public synchronized boolean removeSvc(FSMSvcAddress svcAddr) {
    boolean rval = false;
    // Only clears activeService; the next getActiveSvc(false) picks the current first entry.
    if (activeSvcSet() && activeService.equals(svcAddr)) {
      rval = true;
      activeService = null;
    }
    SysInfo.logEvent(2, "removing service (active=" + rval + ") " + svcAddr);
    // Removes only the first equal entry, so a service added twice leaves one copy.
    serviceList.remove(svcAddr);
    return(rval);
  } // removeSvc();

  /* removes all services */
  public synchronized void clear() { serviceList.clear(); }

  /**
   * This method only logs - status is used by LoadBalancedSvcList
   */
  public void processStatus(FSMSvcAddress svcAddr, ArrayList statusList) {
    SysInfo.logEvent(2,"ServiceList: Igoring status");
  } // processStatus();
} // ServiceList;
