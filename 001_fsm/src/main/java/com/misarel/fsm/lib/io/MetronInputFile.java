package com.misarel.fsm.lib.io;

import java.io.IOException;

/**
* <p>
* A class which allows reading of information from a .dat file. The
* provided interface should be used for all reading of .dat file formed
* objects.
* </P>
*/

public interface MetronInputFile
{

  /**
   * Sets the marker that ends a line's data; the rest of that line is ignored.
   */
  public void setToEOLComment(String comment);

  /**
   * Sets the character that opens and closes a comment, which may span lines.
   */
  public void setToNextComment(char comment);

  public int getVersionNumber();

  /**
   * Returns the rest of the current line without comment text, or null at end of file.
   */
  public String readLine() throws IOException;

  /**
   * Returns the next data token with comments skipped, or null at end of file.
   */
  public String readToken() throws IOException;

  public void skipToEOL();

  public boolean markSupported();

  public void mark(int maxCharsBeforeFailure) throws IOException;

  public void reset() throws IOException;

  public void close() throws IOException;

}  //End of interface MetronInputFile
