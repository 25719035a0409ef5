package com.misarel.fsm.lib.msg;

import java.io.Serializable;

/**
 * This class is an encoding for file operations: a file's name, data,
 * type and an optional destination path.
 */
public class FileInfo implements Serializable {
  
  /**
   * fileType values; the shown code only stores and returns them.
   */
  public static final int DEFAULT_TYPE  = 0;
  public static final int ECR_LOG_TYPE  = 1;

  protected final String fileName, fileData;
  protected final int fileType;
  /**
   * The only mutable field; it stays null until setDestPath is called.
   */
  protected String destPath;

  public FileInfo(int fileType, String fileName, String fileData) {
    this.fileType = fileType;
    this.fileName = fileName;
    this.fileData = fileData;
  } // FileInfo();

  public FileInfo(String fileName, String fileData) { 
    this(DEFAULT_TYPE, fileName, fileData);
  } // FileInfo();

  public String getDestPath() { return(destPath); }
  public void setDestPath(String inDestPath) { destPath = inDestPath; }

  public String getFileName() { return(fileName); }
  public String getFileData() { return(fileData); }

  public int getFileType() { return(fileType); }

  /**
   * May return null if the file name was null.
   */
  public String toString() { return(getFileName()); }
}
