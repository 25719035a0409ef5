// Stand-in for com.misarel.genlib.util.DefaultConfigManager of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * A configuration tree read from and saved to an .ini file.
 * <p>
 * Syntax: one entry per line, <code>KEY value</code>, where the value is the rest of the line and
 * may be absent; a line starting with <code>#</code> is a comment; a line holding only
 * <code>{</code> opens the child block of the entry above it and a line holding only
 * <code>}</code> closes it; blank lines are ignored.
 */
public class DefaultConfigManager implements ConfigManager {

  private final String fileName;
  private final ConfigParam root = new ConfigParam("", null);

  /**
   * Reads the file. In mode "w" a missing file gives an empty tree; it is written by
   * saveConfigFile.
   */
  public DefaultConfigManager(String fileName, String mode) throws IOException {
    this.fileName = fileName;
    if (new File(fileName).exists() || !"w".equals(mode)) {
      reloadConfigFile();
    }
  }

  public String getFileName() {
    return fileName;
  }

  public ConfigParam getConfigParam(String key) {
    return root.getSubParam(key);
  }

  public ConfigParam getRootConfigParam() {
    return root;
  }

  /**
   * Reads the file again into this manager's tree.
   */
  public synchronized void reloadConfigFile() throws IOException {
    ConfigParam top = new ConfigParam("", null);
    Deque<ConfigParam> open = new ArrayDeque<ConfigParam>();
    ConfigParam parent = top;
    ConfigParam last = null;
    int lineNo = 0;
    String line;

    try (BufferedReader r = new BufferedReader(new FileReader(fileName))) {
      while ((line = r.readLine()) != null) {
        lineNo++;
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
          continue;
        }
        if (line.equals("{")) {
          if (last == null) {
            throw new IOException(fileName + ":" + lineNo + ": '{' without an entry above it");
          }
          open.push(parent);
          parent = last;
          last = null;
        } else if (line.equals("}")) {
          if (open.isEmpty()) {
            throw new IOException(fileName + ":" + lineNo + ": '}' without '{'");
          }
          last = parent;
          parent = open.pop();
        } else {
          int sp = 0;
          while (sp < line.length() && !Character.isWhitespace(line.charAt(sp))) {
            sp++;
          }
          String value = line.substring(sp).trim();
          last = new ConfigParam(line.substring(0, sp), value.isEmpty() ? null : value);
          parent.addSubParam(last);
        }
      }
    }
    if (!open.isEmpty()) {
      throw new IOException(fileName + ": '{' not closed at end of file");
    }
    root.setSubParams(top.getSubParams());
  }

  /**
   * Writes the tree back to the file in the syntax read by reloadConfigFile.
   */
  public synchronized void saveConfigFile() throws IOException {
    try (PrintWriter w = new PrintWriter(new FileWriter(fileName))) {
      write(w, root.getSubParams(), "");
      if (w.checkError()) {
        throw new IOException("Cannot write " + fileName);
      }
    }
  }

  private static void write(PrintWriter w, List<ConfigParam> params, String indent) {
    for (ConfigParam p : params) {
      w.println(indent + p);
      if (p.hasSubParams()) {
        w.println(indent + "{");
        write(w, p.getSubParams(), indent + "  ");
        w.println(indent + "}");
      }
    }
  }
}
