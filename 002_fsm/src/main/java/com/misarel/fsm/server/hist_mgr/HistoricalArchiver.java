/*
 * Writes each airport update into a per-day .dat file, optionally with a .gz suffix, under the
 * flight data directory captured at construction. The first update for a day, or a reset, writes
 * the pruned update. Otherwise the stored file is read up to the update time, and only the delta
 * is written back into it.
 */
package com.misarel.fsm.server.hist_mgr;

import com.misarel.fsm.lib.FSMDataDB;
import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.Airport;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.genlib.util.ConfigParam;

public class HistoricalArchiver implements Archiver {

    private final SysInfo sysInfo = new SysInfo("HistArchiver");
    /**
     * Taken once from FSMDataDB's static setting when the archiver is created, so later directory
     * changes are not seen.
     */
    private final String fltDataDir = FSMDataDB.getFltDataDir();
    private boolean zipFile = false;

    public HistoricalArchiver() {
    }

    @Override
    public void archiveAirport(Airport inAirport,
            FSMMessage msg, boolean reset) {
        String elementKey = inAirport.getElementKey();
        StringBuffer destFileName = new StringBuffer(30);

        sysInfo.writeEvent(4,
                elementKey + ": Writing historical airport file.");

        String sep = System.getProperty("file.separator");

        // Relative name: the key "ABC.APT" becomes year/month/day/abc.apt.dat.
        destFileName.append(HistManager.getArchiveDir(fltDataDir, msg));
        destFileName.append(sep);
        destFileName.append(elementKey.toLowerCase());
        destFileName.append(".dat");
        if (zipFile) {
            destFileName.append(".gz");
        }
        String fileName = destFileName.toString();
        String matchName;
        // FSMDataDB's directory is static, so for the lookup it is switched to this archiver's
        // directory and then restored, inside a lock on the class.
        synchronized (FSMDataDB.class) {
            String tmpFltDataDir = FSMDataDB.getFltDataDir();
            sysInfo.writeEvent(2,
                    elementKey + ": flight data dir is " + fltDataDir);
            FSMDataDB.setFltDataDir(fltDataDir);
            matchName = FSMDataDB.findMatchedFileName(fileName);
            FSMDataDB.setFltDataDir(tmpFltDataDir);
        }

        if (matchName == null) {
            sysInfo.writeEvent(2,
                    elementKey + (reset ? ": Date switched." : ":")
                    + " First Airport update");
            inAirport.writePrunedUpdate(fltDataDir, fileName);
        } else if (reset) {
            sysInfo.writeEvent(2,
                    elementKey + ": "
                    + (inAirport.getIsDelta() ? "Delta" : "Full")
                    + " Airport received - appending");
            inAirport.writePrunedUpdate(fltDataDir, fileName);
        } else {
            /* generate a delta file. */
            Airport oldApt, deltaApt;

            sysInfo.writeEvent(2,
                    elementKey + ": Generate Delta File");
            // A null delta means nothing changed, and the file is just closed; the airport data
            // read from the file is cleared in both cases.
            oldApt = new Airport(inAirport.getElementName());
            oldApt.openFile(fltDataDir, fileName, false, true);
            oldApt.readAscii(inAirport.getUpdateTime());
            deltaApt = oldApt.generateDelta(inAirport);
            if (deltaApt != null) {
                deltaApt.switchApReaderWriter(oldApt);
                deltaApt.pruneDrpFltQ();
                deltaApt.writeAscii();
                deltaApt.closeFile();
                deltaApt.clrData();
            } else {
                oldApt.closeFile();
            }
            oldApt.clrData();
        }
    }

    @Override
    public void removeAirport(String elementKey) {
    }

    @Override
    public void evalConfigParam(ConfigParam cp) {
        String key;

        key = cp.getKey();

        // Only ZIP_FILE is read, and it is matched case-sensitively.
        if (key.equals("ZIP_FILE")) {
            zipFile = cp.isValueTrue();
            sysInfo.writeEvent(2, "ZIP_FILE = " + zipFile);
        }
    }

    @Override
    public String toString() {
        return "Historical Archiver";
    }
}
