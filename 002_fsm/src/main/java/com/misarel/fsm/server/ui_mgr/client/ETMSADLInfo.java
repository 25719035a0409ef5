/*
 * Holds the live status and settings of one ADL monitor service on the client side, so that a UI
 * view can show them. It builds on ADLOptions and adds connection state, heartbeat settings, a key
 * file path and three sorted sets of monitored items. Every accessor locks the object, so values
 * written by one thread are seen whole by another. evalParam turns one key/value pair into a
 * setter call and hands any key it does not know to the inherited option handling.
 */
package com.misarel.fsm.server.ui_mgr.client;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.server.etms_mgr.adl_mgr.ADLOptions;
import com.misarel.genlib.util.ConfigParam;

import java.util.SortedSet;

public class ETMSADLInfo extends ADLOptions {
    private final String serviceName;

    private String  mCurConnection;
    private boolean mActive;
    private String  mRestart;
    private String  mBroadcast;
    private int     mHBint;
    private String  keyFile;
    private int     mHBtimeout;
    private SortedSet mAirports;
    private SortedSet mFcas;
    private SortedSet mFeas;

    public ETMSADLInfo(String serviceName) {
        super(null);
        this.serviceName = serviceName;
        // Text fields start as the "<null>" placeholder and the heartbeat interval starts at -1,
        // so an unreported value is visible. mHBtimeout starts at 0 and keyFile and the three sets
        // start as null.
        mActive = false;
        mBroadcast = "<null>";
        mRestart = "<null>";
        mCurConnection = "<null>";
        mHBint = -1;
    }

    /**
     * All accessors synchronize on this instance, so a reader never sees a partly published value
     * from a writer thread.
     */
    public synchronized boolean isActive() { return mActive; }
    public synchronized void setActive(boolean active) { mActive = active; }
    public synchronized String getCurConnection() { return mCurConnection; }
    public synchronized void setCurConnection(String s) { mCurConnection = s; }
    public synchronized String getRestart() { return mRestart; }
    public synchronized void setRestart(String s) { mRestart = s; }
    public synchronized String getBroadcast() { return mBroadcast; }
    public synchronized void setBroadcast(String s) { mBroadcast = s; }
    public synchronized int getHBint() { return mHBint; }
    public synchronized void setHBint(int interval) { mHBint = interval; }
    public synchronized String getKeyFile() { return keyFile; }
    public synchronized void setKeyFile(String file) { keyFile = file; }
    public synchronized int getHBtimeout() { return mHBtimeout; }
    public synchronized void setHBtimeout(int timeout) { mHBtimeout = timeout; }

    public synchronized SortedSet getAirports() { return mAirports; }
    public synchronized SortedSet getFcas() { return mFcas; }
    public synchronized SortedSet getFeas() { return mFeas; }
    /**
     * Replaces all three sets while holding one lock, so none of them changes alone. Callers that
     * read the three getters one after another still take the lock three times.
     */
    public synchronized void setMonitored(SortedSet airports, SortedSet fcas, SortedSet feas) {
        mAirports = airports;
        mFcas = fcas;
        mFeas = feas;
    }

    /**
     * Evaluate and set a specific ADL parameter.
     */
    public synchronized void evalParam(String key, String val, ConfigParam ok) {
        try {
            // Example: key "HB_INTERVAL" with val "30" calls setHBint(30). With val "abc",
            // parseInt throws, the catch logs it and mHBint keeps its old value. The setters are
            // synchronized too, which works here because Java locks are reentrant.
            if (key.equals("HB_INTERVAL")) setHBint(Integer.parseInt(val));
            else if (key.equals("HB_MAX_TIMEOUTS")) setHBtimeout(Integer.parseInt(val));
            else if (key.equals("ETMS_ENCRYPT_KEY_FILE")) setKeyFile(val);
            else evalConfigParam(key, val, ok);
        } catch (Exception e1) {
            // Logs a readable message with the key and value, then the exception itself. The catch
            // also covers failures thrown by evalConfigParam for keys not handled above.
            SysInfo.logEvent(128, "Error parsing " + key + " with the value: " + val);
            SysInfo.logEvent(128, e1);
        }
    }

    /**
     * The service name is what string conversion shows, for example when the object is placed in a
     * list or used as a name.
     */
    @Override
    public String toString() { return serviceName; }

}
