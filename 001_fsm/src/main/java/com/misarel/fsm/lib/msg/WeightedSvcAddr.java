package com.misarel.fsm.lib.msg;

import java.io.Serializable;

/**
 * A service address with a load value.
 * This object is a data type upon which the LoadBalancedSvcList objects are based.
 */

class WeightedSvcAddr extends FSMSvcAddress implements Serializable {
  
  /**
   * svcLoad is transient, so a deserialized copy has load 0, not the default.
   */
  private static final long serialVersionUID = 3390367403660145128L;

  /** load of this service, used to order the LoadBalancedSvcList */
  transient int svcLoad;


  /** Creates a copy of srcAddr with the default load */
  WeightedSvcAddr(FSMSvcAddress srcAddr){
    super(srcAddr.getType(),srcAddr);
    // The default load sorts new services after any reported load below 99999.
    svcLoad = 99999; //default
  } // WeightedSvcAddr();


  WeightedSvcAddr(FSMSvcAddress inSvcAddr,int inSvcLoad){
    this(inSvcAddr);
    svcLoad = inSvcLoad;
  } // WeightedSvcAddr();
} // WeightedSvcAddr;
