package com.misarel.fsm.lib;

import com.misarel.fsm.lib.airport.Airport;
import com.misarel.fsm.lib.airport.AirportInfoDB;
import com.misarel.fsm.lib.algorithm.Airborne;
import com.misarel.fsm.lib.algorithm.BaseModel;
import com.misarel.fsm.lib.algorithm.BaseParam;
import com.misarel.fsm.lib.algorithm.CoverData;
import com.misarel.fsm.lib.algorithm.power.BlktPwrParam;
import com.misarel.fsm.lib.algorithm.power.PElement;
import com.misarel.fsm.lib.algorithm.power.PowerManager;
import com.misarel.fsm.lib.center.CenterInfoDB;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.genlib.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Example: runs the model a parameter file is for on an element's flight data and writes its
 * reports.
 *
 * java RunModel <element .dat> <airports.dat> <center.dat> <parameter .xml> <output directory>
 *
 * The output directory receives ELEM.TYPE.csv, ELEM.TYPE.xls, ELEM.TYPE.fadt (when the model
 * makes one) and ELEM.TYPE.xml, the parameters as read written back. A blanket power run parameter
 * file (isPower y) gives ELEM.POWER.csv instead, one row per adjustment; any other power run file
 * gives no ELEM.TYPE.xls. The airborne model has no analysis report, so for an AirborneParam file
 * the slots it assigned are printed.
 */

public class RunModel
{

  public static void main(String[] args) {
    // Reading and writing times in GMT makes update times, report times and slot times independent
    // of the host's time zone.
    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT"));

    // A wrong argument count exits with 2; any failure of the run itself exits with 1.
    if (args.length != 5) {
      System.err.println("usage: RunModel <element .dat> <airports.dat> <center.dat> <parameter .xml> <output directory>");
      System.exit(2);
    }
    SysInfo.createMainInfo("RunModel", Log.getSystemLog());
    try {
      System.out.println(run(args[0], args[1], args[2], args[3], new File(args[4])));
    } catch (Exception e) {
      System.err.println("RunModel: " + e);
      System.exit(1);
    }
  }

  /**
   * Runs the example on the files and returns its summary line, for the airborne model followed
   * by one line per assigned slot.
   */
  public static String run(String datFile, String airportsFile, String centerFile, String paramFile, File outDir)
      throws Exception {
    // Both databases must load before the element is read. If the airports file fails, the center
    // file is not tried.
    if (!AirportInfoDB.createInfoDB(airportsFile) || !CenterInfoDB.createInfoDB(centerFile)) {
      throw new IOException("cannot read " + airportsFile + " or " + centerFile);
    }
    Airport airport = readElement(datFile);
    // The element is read first because the parameters are read against the ADL end time of its
    // last update.
    BaseParam param = BaseParam.readDocument(paramFile, airport.getAdlEndTime());
    // Only a power run with a BlktPwrParam takes this path. Any other power run file goes through
    // run below, which writes no .xls for it.
    if (param.isPowerrun() && param instanceof BlktPwrParam) {
      return runPower(airport, (BlktPwrParam) param, outDir).getPowerList().size() + " power run rows written";
    }
    BaseModel model = run(airport, param, outDir);
    String summary = airport.getElementName() + " " + BaseModel.getOperationTypeFileNameString(model.getOperationType())
        + ": " + model.getCoverData().getTotalAffectedFltNumb() + " of " + model.getCoverData().getTotalFltNumb()
        + " flights affected, total delay " + model.getCoverData().getTotalDelay(CoverData.AFTER) + " min";
    if (model instanceof Airborne) {
      // Its statistics are filled only in a power run: each non-exempt flight's ACID and slot time
      for (FSMFlightRecord flight : ((Airborne) model).getNoneExemptQ()) {
        summary += "\n" + flight.getACID() + " " + flight.getSlotInfo().getSlotTime();
      }
    }
    return summary;
  }

  /**
   * Reads every update of an element's .dat file; the element name is the file name up to the
   * first dot. The airport holds the last update.
   */
  public static Airport readElement(String datFile) throws IOException {
    String fileName = new File(datFile).getName();
    // The name is the file name up to the first dot, upper-cased, so "jfk.apt.dat" gives "JFK". A
    // name with no dot makes substring throw.
    Airport airport = new Airport(fileName.substring(0, fileName.indexOf('.')).toUpperCase());
    FlightTime time = new FlightTime();

    // Reading fails unless at least the first update reads.
    if (!airport.openFile(datFile, null) || !airport.readAscii(time)) {
      throw new IOException("cannot read " + datFile);
    }
    // The time is reset before each further update. The loop stops at the first update that does
    // not read, leaving the airport with the last one that did.
    time.setTime(FlightTime.BAD_TIME_IN_MILLIS);
    while (airport.readAscii(time)) {
      time.setTime(FlightTime.BAD_TIME_IN_MILLIS);
    }
    airport.closeFile();
    return airport;
  }

  /**
   * Runs the model of the parameters on the airport and writes its reports to outDir.
   */
  public static BaseModel run(Airport airport, BaseParam param, File outDir) throws Exception {
    BaseModel model = param.constructModelInstance(airport);
    model.runModel();

    // The base path is outDir/ELEM.TYPE; every report adds its own extension to it.
    String base = new File(outDir, airport.getElementName() + "."
        + BaseModel.getOperationTypeFileNameString(model.getOperationType())).getPath();
    // The writer is closed even when the report throws.
    Writer csv = new FileWriter(base + ".csv");
    try {
      model.writeCvsAnalysisReport(csv);
    } finally {
      csv.close();
    }
    // A power run keeps no copy of the flights before the program, which the Excel report reads.
    if (!param.isPowerrun()) {
      model.saveExcelAnalysisReport(new File(base + ".xls"));
    }
    String fadt = model.getCoverData().getFadtReportString();
    // A null or empty FADT report writes no .fadt file.
    if (fadt != null && fadt.length() > 0) {
      Writer out = new FileWriter(base + ".fadt");
      try {
        // The title line comes before the report body.
        out.write(model.getCoverData().constructFADTTitle(model.getControlParam()) + "\n");
        out.write(fadt);
      } finally {
        out.close();
      }
    }
    // The parameters are written back only after the model has run.
    param.writeDocument(base + ".xml");
    return model;
  }

  /**
   * Runs a blanket power run over the parameters' adjustments and writes one row per adjustment
   * to outDir/ELEM.POWER.csv.
   */
  public static PowerManager runPower(Airport airport, BlktPwrParam param, File outDir) throws Exception {
    PowerManager power = new PowerManager();
    try {
      power.powerBlktByAdjustMinutes(airport, param);
    } catch (PowerManager.PowerInterrupted e) {
      // An interrupted power run becomes an IOException, so main reports it and exits with 1.
      throw new IOException("power run interrupted");
    }
    Writer csv = new FileWriter(new File(outDir, airport.getElementName() + ".POWER.csv"));
    try {
      // The header order must match the order of the fields written in each row.
      csv.write("Adjustment,Total Flights,Affected Flights,Total Delay,Max Delay,Avg Delay,Max Airborne,Avg Airborne\n");
      for (PElement row : power.getPowerList()) {
        csv.write(row.getCategory() + "," + row.getTotalFlights() + "," + row.getAffectedFlights() + ","
            + row.getTotalDelay() + "," + row.getMaxDelay() + "," + row.getAvgDelay() + ","
            + row.getMaxAirHld() + "," + row.getAvgAirHld() + "\n");
      }
    } finally {
      csv.close();
    }
    return power;
  }
}
