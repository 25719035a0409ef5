/*
 * Turns one XML filter element definition into typed fields and readable text, parsing on demand:
 * every public getter calls parseXML when xmlParsed is still false. parseElement dispatches each
 * tag by name. Container tags (POLYGON, CIRCLE, LINE, NAS) go to a create method that reads its
 * POINTS list through convertPoint into an ArrayXY and also sets floor, ceiling and motion fields.
 * PRIMARY_FILTER is kept as serialized XML and also split by createFilter and createConditions
 * into ANY and ALL maps. getFilterString renders those maps with appendCondition and appendGroup.
 * All parsed state is in instance fields that init resets.
 */
package com.misarel.fsm.lib.airport;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.algorithm.DOMUtils;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.genlib.math.GeoUtil;
import com.misarel.genlib.transform.ArrayXY;
import com.misarel.genlib.transform.PointXY;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.xml.serialize.OutputFormat;
import org.w3c.dom.Element;

/**
 * An ElementDefinition object represents a filter element.
 */
@SuppressWarnings("unchecked")

public class ElementDefinition extends XmlData implements Serializable {
	public static final int FCA_MIN_ALTITUDE = 0;
	public static final int FCA_MAX_ALTITUDE = 600;
	/**
	 * Tag names matched with String.equals in parseElement and the container parsers, so matching
	 * is case-sensitive; a tag with any other name is ignored.
	 */
	public static final String ELEMENT_NAME_TAG = "NAME";
	public static final String ELEMENT_TYPE_TAG = "TYPE";
	public static final String FCA_REASON_TAG = "REASON";
	public static final String UPDATE_TIME_TAG = "LASTUPDATE";
	public static final String START_TIME_TAG = "START";
	public static final String END_TIME_TAG = "END";
	public static final String COLOR_ID_TAG = "COLOR_ID";
	public static final String FCA_FLOOR_TAG = "FLOOR";
	public static final String FCA_CEILING_TAG = "CEILING";
	public static final String FCA_DRAWING_TAG = "DRAWING";
	public static final String POLYGON_TAG = "POLYGON";
	public static final String CIRCLE_TAG = "CIRCLE";
	public static final String LINE_TAG = "LINE";
	public static final String NAS_TAG = "NAS";
	public static final String NAS_FIX_TAG = "FIX";
	public static final String NAS_SECTOR_TAG = "SECTOR";
	public static final String NAS_TRACON_TAG = "TRACON";
	public static final String NAS_AP_ARR_TAG = "AP_ARR";
	public static final String NAS_AP_DEP_TAG = "AP_DEP";
	public static final String NAS_SUA_TAG = "SUA";
	public static final String NAS_AIRPORT_TAG = "AIRPORT";
	public static final String NAS_BASE_SECTOR_TAG = "BASE_SECTOR";
	public static final String NAS_BASE_TRACON_TAG = "BASE_TRACON";
	public static final String NAS_ARTCC_TAG = "ARTCC";
	public static final String POINTS_TAG = "POINTS";
	public static final String CENTER_TAG = "CENTER";
	public static final String RADIUS_TAG = "RADIUS";
	public static final String ELEMENT_DOMAIN_TAG = "DOMAIN";
	public static final String UPDATE_WKSTN_TAG = "UP_WKSTN";
	public static final String UPDATE_SITE_TAG = "UP_SITE";
	public static final String CREATE_WKSTN_TAG = "CR_WKSTN";
	public static final String CREATE_SITE_TAG = "CR_SITE";
	public static final String SHARE_SITES_TAG = "SHARE_SITES";
	public static final String FCA_DIRECTION_TAG = "DIRECTION";
	public static final String FCA_SPEED_TAG = "SPEED";
	public static final String FCA_PRIMARY_FILTER = "PRIMARY_FILTER";
	public static final String FCA_CONDITIONS = "CONDITIONS";
	public static final String FCA_ALL_CONDITIONS = "ALL";
	public static final String FCA_ANY_CONDITIONS = "ANY";

	/**
	 * Condition keys that appendCondition formats specially instead of just joining the tokens of
	 * their value.
	 */
	public static final String FLIGHT_LEVEL = "FLIGHT_LEVEL";
	public static final String HEADING_PREFIX = "HEADING";
	public static final String TIME_POSTFIX = "TIME_RANGE";
	public static final String STATUS = "STATUS";
	public static final String RVSM = "RVSM";
	public static final String AIRCRAFT_CATEGORY_ANY = "AIRCRAFT_CATEGORY_ANY";
	public static final String WEIGHT_CLASS_ANY = "WEIGHT_CLASS_ANY";
	public static final String USER_CATEGORY_ANY = "USER_CATEGORY_ANY";

	/**
	 * Ordered pairs of a condition key and its display label. appendCondition walks this array, so
	 * output follows this order, not XML order, and a condition key not listed here is never
	 * shown. Keys that share a label, such as TRAVERSE_ANY and TRAVERSE_ALL, can both appear. The
	 * FLIGHT_LEVEL label is empty because that key is formatted without a label.
	 */
	private static final String [][] FILTER_MAP
		= {{"DEPARTS_ANY", "FROM"}, {"DEPARTS_NONE", "NOT FROM"}
		, {"ARRIVES_ANY", "TO"}, {"ARRIVES_NONE", "NOT TO"}
		, {"TRAVERSE_ANY", "TRAVERSE"}, {"TRAVERSE_ALL", "TRAVERSE"},
		   {"TRAVERSE_NONE", "NOT TRAVERSE"}
		, {"USE_AIRWAY_ANY", "AIRWAY"}, {"USE_AIRWAY_ALL", "AIRWAY"}
		, {"USE_AIRWAY_NONE", "NOT AIRWAY"}
		, {"LOCATED_ANY", "LOCATED"}, {"LOCATED_NONE", "NOT LOCATED"}
		, {"TYPE_ANY", "AIRCRAFT"}, {"TYPE_NONE", "NOT AIRCRAFT"}
		, {"REMARKS_ANY", "REMARKS"}, {"REMARKS_ALL", "REMARKS"}
		, {"REMARKS_NONE", "NOT REMARKS"}
		, {"HEADING_IS", "HEAD"}, {"HEADING_NOT", "NOT HEAD"}
		, {"ACID_ANY", "ACID"}, {"ACID_NONE", "NOT_ACID"}
		, {FLIGHT_LEVEL,""}
		, {"AIRCRAFT_CATEGORY_ANY", "CATEGORY"}
		, {"WEIGHT_CLASS_ANY", "CLASS"}
		, {"USER_CATEGORY_ANY", "USER"}
		, {STATUS, STATUS}
		, {RVSM, RVSM}
		, {"DEPARTURE_TIME_RANGE", "DEPART"}
		, {"ARRIVAL_TIME_RANGE", "ARRIVE"}
		}
		;

	/**
	 * Single-letter codes that appendGroup turns into words for the AIRCRAFT_CATEGORY_ANY
	 * condition; the weight and user maps below do the same for their own keys.
	 */
	private static final Map<String,String> CATEGORY_MAP = new HashMap<String,String>();
	static {
		CATEGORY_MAP.put("J", "JET");
		CATEGORY_MAP.put("P", "PROP");
		CATEGORY_MAP.put("T", "TURBOPROP");
	}

	private static final Map<String,String> WEIGHT_MAP = new HashMap<String,String>();
	static {
		WEIGHT_MAP.put("H", "HEAVY");
		WEIGHT_MAP.put("L", "LARGE");
		WEIGHT_MAP.put("S", "SMALL");
	}

	private static final Map<String,String> USER_MAP = new HashMap<String,String>();
	static {
		USER_MAP.put("G", "GENERAL_AVIATION");
		USER_MAP.put("T", "AIR_TAXI");
		USER_MAP.put("F", "CARGO");
		USER_MAP.put("C", "COMMERCIAL");
		USER_MAP.put("M", "MILITARY");
	}

	public static final long serialVersionUID = 4905921606321459824L;

	/**
	 * All parsed fields are transient, so Java serialization skips them and they do not travel in
	 * the serialized form.
	 */
	private transient String elementName;
	private transient ArrivalAirport.ElementType elementType;
	private transient String fcaReason;
	private transient long updateTime;
	private transient long startTime;
	private transient long endTime;
	private transient int fcaFloor;
	private transient int fcaCeiling;
	private transient String fcaCenter;
	private transient int fcaRadius;
	private transient int fcaColorId;
	private transient int filterColorId;
	private transient boolean fcaDrawing;
	private transient ArrayXY fcaArea;
	private transient ContainerType fcaContainerType;
	private transient NasType nasType;
	private transient String fcaPoints;
	private transient String nasName;
	private transient String elementDomain;
	private transient String upWkstn;
	private transient String upSite;
	private transient String crWkstn;
	private transient String crSite;
	private transient String shareSites;
	private transient String primaryFilter;
	private transient int fcaDirection;
	private transient int fcaSpeed;
	/**
	 * Tag-name-to-text maps from the ANY and ALL children of CONDITIONS; each stays null unless
	 * that child appears, and getFilterString treats null as no group.
	 */
	private transient Map<String, String> anyConditions;
	private transient Map<String, String> allConditions;


	/**
	 * Constructs a new ElementDefinition object.
	 *
	 * \~@param elementText - XML filter definition
	 */
	public ElementDefinition(String elementText) {
		super(elementText);
	}

	/**
	 * Constructs a new ElementDefinition object.
	 *
	 * \~@param elementNode - XML filter definition
	 */
	public ElementDefinition(Element elementNode) {
		super(elementNode);
	}

	/**
	 * Returns filter's creation site.
	 *
	 * \~@return filter's creation site
	 */
	public String getCrSite() {
		// Each getter follows this pattern: parse once on first access, then return the cached
		// field.
		if (!xmlParsed) parseXML();
		return crSite;
	}

	/**
	 * Returns filter's creation workstation.
	 *
	 * \~@return filter's creation workstation
	 */
	public String getCrWkstn() {
		if (!xmlParsed) parseXML();
		return crWkstn;
	}

	/**
	 * Returns filter's domain.
	 *
	 * \~@return filter's domain
	 */
	public String getElementDomain() {
		if (!xmlParsed) parseXML();
		return elementDomain;
	}

	/**
	 * Returns filter's name.
	 *
	 * \~@return filter's name
	 */
	public String getElementName() {
		if (!xmlParsed) parseXML();
		return elementName;
	}

	/**
	 * Returns filter's type.
	 *
	 * \~@return filter's type
	 */
	public ArrivalAirport.ElementType getElementType() {
		if (!xmlParsed) parseXML();
		return elementType;
	}

	/**
	 * Returns filter's end time.
	 *
	 * @return filter's end time
	 */
	public long getEndTime() {
		if (!xmlParsed) parseXML();
		return endTime;
	}

	/**
	 * Returns filter's center, null if not a circle.
	 *
	 * @return filter's center
	 */
	public String getFcaCenter() {
		if (!xmlParsed) parseXML();
		return fcaCenter;
	}

	/**
	 * Returns filter's points (space delimited list of points), null if none given.
	 *
	 * @return filter's points
	 */
	public String getFcaPoints() {
		if (!xmlParsed) parseXML();
		return fcaPoints;
	}

	/**
	 * Returns filter's radius, 0 if not a circle.
	 *
	 * @return filter's radius
	 */
	public int getFcaRadius() {
		if (!xmlParsed) parseXML();
		return fcaRadius;
	}

	/**
	 * Returns filter's area as a list of points.
	 *
	 * @return filter's area
	 */
	public ArrayXY getFcaArea() {
		// Holds the area built by the last container tag parsed; null when there was no container
		// or its points could not be built.
		if (!xmlParsed) parseXML();
		return fcaArea;
	}

	/**
	 * Returns filter's ceiling.
	 *
	 * @return filter's ceiling
	 */
	public int getFcaCeiling() {
		if (!xmlParsed) parseXML();
		return fcaCeiling;
	}

	/**
	 * Returns filter's direction.
	 *
	 * @return filter's direction
	 */
	public int getFcaDirection() {
		if (!xmlParsed) parseXML();
		return fcaDirection;
	}

	/**
	 * Returns filter's flag indicating whether filter is drawn.
	 *
	 * @return filter's drawing flag
	 */
	public boolean getFcaDrawing() {
		if (!xmlParsed) parseXML();
		return fcaDrawing;
	}

	/**
	 * Returns filter's floor.
	 *
	 * @return filter's floor
	 */
	public int getFcaFloor() {
		if (!xmlParsed) parseXML();
		return fcaFloor;
	}

	/**
	 * Returns filter's reason.
	 *
	 * @return filter's reason
	 */
	public String getFcaReason() {
		if (!xmlParsed) parseXML();
		return fcaReason;
	}

	/**
	 * Returns filter's primary filter.
	 *
	 * @return filter's primary filter
	 */
	public String getPrimaryFilter() {
		if (!xmlParsed) parseXML();
		return primaryFilter;
	}

	/**
	 * Returns filter's conditions as readable text.
	 *
	 * @return filter's conditions
	 */
	public String getFilterString() {
		// Renders the ANY group, then the ALL group, each in brackets. For example, ANY
		// {DEPARTS_ANY: "ABC DEF"} and ALL {STATUS: "X"} give "[FROM: (ABC or DEF)] and [STATUS:
		// X]".
		StringBuffer filterString = new StringBuffer();
		if (!xmlParsed) parseXML();

		appendCondition(filterString, anyConditions, " or ");

		// The joining " and " is added only when both groups exist, so a single group appears with
		// no extra conjunction.
		if(anyConditions != null && allConditions != null) {
			filterString.append(" and ");
		}

		appendCondition(filterString, allConditions, " and ");

		// "N/A" appears only when both maps are null; an existing but empty map still yields "[]".
		if (filterString.length() == 0)
			filterString.append("N/A");

		return filterString.toString();
	}

	/**
	 * Returns filter's shared sites.
	 *
	 * @return filter's shared sites
	 */
	public String getShareSites() {
		if (!xmlParsed) parseXML();
		return shareSites;
	}

	/**
	 * Returns filter's speed.
	 *
	 * @return filter's speed
	 */
	public int getFcaSpeed() {
		if (!xmlParsed) parseXML();
		return fcaSpeed;
	}

	/**
	 * Returns filter's start time.
	 *
	 * @return filter's start time
	 */
	public long getStartTime() {
		if (!xmlParsed) parseXML();
		return startTime;
	}

	/**
	 * Returns filter's container type.
	 *
	 * @return filter's container type
	 */
	public ContainerType getFcaContainerType() {
		if (!xmlParsed) parseXML();
		return fcaContainerType;
	}

	/**
	 * Returns filter's nas type.
	 *
	 * @return filter's nas type
	 */
	public NasType getNasType() {
		if (!xmlParsed) parseXML();
		return nasType;
	}

	/**
	 * Returns filter's nas name.
	 *
	 * @return filter's nas name
	 */
	public String getNasName() {
		if (!xmlParsed) parseXML();
		return nasName;
	}

	/**
	 * Returns filter's last update time.
	 *
	 * @return filter's last update time
	 */
	public long getUpdateTime() {
		if (!xmlParsed) parseXML();
		return updateTime;
	}

	/**
	 * Returns filter's last update site.
	 *
	 * @return filter's last update site
	 */
	public String getUpSite() {
		if (!xmlParsed) parseXML();
		return upSite;
	}

	/**
	 * Returns filter's last update workstation.
	 *
	 * @return filter's last update workstation
	 */
	public String getUpWkstn() {
		if (!xmlParsed) parseXML();
		return upWkstn;
	}

	/**
	 * Returns filter's associated colour.
	 *
	 * @return filter's color id
	 */
	public int getFcaColorId() {
		if (!xmlParsed) parseXML();
		return fcaColorId;
	}

	/**
	 * Returns filter's text display colour.
	 *
	 * @return filter's color id
	 */
	public int getFilterColorId() {
		if (!xmlParsed) parseXML();
		return filterColorId;
	}

	protected void init() {
		// Runs the superclass reset first, then puts every field back to its default so a new
		// parse starts clean.
		super.init();
		elementName = null;
		elementType = null;
		fcaReason = null;
		// Times hold FlightTime.BAD_TIME_IN_MILLIS until the matching tag supplies a value.
		updateTime = FlightTime.BAD_TIME_IN_MILLIS;
		startTime = FlightTime.BAD_TIME_IN_MILLIS;
		endTime = FlightTime.BAD_TIME_IN_MILLIS;
		fcaFloor = 0;
		// The ceiling starts at FCA_MAX_ALTITUDE (600) and the floor at 0, so an element with no
		// FLOOR or CEILING tag spans the full range.
		fcaCeiling = FCA_MAX_ALTITUDE;
		fcaCenter = null;
		fcaRadius = 0;
		fcaColorId = 0;
		filterColorId = 0;
		fcaDrawing = false;
		fcaArea = null;
		// Both type enums start at NONE, not null; createNas relies on this to take the first NAS
		// identifier.
		fcaContainerType = ContainerType.NONE;
		nasType = NasType.NONE;
		fcaPoints = null;
		nasName = null;
		elementDomain = null;
		upWkstn = null;
		upSite = null;
		crWkstn = null;
		crSite = null;
		shareSites = null;
		primaryFilter = null;
		fcaDirection = 0;
		fcaSpeed = 0;
		anyConditions = null;
		allConditions = null;
	}

	protected void parseElement(String tagName, Element tagNode) {
		// Handles one tag by name; tags not listed here are ignored.
		if (tagName.equals(ELEMENT_NAME_TAG)) {
			elementName = DOMUtils.getText(tagNode);
		} else if (tagName.equals(ELEMENT_TYPE_TAG)) {
			elementType = ArrivalAirport.ElementType.getElementType(DOMUtils.getText(tagNode));
		} else if (tagName.equals(UPDATE_TIME_TAG)) {
			// The text is trimmed before the inherited parseTime sees it, so whitespace around the
			// value does not matter.
			updateTime = parseTime(DOMUtils.getText(tagNode).trim());
		} else if (tagName.equals(START_TIME_TAG)) {
			startTime = parseTime(DOMUtils.getText(tagNode).trim());
		} else if (tagName.equals(END_TIME_TAG)) {
			endTime = parseTime(DOMUtils.getText(tagNode).trim());
		} else if (tagName.equals(FCA_REASON_TAG)) {
			fcaReason = DOMUtils.getText(tagNode);
		} else if (tagName.equals(POLYGON_TAG)) {
			// Each container tag overwrites fcaArea, fcaContainerType and fcaPoints, so when
			// several appear, the last one parsed wins.
			fcaArea = createPolygon(tagNode);
			fcaContainerType = ContainerType.POLYGON;
		} else if (tagName.equals(CIRCLE_TAG)) {
			fcaArea = createCircle(tagNode);
			fcaContainerType = ContainerType.CIRCLE;
		} else if (tagName.equals(LINE_TAG)) {
			fcaArea = createLine(tagNode);
			fcaContainerType = ContainerType.LINE;
		} else if (tagName.equals(NAS_TAG)) {
			fcaArea = createNas(tagNode);
			fcaContainerType = ContainerType.NAS;
		} else if (tagName.equals(ELEMENT_DOMAIN_TAG)) {
			elementDomain = DOMUtils.getText(tagNode);
		} else if (tagName.equals(SHARE_SITES_TAG)) {
			shareSites = DOMUtils.getText(tagNode);
		} else if (tagName.equals(FCA_PRIMARY_FILTER)) {
			// Keeps the whole PRIMARY_FILTER subtree as XML text with no XML declaration; an
			// IOException from serializing leaves an empty string instead.
			StringWriter writer = new StringWriter();
			OutputFormat format = new OutputFormat();
			try {
				format.setOmitXMLDeclaration(true);
				DOMUtils.serialize(tagNode, writer, format);
				primaryFilter = writer.toString();
			} catch (IOException e) {
				primaryFilter = "";
			}
			// Runs after the text copy, whether or not serializing succeeded, so the condition
			// maps and filter colour are filled either way.
			createFilter(tagNode);
		} else if (tagName.equals(COLOR_ID_TAG)) {
			// This top-level COLOR_ID sets the area colour; a COLOR_ID inside PRIMARY_FILTER sets
			// filterColorId in createFilter instead.
			fcaColorId = DOMUtils.getInt(tagNode);
		} else if (tagName.equals(UPDATE_WKSTN_TAG)) {
			upWkstn = DOMUtils.getText(tagNode);
		} else if (tagName.equals(UPDATE_SITE_TAG)) {
			upSite = DOMUtils.getText(tagNode);
		} else if (tagName.equals(CREATE_WKSTN_TAG)) {
				crWkstn = DOMUtils.getText(tagNode);
		} else if (tagName.equals(CREATE_SITE_TAG)) {
					crSite = DOMUtils.getText(tagNode);
		}
	}
	private void appendCondition(StringBuffer conditionString, Map<String, String> conditionsHash, String conjunction) {
		// A null map adds nothing, not even brackets, which lets getFilterString tell a missing
		// group from an empty one.
		if(conditionsHash != null) {
			boolean append = false;
			String key, val, tag;

			conditionString.append('[');
			// Order comes from FILTER_MAP, not from the map, so output is stable whatever the
			// HashMap order.
			for(int i = 0; i < FILTER_MAP.length; ++i) {
				key = FILTER_MAP[i][0];
				tag = FILTER_MAP[i][1];
				val = conditionsHash.get(key);

				if(val != null) {
					val = val.trim();
					// The conjunction goes before every condition after the first, never before
					// the first or after the last.
					if(append) {
						conditionString.append(conjunction);
					}

					// The value is read as two integers, above then below. For "100 250" the
					// output is "AT_OR_ABOVE: 100 AT_OR_BELOW: FL250", with the FL prefix added
					// only from 180 up.
					if(key.equals(FLIGHT_LEVEL)) {
						StringTokenizer tokens = new StringTokenizer(val);

						try {
							int above = Integer.parseInt(tokens.nextToken());
							int below = Integer.parseInt(tokens.nextToken());

							// An above value of 0 drops the lower bound, so "0 350" gives just
							// "AT_OR_BELOW: FL350".
							if(above != 0) {
								conditionString.append("AT_OR_ABOVE: ");

								if(above >= 180) {
									conditionString.append("FL");
								}

								conditionString.append(above).append(' ');
							}

							conditionString.append("AT_OR_BELOW: ");

							if(below >= 180) {
								conditionString.append("FL");
							}

							conditionString.append(below);
						} catch(Exception e) {
							conditionString.append(key).append(' ').append(val);
						}
					} else {
						conditionString.append(tag).append(": ");

						// Heading and time-range values are shown whole in parentheses, without
						// splitting into tokens.
						if(key.startsWith(HEADING_PREFIX) || key.endsWith(TIME_POSTFIX)) {
							conditionString.append('(').append(val).append(')');
						} else if(key.equals(STATUS) || key.equals(RVSM)) {
							conditionString.append(val);
						} else if(key.equals(AIRCRAFT_CATEGORY_ANY)) {
							appendGroup(conditionString, val, CATEGORY_MAP);
						} else if(key.equals(WEIGHT_CLASS_ANY)) {
							appendGroup(conditionString, val, WEIGHT_MAP);
						} else if(key.equals(USER_CATEGORY_ANY)) {
							appendGroup(conditionString, val, USER_MAP);
						} else if(key.endsWith("ALL")) {
							conditionString.append('(');
							conditionString.append(val.replaceAll(" ", " and "));
							conditionString.append(')');
						} else if(key.endsWith("ANY") || key.endsWith("NONE")) {
							conditionString.append('(');
							conditionString.append(val.replaceAll(" ", " or "));
							conditionString.append(')');
						}
					}

					append = true;
				}
			}
			conditionString.append(']');
		}
	}

	private void appendGroup(StringBuffer conditionString, String val, Map<String,String> resolver) {
		// Wraps the decoded codes in parentheses, separated by spaces: "J T" with CATEGORY_MAP
		// gives "(JET TURBOPROP)". A code missing from the map goes through Map.get as null, and
		// StringBuffer appends it as the text "null".
		StringTokenizer tokens = new StringTokenizer(val);
		for(conditionString.append('('); tokens.hasMoreTokens();) {
			conditionString.append(resolver.get(tokens.nextToken()));
			if(tokens.hasMoreTokens()) {
				conditionString.append(' ');
			}
		}
		conditionString.append(')');
	}

	private PointXY convertPoint(String nextToken, boolean ignoreLatSign) {
		PointXY point = null;
		// Comma, slash and the hemisphere letters are all delimiters, so "4030N/07415W" splits
		// into "4030" and "07415" and the letters themselves are dropped.
		StringTokenizer tokens = new StringTokenizer(nextToken, ",/NSEW");
		String lat, lon;
		int latDeg, latMin, lonDeg, lonMin;
		// Any token that does not split into exactly two parts returns null, and callers differ in
		// how they handle that.
		if (tokens.countTokens() == 2) {
			lat = tokens.nextToken();
			lon = tokens.nextToken();
			// Latitude is read as two digits of degrees then two of minutes; a shorter part throws
			// StringIndexOutOfBoundsException, which none of the callers catch.
			latDeg = Integer.parseInt(lat.substring(0, 2));
			latMin = Integer.parseInt(lat.substring(2, 4));
			// A four-character longitude has two-digit degrees ("7415" gives 74 and 15); any other
			// length is read as three digits of degrees and two of minutes.
			if (lon.length() == 4) {
				lonDeg = Integer.parseInt(lon.substring(0, 2));
				lonMin = Integer.parseInt(lon.substring(2, 4));
			}
			else {
				lonDeg = Integer.parseInt(lon.substring(0, 3));
				lonMin = Integer.parseInt(lon.substring(3, 5));
			}
			// Longitude is always negated and latitude always positive, whatever hemisphere letter
			// the token had.
			if (ignoreLatSign) {
				point = new PointXY(
						(60.0f * lonDeg + lonMin) / (-60.0f),
						(60.0f * latDeg + latMin) / 60.0f);
			}
			else {
				// Other points also treat minutes as true minutes, so "4030N/07415W" gives y =
				// 40.5 and x = -74.25. The two branches produce matching values for the same
				// token.
				point = new PointXY(
						-(lonDeg + ((float) lonMin) / 60.0f),
						latDeg + ((float) latMin) / 60.0f);
			}
		}
		return point;
	}

	private ArrayXY createCircle(Element polygonNode) {
		// Reads circle properties and any POINTS outline. Numeric and missing-token errors are
		// logged per child and do not discard points already built, unlike the polygon and line
		// parsers.
		Iterator iter = DOMUtils.childIterator(polygonNode);
		String tagName;
		Element tagNode;
		float centreLatitude = 0f;
		float centreLongitude = 0f;
		ArrayXY polygon = null;
		int pointIndex = 0;
		PointXY point;

		while (iter.hasNext()) {
			tagNode = (Element) iter.next();
			tagName = tagNode.getTagName();
			try {
				// Tokens that convertPoint cannot split are skipped without advancing pointIndex,
				// so the array, sized by the token count, may end with slots never set.
				if (tagName.equals(POINTS_TAG)) {
					fcaPoints = DOMUtils.getText(tagNode);
					StringTokenizer tokens = new StringTokenizer(fcaPoints);
					polygon = new ArrayXY(tokens.countTokens());
					while (tokens.hasMoreTokens()) {
						point = convertPoint(tokens.nextToken(), false);
						if (point != null) {
							polygon.setPoint(pointIndex++, point);
						}
					}
				}
				else if (tagName.equals(FCA_FLOOR_TAG)) {
					fcaFloor = DOMUtils.getInt(tagNode);
				}
				else if (tagName.equals(FCA_CEILING_TAG)) {
					fcaCeiling = DOMUtils.getInt(tagNode);
				}
				else if (tagName.equals(CENTER_TAG)) {
					// Only the first whitespace-separated token of CENTER is used as the centre
					// point.
					fcaCenter = DOMUtils.getText(tagNode);
					StringTokenizer tokens = new StringTokenizer(fcaCenter);
					point = convertPoint(tokens.nextToken(), true);
					centreLatitude = point.y;
					centreLongitude = point.x;
				}
				else if (tagName.equals(RADIUS_TAG)) {
					fcaRadius = DOMUtils.getInt(tagNode);
				}
			} catch (NumberFormatException e) {
				SysInfo.logEvent(128, "Cannot parse polygon property: "
						+ tagName);
				SysInfo.logEvent(128, e);
			} catch (NoSuchElementException e) {
				SysInfo.logEvent(128,
						"Missing y coordinate in polygon property: " + tagName);
				SysInfo.logEvent(128, e);
			}
		}
		// Checked after all children are read, so child order does not matter. With a nonzero
		// centre latitude, longitude and radius, the POINTS outline is replaced by the ring
		// GeoUtil.buildRing builds from the centre and radius, passing 72 as its last argument.
		if (centreLatitude != 0 && centreLongitude != 0 && fcaRadius != 0) {
			polygon = new ArrayXY(GeoUtil.buildRing(
					centreLatitude, centreLongitude, fcaRadius, 72));
		}
		return polygon;
	}

	private void createConditions(Element conditionsNode) {
		// Fills the ANY and ALL maps from the CONDITIONS node; other children are ignored.
		Iterator iter = DOMUtils.childIterator(conditionsNode);
		String tagName;
		Element tagNode;
		Map<String, String> hash;

		while (iter.hasNext()) {
			tagNode = (Element) iter.next();
			tagName = tagNode.getTagName();
			hash = null;
			// A repeated ANY or ALL element starts a fresh map, so only the last such element's
			// conditions survive.
			if(tagName.equals(FCA_ANY_CONDITIONS)) {
				anyConditions = new HashMap<String, String>();
				hash = anyConditions;
			} else if(tagName.equals(FCA_ALL_CONDITIONS)) {
				allConditions = new HashMap<String, String>();
				hash = allConditions;
			}

			if(hash != null) {
				Iterator tmpIter = DOMUtils.childIterator(tagNode);
				Element tmpElement = null;
				while(tmpIter.hasNext()) {
					tmpElement = (Element) tmpIter.next();
					// Key is the child's tag name and value its raw text; a duplicate tag within
					// one group keeps the later text.
					hash.put(tmpElement.getTagName(), DOMUtils.getText(tmpElement));
				}
			}
		}
	}

	private void createFilter(Element filterNode) {
		// Reads only CONDITIONS and COLOR_ID from the primary filter; the rest of it is kept only
		// in the serialized text.
		Iterator iter = DOMUtils.childIterator(filterNode);
		String tagName;
		Element tagNode;

		while (iter.hasNext()) {
			tagNode = (Element) iter.next();
			tagName = tagNode.getTagName();

			if(tagName.equals(FCA_CONDITIONS)) {
				createConditions(tagNode);
			} else if(tagName.equals(COLOR_ID_TAG)) {
				// This colour belongs to the filter's text display and is separate from the
				// element's top-level fcaColorId.
				filterColorId = DOMUtils.getInt(tagNode);
			}
		}
	}

	private ArrayXY createLine(Element polygonNode) {
		// Reads a line's points and its floor, ceiling, direction, speed and drawing flag.
		Iterator iter = DOMUtils.childIterator(polygonNode);
		String tagName;
		Element tagNode;
		ArrayXY polygon = null;
		int pointIndex = 0;

		while (iter.hasNext()) {
			tagNode = (Element) iter.next();
			tagName = tagNode.getTagName();
			try {
				if (tagName.equals(POINTS_TAG)) {
					fcaPoints = DOMUtils.getText(tagNode);
					StringTokenizer tokens = new StringTokenizer(fcaPoints);
					polygon = new ArrayXY(tokens.countTokens());
					while (tokens.hasMoreTokens()) {
						// Unlike createCircle, the result of convertPoint is stored even when it
						// is null.
						polygon.setPoint(pointIndex++,
								convertPoint(tokens.nextToken(), false));
					}
				}
				else if (tagName.equals(FCA_FLOOR_TAG)) {
					fcaFloor = DOMUtils.getInt(tagNode);
				}
				else if (tagName.equals(FCA_CEILING_TAG)) {
					fcaCeiling = DOMUtils.getInt(tagNode);
				}
				else if (tagName.equals(FCA_DIRECTION_TAG)) {
					fcaDirection = DOMUtils.getInt(tagNode);
				}
				else if (tagName.equals(FCA_SPEED_TAG)) {
					fcaSpeed = DOMUtils.getInt(tagNode);
				}
				else if (tagName.equals(FCA_DRAWING_TAG)) {
					fcaDrawing = DOMUtils.getText(tagNode).equalsIgnoreCase("true");
				}
			} catch (NumberFormatException e) {
				SysInfo.logEvent(128, "Cannot parse polygon property: "
						+ tagName);
				SysInfo.logEvent(128, e);
				polygon = null;
			} catch (NoSuchElementException e) {
				SysInfo.logEvent(128,
						"Missing y coordinate in polygon property: " + tagName);
				SysInfo.logEvent(128, e);
				polygon = null;
			}
		}
		return polygon;
	}

	private ArrayXY createNas(Element polygonNode) {
		// Reads the NAS identifier and optional POINTS outline; floor, ceiling and other
		// properties are not read here.
		Iterator iter = DOMUtils.childIterator(polygonNode);
		String tagName;
		Element tagNode;
		ArrayXY polygon = null;
		int pointIndex = 0;
		PointXY point;

		while (iter.hasNext()) {
			tagNode = (Element) iter.next();
			tagName = tagNode.getTagName();
			// Only the first child whose tag name matches a NasType other than NONE sets nasType
			// and nasName. Later identifiers are not POINTS, so they are ignored, including those
			// in any later NAS tag during the same parse.
			if ((nasType == NasType.NONE || nasType == null)
					&& NasType.getNasType(tagName) != NasType.NONE) {
				nasType = NasType.getNasType(tagName);
				nasName = DOMUtils.getText(tagNode);
				continue;
			}
			// POINTS is not a NasType name, so it never matches the identifier check above;
			// unsplittable tokens are skipped as in createCircle.
			if (tagName.equals(POINTS_TAG)) {
				try {
					fcaPoints = DOMUtils.getText(tagNode);
					StringTokenizer tokens = new StringTokenizer(fcaPoints);
					polygon = new ArrayXY(tokens.countTokens());
					while (tokens.hasMoreTokens()) {
						point = convertPoint(tokens.nextToken(), false);
						if (point != null) {
							polygon.setPoint(pointIndex++, point);
						}
					}
				} catch (NumberFormatException e) {
					SysInfo.logEvent(128, "Cannot parse polygon property: "
							+ tagName);
					SysInfo.logEvent(128, e);
					polygon = null;
				} catch (NoSuchElementException e) {
					SysInfo.logEvent(128,
							"Missing y coordinate in polygon property: " + tagName);
					SysInfo.logEvent(128, e);
					polygon = null;
				}
			}
		}
		return polygon;
	}

	private ArrayXY createPolygon(Element polygonNode) {
		// Same handling as createLine: each numeric child is read, and any numeric error clears
		// the points built so far.
		Iterator iter = DOMUtils.childIterator(polygonNode);
		String tagName;
		Element tagNode;
		ArrayXY polygon = null;
		int pointIndex = 0;

		while (iter.hasNext()) {
			tagNode = (Element) iter.next();
			tagName = tagNode.getTagName();
			try {
				if (tagName.equals(POINTS_TAG)) {
					fcaPoints = DOMUtils.getText(tagNode);
					StringTokenizer tokens = new StringTokenizer(fcaPoints);
					polygon = new ArrayXY(tokens.countTokens());
					while (tokens.hasMoreTokens()) {
						polygon.setPoint(pointIndex++,
								convertPoint(tokens.nextToken(), false));
					}
				}
				else if (tagName.equals(FCA_FLOOR_TAG)) {
					fcaFloor = DOMUtils.getInt(tagNode);
				}
				else if (tagName.equals(FCA_CEILING_TAG)) {
					fcaCeiling = DOMUtils.getInt(tagNode);
				}
				else if (tagName.equals(FCA_DIRECTION_TAG)) {
					fcaDirection = DOMUtils.getInt(tagNode);
				}
				else if (tagName.equals(FCA_SPEED_TAG)) {
					fcaSpeed = DOMUtils.getInt(tagNode);
				}
				else if (tagName.equals(FCA_DRAWING_TAG)) {
					fcaDrawing = DOMUtils.getText(tagNode).equalsIgnoreCase("true");
				}
			} catch (NumberFormatException e) {
				SysInfo.logEvent(128, "Cannot parse polygon property: "
						+ tagName);
				SysInfo.logEvent(128, e);
				polygon = null;
			} catch (NoSuchElementException e) {
				SysInfo.logEvent(128,
						"Missing y coordinate in polygon property: " + tagName);
				SysInfo.logEvent(128, e);
				polygon = null;
			}
		}
		return polygon;
	}

	/**
	 * Constant names equal their tag strings, so getNasType(String) can map a child tag name
	 * straight to a type; toString gives the tag text, or "-" for NONE.
	 */
	public static enum NasType {
		/** The special NasType.NONE. */
		NONE("-"),
		FIX(NAS_FIX_TAG),
		SECTOR(NAS_SECTOR_TAG),
		TRACON(NAS_TRACON_TAG),
		AP_ARR(NAS_AP_ARR_TAG),
		AP_DEP(NAS_AP_DEP_TAG),
		SUA(NAS_SUA_TAG),
		AIRPORT(NAS_AIRPORT_TAG),
		BASE_SECTOR(NAS_BASE_SECTOR_TAG),
		BASE_TRACON(NAS_BASE_TRACON_TAG),
		ARTCC(NAS_ARTCC_TAG);

		private final String typeName;

		private NasType(String name) {
			typeName = name;
		}

		public String toString() {
			return typeName;
		}

		/**
		 * Indexes declaration order, so reordering the constants changes what each index means; an
		 * out-of-range index throws ArrayIndexOutOfBoundsException.
		 */
		public static NasType getNasType(int i)
		throws ArrayIndexOutOfBoundsException {
			return NasType.values()[i];
		}

		/**
		 * Matches Enum.name ignoring case and falls back to NONE for an unknown name; a null name
		 * also gives NONE, since equalsIgnoreCase returns false for null.
		 */
		public static NasType getNasType(String name) {
			NasType nasType = NONE;
			for (NasType t : NasType.values()) {
				if (t.name().equalsIgnoreCase(name)) {
					nasType = t;
					break;
				}
			}
			return nasType;
		}
	}

	/**
	 * Records which container tag produced fcaArea; like NasType, toString gives the tag text and
	 * NONE shows as "-".
	 */
	public static enum ContainerType {
		/** The special ContainerType.NONE. */
		NONE("-"),
		NAS(NAS_TAG),
		LINE(LINE_TAG),
		POLYGON(POLYGON_TAG),
		CIRCLE(CIRCLE_TAG);

		private final String typeName;

		private ContainerType(String name) {
			typeName = name;
		}

		public String toString() {
			return typeName;
		}

		/**
		 * Index lookup in declaration order, throwing ArrayIndexOutOfBoundsException outside 0 to
		 * 4.
		 */
		public static ContainerType getContainerType(int i)
		throws ArrayIndexOutOfBoundsException {
			return ContainerType.values()[i];
		}

		/**
		 * Case-insensitive match on the constant name, with NONE for an unknown or null name.
		 */
		public static ContainerType getContainerType(String name) {
			ContainerType containerType = NONE;
			for (ContainerType t : ContainerType.values()) {
				if (t.name().equalsIgnoreCase(name)) {
					containerType = t;
					break;
				}
			}
			return containerType;
		}
	}
}
