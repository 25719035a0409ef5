/*
 * Generates and runs power runs for one program type: GDP, ground stop, blanket adjustment,
 * compression or AFP. A public power* method fills mPwrParam with PElement columns, each carrying
 * one varied parameter value, and usually ends with a column for the user's own setting. A private
 * run loop writes each column's value into the one shared parameter object, runs the matching
 * model on a new ArrivalAirport built from the input, and stores delay, holding and coverage
 * figures in the column. mDefaultIndex marks the user's column afterwards. Failures collect in
 * pwrExceptions, and interrupt() stops the loop at its next progress event.
 */
package com.misarel.fsm.lib.algorithm.power;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.AirportInfoDB;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.AFPAnalyzer;
import com.misarel.fsm.lib.algorithm.AFPParam;
import com.misarel.fsm.lib.algorithm.AdjDelay;
import com.misarel.fsm.lib.algorithm.AdjDelayParam;
import com.misarel.fsm.lib.algorithm.Airborne;
import com.misarel.fsm.lib.algorithm.AirborneParam;
import com.misarel.fsm.lib.algorithm.BaseModel;
import com.misarel.fsm.lib.algorithm.BaseParam;
import com.misarel.fsm.lib.algorithm.CompParam;
import com.misarel.fsm.lib.algorithm.Compression;
import com.misarel.fsm.lib.algorithm.CoverData;
import com.misarel.fsm.lib.algorithm.GdpAnalysis;
import com.misarel.fsm.lib.algorithm.GdpParam;
import com.misarel.fsm.lib.algorithm.GroundStop;
import com.misarel.fsm.lib.algorithm.GsParam;
import com.misarel.fsm.lib.algorithm.ProgData;
import com.misarel.fsm.lib.algorithm.ProgSyno;
import com.misarel.fsm.lib.algorithm.util.BadModelInputException;
import com.misarel.fsm.lib.center.CenterInfo;
import com.misarel.fsm.lib.center.CenterInfoDB;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * PowerManager runs every permutation of the input parameters for the selected
 * model for a user-specified power run type and manages the resulting 
 * information. 
 */

public class PowerManager {  

	/**
	 * Category label of the column that holds the user's own selection in the center-group,
	 * data-time, percent and decision-time runs. sortPwrParam finds the default column by
	 * comparing categories with this string, so no generated category may equal it.
	 */
	static public final String CURRENT_POWERRUN = "Select";

	/**
	 * Power-run type codes, kept in mPwrType. getPowerTypeString, runModel, gdpPowerRun and the
	 * set*ThisParameter methods switch on them, so each value must stay distinct. GDP codes run
	 * from 0 to 5, ground stop from 6 to 10, blanket is 11, compression is 12 and AFP runs from 13
	 * to 15.
	 */
	public static final int GDP_BY_CENTER_GRP = 0;

	public static final int GDP_BY_DATA_TIME = 1;

	public static final int GDP_BY_DISTANCE = 2;

	public static final int GDP_BY_DECISION_TIME = 3;

	public static final int GDP_BY_CENTER_GRP_DATA_TIME = 4;
	
	public static final int GDP_BY_DATA_TIME_DISTANCE = 5;

	public static final int GS_BY_CENTER_GRP = 6;

	public static final int GS_BY_TIME_PERIOD = 7;

	public static final int GS_BY_CENTER_TIME = 8;
	
	public static final int GS_BY_DISTANCE = 9;
	
	public static final int GS_BY_DISTANCE_TIME = 10;
	
	public static final int BLKT_BY_ADJUST_MINUTE = 11;
	
	public static final int COMP_BY_START_TIME = 12;
	
	public static final int AFP_BY_DATA_TIME = 13;
	
	public static final int AFP_BY_PERCENT_DEMAND = 14;
	
	public static final int AFP_BY_PERCENT_CAPACITY = 15;

	/**
	 * Airport of the current run. Each single run replaces it with a new ArrivalAirport built from
	 * the input. On the column flagged as last, it is replaced with one built from the model's
	 * output airport, so after a run it holds that column's result.
	 */
	private ArrivalAirport mAirport;
	
	/**
	 * One parameter object shared by every column of a run. Each column overwrites its varied
	 * fields in place before its model runs, so after the run it holds the values of the last
	 * column processed.
	 */
	private BaseParam mGenParam;
	
	/**
	 * Set by interrupt() and read only through the synchronized accessors. Nothing in this class
	 * resets it, so once set, every later fireStateChanged call throws for the life of this
	 * manager.
	 */
	private boolean isInterrupted = false;
	
	/**
	 * Synchronized so that a flag written here by another thread is seen by the thread running the
	 * power loop. The run stops at its next fireStateChanged call, not at once, so at most one
	 * model run finishes after this call.
	 */
	public synchronized void interrupt() {
		isInterrupted = true;
	}
	
	/**
	 * Uses the same lock as interrupt(), which makes the flag written by the other thread visible
	 * here.
	 */
	public synchronized boolean isInterrupted() {
		return isInterrupted;
	}

	public ArrivalAirport getAirport() {
		return mAirport;
	}
	
	public BaseParam getGenParam() {
		return mGenParam;
	}
	
	/**
	 * @return  The list of all the power-run elements constructed when
	 * running this power run.
	 */
	public List<PElement> getPowerList() {
		// Returns the live list, so callers see the columns being filled and reordered. It is null
		// until a power method has run, because the constructor does not create it.
		return mPwrParam;
	}

	public int getDefaultIndex() {
		// Stays -1 until a power method picks the column that matches the user's selection. The
		// value indexes the list returned by getPowerList.
		return mDefaultIndex;
	}
	
	public int getPowerType() {
		return mPwrType;
	}
	
	public String getPowerTypeString() {
		return getPowerTypeString(mPwrType);
	}
	
	/**
	 * Static lookup from a type code to its display label. Any code outside 0 to 15 falls to the
	 * default branch and gives "Unknown Power-run Type".
	 */
	public static String getPowerTypeString(int aPwrType) {
		String pwrStr;
		switch (aPwrType) {
			case GDP_BY_CENTER_GRP:
				pwrStr = "GDP By Center Group";
				break;
				
			case GDP_BY_DATA_TIME:
				pwrStr = "GDP By Data Time";
				break;
				
			case GDP_BY_DATA_TIME_DISTANCE:
				pwrStr = "GDP By Data Time and Distance";
				break;
				
			case GDP_BY_DISTANCE:
				pwrStr = "GDP By Distance";
				break;
				
			case GDP_BY_DECISION_TIME:
				pwrStr = "GDP By Decision Time";
				break;
				
			case GDP_BY_CENTER_GRP_DATA_TIME:
				pwrStr = "GDP By Center Group and Data Time";
				break;
				
			case GS_BY_CENTER_GRP:
				pwrStr = "GS By Center Group";
				break;
				
			case GS_BY_TIME_PERIOD:
				pwrStr = "GS By Time Period";
				break;
				
			case GS_BY_CENTER_TIME:
				pwrStr = "GS By Center Group and Time Period";
				break;
				
			case GS_BY_DISTANCE:
				pwrStr = "GS By Distance";
				break;
				
			case GS_BY_DISTANCE_TIME:
				pwrStr = "GS By Distance and Time Period";
				break;
				
			case BLKT_BY_ADJUST_MINUTE:
				pwrStr = "BLKT By Minutes of Adjustment";
				break;
				
			case COMP_BY_START_TIME:
				pwrStr = "Compression By Start Time";
				break;
				
			case AFP_BY_DATA_TIME:
				pwrStr = "AFP By Data Time";
				break;
				
			case AFP_BY_PERCENT_DEMAND:
				pwrStr = "AFP By Percent Demand";
				break;
				
			case AFP_BY_PERCENT_CAPACITY:
				pwrStr = "AFP By Percent Capacity";
				break;
				
			default:
				pwrStr = "Unknown Power-run Type";
				break;
		}
		
		return pwrStr;
	}
	
	/**
	 * Orders columns by ascending affected-flight count for sortPwrParam. For example, counts of
	 * 40, 12 and 25 sort as 12, 25, 40, so the least disruptive column comes first.
	 */
	private class PElementComparator implements Comparator<PElement> {
		/**
		 * Compares the numbers of affected flights of the two power columns.
		 * 
		 * @return zero if the numbers are identical, a positive integer if
		 * <code>a</code> has more affected flights than <code>b</code>, or a
		 * negative integer if it has fewer.
		 */
		@Override
		public int compare(PElement a, PElement b) {
			return a.getAffectedFlights() - b.getAffectedFlights();
		}
	}
	
	public int getTotalNumber() {
		// Set to the column count when a run loop starts. Progress listeners read it together with
		// getCurrentIndex.
		return mTotal;
	}
	
	public int getCurrentIndex() {
		// One-based count of columns begun in the current run; it is 0 before the first column
		// starts.
		return mCurrentIndex;
	}
	
	public String getCurrentName() {
		// Progress label such as "Select (3 of 10)", or "Starting ..." before the first column.
		return mCurrentName;
	}
	
	public Set<Exception> getPowerExceptions() {
		// HashSet.clone makes a shallow copy, so callers can iterate while a run keeps adding to
		// the original; the exception objects themselves are shared.
		return (Set)pwrExceptions.clone();
	}
	
	public void addChangeListener(ChangeListener the_Listener) {
		// Listeners are stored under ChangeListener.class, which is the key fireStateChanged looks
		// for.
		mListeners.add(ChangeListener.class, the_Listener);
	}

	public void removeChangeListener(ChangeListener the_Listener) {
		mListeners.remove(ChangeListener.class, the_Listener);
	}

	/**
	 * Thrown while a power run is in progress once it has been interrupted.
	 */
	public static class PowerInterrupted extends Throwable {};

	/**
	 * Serves as both the progress notice and the interruption checkpoint. Every run loop calls it
	 * once before starting and once before each column.
	 */
	private void fireStateChanged() throws PowerInterrupted {	
		// PowerInterrupted extends Throwable, not Exception, so none of the catch
		// (BadModelInputException) clauses here stop it, and it unwinds the whole run to the
		// caller.
		if( isInterrupted() )   // For thread to be interrupted fast
			throw new PowerInterrupted();
		
		// getListenerList returns alternating class and listener entries. Walking from the end in
		// steps of two, the usual Swing pattern, notifies the most recently added listener first.
		final Object[] listeners = mListeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class) {
				// One ChangeEvent is created on first use and reused afterwards. Its source is
				// this manager, so listeners can query getCurrentName and getCurrentIndex from it.
				if (mEvent == null){
					mEvent = new ChangeEvent(this);
				}
				((ChangeListener) listeners[i + 1]).stateChanged(mEvent);
			}
		}
	}
	
	/**
	 * Runs a single model once rather than a power run. aGenParam must be the parameter subclass
	 * for the chosen type, or the cast in that case throws ClassCastException. The model's results
	 * stay inside the model object, because nothing is returned or stored here.
	 */
	public void runModel(int the_PwrType, ArrivalAirport aAirport, 
			BaseParam aGenParam) throws BadModelInputException {
		BaseModel baseModel = null;
		// The model is given a new ArrivalAirport built from aAirport, not aAirport itself.
		ArrivalAirport airport = new ArrivalAirport(aAirport);
		
		switch (the_PwrType) {
		case GDP_BY_CENTER_GRP:
		case GDP_BY_DATA_TIME:
		case GDP_BY_DATA_TIME_DISTANCE:
		case GDP_BY_DISTANCE:
		case GDP_BY_DECISION_TIME:
		case GDP_BY_CENTER_GRP_DATA_TIME:
			baseModel = new GdpAnalysis(airport, (GdpParam)aGenParam);
			break;
			
		case GS_BY_CENTER_GRP:
		case GS_BY_TIME_PERIOD:
		case GS_BY_CENTER_TIME:
		case GS_BY_DISTANCE:
		case GS_BY_DISTANCE_TIME:
			baseModel = new GroundStop(airport, (GsParam)aGenParam);
			break;
			
		case BLKT_BY_ADJUST_MINUTE:
			baseModel = new AdjDelay(airport, (AdjDelayParam)aGenParam);
			break;
			
		case COMP_BY_START_TIME:
			baseModel = new Compression(airport, (CompParam)aGenParam);
			break;
			
		case AFP_BY_DATA_TIME:
		case AFP_BY_PERCENT_DEMAND:
		case AFP_BY_PERCENT_CAPACITY:
			baseModel = new AFPAnalyzer(airport, (AFPParam)aGenParam);
			break;
			
		default:
			break;
		}
		
		baseModel.runModel();
	}
	
	/**
	 * Runs the simulation for <code>the_Airport</code>'s GDP params
	 * using <code>the_GdpParam</code>'s params for 
	 * setting the airports and centers to include in each of the power
	 * columns.
	 * 
	 * @param the_Airport the airport for which to run the model simulation
	 * and for which the user has input GDP parameters.
	 * @param the_GdpParam contains the user-input parameters that will
	 * generate the permutations for the power columns.
	 * @throws BadModelInputException 
	 * @throws PowerInterrupted 
	 */
	public void powerGdpByCenterGrp(ArrivalAirport the_Airport,
			GdpParam the_GdpParam) throws BadModelInputException,PowerInterrupted {
		// Builds one column per center keyword of the airport's own center, found by looking up
		// the airport in AirportInfoDB and then its center in CenterInfoDB. A final Select column
		// holds the user's included centers and airports. After the run the columns are sorted by
		// affected flights, so the returned order is not the build order.
		final CenterInfoDB centerInfoDB = CenterInfoDB.instance();
		final AirportInfoDB airportInfoDB = AirportInfoDB.instance();

		// Reset before building so that a previous run's default index cannot point into the new
		// list; sortPwrParam sets the final value.
		mDefaultIndex = -1;
		mPwrParam = new ArrayList<PElement>();
		
		// fill in list with center groups
		CenterInfo centerInfo = centerInfoDB.getCenterInfo(airportInfoDB
				.getAirportInfo(the_Airport.getElementName()).getCenter());
		// Each column's parameter is a two-element list with centers at index 0 and airports at
		// index 1. That is the shape setGdpThisParameter requires for GDP_BY_CENTER_GRP, which
		// rejects a list with fewer than two elements.
		for (String centerKeyword : centerInfo.getCenterKeywords()) {
			final PElement nextPower = new PElement();
			nextPower.setCategory(centerKeyword);
			final List<Collection<String>> params = new ArrayList<Collection<String>>(2);
			params.add(centerInfo.getCentersByCenterKeyword(centerKeyword));
			params.add(centerInfo.getAirportsByCenterKeyword(centerKeyword));
			nextPower.setParameter(params);
			mPwrParam.add(nextPower);
		}
		
		// Add the current/user-selected center grp to the list of centers
		PElement currentPower = new PElement();
		// The Select column is added last, so it is the column run with the last-run flag. That
		// leaves the parameter object and mAirport on the user's own centers and airports.
		currentPower.setCategory(CURRENT_POWERRUN);
		List<Collection<String>> currCtrParams = new ArrayList<Collection<String>>(2);
		currCtrParams.add(the_GdpParam.getIncludedCenters());
		currCtrParams.add(the_GdpParam.getIncludedAirports());
		currentPower.setParameter(currCtrParams);
		mPwrParam.add(currentPower);
		
		// Run Power-run and sort list
		gdpPowerRun(the_Airport, the_GdpParam, GDP_BY_CENTER_GRP);
		// Sorting has to follow the run, because its key, the affected-flight count, is filled in
		// by the run. The default index is then found by the Select label rather than by position.
		sortPwrParam();
	}

	/**
	 * Runs the simulation for <code>the_Airport</code>'s GDP params using
	 * <code>the_GdpParam</code>'s params for setting the local distance
	 * in nautical miles from which to include all flights.  Range of values
	 * to try is between <code>aStartDistance</code> and <code>aEndDistance</code>, inclusive.
	 * 
	 * @param the_Airport the airport for which to run the model simulation
	 * and for which the user has input GDP parameters.
	 * @param the_GdpParam contains the user-input parameters that will
	 * generate the permutations for the power columns.
	 * @param aStartDistance the minimum distance in nautical miles from the destination from which to include all flights.
	 * @param aEndDistance the maximum distance in nautical miles from the destination from which to include all flights.
	 * @param aStep the step value between power columns.
	 * @throws BadModelInputException 
	 * @throws PowerInterrupted 
	 */
	public void powerGdpByDistance(ArrivalAirport the_Airport,
			GdpParam the_GdpParam, int aStartDistance, int aEndDistance, int aStep) 
					throws BadModelInputException,PowerInterrupted {
		// Builds distance columns in ascending order and slots the user's exempt distance into its
		// sorted place. Example: a range of 100 to 300 in steps of 100 with 150 selected adds 100,
		// then at 200 inserts 150 with mDefaultIndex 1, then adds 200 and 300, giving 100, 150,
		// 200, 300 with default 1. aStep must be positive for the loop to end.
		mDefaultIndex = -1;
		mPwrParam = new ArrayList<PElement>();
		// A selected distance of zero or less gets no column of its own and leaves mDefaultIndex
		// at -1.
		int selectedDistance = the_GdpParam.getExptDistance();
		// position counts only range columns. The inserted column takes the index the next range
		// column would have had, so the default index set beside it is still correct.
		int position = 0;
		
		// Generate list with distances
		for (int i = aStartDistance; i <= aEndDistance; i += aStep) {
			// A selected value equal to a range value just marks that column. The else branch
			// inserts the selection once, before the first range value larger than it.
			if (i == selectedDistance) {
				mDefaultIndex = position;
			} else if (mDefaultIndex == -1 && selectedDistance > 0 && i > selectedDistance) {
				PElement nextPower = new PElement();
				nextPower.setCategory(Integer.toString(selectedDistance));
				nextPower.setParameter(Integer.valueOf(selectedDistance));
				mPwrParam.add(nextPower);
				mDefaultIndex = position;
			}
			
			PElement nextPower = new PElement();
			nextPower.setCategory(Integer.toString(i));
			nextPower.setParameter(Integer.valueOf(i));
			mPwrParam.add(nextPower);
			position++;
		}
		
		// Add selected exempt distance to power column
		if (selectedDistance > 0) {
			// The selected distance is also appended at the end, so the column run last, the one
			// flagged as last, uses the user's distance and leaves the parameter object and
			// mAirport on it.
			PElement nextPower = new PElement();
			nextPower.setCategory(Integer.toString(selectedDistance));
			nextPower.setParameter(Integer.valueOf(selectedDistance));
			mPwrParam.add(nextPower);
		}
		
		// Run power model
		gdpPowerRun(the_Airport, the_GdpParam, GDP_BY_DISTANCE);
		
		// Select default column
		if (selectedDistance > 0) {
			// If the selection was never placed inside the range, for example 400 with a range of
			// 100 to 300, the trailing column becomes the default, and position (3) equals its
			// index. Otherwise the trailing column duplicates one already in the list and is
			// removed after the run.
			if (mDefaultIndex == -1)
				mDefaultIndex = position;
			else
				mPwrParam.remove(mPwrParam.size() - 1);
		}
	}

	public void powerGdpByDataTime(ArrivalAirport the_Airport,
			GdpParam the_GdpParam) throws BadModelInputException,PowerInterrupted {
		
		// Fills mPwrParam with data-time columns from the user's data time up to the program
		// start, followed by the Select column.
		createPowerLstByDataTime(the_GdpParam);
		
		// gdpPowerRun records the airport, the parameter object and this type in the fields before
		// running, so this method does not set them itself.
		gdpPowerRun(the_Airport, the_GdpParam, GDP_BY_DATA_TIME);
		
		// Power runs should always be done increasing in time, meaning that the
		// current flight data time entered by the user should always be the
		// last column of the power selection.
		mDefaultIndex = mPwrParam.size() - 1;
	}
	
	public void powerAFPByDataTime(ArrivalAirport aAirport,
			AFPPwrParam aGenParam) throws BadModelInputException,PowerInterrupted {
		// afpPowerRun, unlike gdpPowerRun, does not record the airport, parameter or type, so they
		// are set here before it runs; setAFPThisParameter switches on mPwrType.
		mAirport = aAirport;
		mGenParam = aGenParam;
		mPwrType = AFP_BY_DATA_TIME;
		
		createPowerLstByDataTime(aGenParam);
		
		afpPowerRun(aAirport);
		
		// Power runs should always be done increasing in time, meaning that the
		// current flight data time entered by the user should always be the
		// last column of the power selection.
		mDefaultIndex = mPwrParam.size() - 1;
	}
	
	/**
	 * Runs the simulation for <code>aAirport</code>'s AFP params using
	 * <code>aGenParam</code>'s params for setting the user inputted AARs based on
	 * a percent capacity.  Range of values to try is between the minimum
	 * and maximum percent of <code>aGenParam</code>, inclusive.
	 * 
	 * @param aAirport the airport for which to run the model simulation
	 * and for which the user has input AFP parameters.
	 * @param aGenParam contains the user-input parameters that will
	 * generate the permutations for the power columns.
	 * @throws BadModelInputException 
	 * @throws PowerInterrupted 
	 */
	public void powerAFPByPercentCapacity(ArrivalAirport aAirport,
			AFPPwrParam aGenParam) throws BadModelInputException,PowerInterrupted {
		// Builds percent-of-capacity columns from getMinPercent to getMaxPercent in steps of
		// getStepSize, with 100 percent as the user's value. Example: 80 to 120 in steps of 10
		// gives columns 80, 90, 100, 110 and 120, with mDefaultIndex 2 at the 100 column. The
		// Select column, which carries 100, is run last and then moved to index 2, ahead of the
		// 100 column.
		int[][] rates;
		rates = aGenParam.getProgramRate().getProgramRates();
		
		mAirport = aAirport;
		mGenParam = aGenParam;
		mPwrType = AFP_BY_PERCENT_CAPACITY;
		
		int minPercent = aGenParam.getMinPercent();
		int maxPercent = aGenParam.getMaxPercent();		
		int currPercent = 100;	//default percent
		int step = aGenParam.getStepSize();
		
		// tmpRate is a new array, so the saved original does not share storage with the table read
		// above. The fixed 37-by-4 copy requires rates to have at least that many rows and
		// entries, or it throws ArrayIndexOutOfBoundsException.
		int [][] tmpRate = new int[37][4];
		
		for (int i = 0; i < 37; i++) {
			for (int j = 0; j < 4; j++) {
				tmpRate[i][j] = rates[i][j];
			}
		}
		
		// Reset the original AAR parameter in the power run parameters to make them 
		// available for AFP calculation.
		aGenParam.setOrigAAR(tmpRate);
		
		mPwrParam = new ArrayList<PElement>();
		
		mDefaultIndex = -1;
		int position = 0;
		// step must be positive for this loop to end.
		for (int i = minPercent; i <= maxPercent; i += step) {
			PElement nextPower = new PElement();
			nextPower.setCategory(Integer.toString(i) +" %");
			nextPower.setParameter(Integer.valueOf(i));
			mPwrParam.add(nextPower);

			// The first column at or above currPercent becomes the default. If every column is
			// below it, mDefaultIndex stays -1 and the Select column at the end is used.
			if (mDefaultIndex < 0
					&& i >= currPercent) {
				mDefaultIndex = position;
			}
			position++;
		}
		
		// Add the default (100 %) power column
		PElement currentPower = new PElement();
		currentPower.setCategory(CURRENT_POWERRUN);
		currentPower.setParameter(Integer.valueOf(currPercent));
		// The Select column is appended at the end so that it runs last. It is moved into place
		// only after afpPowerRun, and because it is moved rather than copied it keeps its computed
		// metrics.
		mPwrParam.add(currentPower);

		afpPowerRun(aAirport);
		if(mDefaultIndex < 0) {
			mDefaultIndex = mPwrParam.size() - 1;
		}else{
			PElement selected = mPwrParam.remove(mPwrParam.size() - 1);
			mPwrParam.add(mDefaultIndex, selected);
		}
	}
	
	/**
	 * Runs the simulation for <code>aAirport</code>'s AFP params using
	 * <code>aGenParam</code>'s params for setting the user inputted AARs based on
	 * a percent demand.  Range of values to try is between the minimum
	 * and maximum percent of <code>aGenParam</code>, inclusive.
	 * 
	 * @param aAirport the airport for which to run the model simulation
	 * and for which the user has input AFP parameters.
	 * @param aGenParam contains the user-input parameters that will
	 * generate the permutations for the power columns.
	 * @throws BadModelInputException 
	 * @throws PowerInterrupted 
	 */
	public void powerAFPByPercentDemand(ArrivalAirport aAirport,
			AFPPwrParam aGenParam) throws BadModelInputException,PowerInterrupted {
		// Derives the user's current percent of demand before building columns. It counts demand
		// in the whole hours spanning the program, turns the count into an average per quarter
		// hour, and compares the scheduled program rate over the same hours against that average.
		int[][] rates;
		
		rates = aGenParam.getProgramRate().getProgramRates();
		
		// Walks the arrival queue's flights through a raw iterator, and each element is cast to
		// FSMFlightRecord.
		Iterator iter = aAirport.getArrFltQ().getFlights().iterator();
		
		mAirport = aAirport;
		mGenParam = aGenParam;
		mPwrType  = AFP_BY_PERCENT_DEMAND;
		
		int minPercent = aGenParam.getMinPercent();
		int maxPercent = aGenParam.getMaxPercent();		
		int step = aGenParam.getStepSize();
		
		int [][] tmpRate = new int[37][4];
		
		for (int i = 0; i < 37; i++) {
			for (int j = 0; j < 4; j++) {
				tmpRate[i][j] = rates[i][j];
			}
		}
		
		// Reset the original AAR parameter in the power run parameters to make them 
		// available for AFP calculation.
		aGenParam.setOrigAAR(tmpRate);
		
		// Whole hours covering the program period
		long startMillis = aGenParam.getStartTimeInMillis() / 3600000L * 3600000L;
		// The start is floored to the whole hour, and the end is floored and then advanced one
		// hour, so the window covers every hour the program touches. A program from 13:20 to 15:40
		// gives a window of 13:00 to 16:00, and an end of exactly 15:00 still gives 16:00.
		long endMillis = aGenParam.getEndTimeInMillis() / 3600000L * 3600000L + 3600000L;
		
		int count = 0;
		FSMFlightRecord nextFR;
		
		while (iter.hasNext()) {
			nextFR = (FSMFlightRecord) iter.next();
			
			// Flights with either isFsCNX or isFsDO set are left out of the demand count. The rest
			// count when their ENTRY time falls in the half-open window.
			if(!nextFR.isFsCNX() && !nextFR.isFsDO()) {
				long millis = nextFR.getENTRYInMillis();
				
				if (millis >= startMillis
						&& millis < endMillis)    {
					count++;
				}
			}
		}
		
		// Four quarters per hour, so the 13:00 to 16:00 window gives 12.
		int quarters = (int)(4L * (endMillis - startMillis) / 3600000L);
		
		// For example, 60 counted flights over 12 quarters give an average quarter demand of 5.0.
		aGenParam.setAvgQtrDemand((double) count / quarters);
		
		count = 0;
		FlightTime currTime = new FlightTime(startMillis);
		
		// Sums the hourly program rate at each whole hour in the window, advancing one FlightTime
		// hour per pass.
		while (currTime.getTimeInMillis() < endMillis) {
			count += aGenParam.getProgramRate().getProgramRate60At(currTime);
			currTime.add(Calendar.HOUR_OF_DAY, 1);
		}
		
		//default percent
		int currPercent = (int) ((double)count / quarters 
				/ aGenParam.getAvgQtrDemand() * 100.0);
		
		// The default percent computed above is rate per quarter over demand per quarter. Rates of
		// 30 in each of three hours give 90; 90 / 12 = 7.5, and 7.5 / 5.0 * 100 = 150. With no
		// counted demand the quotient is infinite and the int cast yields Integer.MAX_VALUE, so no
		// column qualifies; if the rate sum is also 0, the NaN casts to 0.
		mPwrParam = new ArrayList<PElement>();
		
		mDefaultIndex = -1;
		int position = 0;
		for (int i = minPercent; i <= maxPercent; i += step) {
			PElement nextPower = new PElement();
			nextPower.setCategory(Integer.toString(i) +" %");
			nextPower.setParameter(Integer.valueOf(i));
			mPwrParam.add(nextPower);

			if (mDefaultIndex < 0
					&& i >= currPercent) {
				mDefaultIndex = position;
			}
			position++;
		}
		
		// Add the current/user-selected power column
		PElement currentPower = new PElement();
		currentPower.setCategory(CURRENT_POWERRUN);
		// The Select column carries null, which setAFPThisParameter passes unchanged to
		// resetAARInProgramHours.
		currentPower.setParameter(null);
		mPwrParam.add(currentPower);

		afpPowerRun(aAirport);
		if(mDefaultIndex < 0) {
			mDefaultIndex = mPwrParam.size() - 1;
		}else{
			PElement selected = mPwrParam.remove(mPwrParam.size() - 1);
			mPwrParam.add(mDefaultIndex, selected);
		}
	}
	
	/**
	 * Computes the decision time for each center group of the airport's
	 * center and for the currently selected centers and airports.
	 * 
	 * @param aAirport the airport for which to run the model simulation
	 * and for which the user has input GDP parameters.
	 * @param aGenParam contains the user-input parameters that will
	 * generate the permutations for the power columns.
	 * @throws BadModelInputException if the data time is after the
	 * program start time.
	 */
	public void powerGdpByDecisionTime(ArrivalAirport aAirport,
			GdpParam aGenParam) throws BadModelInputException {
                // Computes a decision time per column directly, without gdpPowerRun, so no model
                // metrics are filled and no progress events fire. Each center group is written
                // into the shared GdpParam in turn, because getDecisionTime reads the group from
                // mGenParam. The user's centers and airports are restored before the Select column
                // is computed.
                mAirport = aAirport;
                mGenParam = aGenParam;
                mPwrType  = GDP_BY_DECISION_TIME;

                pwrExceptions.clear();
		mDefaultIndex = -1;
		final CenterInfoDB centerInfoDB = CenterInfoDB.instance();
		final AirportInfoDB airportInfoDB = AirportInfoDB.instance();
		final GdpParam gdpParam = (GdpParam)mGenParam;
		
		// A data time later than the program start leaves no room to step back from the start. The
		// rejection is recorded in pwrExceptions before it is thrown, so getPowerExceptions
		// reports it.
		if ( gdpParam.getDataTimeInMillis() > gdpParam.getStartTimeInMillis() ) {
		    String errString = "Invalid input parameters for Decision Time Power Run.";
		    SysInfo.logEvent ( 128, errString );
		    BadModelInputException lBadModelInputException = new BadModelInputException ( errString );
	            pwrExceptions.add(lBadModelInputException);
		    throw lBadModelInputException;
		}

		Collection<String> currCenter = gdpParam.getIncludedCenters();
		Collection<String> currArpt = gdpParam.getIncludedAirports();
		mPwrParam = new ArrayList<PElement>();
		CenterInfo centerInfo;
		
		centerInfo = centerInfoDB.getCenterInfo(airportInfoDB
				.getAirportInfo(aAirport.getElementName()).getCenter());
		for (String centerKeyword : centerInfo.getCenterKeywords()) {
			
			final PElement nextPower = new PElement();
			nextPower.setCategory(centerKeyword);
			Collection centers = centerInfo.getCentersByCenterKeyword(centerKeyword);
			Collection airports = centerInfo.getAirportsByCenterKeyword(centerKeyword);
			final List params = new ArrayList(2);
			params.add(centers);
			params.add(airports);
			nextPower.setParameter(params);
			// gdpParam is the same object as mGenParam, so these setters select the group that
			// getDecisionTime will count.
			gdpParam.setIncludedCenters(centers);
			gdpParam.setIncludedAirports(airports);
			nextPower.setDecisionTime(getDecisionTime(aAirport));
			mPwrParam.add( nextPower );
                        System.gc();
		}

		// Restores the user's selection after the loop has overwritten it for each group.
		gdpParam.setIncludedCenters(currCenter);
		gdpParam.setIncludedAirports(currArpt);
		
		PElement currentPower = new PElement();
		currentPower.setCategory( CURRENT_POWERRUN );
		List currCtrParams = new ArrayList(2);
		currCtrParams.add(currCenter);
		currCtrParams.add(currArpt);
		currentPower.setParameter(currCtrParams);
		currentPower.setDecisionTime(getDecisionTime(aAirport));
		mPwrParam.add( currentPower );
                System.gc();
		// The Select column is last, so it is the default.
		mDefaultIndex = mPwrParam.size() - 1;                    
	}
	
	/**
	 * Runs the simulation for every combination of the center groups of the
	 * airport's center and the data times stepping from the selected data
	 * time to the program start time.
	 *
	 * @param the_Airport the airport for which to run the model simulation
	 * and for which the user has input GDP parameters.
	 * @param the_GdpParam contains the user-input parameters that will
	 * generate the permutations for the power columns.
	 * @throws BadModelInputException if no simulation in the
	 * list of power columns builds a valid model.
	 * @throws PowerInterrupted 
	 */	
	public void powerGdpByCenterGrpDataTime(ArrivalAirport the_Airport,
			GdpParam the_GdpParam) throws BadModelInputException, PowerInterrupted {
		
		// Builds the cross product of center groups and data times, each column holding the list
		// [centers, airports, data time], which is the shape setGdpThisParameter requires for
		// GDP_BY_CENTER_GRP_DATA_TIME. The data times for each group step from the user's data
		// time toward the program start, as in createPowerLstByDataTime. A Select column with the
		// user's values comes last.
		final CenterInfoDB centerInfoDB = CenterInfoDB.instance();
		final AirportInfoDB airportInfoDB = AirportInfoDB.instance();

		final int ADJUST_IN_MINUTE = 30;
		final int EXCEED_IN_MINUTE = 10;
		final int HANG_OVER_IN_MINUTE = 20;
		
		final FlightTime power_Time = new FlightTime();
		
		boolean firstPower   = true;
		boolean difference   = true;
		
		final long ONE_MINUTE                 = 60000L;
		final long millisRequiredStartPadding = EXCEED_IN_MINUTE * ONE_MINUTE;

		mDefaultIndex = -1;
		
		mPwrParam = new ArrayList<PElement>();
		
		final long selectedStartTime = the_GdpParam.getStartTimeInMillis();
		
		// Fill in list with center groups
		final CenterInfo centerInfo = centerInfoDB.getCenterInfo(airportInfoDB
				.getAirportInfo(the_Airport.getElementName()).getCenter());

		final long startDataTime = the_GdpParam.getDataTimeInMillis();
		
		for (String centerKeyword : centerInfo.getCenterKeywords()) {
			Collection<String> centers = centerInfo.getCentersByCenterKeyword(centerKeyword);
	        Collection<String> airports = centerInfo.getAirportsByCenterKeyword(centerKeyword);
	        // The first-step alignment is reset for each group, so every group starts its series
	        // again at the user's data time.
	        firstPower= true;
	        long dataTime = startDataTime;
	        // Stepping example: a data time of 12:10 and a start of 14:00 give 12:10, then 12:30
	        // (first step 30 - 10 = 20 minutes), then 13:00, 13:30 and 14:00. The next value,
	        // 14:30, lies after the start and ends the loop.
	        while( dataTime <= selectedStartTime )
			{
				final PElement nextPower = new PElement();
		
				final List<Object> params = new ArrayList<Object>(3);
		
				power_Time.setTime(dataTime);
		
				nextPower.setCategory( centerKeyword + " & " +
						power_Time.toString());
		
				params.add(centers);
				params.add(airports);
				params.add(new Long(dataTime));
		
				nextPower.setParameter(params);
		
				mPwrParam.add( nextPower );
				
			    int adjust = ADJUST_IN_MINUTE;
			    if( firstPower ) {
					// The first step goes only to the next :00 or :30 mark, so the later columns
					// fall on half-hour marks.
					adjust -= (power_Time.get(Calendar.MINUTE) % ADJUST_IN_MINUTE);
					firstPower = false;
			    }
		
		        power_Time.add( Calendar.MINUTE, adjust ); // step to the next 30 min mark
		
		        dataTime = power_Time.getTimeInMillis();
		        
		        int lDiffInMinutes = (int)((dataTime-startDataTime)/ONE_MINUTE);
		        // If the first aligned mark is under 10 minutes after the data time, one more half
		        // hour is added. For example, 12:25 aligns to 12:30, only 5 minutes later, so the
		        // next column is 13:00.
		        if( lDiffInMinutes < millisRequiredStartPadding/ONE_MINUTE ) {
		          // keep at least 10 minutes between the first two columns
		          dataTime += ( ADJUST_IN_MINUTE * ONE_MINUTE );
		        }
		        // A step that lands more than 10 minutes before the start, or up to 20 minutes
		        // after it, is snapped to the start. For example, with a start of 14:15, the step
		        // after 14:00 reaches 14:30 (15 minutes after) and becomes 14:15.
		        lDiffInMinutes = (int)(( dataTime - selectedStartTime )/ONE_MINUTE);
		        difference = 
		            !( (lDiffInMinutes >-1*(EXCEED_IN_MINUTE)) && 
			              (lDiffInMinutes <=HANG_OVER_IN_MINUTE) ); 
		        if(!difference) dataTime = selectedStartTime;		
			}
		}

		final long currentDataTime = the_GdpParam.getDataTimeInMillis();
		// BAD_TIME_IN_MILLIS marks a missing data time; the Select column is added only when a
		// real data time exists.
		if (currentDataTime != FlightTime.BAD_TIME_IN_MILLIS)
		{
			final PElement currentPower = new PElement();

			currentPower.setCategory( CURRENT_POWERRUN );
		
			final List<Object> params = new ArrayList<Object>(3);
		
			params.add(the_GdpParam.getIncludedCenters());
			params.add(the_GdpParam.getIncludedAirports());
			params.add(new Long(currentDataTime));

			currentPower.setParameter(params);

			mPwrParam.add( currentPower );
		}
		
		gdpPowerRun(the_Airport, the_GdpParam, GDP_BY_CENTER_GRP_DATA_TIME);
		
		// The default is the last column, which is the Select column when one was added.
		mDefaultIndex = mPwrParam.size() - 1;
	}
	
	public void powerGdpByDataTimeDistance(ArrivalAirport the_Airport,
			GdpParam the_GdpParam, int aStartDistance, int aEndDistance, int aStep)
					throws BadModelInputException, PowerInterrupted {
                
		// Nests the distance range inside the data-time series, each column holding [data time,
		// distance] as setGdpThisParameter expects for GDP_BY_DATA_TIME_DISTANCE. The time
		// stepping matches createPowerLstByDataTime. The user's pair of first data time and exempt
		// distance is slotted into its ordered place in the same way as in powerGdpByDistance.
		final int ADJUST_IN_MINUTE = 30;
		final int EXCEED_IN_MINUTE = 10;
		final int HANG_OVER_IN_MINUTE = 20;
		
		final FlightTime power_Time = new FlightTime();
		
		boolean firstPower   = true;
		boolean difference   = true;
		
		final long ONE_MINUTE                 = 60000L;
		final long millisRequiredStartPadding = EXCEED_IN_MINUTE * ONE_MINUTE;

		mDefaultIndex = -1;
		
		mPwrParam = new ArrayList<PElement>();

		final long startDataTime = the_GdpParam.getDataTimeInMillis();
		long dataTime = startDataTime;
		
		final long selectedStartTime = the_GdpParam.getStartTimeInMillis();
		final int selectedDistance = the_GdpParam.getExptDistance();
		int position = 0;
		
        while( dataTime <= selectedStartTime )
		{
        	power_Time.setTime(dataTime);
        	
        	String timeString = power_Time.toString();
        	Long longTime = new Long(dataTime);
			// Fill in list with local distances
			for (int i = aStartDistance; i <= aEndDistance; i += aStep) {
				// The selection matches only in the first data-time row. Otherwise it is inserted
				// before the first larger distance in that row or, when it is above the range,
				// before the first column of the next data time. For example, with distances 100
				// and 200, a selection of 150 lands at index 1, and a selection of 300 lands at
				// index 2.
				if (i == selectedDistance && dataTime == startDataTime) {
					mDefaultIndex = position;
				} else if (mDefaultIndex == -1
						&& selectedDistance > 0
						&& dataTime != FlightTime.BAD_TIME_IN_MILLIS
						&& ((dataTime == startDataTime && i > selectedDistance) 
								|| dataTime > startDataTime) ) {
					PElement nextPower = new PElement();
					List<Object> params = new ArrayList<Object>(2);
					
					nextPower.setCategory(new FlightTime(startDataTime).toString() 
							+ " & " + Integer.toString(selectedDistance));
					params.add(new Long(startDataTime));
					params.add(new Integer(selectedDistance));
					
					nextPower.setParameter(params);
					mPwrParam.add(nextPower);
					mDefaultIndex = position;
				}
					
				PElement nextPower = new PElement();
				List<Object> params = new ArrayList<Object>(2);

				nextPower.setCategory(timeString
						+ " & " + Integer.toString(i));
				params.add(longTime);
				params.add(new Integer(i));

				nextPower.setParameter(params);
				mPwrParam.add(nextPower);
				position++;
			}

			int adjust = ADJUST_IN_MINUTE;
			if (firstPower) {
				adjust -= (power_Time.get(Calendar.MINUTE) % ADJUST_IN_MINUTE);
				firstPower = false;
			}

			power_Time.add(Calendar.MINUTE, adjust); // step to the next
														// 30 min mark

			dataTime = power_Time.getTimeInMillis();

			int lDiffInMinutes = (int) ((dataTime - startDataTime) / ONE_MINUTE);
			if (lDiffInMinutes < millisRequiredStartPadding / ONE_MINUTE) {
				// keep at least 10 minutes between the first two data times
				dataTime += (ADJUST_IN_MINUTE * ONE_MINUTE);
			}
			lDiffInMinutes = (int) ((dataTime - selectedStartTime) / ONE_MINUTE);
			difference = !((lDiffInMinutes > -1 * (EXCEED_IN_MINUTE))
					&& (lDiffInMinutes <= HANG_OVER_IN_MINUTE));
			if (!difference)
				dataTime = selectedStartTime;
		}
        
		// Add selected exempt distance to power column
		if (selectedDistance > 0 && startDataTime != FlightTime.BAD_TIME_IN_MILLIS) {
			// Trailing copy of the selection, run last under the last-run flag and removed
			// afterwards if it was already placed in the list.
			PElement nextPower = new PElement();
			List<Object> params = new ArrayList<Object>(2);
			power_Time.setTime(startDataTime);
			
			nextPower.setCategory(power_Time.toString()
					+ " & " + Integer.toString(selectedDistance));
			params.add(new Long(startDataTime));
			params.add(new Integer(selectedDistance));
			
			nextPower.setParameter(params);
			mPwrParam.add(nextPower);
		}
			
		// Run power model
		gdpPowerRun(the_Airport, the_GdpParam, GDP_BY_DATA_TIME_DISTANCE);
		
		// Select default column
		if (selectedDistance > 0) {
			// When the selection was never placed, the trailing column becomes the default.
			if (mDefaultIndex == -1)
				mDefaultIndex = mPwrParam.size() - 1;
			else
				mPwrParam.remove(mPwrParam.size() - 1);
		}
	}
	
	/**
	 * Retrieves the decision time for a given <code>the_GdpParam</code>
	 * based on the start of a power-run or decays the data time until
	 * the selected demand does not exceed the selected capacity.
	 * @param the_GdpParam -- user-input parameters/constraints for
	 * this particular GDP simulation.
	 */
	public long getDecisionTime(ArrivalAirport the_Airport,
			GdpParam the_GdpParam) {
		// Stores the_GdpParam as mGenParam, where the private overload reads it, so mGenParam
		// stays changed after the call.
		mGenParam = the_GdpParam;
		return getDecisionTime(the_Airport);
	}
	
	/**
	 * Runs a GS power run over the center groups of the airport's center
	 * and the currently selected centers and airports.
	 */
	public void powerGsByCenterGrp(ArrivalAirport aAirport,
			GsParam aGenParam) throws BadModelInputException, PowerInterrupted {
		// Same column layout as powerGdpByCenterGrp, but for a ground stop. The fields are set
		// here because gsPowerGen does not record them.
		final CenterInfoDB centerInfoDB = CenterInfoDB.instance();
		final AirportInfoDB airportInfoDB = AirportInfoDB.instance();

		mDefaultIndex = -1;
		mAirport = aAirport;
		mGenParam = aGenParam;
		mPwrType = GS_BY_CENTER_GRP;
		mPwrParam = new ArrayList<PElement>();
		
		// fill in list with center groups
		CenterInfo centerInfo = centerInfoDB.getCenterInfo(airportInfoDB
				.getAirportInfo(aAirport.getElementName()).getCenter());
		for (String centerKeyword : centerInfo.getCenterKeywords()) {
			final PElement nextPower = new PElement();
			nextPower.setCategory(centerKeyword);
			final List<Object> params = new ArrayList<Object>(2);
			params.add(centerInfo.getCentersByCenterKeyword(centerKeyword));
			params.add(centerInfo.getAirportsByCenterKeyword(centerKeyword));
			nextPower.setParameter(params);
			mPwrParam.add(nextPower);
		}
		
		// Add the current/user-selected center grp to the list of centers
		PElement currentPower = new PElement();
		currentPower.setCategory(CURRENT_POWERRUN);
		List<Object> currCtrParams = new ArrayList<Object>(2);
		currCtrParams.add(aGenParam.getIncludedCenters());
		currCtrParams.add(aGenParam.getIncludedAirports());
		currentPower.setParameter(currCtrParams);
		mPwrParam.add(currentPower);
		
		// Run Power-run and sort list
		gsPowerGen(aAirport);
		// Sorting needs the affected-flight counts filled in by the run; the default is then the
		// Select column.
		sortPwrParam();
	}
	
	/**
	 * Runs a GS power run over <code>aNumStarts</code> start times, each
	 * combined with <code>aNumEnds</code> end times, 30 minutes apart.
	 */
	public void powerGsByTimePeriod(ArrivalAirport aAirport, GsParam aGenParam,
			int aNumStarts, int aNumEnds) throws BadModelInputException, PowerInterrupted {
		// Builds aNumStarts times aNumEnds columns of [start, end] pairs, with starts and ends 30
		// minutes apart, followed by the user's own start and end.
		boolean firstStart = true;
		mDefaultIndex = -1;
		mAirport = aAirport;
		mGenParam = aGenParam;
		mPwrType = GS_BY_TIME_PERIOD;
		mPwrParam = new ArrayList<PElement>();
		
		long startTime = aGenParam.getDataTimeInMillis();
		// The first start is the later of the data time and the program start.
		if (startTime < aGenParam.getStartTimeInMillis()) {
			startTime = aGenParam.getStartTimeInMillis();
		}
		
		// boundary is the next half-hour mark strictly after the first start, with seconds
		// cleared. A mark less than 10 minutes away is pushed out one more half hour. Example:
		// 13:47:20 gives 14:00, which is 12 minutes 40 seconds away and so is kept; 13:52 gives
		// 14:30, because 14:00 is only 8 minutes away; and 14:00 exactly gives 14:30.
		FlightTime boundary = new FlightTime(startTime);
		boundary.clear(Calendar.MILLISECOND);
		boundary.clear(Calendar.SECOND);
		boundary.add(Calendar.MINUTE, 30 - boundary.get(Calendar.MINUTE) % 30);
		if (boundary.getTimeInMillis() - startTime < 600000L) {
			boundary.add(Calendar.MINUTE, 30);
		}
		// The first end falls one minute before the boundary, for example 13:59 for a boundary of
		// 14:00.
		long endTime = boundary.getTimeInMillis() - 60000L;
		
		FlightTime startFt = new FlightTime();
		FlightTime endFt = new FlightTime();
		for (int i = 0; i < aNumStarts; i++) {
			startFt.setTime(startTime);
			for (int j = 0; j < aNumEnds; j++) {
				PElement nextPower = new PElement();
				endFt.setTime(endTime);
				nextPower.setCategory(startFt.toString() + " ~ " + endFt.toString());
				List<Object> params = new ArrayList<Object>(2);
				params.add(new Long(startTime));
				params.add(new Long(endTime));
				nextPower.setParameter(params);
				mPwrParam.add(nextPower);
				// Each further end for the same start is 30 minutes later. With two ends, the
				// first start pairs with 13:59 and 14:29.
				endTime += 1800000L;
			}
			startTime += 1800000L;
			// After the first start, starts snap onto the boundary rather than stepping by 30
			// minutes from an unaligned time. In the example, the second start is 14:00, not
			// 14:17:20.
			if (firstStart) {
				startTime = boundary.getTimeInMillis();
				firstStart = false;
			}
			// 1740000 ms is 29 minutes, so each later start's first end is one minute before the
			// following half-hour mark, for example 14:00 to 14:29.
			endTime = startTime + 1740000L;
		}
		
		// Add the current/user-selected time period
		PElement currentPower = new PElement();
		startFt.setTime(aGenParam.getStartTimeInMillis());
		endFt.setTime(aGenParam.getEndTimeInMillis());
		currentPower.setCategory(startFt.toString() + " ~ " + endFt.toString());
		List<Object> currParams = new ArrayList<Object>(2);
		currParams.add(new Long(aGenParam.getStartTimeInMillis()));
		currParams.add(new Long(aGenParam.getEndTimeInMillis()));
		currentPower.setParameter(currParams);
		mPwrParam.add(currentPower);
		
		gsPowerGen(aAirport);
		// The user's column, labelled with its time range rather than Select, is last and is the
		// default.
		mDefaultIndex = mPwrParam.size() - 1;
	}
	
	/**
	 * Runs a GS power run over exempt distances from <code>aStartDistance</code>
	 * to <code>aEndDistance</code>, inclusive.
	 */
	public void powerGsByDistance(ArrivalAirport aAirport, GsParam aGenParam,
			int aStartDistance, int aEndDistance, int aStep)
					throws BadModelInputException, PowerInterrupted {
		// Same distance layout and default selection as powerGdpByDistance, but the columns are
		// run through the ground-stop model.
		mDefaultIndex = -1;
		mAirport = aAirport;
		mGenParam = aGenParam;
		mPwrType = GS_BY_DISTANCE;
		mPwrParam = new ArrayList<PElement>();
		int selectedDistance = aGenParam.getExptDistance();
		int position = 0;
		
		// Generate list with distances
		for (int i = aStartDistance; i <= aEndDistance; i += aStep) {
			if (i == selectedDistance) {
				mDefaultIndex = position;
			} else if (mDefaultIndex == -1 && selectedDistance > 0 && i > selectedDistance) {
				PElement nextPower = new PElement();
				nextPower.setCategory(Integer.toString(selectedDistance));
				nextPower.setParameter(Integer.valueOf(selectedDistance));
				mPwrParam.add(nextPower);
				mDefaultIndex = position;
			}
			
			PElement nextPower = new PElement();
			nextPower.setCategory(Integer.toString(i));
			nextPower.setParameter(Integer.valueOf(i));
			mPwrParam.add(nextPower);
			position++;
		}
		
		// Add selected exempt distance to power column
		if (selectedDistance > 0) {
			PElement nextPower = new PElement();
			nextPower.setCategory(Integer.toString(selectedDistance));
			nextPower.setParameter(Integer.valueOf(selectedDistance));
			mPwrParam.add(nextPower);
		}
		
		// Run power model
		gsPowerGen(aAirport);
		
		// Select default column
		if (selectedDistance > 0) {
			if (mDefaultIndex == -1)
				mDefaultIndex = position;
			else
				mPwrParam.remove(mPwrParam.size() - 1);
		}
	}
	
	/**
	 * Runs a GS power run over every combination of the center groups of the
	 * airport's center and the start and end times.
	 */
	public void powerGsByCenterTimePeriod(ArrivalAirport aAirport, GsParam aGenParam,
			int aNumStarts, int aNumEnds) throws BadModelInputException, PowerInterrupted {
		// Repeats the time grid of powerGsByTimePeriod for every center group, each column holding
		// [centers, airports, start, end], which is the exact four-element shape
		// setGsThisParameter requires for GS_BY_CENTER_TIME.
		final CenterInfoDB centerInfoDB = CenterInfoDB.instance();
		final AirportInfoDB airportInfoDB = AirportInfoDB.instance();
		
		mDefaultIndex = -1;
		mAirport = aAirport;
		mGenParam = aGenParam;
		mPwrType = GS_BY_CENTER_TIME;
		mPwrParam = new ArrayList<PElement>();
		
		long firstStartTime = aGenParam.getDataTimeInMillis();
		if (firstStartTime < aGenParam.getStartTimeInMillis()) {
			firstStartTime = aGenParam.getStartTimeInMillis();
		}
		
		FlightTime boundary = new FlightTime(firstStartTime);
		boundary.clear(Calendar.MILLISECOND);
		boundary.clear(Calendar.SECOND);
		boundary.add(Calendar.MINUTE, 30 - boundary.get(Calendar.MINUTE) % 30);
		if (boundary.getTimeInMillis() - firstStartTime < 600000L) {
			boundary.add(Calendar.MINUTE, 30);
		}
		long firstEndTime = boundary.getTimeInMillis() - 60000L;
		
		FlightTime startFt = new FlightTime();
		FlightTime endFt = new FlightTime();
		
		CenterInfo centerInfo = centerInfoDB.getCenterInfo(airportInfoDB
				.getAirportInfo(aAirport.getElementName()).getCenter());
		for (String centerKeyword : centerInfo.getCenterKeywords()) {
			Collection centers = centerInfo.getCentersByCenterKeyword(centerKeyword);
			Collection airports = centerInfo.getAirportsByCenterKeyword(centerKeyword);
			// Start, end and the first-start flag are reset for each group, so every group gets
			// the same time grid.
			long startTime = firstStartTime;
			long endTime = firstEndTime;
			boolean firstStart = true;
			for (int i = 0; i < aNumStarts; i++) {
				startFt.setTime(startTime);
				for (int j = 0; j < aNumEnds; j++) {
					PElement nextPower = new PElement();
					endFt.setTime(endTime);
					nextPower.setCategory(centerKeyword + " " + startFt.toString()
							+ " ~ " + endFt.toString());
					List<Object> params = new ArrayList<Object>(4);
					params.add(centers);
					params.add(airports);
					params.add(new Long(startTime));
					params.add(new Long(endTime));
					nextPower.setParameter(params);
					mPwrParam.add(nextPower);
					endTime += 1800000L;
				}
				startTime += 1800000L;
				if (firstStart) {
					startTime = boundary.getTimeInMillis();
					firstStart = false;
				}
				endTime = startTime + 1740000L;
			}
		}
		
		// Add the current/user-selected centers and time period
		PElement currentPower = new PElement();
		startFt.setTime(aGenParam.getStartTimeInMillis());
		endFt.setTime(aGenParam.getEndTimeInMillis());
		// The user's column is labelled "Manual" with its time range and holds the user's centers,
		// airports, start and end.
		currentPower.setCategory("Manual " + startFt.toString() + " ~ " + endFt.toString());
		List<Object> currParams = new ArrayList<Object>(4);
		currParams.add(aGenParam.getIncludedCenters());
		currParams.add(aGenParam.getIncludedAirports());
		currParams.add(new Long(aGenParam.getStartTimeInMillis()));
		currParams.add(new Long(aGenParam.getEndTimeInMillis()));
		currentPower.setParameter(currParams);
		mPwrParam.add(currentPower);
		
		gsPowerGen(aAirport);
		mDefaultIndex = mPwrParam.size() - 1;
	}
	
	/**
	 * Runs a GS power run over every combination of the exempt distances
	 * and the start and end times.
	 */
	public void powerGsByDistanceTimePeriod(ArrivalAirport aAirport, GsParam aGenParam,
			int aStartDistance, int aEndDistance, int aStep, int aNumStarts, int aNumEnds)
					throws BadModelInputException, PowerInterrupted {
		// Repeats the time grid for each exempt distance, each column holding [distance, start,
		// end], which is the exact three-element shape setGsThisParameter requires for
		// GS_BY_DISTANCE_TIME. The user's triple is slotted into its place in
		// distance-then-start-then-end order, as the distance runs do.
		mDefaultIndex = -1;
		mAirport = aAirport;
		mGenParam = aGenParam;
		mPwrType = GS_BY_DISTANCE_TIME;
		mPwrParam = new ArrayList<PElement>();
		
		long firstStartTime = aGenParam.getDataTimeInMillis();
		if (firstStartTime < aGenParam.getStartTimeInMillis()) {
			firstStartTime = aGenParam.getStartTimeInMillis();
		}
		
		FlightTime boundary = new FlightTime(firstStartTime);
		boundary.clear(Calendar.MILLISECOND);
		boundary.clear(Calendar.SECOND);
		boundary.add(Calendar.MINUTE, 30 - boundary.get(Calendar.MINUTE) % 30);
		if (boundary.getTimeInMillis() - firstStartTime < 600000L) {
			boundary.add(Calendar.MINUTE, 30);
		}
		long firstEndTime = boundary.getTimeInMillis() - 60000L;
		
		FlightTime startFt = new FlightTime();
		FlightTime endFt = new FlightTime();
		
		final long selectedStartTime = aGenParam.getStartTimeInMillis();
		final long selectedEndTime = aGenParam.getEndTimeInMillis();
		final int selectedDistance = aGenParam.getExptDistance();
		int position = 0;
		
		for (int dist = aStartDistance; dist <= aEndDistance; dist += aStep) {
			long startTime = firstStartTime;
			long endTime = firstEndTime;
			boolean firstStart = true;
			for (int i = 0; i < aNumStarts; i++) {
				startFt.setTime(startTime);
				for (int j = 0; j < aNumEnds; j++) {
					endFt.setTime(endTime);
					// An exact match of distance, start and end just marks that column. Otherwise
					// the selection is inserted before the first column that comes after it: the
					// same distance and start with a later end, the same distance with a later
					// start, or a larger distance.
					if (dist == selectedDistance && selectedStartTime == startTime
							&& selectedEndTime == endTime) {
						mDefaultIndex = position;
					} else if (mDefaultIndex == -1 && selectedDistance > 0
							&& (dist == selectedDistance && startTime == selectedStartTime
									&& endTime > selectedEndTime
								|| dist == selectedDistance && startTime > selectedStartTime
								|| dist > selectedDistance)) {
						PElement selectedPower = new PElement();
						selectedPower.setCategory(Integer.toString(selectedDistance) + " "
								+ new FlightTime(aGenParam.getStartTimeInMillis()).toString() + " ~ "
								+ new FlightTime(aGenParam.getEndTimeInMillis()).toString());
						List<Object> params = new ArrayList<Object>(3);
						params.add(new Integer(selectedDistance));
						params.add(new Long(selectedStartTime));
						params.add(new Long(selectedEndTime));
						selectedPower.setParameter(params);
						mPwrParam.add(selectedPower);
						mDefaultIndex = position;
					}
					
					PElement nextPower = new PElement();
					nextPower.setCategory(Integer.toString(dist) + " " + startFt.toString()
							+ " ~ " + endFt.toString());
					List<Object> params = new ArrayList<Object>(3);
					params.add(new Integer(dist));
					params.add(new Long(startTime));
					params.add(new Long(endTime));
					nextPower.setParameter(params);
					mPwrParam.add(nextPower);
					endTime += 1800000L;
					position++;
				}
				startTime += 1800000L;
				if (firstStart) {
					startTime = boundary.getTimeInMillis();
					firstStart = false;
				}
				endTime = startTime + 1740000L;
			}
		}
		
		// Add selected exempt distance and time period to power column
		if (selectedDistance > 0) {
			// Trailing copy of the selection, run last under the last-run flag and removed
			// afterwards if it was already placed.
			PElement selectedPower = new PElement();
			startFt.setTime(aGenParam.getStartTimeInMillis());
			endFt.setTime(aGenParam.getEndTimeInMillis());
			selectedPower.setCategory(Integer.toString(selectedDistance) + " "
					+ startFt.toString() + " ~ " + endFt.toString());
			List<Object> params = new ArrayList<Object>(3);
			params.add(new Integer(selectedDistance));
			params.add(new Long(selectedStartTime));
			params.add(new Long(selectedEndTime));
			selectedPower.setParameter(params);
			mPwrParam.add(selectedPower);
		}
		
		gsPowerGen(aAirport);
		
		// Select default column
		if (selectedDistance > 0) {
			// position equals the trailing column's index when the selection was never placed.
			if (mDefaultIndex == -1)
				mDefaultIndex = position;
			else
				mPwrParam.remove(mPwrParam.size() - 1);
		}
	}
	
	/**
	 * Runs a blanket power run over the minutes of adjustment of
	 * <code>aGenParam</code> on top of the actual GDP or GS program.
	 */
	public void powerBlktByAdjustMinutes(ArrivalAirport aAirport,
			BlktPwrParam aGenParam) throws BadModelInputException, PowerInterrupted {
		// Varies the minutes of adjustment on top of the airport's actual GDP, or failing that its
		// actual ground stop. The adjustment columns are built and selected like the distance
		// runs, except that the selected value gets a column whatever its sign.
		int minAdj = aGenParam.getMinAdj();
		int maxAdj = aGenParam.getMaxAdj();
		int step = aGenParam.getStepSize();
		
		// Cleared here, before the actual-program check, so that a failure of that check is the
		// only exception reported.
		pwrExceptions.clear();
		mAirport = aAirport;
		mGenParam = aGenParam;
		mPwrType = BLKT_BY_ADJUST_MINUTE;
		
		BaseParam programParam;
		// The actual GDP parameters take precedence over the actual ground-stop parameters; with
		// neither, the run fails before any column is built.
		if (aAirport.getGdpParamFlag() == ArrivalAirport.ParamType.ACTUAL) {
			programParam = aAirport.getProgramParam(ArrivalAirport.ProgramType.GDP_ACTUAL);
		} else if (aAirport.getGsParamFlag() == ArrivalAirport.ParamType.ACTUAL) {
			programParam = aAirport.getProgramParam(ArrivalAirport.ProgramType.GS_ACTUAL);
		} else {
			String errStr = "Cannot find actual GDP/GS parameter in the data set.";
			SysInfo.logEvent( 128, errStr );
			BadModelInputException lBadModelInputException =
				new BadModelInputException ( errStr );
			pwrExceptions.add(lBadModelInputException);
			throw lBadModelInputException;
		}
		// The program's start and end are taken from aGenParam, and the parameter is kept in
		// prevParam. blktPowerRun needs prevParam for the airborne parameters and for each
		// column's program rate, so this must happen before the run.
		programParam.setStartTime(aGenParam.getStartTimeInMillis());
		programParam.setEndTime(aGenParam.getEndTimeInMillis());
		prevParam = (ProgData) programParam;
		
		mDefaultIndex = -1;
		mPwrParam = new ArrayList<PElement>();
		int selectedAdj = aGenParam.getAMin();
		int position = 0;
		
		// step must be positive for this loop to end.
		for (int i = minAdj; i <= maxAdj; i += step) {
			if (i == selectedAdj) {
				mDefaultIndex = position;
			} else if (mDefaultIndex == -1 && i > selectedAdj) {
				PElement nextPower = new PElement();
				nextPower.setCategory(Integer.toString(selectedAdj));
				nextPower.setParameter(Integer.valueOf(selectedAdj));
				mPwrParam.add(nextPower);
				mDefaultIndex = position;
			}
			
			PElement nextPower = new PElement();
			nextPower.setCategory(Integer.toString(i));
			nextPower.setParameter(Integer.valueOf(i));
			mPwrParam.add(nextPower);
			position++;
		}
		
		// Add selected adjustment to power column
		PElement currentPower = new PElement();
		// Trailing copy of the selected adjustment, run last under the last-run flag.
		currentPower.setCategory(Integer.toString(selectedAdj));
		currentPower.setParameter(Integer.valueOf(selectedAdj));
		mPwrParam.add(currentPower);
		
		// After the run, the default is the trailing column if the selection was never placed;
		// otherwise the duplicate trailing column is removed.
		blktPowerRun(aAirport);
		
		// Select default column
		if (mDefaultIndex == -1)
			mDefaultIndex = position;
		else
			mPwrParam.remove(mPwrParam.size() - 1);
	}
	
	/**
	 * Runs a compression power run over the start times from the earliest
	 * to the latest start time of <code>aGenParam</code>.
	 */
	public void powerCompByStartTime(ArrivalAirport aAirport,
			CompPwrParam aGenParam) throws BadModelInputException, PowerInterrupted {
		// Varies the compression start time from the earliest to the latest start of aGenParam.
		// Example: 13:00 to 14:00 in 15-minute steps with 13:20 selected gives 13:00, 13:15, then
		// 13:20 inserted with default 2, then 13:30, 13:45 and 14:00.
		FlightTime power_Time = new FlightTime();
		long earliestStartTime = aGenParam.getEarliestStartTime();
		long latestStartTime = aGenParam.getLatestStartTime();
		// The step size is in minutes and is converted to milliseconds here.
		long step = aGenParam.getStepSize() * 60000L;
		
		// Rejects an empty range or a non-positive step before any field changes; a zero step
		// would otherwise never end the loop.
		if (earliestStartTime > latestStartTime || step <= 0L) {
			String errStr = "Invalid earliest or latest start time or step size.";
			SysInfo.logEvent( 128, errStr );
			BadModelInputException lBadModelInputException =
				new BadModelInputException ( errStr );
			pwrExceptions.add(lBadModelInputException);
			throw lBadModelInputException;
		}
		
		mAirport = aAirport;
		mGenParam = aGenParam;
		mPwrType = COMP_BY_START_TIME;
		
		BaseParam programParam;
		if (aAirport.getGdpParamFlag() == ArrivalAirport.ParamType.ACTUAL) {
			programParam = aAirport.getProgramParam(ArrivalAirport.ProgramType.GDP_ACTUAL);
		} else if (aAirport.getGsParamFlag() == ArrivalAirport.ParamType.ACTUAL) {
			programParam = aAirport.getProgramParam(ArrivalAirport.ProgramType.GS_ACTUAL);
		} else {
			String errStr = "Cannot find actual GDP/GS parameter in the data set.";
			SysInfo.logEvent( 128, errStr );
			BadModelInputException lBadModelInputException =
				new BadModelInputException ( errStr );
			pwrExceptions.add(lBadModelInputException);
			throw lBadModelInputException;
		}
		programParam.setStartTime(aGenParam.getStartTimeInMillis());
		
		// End at the last CTA if it is to be compressed or no actual end time was given
		long endTime = aGenParam.getActualEndTimeInMillis();
		// The program end is the last CTA in the arrival queue when the last CTA is to be
		// compressed or no actual end was given. It is raised to the start time if that CTA is
		// missing or earlier than the start.
		if (aGenParam.isCompressLastCTA() || endTime == FlightTime.BAD_TIME_IN_MILLIS) {
			endTime = aAirport.getArrFltQ().getLastCTAInMillis();
			if (endTime == FlightTime.BAD_TIME_IN_MILLIS
					|| endTime < aGenParam.getStartTimeInMillis()) {
				endTime = aGenParam.getStartTimeInMillis();
			}
		}
		programParam.setEndTime(endTime);
		// Kept for compPowerRun and compSingleRun, which read the program rate and start from it.
		prevParam = (ProgData) programParam;
		
		mDefaultIndex = -1;
		mPwrParam = new ArrayList<PElement>();
		long selectedStartTime = aGenParam.getStartTimeInMillis();
		int position = 0;
		
		for (long t = earliestStartTime; t <= latestStartTime; t += step) {
			if (t == selectedStartTime) {
				mDefaultIndex = position;
			} else if (mDefaultIndex == -1 && t > selectedStartTime) {
				PElement nextPower = new PElement();
				power_Time.setTime(selectedStartTime);
				nextPower.setCategory(power_Time.toString());
				nextPower.setParameter(new Long(selectedStartTime));
				mPwrParam.add(nextPower);
				mDefaultIndex = position;
			}
			
			PElement nextPower = new PElement();
			power_Time.setTime(t);
			nextPower.setCategory(power_Time.toString());
			nextPower.setParameter(new Long(t));
			mPwrParam.add(nextPower);
			position++;
		}
		
		// Add selected start time to power column
		PElement currentPower = new PElement();
		power_Time.setTime(selectedStartTime);
		currentPower.setCategory(power_Time.toString());
		currentPower.setParameter(new Long(selectedStartTime));
		mPwrParam.add(currentPower);
		
		// compPowerRun sets each column's start time on the parameter object directly from its
		// Long parameter.
		compPowerRun(aAirport);
		
		// Select default column
		if (mDefaultIndex == -1)
			mDefaultIndex = position;
		else
			mPwrParam.remove(mPwrParam.size() - 1);
	}
	
	/**
	 * Retrieves the decision time for the current GDP parameters: steps
	 * the data time back from the program start time in 30 minute intervals
	 * until the demand of the selected group in the start hour does not
	 * exceed the program rate of that hour.
	 */
	private long getDecisionTime(ArrivalAirport the_Airport) {
		// Steps the data time back from the program start in 30-minute intervals. At each step it
		// runs a GDP on a new airport and counts flights whose ETA hour is the start hour and that
		// are in the selected group. It stops at the first step where that count is at most the
		// start hour's 60-minute program rate. Example: with a capacity of 30 and counts of 35, 32
		// and 28 at 14:00, 13:30 and 13:00, it returns 13:00.
		long retVal;
		final GdpParam gdpParam = (GdpParam)mGenParam;
		final long orig_DataTime = gdpParam.getDataTimeInMillis();
		final long curr_StartTime = gdpParam.getStartTimeInMillis();
		int startHour = new FlightTime ( curr_StartTime ).get (Calendar.HOUR_OF_DAY);
		int maxCapacity = gdpParam.getProgramRate().getProgramRate60(startHour);
		
		long currentSimTime = curr_StartTime;
		// 1800000 ms is 30 minutes.
		long millisBackUpInterval = 1800000L;
		
		PElement element = new PElement();
		mAirport = the_Airport;
		// goes until the decision time would be before the data time or demand fits capacity
		while (currentSimTime >= orig_DataTime) {
			// The shared parameter's data time is changed for each trial and restored after the
			// loop.
			gdpParam.setDataTime(currentSimTime);
			mAirport = new ArrivalAirport(the_Airport);
			GdpAnalysis gdp = new GdpAnalysis(mAirport, gdpParam);
			try {
			    gdp.modelGdp();
			} catch (BadModelInputException e) {
   				SysInfo.logEvent ( 64, e.getMessage() );
				// A trial whose model fails is logged and skipped, and continue bypasses the snap
				// to the data time below.
				currentSimTime -= millisBackUpInterval;
				continue;
			}
			int cnt = 0;
			for (FSMFlightRecord fr : mAirport.getArrFltQ().getFlights()) {
				// element is a scratch PElement used only for its isInSelectedGrp test against
				// gdpParam.
				if ( fr.getETA().get(Calendar.HOUR_OF_DAY) != startHour
						|| !element.isInSelectedGrp(fr, gdpParam) )
					continue;
				cnt++;
			}
			if (cnt <= maxCapacity) {
				break;
			}
			currentSimTime -= millisBackUpInterval;
			// A step that passes the data time by less than 30 minutes is snapped onto it, so the
			// data time itself gets one trial. For example, with a data time of 12:10, a step to
			// 12:00 becomes 12:10.
			if (orig_DataTime > currentSimTime
					&& orig_DataTime - currentSimTime < millisBackUpInterval) {
				currentSimTime = orig_DataTime;
			}
		}
		
		// The data time is restored, because the trials overwrote it on the shared parameter
		// object.
		gdpParam.setDataTime ( orig_DataTime );
		
		// If no step fit, the loop ends below the data time, and the data time itself is returned.
		if ( currentSimTime <= orig_DataTime )
			retVal = orig_DataTime;
		else
			retVal = currentSimTime;
		return retVal;
	}

	private void gdpPowerRun(ArrivalAirport the_Airport,
			GdpParam the_GdpParam, int the_PwrType) throws BadModelInputException,PowerInterrupted {
		// Records the airport, parameters and type before dispatching, because the loops and
		// setGdpThisParameter read them from the fields.
		mAirport = the_Airport;
		mGenParam = the_GdpParam;
		mPwrType = the_PwrType;

		mTotal = mPwrParam.size();
		mCurrentIndex = 0;
		mCurrentName = "Starting ...";
		
		// An empty column list returns without firing events or throwing.
		if( mTotal <=0 ) return;
		
                fireStateChanged();
                
		switch( mPwrType )
		{
		    case GDP_BY_DATA_TIME:
		    case GDP_BY_CENTER_GRP:
		    case GDP_BY_DATA_TIME_DISTANCE:
		    case GDP_BY_DISTANCE:
		    case GDP_BY_CENTER_GRP_DATA_TIME:
                        gdpPowerGen(the_Airport);
                        break;
		    // Decision-time columns only get a decision time and no model metrics.
		    case GDP_BY_DECISION_TIME:
                        gdpByDecisionTime( the_Airport );
                        break;
		    default:
		            String errStr = "Unknown GDP Power Run type.";
		            SysInfo.logEvent( 64, errStr );
		            BadModelInputException lBadModelInputException =
		                new BadModelInputException ( errStr );
		            pwrExceptions.add(lBadModelInputException);
		            throw lBadModelInputException;
		}
	}

	private void gsPowerGen(ArrivalAirport the_Airport) throws BadModelInputException, PowerInterrupted {
		// Runs the ground-stop model once per column. Column failures are counted but do not stop
		// the loop; a bad parameter shape from setGsThisParameter does stop it. The run fails only
		// when no column succeeds.
		GsParam gsParam = (GsParam)mGenParam;
		AirborneParam dummyAirboneParam = new AirborneParam(the_Airport);
		ProgSyno myProgSyno = new ProgSyno();
		String currentName = "";
		// When every program rate is zero, each column is marked, and gsSingleRun then skips the
		// airborne holding model for it.
		boolean zeroAARGs = gsParam.getProgramRate().isProgramRateAllZero();
		
		SysInfo.logEvent( 2, "Start GS Power Run" );
		
		pwrExceptions.clear();
		
		mTotal = mPwrParam.size();
		mCurrentIndex = 0;
		mCurrentName = "Starting ...";
		
		if( mTotal <=0 ) return;
		
                fireStateChanged();

		int successCnt = 0;
		for( Iterator it=mPwrParam.iterator(); it.hasNext(); )
		{
			PElement pelement = (PElement)it.next();
			pelement.setZeroAARGs( zeroAARGs );
			mCurrentIndex++;
			mCurrentName = pelement.getCategory() + " (" + 
					mCurrentIndex + " of " + mTotal + ")";
			
                        fireStateChanged();
			setGsThisParameter( gsParam, pelement.getParameter() );
			// !it.hasNext() flags the final column, so only that run clears the power-run flag and
			// keeps its output airport in mAirport.
			boolean success = gsSingleRun( the_Airport, gsParam,
					dummyAirboneParam, myProgSyno, pelement, !it.hasNext() );
			if( success ) {
				successCnt++;
                                System.gc();
			}
		}
		
		// This failure is thrown without being added to pwrExceptions; the per-column causes are
		// already there.
		if( successCnt < 1 ) {
		    String errStr = "No valid solutions found for this GS Power Run.";
		    SysInfo.logEvent( 128, errStr );
		    throw new BadModelInputException(errStr);
		}
		
		SysInfo.logEvent( 2, "End GS Power Run" );
	}

	
	private void blktPowerRun(ArrivalAirport the_Airport) throws BadModelInputException,PowerInterrupted {
		// Same loop as gsPowerGen for the delay-adjustment model. It requires prevParam to have
		// been set by powerBlktByAdjustMinutes.
		AdjDelayParam adjDelayParams = (AdjDelayParam)mGenParam;
		AirborneParam dummyAirboneParam = new AirborneParam(the_Airport);
		ProgSyno myProgSyno = new ProgSyno();
		String currentName = "";
		
		SysInfo.logEvent( 2, "Start Blanket Power Run" );
		
		mTotal = mPwrParam.size();
		mCurrentIndex = 0;
		mCurrentName = "Starting ...";
		
		if( mTotal <=0 ) return;
		
                fireStateChanged();

                // The airborne parameters are loaded once, from the adjustment parameters and the
                // actual program parameters, and are shared by every column.
                dummyAirboneParam.loadData(adjDelayParams,prevParam);
		int successCnt = 0;
		for( Iterator it=mPwrParam.iterator(); it.hasNext(); )
		{
			PElement pelement = (PElement)it.next();
			mCurrentIndex++;
			mCurrentName = pelement.getCategory() + " (" + 
					mCurrentIndex + " of " + mTotal + ")";
			
                        fireStateChanged();
                
			setBlktThisParameter( adjDelayParams, pelement.getParameter() );
			boolean success = blktSingleRun( the_Airport, adjDelayParams,
					dummyAirboneParam, myProgSyno, pelement, !it.hasNext() );
			if (success) {
				successCnt++;
                                System.gc();
			}
		}
		
		if( successCnt < 1 ) {
		    String errStr = "No valid solutions found for this Blanket Power Run.";
	            SysInfo.logEvent ( 128, errStr );
	            BadModelInputException lBadModelInputException =
	                new BadModelInputException ( errStr );
	            throw lBadModelInputException;
		}
		
		SysInfo.logEvent( 2, "End Blanket Power Run" );
	}

	
	private void  compPowerRun(ArrivalAirport the_Airport) throws BadModelInputException,PowerInterrupted {
		// Same loop for the compression model. The airborne parameters are loaded once from the
		// compression and program parameters, as in the blanket loop.
		CompParam compParams = (CompParam)mGenParam;
		AirborneParam dummyAirboneParam = new AirborneParam(the_Airport);
		ProgSyno myProgSyno = new ProgSyno();
		String currentName = "";
		
		SysInfo.logEvent( 2, "Start Compression Power Run" );
		
		pwrExceptions.clear();
		
		mTotal = mPwrParam.size();
		mCurrentIndex = 0;
		mCurrentName = "Starting ...";
		
		if( mTotal <=0 ) return;
		
                fireStateChanged();

                dummyAirboneParam.loadData(compParams,prevParam);
                // Set the end time for the Airborne model to the last CTA
                // in the Queue if the last CTA is to be compressed
                // or if no actual end time was given.
                if( compParams.isCompressLastCTA() || 
                    compParams.getActualEndTimeInMillis()==FlightTime.BAD_TIME_IN_MILLIS )
                {
                    // Matches the program end chosen in powerCompByStartTime: the last CTA when it
                    // is compressed or no actual end exists.
                    dummyAirboneParam.setEndTime(the_Airport.getArrFltQ().getLastCTAInMillis());
                }
		int successCnt = 0;
		for( Iterator it=mPwrParam.iterator(); it.hasNext(); )
		{
			PElement pelement = (PElement)it.next();
			mCurrentIndex++;
			mCurrentName = pelement.getCategory() + " (" + 
					mCurrentIndex + " of " + mTotal + ")";
			
                        fireStateChanged();
			// The column's parameter is cast straight to Long here, with no set*ThisParameter
			// check, so a parameter of another type throws ClassCastException out of the run.
			compParams.setStartTime( (Long) pelement.getParameter() );
			boolean success = compSingleRun( the_Airport, compParams,
					dummyAirboneParam, myProgSyno, pelement, !it.hasNext() );
			if( success ) {
				successCnt++;
                                System.gc();
			}
		}
		
		if( successCnt < 1 ) {
		    String errStr = "No valid solutions found for this Compression Power Run.";
	            SysInfo.logEvent ( 128, errStr );
	            BadModelInputException lBadModelInputException =
	                new BadModelInputException ( errStr );
	            throw lBadModelInputException;
		}
		
		SysInfo.logEvent( 2, "End Compression Power Run" );
	}

	
	private boolean compSingleRun( ArrivalAirport the_Airport,
					CompParam aCompParams, AirborneParam dummyAirborneParams,
					ProgSyno myProgSyno, PElement pelement, boolean the_LastRun ) {
            // The power-run flag is cleared before the final column's model is built and run.
            if( the_LastRun ) aCompParams.isPowerrun(false);
            // Each column models on a new airport built from the input, so one column's changes do
            // not carry into the next.
            mAirport = new ArrivalAirport(the_Airport);
            Compression compModel = new Compression(mAirport,aCompParams);
            try {
                if( the_LastRun ) compModel.setDelaySwapData(true);
                compModel.modelCompression();
            }
            catch (BadModelInputException aExc) {
                this.pwrExceptions.add(aExc);
                return false;  
            }   
            // Only the final column's output airport is kept, so mAirport ends the run on that
            // column.
            if( the_LastRun ) {
                mAirport = new ArrivalAirport(compModel.getAirport());
            }
            
            pelement.setDelayStdev( myProgSyno.calculStdev( compModel.getAirport() ) );
            
            CoverData coverData = compModel.getCoverData();
            pelement.setTotalFlights( coverData.getTotalFltNumb() );
            pelement.setAffectedFlights( coverData.getTotalAffectedFltNumb() );
            pelement.setTotalDelay( coverData.getTotalDelay( CoverData.AFTER ) );
            pelement.setMaxDelay( coverData.getMaxDelay( CoverData.AFTER ) );
            pelement.setAvgDelay( coverData.getAvgDelay( CoverData.AFTER ) );
            pelement.setStack( coverData.getStackValue() );
            pelement.setTotalDlyDiff(coverData.getTotalDelayDiff());
            pelement.setMaxDlyDiff(coverData.getMaxDelayDiff());
            pelement.setAvgDlyDiff(coverData.getAvgDelayDiff());
            // The program rate and start come from prevParam, the actual program, rather than from
            // the compression parameters.
            pelement.setAar(prevParam.getProgramRate(), prevParam.getStartTimeInMillis());
            pelement.computeCompDos(compModel.getAirport(),prevParam);
            
            // The airborne start follows this column's compression start, the value being varied.
            dummyAirborneParams.setStartTime( aCompParams.getStartTimeInMillis() );
            
            ArrivalAirport airborneAirport = new ArrivalAirport ( compModel.getAirport() );
            Airborne airbModel = new Airborne( airborneAirport, dummyAirborneParams );
            try {
                airbModel.modelAhld(true);
            }
            catch (BadModelInputException aExc) {
                // Airborne holding could not be modeled; mark its metrics with 9999.
                pelement.setMaxAirHld(9999);
                pelement.setAvgAirHld(9999.0);
                this.pwrExceptions.add(aExc); 
                // An airborne failure fails the column even though its delay metrics are already
                // filled in.
                return false;
            }
            
            pelement.setMaxAirHld( airbModel.getMaxDly() );
            pelement.setAvgAirHld( airbModel.getAvgDly() );
	    // Applied only on the final run when the airport is an airspace: the kept airport's flight
	    // fields are swapped and then adjusted against the model's saved airport.
	    if ( mAirport.isAirspace() && the_LastRun ) {  
	        mAirport.swapFlightDataFields();
	        mAirport.adjustFields(compModel.getSavedAirport());	  
	    }
	    return true;
	}

	
	private boolean blktSingleRun(ArrivalAirport the_Airport,
			AdjDelayParam adjDelayParams, AirborneParam dummyAirborneParams,
			ProgSyno myProgSyno, PElement pelement, boolean the_LastRun ) {
		// As in compSingleRun, only the final column runs with the power-run flag cleared and
		// keeps its output airport.
		if( the_LastRun ) adjDelayParams.isPowerrun(false);
                mAirport = new ArrivalAirport(the_Airport);
		AdjDelay blktModel = new AdjDelay( mAirport, adjDelayParams );
		try {
		    blktModel.modelAdjDelay();
		}
		catch (BadModelInputException aExc) {
			this.pwrExceptions.add(aExc);
			return false;	
		}
                if( the_LastRun ) {
                    mAirport = new ArrivalAirport(blktModel.getAirport());
                }
		pelement.setDelayStdev(
				myProgSyno.calculStdev(blktModel.getAirport()));
                
                CoverData coverData = blktModel.getCoverData();
                pelement.setTotalFlights( coverData.getTotalFltNumb() );
                pelement.setAffectedFlights( coverData.getTotalAffectedFltNumb() );
                pelement.setTotalDelay( coverData.getTotalDelay( CoverData.AFTER ) );
                pelement.setMaxDelay( coverData.getMaxDelay( CoverData.AFTER ) );
                pelement.setAvgDelay( coverData.getAvgDelay( CoverData.AFTER ) );
                pelement.setStack( coverData.getStackValue() );
                pelement.setAar(prevParam.getProgramRate(), prevParam.getStartTimeInMillis());
                // The figures passed to computeCompDos come from the adjustment parameters, while
                // the program rate comes from prevParam.
                pelement.computeCompDos(blktModel.getAirport(),adjDelayParams);  
                
                ArrivalAirport airborneAirport = new ArrivalAirport ( blktModel.getAirport() );
                Airborne airbModel = new Airborne( airborneAirport, dummyAirborneParams );
                try {
                    airbModel.modelAhld(true);
                }
                catch (BadModelInputException aExc) {
                    // Airborne holding could not be modeled; mark its metrics with 9999.
                    pelement.setMaxAirHld(9999);
                    pelement.setAvgAirHld(9999.0);
                    this.pwrExceptions.add(aExc); 
                    return false;
                }
                pelement.setMaxAirHld( airbModel.getMaxDly() );
                pelement.setAvgAirHld( airbModel.getAvgDly() );
                return true;
        }

	
	private boolean gsSingleRun( ArrivalAirport the_Airport,
			GsParam gsParams, AirborneParam dummyAirborneParams,
			ProgSyno myProgSyno, PElement pelement, boolean the_LastRun ) {
		// Same final-column handling as the other single runs.
		if( the_LastRun ) gsParams.isPowerrun(false);
                mAirport = new ArrivalAirport(the_Airport);
                GroundStop gsModel = new GroundStop( mAirport, gsParams );
		try {
	            gsModel.modelGroundStop();
		}
                catch (BadModelInputException aExc) {
			this.pwrExceptions.add(aExc);
			return false;	
                }
                if( the_LastRun ) {
                    mAirport = new ArrivalAirport(gsModel.getAirport());
                }
                pelement.setDelayStdev(
                                myProgSyno.calculStdev(gsModel.getAirport()));
                
                CoverData coverData = gsModel.getCoverData();
                pelement.setTotalFlights( coverData.getTotalFltNumb() );
                pelement.setAffectedFlights( coverData.getTotalAffectedFltNumb() );
                pelement.setTotalDelay( coverData.getTotalDelay( CoverData.AFTER ) );
                pelement.setMaxDelay( coverData.getMaxDelay( CoverData.AFTER ) );
                pelement.setAvgDelay( coverData.getAvgDelay( CoverData.AFTER ) );
                pelement.setStack( coverData.getStackValue() );
                pelement.setAar(gsParams.getProgramRate(), gsParams.getStartTimeInMillis());
                pelement.computeDos(gsModel.getAirport(),gsParams);  
                
                // A ground stop with an all-zero program rate counts as a success without an
                // airborne run, so its holding metrics are not set here.
                if( pelement.isZeroAARGs() ) return true;
                
                ArrivalAirport airborneAirport = new ArrivalAirport ( gsModel.getAirport() );
                // Unlike the blanket and compression loops, the airborne parameters are reloaded
                // from each column's ground-stop model.
                dummyAirborneParams.loadData(gsModel);
                Airborne airbModel = new Airborne( airborneAirport, dummyAirborneParams );
                
                try {
                    airbModel.modelAhld(true);
                }
                catch (BadModelInputException aExc) {
                    // Airborne holding could not be modeled; mark its metrics with 9999.
                    pelement.setMaxAirHld(9999);
                    pelement.setAvgAirHld(9999.0);
                    this.pwrExceptions.add(aExc); 
                    return false;
                }
                pelement.setMaxAirHld( airbModel.getMaxDly() );
                pelement.setAvgAirHld( airbModel.getAvgDly() );
                return true;
	}

	
	private void gdpByDecisionTime(ArrivalAirport the_Airport) throws BadModelInputException,PowerInterrupted {
                // Reads the centers from each column's parameter and computes that column's
                // decision time. It does not check that the data time is before the start, which
                // powerGdpByDecisionTime does.
                final GdpParam gdpParam = (GdpParam)mGenParam;
		
                pwrExceptions.clear();
		mTotal = mPwrParam.size();
		mCurrentIndex = 0;
		mCurrentName = "Starting ...";
		
		if( mTotal <=0 ) return;
		
		fireStateChanged();
		
		for( Iterator it=mPwrParam.iterator(); it.hasNext(); )
		{
			PElement nextElement = (PElement)it.next();
			mCurrentIndex++;
			mCurrentName = nextElement.getCategory() + " (" + 
					mCurrentIndex + " of " + mTotal + ")";
			fireStateChanged();
			
			Collection centers;
			
			try {
				// The parameter object itself is cast to Collection; a value that is not a
				// Collection aborts the whole run.
				centers = (Collection)nextElement.getParameter();
			}
			catch (ClassCastException aExc) {
				String errString = "Invalid input parameters for " +
								   "this GDP Power Run by Decision Time.";
				SysInfo.logEvent(128, errString);
				BadModelInputException lBadModelInputException =
				   new BadModelInputException (errString );
				pwrExceptions.add(lBadModelInputException);
				throw lBadModelInputException;
			}
			gdpParam.setIncludedCenters(centers);
			// The public overload stores gdpParam as mGenParam before computing, which keeps
			// mGenParam on this same object.
			nextElement.setDecisionTime(getDecisionTime(the_Airport, gdpParam));
			System.gc();
		}
	}

	private void gdpPowerGen(ArrivalAirport the_Airport) throws BadModelInputException,PowerInterrupted {
		// Reached only through gdpPowerRun, which sets mTotal, mAirport, mGenParam and mPwrType
		// before this loop reads them.
		GdpParam gdpParam = (GdpParam)mGenParam;
		AirborneParam dummyAirboneParam = new AirborneParam(the_Airport);
		ProgSyno myProgSyno = new ProgSyno();
		String currentName = "";
		
		SysInfo.logEvent( 2, "Start GDP Power-Run" );
		
		// Cleared before the baseline airborne run, so only this run's failures are reported.
		pwrExceptions.clear();
		// Set Up Before Power-run to obtain Airborne Queue with 
		// nonexempt flights
		dummyAirboneParam.loadData( gdpParam );
		
		// A baseline airborne run on the input airport fills myProgSyno with its non-exempt queue
		// before any column runs. If that run fails, the whole power run stops before the first
		// column.
		beforePowerAirbHld( the_Airport, dummyAirboneParam, myProgSyno );
		// Reset after the baseline so the progress count covers only the columns.
		mCurrentIndex = 0;
		
		int successCnt = 0;
		for( Iterator it=mPwrParam.iterator(); it.hasNext(); )
		{
			PElement pelement = (PElement)it.next();
			mCurrentIndex++;
			
			mCurrentName = pelement.getCategory() + " (" + 
					mCurrentIndex + " of " + mTotal + ")";
			
                        fireStateChanged();
			// A parameter-shape error from setGdpThisParameter is not caught here, so it stops the
			// remaining columns.
			setGdpThisParameter( gdpParam, pelement.getParameter() );
			
			boolean success = gdpSingleRun( the_Airport, gdpParam, dummyAirboneParam,
					myProgSyno, pelement, !it.hasNext() );
			if( success ) {
				successCnt++;
                                System.gc();
			}
		}
		
		// The run fails only when every column failed.
		if( successCnt < 1 ) {
		    String errStr = "No valid solutions found for this GDP Power Run.";
		    SysInfo.logEvent( 128, errStr );
		    throw new BadModelInputException(errStr);
		}
		
		SysInfo.logEvent( 2, "End GDP Power Run" );
	}

	private void afpPowerRun(ArrivalAirport the_Airport) throws BadModelInputException,PowerInterrupted {
		// Unlike gdpPowerRun, this sets mTotal and the progress fields itself and has no early
		// return, so an empty list would end in the no-solutions exception.
		AFPPwrParam afpPwrParam = (AFPPwrParam)mGenParam;
		AirborneParam dummyAirboneParam = new AirborneParam(the_Airport);
		ProgSyno myProgSyno = new ProgSyno();
		String currentName = "";
		
		SysInfo.logEvent( 2, "Start AFP Power-Run" );
		
		pwrExceptions.clear();
		mTotal = mPwrParam.size();
		mCurrentIndex = 0;
		mCurrentName = "Starting ...";
		// Set Up Before Power-run to obtain Airborne Queue with 
		// nonexempt flights
		dummyAirboneParam.loadData( afpPwrParam );
		
		// Same baseline airborne run as in gdpPowerGen, and it must succeed before any column
		// runs.
		beforePowerAirbHld( the_Airport, dummyAirboneParam, myProgSyno );
		// Reset after the baseline so the progress count covers only the columns.
		mCurrentIndex = 0;
		
		int successCnt = 0;
		for( Iterator it=mPwrParam.iterator(); it.hasNext(); )
		{
			PElement pelement = (PElement)it.next();
			mCurrentIndex++;
			
			mCurrentName = pelement.getCategory() + " (" + 
					mCurrentIndex + " of " + mTotal + ")";
			
                        fireStateChanged();
			setAFPThisParameter( afpPwrParam, pelement.getParameter() );
			
			boolean success = afpSingleRun( the_Airport, afpPwrParam, dummyAirboneParam,
					myProgSyno, pelement, !it.hasNext() );
			if( success ) {
				successCnt++;
                                System.gc();
			}
		}
		
		if( successCnt < 1 ) {
		    String errStr = "No valid solutions found for this AFP Power Run.";
		    SysInfo.logEvent( 128, errStr );
		    throw new BadModelInputException(errStr);
		}
		
		SysInfo.logEvent( 2, "End AFP Power Run" );
	}

	
	private void beforePowerAirbHld( ArrivalAirport the_Airport,
			AirborneParam dummyAirboneParams, ProgSyno myProgSyno ) throws BadModelInputException {
		// Set Up Before Power-run to obtain Airborne Queue with 
		// nonexempt flights
		ArrivalAirport aircopy = new ArrivalAirport(the_Airport);
		
		// The baseline runs on a new airport built from the input.
		Airborne airbModel = new Airborne ( aircopy, dummyAirboneParams );
		try {
	            airbModel.modelAhld(true);
		}
		catch (BadModelInputException aExc) {
			pwrExceptions.add(aExc);
			throw aExc;	
		}
		
		// The non-exempt queue from the baseline is stored with the input airport in myProgSyno,
		// which is shared by every column's run.
		myProgSyno.setPwrAhldQueue( airbModel.getNoneExemptQ(),the_Airport );
	}
	
	
	private boolean gdpSingleRun( ArrivalAirport the_Airport,
						GdpParam gdpParam, AirborneParam dummyAirborneParam,
						ProgSyno myProgSyno, PElement pelement, boolean the_LastRun ) {
		// Start of the non-exempt period for the blanket step below: the assumed cancellation
		// time, or the program start when that is BAD_TIME_IN_MILLIS. It is read before the model
		// runs.
		long startOfNonExempt = gdpParam.getAssumedCnxTime();
		if( startOfNonExempt == FlightTime.BAD_TIME_IN_MILLIS ) 
			startOfNonExempt = gdpParam.getStartTimeInMillis();
		// Same final-column handling as the other single runs.
		if( the_LastRun ) gdpParam.isPowerrun(false);
                mAirport = new ArrivalAirport(the_Airport);
		GdpAnalysis gdpModel = new GdpAnalysis( mAirport, gdpParam );
		try {
			gdpModel.modelGdp();
		}
		catch (BadModelInputException aExc) {
			SysInfo.logEvent( 64, 
					"Invalid GDP Power Run - GDP.  " + aExc.getMessage() );
			pwrExceptions.add(aExc);
			return false;
		}
		// Only the final column's output airport is kept in mAirport.
		if( the_LastRun ) {
		    mAirport = new ArrivalAirport(gdpModel.getAirport());
		}
		
		CoverData coverData = gdpModel.getCoverData();
		pelement.setTotalFlights( coverData.getTotalFltNumb() );
		pelement.setAffectedFlights( coverData.getTotalAffectedFltNumb() );
		pelement.setTotalDelay( coverData.getTotalDelay( CoverData.AFTER ) );
		pelement.setMaxDelay( coverData.getMaxDelay( CoverData.AFTER ) );
		pelement.setAvgDelay( coverData.getAvgDelay( CoverData.AFTER ) );
		pelement.setStack( coverData.getStackValue() );
		pelement.setAar(gdpParam.getProgramRate(),gdpParam.getStartTimeInMillis());
		pelement.computeDos(gdpModel.getAirport(), gdpParam);
		
		// Compute the Standard Deviation for the departure delays
		myProgSyno.loadPwrAhldData( gdpModel.getAirport(), 1 );
		// The EMA, EMF and delay deviation come from myProgSyno after it loads this column's GDP
		// output airport.
		pelement.setEma(myProgSyno.getEma());
		pelement.setEmf(myProgSyno.getEmf());
		pelement.setDelayStdev( myProgSyno.getDlyStdev() );
		
		// Set data for airborne
		ArrivalAirport airborneAirport = new ArrivalAirport ( gdpModel.getAirport() );
		// The shared airborne parameters loaded before the loop are used unchanged for every
		// column.
		Airborne airbModel = new Airborne( airborneAirport, dummyAirborneParam );
		try {
			airbModel.modelAhld(true);
		}
		catch (BadModelInputException aExc) {
			SysInfo.logEvent( 64, 
					"Invalid GDP Power Run - Airborne. " + aExc.getMessage() );
			
			// Airborne holding could not be modeled; mark its metrics with 9999.
			pelement.setMaxAirHld(9999);
			pelement.setAvgAirHld(9999.0);
			pwrExceptions.add(aExc);
			return false;
		}
		pelement.setMaxAirHld( airbModel.getMaxDly() );
		pelement.setAvgAirHld( airbModel.getAvgDly() );
		
		// Set up and compute unrecoverable flights
		List nonExemptQ = gdpModel.getNonExemptQ();
		// The blanket step runs on the model's non-exempt queue from the start computed above.
		// computeUnrecoverable then reads that same queue.
		gdpModel.runBlanket( nonExemptQ, startOfNonExempt, -999, true, true);		
		
		pelement.computeUnrecoverable(nonExemptQ.iterator());
		
		return true;
	}

	
	private boolean afpSingleRun( ArrivalAirport the_Airport,
							AFPParam afpPwrParam, AirborneParam dummyAirborneParams,
							ProgSyno myProgSyno, PElement pelement, boolean the_LastRun ) {
		// Same non-exempt start rule as gdpSingleRun.
		long startOfNonExempt = afpPwrParam.getAssumedCnxTime();
		if( startOfNonExempt == FlightTime.BAD_TIME_IN_MILLIS ) 
			startOfNonExempt = afpPwrParam.getStartTimeInMillis();
		if( the_LastRun ) afpPwrParam.isPowerrun(false);
		mAirport = new ArrivalAirport(the_Airport);
		AFPAnalyzer afpModel = new AFPAnalyzer(mAirport, afpPwrParam);
		try {
			// Only the final column's model is asked to swap delay data, and it pairs with the
			// field swap at the end of this method.
			if( the_LastRun ) afpModel.setDelaySwapData(true);
        	afpModel.modelAFP();
		}
		catch (BadModelInputException aExc) {
			
			SysInfo.logEvent( 64, 
					"Invalid AFP Power Run.  " + aExc.getMessage() );
			pwrExceptions.add(aExc);
			return false;
		}
		// Only the final column's output airport is kept in mAirport.
		if( the_LastRun ) {
		    mAirport = new ArrivalAirport(afpModel.getAirport());
		}
		CoverData coverData = afpModel.getCoverData();
		pelement.setTotalFlights( coverData.getTotalFltNumb() );
		pelement.setAffectedFlights( coverData.getTotalAffectedFltNumb() );
		pelement.setTotalDelay( coverData.getTotalDelay( CoverData.AFTER ) );
		pelement.setMaxDelay( coverData.getMaxDelay( CoverData.AFTER ) );
		pelement.setAvgDelay( coverData.getAvgDelay( CoverData.AFTER ) );
		pelement.setStack( coverData.getStackValue() );
		pelement.setAar(afpPwrParam.getProgramRate(),
										afpPwrParam.getStartTimeInMillis());
		pelement.computeDos(afpModel.getAirport(), afpPwrParam);
		
		// Compute the Standard Deviation for the departure delays
		myProgSyno.loadPwrAhldData(afpModel.getAirport(), 1);
		
		// The EMA, EMF and delay deviation come from myProgSyno after it loads this column's AFP
		// output airport.
		pelement.setEma(myProgSyno.getEma());
		pelement.setEmf(myProgSyno.getEmf());
		pelement.setDelayStdev( myProgSyno.getDlyStdev() );
		
		// Set data for airborne
		ArrivalAirport airborneAirport = new ArrivalAirport ( afpModel.getAirport() );
		Airborne airbModel = new Airborne( airborneAirport, dummyAirborneParams );
		try {
			airbModel.modelAhld(true);
		}
		catch (BadModelInputException aExc) {
			SysInfo.logEvent( 64, 
					"Invalid AFP Power Run - Airborne. " + aExc.getMessage() );
			
			// Airborne holding could not be modeled; mark its metrics with 9999.
			pelement.setMaxAirHld(9999);
			pelement.setAvgAirHld(9999.0);
			pwrExceptions.add(aExc);
			return false;
		}
		pelement.setMaxAirHld( airbModel.getMaxDly() );
		pelement.setAvgAirHld( airbModel.getAvgDly() );
		
		// Set up and compute unrecoverable flights
		List nonExemptQ = afpModel.getNonExemptQ();
		// Same blanket and unrecoverable-flight step as in gdpSingleRun.
		afpModel.runBlanket( nonExemptQ, startOfNonExempt, -999, true, true);		
		
		pelement.computeUnrecoverable(nonExemptQ.iterator());
		// On the final run only, the kept airport's flight fields are swapped and adjusted against
		// the model's saved airport.
		if( the_LastRun ) {
		    mAirport.swapFlightDataFields();
		    mAirport.adjustFields(afpModel.getSavedAirport());	  
		}    
		return true;
	}

	
	private void setGdpThisParameter( GdpParam aGdpParams,
		                		  Object aObject ) throws BadModelInputException {
		boolean              success      = false;
		String               errMsg ="";
		try {
			// Expected parameter shapes: center group takes a list of [centers, airports]; data
			// time takes a Long; distance takes an Integer; center group and data time takes
			// [centers, airports, Long]; data time and distance takes [Long, Integer]. Lists may
			// be longer than required.
			switch (mPwrType) {
		                case GDP_BY_CENTER_GRP :
		                    List centerAirportList = (List)aObject;
		                    if ( centerAirportList.size() < 2 ) {
		                        errMsg = "Invalid parameters for " +
										 "center grp GDP Power Run.";
		                        success = false;
		                        break;
		                    }
		                    aGdpParams.setIncludedCenters( (Collection) centerAirportList.get(0) );
		                    aGdpParams.setIncludedAirports( (Collection) centerAirportList.get(1) );
		                    success = true;
		                    break;
		                case GDP_BY_DATA_TIME:
		                    aGdpParams.setDataTime( ( Long ) aObject );
		                    success = true;
		                    break;
		                case GDP_BY_DISTANCE:
		                    aGdpParams.setExptDistance( (Integer) aObject );
		                    success = true;
		                    break;
		                case GDP_BY_CENTER_GRP_DATA_TIME:
		                	centerAirportList = (List)aObject;
		                    if( centerAirportList.size()<3 ) {
		                        errMsg = "Invalid parameters for " +
		                                 "data time & dist GDP Power Run.";
		                        success = false;
		                        break;
		                    }
		                    aGdpParams.setIncludedCenters     ( (Collection)centerAirportList.get(0) );
		                    aGdpParams.setIncludedAirports     ( (Collection)centerAirportList.get(1) );
		                    aGdpParams.setDataTime ( (Long)centerAirportList.get(2) );
		                    success = true;
		                    break;
		                case GDP_BY_DATA_TIME_DISTANCE:
		                	centerAirportList = (List)aObject;
		                    if (centerAirportList.size() < 2) {
		                        errMsg = "Invalid parameters for " +
		                        		 "data time & dist GDP Power Run.";
		                        success = false;
		                        break;
		                    }
		                    aGdpParams.setDataTime((Long) centerAirportList.get(0));
		                    aGdpParams.setExptDistance( ( Integer ) centerAirportList.get(1) );
		                    success = true;
		                    break;
		                // Decision-time columns are rejected here, because they go through
		                // gdpByDecisionTime instead.
		                case GDP_BY_DECISION_TIME:
		                default: 
		                    errMsg = "Unknown GDP Power Run Type.";
		                    success = false;
		                    break;
			}
		} catch( ClassCastException aCCEx ) {
		    // A wrong element type turns into a recorded BadModelInputException rather than a
		    // ClassCastException escaping the run.
		    String infoStr = "Invalid input parameters for the GDP Power Run.";
		    SysInfo.logEvent( 128, infoStr );
		    BadModelInputException lBadModelInputException =
		        new BadModelInputException ( infoStr );
                    pwrExceptions.add(lBadModelInputException);
		    throw lBadModelInputException;
		}	
		// A short list or an unknown type is recorded and thrown, which ends the calling loop.
		if ( !success ) {
		    SysInfo.logEvent( 128, errMsg );
		    BadModelInputException lBadModelInputException =
		        new BadModelInputException ( errMsg );
                    pwrExceptions.add(lBadModelInputException);
		    throw lBadModelInputException;  
		}
	}

	
	private void setAFPThisParameter(AFPPwrParam aAFPPwrParams, Object aObject) throws BadModelInputException {
		boolean              success      = false;
		String               errMsg ="";
		try {
			// Expected parameter shapes: data time takes a Long; percent of demand passes the
			// value through unchecked, null for the Select column; percent of capacity takes an
			// Integer.
			switch (mPwrType) {
	            case AFP_BY_DATA_TIME:
	                aAFPPwrParams.setDataTime( ( Long ) aObject );
	                success = true;
	                break;
            case AFP_BY_PERCENT_DEMAND:
                aAFPPwrParams.resetAARInProgramHours( aObject );
                success = true;
                break;
            case AFP_BY_PERCENT_CAPACITY:
                aAFPPwrParams.resetAARByPercentCapacity( ( Integer ) aObject );
                success = true;
                break;
            default: 
	            errMsg = "Unknown AFP Power Run Type.";
	            success = false;
	            break;
			}
		} catch( ClassCastException aCCEx ) {
		    String infoStr = "Invalid input parameters for the AFP Power Run.";
		    SysInfo.logEvent( 128, infoStr );
		    BadModelInputException lBadModelInputException =
		        new BadModelInputException ( infoStr );
                    pwrExceptions.add(lBadModelInputException);
		    throw lBadModelInputException;
		}	
		if ( !success ) {
		    SysInfo.logEvent( 128, errMsg );
		    BadModelInputException lBadModelInputException =
		        new BadModelInputException ( errMsg );
                    pwrExceptions.add(lBadModelInputException);
		    throw lBadModelInputException;  
		}
	}

	
	private void setGsThisParameter( GsParam aGsParams,  
		                		   Object aObject ) throws BadModelInputException {
		boolean              success      = false;
		String               errMsg ="";
		try {
			// Expected parameter shapes: center group takes at least [centers, airports]; time
			// period takes exactly [start, end]; center and time takes exactly [centers, airports,
			// start, end]; distance takes an Integer; distance and time takes exactly [distance,
			// start, end].
			switch (mPwrType) {
				case GS_BY_CENTER_GRP:
					List centerAirportList = (List)aObject;
					if(centerAirportList.size()<2) {
				    errMsg = "Invalid parameters for " +
							 "center grp GS Power Run.";
				    success = false;
					break;
					}
					aGsParams.setIncludedCenters( (Collection) centerAirportList.get(0) );
					aGsParams.setIncludedAirports ( (Collection) centerAirportList.get(1) );
					success = true;
					break;
				case GS_BY_TIME_PERIOD:
					List list = (List)aObject;
					if(list.size()!=2) {
						errMsg = "Invalid parameters for " +
					     		 "GS time period Power Run.";
						success = false;
						break;
					}
					aGsParams.setStartTime( ( Long ) list.get(0) );
					aGsParams.setEndTime(  ( Long ) list.get(1) );
					success = true;
					break;
				case GS_BY_CENTER_TIME:
					List params = (List)aObject;
					if(params.size()!=4) {
						errMsg = "Invalid parameters for " +
					     		 "GS center & time period Power Run.";
						success = false;
						break;
					}
					aGsParams.setIncludedCenters((Collection) params.get(0) );
					aGsParams.setIncludedAirports((Collection) params.get(1) );
					aGsParams.setStartTime( ( Long ) params.get(2) );
					aGsParams.setEndTime(  ( Long ) params.get(3) );
					success = true;
					break;
				case GS_BY_DISTANCE:
					aGsParams.setExptDistance( (Integer) aObject );
					success = true;
					break;
				case GS_BY_DISTANCE_TIME:
					List listdt = (List)aObject;
					if(listdt.size()!=3) {
						errMsg = "Invalid parameters for " +
					     		 "GS distance & time period Power Run.";
						success = false;
						break;
					}
					aGsParams.setExptDistance( (Integer) listdt.get(0) );
					aGsParams.setStartTime( ( Long ) listdt.get(1) );
					aGsParams.setEndTime(  ( Long ) listdt.get(2) );
					success = true;
					break;
				default: 
	                errMsg = "Unknown GS Power Run Type.";
			        success = false;
			        break;
		    }
		}
		catch ( ClassCastException aCCEx ) {
		    String infoStr = "Invalid Input Parameters for the GS Power Run.";
		    SysInfo.logEvent( 128, infoStr );
		    BadModelInputException lBadModelInputException =
		        new BadModelInputException ( infoStr );
                    pwrExceptions.add(lBadModelInputException);
		    throw lBadModelInputException;
		}	
		if ( !success ) {
		    SysInfo.logEvent( 128, errMsg );
		    BadModelInputException lBadModelInputException =
		    	new BadModelInputException ( errMsg );
                    pwrExceptions.add(lBadModelInputException);
		    throw lBadModelInputException;  
		}
	}

	
	private void setBlktThisParameter( AdjDelayParam aAdjDelayParams,  
                     			     Object aObject ) throws BadModelInputException {
		boolean aSuccess      = false;
		String  errMsg ="";
		try {
			// The only accepted type is BLKT_BY_ADJUST_MINUTE, whose parameter must be an Integer
			// number of minutes.
			switch (mPwrType) {
				case BLKT_BY_ADJUST_MINUTE:
					aAdjDelayParams.setAMin( (Integer) aObject );
					aSuccess = true;
					break;
				default: 
				    errMsg = "Unknown Blanket Power Run type.";
				    aSuccess = false;
				    break;
		    }
		}
		catch ( ClassCastException aCCEx ) {
		    String infoStr = "Invalid input parameters for Blanket Power Run.";
		    SysInfo.logEvent( 128, infoStr );
		    BadModelInputException lBadModelInputException =
		        new BadModelInputException ( infoStr );
                    pwrExceptions.add(lBadModelInputException);
		    throw lBadModelInputException;
		}	
		if ( !aSuccess ) {
		    SysInfo.logEvent( 128, errMsg );
		    BadModelInputException lBadModelInputException =
		        new BadModelInputException ( errMsg );
                    pwrExceptions.add(lBadModelInputException);
		    throw lBadModelInputException;  
		}
	}

	
	/**
	 * Shared by the GDP and AFP data-time runs. The stepping, alignment and snapping rules are
	 * those traced in powerGdpByCenterGrpDataTime.
	 */
	private void createPowerLstByDataTime(BaseParam aParam) {
		final int ADJUST_IN_MINUTE = 30;
		final int EXCEED_IN_MINUTE = 10;
		final int HANG_OVER_IN_MINUTE = 20;
		
		final FlightTime power_Time = new FlightTime();
		
		boolean firstPower   = true;
		boolean difference   = true;
		
		final long ONE_MINUTE                 = 60000L;
		final long millisRequiredStartPadding = EXCEED_IN_MINUTE * ONE_MINUTE;

		mDefaultIndex = -1;
		
		mPwrParam = new ArrayList<PElement>();
		
		final long selectedStartTime = aParam.getStartTimeInMillis();
		
	    final long startDataTime = aParam.getDataTimeInMillis();
		long dataTime = startDataTime;
		
		while( dataTime <= selectedStartTime ) {

			// A missing data time produces no time columns, so the Select column appended below is
			// then the only column.
			if ( dataTime == FlightTime.BAD_TIME_IN_MILLIS ) break;
			
			final PElement nextPower = new PElement();
			
			power_Time.setTime( dataTime );
			
			nextPower.setCategory( power_Time.toString() );
			nextPower.setParameter( new Long( dataTime ) );
			mPwrParam.add( nextPower );

			int adjust = ADJUST_IN_MINUTE;
			if( firstPower ) {
			    adjust -= (power_Time.get(Calendar.MINUTE) % ADJUST_IN_MINUTE);
			    firstPower = false;
			}
			
			power_Time.add( Calendar.MINUTE, adjust ); // step to the next 30 min mark
			
			dataTime = power_Time.getTimeInMillis();
	        
	        int lDiffInMinutes = (int)((dataTime-startDataTime)/ONE_MINUTE);
	        if( lDiffInMinutes < millisRequiredStartPadding/ONE_MINUTE ) {
	          // keep at least 10 minutes between the first two columns
	          dataTime += ( ADJUST_IN_MINUTE * ONE_MINUTE );
	        }
	        lDiffInMinutes = (int)(( dataTime - selectedStartTime )/ONE_MINUTE);
	        difference = 
	            !( (lDiffInMinutes>-1*(EXCEED_IN_MINUTE)) && 
	              (lDiffInMinutes<=HANG_OVER_IN_MINUTE) ); 
	        if(!difference ) dataTime = selectedStartTime;
		}
		// Add the current/user-selected data time
		PElement currentPower = new PElement();
		
		currentPower.setCategory( CURRENT_POWERRUN );
		
		// The Select column repeats the user's data time, which is also the first time column, so
		// the final run leaves the parameter object on that data time.
		currentPower.setParameter( new Long( aParam.getDataTimeInMillis() ) );
		
		mPwrParam.add( currentPower );
	}
	
	
	
	/////////////////////////////////////////////////////////////////
    // Private Members                                             //
	/////////////////////////////////////////////////////////////////
	private List<PElement> mPwrParam;
	
	/**
	 * -1 means no default column has been chosen yet.
	 */
	private int mDefaultIndex;
	
	/**
	 * One of the type codes above; it selects the branch each set*ThisParameter method takes.
	 */
	private int mPwrType;
	
	private final EventListenerList mListeners = new EventListenerList();
	
	/**
	 * Created on first use in fireStateChanged and reused for every notification.
	 */
	private ChangeEvent mEvent;
	
	private int mTotal;
	
	private int mCurrentIndex;
	
	private String mCurrentName;
	
	/**
	 * The actual GDP or ground-stop parameters of the airport, set only by the blanket and
	 * compression power methods and read by their run loops.
	 */
	private ProgData prevParam = null;
	
	/**
	 * Cleared at the start of most runs. Exception does not override equals, so distinct exception
	 * objects are all kept even when their messages match.
	 */
	private HashSet<Exception> pwrExceptions = new HashSet<Exception>();
	/**
	 * Constructor
	 *
	 */
	public PowerManager() {
		// mPwrParam is not created here, so getPowerList returns null until a power method runs.
		mDefaultIndex = -1;
		mCurrentName = "";
	}
	

	/**
     * Sorts <code>mPwrParam</code> by the number of affected flights and
     * makes the current power run the default column.
     */           
    private void sortPwrParam() {
        // Collections.sort is stable, so columns with equal affected-flight counts keep their
        // build order.
        Collections.sort(mPwrParam, new PElementComparator());
        
        // Falls back to the last column if no column carries the Select label.
        mDefaultIndex = mPwrParam.size() - 1;
        
        for (int i = 0; i < mPwrParam.size(); i++) {
            if ((mPwrParam.get(i)).getCategory().equals(CURRENT_POWERRUN)) {
                mDefaultIndex = i;
                break;
            }
        }
    }
}
