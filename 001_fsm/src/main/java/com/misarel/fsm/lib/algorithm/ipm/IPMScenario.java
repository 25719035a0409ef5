package com.misarel.fsm.lib.algorithm.ipm;

import com.misarel.fsm.lib.algorithm.ProgSyno;
import com.misarel.fsm.lib.flt.FSMFlightRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Object encapsulates a group of data that is to be considered 'modeled' as a
 * whole.  For example, if a modeling element operates on FA data, JFUN data,
 * and fcaTEST data, then all three data sets are to be considered
 * concurrently.  The modeler must ensure that processing occurs is such a way
 * that one IPM element does not update a dependent element until
 * it is also completed.
 */
public class IPMScenario extends Thread implements Runnable {
	/*
	 *  M E M B E R   V A R I A B L E S
	 */
	private final int							snrIndex;
	private final List<IPMElement>				snrData;
	private ScenarioStatsData					snrStatsData;
	private final List<ScenarioChangeListener>	snrListeners;
	/**
	 * Stays null unless a run failed; getRuntimeError returns null otherwise.
	 */
	private List<ElementMessage>				errMsg;

	/**
	 * Constructor creates a thread object.
	 */
	public IPMScenario(int sIndex)
	{
		super();
		snrIndex = sIndex;
		setName("Scenario " + (snrIndex + 1));
		snrData = new ArrayList<IPMElement>();
		snrListeners = new ArrayList<ScenarioChangeListener>();
	}

	/**
	 * Return the individual IPMElement objects comprising this scenario.
	 */
	public List<IPMElement> getElements()
	{
		return(snrData);
	}

	/**
	 * Return the number of elements that are part of this scenario.  This
	 * value may include elements that are marked as not-to-model depending on
	 * how the scenario was encapsulated.
	 */
	public int getElementCount()
	{
		return(snrData.size());
	}

	/**
	 * Return the index used to identify this scenario against other scenarios.
	 */
	public int getScenarioIndex()
	{
		return(snrIndex);
	}

	/**
	 * True/False value used to identify if a IPMElement was added to the list
	 * and to be modeled.
	 */
	public boolean hasModelElements()
	{
		for (Iterator<IPMElement> eItr = snrData.iterator(); eItr.hasNext(); ) {
			IPMElement iElement = eItr.next();
			if (iElement.is2Model()) {
				return(true);
			}
		}

		return(false);
	}

	/**
	 * Method adds an IPMElement to the scenario.
	 */
	public void addElement(IPMElement iElem)
	{
		snrData.add(iElem);
	}

	/**
	 * Method adds a ScenarioChangeListener to be notified when the scenario
	 * state is changed.
	 */
	public void addListener(ScenarioChangeListener sccl) {
		// A listener is added at most once.
		if (!snrListeners.contains(sccl)) {
			snrListeners.add(sccl);
		}
	}

	/**
	 * Method removes a ScenarioChangeListener if it was previously added.
	 */
	public void removeListener(ScenarioChangeListener sccl) {
		snrListeners.remove(sccl);
	}

	/**
	 * Method invokes the modeling of each of the included elements.  All data
	 * is collected and compiled into the snrStatsData object for reporting.
	 */
	public void run() {
		// Declare an iterator for the scenario list
		Iterator<IPMElement> eItr;

		// Initialize the tasks associated with the scenario before
		// running the model
		int step = 1;
		Map<FSMFlightRecord, FSMFlightRecord> modifiedFlights = new HashMap<FSMFlightRecord, FSMFlightRecord>();
		Map<FSMFlightRecord, FSMFlightRecord> slotQFlights = new HashMap<FSMFlightRecord, FSMFlightRecord>();
		ScenarioStatsData cphStatsData = new ScenarioStatsData();

		try {
			// For each IPMElement in the list, execute the model.
			for (eItr = snrData.iterator(); eItr.hasNext(); ) {
				IPMElement synElem = eItr.next();
				// Each element reports a step even when it is not modeled, keeping step numbers
				// aligned with element positions.
				scenarioStateChanged(step++, true);
				if (synElem.is2Model()) {
					try {
						synElem.runModel(snrData, cphStatsData,
										 modifiedFlights, slotQFlights);
					} catch (Exception synImpe) {
						// The IPM engine was not able to traverse the scope of flights
						// to model.  Notify the user and exit.
						errMsg = new ArrayList<ElementMessage>();
						errMsg.add(new ElementMessage(
							synElem.getElementData().getElementName(),
							synImpe.toString()));
						// The sentinel tells the outer handler the message is already recorded so
						// it is not overwritten.
						throw IPMModelException.RECORDED_EXCEPTION;
					}
				}
			}

			// Compute the delay statistics for the overall scenario.
			calculateDelayStats(cphStatsData, modifiedFlights.values(),
								slotQFlights);

			// Assess the delay data assigned per the options and ensure that
			// the category flight counts are valid per all those algorithm
			// options that are currently assigned as part of the override.
			cphStatsData.applyOptionApplicableRules();

			// Set the CPH scenario data into the Scenario object.
			snrStatsData = cphStatsData;

			// Notify listeners that scenario is complete.
			scenarioStateChanged(step, true);

		} catch (Exception xcxn) {
			// Any other failure, including stats errors, is recorded under the scenario name.
			if (xcxn != IPMModelException.RECORDED_EXCEPTION) {
				errMsg = new ArrayList<ElementMessage>();
				errMsg.add(new ElementMessage(getName(), xcxn.toString()));
			}
			scenarioStateChanged(step, false);
		}
	}

	/**
	 * Return the statistics data produced from running the model.
	 */
	public ScenarioStatsData getScenarioStatsData() {
		// Null until a run completes without error.
		return(snrStatsData);
	}

	/**
	 * Provide messages, if such messages are provided, for input data or
	 * for errors generated while running the model.
	 */
	public List<ElementMessage> check4Message(MessageType mType) {
		List<ElementMessage> eMessages = new ArrayList<ElementMessage>();

		for (Iterator<IPMElement> eItr = snrData.iterator(); eItr.hasNext(); ) {
			IPMElement iElement = eItr.next();
			String mText = iElement.check4Message(mType);
			if (mText != null) {
				String eName = iElement.getElementData().getElementName();
				eMessages.add(new ElementMessage(eName, mText));
			}
		}

		return(eMessages);
	}

	/**
	 * Provide messages, if such messages are provided, for errors generated
	 * while running the model.
	 */
	public List<ElementMessage> getRuntimeError() {
		return(errMsg);
	}

	/**
	 * Method determines and sets the delay variance per element and the
	 * overall delay statistics.
	 */
	private void calculateDelayStats(
						ScenarioStatsData cphStats,
						Collection<FSMFlightRecord> allFlights,
						Map<FSMFlightRecord, FSMFlightRecord> slotQFlights) {
		ScenarioStatsData.ListData tData =
			cphStats.getListData(ScenarioStatsData.Options.Resource);

		// Determine and set the standard deviation for each element.
		for (Iterator<IPMElement> eItr = snrData.iterator(); eItr.hasNext(); ) {
			IPMElement cEle = eItr.next();
			ProgSyno synObj = new ProgSyno();

			String eName = cEle.getElementData().getElementName();
			double pDelay = synObj.calculStdev(cEle.getElementData());
			tData.addDetailedData(ScenarioStatsData.ListName.Delay_Variance,
								  eName, pDelay);
		}

		// Also determine other delay data.
		cphStats.calculateDelay(allFlights, snrData,
								slotQFlights);
	}

	/**
	 * Method sends a message to all interested ScenarioChangeListeners.
	 */
	private void scenarioStateChanged(int step, boolean isUpdated) {
		for (Iterator<ScenarioChangeListener> lsnrItr = snrListeners.iterator(); lsnrItr.hasNext(); ) {
			ScenarioChangeListener prcsList = lsnrItr.next();
			prcsList.scenarioChanged(getName(), step, isUpdated);
		}
	}

	/**
	 * Enumeration for the types of messages supported from the modeling
	 * objects.
	 */
	public static enum MessageType {
		/** Error message */
		Error,
		/** Warning message */
		Warning,
		/** Informational message */
		Info;
	}

	/**
	 * Structure for associating an element name with a message.
	 */
	public static class ElementMessage {
		public String							eName;
		public String							eMsg;

		/**
		 * Constructor for an ElementMessage object.
		 * @param   ename       Name of the principle element
		 * @param   msg         Message to be displayed
		 **/
		public ElementMessage(String ename, String msg) {
			super();
			eName = ename;
			eMsg = msg;
		}
	}
}
