package com.misarel.fsm.lib.msg;

import com.misarel.fsm.lib.SysInfo;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Service List ordered by the load of each service in the list.
 * The keyword is the status information that will be used to compare loads: the number of
 * status entries containing it is taken as the service's load.
 */
public class LoadBalancedSvcList extends ServiceList {

  /** generic static keyword for the particular status that we want to key off of */
  private final String statusKey;


  /**
   * Services on the preferredIP (if one is set) are always kept at the front of the list.
   * preferredIP should be null if not used (vast majority of cases)
   */
  public LoadBalancedSvcList(String inStatusKey, String inSvcName) {
    // statusKey is matched as a substring, so an empty key would count every non-null entry.
    super(inSvcName);
    statusKey = inStatusKey;
    SysInfo.logEvent(2,"Creating new LoadBalancedSvcList based on keyword: " + inStatusKey);
  } // LoadBalancedSvcList();
  
  
  /**
   * Adds the serv to the service list. If its IP matches the preferredIP it is put at the front
   * with a load of 0, otherwise it is added at the end with the default load.
   */
  public synchronized void addSvc(FSMSvcAddress addr) {
    // Stores a WeightedSvcAddr copy, so later lookups depend on FSMSvcAddress equality rather than
    // identity. Unlike ServiceList.addSvc, this does not set activeService.
    if (addr.getRouterIPString().equals(preferredIP)) serviceList.addFirst(new WeightedSvcAddr(addr,0));
    else serviceList.addLast(new WeightedSvcAddr(addr));
  } // addSvc();

  
  /**
   * Counts the status entries containing the status key and updates the position of the
   * status source in the service list with that load
   */
  public synchronized void processStatus(FSMSvcAddress src, ArrayList statusList) {
    ListIterator iter = statusList.listIterator();
    int numMsgs; // same thing as svcLoad
    /*
     * If it is the preferredIP - it gets the lowest load (-1) no matter what
     */
    if (src.getRouterIPString().equals(preferredIP)) numMsgs = -1;
    else {
      /*
       * Otherwise count the status entries containing the key
       */
      numMsgs = 0;
      while (iter.hasNext()) {
	String msg = (String) iter.next();
        // Null entries are logged and skipped, not counted.
        if (msg == null) SysInfo.logEvent(256,"LoadBalancedSvcList.processStatus(" + src + ",-): Status list contains a null!"); 
	else if (msg.indexOf(statusKey)!=-1) numMsgs++;
      } //while
    } //else
    updateList(src, numMsgs);
  } // processStatus();
  

  /**
   * Moves the src of a new status update which already exists in the service list
   * to the appropriate new position based on the numMsgs received from his status update
   */
  protected void updateList(FSMSvcAddress src, int svcLoad) {
    ListIterator iter = serviceList.listIterator();
    int idx = -1; //idx to add it to in regular spot
    WeightedSvcAddr wsa = null; //addr of this service
    SysInfo.logEvent(2,  "LoadBalancedSvcList.updateList(" + src + "," + svcLoad + ")");
    while (iter.hasNext() && (idx == -1 || wsa == null)) {
      WeightedSvcAddr iterAddr = (WeightedSvcAddr) iter.next();
      int iterNM = iterAddr.svcLoad;
      /* order of execution matters in the 'if' */
      if (iterAddr.equals(src)) { //we found it
        wsa = iterAddr;
        int nm = iterAddr.svcLoad;
        if (nm == svcLoad) idx = iter.previousIndex();
	else { //remove the guy we're looking at
          iterAddr.svcLoad = svcLoad;
          iter.remove();
          // When idx is still -1 here, src has been removed and is placed later, either by
          // iter.set/add or by the append after the loop.
          if (idx!=-1) serviceList.add(idx,iterAddr); //its new spot is earlier in the list
        }
      }
      else if (idx == -1 && iterNM > svcLoad) {
        idx = iter.previousIndex();
        if (wsa != null) {
          iter.set(wsa);
          iter.add(iterAddr);
        } //if
      } //else if
    } //while
    // With no higher-load entry found, src goes to the end. A source not in the list is only
    // logged, never added.
    if (idx == -1) { //add to end of service list
      if (wsa != null) serviceList.add(wsa); //this guy moved to the back of the list
      else SysInfo.logEvent(64,"source of status not in service list: " + src);
    }
  } // updateList();
} // LoadBalancedSvcList;
