package com.misarel.fsm.lib.algorithm.ipm;

/**
 *	Listener notified when an EL is enabled or disabled for a scenario.
 */
public interface ScenarioChangeListener {

	/**
	 * Notifies listener that an EL is enabled or disabled
	 * @param elementName name of the EL in question
	 * @param scenarioId index of the scenario associated with this EL
	 * @param enabled designates whether this EL is now enabled or disabled
	 */
	void scenarioChanged(String elementName, int scenarioId, boolean enabled);
}
