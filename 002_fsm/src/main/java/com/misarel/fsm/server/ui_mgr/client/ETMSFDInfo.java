/*
 * Keeps the client-side view of one ETMS FD monitor: its current connection, activity flag, ID,
 * tag, heartbeat and reconnect timings, and the list of configured endpoints. Each scalar field is
 * a plain get/set pair with no locking. Only the endpoint list is guarded, by a lock on the list
 * itself, so the UI can add, remove, clear and copy endpoints from different threads. ETMSFDPanel
 * reads these values to fill its labels and its connection list.
 */
package com.misarel.fsm.server.ui_mgr.client;

import com.misarel.fsm.server.etms_mgr.EtmsEndpoint;

import java.util.ArrayList;
import java.util.Iterator;

public class ETMSFDInfo {
    private final String serviceName;

    private String     mCurConnection;
    private boolean    mActive;
    private String     mRestart;
    private String     mID;
    /**
     * Every access to connList goes through synchronized(connList); a new method that touches the
     * list must take the same lock.
     */
    private final ArrayList connList;
    private int        mTag;
    private int        mHBint;
    private int        mHBtimeout;
    private int        mReconnectTime;
    private int        mConnectInt;

    public ETMSFDInfo(String serviceName) {
        this.serviceName = serviceName;
        connList = new ArrayList();
        // Strings start as "<null>" and numbers as -1, so a value the monitor has not reported yet
        // shows as a placeholder and not as a real setting.
        mActive = false;
        mCurConnection = "<null>";
        mRestart = "<null>";
        mID = "<null>";
        mTag = -1;
        mHBint = -1;
        mHBtimeout = -1;
        mReconnectTime = -1;
        mConnectInt = -1;
    }

    // UI Guaranteed consistency
    public void addConnection(String conn) {
        // The endpoint is parsed before the lock is taken, which keeps the locked section short.
        // Duplicates are not checked, so adding the same host and port twice keeps both entries.
        EtmsEndpoint server = new EtmsEndpoint(conn);
        synchronized (connList) {
            connList.add(server);
        }
    }
    public int getConnectInt() { return mConnectInt; }
    public String getCurConnection() { return mCurConnection; }
    // UI Guaranteed consistency
    public Object[] getConnectionArray() {
        synchronized (connList) {
            // Returns a fresh array, so a caller can iterate it while other threads change the
            // list; later changes do not show up in the copy.
            return connList.toArray();
        }
    }
    public int getHBint() { return mHBint; }
    public int getHBtimeout() { return mHBtimeout; }
    public String getID() { return mID; }
    public int getReconnectTime() { return mReconnectTime; }
    public String getRestart() { return mRestart; }
    public int getTag() { return mTag; }
    public boolean isActive() { return mActive; }
    // UI Guaranteed consistency
    public void removeConnection(String conn) {
        // Matches on port and host value, not on object identity, because the endpoint built here
        // is always a new object. Only the first match is removed; if nothing matches, the list is
        // unchanged.
        EtmsEndpoint server = new EtmsEndpoint(conn);
        synchronized (connList) {
            EtmsEndpoint inner;
            for (Iterator iter = connList.iterator(); iter.hasNext();) {
                inner = (EtmsEndpoint) iter.next();
                if (inner.getPort() == server.getPort() && inner.getHost().equals(server.getHost())) {
                    iter.remove();
                    break;
                }
            }
        }
    }
    // UI Guaranteed consistency
    public void removeAllConnections() {
        synchronized (connList) {
            connList.clear();
        }
    }
    /**
     * These setters, like the getters, use no lock; only the endpoint list is synchronized.
     */
    public void setActive(boolean active) { mActive = active; }
    public void setConnectInt(int connectInt) { mConnectInt = connectInt; }
    public void setCurConnection(String s) { mCurConnection = s; }
    public void setHBint(int interval) { mHBint = interval; }
    public void setHBtimeout(int timeout) { mHBtimeout = timeout; }
    public void setID(String s) { mID = s; }
    public void setReconnectTime(int reconnectTime) { mReconnectTime = reconnectTime; }
    public void setRestart(String s) { mRestart = s; }
    public void setTag(int i) { mTag = i; }

    @Override
    public String toString() { return serviceName; }

}
