package com.misarel.fsm.lib.msg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ServiceList to keep track of the hist_mgr content
 */
public class HistSvcList extends ServiceList {

  /** registered listeners */
  private List histSvcListListeners;


  /**
   * Constructor for trivial case
   */
  public HistSvcList(String svcName) {
    super(svcName);
    histSvcListListeners = new ArrayList(1);
  } // HistSvcList();


  /**
   * Listeners are notified while this list's lock is held, so a listener that calls back into this
   * list from another thread can block.
   */
  public synchronized void addSvc(FSMSvcAddress addr) {
    super.addSvc(addr);
    notifyHistSvcListListeners();
  } // addSvc();


  /**
   * Listeners are notified even when nothing was removed.
   */
  public synchronized boolean removeSvc(FSMSvcAddress addr) {
    boolean rval = super.removeSvc(addr);
    notifyHistSvcListListeners();    
    return(rval);
  } // removeSvc();

  /**
   * Adds a listener for notification when hist svcs appear/disappear
   */
  public void addHistSvcListListener(HistSvcListListener listener) {
    synchronized (histSvcListListeners) { histSvcListListeners.add(listener); }
  } // addHistSvcListListener();

  /**
   * Removes a HistSvcList listener
   */
  public boolean removeHistSvcListListener(HistSvcListListener listener) {
    synchronized (histSvcListListeners) { return histSvcListListeners.remove(listener); }
  } // removeHistSvcListListener();

 
  /**
   * Notifies the listeners when a svc appears or disappears
   */
  private void notifyHistSvcListListeners() {
    // The same lock guards add and remove, so the listener set cannot change during a
    // notification.
    synchronized (histSvcListListeners){
      List currentLisOfHistSvcs = this.getList();
      Iterator iter = histSvcListListeners.iterator();
      // Listeners receive this action through newAction carrying a copy of the list;
      // newHistSvcList is not called here.
      FSMAction listChangedAction = new FSMAction("<new_hist_svc_list>",currentLisOfHistSvcs);
      while (iter.hasNext()) {
	((HistSvcListListener) iter.next()).newAction(listChangedAction);
      }//while
    }//sync
  }// notifyHistSvcListListeners();
} // HistSvcList;
