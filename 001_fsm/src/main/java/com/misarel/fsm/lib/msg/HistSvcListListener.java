package com.misarel.fsm.lib.msg;

import java.util.List;

/**
 * HistList Service Listener. Two types of events:
 *  New List of services
 *  New update on a given service 
 */
public interface HistSvcListListener {
  
  /**
   * Notifies listeners that the list of hist services has changed
   */
  public void newHistSvcList(List newList);

  /**
   * Notifies listeners that there is a new action for the given service
   */
  public void newAction(FSMAction fsmAction);

} // HistSvcListListener;
