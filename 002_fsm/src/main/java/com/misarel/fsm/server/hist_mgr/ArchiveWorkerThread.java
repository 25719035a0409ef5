package com.misarel.fsm.server.hist_mgr;

import com.misarel.fsm.lib.msg.FSMMessage;

/** Worker thread for archiving historical data. */
final class ArchiveWorkerThread extends Thread {

    /** The ArchiveManager object. */
    private ArchiveManager manager;

    /** Creates an instance of ArchiveWorkerThread.
     *  @param arcAI the archive manager.
     *  @param name String.
     *  @param priority int.
     */
    ArchiveWorkerThread(final ArchiveManager arcAI, final String name,
                        final int priority) {
        super(arcAI.threadGroup, name);
        this.manager = arcAI;
        this.setPriority(priority);
    }

    /** Runs the thread. */
    @Override
    public final void run() {
        manager.sysInfo.writeEvent(2, "thread running");
        FSMMessage m = null;
        // running is volatile, so a shutdown is seen on the next pass of the loop.
        while (manager.running) {
            try {
                // If interrupted, m still holds the previous message; the running check below
                // stops it being processed again after shutdown.
                m = (FSMMessage) manager.queue.take();
            } catch (InterruptedException ie) {
                /*ignore*/
            }

            if (manager.running && m != null) {
                manager.processMessage(m);
            }
        }

        manager.sysInfo.writeEvent(4, this.toString()
                + " exiting");
    }
}
