package com.misarel.fsm.lib.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/** A Metron file backed by a RandomAccessFile. Tokens are read from the
 *  current file position, while all output is appended at end-of-file.
 */
public class MetronRandomAccessFile extends MetronTokenReader implements MetronOutputFile
{
  private final RandomAccessFile raFile;
  /**
   * Tracks the end of file so writes append even after reads have moved the file pointer.
   */
  private long endPos;
  /**
   * -1 means reset has no mark yet.
   */
  private long markPos = -1;

//*****************************************
//** PUBLIC :CLASS: METHODS
//*****************************************

  public MetronRandomAccessFile(int productID, int magicNumber,
    RandomAccessFile raFile, boolean writeHeader, int versionNumber) throws IOException
  {
    super(productID, magicNumber);
    this.raFile = raFile;
    this.endPos = raFile.length();

    this.versionNumber = versionNumber;
    if (writeHeader) {
      // Only an empty file gets a new header; an existing one has its header read and checked
      // instead.
      if (endPos==0) {
        writeHdr();
        //**Force rereading of endPos since file pointer location may be part way through
        //** the previous line.
        endPos = raFile.length();
      }
      else {
        //**We could verify version number here!
        this.versionNumber = readHdr();
      }
    }
  }

  public MetronRandomAccessFile(int productID, int magicNumber,
    String pathName, boolean writeHeader, int versionNumber) throws IOException, FileNotFoundException, NumberFormatException
  {
    // Opens read-write, creating the file if it is missing.
    this(productID, magicNumber,
      new RandomAccessFile(pathName, "rw"), writeHeader, versionNumber);
  }

  public MetronRandomAccessFile(String pathName)
    throws IOException
  {
    this(-1, -1, pathName, false, -1);
  }

  public MetronRandomAccessFile(int productID, int magicNumber,
    File outputFile, boolean writeHeader, int versionNumber) throws IOException, FileNotFoundException, NumberFormatException
  {
    this(productID, magicNumber,
      new RandomAccessFile(outputFile, "rw"), writeHeader, versionNumber);
  }

  public MetronRandomAccessFile(File outputFile) throws IOException
  {
    this(-1, -1, outputFile, false, -1);
  }

//*****************************************
//** PUBLIC :IMPLEMENTED: METHODS
//*****************************************

  public boolean markSupported() {
    return true;
  }

  public void mark(int maxCharsBeforeFailure) throws IOException {
    // The mark is just the byte offset, so the limit is ignored and never expires.
    markPos = raFile.getFilePointer();
  }

  public void reset() throws IOException {
    // Tokens already split from the current line are not restored by reset.
    if (markPos==-1) {
      throw new IOException("mark not set");
    }
    raFile.seek(markPos);
  }

  public void write(String str) throws IOException {
    // Uses the platform default charset, so byte counts depend on it.
    byte[] b = str.getBytes();
    long posBefore = raFile.getFilePointer();
    // A read may have left the pointer before the end, so seek back to append instead of
    // overwriting.
    if (posBefore < endPos) {
      raFile.seek(endPos);
    }
    raFile.write(b);
    // Afterwards the pointer sits at endPos, so later reads start after the new data.
    endPos += b.length;
  }

  public void writeLine(String str) throws IOException
  {
    write(str);
    newLine();
  }

  public void newLine() throws IOException {
    //**We should probably initialize and keep a static array to avoid realloc's.
    byte[] newLine = System.getProperty("line.separator").getBytes();
    //**If the following is true, we've moved the filePointer in a read mode.
    //** Restore the pointer to be at end-of-file.
    long posBefore = raFile.getFilePointer();
    if (posBefore < endPos) {
      raFile.seek(endPos);
    }
    raFile.write(newLine);
    endPos += newLine.length;
  }

  public void flush() throws IOException {
    //**raFile does not have flush.
  }

  public void close() throws IOException
  {
    super.close();
    raFile.close();
  }

  public void rewind() throws IOException {
    // Moves only the read position; the next write still appends at endPos.
    raFile.seek(0);
  }

//*****************************************
//** PROTECTED :IMPLEMENTED: METHODS
//*****************************************

  protected String nextLine() throws IOException {
    // RandomAccessFile.readLine maps each byte to one char, so multibyte text is not decoded.
    return raFile.readLine();
  }

//*****************************************
//** PRIVATE :CLASS: METHODS
//*****************************************
  private void writeHdr() throws IOException {
    writeLine(":Product Code: 0x"+Integer.toString(productID, 16));
    writeLine(":Magic Number: 0x"+Integer.toString(magicNumber, 16));
    writeLine(":Version Num : 0x"+Integer.toString(versionNumber, 16));
  }

}
