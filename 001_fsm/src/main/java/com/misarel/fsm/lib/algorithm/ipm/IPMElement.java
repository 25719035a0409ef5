package com.misarel.fsm.lib.algorithm.ipm;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.AirportInfoDB;
import com.misarel.fsm.lib.airport.ArrFlightQueue;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.airport.FlightQueue;
import com.misarel.fsm.lib.algorithm.AFPParam;
import com.misarel.fsm.lib.algorithm.BaseModel;
import com.misarel.fsm.lib.algorithm.BaseParam;
import com.misarel.fsm.lib.algorithm.PurgeParam;
import com.misarel.fsm.lib.algorithm.util.BadModelInputException;
import com.misarel.fsm.lib.algorithm.util.SlotInfo;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.List;
import java.util.Map;

/**
 * Encapsulates an element data set (APT or FCA) and its corresponding modeling
 * parameters.
 */
public class IPMElement {
	/*
	 *  M E M B E R   V A R I A B L E S
	 */
	private final ArrivalAirport				elemData;
	private final ArrivalAirport				frzData;
	private final BaseParam						elemParam;
	private final boolean						toModel;

	/**
	 * Constructor for a IPMElement object.  If the specified flag is false,
	 * the element flight data set will not be modified.
	 * @param   arrApt      Arrival Airport data.
	 * @param   frzApt      Arrival Airport data at the freeze horizon.
	 * @param   mParam      Modeling parameters for executing the IPM.
	 * @param   isModelSet  True indicates that the element will be modeled.
	 */
	public IPMElement(ArrivalAirport arrApt, ArrivalAirport frzApt,
					  BaseParam mParam, boolean isModelSet) {
		super();
		elemData = arrApt;
		frzData = frzApt;
		elemParam = mParam;
		toModel = isModelSet;
	}

	/**
	 * Queries the element to determine if it is to be included in model runs.
	 * True means that it is included in the modeling; false means that it is
	 * not.
	 */
	public boolean is2Model() {
		return toModel;
	}

	/**
	 * Fetch the element data object underlying this element.
	 */
	public ArrivalAirport getElementData() {
		return (elemData);
	}

	/**
	 * Will determine if the message type is available and if it is, will
	 * return the whole string for displaying.
	 * @param   msgType     Message type requested.
	 * @return  <code>String</code> containing relevant messages.
	 **/
	protected String check4Message(IPMScenario.MessageType msgType) {
		String mText = null;

		// Are we going to model this element?
		if (toModel) {
			List<StringBuffer> mList = null;
			if (msgType == IPMScenario.MessageType.Error) {
				mList = elemParam.check4Errors(elemData);
			} else if (msgType == IPMScenario.MessageType.Warning) {
				mList = elemParam.check4Warnings(elemData);
			}
			if (mList != null && mList.size() > 0) {
				if (mList.size() > 1) {
					// Numbering is added only when there is more than one message.
					SysInfo.insertNumbering(mList);
				}
				StringBuffer eBuffer = new StringBuffer();
				for (StringBuffer mBuffer : mList) {
					eBuffer.append(mBuffer.toString()).append("\n\n");
				}
				// Drops the final blank-line separator; the list is non-empty here so the length
				// is at least 2.
				mText = eBuffer.substring(0, eBuffer.length() - 2);
			}
		}

		return mText;
	}

	/**
	 * Invoke the element model.
	 * @param   modeledScope    List of elements to update as altered by the
	 *                          model to reflect changes.
	 * @param   elemPhaseData   Data related to scenario statistics.
	 * @param   allFlights      All model altered flights.
	 * @param   unassignedFlts  Freeze horizon versions of altered flights
	 *                          which hold a slot.
	 * @exception   BadModelInputException  Encountered during the model operation.
	 */
	protected void runModel(
				List<IPMElement> modeledScope,
				ScenarioStatsData elemPhaseData,
				Map<FSMFlightRecord, FSMFlightRecord> allFlights,
				Map<FSMFlightRecord, FSMFlightRecord> unassignedFlts)
			throws BadModelInputException {
		// Parameters are checked before any model work so a partial update cannot occur.
		if (elemParam == null) {
			throw new IllegalStateException("Cannot run model for " +
					elemData.getElementName() + " - parameters not specified.");
		}

		try {
			// Fetch the modeling class
			BaseModel model = elemParam.constructModelInstance(elemData);

			// Execute the model
			model.runModel();

			// Record the unrecoverable delay for this element
			String eName = elemData.getElementName();
			List<FSMFlightRecord> updatedFlights = model.getIncludedFlights();
			boolean useAFPBegin = false;
			elemPhaseData.setUnrecovDly(ScenarioStatsData.Options.Resource, eName,
												 model.getUnrecoverableDelay());
			// The global maps must be updated before other elements' data sets are changed.
			updateGlobalList(eName, updatedFlights, allFlights, unassignedFlts);

			// Overwrite airport data to reflect changes associated with the model.
			if (elemData.isAirspace() && !(elemParam instanceof PurgeParam)) {
				// Ensure that the swap of entry/exit times is maintained.  Once complete
				// all of the flight times must be updated.
				// Changing the data association requires that the times
				// associated with the element are updated to properly reflect the
				// adjusted ETD.
				elemData.swapFlightDataFields();
				elemData.adjustFields(model.getSavedAirport());
			}

			if (elemParam instanceof AFPParam) {
				useAFPBegin = ((AFPParam)elemParam).isOverrideAFP();
			}
			// Update the other 'drafts' to reflect the application of these changes
			for (IPMElement rollingElem : modeledScope) {
				// Every other element in the scenario receives this model's results, including
				// ones not marked to model.
				if (rollingElem != this) {
					if (elemParam instanceof PurgeParam) {
						purgeFlightsInDataSet(updatedFlights, rollingElem.elemData);
					} else {
						updateDataSet(updatedFlights, useAFPBegin, rollingElem.elemData);
					}
				} // END: if
			} // END: for loop

		} finally {
			// The param's model link is cleared whether the run succeeds or throws.
			elemParam.setAssociatedModel(null);
		}
	}

	/**
	 * Update the global lists to reflect the applicable data for this
	 * scenario.  If the flights were already modeled by other elements,
	 * then the EXEMPT status must be adjusted.
	 **/
	private void updateGlobalList(
							String eName, List<FSMFlightRecord> altFlights,
							Map<FSMFlightRecord, FSMFlightRecord> allFlights,
							Map<FSMFlightRecord, FSMFlightRecord> unassignedFlts) {
		ArrFlightQueue freezeFltQ = frzData.getArrFltQ();

		for (FSMFlightRecord nextFlight : altFlights) {
			// Keys match by FSMFlightRecord equality, so a flight modeled by an earlier element is
			// merged: owners accumulate and non-exempt status wins.
			FSMFlightRecord mergedFlight = allFlights.get(nextFlight);
			if (mergedFlight != null) {
				// Because the IPM objects distinguished between before and
				// after is_Exempt status, must ensure that the owners of the
				// original flight still remain in the list.
				nextFlight.getOwners().addAll(mergedFlight.getOwners());
				if (mergedFlight.isNotExempt()) {
					nextFlight.getExemptStatus().clearExemptStatus();
				}
			}
			nextFlight.getOwners().add(eName);
			allFlights.put(nextFlight, nextFlight);

			// Is this flight already in the 'unassigned' list?
			// If not, and the freeze horizon version of the flight holds a
			// slot, add that flight to the unassigned list.
			if (unassignedFlts.get(nextFlight) == null) {
				// Retrieve the freeze horizon version for slot populated.
				FSMFlightRecord freezeFlight = freezeFltQ.getFlight(nextFlight);
				if (freezeFlight != null &&
					freezeFlight.getSlotTimeInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
					unassignedFlts.put(freezeFlight, freezeFlight);
				}
			}
		}
	}

	/**
	 * Will search within the data set passed in looking for
	 * matching/corresponding flight records.  For each flight match, this
	 * method will purge the assigned slot data.  In the event that the
	 * modified flight holds a CTD, then that flight is not eligible for
	 * purging and will not be affected.
	 *
	 * @param   fltList     Flights that have been modified/updated.
	 * @param   export2     Airport where the flight will be updated.
	 */
	private void purgeFlightsInDataSet(List<FSMFlightRecord> fltList, ArrivalAirport export2) {
		ArrFlightQueue updateFltQ = export2.getArrFltQ();
		FlightQueue offScopeQ = export2.getOsFltQ();
		final boolean isAirspace = export2.isAirspace();

		for (FSMFlightRecord nextFlight : fltList) {
			// If the flight has been 'controlled' by this update (at any
			// modeling element), then the flight CANNOT be updated.
			if (nextFlight.getCTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
				continue;
			}
			FSMFlightRecord updateFlight = updateFltQ.getFlight(nextFlight);
			if (updateFlight == null) {
				continue;
			}

			// ADVANCED IPM OPTIONS CAUSE SOME ANOMOLOUS DATA DUE TO DIFFERENT MODELS.
			// THIS VALIDATION SETS TO ASSIGNED ETA/ETDs TO MAINTAIN CONSISTENT TIMING
			final long latestETD = nextFlight.getETDInMillis();
			// Entry and exit keep their offsets from the old ETD; e.g. ETD 1000 to 1030 moves exit
			// 1200 to 1230. ETD is set last because the exit math reads the old value.
			if (isAirspace) {
				updateFlight.setENTRY(latestETD + updateFlight.getFcaEteInMillis());
				updateFlight.setEXIT(latestETD + updateFlight.getEXITInMillis() -
				                     updateFlight.getETDInMillis());
			}
			updateFlight.setETA(latestETD + updateFlight.getEstEteInMillis());
			updateFlight.setETD(latestETD);

			// Strip the slot/ctdctarm information
			updateFlight.setCTD(FlightTime.BAD_TIME_IN_MILLIS);
			updateFlight.setCTA(FlightTime.BAD_TIME_IN_MILLIS);
			updateFlight.setASLOT(new SlotInfo());

			// Reset the CONTROL ELEMENT/PROG/TYPE
			updateFlight.setCtlElem("-");
			updateFlight.setCtlPrgm("-");
			updateFlight.setCtlType("-");

			updateFlight.updateProgramDelay(export2);

			// If flights were purged, any cancellation data also must be
			// addressed.
			if (updateFlight.isFsDelayed() || updateFlight.isFsCNX()) {
				// Retrieve the offScope FlightQueue and remove the list flight.
				FSMFlightRecord offScope = offScopeQ.getFlight(updateFlight);
				if (offScope != null) {
					offScopeQ.removeFlight(offScope);
				}
			}
		}
	}

	/**
	 * Will update the content of the specified airport to reflect the
	 * actions applied within this model.  The specified data modification
	 * flag is used to determine if flights controlled by an FCA may be
	 * updated.
	 *
	 * @param   fltList     Flights that have been modified/updated.
	 * @param   allowChange If TRUE, flights controlled by an FCA may also
	 *                      be updated.
	 * @param   export2     Airport where the flight will be updated.
	 */
	private void updateDataSet(List<FSMFlightRecord> fltList, boolean allowChange, ArrivalAirport export2) {
		boolean fromApt = (elemData.getElementType() == ArrivalAirport.ElementType.APT);
		AirportInfoDB aptIFO = AirportInfoDB.instance();
		final String ctlID = elemData.getElementName();
		final String targetID = export2.getElementName();

		// Boolean flags to determine if the element data set is derived from
		// airspace or airport, and if the update data set is airspace or
		// airport.  This data helps determine which update logic to apply.
		// [[ Note:  fromApt would indicate controlling element is airport.. ]]
		boolean apt2Fca = (fromApt && export2.isAirspace());
		boolean fca2Apt = (elemData.isAirspace() && export2.getElementType() == ArrivalAirport.ElementType.APT);
		boolean fca2Fca = (elemData.isAirspace() && export2.isAirspace());
		// Airport-to-airport pairs get no exchange.
		if (!(apt2Fca || fca2Apt || fca2Fca)) {
			return;
		}

		ArrFlightQueue updateFlts = export2.getArrFltQ();
		for (FSMFlightRecord nextFlight : fltList) {
			FSMFlightRecord updateFlight = updateFlts.getFlight(nextFlight);

			// If the model does not 'control' this flight, or if the flight is
			// not in the update data set, then nothing to do.
			if (nextFlight.getCTDInMillis() == FlightTime.BAD_TIME_IN_MILLIS ||
				updateFlight == null || !nextFlight.getCtlElem().equals(ctlID)) {
				continue;
			}

			boolean validExchange = false;

			// Data swap occurs if:  (1) the update flight has no CTD
			//                       (2) the tested element is APT flight
			//                       (3) control elements match
			//                       (4) change allowed and update flight is FCA controlled
			if (updateFlight.getCTDInMillis() == FlightTime.BAD_TIME_IN_MILLIS ||
				(fromApt && nextFlight.getCtlElem().equals(ctlID))) {
				validExchange = true;
			} else if (nextFlight.getCtlElem().equals(updateFlight.getCtlElem())) {
				validExchange = true;
			} else if (allowChange && aptIFO.isFCA(updateFlight.getCtlElem())) {
				validExchange = true;
			}

			if (validExchange) {
				if (fca2Apt) {
					fca2AptExchange(nextFlight, updateFlight);
				} else if (apt2Fca) {
					apt2FcaExchange(nextFlight, updateFlight);
				} else {
					fca2FcaExchange(nextFlight, updateFlight);
				}
				// The target element is recorded as an owner only when data was exchanged.
				nextFlight.getOwners().add(targetID);
			}
		} // END:  for (ArrivalData Flights Iterator)
	}

	/**
	 * FCA -> Airport exchange:  Updates the flight ETD/ETA for the
	 * assigned ETD.
	 **/
	private void fca2AptExchange(FSMFlightRecord mFlight, FSMFlightRecord uFlight) {
		long uEteMillis = uFlight.getEstEteInMillis();

		// Must ensure logical consistency of the times depending on the
		// available data for that control.

		// ETA
		uFlight.setETD(mFlight.getETDInMillis());
		uFlight.setETA(mFlight.getETDInMillis() + uEteMillis);

		// CONTROL
		uFlight.setCtlType(mFlight.getCtlType());
		uFlight.setCtlElem(mFlight.getCtlElem());
		uFlight.setCtlPrgm(mFlight.getCtlPrgm());

		// Arrival Times
		uFlight.setCTD(mFlight.getCTDInMillis());
		uFlight.setCTA(mFlight.getCTAInMillis());
		// Original control times are only filled in, never overwritten once set.
		if (uFlight.getOCTDInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
			uFlight.setOCTD(mFlight.getOCTDInMillis());
		}
		if (uFlight.getOCTAInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
			uFlight.setOCTA(mFlight.getOCTAInMillis());
		}

		// ARR SLOT/RATE
		uFlight.setASLOT((SlotInfo)mFlight.getSlotInfo().clone());
	}

	/**
	 * FCA -> FCA exchange:  Swaps out the Flight Entry & Exit times for
	 * the assigned ETD.
	 **/
	private void fca2FcaExchange(FSMFlightRecord mFlight, FSMFlightRecord uFlight) {
		long uEntryMillis = uFlight.getFcaEteInMillis();
		long uExitMillis = uFlight.getFcaExitEteInMillis();

		// Must ensure logical consistency of the times depending on the
		// available data for that control.

		// ENTRY/EXIT
		uFlight.setETD(mFlight.getETDInMillis());
		uFlight.setENTRY(mFlight.getETDInMillis() + uEntryMillis);
		uFlight.setEXIT(mFlight.getETDInMillis() + uExitMillis);

		// CONTROL
		uFlight.setCtlType(mFlight.getCtlType());
		uFlight.setCtlElem(mFlight.getCtlElem());
		uFlight.setCtlPrgm(mFlight.getCtlPrgm());

		// Arrival Times
		uFlight.setCTD(mFlight.getCTDInMillis());
		uFlight.setCTA(mFlight.getCTAInMillis());
		if (uFlight.getOCTDInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
			uFlight.setOCTD(mFlight.getOCTDInMillis());
		}
		if (uFlight.getOCTAInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
			uFlight.setOCTA(mFlight.getOCTAInMillis());
		}

		// ARR SLOT/RATE
		uFlight.setASLOT((SlotInfo)mFlight.getSlotInfo().clone());
	}

	/**
	 * Airport -> FCA exchange:  Swaps out the Flight Entry & Exit times for
	 * the assigned ETD.  Also adjusts the CTD and CTA to reflect values for
	 * the associated airport control that initiated the model.
	 **/
	private void apt2FcaExchange(FSMFlightRecord mFlight, FSMFlightRecord uFlight) {
		long uEntryMillis = uFlight.getFcaEteInMillis();
		long uExitMillis = uFlight.getFcaExitEteInMillis();

		// Must ensure logical consistency of the times depending on the
		// available data for that control.

		// ENTRY
		uFlight.setETD(mFlight.getETDInMillis());
		uFlight.setENTRY(mFlight.getETDInMillis() + uEntryMillis);
		uFlight.setEXIT(mFlight.getETDInMillis() + uExitMillis);

		// CONTROL
		uFlight.setCtlType(mFlight.getCtlType());
		uFlight.setCtlElem(mFlight.getCtlElem());
		uFlight.setCtlPrgm(mFlight.getCtlPrgm());

		// Arrival Times
		uFlight.setCTD(mFlight.getCTDInMillis());
		uFlight.setCTA(mFlight.getCTAInMillis());
		if (uFlight.getOCTDInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
			uFlight.setOCTD(mFlight.getOCTDInMillis());
		}
		if (uFlight.getOCTAInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
			uFlight.setOCTA(mFlight.getOCTAInMillis());
		}

		// ARR SLOT/RATE
		uFlight.setASLOT((SlotInfo)mFlight.getSlotInfo().clone());
	}

}
