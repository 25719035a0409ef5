package com.misarel.fsm.lib.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

/**
  Used for all writing of .dat file resources.
*/
public class MetronFileWriter extends MetronFile implements MetronOutputFile
{
  private BufferedWriter outWriter;

/** Create and open a .dat file resource for writing.
  @param   productID   The one defined by the product.
  @param   magicNumber The resource magic number.
  @param outWriter Data output stream.
  @param   writeHeader Specifies whether well-formed header is present ('true') or
  not ('false').
  @param   versionNumber <0 indicates no version number.
  @exception   IOException   Usually low level I/O error.
*/
  public MetronFileWriter(int productID, int magicNumber,
    Writer outWriter, boolean writeHeader, int versionNumber) throws IOException
  {
    // The header is written at construction, before any caller output, so it always comes first.
    super(productID, magicNumber);
    this.outWriter = new BufferedWriter(outWriter);
    this.versionNumber = versionNumber;
    if (writeHeader) {
      writeHdr();
    }
  }

/** Create and open a .dat file resource for writing.
  @param   productID   The one defined by the product.
  @param   magicNumber The resource magic number.
  @param   fileName The path/name, relative to working area.
  @param   writeHeader Specifies whether well-formed header is present ('true') or
  not ('false').
  @param   versionNumber <0 indicates no version number.
  @exception   IOException   Usually low level I/O error.
*/
  public MetronFileWriter(int productID, int magicNumber,
    String fileName, boolean writeHeader, int versionNumber) throws IOException
  {
    // A ".gz" name wraps output in gzip; close must be called so the gzip trailer is written.
    this(productID, magicNumber,
      ((!fileName.endsWith(".gz")) ? new FileWriter(fileName) :
        new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(fileName)))),
      writeHeader, versionNumber);
  }

/** Create and open a generic .dat file resource for writing.
  @param   fileName The path/name, relative to working directory.
  @exception   IOException   Usually a file I/O error.
*/
  public MetronFileWriter(String fileName) throws IOException
  {
    // No header is written, so the -1 codes never reach the file.
    this(-1, -1, fileName, false, -1);
  }

/** Create and open a .dat file resource for writing.
  @param   productID   The one defined by the product.
  @param   magicNumber The resource magic number.
  @param   outputFile  The file to write to.
  @param   writeHeader Specifies whether well-formed header is present ('true') or
  not ('false').
  @param   versionNumber <0 indicates no version number.
  @exception   IOException   Usually low level I/O error.
*/
  public MetronFileWriter(int productID, int magicNumber,
    File outputFile, boolean writeHeader, int versionNumber) throws IOException
  {
    this(productID, magicNumber,
      ((!outputFile.getName().endsWith(".gz")) ? new FileWriter(outputFile) :
        new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(outputFile)))),
      writeHeader, versionNumber);
  }

/** Create and open a generic .dat file resource for writing.
 @param outputFile The file to write to.
 @exception IOException Usually a File I/O error.
*/
  public MetronFileWriter(File outputFile) throws IOException
  {
    this(-1, -1, outputFile, false, -1);
  }

//*****************************************
//** PUBLIC :IMPLEMENTED: METHODS
//*****************************************

  public void finalize() throws IOException
  {
    // Closing here flushes buffered text if the caller forgot to close.
    close();
  }

  public void write(String str) throws IOException
  {
    outWriter.write(str);
  }

  public void writeLine(String line) throws IOException
  {
    write(line);
    newLine();
  }

  public void newLine() throws IOException {
    // Uses the platform line separator, not always "\n".
    outWriter.newLine();
  }

  public void flush() throws IOException
  {
    outWriter.flush();
  }

  public void close() throws IOException
  {
    outWriter.close();
  }

//*****************************************
//** PRIVATE :CLASS: METHODS
//*****************************************
  private void writeHdr() throws IOException {
    // Each header value is the ":" comment label and then a hex number, so a reader skips the
    // label and gets just the number; -1 is written as "0x-1".
    writeLine(":Product Code: 0x"+Integer.toString(productID, 16));
    writeLine(":Magic Number: 0x"+Integer.toString(magicNumber, 16));
    writeLine(":Version Num : 0x"+Integer.toString(versionNumber, 16));
  }

}
