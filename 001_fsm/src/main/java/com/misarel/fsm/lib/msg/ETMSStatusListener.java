package com.misarel.fsm.lib.msg;

/**
 * This interface defines the callback methods for ETMS status notifications.
 */
public interface ETMSStatusListener {

	/**
	 * Method called when a new ETMS data list is available.
	 *  
	 * @param etmsList	- EtmsList interface.
	 */
	public void newEtmsDataList(ETMSSvcListInterface etmsList);
	
	/**
	 * This method is called to return a new action to be performed.
	 * 
	 * @param action	- action that is requested to be performed.
	 */
	public void newAction(FSMAction action);

	
}
