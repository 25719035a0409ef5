package com.misarel.fsm.lib;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.filechooser.FileFilter;

public class DefaultFileFilter extends FileFilter {
    
    public final static DefaultFileFilter XML_FILE_FILTER
        = new DefaultFileFilter("*.xml", "XML files");
    
    protected String conciseDescription = null;
    protected String fullDescription = null;
    protected Map<String,String> theFilters = null;
    protected boolean useFiltersInDescription = true;
    
    /**
     * Creates a file filter. If no filters are added, only
     * directories are accepted.
     *
     * @see #addFilter
     */
    public DefaultFileFilter() {
        this.theFilters = new HashMap<String,String>();
    }
    
   
    /**
     * Creates a file filter that accepts files matching the given pattern.
     * Example: new DefaultFileFilter("*.xml")
     *
     * @see #addFilter
     */
    public DefaultFileFilter(String filter) {
        this(filter, null);
    }
   
    
    /**
     * Creates a file filter that accepts the given file type.
     * Example: new DefaultFileFilter("*.xml", "XML Documents");
     *
     * @see #addFilter
     */
    public DefaultFileFilter(String filter, String description) {
        this();
        if (filter!=null) {
            // add the filters
            this.addFilter(filter);
        }
        if (description!=null) {
            // set the description
            this.setDescription(description);
        }
    }
   
    
    /**
     * Creates a file filter from the given string array.
     * Example: new DefaultFileFilter(new String[] {"*.xml", "*.java"});
     *
     * @see #addFilter
     */
    public DefaultFileFilter(String[] filters) {
        this(filters, null);
    }
   
    
    /**
     * Creates a file filter from the given string array and description.
     * Example: new DefaultFileFilter(new String[] {"*.xml", "*.java"}, "XML & JAVA Documents");
     *
     * @see #addFilter
     */
    public DefaultFileFilter(String[] filters, String description) {
        this();
        for (int i = 0; i < filters.length; i++) {
            // add filters one by one
            addFilter(filters[i]);
        }
        if (description!=null) {
            // set the description
            setDescription(description);
        }
    }
    
    
    //---------------------------------------------------------------------------
    // overridden methods (FileFilter)
    //---------------------------------------------------------------------------
    
    /**
     * Return true if this file should be shown in the directory pane,
     * false if it shouldn't.
     */
    public boolean accept(File f) {
        if (f != null) {
            if (f.isDirectory()) {
                return true;
            }
            
            // Keys are regexes built by addFilter, and each key is matched against the whole file
            // name. A null file is rejected, and directories are always accepted.
            for ( String regexp : this.theFilters.keySet()) {
                if (f.getName().matches(regexp)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns the description of this filter.
     */
    public String getDescription() {
        // The description is cached in fullDescription. Setters clear the cache so it is rebuilt
        // on the next call.
        if (this.fullDescription == null) {
            // Without a concise description, the pattern list is always shown. For example, "XML
            // files (*.xml)", or just "(*.xml)" when there is no description.
            if (this.conciseDescription == null || isFilterListInDescription()) {
                int extensionCount = 0;
                // build the description from the filters list
                this.fullDescription = (this.conciseDescription == null) ? "(" : this.conciseDescription + " (";
                StringBuffer buffer = new StringBuffer(fullDescription);
                
                // Patterns are listed in HashMap order, so with several patterns the order is not
                // fixed.
                for ( String filter : this.theFilters.values()) {
                    if (extensionCount!=0) {
                        buffer.append(", ");
                        buffer.append(filter);
                    } else {
                        buffer.append(filter);
                        extensionCount++;
                    }
                }
                buffer.append(')');
                this.fullDescription = buffer.toString();
            } else {
                this.fullDescription = this.conciseDescription;
            }
        }
        return this.fullDescription;
    }
    
    
    //---------------------------------------------------------------------------
    // implemented methods
    //---------------------------------------------------------------------------
    
    /**
     * Return the extension portion of the file's name.
     */
    public static String getExtension(File f) {
        if (f != null) {
            return getExtension(f.getName());
        }
        return null;
    }
    
    public static String getExtension(String filename) {
        if (filename != null) {
            int i = filename.lastIndexOf('.');
            
            // A leading dot or a trailing dot yields null, so ".profile" and "a." have no
            // extension. The extension is returned in lower case.
            if (i>0 && i<filename.length()-1) {
                return filename.substring(i+1).toLowerCase();
            }
        }
        return null;
    }
    
    public boolean isFilterListInDescription() {
        return useFiltersInDescription;
    }
    
    /**
     * The description of this filter. For example: "XML Documents"
     *
     * @see FileFilter#getDescription
     */
    public void setDescription(String description) {
        this.conciseDescription = description;
        this.fullDescription = null;
    }
    
    /**
     * Sets whether the filter list (*.xml, *.java) should show up
     * in the human readable description.
     *
     * Only relevant if a description was provided
     *
     */
    public void setExtensionListInDescription(boolean b) {
        useFiltersInDescription = b;
        fullDescription = null;
    }

    /**
     * Adds a wildcard file name pattern to filter against, where "*"
     * matches any sequence of characters.
     *
     * For example: the following code will create a filter that filters
     * out all files except those that end in ".jpg" and ".tif":
     *
     *   ((DefaultFileFilter)JFileChooser.getFileFilter()).addFilter("*.jpg");
     *   ((DefaultFileFilter)JFileChooser.getFileFilter()).addFilter("*.tif");
     */
    public void addFilter(String filter) {
        
        // translate to regex
        String key = filter.replaceAll("\\.","\\\\.");
        key = key.replaceAll("\\*",".*");
        
        this.theFilters.put(key, filter);
    }
}
