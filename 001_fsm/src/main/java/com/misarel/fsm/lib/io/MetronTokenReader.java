package com.misarel.fsm.lib.io;

import com.misarel.fsm.lib.SysInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * This is an abstract class for reading using Metron file-format conventions.
 *
*/

public abstract class MetronTokenReader extends MetronFile implements MetronInputFile
{
  /**
   * The comment characters are added to these when tokenizing, and all delimiters come back as
   * tokens.
   */
  public static final String DELIMS = " \t\n\r"; //Also ":" when used for comments.

  protected StringTokenizer   sTok = null;

//*****************************************
//** :ABSTRACT: METHODS
//*****************************************

  abstract protected String nextLine() throws IOException;

//*****************************************
//** PUBLIC CONSTRUCTOR
//*****************************************

/***
* Create a token reader.
*
* @param productID Specifies the product code for the type of file being opened.
* @param magicNumber Specifies the magic number associated with the type of file
*   being opened.
*/
  public MetronTokenReader(int productID, int magicNumber)
  {
    super(productID, magicNumber);
    sTok = null;  //**Force load on first read.
  }

//*****************************************
//** PUBLIC :IMPLEMENTED INTERFACE: METHODS
//*****************************************

  public abstract boolean markSupported();

  public abstract void mark(int maxCharsBeforeFailure) throws IOException;

  public abstract void reset() throws IOException;

  public void close() throws IOException
  {
    sTok = null;
  }

//*****************************************
//** PUBLIC :CLASS: METHODS
//*****************************************

  public void finalize() throws Throwable {
    close();
    super.finalize();
  }

  /**
    This method returns a line of text not including the comment field.
   */
  public String readLine() throws IOException {
    String line = null;
    String token = null;
    if (sTok != null && sTok.hasMoreTokens()) {
      token = sTok.nextToken();
    }
    if ((token == null)
      || token.equals(toEOLComment)) {
      //**Save time be reading directly.
      int commentPos = 0;
      // Lines that are empty or start with the comment marker are skipped; commentPos starts at 0
      // to force the first read.
      while (commentPos==0 || line.length()==0) {
        line = nextLine();
        if (line == null) {
          break;
        }
        commentPos = line.indexOf(toEOLComment);
        // A marker at position 0 means the whole line is comment, so the loop reads the next one.
        if (commentPos > 0) {
          line = line.substring(0, commentPos);
        }
      }
    }
    else {
      //**If we've been tokenizing line (s), reassemble the line!
      StringBuffer sBuf = new StringBuffer(token);
      while (sTok.hasMoreTokens()) {
        token = sTok.nextToken();
        if (token.equals(toEOLComment)) {
          break;
        }
        sBuf.append(token);
      }
      line = sBuf.toString();
    }
    // Always consumes the line so the next token read starts on a new line.
    sTok = null;
    return line;
  }

/**
 * Returns the next data token, skipping blanks and comments,
 * or null at end of file.
 */
public String readToken() throws IOException {
    String token = null;
    if (sTok != null && sTok.hasMoreTokens()) {
      token = sTok.nextToken();
    }
    if (token == null || token.equals(toEOLComment)) {
      //**On EOL or COMMENT, we are searching for next NON-comment/NON-blank line of data.
      sTok = null;
      while (sTok==null) {
        String line = readLine();
        if (line==null) {
          return null;		//EOF, no more tokens.
        }
        // Delimiters are returned as tokens so comment markers and spacing can be seen.
        sTok = new StringTokenizer(line, DELIMS+toNextComment+toEOLComment, true);
      }
      token = sTok.nextToken();
    }
    // A comment opener starts a skip to its closing character, which may be on a later line.
    if (token.charAt(0) == toNextComment) {
      //**Skip to next token after next TO_NEXT_COMMENT token.
      token = skipComment();
    }
    else if (token.length()==1 && DELIMS.indexOf(token) >= 0) {
      //**If the first token of the new line is a delim., we need to get another token.
      token = readToken();
    }
    return token;
}

/**
  Discard all tokens on line, whether comments or not.
*/
  public void skipToEOL() {
    //**sTok = null; forces next readToken() to read next line.
    sTok = null;
  }

//*****************************************
//** PROTECTED :CLASS: METHODS
//*****************************************

  protected int readHdr() throws FileNotFoundException, NumberFormatException {
    // Header tokens must arrive in order: product code, magic number, version.
    int productID = 0;
    int magicNumber = 0;
    int versionNumber = 0;
    try {
      if (SysInfo.parseHex(readToken()) != this.productID) {
        // A mismatch is reported as FileNotFoundException so callers treat a foreign file like a
        // missing one.
        throw new FileNotFoundException("Invalid product code.");
      }
      if (SysInfo.parseHex(readToken()) != this.magicNumber) {
        throw new FileNotFoundException("Invalid Magic Number");
      }
      versionNumber = SysInfo.parseHex(readToken());
    }
    catch (NumberFormatException e) {
      throw new NumberFormatException("Could not parse header: "+e);
    }
    catch (Exception e) {
      // An EOF (null token) or other failure is also reported as a missing file.
      throw new FileNotFoundException("Failed to read header: "+e);
    }
    return versionNumber;
  }

//*****************************************
//** PRIVATE :CLASS: METHODS
//*****************************************

/**
  This skips all data until the next token after TO_NEXT_COMMENT
*/
  private String skipComment() throws IOException {
    //**Strategy: (a) look for second colon on current line.
    //**(1) sTok != null: read tokens
    int tokenNum = -1;
    // First look on the current line for the closing comment character.
    while (sTok.hasMoreTokens()) {
      String token = sTok.nextToken();
      if (token.charAt(0) == toNextComment) {
        //**We had two TO_NEXT_COMMENT on this line, but no more data.
        //** Recursive call still OK.
        return readToken();
      }
    }
    //**(2) may be more tokens on this line AFTER second colon.
    String line;
    // Then scan whole lines; readLine has already cut off end-of-line comments.
    while (true) {
      line = readLine();
      if (line==null) {
        //**We've hit EOF, and the comment was unterminated!
        return null;
      }
      tokenNum = line.indexOf(toNextComment);
      if (tokenNum != -1) {
        //**Found comment terminator..
        break;
      }
      //**Continue to next line.
    }
    // A closer as the last character leaves nothing on this line, so the next line is loaded.
    if (tokenNum == line.length()-1) {
      sTok = null;
    }
    else {
      //**We've found a comment that stays on the current line, so don't load new line.
      sTok = new StringTokenizer(line.substring(tokenNum+1), DELIMS+toNextComment+toEOLComment, true);
    }
    return readToken();
  }

}
