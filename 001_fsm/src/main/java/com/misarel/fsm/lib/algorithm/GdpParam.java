/*
 * Holds the settings of a ground-delay program at one arrival airport and converts them between
 * three forms: the fields, an XML element (loadElement and getElement) and a keyword text block
 * (parseParameterToken and toString). check4Errors and check4Warnings validate the settings into
 * message lists, and check4Errors finishes by running checkValid. The exemptBy methods test one
 * flight record each and add an ExemptStatus when it matches; constructModelInstance hands this
 * object to a GdpAnalysis. Most collection setters clear and refill a list this object owns, and
 * most getters return copies. The minute-floored ADL time in mAdlTime must be refreshed through
 * setAdlUpdateTime before checkValid or exemptByDepTime compare against it.
 */
package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.AirportInfo;
import com.misarel.fsm.lib.airport.AirportInfoDB;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.util.DefaultGDPTime;
import com.misarel.fsm.lib.algorithm.util.DefaultValues;
import com.misarel.fsm.lib.algorithm.util.ProgramRate;
import com.misarel.fsm.lib.algorithm.util.SlotParam;
import com.misarel.fsm.lib.center.CenterInfoDB;
import com.misarel.fsm.lib.flt.ExemptStatus;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

// This is the GDP program parameters.
public class GdpParam extends CompParam implements ProgData, SlotParam
{
  // -------------------------------------------------------------------------------------------------------------------
  // Constants
  // -------------------------------------------------------------------------------------------------------------------
  private static final long serialVersionUID = -2518061614370153970L;
  
  // XML elements for program parameters
  protected static String LAST_GDP_END_TIME_TAG         = "lastGdpEnd";
  /**
   * Only the exact text "y" under these tags sets the matching purge flag on load; any other text
   * clears it, and getElement writes "y" or "n".
   */
  protected static final String PURGE_BEFORE_REVISION_TAG = "purgeBeforeRev";
  protected static final String PURGE_AFTER_REVISION_TAG  = "purgeAfterRev";
  
  /**
   * loadElement skips an element with this tag without reading it, and getElement never writes
   * one.
   */
  protected static String EXEMPT_BY_DEPARTURE_TIME_TAG = "exptByDepTime";
  protected static String EXEMPT_GS_BY_STATUS_TAG      = "exptGsByStatus";
  protected static String EQP_TYPE_TAG      = "eqType";
  protected static String MAX_DELAY_TAG     = "maxDelay";
  protected static String INCLUDED_ARRIVAL_FIXES_TAG    = "inArrFix";
  protected static String INCLUDED_CARRIERS_TAG         = "inCarrier";
  protected static String EXEMPTED_FLIGHTS_TAG          = "exptFlights";
  protected static String INCLUDED_AIRPORTS_TAG         = "inAirports";
  protected static String INCLUDED_AIRPORTS_KEYWORD_TAG = "inAirportKeyword";
  protected static String IF_DISTANCE_KEYWORD_TAG       = "ifDistanceKeyword";
  protected static String EXEMPTED_AIRPORTS_TAG         = "exptAirports";
  protected static String IF_DISTANCE_AIRPORTS_TAG      = "ifDistanceAirports";
  protected static String INCLUDED_CENTERS_TAG          = "inCenters";
  protected static String INCLUDED_CENTERS_KEYWORD_TAG  = "ctrKeyword";
  protected static String EXEMPTED_CENTERS_TAG          = "exptCenters";
  protected static String EXEMPTED_AFP_TAG          = "exptAFPs";
  protected static String EXEMPTED_CTOP_TAG         = "exptCTOPs";
  protected static String EXEMPTED_ETE_TIME_TAG     = "exptEteTime";
  protected static String EXEMPTION_DISTANCE_TAG    = "distance";
  /**
   * loadElement skips this element too, and getElement writes no such child.
   */
  protected static String EXEMPT_CATEGORIES_TAG     = "exemptSchedUser";
  protected static String KEEP_ADL_AAR_TAG          = "keepADLAAR";
  
  /**
   * loadElement rejects any element whose tag name differs from this one, and getRootTag reports
   * it.
   */
  public static String ROOT_TAG = "GDP_Parameters";

  // tags for parsing program parameters
  public static final String START_GDP_PARAMS  = "START_GDP_PARAMS";
  /**
   * Keywords of the text form: toString begins lines with them and parseParameterToken matches the
   * same words when reading a block back.
   */
  public static final String DELAY_CEILING     = "DELAY_CEILING";
  public static final String OPERATION_TYPE    = "OPERATION_TYPE";
  public static final String GS_BY_STATUS      = "GS_BY_STATUS";
  public static final String LAST_GDP_END_TIME = "LAST_GDP_END_TIME";
  public static final String EXEMPT_AFP        = "EXEMPT_AFP";
  public static final String EXEMPT_CTOP       = "EXEMPT_CTOP";
  public static final String SET_AAR           = "SET_AAR";
  public static final String END_GDP_PARAMS    = "END_GDP_PARAMS";
  
  /**
   * Measured in hours; check4Warnings compares the program length against 24 * 60 * 60 * 1000 =
   * 86,400,000 ms.
   */
  protected static final int GDP_DURATION_WARNING = 24;

  // -------------------------------------------------------------------------------------------------------------------
  // Instance variables
  // -------------------------------------------------------------------------------------------------------------------
  private Collection<String> exemptSchedUser;    // list of categories of schedule user to be exempted
  /**
   * Chosen by DEP_EXEMPT_TYPE in the text form: "By_Time" sets it, and any other value clears it.
   */
  private boolean exptByDepTime;            // true if GS exemption is by departure time
  private boolean exptGsByStatus;        // true if exempting GS flights by status is enabled
  /**
   * Holds BAD_TIME_IN_MILLIS when no time is set; the text form then writes "NA", and reading "NA"
   * back restores BAD_TIME_IN_MILLIS.
   */
  private long lastGdpEnd;                  // last time to compress to, by default
  /**
   * exemptByEquip acts only on ALL, JET_ONLY and PROP_ONLY; any other value exempts no flight.
   */
  private int eqType;                        // equipment type qualifiers
  /**
   * Within this class the value is only stored, validated by nothing and written as DELAY_CEILING
   * or maxDelay.
   */
  private int maxDelay;                    // maximum assigned ground delay (minutes)
  private String inArrFix;                  // included arrival fix
  private String inCarrier;                // includes a single carrier, default is "ALL"
  /**
   * Values loaded from XML pass through FlightRecord.stripCallSigns first; exemptBySpecific
   * matches flight EtmsIDs against them.
   */
  private Collection<String> exptFlights;                // contains a list of FAA EtmsID
  /**
   * Matched against a flight's origin by includedByAirports, which both the facility test and the
   * center exemption consult.
   */
  protected Collection<String> inAirports;     // includes airport
  protected Collection<String> exptAirports;    // exempt airport

  // contains airports which should be treated as in airports if the distance 
  // exemption model is being used, otherwise it is treated as an exempt airport
  private Collection<String> ifDistanceAirports; 

  /**
   * These keyword fields are only stored and serialized here; none of the exemption tests read
   * them.
   */
  private String inAirportKeyword;          // used to (re)set inAirports. Stores either MANUAL or a club/group name
  private String ifDistanceKeyword;         // used to (re)set ifDistanceAirports. Stores either MANUAL or a club/group name
  private String ctrKeyword;
  protected Collection<String> inCenters;     // includes Center
  protected Collection<String> exptCenters;    // exempt Center
  /**
   * In minutes; 0 turns the ETE exemption off because exemptByEte requires a positive value.
   */
  private int exptEteTime;                  // exempt Impute ETE longer than xxx minutes
  private ProgramRate programRate;              // program rates for this simulation
  /**
   * Any nonzero value also turns on the inherited by-distance flag through setExptDistance.
   */
  private int mDistance;                    // Exemption distance in nautical miles, or zero

  // USA centers; flights within <mDistance> from other centers are exempt unless their origin is an if-distance airport
  private List mUsaCenters;

  /**
   * Kept apart from the superclass's copy so the comparisons in checkValid, check4Warnings and
   * exemptByDepTime use whole minutes.
   */
  private long mAdlTime = FlightTime.BAD_TIME_IN_MILLIS;   // ADL update time floored to minutes
  private boolean purgeBeforeRev;
  private boolean purgeAfterRev;
  /**
   * Program cancellation time checked by checkValid; the airport constructor starts it at the
   * program start time.
   */
  private transient long assumedCnxTime = FlightTime.BAD_TIME_IN_MILLIS;
  /**
   * Unlike the other lists, these two are returned as the live lists by their getters, so callers
   * can change them in place.
   */
  private List<String> exemptAFPs;
  private List<String> exemptCTOPs;
  /**
   * True means "ADL" in the SET_AAR text line, false means "PR"; setInitialValues derives it from
   * the airport's isAirspace.
   */
  private boolean keepADLAAR;

  // -------------------------------------------------------------------------------------------------------------------
  // Constructors
  // -------------------------------------------------------------------------------------------------------------------
  public GdpParam()
  {
  }

  /**
   * Passes the element name to the superclass and adds nothing of its own.
   */
  public GdpParam( String elementName )
  {
    super( elementName );
  }

  // constructor
  public GdpParam( ArrivalAirport ea )
  {
    // Once the superclass constructor has run, the cancellation time defaults to the program start
    // and the ADL time is read back from the superclass so this class keeps its minute-floored
    // copy.
    super( ea );
    setAssumedCnxTime( getStartTimeInMillis() );
    setLastGdpEndTime( ea.getLastGdpEndTime() );
    setAdlUpdateTime ( super.getAdlUpdateTimeInMillis() );
  }
  
  /**
   * Builds from a stored element; only the ADL time is floored here, since everything else comes
   * from the superclass.
   */
  public GdpParam( Element el, FlightTime liveFT )
  {
    super( el, liveFT );
    setAdlUpdateTime ( super.getAdlUpdateTimeInMillis() );
  }

  // constructor
  public GdpParam( String elName, FlightTime start, String by, FlightTime end, ArrivalAirport.ParamType ftp )
  {
    // Delegates to the four-argument constructor and then records the program action type.
    this( elName, start, by, end );
    setProgramActionType( ftp );
  }

  // constructor
  public GdpParam( String elName, FlightTime start, String by, FlightTime end )
  {
    super( elName, start, by, end );
  }

  // initialize the class variables
  @Override
  protected void init()
  {
    // Resets every field of this class after the superclass's own init, so the collections are
    // empty, the carrier and arrival fix are "ALL" and the keywords are "MANUAL".
    super.init();
    exemptSchedUser   = new ArrayList<String>();
    // gaapDelayLimit is inherited; only its default value is set here.
    gaapDelayLimit = DefaultValues.getDefaultGaapDlyLimit();
    exptByDepTime     = true;
    exptGsByStatus    = false;
    lastGdpEnd        = FlightTime.BAD_TIME_IN_MILLIS;
    eqType            = ALL;
    maxDelay          = DefaultValues.getDefaultDlyCeiling();
    inArrFix          = "ALL";
    inCarrier         = "ALL";
    exptFlights       = new ArrayList<String>();
    inAirports        = new ArrayList<String>();
    exptAirports      = new ArrayList<String>();
    ifDistanceAirports= new ArrayList<String>();
    inAirportKeyword  = "MANUAL";
    ifDistanceKeyword = "MANUAL";
    ctrKeyword        = "MANUAL";
    inCenters         = new ArrayList<String>();
    exptCenters       = new ArrayList<String>();
    exptEteTime       = 0;
    programRate       = new ProgramRate();
    exemptAFPs        = new ArrayList<String>();
    exemptCTOPs       = new ArrayList<String>();

    // default operation type is RBS++
    setOperationType( BaseModel.RBS2 );

    setPlusTime( 45 );  // assign non-zero value to improve algorithm convergence

    // If CenterInfoDB is not available, mUsaCenters stays null; the distance branch of
    // exemptByFacility then logs instead of applying its facility exemption.
    if( CenterInfoDB.instance() != null )
    {
      mUsaCenters = CenterInfoDB.instance().getCountryCenterList( "USA" );
    }
    else
    {
      String msg = "GdpParam.Init(): CenterInfoDB equals null";
      SysInfo.logEvent( 128, msg );
    }
  }

  // set initial values of GdpParameters
  @Override
  protected void setInitialValues( ArrivalAirport ea )
  {
    // Looks up the airport's center and country: a non-USA airport gets distance 0, which turns
    // by-distance off, while a USA airport gets INITIAL_DEFAULT_DISTANCE, a value check4Errors
    // refuses so that the user must pick a real one.
    super.setInitialValues( ea );
    FlightTime lt = new FlightTime( getDataTimeInMillis() );
    AirportInfo ai = AirportInfoDB.instance().getAirportInfo( ea.getElementName() );
    
    // if the airport is not in the US set the exemption distance to 0
    if( !CenterInfoDB.instance().getCenterInfo( ai.getCenter() ).getCountry().equals( "USA" ) )
    {
      setExptDistance( 0 );
    }    
    else
      setExptDistance( DefaultValues.INITIAL_DEFAULT_DISTANCE );
    
    // Whether the airport is airspace decides whether the ADL rate is kept.
    keepADLAAR = ea.isAirspace();
    
    // The program rates are seeded from the model's 15-minute AAR, pop-up and pop-up reserve
    // values at the hour index of the data time.
    int hi = ea.hourIndex( lt );
    getProgramRate().setProgramRates( lt.getTimeInMillis(), ea.getModelAAR15( hi ), ea.getModelPopUp15( hi ),
        ea.getModelPopUpReserve15( hi ) );
  }

  /**
   * Reads each child in turn: the nested CompParam element goes to the superclass, and each known
   * tag sets one field. An unknown tag throws, and date or number parse failures are rethrown as
   * IllegalArgumentException naming the tag and its text, so a bad file stops at its first faulty
   * child and earlier children stay applied.
   */
  @Override
  public void loadElement( Element el ) throws IllegalArgumentException
  {
    if( el == null )
      throw new IllegalArgumentException( "GdpParam.loadElement: element is null" );

    if( !el.getTagName().equals( ROOT_TAG ) )
      throw new IllegalArgumentException( "GdpParam.loadElement: element is not " + ROOT_TAG );

    for( Iterator it = DOMUtils.childIterator( el ); it.hasNext(); )
    {
      Element child = (Element) it.next();
      String childName = child.getTagName();
      try
      {
        if( childName.equals( CompParam.ROOT_TAG ) )
        {
          super.loadElement( child );
        }
        else if( childName.equals( LAST_GDP_END_TIME_TAG ) )
        {
          setLastGdpEndTime( getTimeInMillis( DOMUtils.getText( child ) ) );
        }
        else if( childName.equals( PURGE_BEFORE_REVISION_TAG ) )
        {
          // Only the lowercase text "y" counts as true here, whereas the text form accepts "Y" in
          // any case.
          purgeBeforeRev = DOMUtils.getText( child ).equals( "y" );
        }
        else if( childName.equals( PURGE_AFTER_REVISION_TAG ) )
        {
          purgeAfterRev = DOMUtils.getText( child ).equals( "y" );
        }
        else if( childName.equals( EXEMPT_BY_DEPARTURE_TIME_TAG ) )
        {
          isExptByDepTime( DOMUtils.getText( child ).equals( "y" ) );
        }
        else if( childName.equals( EXEMPT_GS_BY_STATUS_TAG ) )
        {
          continue;
        }
        else if( childName.equals( EQP_TYPE_TAG ) )
          setEqType( BaseModel.getEqType( DOMUtils.getText( child ) ) );
        
        else if( childName.equals( MAX_DELAY_TAG ) )
          setMaxDelay( DOMUtils.getInt( child ) );
        
        else if( childName.equals( INCLUDED_ARRIVAL_FIXES_TAG ) )
          setInArrFix( DOMUtils.getText( child ) );
        
        else if( childName.equals( INCLUDED_CARRIERS_TAG ) )
          setInCarrier( DOMUtils.getText( child ) );
        
        else if( childName.equals( EXEMPTED_FLIGHTS_TAG ) )
          setExemptedFlights( FlightRecord.stripCallSigns( getCollectionFromElement( child ) ) );
        
        else if( childName.equals( INCLUDED_AIRPORTS_TAG ) )
          setIncludedAirports( getCollectionFromElement( child ) );
        
        else if( childName.equals( INCLUDED_AIRPORTS_KEYWORD_TAG ) )
          setIncludedAirportKeyword( DOMUtils.getText( child ) );
         
        else if( childName.equals( IF_DISTANCE_KEYWORD_TAG ) )
          setIfDistanceKeyword( DOMUtils.getText( child ) );
        
        else if( childName.equals( EXEMPTED_AIRPORTS_TAG ) )
          setExemptedAirports( getCollectionFromElement( child ) );
        
        else if( childName.equals( IF_DISTANCE_AIRPORTS_TAG ) )
            setIfDistanceAirports( getCollectionFromElement( child ) );
        
        else if( childName.equals( INCLUDED_CENTERS_TAG ) )
          setIncludedCenters( getCollectionFromElement( child ) );
        
        else if( childName.equals( INCLUDED_CENTERS_KEYWORD_TAG ) )
          setIncludedCenterKeyword( DOMUtils.getText( child ) );
        
        else if( childName.equals( EXEMPTED_CENTERS_TAG ) )
          setExemptedCenters( getCollectionFromElement( child ) );
        
        else if( childName.equals( EXEMPTED_AFP_TAG ) )
          setExemptAFPs( getCollectionFromElement( child ) );
        
        else if( childName.equals( EXEMPTED_CTOP_TAG ) )
          setExemptCTOPs( getCollectionFromElement( child ) );
        
        else if( childName.equals( EXEMPTED_ETE_TIME_TAG ) )
          setExptEteTime( DOMUtils.getInt( child ) );
        
        else if( childName.equals( ProgramRate.PROGRAM_RATE_START_TAG ) )
          programRate.setStartTime( getTimeInMillis( DOMUtils.getText( child ) ) );
        
        else if( childName.equals( ProgramRate.PROGRAM_RATE_TAG ) || childName.equals( "mAar" ) )
          // Compatible with XML file from older version
          getProgramRate().setProgramRates( get2DIntArrayFromElement( child ) );
        
        else if( childName.equals( ProgramRate.POPUP_FACTOR_TAG ) )
          getProgramRate().setPopupFactors( get2DIntArrayFromElement( child ) );
        
        else if( childName.equals( ProgramRate.POPUP_RESERVE_TAG ) )
          getProgramRate().setPopupReserveRates( get2DBigDecimalArrayFromElement( child ) );
        else if( childName.equals( KEEP_ADL_AAR_TAG ) )
          keepADLAAR = DOMUtils.getText( child ).equals( "y" );
        else if( childName.equals( EXEMPTION_DISTANCE_TAG ) )
          setExptDistance( DOMUtils.getInt( child ) );
        else if( childName.equals( EXEMPT_CATEGORIES_TAG ) )
          continue;
        else
          throw new IllegalArgumentException(
                  "GdpParam.loadElement: unrecognized element \"" + childName + "\"" );
      }
      catch( ParseException pe )
      {
        // Wraps the parse failure so that callers handle a single exception type for any bad
        // input.
        throw new IllegalArgumentException(
                ": GdpParam.loadElement: " + childName + ": malformed date: \"" + DOMUtils.getText( child ) + "\": " +
                pe.toString() );
      }
      catch( NumberFormatException nfe )
      {
        throw new IllegalArgumentException(
                ": GdpParam.loadElement: " + childName + ": malformed number: \"" + DOMUtils.getText( child ) + "\": " +
                nfe.toString() );
      }
    }
  }
  
  /**
   * Update cumulative start and end times.
   */
  @Override
  public void updateCumulativeTimes( ArrivalAirport ea )
  {
    // The first time, or whenever either cumulative bound is unset, both bounds copy the current
    // program. Later calls only widen them unless a purge flag forces that side to the current
    // value; for example, with a cumulative window of 1200-1800 and a revision to 1300-1700 the
    // window stays 1200-1800, but with purgeAfterRev set the end becomes 1700.
    super.updateCumulativeTimes( ea );

    if( cumlStart == FlightTime.BAD_TIME_IN_MILLIS ||
        cumlEnd   == FlightTime.BAD_TIME_IN_MILLIS )
    {
      cumlStart = startTime;
      cumlEnd   = endTime;
    }
    else
    {
      if( purgeBeforeRevision() || startTime < cumlStart )
        cumlStart = startTime;
      
      if( purgeAfterRevision() || endTime > cumlEnd )
        cumlEnd = endTime;
    }
  }
  
  /**
   * Records the duplicate on the model this object is associated with, so that model must exist
   * when this is called.
   */
  @Override
  public void duplicateSlotTime( FlightTime slot )
  {
    // Duplicate slot time in the model.
    getAssociatedModel().addDuplicateSlotTime( slot );
  }
  
  @Override
  public long getEndTimeInMillis()
  {
    // Returns the raw endTime field directly.
    return endTime;
  }
  
  @Override
  public Collection<String>  getExemptSchedUser()
  {
    // Returns a copy, so changes made by the caller do not reach this object.
    return new ArrayList<String>(exemptSchedUser);
  }
  
  @Override
  public void setExemptSchedUser( Collection<String> c )
  {
    // Replaces the contents instead of the list itself; a null argument leaves the list empty.
    exemptSchedUser.clear();
    
    if( c != null )
      exemptSchedUser.addAll( c );
  }

  public long getLastGdpEndTime()
  {
    return lastGdpEnd;
  }

  public String getLastGdpEndTimeString()
  {
    // Switches the inherited formatter to a day-hour-minute pattern before use; later users of
    // simpleDateFormat see that pattern.
    simpleDateFormat.applyPattern( "ddHHmm" );
    return getLastGdpEndTimeString( simpleDateFormat );
  }

  public String getLastGdpEndTimeString( DateFormat sdf )
  {
    // "NA" is returned when the stored time is BAD_TIME_IN_MILLIS.
    String retStr = "NA";
    FlightTime ft = new FlightTime( getLastGdpEndTime() );
    if( !ft.isBadFT() )
    {
      retStr = ft.toString( sdf );
    }
    return retStr;
  }
  
  public void setLastGdpEndTime( long t )
  {
    this.lastGdpEnd = t;
  }
  
  public int getExptEteTime()
  {
    return exptEteTime;
  }
  
  public void setExptEteTime( int exptEteTime )
  {
    this.exptEteTime = exptEteTime;
  }
  
  public void setOpType( String opType )
  {
    // Matched case-insensitively; "RBS++" selects RBS2, and an unrecognized string leaves the
    // operation type unchanged.
    if( opType.equalsIgnoreCase( "AFP" ) )
      setOperationType( BaseModel.AFP );
    else if( opType.equalsIgnoreCase( "RBS" ) )
      setRBS();
    else if( opType.equalsIgnoreCase( "RBS++" ) )
      setRBS2();
  }

  public void setRBS()
  {
    setOperationType( BaseModel.RBS );
  }

  public void setRBS2()
  {
    setOperationType( BaseModel.RBS2 );
  }
  
  @Override
  public int getEqType()
  {
    return eqType;
  }

  public void setEqType( int t )
  {
    eqType = t;
  }
  
  @Override
  public void setEqType( String t )
  {
    // The text is turned into the code by BaseModel.getEqType, the same conversion loadElement
    // uses.
    eqType = BaseModel.getEqType( t );
  }
  
  @Override
  public String getInArrFix()
  {
    return inArrFix;
  }
  
  @Override
  public void setInArrFix( String inArrFix )
  {
    this.inArrFix = inArrFix;
  }
  
  @Override
  public String getInCarrier()
  {
    return inCarrier;
  }
  
  @Override
  public void setInCarrier( String inCarrier )
  {
    this.inCarrier = inCarrier;
  }
  
  public int getMaxDelay()
  {
    return maxDelay;
  }
  
  public void setMaxDelay( int t )
  {
    maxDelay = t;
  }
  
  @Override
  public ProgramRate getProgramRate()
  {
    return programRate;
  }

  @Override
  public boolean isExptByDepTime()
  {
    return exptByDepTime;
  }
  
  @Override
  public void isExptByDepTime( boolean exemptByDepTime )
  {
    this.exptByDepTime = exemptByDepTime;
  }
  
  public boolean isExptGsByStatus()
  {
    return exptGsByStatus;
  }
  
  public void isExptGsByStatus( boolean exemptGsByStatus )
  {
    this.exptGsByStatus = exemptGsByStatus;
  }

  @Override
  public String getIncludedAirportKeyword()
  {
    return inAirportKeyword;
  }
  
  @Override
  public void setIncludedAirportKeyword( String inAirportKeyword )
  {
    this.inAirportKeyword = inAirportKeyword;
  }
  
  @Override
  public String getIfDistanceKeyword()
  {
    return ifDistanceKeyword;
  }
  
  @Override
  public void setIfDistanceKeyword(String ifDistanceKeyword)
  {
    this.ifDistanceKeyword = ifDistanceKeyword;
  }
  
  @Override
  public String getIncludedCenterKeyword()
  {
    return ctrKeyword;
  }
  
  public String getIncludedCentersString()
  {
    StringBuffer sb = new StringBuffer();
    // Each name is followed by a space, so ["A", "B"] gives "A B " and an empty list gives "".
    for( String center : inCenters )
    {
      sb.append( center ).append( ' ' );
    }
    return sb.toString();
  }

  @Override
  public void setIncludedCenterKeyword( String inCenterKeyword )
  {
    this.ctrKeyword = inCenterKeyword;
  }
  
  
  @Override
  public Collection<String> getIncludedCenters()
  {
    return new ArrayList<String>(inCenters);
  }
  
  @Override
  public void setIncludedCenters( Collection<String> inCenters )
  {
    this.inCenters.clear();
    
    if( inCenters != null )
      this.inCenters.addAll( inCenters );
  }
  
  @Override
  public Collection<String> getExemptedCenters()
  {
    return new ArrayList<String>(exptCenters);
  }
  
  public String getExemptedCentersString()
  {
    StringBuffer sb = new StringBuffer();
    for (String center : exptCenters)
    {
      sb.append(center).append(' ');
    }
    return sb.toString();
  }

  @Override
  public void setExemptedCenters(Collection<String> exptCenters)
  {
    this.exptCenters.clear();
    if (exptCenters != null)
      this.exptCenters.addAll(exptCenters);
  }
  
  @Override
  public Collection<String> getIncludedAirports()
  {
    return new ArrayList<String>(inAirports);
  }
  
  /**
   * Included airports plus, when a distance exemption is used, the if-distance airports within that distance.
   */
  public Collection<String> getAllIncludedAirports()
  {
    // Starts from a copy of inAirports; with a positive distance it appends the if-distance
    // airports that collectAirportsInDistance returns, without removing duplicates.
    ArrayList<String> allIncludedAirports = new ArrayList<String>(inAirports);
    
    if(mDistance > 0)
      allIncludedAirports.addAll(collectAirportsInDistance( mDistance, ifDistanceAirports ));
    
    return allIncludedAirports;
  }
  
  public String getIncludedAirportsString()
  {
    StringBuffer sb = new StringBuffer();
    for (String apt : inAirports)
    {
      sb.append(apt).append(' ');
    }
    return sb.toString();
  }

  @Override
  public void setIncludedAirports(Collection<String> inAirports)
  {
    this.inAirports.clear();
    if (inAirports != null)
      this.inAirports.addAll(inAirports);
  }
  
  @Override
  public Collection<String> getExemptedAirports()
  {
    return new ArrayList<String>(exptAirports);
  }
  
  public String getExemptedAirportsString()
  {
    StringBuffer sb = new StringBuffer();
    for (String apt : exptAirports) 
    {
      sb.append(apt).append(' ');
    }
    return sb.toString();
  }
  
  @Override
  public Collection<String> getIfDistanceAirports()
  {
    return new ArrayList<String>(ifDistanceAirports);
  }
  
  public String getIfDistanceAirportsString()
  {
    StringBuffer sb = new StringBuffer();
    
    for (String apt : ifDistanceAirports)
    {
      sb.append(apt).append(' ');
    }
    return sb.toString();
  }
  
  @Override
  public void setExemptedAirports( Collection<String> exptAirports )
  {
    this.exptAirports.clear();
    
    if( exptAirports != null )
      this.exptAirports.addAll( exptAirports );
  }
  
  @Override
  public void setIfDistanceAirports( Collection<String> ifDistanceAirports )
  {
    this.ifDistanceAirports.clear();
    
    if( ifDistanceAirports != null )
      this.ifDistanceAirports.addAll( ifDistanceAirports );
  }

  @Override
  public Collection<String> getExemptedFlights()
  {
    return new ArrayList<String>(exptFlights);
  }
  
  public String getExemptedFlightsString()
  {
    StringBuffer sb = new StringBuffer();
    for (String fl : exptFlights)
    {
      sb.append(fl).append(' ');
    }
    return sb.toString();
  }

  @Override
  public void setExemptedFlights(Collection<String> exptFlights)
  {
    this.exptFlights.clear();
    if (exptFlights != null)
      this.exptFlights.addAll(exptFlights);
  }
  
  @Override
  public int getExptDistance()
  {
    return mDistance;
  }
   
  @Override
  public void setExptDistance(int mDistance)
  {
    this.mDistance = mDistance;
    // Any nonzero distance, negative ones included, turns by-distance on, and exactly 0 turns it
    // off.
    setIsByDistance( this.mDistance != 0 );
  }

  /**
   * Set ADL update time. Floor the time to minutes.
   * @param t ADL update time in msec.
   */
  @Override
  public void setAdlUpdateTime(long t)
  {
    // The superclass keeps the exact time, while mAdlTime drops seconds and milliseconds, so
    // 12:34:56.789 becomes 12:34:00.000.
    super.setAdlUpdateTime(t);
    FlightTime ft = new FlightTime(t);
    ft.clear(Calendar.SECOND);
    ft.clear(Calendar.MILLISECOND);
    mAdlTime = ft.getTimeInMillis();
  }
  
  @Override
  public long getAdlUpdateTimeInMillis()
  {
    return mAdlTime;
  }
  
  public boolean purgeBeforeRevision()
  {
    return purgeBeforeRev;
  }

  public void purgeBeforeRevision( boolean flag )
  {
    this.purgeBeforeRev = flag;
  }
  
  public boolean purgeAfterRevision()
  {
    return purgeAfterRev;
  }
  
  public void purgeAfterRevision( boolean flag )
  {
    this.purgeAfterRev = flag;
  }
  
  public long getAssumedCnxTime()
  {
    return assumedCnxTime;
  }
  
  public void setAssumedCnxTime( long assumedCnxTime )
  {
    this.assumedCnxTime = assumedCnxTime;
  }
  
  public boolean getKeepADLAAR()
  {
    return keepADLAAR;
  }
  
  public void setKeepADLAAR( boolean keepADLAAR )
  {
    this.keepADLAAR = keepADLAAR;
  }
  
  public void setKeepADLAAR(String state)
  {
    // Only exactly "ADL" keeps the ADL rate; any other text, including "adl", selects the program
    // rate.
    setKeepADLAAR(state.equals("ADL") ? true : false);
  }

  @Override
  public BaseModel constructModelInstance( ArrivalAirport arpt )
  {
    // The new analysis receives this parameter object, so later changes made here are visible to
    // that model.
    return new GdpAnalysis( arpt, this );
  }
  
  @Override
  protected void parseParameterToken( String ll, String kwd, StringTokenizer stkn, StringTokenizer stkn2, FlightTime lt, String dtf )
  {
    // Tries the program-scope keywords first, then this class's own keywords, and passes anything
    // else to the superclass; each branch takes its value from the tokens after the keyword, and
    // the rate sections read from the second tokenizer.
    if( parseProgramScopeToken( ll, kwd, stkn, this ) )
    {
      // parsing done in the parseProgramScopeToken function
    }
    else if( ll.equals( "EXEMPT_TYPE" ) )
    {
      // Only "By_Tiers" acts, setting the distance to 0 and so turning by-distance off; any other
      // value leaves the distance as it was.
      if( stkn.nextToken().equals( "By_Tiers" ) )
      {
        setExptDistance( 0 );
      }
    }
    else if( ll.equals( "PURGE_BEFORE_REVISION" ) )
    {
      // A missing value token makes nextToken throw NoSuchElementException out of this method.
      purgeBeforeRev = stkn.nextToken().equalsIgnoreCase( "Y" );
    }
    else if( ll.equals( "PURGE_AFTER_REVISION" ) )
    {
      purgeAfterRev = stkn.nextToken().equalsIgnoreCase( "Y" );
    }
    else if( ll.equals( DELAY_CEILING ) )
    {
      // A non-numeric ceiling makes Integer.parseInt throw NumberFormatException to the caller.
      setMaxDelay( Integer.parseInt( stkn.nextToken() ) );
    }
    else if( ll.equals( OPERATION_TYPE ) )
    {
      setOpType( stkn.nextToken() );
    }
    else if( ll.equals( SET_AAR ) )
    {
      setKeepADLAAR( stkn.nextToken() );
    }
    else if( ll.equals( "START_PROGRAM_RATE" ) )
    {
      programRate.parsePRString( stkn2 );
    }
    else if( ll.equals( "START_POPUP_FACTOR" ) )
    {
      programRate.parsePopString( stkn2 );
    }
    else if( ll.equals( "START_RESERVED_RATE" ) )
    {
      programRate.parsePopReserveString( stkn2 );
    }
    else if( ll.equals( "DEP_EXEMPT_TYPE" ) )
    {
      // Any value other than "By_Time" switches the exemption to departure status.
      if( stkn.nextToken().equals( "By_Time" ) )
      {
        isExptByDepTime( true );
      }
      else
      {
        isExptByDepTime( false );
      }
    }
    else if( ll.equals( GS_BY_STATUS ) )
    {
      // ignored
    }
    else if( ll.equals( LAST_GDP_END_TIME ) )
    {
      String timeStr = stkn.nextToken();
      // "NA" mirrors the way toString writes an unset time; other values are parsed with
      // DTF_MEDIUM, the format toString uses.
      if( timeStr.equals( "NA" ) )
      {
        setLastGdpEndTime( FlightTime.BAD_TIME_IN_MILLIS );
      }
      else
      {
        setLastGdpEndTime( (new FlightTime( timeStr, DTF_MEDIUM )).getTimeInMillis() );
      }
    }
    else if( ll.equals( EXEMPT_AFP ) )
    {
      // The list is cleared before the tokens are added, so a keyword with no IDs after it empties
      // the list.
      exemptAFPs.clear();
      while( stkn.hasMoreTokens() )
      {
        String afpExptID = stkn.nextToken();
        exemptAFPs.add( afpExptID );
      }
    }
    else if( ll.equals( EXEMPT_CTOP ) )
    {
      exemptCTOPs.clear();
      while( stkn.hasMoreTokens() )
      {
        String ctopExptID = stkn.nextToken();
        exemptCTOPs.add( ctopExptID );
      }
    }
    else
    {
      super.parseParameterToken( ll, kwd, stkn, stkn2, lt, dtf );
    }
  }

  public List<String> getExemptAFPs()
  {
    // Returns the live list rather than a copy.
    return exemptAFPs; 
  }
  
  public void setExemptAFPs( Collection<String> l )
  {
    exemptAFPs.clear();
    
    if( l != null )
      exemptAFPs.addAll( l );
  }
 
  public List<String> getExemptCTOPs()
  {
    return exemptCTOPs;
  }

  public void setExemptCTOPs( Collection<String> l )
  {
    exemptCTOPs.clear();
    if( l != null )
    {
      this.exemptCTOPs.addAll( l );
    }
  }

  @Override
  public String toString()
  {
    // Writes the keyword block between START_GDP_PARAMS and END_GDP_PARAMS, one setting per line.
    // Most lines use the keywords that parseParameterToken reads back, and some are written only
    // under a given operation type or delay mode.
    StringBuffer sb = new StringBuffer();
    final DecimalFormat twoDigIt = new DecimalFormat( "0.0" );
    
    sb.append( START_GDP_PARAMS ).append( '\n' );
    addCommonParamString( sb );

    sb.append( "COMPRESS_LAST_CTA" ).append( isCompressLastCTA() ? " Y\n" : " N\n" ); 
    sb.append( "PURGE_BEFORE_REVISION" ).append( purgeBeforeRev ? " Y\n" : " N\n" );
    sb.append( "PURGE_AFTER_REVISION" ).append( purgeAfterRev ? " Y\n" : " N\n" );
    addProgramScopeString( sb, this );

    // An AFP subclass with operation type AFP writes its own section instead of the exempt lists
    // and OPERATION_TYPE line.
    if( getOperationType() == BaseModel.AFP && this instanceof AFPParam )
    {
      sb.append( ( (AFPParam) this ).afpSpecificParamString() );
    }
    else
    {
      // output this only if there are defined EXEMPT_AFP's
      if( exemptAFPs.size() > 0 )
        sb.append( EXEMPT_AFP ).append( colToString( exemptAFPs ) );
      
      // output this only if there are defined EXEMPT_CTOP's
      if( exemptCTOPs.size() > 0 )
        sb.append( EXEMPT_CTOP ).append( colToString( exemptCTOPs ) );
      
      sb.append( OPERATION_TYPE );

      // Only RBS++ and RBS are written by name, matching the strings that setOpType maps back; any
      // other type is written as " Unknown".
      if( getOperationType() == BaseModel.RBS2 )
      {
        sb.append( " RBS++\n" );
      }
      else if( getOperationType() == BaseModel.RBS )
      {
        sb.append( " RBS\n" );
      }
      else
      {
        sb.append( " Unknown\n" );
      }
    }

    sb.append( DELAY_CEILING ).append( ' ' ).append( maxDelay ).append( '\n' );        
    sb.append( "DELAY_MODE" ).append( ' ' ).append( delayMode.name() ).append( '\n' );
    
    // DAS mode writes neither line; the multiplier uses the pattern "0.0", so 2 is written as
    // "2.0".
    if ( delayMode != BaseParam.DelayMode.DAS )
    {
      sb.append( "DELAY_LIMIT" ).append( ' ' ).append( gaapDelayLimit ).append( '\n' );
      sb.append( "DELAY_MULTIPLIER" ).append( ' ' ).append( twoDigIt.format( targetDelayMultiplier ) ).append( '\n' );
    }
    
    if ( delayMode == BaseParam.DelayMode.UDP )
    {
      // The earliest slot line appears only in UDP mode.
      sb.append( "EARLIEST_SLOT" ).append( ' ' ).append( rSlotPlus ).append( '\n' );
    }
    
    if( ovrdCarriers.size() > 0 )
    {
      sb.append( "OVERRIDE_CARRIER" );
      for( String carr : ovrdCarriers )
      {
        sb.append( ' ' ).append( carr );
      }
      sb.append( '\n' );
    }
    
    // Rates are always written, followed by the pop-up reserve section in UDP mode or the pop-up
    // factor section in DAS mode, the same choice getElement makes.
    sb.append( programRate.getPRString() );
    
    if( getDelayMode() == BaseParam.DelayMode.UDP )
      sb.append( programRate.getPopReserveString() );
    
    else if( getDelayMode() == BaseParam.DelayMode.DAS )
      sb.append( programRate.getPopString() );
    
    // setKeepADLAAR(String) reads this value back, where only "ADL" means true.
    sb.append( SET_AAR ).append( ' ' ).append( ( keepADLAAR ? "ADL" : "PR" ) ).append( '\n' );

    sb.append( "DEP_EXEMPT_TYPE" ).append( isExptByDepTime() ? " By_Time\n" : " By_Status\n" );
    sb.append( LAST_GDP_END_TIME ).append( ' ' );
    if( lastGdpEnd == FlightTime.BAD_TIME_IN_MILLIS )
    {
      sb.append( "NA\n" );
    }
    else
    {
      sb.append( formatTime( lastGdpEnd, DTF_MEDIUM ) ).append( '\n' );
    }

    // Statistics and OPSNET lines need a model, so a parameter set that has not been modeled omits
    // them.
    if( baseModel != null )
    {
      addProgStatsString( sb, baseModel.getCoverData() );
      addOpsnetString( sb );
    }
    
    sb.append( END_GDP_PARAMS ).append( '\n' );
    
    return sb.toString();
  }

  @Override
  public Element getElement( Document doc )
  {
    return getElement(doc, true);
  }
  
  /**
   * Builds the element in the tag vocabulary loadElement reads, with the superclass's element as
   * the first child. Only the pop-up data for the current delay mode is written, reserve rates for
   * UDP and factors for DAS.
   */
  @Override
  public Element getElement( Document doc, boolean verbose )
  {
    DOMUtils.ElementBuilder eb = new DOMUtils.ElementBuilder( doc, ROOT_TAG );
    eb.child( super.getElement( doc, verbose ) );
    eb.child( LAST_GDP_END_TIME_TAG, getTimeString( getLastGdpEndTime() ) );
    eb.child( PURGE_BEFORE_REVISION_TAG, purgeBeforeRev ? "y" : "n" );
    eb.child( PURGE_AFTER_REVISION_TAG, purgeAfterRev ? "y" : "n" );
    eb.child( EXEMPT_BY_DEPARTURE_TIME_TAG, isExptByDepTime() ? "y" : "n" );
    eb.child( EQP_TYPE_TAG, BaseModel.getEqTypeString( getEqType() ) );
    eb.child( MAX_DELAY_TAG, Integer.toString( getMaxDelay() ) );
    eb.child( INCLUDED_ARRIVAL_FIXES_TAG, getInArrFix() );
    eb.child( INCLUDED_CARRIERS_TAG, getInCarrier() );
    eb.child( EXEMPTED_FLIGHTS_TAG, getExemptedFlights() );
    eb.child( INCLUDED_AIRPORTS_TAG, getIncludedAirports() );   
    eb.child( INCLUDED_AIRPORTS_KEYWORD_TAG, getIncludedAirportKeyword() );
    eb.child( IF_DISTANCE_KEYWORD_TAG, getIfDistanceKeyword() );
    eb.child( EXEMPTED_AIRPORTS_TAG, getExemptedAirports() );
    eb.child( IF_DISTANCE_AIRPORTS_TAG, getIfDistanceAirports() );

    eb.child( INCLUDED_CENTERS_TAG, getIncludedCenters() );
    eb.child( INCLUDED_CENTERS_KEYWORD_TAG, getIncludedCenterKeyword() );

    eb.child( EXEMPTED_CENTERS_TAG, getExemptedCenters() );
    eb.child( EXEMPTED_AFP_TAG, getExemptAFPs() );
    eb.child( EXEMPTED_CTOP_TAG, getExemptCTOPs() );
    eb.child( EXEMPTED_ETE_TIME_TAG, Integer.toString( getExptEteTime() ) );
    eb.child( ProgramRate.PROGRAM_RATE_START_TAG, getTimeString( programRate.getStartTimeInMillis() ) );
    eb.child( ProgramRate.PROGRAM_RATE_TAG, getProgramRate().getProgramRates() );
    
    if( getDelayMode() == BaseParam.DelayMode.UDP )
      eb.child( ProgramRate.POPUP_RESERVE_TAG, getProgramRate().getPopupReserveRate() );
    
    else if( getDelayMode() == BaseParam.DelayMode.DAS )
      eb.child( ProgramRate.POPUP_FACTOR_TAG, getProgramRate().getPopupFactors() );
    
    eb.child( KEEP_ADL_AAR_TAG, keepADLAAR ? "y" : "n" );
    eb.child( EXEMPTION_DISTANCE_TAG, Integer.toString( getExptDistance() ) );
    
    return eb.getElement();
  }

  @Override
  public String getRootTag()
  {
    return ROOT_TAG;
  }
  
  @Override
  public boolean checkValid( List<StringBuffer> errs )
  {
    // Every check runs even after an earlier one fails, so errs collects all the problems and rval
    // is false if any check failed.
    boolean rval = checkValidAirports( errs, exptAirports, inAirports );

    if( isByDistance() )
    {
      boolean ret = checkDistExemption( errs, ifDistanceAirports, exptCenters, inCenters );
      if( !ret )
        rval = false;
    }
    
    rval &= checkExemptFlights( errs, exptFlights );


    final long assumedCnxTime = getAssumedCnxTime();
    // The three cancellation-time tests are exclusive, so at most one of these messages is added:
    // unset, before the floored ADL time, or after endTime.
    if( assumedCnxTime == FlightTime.BAD_TIME_IN_MILLIS )
    {
      rval = false;
      errs.add( new StringBuffer( "The Program Cancellation Time on Power Run tab is invalid." ) );
    }
    else if( assumedCnxTime < mAdlTime )
    {
      rval = false;
      errs.add( new StringBuffer( "The Program Cancellation Time field on the Modeling Option tab\n" ).
          append( "must be updated to be equal to or later than the ADL update time." ) );
    }
    else if ( assumedCnxTime > endTime )
    {
      rval = false;
      errs.add( new StringBuffer( "Program Cancellation Time cannot be later than the program end time." ) );
    }
    return rval;
  }

  @Override
  public List<StringBuffer> check4Errors( ArrivalAirport ea )
  {
    // The ADL time is refreshed from the airport first because checkValid, called at the end,
    // compares the cancellation time with mAdlTime.
    List<StringBuffer> errs = new ArrayList<StringBuffer>();
    setAdlUpdateTime( ea.getUpdateTime().getTimeInMillis() );

    // This is the default distance set for US airports in setInitialValues, so a program must pick
    // a real distance before it can be modeled.
    if( isByDistance() && getExptDistance() == DefaultValues.INITIAL_DEFAULT_DISTANCE )
    {
      errs.add( new StringBuffer( "Cannot Model a program with the default distance of " ).append( getExptDistance() ).
              append( "nm." ) );
    }
    
    programRate.check4Error( errs );

    if( isByDistance() )
    {
      // This branch is reached with a negative distance, since setExptDistance turns by-distance
      // on for any nonzero value.
      if (getExptDistance() <= 0 )
      {
        errs.add( new StringBuffer( "Please select a scope before modeling the TMI." ) );
      }
    
      // Every included airport is compared with every if-distance airport, and each name found in
      // both lists adds its own message.
      for( String eagr : inAirports )
      {
        for( String eacr : ifDistanceAirports )
        {
          if( eagr.equals( eacr ) )
          {
            errs.add( new StringBuffer( eagr ).append(
                    " is listed as both Non-Exempt if Distance and Non-Exempt." ) );
          }
        }
      }
    }
    else if(inCenters.size() == 0)
    {
      errs.add( new StringBuffer( "Please select a scope before modeling the TMI." ) );
    }

    if( inAirports.size() > 0 && exptAirports.size() > 0 )
    {
      // Collects the names found in both lists as "X,Y," and drops the last comma, so included [X,
      // Y, Z] with exempt [Y, Z] yields "Y,Z cannot be both Non-Exempt and Exempt...".
      StringBuffer reasonSB = new StringBuffer();

      for( String ia : inAirports )
      {
        if( exptAirports.contains( ia ) )
        {
          reasonSB.append( ia ).append( ',' );
        }
      }

      if( reasonSB.length() > 0 )
      {
        reasonSB.deleteCharAt( reasonSB.length() - 1 );
        reasonSB.append( " cannot be both Non-Exempt and Exempt. Please remove accordingly." );
        errs.add( reasonSB );
      }
    }

    if( ifDistanceAirports.size() > 0 && exptAirports.size() > 0 )
    {
      StringBuffer reasonSB = new StringBuffer();
      for( String ia : ifDistanceAirports )
      {
        if( exptAirports.contains( ia ) )
        {
          reasonSB.append( ia ).append( ',' );
        }
      }

      if( reasonSB.length() > 0 )
      {
        reasonSB.deleteCharAt( reasonSB.length() - 1 );
        reasonSB.append( " cannot be both Non-Exempt if Distance and Exempt. Please remove accordingly." );
        errs.add( reasonSB );
      }
    }
    
    // checkValid appends its messages to the same list; its boolean result is not used, since the
    // list returned carries every error.
    checkValid( errs );
    return errs;
  }

  @Override
  public List<StringBuffer> check4Warnings( ArrivalAirport ea )
  {
    // The limit is 07:59:00 on the day after the first valid update: a first update on the 14th at
    // 22:10 gives a limit of the 15th at 07:59.
    List<StringBuffer> warns = new ArrayList<StringBuffer>();
    // GDP program time past 0759.     
    FlightTime ft = ea.getFirstUpdate(); // the first valid update.
    ft.add( Calendar.DATE, 1 ); // add one day         
    ft.set( Calendar.HOUR_OF_DAY, 7 );
    ft.set( Calendar.MINUTE, 59 );
    ft.set( Calendar.SECOND, 0 );
    ft.set( Calendar.MILLISECOND, 0 );

    long limit = ft.getTimeInMillis();
    if( getEndTimeInMillis() > limit )
    {
      warns.add( new StringBuffer( "Program End time is past 0759. This may cause data problems for FSA, OIS, and OPSNET." ) );
    }

    // All program hours have zero Program Rates
    boolean allZero = true;
    // Steps one hour at a time from the start until the end hour's :59; a 12:00 to 15:00 program
    // checks 12:00, 13:00, 14:00 and 15:00 and stops at the first positive rate.
    ft.setTime( getStartTimeInMillis() );
    FlightTime endFT = new FlightTime( getEndTimeInMillis() );
    endFT.set( Calendar.MINUTE, 59 );

    while( ft.before( endFT ) )
    {
      int pr = programRate.getProgramRate60At( ft );
      if( pr > 0 )
      {
        allZero = false;
        break;
      }
      ft.add( Calendar.HOUR, 1 );
    }

    if( allZero )
    {
      warns.add( new StringBuffer( "Program Rate zero for all program hours." ) );
    }

    // Check Program Rates of program hours after the end of program
    allZero = true;
    // Starts one hour after the end and runs while the rate table's hour index is below 37; when
    // that first hour is already at or past that index, nothing is checked and the warning is
    // still added.
    ft.setTime( getEndTimeInMillis() + 60 * 60 * 1000 );
    while( programRate.getHourIndex( ft ) < 24 + 13 )
    {
      int pr = programRate.getProgramRate60At( ft );

      if( pr > 0 )
      {
        allZero = false;
        break;
      }
      ft.add( Calendar.HOUR, 1 );
    }

    if( allZero )
    {
      warns.add( new StringBuffer( "Program Rate is set to zero in all hours after the End Time of the program." ) );
    }

    // the end time of the current update is earlier than the end time in last update
    // There might be flights between current end time and the end time in last update.
    BaseParam lrp = ea.getProgramParam(ArrivalAirport.ProgramType.GDP_ACTUAL);   
    // Compared with the previous actual GDP held by the airport, a revision that shortens the end
    // without purging after it gets a warning.
    if( lrp != null )
    {
      if( lrp.getEndTimeInMillis() > getEndTimeInMillis() && !purgeAfterRevision() )
      {
        warns.add(
                new StringBuffer( "Revision End time is earlier than the previous End time.\n" ).
                    append( "Click Adjust Values and select the Purge Flights After Revision End checkbox\n" ).
                    append( "on the Parameters tab if you want to purge flights after the Revision End time.\n" ).
                    append( "Otherwise, click Ignore." ) );
      }
    }

    // program start time is prior to the ADL time.
    setAdlUpdateTime( ea.getUpdateTime().getTimeInMillis() );

    // The ADL time is refreshed just above, so the start time is compared with the current update
    // floored to the minute.
    if( getStartTimeInMillis() < mAdlTime )
    {
      warns.add( new StringBuffer( "Start Time is prior to the ADL time." ) );
    }

    // If program duration exceeds 24 hours, display "GDP duration exceeds 24 hours" warning.
    if( !( this instanceof AFPParam ) )
    {
      // AFPParam objects skip this check, and exactly 24 hours already triggers the warning
      // because the test uses >=.
      long duration = getEndTimeInMillis() - getStartTimeInMillis();
      boolean excess = false;
      if( duration >= GDP_DURATION_WARNING * 60 * 60 * 1000 )
      {
        excess = true;
      }

      if( excess )
        warns.add( new StringBuffer( "GDP duration exceeds 24 hours." ) );
    }
    
    return warns;
  }
  
  @Override
  public GdpParam clone()
  {
    // super.clone copies fields shallowly, so each collection and the program rate are replaced
    // with fresh copies to keep the clone's edits apart; mUsaCenters is still shared with the
    // source.
    GdpParam np = (GdpParam)super.clone();

    np.exemptSchedUser = new ArrayList<String>();
    np.exemptSchedUser.addAll( exemptSchedUser );
    
    np.exptFlights = new ArrayList<String>();
    np.exptFlights.addAll( exptFlights );

    np.inAirports = new ArrayList<String>();
    np.inAirports.addAll( inAirports );

    np.exptAirports = new ArrayList<String>();
    np.exptAirports.addAll( exptAirports );

    np.ifDistanceAirports = new ArrayList<String>();
    np.ifDistanceAirports.addAll( ifDistanceAirports );

    np.inCenters = new ArrayList<String>();
    np.inCenters.addAll( inCenters );

    np.exptCenters = new ArrayList<String>();
    np.exptCenters.addAll( exptCenters );

    np.exemptAFPs = new ArrayList<String>();
    np.exemptAFPs.addAll( exemptAFPs );

    np.exemptCTOPs = new ArrayList<String>();
    np.exemptCTOPs.addAll( exemptCTOPs );

    np.programRate = new ProgramRate();
    np.programRate.copyFields( programRate );

    return np;
  }
  
  /**
   * Clears the program rates that are not used by the current delay mode.
  **/
  public void clearUnusedRates()
  {
    // Hands the current delay mode to the rate object, which decides which rates to clear.
    programRate.clearUnusedRates( delayMode );
  }

  /**
   * Is the reserve fraction different at any time between start and end compared to that in avgParam
   */
  public boolean isReserveRateChanged( GdpParam avgParam )
  {
    // Compares the 15-minute reserve rates at every quarter hour from start to end inclusive;
    // 12:00 to 13:00 compares five points (12:00, 12:15, 12:30, 12:45, 13:00) and returns true at
    // the first difference.
    long start15mMS = getStartTimeInMillis();
    long end15mMS = getEndTimeInMillis();
    FlightTime ft = new FlightTime();
    ProgramRate pr = getProgramRate();
    ProgramRate apr = avgParam.getProgramRate();

    while( start15mMS <= end15mMS )
    {
      ft.setTime( start15mMS );
      
      if (!pr.getPopupReserveRate15At(ft).equals(apr.getPopupReserveRate15At(ft)))
        return true;
      
      start15mMS += 15 * 60 * 1000;
    }
    return false;
  }
  
  protected boolean includedByAirports( FSMFlightRecord fsmFlRec )
  {
    // A flight counts as included when its origin appears in inAirports.
    return isStringInCollection( fsmFlRec.getORIG(), inAirports );
  }
  
  final boolean includedByCenters( FSMFlightRecord fsmFlRec )
  {
    return isStringInCollection( fsmFlRec.getDCENTR(), inCenters );
  }
  
  /**
   * The limit is computed in int before widening, so 120 minutes gives 7,200,000 ms; the exemption
   * applies only when the setting is positive and the estimated ETE is strictly longer.
   */
  final void exemptByEte( FSMFlightRecord fsmFlRec )
  {
    // ETE time is in minutes and Est_ETE is in milliseconds.
    long eteInMS = exptEteTime * 60 * 1000;
    if (  exptEteTime > 0 && fsmFlRec.getEstEteInMillis() > eteInMS )
    {
      fsmFlRec.addExemptStatus( ExemptStatus.BY_ETE );
    }
  }
  
  /**
   * Exempts the flight by schedule arrival time: its control arrival is before the program start
   * while its ETA lies within the program.
   */
  final void exemptBySchedArr( FSMFlightRecord fsmFlRec )
  {
    // The wheels value stands in when the flight has no CTA. With a program of 1200-1600, a CTA of
    // 1150 and an ETA of 1210 exempt the flight; an ETA exactly at the start or end does not.
    long eta = fsmFlRec.getETAInMillis( ); 

    long cta = fsmFlRec.getCTAInMillis() != FlightTime.BAD_TIME_IN_MILLIS ? 
               fsmFlRec.getCTAInMillis() : fsmFlRec.getWheelAzInMillis();

    if( cta < startTime && 
        eta > startTime &&
        eta < endTime)
    {
      fsmFlRec.addExemptStatus(ExemptStatus.BY_SCHED_TIME);
    }
  }
  
  /**
   * In the distance model, a flight farther than mDistance that is in no included center and comes
   * from no included airport gets BY_DISTANCE. A flight within the distance from a non-USA center
   * whose origin is not an if-distance airport gets BY_FACILITY. Without a distance, BY_FACILITY
   * goes to any flight outside both the included centers and airports.
   */
  final void exemptByFacility( FSMFlightRecord fsmFlRec )
  {
    // For a distance exemption model, the included and if distance airports must be separated
    if (mDistance > 0)
    {
      if (fsmFlRec.getGCD() > mDistance && !includedByCenters( fsmFlRec )
              && !includedByAirports( fsmFlRec ))
      {
        fsmFlRec.addExemptStatus(ExemptStatus.BY_DISTANCE);
      }
      
      if (mUsaCenters!= null)
      {  
        if (fsmFlRec.getGCD() <= mDistance && !mUsaCenters.contains(
                fsmFlRec.getDCENTR()) && !ifDistanceAirports.contains(fsmFlRec.getORIG()))
        {
          fsmFlRec.addExemptStatus(ExemptStatus.BY_FACILITY);
        }
      }
      else
      {
        SysInfo.logEvent(128,
                "GdpParam.exemptByFacility() failed: mUsaCenters == null");
      }
    }
    else if (!includedByCenters(fsmFlRec) && !includedByAirports(fsmFlRec))
    {
      // The flight is neither in an included center nor from an included airport.
      fsmFlRec.addExemptStatus( ExemptStatus.BY_FACILITY);
    }
  }
  
  /**
   * A single match in exptFlights is enough to mark the flight.
   */
  final void exemptBySpecific( FSMFlightRecord fsmFlRec )
  {
    // Exempted flights are matched by EtmsID.
    if( isStringInCollection( fsmFlRec.getEtmsID(), exptFlights) )
    {
      fsmFlRec.addExemptStatus( ExemptStatus.BY_SPECIFIC );
    }
  }
  
  final void exemptByDepTime( FSMFlightRecord fsmFlRec )
  {
    // The departed-status exemption is applied only when the data time is not earlier than the
    // floored ADL time; the departure-time floor below is always checked.
    if( dataTime >= mAdlTime)
    {
      exemptByDepStatus( fsmFlRec );
    }

    // The wheels-off time stands in when there is no CTD; a departure strictly earlier than the
    // exempt time gets EDCT_LT_FLOOR.
    long ctd = fsmFlRec.getCTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS ? 
               fsmFlRec.getCTDInMillis() :
               fsmFlRec.getWheelDzInMillis();

    if( ctd < getExemptTimeInMillis() )
    {
      fsmFlRec.addExemptStatus( ExemptStatus.EDCT_LT_FLOOR );
    }
  }
  
  final void exemptByDepStatus( FSMFlightRecord fsmFlRec )
  {
    // Only flights that hasDeparted reports as departed are marked.
    if( fsmFlRec.hasDeparted() )
    {
      fsmFlRec.addExemptStatus( ExemptStatus.BY_DEP_STATUS);
    }
  }
  
  protected void exemptByAirport(FSMFlightRecord fsmFlRec)
  {
    // The test matches the flight's origin against the exempt airports list.
    if (isStringInCollection(fsmFlRec.getORIG(),exptAirports) )
    {
      fsmFlRec.addExemptStatus(ExemptStatus. BY_DEP_AIRPORT);
    }
  }
  
  /**
   * A flight from an exempt center is exempted only if its origin is not an included airport, so
   * an included airport overrides the center exemption.
   */
  protected void exemptByCenter(FSMFlightRecord fsmFlRec)
  {
    // if it matches centers and not airports
    if (isStringInCollection(fsmFlRec.getDCENTR(),exptCenters)
      && !includedByAirports(fsmFlRec))
    {
      fsmFlRec.addExemptStatus(ExemptStatus. BY_DEP_CENTER);
    }
  }
  
  protected void exemptByAFP(FSMFlightRecord fsmFlRec)
  {
    // The flight's control element is matched against the exempt AFP IDs.
    if (isStringInCollection(fsmFlRec.getCtlElem(),exemptAFPs))
    {
      fsmFlRec.addExemptStatus(ExemptStatus.BY_AFP);
    }
  }
  
  protected void exemptByCTOP(FSMFlightRecord fsmFlRec)
  {
    // The flight's control program is matched against the exempt CTOP IDs.
    if (isStringInCollection(fsmFlRec.getCtlPrgm(),exemptCTOPs))
    {
      fsmFlRec.addExemptStatus( ExemptStatus.BY_CTOP);
    }
  }
  
  final void exemptByEquip( FSMFlightRecord fsmFlRec)
  {
    // Equipment types other than ALL, JET_ONLY and PROP_ONLY exempt nothing.
    switch(eqType)
    {
      case ALL: // no exemption.
        break;
      // Only category "J", in any case, passes; any other category is exempted.
      case JET_ONLY:
        // exempt the flight if it is not a JET
        if (!fsmFlRec.getCTG().equalsIgnoreCase("J")) 
        {
          fsmFlRec.addExemptStatus( ExemptStatus.BY_EQUIP );
        }
        break;
      // Categories "T" and "P", in any case, pass; all others are exempted.
      case PROP_ONLY:
        // P = Propeller, T = Turbo Propeller
        if (!fsmFlRec.getCTG().equalsIgnoreCase("T") && 
            !fsmFlRec.getCTG().equalsIgnoreCase("P"))
        {
          fsmFlRec.addExemptStatus( ExemptStatus.BY_EQUIP );
        }
        break;
    }
  }
  
  final void exemptByAfix( FSMFlightRecord fsmFlRec)
  {
    // A null arrival fix or a setting of "All" in any case exempts nothing; otherwise a fix that
    // differs, ignoring case, is exempted.
    String afix = fsmFlRec.getAfix( );
    
    if (afix == null || inArrFix.equalsIgnoreCase("All"))
      return; // if it is null or the user wants all arrival fixes return.
    
    if (!afix.equalsIgnoreCase(inArrFix))
      fsmFlRec.addExemptStatus( ExemptStatus.BY_AFIX );
    return;
  }
  
  final void exemptByCarrier( FSMFlightRecord fsmFlRec )
  {
    // When the major carrier is "Other", the code from getAC is compared instead, so with a
    // carrier setting of "ABC" a flight whose major is "Other" and whose AC is "ABC" is not
    // exempted.
    if( inCarrier.equalsIgnoreCase("ALL") )
      return;
    
    String triCode = fsmFlRec.getMajor();
    
    if( triCode.equalsIgnoreCase("Other") )
    {
      triCode = fsmFlRec.getAC();
    }
    
    if( !triCode.equalsIgnoreCase( inCarrier ) )
    {
      fsmFlRec.addExemptStatus( ExemptStatus.BY_CARRIER);
    }
    
    return;
  }
  
  final void exemptBySchedUser(FSMFlightRecord fsmFlRec)
  {
    // An "S" entry exempts any flight with a scheduled departure or arrival time. Separately, a
    // flight whose category, trimmed and upper-cased, is in the list gets BY_USR_CAT, so a single
    // flight can get both statuses.
    if(exemptSchedUser.contains("S") && 
       ( fsmFlRec.getSGTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS || 
         fsmFlRec.getSGTAInMillis() != FlightTime.BAD_TIME_IN_MILLIS))
    {
      fsmFlRec.addExemptStatus( ExemptStatus.BY_SCHL_STATUS );
    }
    if( exemptSchedUser.size() > 0 )
    {
      String cat = fsmFlRec.getUSR( ).toUpperCase().trim();
      if( exemptSchedUser.contains( cat ) )
        {
          fsmFlRec.addExemptStatus( ExemptStatus.BY_USR_CAT );
        }
    }
  }
  
  @Override
  protected void setTimes( ArrivalAirport ea )
  {
    // Start and end come from the airport's default GDP times, not from any values already stored.
    DefaultGDPTime ddgdpt = new DefaultGDPTime( ea );

    setStartTime( ddgdpt.getStartTimeInMillis() );
    setEndTime( ddgdpt.getEndTimeInMillis() );
  }
}
