package com.misarel.fsm.server.ui_mgr.client;

import com.misarel.fsm.server.etms_mgr.ETMSOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Client-side snapshot of one Hist service. Nothing here is synchronized, and the collections are
 * handed out by reference, not copied.
 */
public class HISTInfo {
    private final String serviceName;

    private boolean    mActive;
    private String     mRestart;
    /**
     * Replaced as a whole by setCurrent, never copied. The initial TreeSet keeps its entries in
     * natural order, so they must be mutually comparable.
     */
    private SortedSet  mCurrent;
    private String     mDir;
    private boolean    mZip;
    private final ArrayList mMonitor;
    private final ArrayList mArchive;
    /**
     * Archiver class name -> its UIParam, which carries the archiver's sub-parameters.
     */
    private final Map  mArchivers;

    public HISTInfo(String serviceName) {
        this.serviceName = serviceName;

        // Text starts as the "<null>" placeholder and the collections empty until the server
        // reports state.
        mActive   = false;
        mRestart  = "<null>";
        mCurrent  = new TreeSet();
        mDir      = "<null>";
        mZip      = false;
        mMonitor  = new ArrayList();
        mArchive  = new ArrayList();
        mArchivers = new LinkedHashMap();
    }

    public boolean isActive() {
        return mActive;
    }
    public void setActive(boolean mActive) {
        this.mActive = mActive;
    }
    public String getRestart() {
        return mRestart;
    }
    public void setRestart(String mRestart) {
        this.mRestart = mRestart;
    }
    public SortedSet getCurrent() {
        return mCurrent;
    }
    /**
     * Keeps the caller's set itself, so later changes the caller makes to it show here. A null set
     * is stored as given.
     */
    public void setCurrent(SortedSet mCurrent) {
        this.mCurrent = mCurrent;
    }
    public void setDir(String mDir) {
        this.mDir = mDir;
    }
    public void setZip(boolean mZip) {
        this.mZip = mZip;
    }

    public Collection getMonitor() {
        return mMonitor;
    }
    /**
     * Duplicates are kept. removeMonitor later drops every copy whose prefix matches.
     */
    public void addMonitor(String monitor) {
        mMonitor.add(monitor);
    }
    /**
     * Monitor entries are keyed by their first characters, so every entry whose airport id starts
     * with idPrefix is removed.
     */
    public void removeMonitor(String idPrefix) {
        // Entries are trimmed before the test, so leading blanks in an entry do not hide its id. A
        // prefix "JF" also removes an entry starting "JFK".
        for (Iterator iter = mMonitor.iterator(); iter.hasNext();) {
            if (ETMSOptions.trim((String) iter.next()).startsWith(idPrefix)) {
                iter.remove();
            }
        }
    }

    public Collection getArchive() {
        return mArchive;
    }
    public void addArchive(String archive) {
        mArchive.add(archive);
    }
    /**
     * Removes only the first equal entry. addArchive allows duplicates, so other copies stay.
     */
    public void removeArchive(String archive) {
        mArchive.remove(archive);
    }

    public Map getArchivers() {
        return mArchivers;
    }
    public void addArchiver(String className, UIParam param) {
        // Adding a class name that is already present replaces its UIParam but keeps the name's
        // first position in the LinkedHashMap.
        mArchivers.put(className, param);
    }
    public void removeArchiver(String className) {
        mArchivers.remove(className);
    }

    @Override
    public String toString() { return serviceName; }
}
