package com.misarel.fsm.server.etms_mgr.adl_mgr;

import com.misarel.fsm.server.etms_mgr.ETMSManager;
import com.misarel.fsm.server.etms_mgr.ETMSService;

/**
 * <b>AdlEtmsService</b> overrides ETMSService in order to clear the ETMS DB
 * of the ADL manager whenever the connection status changes to anything other
 * than status 3.
 * 
 */
final class AdlEtmsService extends ETMSService {

	/**
	 * This constructor uses the functionality provided by the "super" class.
	 * 
	 * @param adlMgr
	 *            the ADLManager whose ETMS DB is cleared
	 * @param tg
	 *            a reference to the ThreadGroup instance that will establish
	 *            the thread group for this service
	 * @param etmsAdlMgr
	 *            the parent ETMSManager responsible for this service
	 */
	public AdlEtmsService(ADLManager adlMgr, ThreadGroup tg,
			ETMSManager etmsAdlMgr) {
		super(tg, etmsAdlMgr);
		this.adlMgr = adlMgr;
	}

	private ADLManager adlMgr;

	/**
	 * Calls the setConnectionStatus() method of the "super" class and, unless
	 * the new status is 3, clears the ETMS DB.
	 * 
	 * @param status
	 *            the status of the connection
	 */
	@Override
	protected final synchronized void setConnectionStatus(int status) {
		super.setConnectionStatus(status);

		// Any status other than 3 empties the ADL manager's ETMS DB, so its contents never outlive
		// a change to another status.
		if (status != 3) {
			adlMgr.etmsDB.clear(false);
		}
	}
}
