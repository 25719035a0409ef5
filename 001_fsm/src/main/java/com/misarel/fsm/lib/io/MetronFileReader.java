package com.misarel.fsm.lib.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

/**
  Used for all reading .dat file resources.
*/
public class MetronFileReader extends MetronTokenReader
{
  /**
   * BufferedReader supplies readLine and mark/reset support for any wrapped Reader.
   */
  private final BufferedReader inReader;
  /**
   * Remainder of the partly tokenized line at mark time; null when nothing was pending.
   */
  private String savedLine = null;

//*****************************************
//** PUBLIC CONSTRUCTOR
//*****************************************

/** Create and open a .dat file resource for reading.
  @param productID The one defined by the product.
  @param magicNumber The resource magic number.
  @param inReader Data input stream.
  @param   readHeader Specifies whether well-formed header is present ('true') or
  not ('false').
  @exception   FileNotFoundException   Can't access resource.
  @exception   IOException   Usually low level I/O error.
*/
  public MetronFileReader(int productID, int magicNumber,
    Reader inReader, boolean readHeader) throws IOException, FileNotFoundException, NumberFormatException
  {
    super(productID, magicNumber);
    this.inReader = new BufferedReader(inReader);
    if (readHeader) {
      // The header is read immediately, so a wrong product code or magic number fails construction
      // with FileNotFoundException.
      versionNumber = readHdr();
    }
    else {
      versionNumber = -1;
    }
  }

/** Create and open a .dat file resource for reading.
  @param   productID   The one defined by the product.
  @param   magicNumber The resource magic number.
  @param   fileName   The name, path relative to working directory, of the file.
  @param   readHeader Specifies whether well-formed header is present ('true') or
  not ('false').
  @exception   FileNotFoundException   Can't access resource.
  @exception   IOException   Usually low level I/O error.
*/
  public MetronFileReader(int productID, int magicNumber,
    String fileName, boolean readHeader) throws IOException, FileNotFoundException, NumberFormatException
  {
    // A ".gz" suffix selects gzip decompression; any other name is read as plain text with the
    // platform charset.
    this(productID, magicNumber,
      ((!fileName.endsWith(".gz")) ? new FileReader(fileName) :
      new InputStreamReader(new GZIPInputStream(new FileInputStream(fileName)))),
      readHeader);
  }

/** Create and open a generic .dat file resource in read mode.
  @param   fileName   The name, path relative to working directory, of the file.
  @exception   IOException   Usually a file I/O error.
*/
  public MetronFileReader(String fileName)
    throws IOException, FileNotFoundException
  {
    // -1 codes are harmless here because no header is read and so none is compared.
    this(-1, -1, fileName, false);
  }

/** Create and open a .dat file resource for reading.
  @param   productID   The one defined by the product.
  @param   magicNumber The resource magic number.
  @param   file       The file (relative to working directory) to read.
  @param   readHeader Specifies whether well-formed header is present ('true') or
  not ('false').
  @exception   FileNotFoundException   Can't access resource.
  @exception   IOException   Usually low level I/O error.
*/
  public MetronFileReader(int productID, int magicNumber,
    File file, boolean readHeader) throws IOException, FileNotFoundException, NumberFormatException
  {
    // Only the file name, not the whole path, is tested for the ".gz" suffix.
    this(productID, magicNumber,
      ((!file.getName().endsWith(".gz")) ? new FileReader(file) :
      new InputStreamReader(new GZIPInputStream(new FileInputStream(file)))),
      readHeader);
  }

/** Create and open a generic .dat file resource in read mode.
  @param file The file (relative to working directory) to read.
  @exception IOException
*/
  public MetronFileReader(File file)
    throws IOException, FileNotFoundException
  {
    this(-1, -1, file, false);
  }

//*****************************************
//** PUBLIC :CLASS: METHODS
//*****************************************

  public boolean markSupported() {
    return inReader.markSupported();
  }

  public void mark(int maxCharsBeforeFailure) throws IOException {
    //**Probably a performance hit here. We should saved tokenized string only.
    inReader.mark(maxCharsBeforeFailure);
    //**savedLine is raw, including comment!
    if (sTok != null && sTok.hasMoreTokens()) {
      // Consumes the pending tokens to capture them, so sTok is rebuilt just below.
      StringBuffer sBuf = new StringBuffer(sTok.nextToken());
      while (sTok.hasMoreTokens()) {
        sBuf.append(sTok.nextToken());
      }
      // Delimiter tokens were returned too, so joining them rebuilds the original spacing, e.g.
      // "a", " ", "b" gives "a b".
      savedLine = sBuf.toString();
      //**Restore the consumed remainder of the current line.
      sTok = new StringTokenizer(savedLine, DELIMS+toNextComment+toEOLComment, true);
    }
    else {
      savedLine = null;
    }
  }

  public void reset() throws IOException {
    // The stream goes back to the mark, but the current-line tokens must also be restored because
    // they were already buffered.
    inReader.reset();
    if (savedLine != null) {
      sTok = new StringTokenizer(savedLine, DELIMS+toNextComment+toEOLComment, true);
    }
    else {
    	// No pending tokens at mark time, so the next read loads a fresh line.
    	sTok = null;
    }
  }

  public void close() throws IOException {
    super.close();
    savedLine = null;
    inReader.close();
  }

//*****************************************
//** PROTECTED :IMPLEMENTED: METHODS
//*****************************************

  protected String nextLine() throws IOException {
    return inReader.readLine();
  }

}
