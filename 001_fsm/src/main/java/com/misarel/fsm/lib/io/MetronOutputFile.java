package com.misarel.fsm.lib.io;

import java.io.IOException;

/**
 * An output file interface used to write .dat files.
 */

public interface MetronOutputFile
{

  /**
   * Only affects reading, since output is written as given.
   */
  public void setToEOLComment(String comment);

  public void setToNextComment(char comment);

  public int getVersionNumber();

  /**
   * Text is written as given, with no comment escaping.
   */
  public void write(String str) throws IOException;

  public void writeLine(String line) throws IOException;

  public void newLine() throws IOException;

  public void flush() throws IOException;

  public void close() throws IOException;

}  //End of interface MetronOutputFile
