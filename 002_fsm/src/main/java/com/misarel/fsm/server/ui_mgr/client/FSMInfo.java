/*
 * Plain holder for the state and settings of one FSM service as the UI shows them: activity,
 * restart text, encryption flag, name, key, airport and center file paths, a client list and
 * whether a run button should appear. None of its methods use locking, so callers on different
 * threads must coordinate access themselves. String fields start as "<null>" placeholders and
 * flags start false until real values are set.
 */
package com.misarel.fsm.server.ui_mgr.client;

import java.util.ArrayList;

public class FSMInfo {
    private String serviceName;

    private boolean   mActive;
    private String    mRestart;
    private boolean   mEncrypt;
    private String    mName;
    private String    mKey;
    private String    mAirportFile;
    private String    mCenterFile;
    private ArrayList mClients;
    /**
     * Stored only as a flag here; it starts false.
     */
    private boolean   showRunButton;

    public FSMInfo(String serviceName) {
        this.serviceName  = serviceName;

        // Starts as an empty list, so getClients never returns null unless setClients is passed
        // null.
        mClients     = new ArrayList();
        mActive      = false;
        mRestart     = "<null>";
        mEncrypt     = false;
        mName        = "<null>";
        mKey         = "<null>";
        mAirportFile = "<null>";
        mCenterFile  = "<null>";
        showRunButton = false;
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
    public boolean getEncrypt() {
        return mEncrypt;
    }
    public void setEncrypt(boolean mEncrypt) {
        this.mEncrypt = mEncrypt;
    }
    public String getName() {
        return mName;
    }
    public void setName(String mName) {
        this.mName = mName;
    }
    public String getKey() {
        return mKey;
    }
    public void setKey(String mKey) {
        this.mKey = mKey;
    }
    public String getAirportFile() {
        return mAirportFile;
    }
    public void setAirportFile(String mAirportFile) {
        this.mAirportFile = mAirportFile;
    }
    public String getCenterFile() {
        return mCenterFile;
    }
    public void setCenterFile(String mCenterFile) {
        this.mCenterFile = mCenterFile;
    }
    /**
     * Returns the stored list itself, not a copy, so changes made by a caller change this object's
     * state.
     */
    public ArrayList getClients() {
        return mClients;
    }
    /**
     * Keeps the caller's list as given; later changes to that list by the caller show up here.
     */
    public void setClients(ArrayList mClients) {
        this.mClients = mClients;
    }

    /**
     * The service name given at construction is what string conversion shows.
     */
    @Override
    public String toString() { return serviceName; }

    public boolean isShowRunButton() {
        return showRunButton;
    }

    public void setShowRunButton(boolean showRunButton) {
        this.showRunButton = showRunButton;
    }
}
