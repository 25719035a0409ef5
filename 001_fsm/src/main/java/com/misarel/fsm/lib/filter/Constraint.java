/*
 * Tests one attribute of a Filterable entry against a match value through a ConstraintOperator,
 * returning false from matches when no operator is set. initialize fills the attribute, operator
 * and value from ATTRIBUTE, OPERATOR and VALUE sub-parameters of a ConfigParam. The special values
 * updateTime and dataSetName are resolved from an ArrivalAirport. Their text is kept so that
 * update can refresh the value from a later airport.
 */
package com.misarel.fsm.lib.filter;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.genlib.util.ConfigParam;

import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * A filter describing a single attribute match.
 * 
 */
public class Constraint extends Filter {


	// Variables
	protected String attributeName;
	protected ConstraintOperator relationalOp;
	private Object matchValue;
	/**
	 * Holds the configured value text, not the resolved object; update compares it with updateTime
	 * and dataSetName to pick the airport field to copy again.
	 */
	private String matchValueName;

	// Constants
	private static final String FILTER_TYPE = "CONSTRAINT";
	/**
	 * Allocate a template 
	 */
	public Constraint() {
		filterType = FILTER_TYPE;
	}

	/**
	 * @param name
	 */
	public Constraint(String name) {
		super(name);
		filterType = FILTER_TYPE;
	}

	public Constraint(String name, ConstraintOperator op, Object value) {
		filterType = FILTER_TYPE;
		attributeName = name;
		relationalOp = op;
		matchValue = value;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public ConstraintOperator getRelationalOp() {
		return relationalOp;
	}

	public void setRelationalOp(ConstraintOperator relationalOp) {
		this.relationalOp = relationalOp;
	}

	public Object getMatchValue() {
		return matchValue;
	}

	public void setMatchValue(Object matchValue) {
		this.matchValue = matchValue;
	}

	public void update(ArrivalAirport ap) {
		// Before initialize has read a VALUE there is nothing to refresh; any other name leaves
		// matchValue unchanged.
		if (matchValueName == null) return;
		if (matchValueName.equals("updateTime")) {
			matchValue = ap.getUpdateTime();
		} else if (matchValueName.equals("dataSetName")) {
			matchValue = ap.getElementName();
		}
	}

	public String autoGenerateName() {
		// Needs relationalOp and matchValue set; isEmpty reports whether matchValue is still
		// missing.
		return attributeName + " " + relationalOp.opSymbol + " "+ matchValue.toString() ;
	}

	public boolean isEmpty() {
		return (matchValue == null);
	}

	public boolean matches(Filterable entry) {
		boolean match = false;
		if (relationalOp != null) {
			match = entry.constraintTrue(attributeName, relationalOp, matchValue);
		} else
		{
			SysInfo.logEvent(128, this.toString() +
			": relationalOp not set - match is false");
		}
		return match;
	}

	protected void initialize(ConfigParam cfg, ArrivalAirport ap)
	{
		ConfigParam item;
		String key;

		for (Iterator i = cfg.getSubParams().iterator(); i.hasNext(); )
		{
			item = (ConfigParam) i.next();
			key = item.getKey().toUpperCase();
			// A key with no value is skipped, so any value set earlier for that key stays in
			// place.
			if (item.getValue() == null)
			{
				SysInfo.logEvent(64,
						"No value specified for constraint " + key + " - ignored.");
				continue;
			}

			if (key.equals("ATTRIBUTE"))
			{
				attributeName = item.getValue();
			} else if (key.equals("OPERATOR"))
			{
				relationalOp = ConstraintOperator.getOperator(item.getValue());
				if (relationalOp == null)
				{
					SysInfo.logEvent(128, "Operator not found: " + item.getValue());
				}
			} else if (key.equals("VALUE"))
			{
				StringTokenizer tok = new StringTokenizer(item.getValue());

				// Determine java class of matchValue.  If the class matters, then it
				// must be the first token followed by the value token.  If only one
				// token is present, it is the value and a String is assumed.
				String matchValueType = tok.nextToken();
				Object value;
				// For example "java.lang.Integer 42" gives type java.lang.Integer and value "42",
				// while a lone "updateTime" becomes a String; tokens after the second are ignored.
				if (!tok.hasMoreTokens()) {
					value = matchValueType;
					matchValueType = "java.lang.String";
				} else {
					value = tok.nextToken();
				}

				if (!matchValueType.equals("java.lang.String")) {
					try {
						Class mvClass = Class.forName(matchValueType);
						// The named class needs a public constructor taking one String; if
						// reflection fails, value stays the token text.
						value = mvClass.getConstructor(String.class).newInstance(value);
					} catch (Exception e) {
						SysInfo.logEvent(64,
								"Could not construct specified constraint value type: " + matchValueType +
						"\nsetting value to String representation");
					}
				}

				// String.equals is true only for a String value, so a value built as another class
				// never takes these branches.
				if (value.equals("updateTime")) {
					if (ap != null) {
						// The airport is handed this constraint, and matchValue is not set here.
						ap.setConstraintUpdateTime(this);
					} else {
						matchValue = value;
						SysInfo.logEvent(64,
						"Could not construct constraint value type updateTime: airport is null");
					}
				} else if (value.equals("dataSetName")) {
					if (ap != null) {
						matchValue = ap.getElementName();
					} else {
						matchValue = value;
						SysInfo.logEvent(64,
						"Could not construct constraint value type dataSetName: airport is null");
					}
				} else {
					matchValue = value;
				}
				// Keep this independently of matchValue, so we know what fields to update
				matchValueName = value.toString();
			} else 
			{
				SysInfo.logEvent(64, "Unknown constraint key: " + key + " - ignored");
			}
		}
	}

	public String toFullString(String indent) {
		StringBuffer out = new StringBuffer(indent).append(this.toString());
		String indent2 = "\n" + indent + "    ";
		out.append('\n').append(indent).append('{');
		out.append(indent2).append("ATTRIBUTE ").append(attributeName);
		out.append(indent2).append("OPERATOR ").append(relationalOp);
		out.append(indent2).append("VALUE "); 
		// Fails if matchValue is null, so this is only usable after a value has been set.
		out.append(matchValue.getClass().getName()).append(' ');
		out.append(matchValue).append('\n');
		out.append(indent).append("}\n");

		return out.toString();
	}

}
