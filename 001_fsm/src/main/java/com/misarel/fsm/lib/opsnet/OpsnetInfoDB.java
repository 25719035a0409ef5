/*
 * Loads a versioned data file into three in-memory tables (conditions grouped by category,
 * terminal names and center names) and publishes the loaded result as a process-wide instance.
 * createInfoDB builds a fresh object, parses the file with readOpsnetInfoDB, and replaces the
 * shared instance only when parsing succeeds, so a failed load leaves any earlier instance in
 * place. Readers go through instance() and the getters, which hand out new top-level collections
 * rather than the internal ones.
 */
package com.misarel.fsm.lib.opsnet;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.io.Magic;
import com.misarel.fsm.lib.io.MetronFileReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class OpsnetInfoDB implements Serializable {
	public static final long serialVersionUID = -3547438123243653017L;
	/**
	 * Stays null until the first successful createInfoDB or a setInfoDB call, so instance() can
	 * return null before loading.
	 */
	private static OpsnetInfoDB FOID = null;

	private Map<String, Collection<ConditionInfo>> conditionQ;
	private List<String>      centerQ = new ArrayList<String>();
	private List<String>      terminalQ;

  public static synchronized OpsnetInfoDB instance() {
    return FOID;
  }
	public static boolean createInfoDB( String filename ){
		OpsnetInfoDB oid = new OpsnetInfoDB();
		if( oid.readOpsnetInfoDB( filename )){
			setInfoDB(  oid );
			return true;
		}
		return false;
	}

  public static synchronized void setInfoDB(OpsnetInfoDB oid) {
    FOID = oid;
  }

  private OpsnetInfoDB(){
  	super();

   	conditionQ  = new HashMap<String, Collection<ConditionInfo>>();
   	terminalQ   = new ArrayList<String>();
  }

	/**
	 * Returns true only when the file reports version 1 and every section parses without an
	 * exception. Sections may come in any order, and lines outside a START_/END_ pair are skipped
	 * by the outer loop. On failure the partly filled object is simply not published by
	 * createInfoDB.
	 */
	private boolean readOpsnetInfoDB( String filename ){
		boolean   result = false;
		MetronFileReader infile;
		String    s;
		try{
			infile = new MetronFileReader( Magic.PROD_FAA, Magic.MAGIC_OPSNET_DATA, filename, true );
		  SysInfo.logEvent( 2, "Reading opsnet file: " + filename );
		  // A wrong version is logged and result stays false, so nothing in the file is read.
		  if( infile.getVersionNumber() != 1 ){
				SysInfo.logEvent(
					128,
					"Wrong version number (" + infile.getVersionNumber() +
					") for opsnet data file:\n" + filename + "\n"
				);
			}else{
				while(( s = infile.readLine( )) != null ){
					// The conditions marker is matched by prefix, while the terminal and center
					// markers below must match the whole token exactly.
					if( s.startsWith( "START_CONDITIONS" )){
						for(;;){
							if(( s = infile.readLine( ))!= null ){
								StringTokenizer tok    = new StringTokenizer( s, "|" );
								int          code = 0;
								String       category     = "";
								String       cause        = "";
								String       opsnetText   = "";
								String       advisoryText = "";

							  if( s.startsWith( "END_CONDITIONS" )){
							  	break;
							  }else{
									// Each line needs at least five bar-separated fields:
									// code|category|cause|opsnetText|advisoryText, for example
									// "12|Weather|Snow|text|advice" gives code 12 and category
									// "Weather". Fewer fields throw NoSuchElementException and a
									// non-numeric code throws NumberFormatException; both are
									// caught below and fail the whole load. StringTokenizer skips
									// empty tokens, so "a||b" yields two fields, not three, and
									// any extra fields are ignored.
									code         = Integer.parseInt( tok.nextToken().trim() );
									category     = tok.nextToken().trim();
									cause        = tok.nextToken().trim();
									opsnetText   = tok.nextToken().trim();
									advisoryText = tok.nextToken().trim();

  	      		ConditionInfo info = new ConditionInfo( code, category, cause, opsnetText, advisoryText );

									// Categories are matched case-insensitively against existing keys
									boolean            found = false;
									// Linear scan so that the first spelling seen becomes the key:
									// a later "weather" line is filed under an existing "Weather"
									// key.
									Iterator<String>   iter  = conditionQ.keySet().iterator();
									String             next;
									while( iter.hasNext()){
										next = iter.next();

										if( next.equalsIgnoreCase( category )){
											category = next;
											found    = true;

											break;
										}
									}

									if( found ){
										conditionQ.get( category ).add( info );
									}else{
										Collection<ConditionInfo> items = new ArrayList<ConditionInfo>();

										items.add( info );
										conditionQ.put( category, items );
									}
								}
				      }else{
				      	// End of file inside the section ends it as if END_CONDITIONS had been
				      	// read.
				      	break;
				      }
						}

						// This count is the number of distinct categories, not the number of
						// condition lines.
						SysInfo.logEvent(
							2,
							"Read " + conditionQ.size() +
						  " impact conditions for opsnet data."
				   	);
					}else if( s.equals( "START_TERMINALS" )){
						// Items are read token by token until END_TERMINALS or end of file;
						// duplicates are kept in order.
						while(( s = infile.readToken( )) != null ){
							if( s.equals( "END_TERMINALS" )) break;
							else terminalQ.add( s );
			      }

						SysInfo.logEvent(
							2,
							"Read " + terminalQ.size() +
						  " terminals for opsnet data."
				   	);
					}else if( s.equals( "START_CENTERS" )){
						while(( s = infile.readToken( )) != null ){
							if( s.equals( "END_CENTERS" )) break;
							else centerQ.add( s );
			      }

						SysInfo.logEvent(
							2,
							"Read " + centerQ.size() +
						  " centers for opsnet data."
				   	);
					}
				}

				result = true;
			}
		}catch( NoSuchElementException e ){
			SysInfo.logEvent(
				128, "Error reading opsnet data file:\n" + filename + "\n" + e
			);
		}catch( NumberFormatException e ){
			SysInfo.logEvent(
				128, "Error reading opsnet data file:\n" + filename + "\n" + e
			);
		}catch( FileNotFoundException e ){
			SysInfo.logEvent(
				128, "Failed to access opsnet data file:\n" + filename + "\n" + e
			);
		}catch( IOException e ){
			SysInfo.logEvent(
				128, "Error reading opsnet data file:\n" + filename + "\n" + e
			);
		}
	  infile = null;

	  return result;
	}

  /**
   * @return  a List
   */
  public List<String> getCenters() {
    return new ArrayList<String>( centerQ );
  }

  /**
   * @return  a Map
   */
  public Map<String, Collection<ConditionInfo>> getConditions() {
    return new HashMap<String, Collection<ConditionInfo>>( conditionQ );
  }


  /**
   * @return  a List of the conditions stored under the given category
   */
  public List<ConditionInfo> getConditions( String category ) {
    // Lookup is an exact, case-sensitive get; a category that is not a key yields null, and the
    // ArrayList copy constructor then throws NullPointerException.
    return new ArrayList<ConditionInfo>( conditionQ.get( category ));
  }


  /**
   * @return  a List
   */
  public List<String> getTerminals() {
    return new ArrayList<String>( terminalQ );
  }
}
