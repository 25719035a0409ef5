/*
 * Collects a scenario's flight delay statistics in four views (Resource, Carrier, Arrival,
 * Departure), each keyed by a different flight attribute. Each view is a ListData holding one
 * SubListData per ListName, and each SubListData has an aggregate sumValue plus a sorted per-key
 * detail map. calculateDelay first offers every flight to every view, then tallies immediate CTs,
 * then computes the derived lists. Last, it copies figures that are computed in only one view into
 * the others. setUnrecovDly must fill the Resource unrecoverable details before calculateDelay,
 * and applyOptionApplicableRules must come after it, because it nulls lists that calculateDelay
 * dereferences.
 */
package com.misarel.fsm.lib.algorithm.ipm;

import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 *	This class acts as a predefined data structure in which stats information about a scenario is organized.
 */
public class ScenarioStatsData {
	
	/**
	 * Durations in milliseconds: 20, 45, 45, 60 and 5 minutes, compared against differences of
	 * epoch-millisecond flight times in collectCTFlights.
	 */
	public static final long IMMEDIATE_PLUS = 20 * 60 * 1000L;
	public static final long PRIOR_TO_PTIME = 45 * 60 * 1000L;
	public static final long PRIOR_TO_OLDCTD = 45 * 60 * 1000L;
	public static final long PRIOR_TO_NEWCTD = 60 * 60 * 1000L;
	public static final long NOW_PLUS = 5 * 60 * 1000L;

	/**
	 * Statistic kinds shown per view; toString returns the display label. The declaration order
	 * matters, because computeDerivedValues walks values() in this order and the later lists read
	 * the earlier ones' details.
	 */
	public static enum ListName {Average_Delay("Average Delay (Minutes)"), Max_Delay("Maximum Delay (Minutes)"), 
		Total_Delay("Total Delay (Minutes)"), Total_Flights("Total Flights"), Affected_Flights("Affected Flights"), 
		Unrecov_Delay("Unrecoverable Delay (Minutes)"), 
		Pct_Unrecov_Delay("% Unrecoverable Delay"), Delay_Variance("Delay Variance (Minutes)"), Immediate_CTs("Immediate CTs Sent");

		private final String displayString;

		private ListName(String displayString) {
			this.displayString = displayString;
		}

		public String toString() {
			return displayString;
		}
	}

	/**
	 * Grouping dimensions; ListData.update maps them to the controlling element, carrier name,
	 * destination and origin respectively.
	 */
	public static enum Options {Resource, Carrier, Arrival, Departure};

	/**
	 * The constructor fills an entry for every Options value, so get never returns null here.
	 */
	private final Map<Options, ListData> scenarioData;

	public ScenarioStatsData() {
		scenarioData = new HashMap<Options, ListData>(4);
		for (Options opt : Options.values()) {
			scenarioData.put(opt, new ListData());
		}
	}

	/**
	 * Returns the live map, so callers see later updates; after applyOptionApplicableRules some of
	 * its values are null.
	 */
	public Map<ListName, SubListData> getPrimaryListData(Options option) {
		return scenarioData.get(option).lstData;
	}

	/**
	 * Nullifying the map entries for options that do not grant us the specific option result
	 */
	protected void applyOptionApplicableRules() {
		// Keeps the keys but sets the values of lists not shown in the view to null. For example,
		// Arrival keeps only Total_Flights, Affected_Flights, Total_Delay and Max_Delay, and
		// calling calculateDelay afterwards would throw on the nulled lists.
		for (Options opt : Options.values()) {
			List<ListName> appDataLst = getApplicableList(opt);

			Map<ListName, SubListData> optData = getPrimaryListData(opt);
			for (Map.Entry<ListName, SubListData> dataEntry : optData.entrySet()) {
				if (!appDataLst.contains(dataEntry.getKey())) {
					dataEntry.setValue(null);
				}
			}
		}

	}

	protected ListData getListData(Options option) {
		return scenarioData.get(option);
	}

	/**
	 * Assigns detaileddata a proper value
	 * If item does not exist, assignment will create the respective item
	 * @param option determines big scope category of stored value
	 * @param key determines key for the matched value
	 * @param value the unrecoverable delay to store
	 */
	protected void setUnrecovDly(Options option, String key, int value) {
		ListName findName = ListName.Unrecov_Delay;
		// The live detail map of the Unrecov_Delay list is changed in place, so the value reaches
		// the Resource sum when computeDerivedValues later runs deriveSumValue.
		Map<String, DisplayFormat> detailData = getListData(option).getDetailedData(findName);
		DisplayFormat obj = detailData.get(key);
		if (obj != null) {
			// An existing key's DisplayFormat is updated in place; it is not replaced.
			obj.setValue1(value);
		}
		else {
			detailData.put(key, new DisplayFormat(value));
		}
	}

	protected void calculateDelay(Collection<FSMFlightRecord> flightsAffecting,
			List<IPMElement> switchedELs, Map<FSMFlightRecord, FSMFlightRecord> reflighted) {
		for (FSMFlightRecord fsmR : flightsAffecting){
			// Open-slot records are skipped before any view sees them, so they count in no list,
			// not even Total_Flights.
			if (fsmR.isOpenSlot()) {
				continue;
			}

			// The flight's prior record, or null when it has none; Total_Delay then treats the
			// prior program delay as 0.
			FSMFlightRecord prev = reflighted.get(fsmR);
			for (Options opt : Options.values()) {
				ListData listData = getListData(opt);
				listData.update(opt, fsmR, prev);
			}
		}

		// Only the sum of Immediate_CTs is set here; computeDerivedValues leaves that list alone,
		// so the total survives.
		procCTStatus(flightsAffecting, switchedELs, reflighted);
		for (Options opt : Options.values()) {
			ListData listData = getListData(opt);
			listData.computeDerivedValues(opt);
		}

		//now carry over the variance precomputed in the carrier view to all other views
		ListData carrierStats = getListData(Options.Carrier);
		// Delay_Variance is computed only in the Carrier view (see computeDerivedValues), so its
		// result is copied into the other three views.
		double preCpmputedDlyVarianace = carrierStats.getClassifiedData(ListName.Delay_Variance).getSumValue().getValue1().doubleValue();

		for (Options opt : Options.values()) {
			if (opt == Options.Carrier) {
				continue;
			}
			ListData listData = getListData(opt);
			listData.getClassifiedData(ListName.Delay_Variance).getSumValue().setValue1(preCpmputedDlyVarianace);
		}

		//now carry over precomputed unrecov and pct unrecov into all structs
		ListData resStats = getListData(Options.Resource);
		// Unrecov_Delay and Pct_Unrecov_Delay sums are derived only in the Resource view; without
		// these copies the other views would keep their default sums.
		int preComputedUnRecov = resStats.getClassifiedData(ListName.Unrecov_Delay).getSumValue().getValue1().intValue();
		double preComputedPctUnrecov = resStats.getClassifiedData(ListName.Pct_Unrecov_Delay).getSumValue().getValue1().doubleValue();

		for (Options opt : Options.values()) {
			if (opt == Options.Resource) {
				continue;
			}

			ListData listData = getListData(opt);
			listData.getClassifiedData(ListName.Unrecov_Delay).getSumValue().setValue1(preComputedUnRecov);
			listData.getClassifiedData(ListName.Pct_Unrecov_Delay).getSumValue().setValue1(preComputedPctUnrecov);
		}
	}

	/*
	 * Tallies immediate CTs per owning element (Resource view) and per origin (Departure view),
	 * then stores the overall total in every view.
	 */
	private void procCTStatus(Collection<FSMFlightRecord> flightsAffecting,
			List<IPMElement> switchedELs, Map<FSMFlightRecord, FSMFlightRecord> reflighted) {
		// A set, so a flight that matches more than one rule is counted once.
		HashSet<FSMFlightRecord> ctsSentFlights = collectCTFlights(flightsAffecting, switchedELs, reflighted);

		int totalImmediateCTs = 0;
		ListData resListData = getListData(Options.Resource);
		SubListData immedCTRes = resListData.getClassifiedData(ListName.Immediate_CTs);

		ListData depListData = getListData(Options.Departure);
		SubListData immedCTDep = depListData.getClassifiedData(ListName.Immediate_CTs);

		for (FSMFlightRecord fsmR : ctsSentFlights) {
			// A flight is counted once under each owner in the Resource view but once under its
			// origin in the Departure view. A flight with two owners adds 2 to the Resource
			// details and 1 to the Departure details.
			for (String onerEl : fsmR.getOwners()) {
				immedCTRes.addToDetail(onerEl, 1);
			}

			immedCTDep.addToDetail(fsmR.getORIG(), 1);
		}

		// The overall total comes from the Departure details, where each flight contributes
		// exactly 1.
		for (DisplayFormat depvalue : immedCTDep.detailedData.values()) {
			totalImmediateCTs += depvalue.getValue1().intValue();
		}

		for (Options opt : Options.values()) {
			// Every view gets the same total, including views whose details were never filled.
			getListData(opt).getClassifiedData(ListName.Immediate_CTs).getSumValue().setValue1(totalImmediateCTs);
		}
	}

	/*
	 * Collect a set of CT'd flights that lie in the gap period.
	 */
	private HashSet<FSMFlightRecord> collectCTFlights(Collection<FSMFlightRecord> flightsAffecting, 
			List<IPMElement> switchedELs, Map<FSMFlightRecord, FSMFlightRecord> reflighted) {
		HashSet<FSMFlightRecord> alterCT = new HashSet<FSMFlightRecord>();
		// Maps each switched element's name to its update time in milliseconds; for a repeated
		// name, the last element wins.
		Map<String, Long> elementUpdateTimes = new HashMap<String, Long>();

		for (IPMElement ele : switchedELs) {
			ArrivalAirport el = ele.getElementData();
			elementUpdateTimes.put(el.getElementName(), el.getUpdateTime().getTimeInMillis());	
		}

		for(FSMFlightRecord fsmR: flightsAffecting){
			// Flights with an unset PGTD are ignored.
			if (fsmR.getPGTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
				// only get pre-scenario demand
				if (fsmR.getARTDInMillis() == FlightTime.BAD_TIME_IN_MILLIS){
					// Only unsent CTs matter
					String ctlElem = fsmR.getCtlElem();

					// Flights whose controlling element is not among the switched elements have no
					// reference time and are skipped.
					if (elementUpdateTimes.get(ctlElem) == null) {
						continue; // no update time known for the controlling element
					}

					final long ctlUpdtTime = elementUpdateTimes.get(ctlElem);

					// ct is immediate
					final long newCTD = fsmR.getCTDInMillis();
					// Immediate means the new CTD is at most 20 minutes after the update, and this
					// includes a CTD before it. With the update at 10:00 and a CTD of 10:15, the
					// difference is 15 ≤ 20, so the flight is added.
					if ((newCTD - ctlUpdtTime) <= IMMEDIATE_PLUS) {
						alterCT.add(fsmR);
						continue;
					}

					// review the existing CT only if the previous flight's earlier of PGTD and CTD is within 45 mins of the update
					boolean reviewExistingCT = false;
					FSMFlightRecord fsmPrev = reflighted.get(fsmR);
					if (fsmPrev != null) {
						final long pastCTD = fsmPrev.getCTDInMillis();
						// Uses the current record's PGTD and the previous record's CTD.
						final long prevGdefine = Math.min(fsmR.getPGTDInMillis(), pastCTD);
						if ((prevGdefine - ctlUpdtTime) <= PRIOR_TO_PTIME) {
							reviewExistingCT = true;
						}
					}
					else {
						reviewExistingCT = false;
					}

					// does it really lie in the gap of 5 - 45 minutes prior to ptime()
					if (!reviewExistingCT) {
						// pSentTime is never below update+5 minutes, so the test passes only when
						// the earlier of ETD−45 and PGTD−45 is at or before update+5. With ETD
						// 11:00, PGTD 10:50 and the update at 10:00: min(10:15, 10:05)=10:05,
						// max(10:05, 10:05)=10:05, and the difference is 5 minutes, so the flight
						// is added.
						final long EDTMinus45 = (fsmR.getETDInMillis() - PRIOR_TO_OLDCTD);
						final long ORIGTD = Math.min(EDTMinus45, fsmR.getPGTDInMillis() - PRIOR_TO_OLDCTD);
						final long gCtlUpdtTimeAdd5 = ctlUpdtTime + NOW_PLUS;
						final long pSentTime = Math.max(ORIGTD, gCtlUpdtTimeAdd5);
						if ((pSentTime - ctlUpdtTime) <= NOW_PLUS) {
							alterCT.add(fsmR);
						}
					}
					else {
						if ((newCTD - ctlUpdtTime) > IMMEDIATE_PLUS) {
							if (fsmPrev != null) {
								// With an old CTD of 10:40, a new CTD of 11:10 and the update at
								// 10:00: min(9:55, 10:10)=9:55, and max(9:55, 10:05)=10:05, which
								// is 5 minutes, so the flight is added.
								final long oldCTDMinus45 = (fsmPrev.getCTDInMillis() - PRIOR_TO_OLDCTD);
								final long newCTDMinus60 = (fsmR.getCTDInMillis() - PRIOR_TO_NEWCTD);
								final long CTDminnewCTDminus60 = Math.min(oldCTDMinus45, newCTDMinus60);
								final long astarSentTime = Math.max(CTDminnewCTDminus60, ctlUpdtTime + NOW_PLUS);
								if ((astarSentTime - ctlUpdtTime) <= NOW_PLUS) {
									alterCT.add(fsmR);
									continue;
								}
							}
						}
					}
				}
			}
		}

		return alterCT;
	}

	/*
	 * The figures to be shown for a given scenario are dependent on the option view being viewed
	 * Each list has specific list names that coorespond to it. This returns the list names for the view in question.
	 */
	private List<ListName> getApplicableList(Options option) {
		// All four views share the first four lists; Departure adds Average_Delay and
		// Immediate_CTs, and Resource additionally gets the unrecoverable and variance lists.
		List<ListName> lNames = new ArrayList<ListName>();
		lNames.add(ListName.Total_Flights);
		lNames.add(ListName.Affected_Flights);
		lNames.add(ListName.Total_Delay);
		lNames.add(ListName.Max_Delay);

		if (option == Options.Arrival || option == Options.Carrier) {
			return lNames;
		}

		lNames.add(ListName.Average_Delay);
		lNames.add(ListName.Immediate_CTs);		
		if (option == Options.Departure) {
			return lNames;
		}

		lNames.add(ListName.Unrecov_Delay);		
		lNames.add(ListName.Pct_Unrecov_Delay);		
		lNames.add(ListName.Delay_Variance);		
		return lNames;
	}

	/**
	 * sumValue holds the aggregate over all keys; detailedData holds one DisplayFormat per view
	 * key, kept sorted by the TreeMap.
	 */
	public static class SubListData {
		public DisplayFormat sumValue;
		public Map<String, DisplayFormat> detailedData;

		public SubListData() {
			detailedData = new TreeMap<String, DisplayFormat>();
			sumValue = new DisplayFormat();
		}

		public DisplayFormat getSumValue() {
			return sumValue;
		}

		//it is preferrable to use treemap here since we want keys sorted
		public Map<String, DisplayFormat> getSubListData() {
			return detailedData;
		}

		private void update(ListName listName, String key, FSMFlightRecord fsmR, FSMFlightRecord prev, boolean isCarrierView) {
			/*
			 * place flight in the appropriate ListData by key
			 */
			boolean openSlot = (fsmR.getSlotTimeInMillis() == FlightTime.BAD_TIME_IN_MILLIS);
			// Only flights that are not exempt and are neither isFsCNX nor isFsDO count, except
			// that Total_Flights takes every flight. openSlot here tests the slot time, which is
			// separate from the isOpenSlot check in calculateDelay. The other list names fall
			// through the switch unchanged.
			if (((fsmR.isNotExempt() && !(fsmR.isFsCNX()) && !(fsmR.isFsDO()))) || (listName == ListName.Total_Flights)) {

				switch (listName) {
				case Total_Flights:
				case Affected_Flights:
					// Only the Carrier view drops isFsCNX/isFsDO flights from Total_Flights; the
					// other views count them.
					if (isCarrierView && (fsmR.isFsCNX() || fsmR.isFsDO())) {
						break;
					}

					addToDetail(key, 1);
					break;
				case Total_Delay:
					if (!openSlot) {
						int newProgD = fsmR.getProgramDelay();
						int prevAffect = 0; // assume not yet affected by ground delay
						if (prev != null) {
							prevAffect = prev.getProgramDelay();
						}

						// value1 accumulates program delay and value2 accumulates the change from
						// the prior record. A new delay of 30 with a prior of 10 adds 30 and 20.
						addToDetail(key, newProgD, newProgD - prevAffect);
					}

					break;
				case Max_Delay:
					if (!openSlot) {
						int newMax = fsmR.getProgramDelay();
						DisplayFormat d = detailedData.get(key);
						// Keeps the largest program delay per key; the first flight seen for a key
						// is always stored.
						if ((d == null) || (newMax > d.getValue1().intValue())) {
							detailedData.put(key, new DisplayFormat(newMax));
						}

						d = detailedData.get(key);						
					}
					break;
				}
			}
		}

		/*
		 * Derives the sum value of a list from its detailed data
		 * This method should be used only on list decidated as sum-list, like delay or count
		 * Not Avg List nor prev-requisite/ post-requisite list
		 */
		private void deriveSumValue(ListName listName) {
			Collection<DisplayFormat> dataMap = detailedData.values();

			switch(listName) {
			// Both totals are summed, value1 for delay and value2 for the change in delay.
			case Total_Delay:
				int nit = 0;
				for (DisplayFormat values : dataMap) {
					int val1 = values.getValue1().intValue();
					nit += val1;
				}
				sumValue.setValue1(nit);

				int csd = 0;
				for (DisplayFormat values : dataMap) {
					int val2 = values.getValue2().intValue();
					csd += val2;
				}
				sumValue.setValue2(csd);
				break;
			case Total_Flights:	case Affected_Flights:
			case Unrecov_Delay:
				int ft = 0;
				for (DisplayFormat values : dataMap) {
					int val1 = values.getValue1().intValue();
					ft += val1;
				}
				sumValue.setValue1(ft);
				break;
			case Max_Delay:
				// Starts at 0, so an empty list or all-negative delays give a sum of 0.
				int mDelay = 0;
				for (DisplayFormat values : dataMap) {
					int val1 = values.getValue1().intValue();
					if (val1 > mDelay) {
						mDelay = val1;
					}
				}

				sumValue.setValue1(mDelay);
				break;
			}
		}

		/**
		 * Rebuilds its details from scratch, keyed by the flight-count list, and skips keys ending
		 * in "Purged". Key A with 4 flights and 60 minutes averages 15. Key B with 2 flights and 0
		 * minutes gets 0 and is left out of the overall 60/4=15.
		 */
		private void computeAvgDly(SubListData totalFlightsList, SubListData totalDelayList) {
			Set<String> elements = totalFlightsList.detailedData.keySet();
			detailedData.clear();

			int numElements = 0, totDly = 0, totCDly = 0;
			for (String oneEl : elements) {
				if (oneEl.endsWith("Purged")) {
					continue;
				}

				DisplayFormat noFlights = totalFlightsList.detailedData.get(oneEl);
				DisplayFormat delaySums = totalDelayList.detailedData.get(oneEl);

				Double avgDly, avgCDly;
				// Keys with no delay entry or with non-positive delay get 0 averages and add
				// nothing to the overall average.
				if ((noFlights.getValue1().intValue() > 0) && (delaySums != null) && (delaySums.getValue1().intValue() > 0)){
					avgDly = Double.valueOf((double)(delaySums.getValue1().intValue()) 
							/ noFlights.getValue1().intValue());
					avgCDly = Double.valueOf((double)(delaySums.getValue2().intValue()) 
							/ noFlights.getValue1().intValue());
					numElements += noFlights.getValue1().intValue();
					totDly += delaySums.getValue1().intValue();
					totCDly += delaySums.getValue2().intValue();
				}
				else {
					avgDly = Double.valueOf(0);
					avgCDly = Double.valueOf(0);
				}

				detailedData.put(oneEl, new DisplayFormat(avgDly, avgCDly));
			}

			if (numElements > 0) {
				sumValue.setValue1(totDly / (double) numElements);
				sumValue.setValue2(totCDly / (double) numElements);
			}
			else {
				sumValue.setValue1(Double.valueOf(0));
				sumValue.setValue2(Double.valueOf(0));
			}
		}

		/*
		 * this method assumes that unrecovered delay has already been computed
		 */
		private void computePctUnrecov(SubListData unRecov, SubListData totDelay) {
			// Percentages are truncated to int: 25 unrecoverable of 60 total minutes gives 41.
			Set<String> elements = unRecov.detailedData.keySet();
			detailedData.clear();

			int totUnrecov = 0, sumDly = 0;
			for (String oneEl : elements) {
				DisplayFormat tuRcovdDly = unRecov.detailedData.get(oneEl);
				DisplayFormat tDly = totDelay.detailedData.get(oneEl);

				Number pctVal;
				if ((tuRcovdDly.getValue1().intValue() >= 0) && 
						tDly != null && tDly.getValue1().intValue() > 0) {
					pctVal = (int) (100 * (tuRcovdDly.getValue1().intValue() / (double) tDly.getValue1().intValue()));
					totUnrecov += tuRcovdDly.getValue1().intValue();
					sumDly += tDly.getValue1().intValue();
				}
				else {
					pctVal = Integer.valueOf(0);
				}
				detailedData.put(oneEl, new DisplayFormat(pctVal));
			}

			// The overall percentage weights each key by its delay and covers only keys with
			// positive total delay.
			if ((totUnrecov > 0) && (sumDly > 0)) {
				sumValue.setValue1((int) (100 * (totUnrecov / (double) sumDly)));
			}
			else {
				sumValue.setValue1(Integer.valueOf(0));
			}
		}

		/*
		 * this method assumes that avg delay has already been computed
		 */
		private double computeDlyVariance(SubListData avgDly) {
			// Returns the population standard deviation (the square root of the variance) of the
			// per-key average delays, and stores it in sumValue. For averages 10 and 20: (500 −
			// 900/2)/2 = 25, whose square root is 5.
			double sumVal = 0, sumSquareVal = 0;

			int elCount = avgDly.detailedData.size();		
			for (DisplayFormat avg : avgDly.detailedData.values()){
				double val = avg.getValue1().doubleValue();
				// Negative averages are left out of both the sums and the count.
				if (val < 0) {
					elCount -= 1;
					continue;
				}
				sumSquareVal += (val * val);
				sumVal += val;
			}
			double delayV = 0.0;
			if (elCount > 0) {
				delayV = Math.sqrt((sumSquareVal - ((sumVal * sumVal) / elCount)) / elCount);
			}
			sumValue.setValue1(delayV);
			return delayV;
		}

		/**
		 * Stores a new DisplayFormat holding the sum, so the previous object for the key is left
		 * as it was.
		 */
		private void addToDetail(String key, int value) {
			DisplayFormat d = detailedData.get(key);
			if (d == null) {
				detailedData.put(key, new DisplayFormat(value));
			}
			else {
				detailedData.put(key, new DisplayFormat(d.getValue1().intValue() + value));
			}
		}

		/**
		 * Accumulates both values for the key; a new key starts with these two values.
		 */
		private void addToDetail(String key, int value, int cdelayToadd) {
			DisplayFormat d = detailedData.get(key);
			if (d == null) {
				detailedData.put(key, new DisplayFormat(value, cdelayToadd));
			}
			else {
				detailedData.put(key, new DisplayFormat(d.getValue1().intValue() + value, d.getValue2().intValue() + cdelayToadd ));
			}
		}

		/**
		 * Double variant of the single-value accumulator.
		 */
		private void addToDetail(String key, double value) {
			DisplayFormat d = detailedData.get(key);
			if (d == null) {
				detailedData.put(key, new DisplayFormat(value));
			}
			else {
				detailedData.put(key, new DisplayFormat(d.getValue1().doubleValue() + value));
			}
		}
	}

	/**
	 * One view's lists, with a SubListData for every ListName created up front, so lookups by name
	 * find a list until applyOptionApplicableRules nulls it.
	 */
	public static class ListData {
		private final Map<ListName, SubListData> lstData;

		public ListData() {
			lstData = new HashMap<ListName, SubListData>(ListName.values().length);
			for (ListName val : ListName.values()) {
				lstData.put(val, new SubListData());
			}
		}

		protected DisplayFormat getTotalValue(ListName name) {
			return lstData.get(name).getSumValue();
		}

		protected Map<String, DisplayFormat> getDetailedData(ListName name) {
			return lstData.get(name).getSubListData();
		}

		protected void addDetailedData(ListName name, String elementKey, Number numberValue) {			
			Map<String, DisplayFormat> detailData = getClassifiedData(name).getSubListData();

			// Replaces any existing entry for elementKey rather than adding to it.
			detailData.put(elementKey, new DisplayFormat(numberValue));
		}

		protected SubListData getClassifiedData(ListName name) {
			return lstData.get(name);
		}

		/*
		 * place flight in the appropriate ListData by the key of the given view
		 */
		private void update(Options option, FSMFlightRecord fsmR, FSMFlightRecord prev) {
			// The key that groups flights depends on the view.
			String elementKey = null;
			boolean isCarrierView = (option == Options.Carrier);

			switch (option){
			case Resource:
				elementKey = fsmR.getCtlElem();
				break;
			case Carrier:			
				elementKey = fsmR.getCarrierName();
				break;
			case Arrival:
				elementKey = fsmR.getDEST();
				break;
			case Departure:
				elementKey = fsmR.getORIG();
				break;
			default:
				return;
			}

			// Every list is offered the flight; SubListData.update decides whether it counts.
			for (ListName listName : ListName.values()) {
				SubListData slData = getClassifiedData(listName);
				slData.update(listName, elementKey, fsmR, prev, isCarrierView);
			}
		}

		/**
		 * Runs in ListName order. Average_Delay reads only the details of the flight and delay
		 * lists, which update already filled, and Delay_Variance and Pct_Unrecov_Delay come after
		 * the lists they read.
		 */
		private void computeDerivedValues(Options option) {
			for (ListName listName : ListName.values()) {
				SubListData slData = getClassifiedData(listName);
				switch (listName) {
				case Total_Flights:
				case Affected_Flights:
				case Total_Delay:
				case Max_Delay:
					slData.deriveSumValue(listName);
					break;
				case Average_Delay:
					// The Carrier view averages delay over all flights; the other views average
					// over affected flights.
					if (option == Options.Carrier) {
						slData.computeAvgDly(getClassifiedData(ListName.Total_Flights), getClassifiedData(ListName.Total_Delay));				
						break;
					}

					slData.computeAvgDly(getClassifiedData(ListName.Affected_Flights), getClassifiedData(ListName.Total_Delay));				
					break;
				case Delay_Variance:
					if (option == Options.Carrier) {
						slData.computeDlyVariance(getClassifiedData(ListName.Average_Delay));
					}
					break;
				case Pct_Unrecov_Delay:
					if (option == Options.Resource) {
						slData.computePctUnrecov(getClassifiedData(ListName.Unrecov_Delay), getClassifiedData(ListName.Total_Delay));
					}
					break;
				case Unrecov_Delay:
					if (option == Options.Resource) {
						slData.deriveSumValue(listName);
					}
					break;
				case Immediate_CTs:
					break;
				}				
			}
		}
	}
}
