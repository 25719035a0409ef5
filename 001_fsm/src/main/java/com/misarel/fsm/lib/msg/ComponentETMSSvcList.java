package com.misarel.fsm.lib.msg;

/**
 * Simple component implementation of SvcList class.
 */
public final class ComponentETMSSvcList implements ETMSSvcListInterface {
	
	/**
	 * Every call is passed straight to this object; it must not be null.
	 */
	private final ETMSSvcList etmsSvcList;
	
	/**
	 * Class constructor.
	 * 
	 * @param etmsSvcList	- SvcList object to use.
	 */
	public ComponentETMSSvcList(ETMSSvcList etmsSvcList) {
		
		// Save calling information.
		this.etmsSvcList = etmsSvcList;
	}

	/* (non-Javadoc)
	 * @see com.misarel.fsm.lib.msg.ETMSSvcListInterface#monitoredAirportList()
	 */
	public String[] monitoredAirportList() {
	
		return etmsSvcList.monitoredAirportList();
	}

	/* (non-Javadoc)
	 * @see com.misarel.fsm.lib.msg.ETMSSvcListInterface#monitoredFcaList()
	 */
	public String[] monitoredFcaList() {
		
		return etmsSvcList.monitoredFcaList();
	}

	/* (non-Javadoc)
	 * @see com.misarel.fsm.lib.msg.ETMSSvcListInterface#monitoredFeaList()
	 */
	public String[] monitoredFeaList() {
	
		return etmsSvcList.monitoredFeaList();
	}
}
