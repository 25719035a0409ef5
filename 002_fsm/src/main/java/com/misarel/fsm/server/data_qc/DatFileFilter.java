package com.misarel.fsm.server.data_qc;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Determines whether a file in a directory is an update file.
 */
 
public final class DatFileFilter implements FilenameFilter {
  
  /**
   * Returns true if the file is in the .dat or .dat.gz format and false otherwise.
   */
  
  public final boolean accept(File d, String fileName) {
    
    // Only the last path part is tested, so a path given in fileName is fine; the directory
    // argument is not used.
    File f = new File(fileName);
    fileName = f.getName();
    // Plain files and gzip files both count; case matters.
    if (fileName.endsWith(".dat") || fileName.endsWith(".dat.gz")) {
      return true;
    }
    return false;
    
  }
  
}
