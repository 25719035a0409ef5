package com.misarel.fsm.lib.io;

/**
  Defines common functionality to all Metron file types.
  @see MetronTokenReader
  @see MetronFileReader
  @see MetronFileWriter
  @see MetronRandomAccessFile
*/
public class MetronFile
{
  /**
   * Everything from this string to end of line is dropped by readLine.
   */
  public static final String TO_EOL_COMMENT  = "#";
  /**
   * Text between two of these characters is skipped by readToken, even across lines.
   */
  public static final char   TO_NEXT_COMMENT = ':';

  protected final int productID;
  protected final int magicNumber;

  /**
   * Defaults to -1 so a reader or writer built without a header reports no version.
   */
  protected int versionNumber = -1;     //if <0, file has no version number.

  /**
   * Per-instance copies let one file change comment markers without affecting others.
   */
  protected String toEOLComment = TO_EOL_COMMENT;
  protected char   toNextComment= TO_NEXT_COMMENT;

//****************************************
//*** PUBLIC :CLASS: METHODS
//****************************************

  public MetronFile(int productID, int magicNumber) {
    this.productID   = productID;
    this.magicNumber = magicNumber;
  }

//****************************************
//*** PUBLIC :INTERFACE: METHODS
//****************************************

  public void   setToEOLComment(String comment) { toEOLComment = comment; }

  public void   setToNextComment(char comment)  { toNextComment = comment; }

  public int    getVersionNumber()              { return versionNumber; }

}
