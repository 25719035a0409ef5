package com.misarel.fsm.lib.msg;

import com.misarel.fsm.lib.algorithm.DOMUtils;
import com.misarel.fsm.lib.flt.FlightTime;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class contains the Advisory information that exists on a program of interest. It is used
 * to build the SWIM advisory distribution request for that program.
 */

public class AdvisoryInfoSend implements Serializable {

	private static final long serialVersionUID = 8162940490196918011L;

		
	/**
	 * SimpleDateFormat is not thread-safe, so callers sharing these static formats across threads
	 * must synchronize on them or see garbled output.
	 */
	public static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/**
	 * Formats only hour and minute with a literal Z, for example 1430Z; no date part is kept.
	 */
	public static final DateFormat HHMM_TIME_FORMAT = new SimpleDateFormat("HHmm'Z'");
	

	private static final String ROOT_TAG = "RAMS";
	private static final String UNIQUE_ID_TAG = "uniqueMessageId";
	private static final String REQ_TYPE_TAG = "advisoryDistributionRequest";
	private static final String MSG_TYPE_TAG = "msgType";
	private static final String ORIGINATOR_TAG = "originator";
	private static final String FACILITY_ID_TAG = "facilityId";
	private static final String POSITION_TAG = "positionIpAddr";
	private static final String ADVISORY_DATA_TAG = "advisoryData";
	private static final String ADVISORY_MSG_TAG = "advisoryMessage";
	private static final String ADVISORY_TAG = "advisory";
	private static final String ADVISORY_NODE_TAG = "nodeName";
	private static final String ADVISORY_NUM_TAG = "advisoryNumber";
	private static final String ADVISORY_TYPE_TAG = "advisoryType";
	private static final String ADVISORY_ORIGIN_TAG = "origin";
	private static final String ADVISORY_TEXT_TAG = "advisoryText";
	private static final String TMI_ADVISORY_TAG = "tmiAdvisory";
	private static final String TMI_ADVISORY_DATA_TAG = "tmiAdvisoryData";
	private static final String DELAY_PROGRAM_ADVISORY_TAG = "delayProgramAdvisory";
	private static final String DELAY_PROGRAM_STATUS_ATTR = "programStatus";
	private static final String DELAY_PROGRAM_PURGE_ATTR = "programPurge";
	private static final String DATE_SENT_TAG = "dateSent";
	private static final String EFFECTIVE_TAG = "effectivePeriod";
	private static final String START_TIME_TAG = "startTime";
	private static final String END_TIME_TAG = "endTime";
	private static final String DESTINATION_INFO_TAG = "destination";
	private static final String DESTINATION_ADDR_TAG = "address";
	private static final String DESTINATION_TYPE_TAG = "destinationType";
	private static final String SIGNATURE_TAG = "messageSignature";
	private static final String ADVISORY_TYPE_STR = "ADVISORY";
	private static final String DESTINATION_ADDR_STR = "all";
	private static final String DESTINATION_TYPE_STR = "GROUP";
	private static final String PROPOSED_STR = "PROPOSED";
	private static final String ACTUAL_STR = "ACTUAL";
	private static final String ADVISORY_TITLE_TAG = "advisoryTitle";
	private static final String TITLE_FACILITY_TAG = "facId";
	private static final String TITLE_DATE_TAG = "titleDate";
	private static final String TITLE_TAG = "title";
	private static final String TMI_COMMON_TAG = "tmiCommon";
	private static final String TMI_NAME_TAG = "tmiName";
	private static final String TMI_TIME_TAG = "tmiTime";
	private static final String TMI_REASON_TAG = "tmiReason";
	private static final String DELAY_PROGRAM_TAG = "delayProgram";
	private static final String ADL_TIME_TAG = "adlTime";
	private static final String GS_TAG = "groundStop";
	private static final String ELEMENT_TAG = "elementType";
	private static final String EXTENSION_TAG = "extensionProbability";
	private static final String GDP_AFP_TAG = "gdpAfp";
	private static final String PROGRAM_RATE_TAG = "programRate";
	private static final String INCLUDE_TAG = "flightsInclude";
	private static final String CUMULATIVE_PERIOD_TAG = "cumTimePeriod";
	private static final String DELAY_MODE_TAG = "delayAssignmentMode";
	private static final String DELAY_ASSIGN_TAG = "delayAssign";
	private static final String DELAY_MAX_TAG = "maxDelay";
	private static final String DELAY_AVERAGE_TAG = "avgDelay";
	private static final String COMMENT_TAG = "programComment";
	private static final String SCOPE_TAG = "departureScope";
	private static final String SCOPE_TIER_ATTR = "tier";
	private static final String DISTANCE_TAG = "distance";
	private static final String FACILITIES_TAG = "facilities";
	private static final String DEPARTURE_FACILITIES_TAG = "addDepartureFacilities";
	private static final String EXEMPT_DEPARTURE_FACILITIES_TAG = "exemptDepartureFacilities";
	private static final String CANADIAN_AIRPORTS_TAG = "includedCanadianAirports";

	/**
	 * All String fields are checked with isEmpty() and never for null, so callers must pass ""
	 * rather than null for any optional value.
	 */
	private final String programName;
	private final String elementType;
	private final String extensionProbability;
	private final String advisoryNode;
	private final String advisoryNumber;
	private final String advisoryOrigin;
	private final String advisoryTitle;
	private final String advisoryText;
	private final String programRate;
	private final String flightsIncluded;
	private final String delayMode;
	private final String delayAssignCenter;
	private final String maximumDelay;
	private final String averageDelay;
	private final String delayReason;
	private final String programComment;
	private final String tier;
	private final String facilities;
	private final String additionalDepartureFacilities;
	private final String exemptDepartureFacilities;
	private final String includedCanadianAirports;
	private final AdvisoryType advisoryType;
	private final int distance;
	private final boolean programIsProposed;
	private final boolean programPurge;
	/**
	 * These times are formatted without checking isBadFT(), except effectiveStartTime and
	 * cumulativeStartTime; each must be usable even when only its start is checked.
	 */
	private final FlightTime sentTime;
	private final FlightTime effectiveStartTime;
	private final FlightTime effectiveEndTime;
	private final FlightTime programStartTime;
	private final FlightTime programEndTime;
	private final FlightTime cumulativeStartTime;
	private final FlightTime cumulativeEndTime;
	private final FlightTime adlTime;

	
	/**
	 * Class constructor.
	 * 
	 * @param programName				- name of the program.
	 * @param elementType				- name of the element for the ground stop.
	 * @param extensionProbability		- probability this program will extend.
	 * @param advisoryNode				- advisory node.
	 * @param advisoryNumber			- advisory number.
	 * @param advisoryType				- type of advisory.
	 * @param advisoryOrigin			- origin of the advisory.
	 * @param advisoryTitle				- program's title.
	 * @param advisoryText				- text describing this program.
	 * @param programRate				- rate for this program.
	 * @param programIsProposed			- true if this program is a proposed program.
	 * @param programPurge				- true if this is a program purge.
	 * @param flightsIncluded			- flight classes the program is including.
	 * @param delayMode					- mode used to assign delays.
	 * @param delayAssignCenter			- FSM centers participating in delay assignment.
	 * @param maximumDelay				- maximum delay.
	 * @param averageDelay				- average delay. 
	 * @param delayReason				- reason for the delay program.
	 * @param programComment			- comment for program.
	 * @param tier						- tier string applied to origin facilities.
	 * @param facilities				- facilities that are origins.
	 * @param additionalDepartureFacilities		- additional departure facilities.		
	 * @param exemptDepartureFacilities			- exempt departure facilities.
	 * @param includedCanadianAirports			- canadian airports included.
	 * @param distance					- max distance applied to departure facilities that are origins.
	 * @param sentTime					- time SWIM message was sent.
	 * @param effectiveStartTime		- start of effective period.
	 * @param effectiveEndTime			- end of effective period.
	 * @param programStartTime			- start time of program.
	 * @param programEndTime			- end time of program.
	 * @param cumulativeStartTime		- start of cumulative period.
	 * @param cumulativeEndTime			- end of cumulative period.
	 * @param adlTime					- ADL time.
	 * 
	 */
	public AdvisoryInfoSend(String programName, String elementType, String extensionProbability, String advisoryNode,
			String advisoryNumber, AdvisoryType advisoryType, String advisoryOrigin, String advisoryTitle,
			String advisoryText, String programRate, boolean programIsProposed, boolean programPurge,
			String flightsIncluded, String delayMode, String delayAssignCenter, String maximumDelay,
			String averageDelay, String delayReason, String programComment, String tier, String facilities,
			String additionalDepartureFacilities, String exemptDepartureFacilities, String includedCanadianAirports, 
			int distance, FlightTime sentTime, FlightTime effectiveStartTime, FlightTime effectiveEndTime,
			FlightTime programStartTime, FlightTime programEndTime, FlightTime cumulativeStartTime,
			FlightTime cumulativeEndTime, FlightTime adlTime) {
		
		this.programName = programName;
		this.elementType = elementType;
		this.extensionProbability = extensionProbability;
		this.advisoryNode = advisoryNode;
		this.advisoryNumber = advisoryNumber;
		this.advisoryType = advisoryType;
		this.advisoryOrigin = advisoryOrigin;
		this.advisoryTitle = advisoryTitle;
		this.advisoryText = advisoryText;
		this.programRate = programRate;
		this.programIsProposed = programIsProposed;
		this.programPurge = programPurge;
		this.flightsIncluded = flightsIncluded;
		this.delayMode = delayMode;
		this.delayAssignCenter = delayAssignCenter;
		this.maximumDelay = maximumDelay;
		this.averageDelay = averageDelay;
		this.delayReason = delayReason;
		this.programComment = programComment;
		this.tier = tier;
		this.facilities = facilities;
		this.additionalDepartureFacilities = additionalDepartureFacilities;
		this.exemptDepartureFacilities = exemptDepartureFacilities;
		this.includedCanadianAirports = includedCanadianAirports;
		this.distance = distance;
		this.sentTime = sentTime;
		this.effectiveStartTime = effectiveStartTime;
		this.effectiveEndTime = effectiveEndTime;
		this.programStartTime = programStartTime;
		this.programEndTime = programEndTime;
		this.cumulativeStartTime = cumulativeStartTime;
		this.cumulativeEndTime = cumulativeEndTime;
		this.adlTime = adlTime;
	}

	/**
	 * Returns the program name.
	 * 
	 * @return The program name.
	 */
	public String getProgramName() {
		return programName;
	}
	
	/**
	 * Returns the advisory number.
	 * 
	 * @return The advisory number.
	 */
	public String getAdvisoryNumber() {
		return advisoryNumber;
	}
	
	/**
	 * This method creates, populates, and returns the element containing the Advisory information.
	 * 
	 * @param	document		- current Document
	 * @param	uniqueMessageId	- current Unique Message ID.
	 * @param	positionIpAddr	- IP address tag for the center.
	 * @param	facilityId		- facility ID tag for the center.
	 * @return Element containing the Advisory information.
	 */
	public Element getElement(Document document, String uniqueMessageId, String positionIpAddr, String facilityId) {
		
		// Builds a new RAMS element on each call; the caller attaches it to the document.
		return buildRequestMessage(document, uniqueMessageId, positionIpAddr, facilityId);
		
	}
	
	/**
	 * This method builds the complete advisory request message.
	 * 
	 * @param document		Master DOM object holding XML document
	 * @param uniqueMessageId	Unique Message ID for the Advisory.
	 * @param positionIpAddr	IP address tag for the center.
	 * @param facilityId		Facility ID tag for the center.
	 * @return Element containing the Advisory information.
	 */
	private Element buildRequestMessage(Document document, String uniqueMessageId, String positionIpAddr,
			String facilityId) {
		
		// Build RAMS to hold uniqueMessageId and advisoryDistributionRequest
		DOMUtils.ElementBuilder rootBuilder = new DOMUtils.ElementBuilder(document, ROOT_TAG);
		// uniqueMessageId sits beside the request under the root, not inside it.
		rootBuilder.child(UNIQUE_ID_TAG, uniqueMessageId);
		
		// Build the advisoryDistributionRequest to hold all the other pieces
		DOMUtils.ElementBuilder requestBuilder = new DOMUtils.ElementBuilder(document, REQ_TYPE_TAG);
		
		requestBuilder.child(MSG_TYPE_TAG, ADVISORY_TYPE_STR);
		
		// Build the originator piece
		DOMUtils.ElementBuilder originatorBuilder = new DOMUtils.ElementBuilder(document, ORIGINATOR_TAG);
		originatorBuilder.child(FACILITY_ID_TAG, facilityId);
		originatorBuilder.child(POSITION_TAG, positionIpAddr);
		originatorBuilder.child(ADVISORY_NODE_TAG, advisoryNode);
		// The originator block always carries all three values, even empty ones.
		requestBuilder.child(originatorBuilder.getElement());
		
		// Build the advisoryData
		DOMUtils.ElementBuilder advisoryDataBuilder = new DOMUtils.ElementBuilder(document, ADVISORY_DATA_TAG);
		
		// Now build the advisory input to the advisoryData tag
		DOMUtils.ElementBuilder advisoryMsgBuilder = new DOMUtils.ElementBuilder(document, ADVISORY_MSG_TAG);
		
		// Advisory Number
		if (!advisoryNumber.isEmpty()) {
			advisoryMsgBuilder.child(ADVISORY_NUM_TAG, advisoryNumber);
		}
		
		// Advisory Type
		if (advisoryType != AdvisoryType.ADV_NONE) {
			// ADV_NONE has an empty name, so it is left out rather than written as an empty
			// element.
			advisoryMsgBuilder.child(ADVISORY_TYPE_TAG, advisoryType.toString());
		}
		
		// Advisory Origin
		advisoryMsgBuilder.child(ADVISORY_ORIGIN_TAG, advisoryOrigin);
		
		// Effective Period, only if startTime is valid
		if (!effectiveStartTime.isBadFT()) {
			
			DOMUtils.ElementBuilder effectiveBuilder = new DOMUtils.ElementBuilder(document, EFFECTIVE_TAG);
			effectiveBuilder.child(START_TIME_TAG, effectiveStartTime.toString(DATE_TIME_FORMAT));
			effectiveBuilder.child(END_TIME_TAG, effectiveEndTime.toString(DATE_TIME_FORMAT));
			advisoryMsgBuilder.child(effectiveBuilder.getElement());
		}
		
		// Advisory title
		advisoryMsgBuilder.child(buildAdvisoryTitle(document));
		
		// Advisory Text
		advisoryMsgBuilder.child(ADVISORY_TEXT_TAG, advisoryText);
		
		// Now get the advisory part
		DOMUtils.ElementBuilder advisoryBuilder = new DOMUtils.ElementBuilder(document, ADVISORY_TAG);
		
		// Facilities
		if (!facilities.isEmpty()) {
			advisoryBuilder.child(FACILITIES_TAG, facilities);
		}
		
		// TMI Advisory
		DOMUtils.ElementBuilder tmiBuilder = new DOMUtils.ElementBuilder(document, TMI_ADVISORY_TAG);
		
		// TMI Common Data
		tmiBuilder.child(buildTmiCommonData(document));
				
		// Advisory Data Building
		DOMUtils.ElementBuilder tmiAdvisoryBuilder = new DOMUtils.ElementBuilder(document, TMI_ADVISORY_DATA_TAG);
		
		// DelayProgramAdvisory
		DOMUtils.ElementBuilder programAdvBuilder = new DOMUtils.ElementBuilder(document, DELAY_PROGRAM_ADVISORY_TAG);
		
		// Add delayProgramStatus attribute
		Element programAdvElement = programAdvBuilder.getElement();
		// The status attribute is always written, either PROPOSED or ACTUAL.
		programAdvElement.setAttribute(DELAY_PROGRAM_STATUS_ATTR, programIsProposed ? PROPOSED_STR : ACTUAL_STR);
		// Now add program purge attribute
		Boolean isProgramPurge = new Boolean(programPurge); 
		// Written as the text "true" or "false".
		programAdvElement.setAttribute(DELAY_PROGRAM_PURGE_ATTR, isProgramPurge.toString());
				
		// delayProgram
		programAdvBuilder.child(buildDelayProgramData(document));
		
		// Add delayProgramAdvisory tag to tmiAdvisoryDataBuilder
		tmiAdvisoryBuilder.child(programAdvBuilder.getElement());
		
		// Add tmiAdvisoryDataBuilder to tmiAdvisoryBuilder
		tmiBuilder.child(tmiAdvisoryBuilder.getElement());
		
		// Add tmiAdvisoryBuilder to the advisoryBuilder
		advisoryBuilder.child(tmiBuilder.getElement());
		
		// Now finish up advisoryMsgBuilder
		advisoryMsgBuilder.child(advisoryBuilder.getElement());
		
		// Date Sent
		DOMUtils.ElementBuilder signatureBuilder = new DOMUtils.ElementBuilder(document, SIGNATURE_TAG);
		// The signature is added after the advisory block, so dateSent comes last inside
		// advisoryMessage.
		signatureBuilder.child(DATE_SENT_TAG, sentTime.toString(DATE_TIME_FORMAT));
		advisoryMsgBuilder.child(signatureBuilder.getElement());
		
		// Add this to advisoryDataBuilder
		advisoryDataBuilder.child(advisoryMsgBuilder.getElement()); 
		
		// Add this to the request builder
		requestBuilder.child(advisoryDataBuilder.getElement());
		
		// The destination part.
		DOMUtils.ElementBuilder destinationBuilder = new DOMUtils.ElementBuilder(document, DESTINATION_INFO_TAG);
		// The destination is fixed as group "all" for every request.
		destinationBuilder.child(DESTINATION_ADDR_TAG, DESTINATION_ADDR_STR);
		destinationBuilder.child(DESTINATION_TYPE_TAG, DESTINATION_TYPE_STR);
		requestBuilder.child(destinationBuilder.getElement());
		
		// And the final piece.
		rootBuilder.child(requestBuilder.getElement());
        
        return rootBuilder.getElement();
	}
	
	
	/**
	 * Splits the title at single spaces. For "DCA 03/14/2015 CDM GROUND STOP", facility is DCA,
	 * titleDate is 03/14/2015 and title is "CDM GROUND STOP". With no word holding exactly two
	 * '/', all three stay empty. A date that is the first word leaves facility empty.
	 */
	private Element buildAdvisoryTitle(Document document){
		
		// The title is split around the first word holding two '/': the word before is the
		// facility, that word is the date and the rest is the title.
		String[] items = advisoryTitle.split(" ");
		String facility = "";
		String dateString = "";
		String title = "";
		
		for (int i = 0, len = items.length; i < len; i++){
			// Counts the '/' characters through split. Trailing empty pieces are dropped, so a
			// word like "a/b/" counts as only one slash.
			if ((items[i].split("/").length - 1) == 2) {
				dateString = items[i];
				if (i > 0) {facility = items[i-1];}
				if (i < (len-1)) {
					for (int j = i+1; j < len; j++) {
						// Rejoins the remaining words with single spaces; runs of spaces in the
						// input become single spaces.
						if (j > i+1) {title += " ";}
						title += items[j];
					}
				}
				break;
			}
		}
		DOMUtils.ElementBuilder titleBuilder = new DOMUtils.ElementBuilder(document, ADVISORY_TITLE_TAG);
		titleBuilder.child(TITLE_FACILITY_TAG, facility);
		titleBuilder.child(TITLE_DATE_TAG, dateString);
		titleBuilder.child(TITLE_TAG, title);
        
        return titleBuilder.getElement();
	}
	
	private Element buildTmiCommonData(Document document) {
		
		// TMI Common Data
		DOMUtils.ElementBuilder tmiCommonDataBuilder = new DOMUtils.ElementBuilder(document, TMI_COMMON_TAG);
		// programStartTime and programEndTime are always formatted, with no validity check.
		tmiCommonDataBuilder.child(TMI_NAME_TAG, programName);
		
		// TMI Time
		DOMUtils.ElementBuilder timeBuilder = new DOMUtils.ElementBuilder(document, TMI_TIME_TAG);
		timeBuilder.child(START_TIME_TAG, programStartTime.toString(DATE_TIME_FORMAT));
		timeBuilder.child(END_TIME_TAG, programEndTime.toString(DATE_TIME_FORMAT));
		
		// Now assigned this to tmiCommonDataBuilder
		tmiCommonDataBuilder.child(timeBuilder.getElement());
		
		// TMI Reason
		if (!delayReason.isEmpty()) {
			// tmiReason is left out when the delay reason is empty.
			tmiCommonDataBuilder.child(TMI_REASON_TAG, delayReason);
		}
		
		return tmiCommonDataBuilder.getElement();
		
	}
	
	private Element buildDelayProgramData(Document document) {
		DOMUtils.ElementBuilder delayProgramBuilder = new DOMUtils.ElementBuilder(document, DELAY_PROGRAM_TAG);
		
		// ADL Time
		delayProgramBuilder.child(ADL_TIME_TAG, adlTime.toString(HHMM_TIME_FORMAT));
		
		// Scope is only for non-programPurges
		if (!programPurge) {
			delayProgramBuilder.child(buildDepartureScopeData(document));
		}
		
		// Now either the GS part or the AFP/GDP part
				
		delayProgramBuilder.child((AdvisoryType.isGs(advisoryType)) ? buildGsData(document) : buildGdpAfpData(document));
		
		return delayProgramBuilder.getElement();
	}
	
	private Element buildGsData(Document document) {

		// Ground Stop
		DOMUtils.ElementBuilder gsBuilder = new DOMUtils.ElementBuilder(document, GS_TAG);
		// elementType is always written, even when it is empty.
		gsBuilder.child(ELEMENT_TAG, elementType);
		
		// ExtensionProbability
		if (!extensionProbability.isEmpty()) {
			gsBuilder.child(EXTENSION_TAG, extensionProbability);
		}
		
		return gsBuilder.getElement();
	}
	
	private Element buildGdpAfpData(Document document) {
		
		// GDP AFP Data
		DOMUtils.ElementBuilder gdpAfpBuilder = new DOMUtils.ElementBuilder(document, GDP_AFP_TAG);
		
		// Program Rate
		if (!programRate.isEmpty()) {
			gdpAfpBuilder.child(PROGRAM_RATE_TAG, programRate);
		}
		
		// Flights Included
		if (!flightsIncluded.isEmpty()) {
			gdpAfpBuilder.child(INCLUDE_TAG, flightsIncluded);
		}
		
		// Delay Assignment Mode
		if (!delayMode.isEmpty()) {
			gdpAfpBuilder.child(DELAY_MODE_TAG, delayMode);
		}
		
		// Cumulative Time Period, only if valid
		if (!cumulativeStartTime.isBadFT()) {
			DOMUtils.ElementBuilder cumulativeTimeBuilder = new DOMUtils.ElementBuilder(document, CUMULATIVE_PERIOD_TAG);
			cumulativeTimeBuilder.child(START_TIME_TAG, cumulativeStartTime.toString(DATE_TIME_FORMAT));
			cumulativeTimeBuilder.child(END_TIME_TAG, cumulativeEndTime.toString(DATE_TIME_FORMAT));
			gdpAfpBuilder.child(cumulativeTimeBuilder.getElement());
		}
		
		// Delay Assigning Centers
		if (!delayAssignCenter.isEmpty()) {
			gdpAfpBuilder.child(DELAY_ASSIGN_TAG, delayAssignCenter);
		}
		
		// Maximum Delay
		if (!maximumDelay.isEmpty()) {
			gdpAfpBuilder.child(DELAY_MAX_TAG, maximumDelay);
		}
		
		// Average Delay
		if (!averageDelay.isEmpty()) {
			gdpAfpBuilder.child(DELAY_AVERAGE_TAG, averageDelay);
		}
		
		// Program Comment
		if (!programComment.isEmpty()) {
			gdpAfpBuilder.child(COMMENT_TAG, programComment);
		}
		
		return gdpAfpBuilder.getElement();
	}
	
	private Element buildDepartureScopeData(Document document) {
		
		// Now for departure scope
		DOMUtils.ElementBuilder scopeBuilder = new DOMUtils.ElementBuilder(document, SCOPE_TAG);
		
		// Tier is used only if there are facilities, otherwise the distance
		if (!facilities.isEmpty()){
			if (!tier.isEmpty()) {
				Element scopeElement = scopeBuilder.getElement();
				scopeElement.setAttribute(SCOPE_TIER_ATTR, tier);
			}
		} else if (distance > 0) {
			StringBuilder sbuf = new StringBuilder();
			sbuf.append(distance);
			scopeBuilder.child(DISTANCE_TAG, sbuf.toString());
		}
		
		// Added Departure Facilities
		if (!additionalDepartureFacilities.isEmpty()) {
			scopeBuilder.child(DEPARTURE_FACILITIES_TAG, additionalDepartureFacilities);
		}
		
		// Exempt Departure Facilities
		if (!exemptDepartureFacilities.isEmpty()) {
			scopeBuilder.child(EXEMPT_DEPARTURE_FACILITIES_TAG, exemptDepartureFacilities);
		}
		
		// Included Canadian Airports
		if (!includedCanadianAirports.isEmpty()) {
			scopeBuilder.child(CANADIAN_AIRPORTS_TAG, includedCanadianAirports);
		}
		
		return scopeBuilder.getElement();
	}
	
	/**
	 * toString returns the name sent in the advisoryType element, not the enum constant's name.
	 */
	public enum AdvisoryType {

		ADV_NONE(""),
		ADV_GDP("CDM GDP"),
		ADV_GDP_COMPRESS("CDM GDP COMPRESSION"),
		ADV_GDP_ADJUST("CDM GDP ADJUSTMENT"),
		ADV_GDP_CANCEL("CDM GDP CANCEL"),
		ADV_AFP("CDM AFP"),
		ADV_AFP_COMPRESS("CDM AFP COMPRESSION"),
		ADV_AFP_CANCEL("CDM AFP CANCEL"),
		ADV_GS("CDM GS"),
		ADV_GS_CANCEL("GS CANCEL");
		
		private final String advisoryName;
		
		AdvisoryType(String name) {advisoryName = name;}
		
		public static boolean isGs(AdvisoryType type) {
			
			// Both GS and GS_CANCEL count, so a cancelled ground stop still builds groundStop
			// data.
			if (type == ADV_GS_CANCEL || type == ADV_GS) {return true;} else {return false;}
			
		}
		
		/**
		 * Priority order: GDP is checked before AFP, which is checked before ground. Inside GDP,
		 * compressed wins over adjusted, which wins over cancelled. AFP has no adjusted form. If
		 * no program flag is set, the result is ADV_NONE.
		 */
		public static AdvisoryType getAdvisoryType(boolean isGdp, boolean isAfp, boolean isGround, boolean isCancelled,
				boolean isCompressed, boolean isAdjusted) {

			AdvisoryType type = ADV_NONE;
			
			if (isGdp) {
				if (isCompressed) {
					type = ADV_GDP_COMPRESS;
				} else if (isAdjusted) {
					type = ADV_GDP_ADJUST;
				} else if (isCancelled) {
					type = ADV_GDP_CANCEL;
				} else {
					type = ADV_GDP;
				}
			} else if (isAfp) {
				if (isCompressed) {
					type = ADV_AFP_COMPRESS;
				} else if (isCancelled) {
					type = ADV_AFP_CANCEL;
				} else {
					type = ADV_AFP;
				}
			} else if (isGround) {
				if (isCancelled) {
					type = ADV_GS_CANCEL;
				} else {
					type = ADV_GS;
				}
			}
			return type;
		}
		
		@Override
        public String toString(){
			
			return advisoryName;
					
        }
		
	}
	
}
