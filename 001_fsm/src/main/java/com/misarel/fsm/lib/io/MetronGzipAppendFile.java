package com.misarel.fsm.lib.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

/** A gzipped Metron file opened to read and to append: reading goes through MetronFileReader, and
 *  output is appended to the file as a new gzip member, which GZIPInputStream reads on after the
 *  earlier ones.
 */
public class MetronGzipAppendFile extends MetronFileReader implements MetronOutputFile
{
  private final File file;
  private BufferedWriter outWriter;

  public MetronGzipAppendFile(int productID, int magicNumber, File file) throws IOException
  {
    // The reader side is opened through MetronFileReader on the same file.
    super(productID, magicNumber, file, true);
    this.file = file;
  }

  public void write(String str) throws IOException
  {
    // The member is started at the first write, so a file only read is left as it was.
    if (outWriter == null) {
      // The file is opened in append mode, and each new writer begins a separate gzip member after
      // the existing data.
      outWriter = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file, true))));
    }
    outWriter.write(str);
  }

  public void writeLine(String line) throws IOException
  {
    write(line);
    newLine();
  }

  public void newLine() throws IOException
  {
    write(System.getProperty("line.separator"));
  }

  public void flush() throws IOException
  {
    if (outWriter != null) {
      outWriter.flush();
    }
  }

  public void close() throws IOException
  {
    // Closing the writer finishes its gzip member. A write after close starts another member.
    super.close();
    if (outWriter != null) {
      outWriter.close();
      outWriter = null;
    }
  }
}
