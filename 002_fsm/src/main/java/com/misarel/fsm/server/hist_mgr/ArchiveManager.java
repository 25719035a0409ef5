package com.misarel.fsm.server.hist_mgr;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.Airport;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Manages a BlockingQueue allowing different calling objects to access this
 * instance to archive an airports information to file system.
 */
public final class ArchiveManager {

    /** server object. */
    private final HistManager histManager;
    /** SysInfo object. */
    SysInfo sysInfo;

    /** Used to store FSMMessages for processed. */
    final BlockingQueue queue = new LinkedBlockingQueue();
    /** When true then continue running when false then shutdown. */
    volatile boolean running = true;
    /** The thread group of the worker threads. */
    ThreadGroup threadGroup;
    /** The worker threads are the only consumers of the queue. */
    final boolean useWorkerThreads = true;
    /** A map to keep track of airports which are currently being archived.  It
     * maps airport (String) to an abstract map of lock-keys (FlightTime) to
     * threads per archived airport. */
    private final Map archiveAirports = new HashMap();
    /** The airport locks map each worker thread last put its lock key in, so its unlock still
     * finds the map after the airport was removed or the manager shut down. */
    private final ThreadLocal lockedAirport = new ThreadLocal();

    /** Creates an instance of ArchiveManager.
     * @param histManager the historical manager.
     */
    public ArchiveManager(final HistManager histManager) {
        this.histManager = histManager;
        sysInfo = new SysInfo("HistMgrAI");
    }

    /** Adds a message to the queue of messages to be archived, unless this
     * instance has been shut down. */
    public final void addMessage(final FSMMessage m) {
        if (running) {
            sysInfo.writeEvent(2,
                    "add FSMMessage for writing historical data file");
            queue.add(m);
        } else {
            sysInfo.writeEvent(64,
                    "attempting to add message after HistMgrAI shutdown");
        }
    }

    /** Gets a list of the airports which are currently being archived. */
    public final List getAirportKeys() {
        synchronized (archiveAirports) {
            return new ArrayList(archiveAirports.keySet());
        }
    }

    /** Stops processing, clears the queue and the archived airports, and
     * interrupts and destroys the thread group. */
    public final void shutdown() {
        // Cleared first so workers woken by the interrupt see false and exit instead of taking
        // more work.
        running = false;
        queue.clear();
        synchronized (archiveAirports) {
            archiveAirports.clear();
        }
        // destroy throws if threads are still alive just after the interrupt; that case is ignored
        // and the group stays in place.
        synchronized (threadGroup) {
            threadGroup.interrupt();
            try {
                threadGroup.destroy();
            } catch (IllegalThreadStateException itse) {
                /*ignore*/
            }
        }
    }

    /** Returns this objects String representation. */
    @Override
    public final String toString() {
        return "HistMgrAI";
    }

    /** Decides how to handle an incoming message. */
    final void processMessage(final FSMMessage m) {
        if (m == null) {
            return;
        }

        FSMMsgType msgType = m.getType();
        sysInfo.writeEvent(4,
                "processing FSMMessage " + m);


        try {
            if (msgType == FSMMsgType.AIRPORT_UPDATE) {
                updateAirport(m);
            } else if (msgType == FSMMsgType.MON_AIRPORT
                    || msgType == FSMMsgType.ARC_AIRPORT) {
                // Only short data of -1 means remove; any other value is logged and ignored.
                if (m.getShortData() == -1) {
                    removeAirport(m.getDataAsString());
                } else {
                    sysInfo.writeEvent(128, "Unknown short"
                            + " data for message type MON_AIRPORT or ARC_AIRPORT");
                }
            }
        } catch (Exception e) {
            sysInfo.writeEvent(128, "Exception processing "
                    + msgType + " message: " + e);
        }
    }

    /** Locks the airport of an AIRPORT_UPDATE message for its update time
     * and passes it to every registered archiver. */
    private void updateAirport(final FSMMessage m) {
        sysInfo.writeEvent(2,
                "updateAirport from msg: " + m);

        if (m == null) {
            sysInfo.writeEvent(64,
                    "Can't archive data.  FSMMessage == null");
            return;
        }

        Airport ap = (Airport) m.getData();

        if (ap == null) {
            sysInfo.writeEvent(64,
                    "Can't archive data.  Airport == null");
            return;
        }

        String apKey = ap.getElementKey();
        FlightTime updateTime = ap.getUpdateTime();

        boolean createdFile = true;
        try {
            // The unlock in the finally block runs even when locking throws, and it only releases
            // a key this thread owns.
            createdFile = lockAirport(apKey, updateTime, ap.getIsDelta());
            List archivers = histManager.getRegArchivers();
            for (Object archiver1 : archivers) {
                Archiver archiver = (Archiver) archiver1;
                try {
                    archiver.archiveAirport(ap, m, createdFile);
                } catch (Exception e) {
                    sysInfo.writeEvent(128, ap.getElementName() + ": Error running archiver: " + archiver);
                    sysInfo.writeEvent(128, e);
                }
            }
        } catch (IllegalStateException e) {
            sysInfo.writeEvent(8, "Ignoring msg: " + e);
        } catch (ConcurrentModificationException e) {
            //Can occur if the config file is being reloaded when archiving data
            sysInfo.writeEvent(64, "Archiving interrupted due configuration reload: " + e);
        } finally {
            unlockAirport(apKey, updateTime);
        }

        sysInfo.writeEvent(4,
                "Historical airport file done writing.");

    }

    /** Called when a MON_AIRPORT or ARC_AIRPORT message is encountered.
     * Removes the airport from every registered archiver and from the list
     * of archived airports. */
    private void removeAirport(final String apName) {
        List archivers = histManager.getRegArchivers();
        for (Object archiver1 : archivers) {
            Archiver archiver = (Archiver) archiver1;
            try {
                archiver.removeAirport(apName);
            } catch (Exception e) {
                sysInfo.writeEvent(128, "Error removing airport "
                        + apName + " from " + archiver);
                sysInfo.writeEvent(128, e);
            }
        }
        synchronized (archiveAirports) {
            // Drops all lock keys for the airport; a later update for it must again be a full
            // update.
            if (archiveAirports.remove(apName) != null) {
                sysInfo.writeEvent(4,
                        "Airport " + apName + " removed from list of archive airport");
                histManager.statusChanged();
            } else {
                sysInfo.writeEvent(4,
                        "Airport " + apName + "did not exist in list of archived airports to be removed");
            }

        }
    }

    /**
     * Locks an airport so this archive manager can isolate all an airports
     * information from one data message to be archived to a single historical
     * data file.
     * <br>
     * It first locks the archiveAirports map so only one thread can be looking
     * or modifying it at a time. It then locates or creates an entry in the
     * map for a locks map corresponding to the airport specified by apName.
     * This is called an airport locks map.
     * <br>
     * It then adds an entry in the airport locks map for this thread, keyed
     * by the FlightTime specified in lockKey, and waits on the airport locks
     * map until lockKey is the earliest key, i.e. until all threads holding
     * earlier lock keys have released their locks.
     *
     * @param apName The name of the airport to be locked.
     *
     * @param lockKey The key used in the
     * {@link ArchiveManager#archiveAirports} to ensure a new update does not
     * trample a prior update by another thread.
     *
     * @param isDelta Is this a request for a delta or not.
     *
     * @return Was this a already existing file or not.
     *
     */
    private boolean lockAirport(final String apName, final FlightTime lockKey, final boolean isDelta) {
        sysInfo.writeEvent(2, "Locking airport: "
                + apName);
        boolean createdFile;

        TreeMap locks = null;
        synchronized (archiveAirports) {

            // A missing entry means this is the first update seen for the airport since it was
            // added or last removed, so the result is false and archivers are told no file exists
            // yet.
            locks = (TreeMap) archiveAirports.get(apName);
            createdFile = (locks != null);

            if (locks == null) {
                // The first update for an airport must be a full one; a delta is rejected before
                // any entry is created, so later full updates can still start the airport.
                if (isDelta) {
                    throw new IllegalStateException("Received delta airport when expecting full ADL airport for first update.");
                }
                locks = new TreeMap();
                archiveAirports.put(apName, locks);
                sysInfo.writeEvent(4,
                        "Airport " + apName + " added to list of archive airport");
                histManager.statusChanged();
            }
        }

        // The per-airport map is its own monitor, so waiting here releases only this airport and
        // leaves archiveAirports free for other threads.
        synchronized (locks) {
            // Two threads carrying the same update time would share one key and could not tell
            // whose lock it is, so the second one is refused.
            if (locks.containsKey(lockKey)) {
                throw new IllegalStateException("Airport already locked by a thread processing the same update.");
            }

            locks.put(lockKey, Thread.currentThread());
            lockedAirport.set(locks);

            // If the new key sorts first while others are queued, this update is older than one
            // already in progress; it is refused rather than allowed to jump ahead.
            if (locks.size() > 1 && locks.firstKey() == lockKey) {
                throw new IllegalStateException("Airport already locked by a thread processing a later update.");
            }

            //Wait for any other processing threads with previous locks to finish
            while (locks.firstKey() != lockKey) {
                sysInfo.writeEvent(4, "checkAndLockAp: Waiting for " + locks);
                try {
                    // An interrupt only loops back to recheck the head key; it never abandons the
                    // wait.
                    locks.wait();
                } catch (InterruptedException ie) {
                    /*ignore*/
                }
            }
            sysInfo.writeEvent(4, "Lock obtained.");
        }

        return createdFile;
    }

    /**
     * Unlocks the airport lock key for the current thread
     *
     * @param apName The name of the airport to be locked.
     *
     * @param lockKey The unique key used in the
     * {@link ArchiveManager#archiveAirports} to ensure a new update does not
     * trample a prior update by another thread.
     */
    private void unlockAirport(final String apName, final FlightTime lockKey) {
        sysInfo.writeEvent(2, "Unlocking airport: "
                + apName);
        Map locks = (Map) lockedAirport.get();
        lockedAirport.remove();
        if (locks != null) {
            synchronized (locks) {
                // Also covers the refused cases from lockAirport, where the finally block still
                // runs: a key held by another thread is left alone.
                if (locks.get(lockKey) != Thread.currentThread()) {
                    sysInfo.writeEvent(4, "This thread does not own the airport lock.");
                } else {
                    locks.remove(lockKey);
                    // Waiters sleep on this map, so removing a key without notifying would leave
                    // the next update blocked for good.
                    if (locks.size() > 0) {
                        locks.notifyAll();
                    }
                }
            }
        }
    }
}
