package com.misarel.fsm.lib;

import com.misarel.fsm.lib.msg.ETMSStatusListener;
import com.misarel.fsm.lib.msg.ETMSSvcList;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.lib.msg.HistSvcList;
import com.misarel.fsm.lib.msg.HistSvcListListener;
import com.misarel.fsm.lib.msg.LoadBalancedSvcList;
import com.misarel.fsm.lib.msg.ServiceList;
import com.misarel.fsm.lib.msg.UserSvcType;
import com.misarel.genlib.service.KernelInterface;
import com.misarel.genlib.util.ConfigParam;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is extended by all FSM services that need to maintain knowledge
 * of other FSM services.
 * This class maintains a map of FSMSvcAddress objects for each FSMSvcType.
 * It is used by all service components that need to route messages to 
 * other services
 * 
 */
public
abstract class SvcListService extends FSMServiceThread {

  // appended to the name of the preferred service in getIpSvcMap()
  public static final String PREFFERED_SVC_MARKER = "*";

  /**
   * Fixed-size table of service lists, indexed by FSMSvcType.getIndex(); entries stay null until
   * configured. The array also serves as the lock guarding this table, usrSvcMap, and the
   * wait/notify in getMgrsList.
   */
  private final ServiceList[] svcMap =
    new ServiceList[13];
  /**
   * Service lists for user-defined service types, keyed by UserSvcType; created lazily on the
   * first USR_SVC_ config key and reset to null in preShutdown.
   */
  private Map<UserSvcType,ServiceList> usrSvcMap;
  
  /**
   * When running with a redundant FSM main manager (FSM_MGR),
   * clients use the tag in FSMMessage objects to maintain their
   * sessions with each manager's clients.  This tag is -1 until
   * a client establishes a session with a manager, at which time
   * the tag of the associated session is set in this field.
   */
  protected int fsmMgrTag = -1;




  /**
   * Extract the server names and service types, marking the preferred
   * service with an asterisk (*) at the end of its service name
   */

  private static void addServers(Map<String,ArrayList<String>> map,
                                 ServiceList serviceList) {
     if (serviceList == null) {
        return;
     }

     // Builds a routerIP -> service names map; a router hosting several services gets one entry
     // listing all of them, and the name on the preferred IP gets PREFFERED_SVC_MARKER appended.
     for (Iterator it = serviceList.iterator(); it.hasNext(); ) {
       FSMSvcAddress msgAddr = (FSMSvcAddress) it.next();
       String routerIP = msgAddr.getRouterIPString();
       String svcName = msgAddr.getType().toString();
       ArrayList<String> svcs = map.get(routerIP);
       if (svcs == null) {
         svcs = new ArrayList<String>();
       }
       // The preferred IP is compared with the router IP, so every service on that router in this
       // list is marked, not just one address.
       if (routerIP.equals(serviceList.getPreferredIP())) {
          svcName += PREFFERED_SVC_MARKER;
       }
       svcs.add(svcName);

       map.put(routerIP,svcs);
     }
     return;
  }



  public
  SvcListService(FSMSvcType svcType) {
    super(svcType);
  }

  public void addEtmsDataListListener(ETMSStatusListener listener) {

    synchronized(svcMap) {

      int etmsIndex = FSMSvcType.ADL_MGR.getIndex();
      // The cast assumes evalConfigParam stored an ETMSSvcList at the ADL_MGR index, which only
      // the ADL_MGR_SVC_NAME branch does.
      ETMSSvcList etmsMgrList = (ETMSSvcList) svcMap[etmsIndex];
      if (etmsMgrList == null) {
        sInfo.writeEvent(SysInfo.LM_WARNING,"addEtmsDataListListener: No ETMS Service has been configured");
      } else {
        etmsMgrList.addStatusListener(listener);
      }
    }
    return;
  }

  
  public void addHistSvcListListener(HistSvcListListener listener) {

    synchronized(svcMap) {

      int histIndex = FSMSvcType.HIST_MGR.getIndex();
      // The cast relies on HIST_MGR being filled only by the HIST_MGR_SVC_NAME branch with a
      // HistSvcList.
      HistSvcList histMgrList = (HistSvcList) svcMap[histIndex];
      if (histMgrList == null) {
        sInfo.writeEvent(SysInfo.LM_WARNING,"addHistSvcListListener: No Historical Service has been configured");
      } else {
        histMgrList.addHistSvcListListener(listener);
      }
    }
    return;
  }

  public void lostFSMSvcAddress(FSMSvcAddress addr) {

    FSMSvcType svcType = addr.getType();
    ServiceList serviceList = getServiceList(svcType);
    if (serviceList == null) {
      return;
    }

    // if message source isn't known by this client anymore
	// don't send the PROCESS_DOWN message
    boolean connectionLost = serviceList.removeSvc(addr);
    // ADL_MGR and HIST_MGR losses always raise PROCESS_DOWN, even when removeSvc reports the
    // address was not in the list.
    if (connectionLost || svcType == FSMSvcType.ADL_MGR
        || svcType == FSMSvcType.HIST_MGR) {

      sInfo.writeEvent(SysInfo.LM_WARNING,"Lost connection to " + addr);
      // PROCESS_DOWN goes to this service's own processMessage (src and dest both myAddr), with
      // the lost address as the data.
      FSMMessage msg = new FSMMessage(FSMMsgType.PROCESS_DOWN,
                                      myAddr,
                                      myAddr,
                                      -1,0,addr);

      processMessage(msg);
    }

    return;
  }

  public void newFSMSvcAddress(FSMSvcAddress addr) {

    FSMSvcType svcType = addr.getType();
    ServiceList serviceList = null;

    synchronized(svcMap) {

      // user services are looked up in their own map
      if ((usrSvcMap != null) && (svcType instanceof UserSvcType)) {
        serviceList = usrSvcMap.get(svcType);
      }
      else {
        // Built-in types are accepted only if the reported name matches the configured name; an
        // unconfigured type has a null entry and is ignored.
        serviceList = svcMap[svcType.getIndex()];

        // only accept reports of services known to be valid
        if ((serviceList != null) && (!serviceList.isNameMatch(addr.getName()))) {
          serviceList = null;	// no match, don't accept event
        }
      }

      if (serviceList == null) {
        sInfo.writeEvent(SysInfo.LM_DEBUG,"ignoring unknown service: " + addr);
        return;
      }
      


      // The size check runs under the same lock as addSvc, so a size of 1 means this add produced
      // the first known service of that type.
      serviceList.addSvc(addr);
      if (serviceList.size() == 1) {
        // Wakes threads blocked in getMgrsList waiting for the first manager of any type.
        svcMap.notifyAll();
      }
    }

    // at this point, we found an address we like.
    // if it is the first we found for it, or it matches our preferred service,
    // send our start requests.

    if ((svcType == FSMSvcType.FSM_MGR) || (svcType == FSMSvcType.ADL_MGR)) {
        // START_STATUS is sent on every accepted FSM_MGR or ADL_MGR address, including backups.
        sendMessage(new FSMMessage(FSMMsgType.START_STATUS,myAddr,addr,-1,0));
    }

    // if this (is the first or preferred) then send ETMS start up message
    if ((serviceList.size()==1) ||
        (addr.getRouterIPString().equals(serviceList.getPreferredIP()))) {

       sInfo.writeEvent(SysInfo.LM_INFO,"Found new primary or preferred service: " + addr);

      processMessage(new FSMMessage(FSMMsgType.ETMS_STARTUP,
                                    myAddr,myAddr,-1,0,addr));
    } else {
       sInfo.writeEvent(SysInfo.LM_INFO,"Found new backup service: " + addr);
    }
    return;
  }

  public void removeEtmsDataListListener(ETMSStatusListener listener) {

    synchronized(svcMap) {

      int etmsIndex = FSMSvcType.ADL_MGR.getIndex();
      ETMSSvcList etmsMgrList = (ETMSSvcList) svcMap[etmsIndex];
      if (etmsMgrList == null) {
        sInfo.writeEvent(SysInfo.LM_WARNING,"removeEtmsDataListListener: No ETMS Service list");
      } else {
        if (!etmsMgrList.removeStatusListener(listener)) {
          sInfo.writeEvent(SysInfo.LM_WARNING,"removeEtmsDataListListener: No registered listener found");
        }
      }
    }

    return;
  }


  public void removeHistSvcListListener(HistSvcListListener listener) {

    synchronized(svcMap) {

      int histIndex = FSMSvcType.HIST_MGR.getIndex();
      HistSvcList histMgrList = (HistSvcList) svcMap[histIndex];
      if (histMgrList == null) {
        sInfo.writeEvent(SysInfo.LM_WARNING,"removeHistSvcListListener: No Hist Service list");
      } else {
        if (!histMgrList.removeHistSvcListListener(listener)) {
          sInfo.writeEvent(SysInfo.LM_WARNING,"removeHistSvcListListener: No registered listener found");
        }
      }
    }

    return;
  }


  // override the base-class restart so we can clear our service maps
  public void restart(KernelInterface kernel) {
    // Clears the running flag before the maps are emptied. Configured built-in lists are
    // discarded, while user lists are only emptied and keep their configured entries.
    isRunning = false;
    synchronized(svcMap) {
      for (int i = 0; i < 13; i++)
        svcMap[i] = null;

      if (usrSvcMap != null) {
        for (Iterator iter = usrSvcMap.values().iterator(); iter.hasNext(); ) {
          ServiceList serviceList = (ServiceList) iter.next();
          serviceList.clear();
        }
      }
    }
    super.restart(kernel);
  }

  public void serviceMessage(FSMMessage msg) {

    if (msg.getType() == FSMMsgType.STATUS) {
      FSMSvcAddress addr = msg.getSrc();
      FSMSvcType svcType = addr.getType();
      ServiceList serviceList = getServiceList(svcType);

      if (serviceList != null) {
        serviceList.processStatus(addr,(ArrayList) msg.getData());
      }
    }

    // other types of messages are handled by subclasses
    return;
  }

  /**
   * Store services that have been configured so they may be found
   */
  protected void  evalConfigParam(ConfigParam param) {

    FSMSvcType svcType = null;
    ServiceList serviceList = null;
    String key   = param.getKey().toUpperCase();
    String value = param.getValue();

    // if this is something that we recognize as upated here store it, else
    // pass it up the chain

    if (key.equals("FSM_MGR_SVC_NAME")) {
      svcType = FSMSvcType.FSM_MGR;
      // Each *_SVC_NAME key replaces any earlier list for that type, dropping known addresses and
      // any preferred IP.
      serviceList = new LoadBalancedSvcList("CLIENT",conformServiceName(value));
    }
    else if (key.equals("HIST_MGR_SVC_NAME")) {
      svcType = FSMSvcType.HIST_MGR;
      serviceList = new HistSvcList(conformServiceName(value));
    }
    else if (key.equals("ADL_MGR_SVC_NAME")) {
      svcType = FSMSvcType.ADL_MGR;
      serviceList = new ETMSSvcList(conformServiceName(value));
    }
    else  if (key.equals("FD_MGR_SVC_NAME")) {
      svcType = FSMSvcType.FD_MGR;
      serviceList = new ServiceList(conformServiceName(value));
    }
    else  if (key.equals("NWA_MGR_SVC_NAME")) {
      svcType = FSMSvcType.NWA_MGR;
      serviceList = new ServiceList(conformServiceName(value));
    }
    else if (key.startsWith("USR_SVC_")) {

      // Parse the key to create a User Service Type
      UserSvcType usrSvcType = UserSvcType.getUsrSvc(key.substring(8));
      usrSvcType.setUsrSvcName(value);
      svcType = usrSvcType;

      // Add the service list to map
      synchronized(svcMap) {
        if (usrSvcMap == null)
          usrSvcMap = new HashMap<UserSvcType,ServiceList>();

        // User lists are stored only in usrSvcMap; serviceList stays null, so PREFERRED_SERVER is
        // not applied to them.
        usrSvcMap.put(usrSvcType, new ServiceList(value));
      }
    }
    else {
      // unknown so bounce it to superclass
      super.evalConfigParam(param);
    }

    if (serviceList != null) {

      // look for the preferred server for this serviceType
      ConfigParam prefParam = param.getSubParam("PREFERRED_SERVER");

      // store it still, just don't try to set a preferred server
      if (prefParam != null) {
        try {
          // Resolves a host name to dotted IP text, so it matches getRouterIPString() comparisons.
          // Resolution failure is logged and the list is still stored without a preferred IP.
          InetAddress inetAddr = InetAddress.getByName(prefParam.getValue());
          String ipString = inetAddr.getHostAddress();
          serviceList.setPreferredIP(ipString);
        }
        catch(UnknownHostException uhe) {
          sInfo.writeEvent(SysInfo.LM_WARNING,"Cannot resolve preferred server '" + prefParam.getValue() +
                           "' for " + svcType + ": " + uhe);
        }
      }

      // add service address list to services list
      synchronized(svcMap) {
        svcMap[svcType.getIndex()] = serviceList;
      }
    }
    return;
  }


  protected FSMSvcAddress getActiveSvc(FSMSvcType svcType, boolean sendTest) {
    ServiceList serviceList = getServiceList(svcType);
      if (serviceList==null) {
        return null;
      }
      return serviceList.getActiveSvc(sendTest);
  }

  protected FSMSvcAddress getNewActiveSvc(FSMSvcType svcType) {
    ServiceList serviceList = getServiceList(svcType);
    if (serviceList==null) {
      return null;
    }
    serviceList.resetActiveService();
    // After reset, picks the active service without sending a test.
    return serviceList.getActiveSvc(false); // don't try out services anymore.
  }

  /**
   * If the destination message is unresolved (routerID, ServiceID = -1)
   * then the service is found and if necessary the source is changed
   * to the local FSMSvc.
   */
  protected boolean routeMessage(FSMMessage msg) {

    FSMSvcAddress src = msg.getSrc();
    FSMSvcAddress dest = msg.getDest();
    boolean changed = false;

    // Any source other than the exact myAddr instance is replaced (identity comparison); only the
    // fully unresolved case is replaced without a warning.
    if ((src.getRouterID() == -1) && (src.getServiceID() == -1)) {
      src = myAddr;  //unresolved source set to most logical one
      changed = true;
    }
    else if (src != myAddr) {
      sInfo.writeEvent(SysInfo.LM_WARNING, "routeMessage(" + msg + ") source changed to " + myAddr);
      src = myAddr; // source differs, so reset
      changed = true;
    }

    // no static service lookups should happen here
    if ((dest.getRouterID() == -1) && (dest.getServiceID() == -1)) {
      FSMSvcType svcType = dest.getType();
      boolean sendTest = false;
      // Only ADL_MGR and FD_MGR lookups ask the list to test its active service.
      if ( svcType == FSMSvcType.ADL_MGR ||
	   svcType == FSMSvcType.FD_MGR) {
	 sendTest = true;
      }
      dest = getActiveSvc(dest.getType(), sendTest);
      if (dest == null) {
        sInfo.writeEvent(SysInfo.LM_INFO,"No manager available for :" + msg.getDest().getType());
        return false;
      }
      changed = true;
    }

    FSMMessage newMsg = msg;

    // The message is forwarded as a new object only when source or destination changed; otherwise
    // the original is sent.
    if (changed)
      newMsg = msg.forward(src, dest);

    // Every message to FSM_MGR carries the session tag, which is -1 until a session exists.
    if (dest.getType() == FSMSvcType.FSM_MGR)
      newMsg.setTag(fsmMgrTag);

    sendMessage(newMsg);
    return true;
  }
  
   
   /**
    * Matches a String name to FSMSvcType.<br>
    * If no match, calls super class's findType().
    */
   protected FSMSvcType findType(String name) {
     FSMSvcType svcType = null;
     synchronized(svcMap) {
        // Stops at the first built-in list whose name matches; user types are searched only when
        // none matched, with a case-insensitive comparison.
        for (int i = 0; svcType == null && i < 13; i++) {
           ServiceList serviceList = svcMap[i];
           if (serviceList != null && serviceList.isNameMatch(name))
              svcType = FSMSvcType.getSvcType(FSMSvcType.getVal(i));
        }
        if (svcType == null && usrSvcMap != null) {
           for (Iterator it = usrSvcMap.keySet().iterator();
                svcType == null && it.hasNext(); ) {
              UserSvcType usrSvcType = (UserSvcType) it.next();
             if (name.equalsIgnoreCase(usrSvcType.getUsrSvcName()))
                svcType = usrSvcType;
           }
        }
     }
     if (svcType == null)
        svcType = super.findType(name);
     return svcType;
   }
   
   protected ServiceList getServiceList(FSMSvcType svcType) {
      ServiceList sl = null;
      synchronized(svcMap) {
         // All user types share USR_SVC's svcVal; when usrSvcMap is null they fall through to the
         // array index.
         if (svcType.svcVal == FSMSvcType.USR_SVC.svcVal && usrSvcMap != null)
            sl = usrSvcMap.get(svcType);
         else
            sl = svcMap[svcType.getIndex()];
      }
      return sl;
   }
   


  public FSMSvcAddress getSvcByIP(FSMSvcType svcType,String ipString) {
     FSMSvcAddress svc = null;
     ServiceList serviceList = getServiceList(svcType);
     if ( serviceList == null )  return svc;
     synchronized(serviceList) {
        List list = serviceList.getList();
         // If several entries share the IP, the last one wins.
         for ( Iterator iter = list.iterator(); iter.hasNext(); ) {
          FSMSvcAddress fsmSvc = (FSMSvcAddress) iter.next();
          String ip = fsmSvc.getRouterIPString();
          if ( ipString.equals(ip)) {
             svc = fsmSvc;
          }
       }
     }
     return svc;
  }

  /**
   * Returns the list of managers of the given type, waiting up to delay
   * milliseconds for one to appear if none are known yet (no wait if
   * delay is negative).
   */
  public List getMgrsList(FSMSvcType mgrType, long delay) {
    synchronized (svcMap) {
      ServiceList serviceList = getServiceList(mgrType);
      List list = null;
      if (serviceList != null)
        list = serviceList.getList();
      if (delay < 0) {
        return list;
      }
      if ( list == null || list.size() == 0 ) {
        sInfo.writeEvent(SysInfo.LM_TRACE, "Waiting for list of "+mgrType);
        try {
          // The wait releases svcMap so newFSMSvcAddress can notify. It may return early on a
          // notify for any type or on interrupt, so the result can still be null or empty. A delay
          // of 0 waits with no timeout.
          svcMap.wait(delay);
        }
        catch(InterruptedException e) {
          sInfo.writeEvent(SysInfo.LM_DEBUG, "Wait for "+mgrType+" list interrupted");
        }

        // The list may have been configured during the wait, so it is looked up again.
        if (serviceList == null) {
          serviceList = getServiceList(mgrType);
        }
        if ( serviceList != null ) {
          list = serviceList.getList();
        }
      }
      return list;
    }
  }

  /**
   * Pull all active services and there host names for display in a GUI
   */
  public Map<String,ArrayList<String>> getIpSvcMap() {

     Map<String,ArrayList<String>> map = new HashMap<String,ArrayList<String>>();

     synchronized(svcMap) {
        for(int i = 0; i < svcMap.length; i++) {
           addServers(map,svcMap[i]);
        }

        if (usrSvcMap != null) {
          for (Iterator iter = usrSvcMap.values().iterator(); iter.hasNext(); ) {
             ServiceList serviceList = (ServiceList) iter.next(); 
             addServers(map, serviceList);
          }
        }

     }
     return map;
  }


  /**
   * The FSM processes must disconnect from all existing status before
   * they react to the disconnect from the STATUS process.
   */
  protected synchronized void preShutdown() {
    sInfo.writeEvent(SysInfo.LM_TRACE,"Unregistering all STATUS services");

    // send stop_status message to all status queues
    synchronized(svcMap) {

      // STOP_STATUS must go out before the lists are cleared below, because sendStopStatus reads
      // svcMap.
      sendStopStatus(FSMSvcType.FSM_MGR);
      sendStopStatus(FSMSvcType.ADL_MGR);

      for (int i = 0; i < svcMap.length; i++) {
        svcMap[i] = null;
      }

      if (usrSvcMap != null) {
        usrSvcMap.clear();
        usrSvcMap = null;
      }
    }

    // pause for half a second to allow time for the pending flush
    try {
      // Waits on this object's own monitor (the method is synchronized), so it returns after 500
      // ms unless notified or interrupted.
      wait(500L);
    }
    catch(InterruptedException ie) {
      // ignore
    }
    
    super.preShutdown();
  }

  //unregister from status
  private void sendStopStatus(FSMSvcType type) {

      // The caller must hold the svcMap lock.
      ServiceList list = svcMap[type.getIndex()];
      if (list==null) return;
      List info = list.getList();
      Iterator iter = info.iterator();

      while (iter.hasNext()) {
        FSMSvcAddress statusAddr = (FSMSvcAddress) iter.next();
        FSMMessage msg = new FSMMessage(FSMMsgType.STOP_STATUS,myAddr,statusAddr,0,0);
        sendMessage(msg);
      }
  }
}
