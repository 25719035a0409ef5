package com.misarel.fsm.server.ui_mgr;

import java.security.BasicPermission;

/**
 * Permission to access UI manager
 **/
public final class UIMgrPermission extends BasicPermission {
	/**
	 * The name is passed to BasicPermission unchanged; the panels check "config" before sending a
	 * change.
	 */
	public UIMgrPermission(String name) {
		super(name);
	}
}
