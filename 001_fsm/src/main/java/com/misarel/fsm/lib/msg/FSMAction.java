/*
 * Pairs an action name with an optional payload for listener callbacks; both are set once at
 * construction and the one-argument form leaves the payload null.
 */
package com.misarel.fsm.lib.msg;

public class FSMAction {
	
	/**
	 * Action names; NEW_ETMS_DATA_LIST is sent with an ETMSSvcListInterface as its data.
	 */
	public static final String STARTUP = "STARTUP";

	public static final String MESSAGE = "<message>";
	public static final String NEW_DATA = "<new_data>";

	public static final String NEW_GDT_PARAMETERS = "<new_gdt_parameters>";
	public static final String NEW_ETMS_DATA_LIST = "<new_etms_data_list>";
	public static final String NEW_HIST_SVC_LIST = "<new_hist_svc_list>";
	public static final String NEW_AIRPORT_INFO_DB = "<new_airport_info_db>";
	public static final String NEW_CENTER_INFO_DB = "<new_center_info_db>";
    public static final String FSM_ID = "<fsm_id>";
    public static final String NEW_OPSNET_INFO_DB = "<new_opsnet_info_db>";

	public final String theAction;
	private final Object mData;
	
	public FSMAction(String action,Object data) {
		theAction = action;
		mData = data;
	}
	
	public FSMAction(String action) {
		this(action,null);
	}
	
	public String getAction() {
		return theAction;
	}
	
	public Object getData() {
		return mData;
	}
	
	/**
	 * Shows only the action name, not the payload.
	 */
	public String toString() {
		return theAction;
	}
	
}
