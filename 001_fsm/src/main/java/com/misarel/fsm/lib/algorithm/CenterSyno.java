package com.misarel.fsm.lib.algorithm;

/**
 * CenterSyno describes a synopsis of the affected flights for each center.
 */

public class CenterSyno implements Comparable {

    private String mName;      // center name (ex., ZBW)
    private int    mCtrlFlts;  // # of flights controlled
    private int    mAffFlts;   // # of flights affected

    public CenterSyno() {
        mName      = "UNK"; mCtrlFlts  = 0; mAffFlts  = 0;
    }

    public CenterSyno(String centerName) {
        this();
        mName = centerName;
    }

    public String getCenterName() { return (mName); }
    protected void setCenterName(String centerName) { mName = centerName; }
    public int    getNumbCtrlFlts() { return (mCtrlFlts); }
    public int    getNumbAfftFlts() { return (mAffFlts); }

    /**
     * Orders by center name only; a non-CenterSyno argument throws ClassCastException.
     */
    public int compareTo(Object o) {
        CenterSyno syno = (CenterSyno)o;
        String cenName = syno.getCenterName();
        return (mName.compareTo(cenName));
    }

    // Used during model execution to accumulate CenterSyno statistics.
    protected void add1NumbCtrlFlts() { mCtrlFlts++; }
    /**
     * Plain counters with no reset, so one instance covers a single model run.
     */
    protected void add1NumbAfftFlts() { mAffFlts++; }
}
