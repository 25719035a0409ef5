/*
 * Read-only view of the monitored airport, FCA and FEA name lists.
 */
package com.misarel.fsm.lib.msg;

public interface ETMSSvcListInterface {

	String[] monitoredAirportList();
	String[] monitoredFcaList();
	String[] monitoredFeaList();
	
}
