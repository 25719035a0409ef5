/*
 * Holds this build's version number, build date and the library and JRE versions it needs, and
 * when run prints one of them or a short summary chosen by the first argument.
 */
package com.misarel.fsm;

public class Version 
{

  public static final String FSM_ABVR_VERSION = "13.3";
  public static final String BUILD_NUMBER = "0";
  public static final String FSM_VERSION = "13.3";    
  public static final String BUILD_DATE = "April 05 2017";
    
  /**
   * Only the GenLib, fsmlib and JRE requirements are ever printed by main; the others are
   * constants only.
   */
  public static final String GENLIB_REQ_VERSION = "3.0.0";
  public static final String XMLAPI_REQ_VERSION = "XmlCommonsExternal 1.3.04";
  public static final String XERCES_REQ_VERSION = "Xerces-J 2.9.1";
  public static final String POI_REQ_VERSION = "3.2-FINAL-20081019";
  public static final String JCHART_REQ_VERSION = "6.5 ";
  public static final String JRE_REQ_VERSION = "1.8";
  public static final String FSMLIB_REQ_VERSION = "13.3";
  
    
  public Version()
  {
  }
  
  public static void main(String[] args) {
    
    // Only args[0] is read. With no arguments, or an unrecognized first argument, the same
    // three-line summary is printed.
    if (args != null && args.length > 0) {
      String cmd = args[0];
            
      // Short and long flags are equivalent and print just the bare value, so -v prints 13.3.
      if (cmd.equals("--version") || cmd.equals("-v")) {
        System.out.println(FSM_VERSION);
      } else if (cmd.equals("--fsmlib-req-version") || cmd.equals("-l")) {
        System.out.println(FSMLIB_REQ_VERSION);
      } else if (cmd.equals("--genlib-req-version") || cmd.equals("-g")) {
        System.out.println(GENLIB_REQ_VERSION);
      } else {
        System.out.println("FSM version " + FSM_VERSION);
        System.out.println("Build Date " + BUILD_DATE);
        System.out.println("Requires GenLib version " + GENLIB_REQ_VERSION 
          + " and JRE version " + JRE_REQ_VERSION);
      }
      
    } else {
      System.out.println("FSM version " + FSM_VERSION);
      System.out.println("Build Date " + BUILD_DATE);
      System.out.println("Requires GenLib version " + GENLIB_REQ_VERSION 
        + " and JRE version " + JRE_REQ_VERSION);
    }
  }

}
