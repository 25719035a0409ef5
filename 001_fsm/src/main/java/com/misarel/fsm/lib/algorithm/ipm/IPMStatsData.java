package com.misarel.fsm.lib.algorithm.ipm;

import java.util.Map;
import java.util.TreeMap;

/**
 * This class stores statistics data for computed scenarios
 * The client may retrieve statistics data for a particular scenario by supplying an index into the mData map.
 * 
 */
public class IPMStatsData {

	/**
	 * Keyed by scenario id; the TreeMap keeps scenarios in ascending id order when iterated.
	 */
	private final Map<Integer, ScenarioStatsData> mData;
	
	public IPMStatsData() {
		mData = new TreeMap<Integer,ScenarioStatsData>();
	}
	
	public ScenarioStatsData getScenarioStats(int scenID) {
		// Returns null for a scenario id that has no stats stored.
		return mData.get(scenID);
	}
	
	public void addScenarioStats(int scenID, ScenarioStatsData stats) {
		// Replaces any stats already stored under the same scenario id.
		mData.put(scenID, stats);
	}

	public void removeStats(int scenarioId) {
		mData.remove(scenarioId);		
	}
}
