/*
 * Runs each traffic-program model on small fixed input files and checks the controlled times,
 * exemption bits and delay totals it leaves on the flights. Airport and center tables are loaded
 * once per class with the default zone set to GMT. Tests read an element file with
 * RunModel.readElement and parse a parameter file against the element's ADL end time. They then
 * pass both to RunModel.run, which writes output into the per-test temp directory, or build and
 * run the model, power run, ECR or IPM scenario directly. Flights are then looked up by ACID in
 * the element's arrival queue.
 */
package com.misarel.fsm.lib.algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misarel.fsm.lib.RunModel;
import com.misarel.fsm.lib.airport.Airport;
import com.misarel.fsm.lib.airport.AirportInfoDB;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.ecr.EcrAnalysis;
import com.misarel.fsm.lib.algorithm.ecr.EcrParam;
import com.misarel.fsm.lib.algorithm.ipm.IPMElement;
import com.misarel.fsm.lib.algorithm.ipm.IPMScenario;
import com.misarel.fsm.lib.algorithm.ipm.ScenarioStatsData;
import com.misarel.fsm.lib.algorithm.power.PElement;
import com.misarel.fsm.lib.algorithm.power.PowerManager;
import com.misarel.fsm.lib.algorithm.util.BadModelInputException;
import com.misarel.fsm.lib.algorithm.util.SlotInfo;
import com.misarel.fsm.lib.algorithm.util.SlotQueue;
import com.misarel.fsm.lib.center.CenterInfoDB;
import com.misarel.fsm.lib.flt.ExemptStatus;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The traffic-program models, each run through the example RunModel on the hand-made data of
 * src/test/resources/model (JFK on 12 May 2024; jfk.ctl.dat holds JFK under a GDP).
 */
class ModelRunsTest {

  /**
   * A fresh directory per test. RunModel.run writes its output files here, and edited copies of
   * input files are placed here.
   */
  @TempDir
  Path out;

  /**
   * Milliseconds in a minute, used to cut a derived CTA down to whole minutes.
   */
  static final long MIN = 60000L;

  @BeforeAll
  static void loadStaticData() throws Exception {
    // Set before any data is read, so code relying on the default zone works in GMT like t().
    TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
    // createInfoDB reports success as a boolean; a false here fails the class setup and so every
    // test.
    assertTrue(AirportInfoDB.createInfoDB(res("airports.dat")));
    assertTrue(CenterInfoDB.createInfoDB(res("center.dat")));
  }

  static String res(String name) throws Exception {
    // Turns the classpath resource under /model into a file system path, because the readers take
    // path strings; going through toURI decodes escaped characters.
    return new File(ModelRunsTest.class.getResource("/model/" + name).toURI()).getPath();
  }

  /** 12 May 2024 hh:mm GMT; day 13 for hhmm >= 2400. */
  static long t(int hhmm) {
    // Clearing leaves seconds and milliseconds at zero; the lenient calendar rolls an hour of 24
    // or more into the next day, so t(2530) is 13 May 01:30.
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    c.clear();
    c.set(2024, Calendar.MAY, 12, hhmm / 100, hhmm % 100);
    return c.getTimeInMillis();
  }

  static BaseParam param(Airport airport, String file) throws Exception {
    return BaseParam.readDocument(res(file), airport.getAdlEndTime());
  }

  /** Reads the element and runs the model of the parameter file as the example does. */
  BaseModel run(String dat, String paramFile) throws Exception {
    Airport airport = RunModel.readElement(res(dat));
    return RunModel.run(airport, param(airport, paramFile), out.toFile());
  }

  /**
   * Linear search of the arrival queue; a missing ACID fails the test with an AssertionError
   * instead of returning null.
   */
  static FSMFlightRecord flight(ArrivalAirport airport, String acid) {
    for (FSMFlightRecord f : airport.getArrFltQ().getFlights()) {
      if (f.getACID().equals(acid)) {
        return f;
      }
    }
    throw new AssertionError("no flight " + acid);
  }

  @Test
  void aDashEtdLeavesTheRestOfTheFlightLineRead() throws Exception {
    Path dat = out.resolve("jfk.apt.dat");
    // In a temp copy, AAL101's ETD field P121310 becomes a dash. The ETD must then read as
    // BAD_TIME while the following E121510 field still gives the 15:10 ETA.
    Files.writeString(dat, Files.readString(Path.of(res("jfk.apt.dat"))).replace("P121310 E121510", "- E121510"));
    FSMFlightRecord aal101 = flight(RunModel.readElement(dat.toString()), "AAL101");
    assertEquals(FlightTime.BAD_TIME_IN_MILLIS, aal101.getETDInMillis());
    assertEquals(t(1510), aal101.getETAInMillis());
  }

  @Test
  void gdpSlotsByRateWithExemptions() throws Exception {
    BaseModel model = run("jfk.apt.dat", "gdp.xml");
    ArrivalAirport apt = model.getAirport();
    assertTrue(model instanceof GdpAnalysis);

    // 8 an hour: slots 15:00, 15:07, 15:15, ...; exempt flights take theirs first.
    FSMFlightRecord aal101 = flight(apt, "AAL101");
    // AAL101's ETA is 15:10, so a 15:15 slot gives the 5 minutes of program delay; the CTD keeps
    // the two-hour gap to the CTA.
    assertEquals(t(1515), aal101.getCTAInMillis());
    assertEquals(t(1315), aal101.getCTDInMillis());
    assertEquals("GDP", aal101.getCtlType());
    assertEquals(5, aal101.getProgramDelay());
    assertEquals(t(1530), flight(apt, "JBU404").getCTAInMillis());
    assertEquals(t(1615), flight(apt, "N123AB").getCTAInMillis());
    assertEquals(t(1652), flight(apt, "JBU411").getCTAInMillis());
    // JBU411 keeps 50 minutes between CTD 16:02 and CTA 16:52.
    assertEquals(t(1602), flight(apt, "JBU411").getCTDInMillis());

    // Each exemption reason sets its own status bit: departure center, specific flight, facility,
    // distance and departure status.
    assertTrue(flight(apt, "DAL303").isExempt(ExemptStatus.BY_DEP_CENTER));
    assertTrue(flight(apt, "JBU405").isExempt(ExemptStatus.BY_SPECIFIC));
    assertTrue(flight(apt, "ACA707").isExempt(ExemptStatus.BY_FACILITY));
    assertTrue(flight(apt, "AAL106").isExempt(ExemptStatus.BY_DISTANCE));
    assertTrue(flight(apt, "UAL202").isExempt(ExemptStatus.BY_DEP_STATUS));
    assertEquals(FlightTime.BAD_TIME_IN_MILLIS, flight(apt, "AAL112").getCTAInMillis());

    CoverData cover = model.getCoverData();
    // Of the 11 flights in scope, 5 are delayed. The index-1 totals give 12 minutes in all and 5
    // at most, the 5 being AAL101's.
    assertEquals(11, cover.getTotalFltNumb());
    assertEquals(5, cover.getTotalAffectedFltNumb());
    assertEquals(12, cover.getTotalDelay(1));
    assertEquals(5, cover.getMaxDelay(1));
    // written back as read: the model zeroes its own copy's plus time
    assertEquals(45, BaseParam.readDocument(out.resolve("JFK.GDP.xml").toString(), new FlightTime()).getPlusTime());
  }

  @Test
  void groundStopHoldsNonExemptFlightsToItsEnd() throws Exception {
    BaseModel model = run("jfk.apt.dat", "gs.xml");
    assertTrue(model instanceof GroundStop);
    GroundStop gs = (GroundStop) model;
    ArrivalAirport apt = gs.getAirport();

    // ETA in 15:00-16:00 from ZNY ZBW ZAU ZTL: departure held to 16:00
    for (String acid : new String[] {"AAL101", "DAL303", "JBU404", "JBU405"}) {
      FSMFlightRecord f = flight(apt, acid);
      long ete = f.getEteInMillis();
      // A held flight keeps its ete, so CTA and slot time are both the 16:00 release plus that
      // ete.
      assertEquals(t(1600), f.getCTDInMillis(), acid);
      assertEquals(t(1600) + ete, f.getCTAInMillis(), acid);
      assertEquals(t(1600) + ete, f.getSlotTimeInMillis(), acid);
      assertEquals("GS", f.getCtlType(), acid);
      assertTrue(f.isFltGsDelayed(), acid);
    }
    // AAL101's ETD field is P121310, so 16:00 less 13:10 gives 170 minutes.
    assertEquals(170, flight(apt, "AAL101").getProgramDelay());
    // exempt (airborne, specific, outside the scope) and later flights are untouched
    for (String acid : new String[] {"UAL202", "DAL308", "ACA707", "AAL106", "N123AB"}) {
      assertEquals(FlightTime.BAD_TIME_IN_MILLIS, flight(apt, acid).getCTDInMillis(), acid);
    }
    assertTrue(flight(apt, "UAL202").isExempt(ExemptStatus.BY_DEP_STATUS));
    assertTrue(flight(apt, "DAL308").isExempt(ExemptStatus.BY_SPECIFIC));
    assertTrue(flight(apt, "ACA707").isExempt(ExemptStatus.BY_FACILITY));
    assertEquals(t(1600), flight(apt, "DAL308").getETAInMillis());

    assertEquals(t(1800), gs.getLastAffectedETA());
    assertTrue(gs.getPurgedFlights().isEmpty());
    assertEquals(8, gs.getGsInfo().getFlightList().size());
    CoverData cover = gs.getCoverData();
    assertEquals(4, cover.getTotalAffectedFltNumb());
    // 480 minutes for the four held flights together, of which AAL101 gives 170; the stack value
    // stays 0.
    assertEquals(480, cover.getTotalDelay(1));
    assertEquals(0, cover.getStackValue());
  }

  @Test
  void groundStopStatementsHoldPerAirportAndRevisionPurgesEarlierHolds() throws Exception {
    Airport airport = RunModel.readElement(res("jfk.apt.dat"));
    GsParam param = (GsParam) param(airport, "gs.xml");
    // an extended statement keeps BOS stopped until 16:30
    param.addXtGsData(new GsParam.GsXtParam(t(1500), t(1630), Arrays.asList("BOS"),
        Collections.<String>emptyList()));
    // Building the model from the parameter runs it straight on this element without RunModel. Its
    // holds therefore stay on these flights for the revision below to find.
    param.constructModelInstance(airport).runModel();
    // Flights from BOS follow the extended statement to 16:30, while AAL101 keeps the base end of
    // 16:00.
    assertEquals(t(1630), flight(airport, "JBU404").getCTDInMillis());
    assertEquals(t(1630), flight(airport, "N123AB").getCTDInMillis());
    assertEquals(t(1600), flight(airport, "AAL101").getCTDInMillis());

    // a revised ground stop to 15:35 replaces the holds; JBU405 (ETA 15:45) is released
    param.clearXtGsData();
    param.setEndTime(t(1535));
    GroundStop revision = (GroundStop) param.constructModelInstance(airport);
    revision.runModel();
    assertEquals(5, revision.getPurgedFlights().size());
    FSMFlightRecord jbu405 = flight(airport, "JBU405");
    assertEquals(FlightTime.BAD_TIME_IN_MILLIS, jbu405.getCTDInMillis());
    assertEquals(t(1545), jbu405.getETAInMillis());
    assertEquals(t(1535), flight(airport, "JBU404").getCTDInMillis());
    // The FADT report must list the released flight as PURGED; (?s) lets .* run across the
    // report's lines.
    assertTrue(revision.getCoverData().getFadtReportString().matches("(?s).*JBU405\\s+PURGED.*"));
  }

  @Test
  void groundStopExemptionBranches() throws Exception {
    // each case changes one scope setting of gs.xml: one flight becomes exempt, another is held
    assertExemptAndHeld(p -> p.setEqType(BaseModel.JET_ONLY), "N123AB", ExemptStatus.BY_EQUIP, "JBU404");
    assertExemptAndHeld(p -> p.setInCarrier("JBU"), "AAL101", ExemptStatus.BY_CARRIER, "JBU404");
    assertExemptAndHeld(p -> p.setExemptedAirports(Arrays.asList("ATL")), "DAL303", ExemptStatus.BY_DEP_AIRPORT,
        "AAL101");
    assertExemptAndHeld(p -> p.setExemptedCenters(Arrays.asList("ZAU")), "AAL101", ExemptStatus.BY_DEP_CENTER,
        "DAL303");
    // by departure time: wheels-off before data time + 30 minutes (13:30)
    assertExemptAndHeld(p -> p.isExptByDepTime(true), "DAL303", ExemptStatus.EDCT_LT_FLOOR, "JBU404");
    // with 500 nmi only ZNY ZBW flights are held, ZAU ZTL flights beyond it are exempt
    assertExemptAndHeld(p -> {
      p.setExptDistance(500);
      p.setIncludedCenters(Arrays.asList("ZNY", "ZBW"));
    }, "AAL101", ExemptStatus.BY_DISTANCE, "JBU404");
    // The end moves to 16:15 here. The helper compares the held flight's CTD with
    // getEndTimeInMillis read after the change, so it expects 16:15.
    assertExemptAndHeld(p -> {
      p.setExemptSchedUser(Arrays.asList("S"));
      p.setEndTime(t(1615));
    }, "JBU405", ExemptStatus.BY_USR_CAT, "N123AB");
  }

  /**
   * Applies one change to a freshly read gs.xml and runs the ground stop on a freshly read
   * element, so no setting or hold carries over between cases. The exempt flight must have no CTD,
   * and the held flight's CTD must equal the end time.
   */
  void assertExemptAndHeld(Consumer<GsParam> change, String exemptAcid, ExemptStatus.StatusBit status, String heldAcid)
      throws Exception {
    Airport airport = RunModel.readElement(res("jfk.apt.dat"));
    GsParam param = (GsParam) param(airport, "gs.xml");
    change.accept(param);
    param.constructModelInstance(airport).runModel();
    FSMFlightRecord f = flight(airport, exemptAcid);
    // The message shows the flight's whole exempt status when the expected bit is missing.
    assertTrue(f.isExempt(status), exemptAcid + " " + f.getExemptStatus());
    assertEquals(FlightTime.BAD_TIME_IN_MILLIS, f.getCTDInMillis(), exemptAcid);
    assertEquals(param.getEndTimeInMillis(), flight(airport, heldAcid).getCTDInMillis(), heldAcid);
  }

  @Test
  void afpForFcaElement() throws Exception {
    BaseModel model = run("fca001.fca.dat", "afp.xml");
    assertTrue(model instanceof AFPAnalyzer);
    assertEquals(BaseModel.AFP, model.getOperationType());
    ArrivalAirport fca = model.getAirport();
    // entries 15:00-15:59 at 4 an hour; flights to BOS exempt
    assertTrue(flight(fca, "UAL202").isExempt(ExemptStatus.BY_ARR_AIRPORT));
    FSMFlightRecord dal203 = flight(fca, "DAL203");
    assertEquals("AFP", dal203.getCtlType());
    assertEquals("FCA001", dal203.getSlotInfo().getElementName());
    assertEquals(t(1600), dal203.getSlotTimeInMillis());
    assertEquals(t(1603), flight(fca, "UAL205").getSlotTimeInMillis());
    assertEquals(t(1500), flight(fca, "AAL201").getSlotTimeInMillis());
    // 93 minutes in all; the IPM scenario test expects the same 93 for FCA001.
    assertEquals(93, model.getCoverData().getTotalDelay(1));
  }

  @Test
  void compressionMovesAFlightIntoTheOpenSlot() throws Exception {
    BaseModel model = run("jfk.ctl.dat", "comp.xml");
    assertTrue(model instanceof Compression);
    ArrivalAirport apt = model.getAirport();
    // JBU404 is cancelled: its 15:45 slot goes to JBU405 (earliest 15:45), JBU404 takes 16:00
    assertEquals(t(1545), flight(apt, "JBU405").getCTAInMillis());
    assertEquals(t(1455), flight(apt, "JBU405").getCTDInMillis());
    assertEquals(t(1600), flight(apt, "JBU404").getSlotTimeInMillis());
    assertEquals(t(1515), flight(apt, "AAL101").getCTAInMillis());
    // Totals differ by index, 45 at index 0 and 30 at index 1; the purge test expects the same 45
    // at index 0 on this data.
    assertEquals(45, model.getCoverData().getTotalDelay(0));
    assertEquals(30, model.getCoverData().getTotalDelay(1));
  }

  @Test
  void compressSlotsLeavesTheUnusedProgramSlots() throws Exception {
    BaseModel model = run("jfk.ctl.dat", "cslots.xml");
    assertTrue(model instanceof CompSlots);
    List<SlotInfo> unassigned = model.getAirport().getUnassignedSlotList().getSlotList();
    // 4 an hour 15:00-16:59; every slot up to 16:30 holds a flight
    assertEquals(1, unassigned.size());
    assertEquals(t(1645), unassigned.get(0).getSlotTimeInMillis());
  }

  @Test
  void blanketDelaysTheProgramFlights() throws Exception {
    BaseModel model = run("jfk.ctl.dat", "blkt.xml");
    assertTrue(model instanceof AdjDelay);
    ArrivalAirport apt = model.getAirport();
    assertEquals(t(1550), flight(apt, "DAL303").getCTAInMillis());
    assertEquals(t(1350), flight(apt, "DAL303").getCTDInMillis());
    assertEquals("BLKT", flight(apt, "DAL303").getCtlType());
    assertEquals(t(1650), flight(apt, "UAL210").getCTAInMillis());
    // controlled departure before the exempt time 13:30
    assertEquals(t(1515), flight(apt, "AAL101").getCTAInMillis());
    assertEquals(t(1700), flight(apt, "JBU411").getCTAInMillis());
    assertEquals(110, model.getCoverData().getTotalDelay(1));
  }

  @Test
  void purgeCancelsTheProgram() throws Exception {
    BaseModel model = run("jfk.ctl.dat", "purge.xml");
    assertTrue(model instanceof Purge);
    assertEquals(BaseModel.GDP_CNX, model.getOperationType());
    ArrivalAirport apt = model.getAirport();
    FSMFlightRecord jbu405 = flight(apt, "JBU405");
    assertEquals(FlightTime.BAD_TIME_IN_MILLIS, jbu405.getCTAInMillis());
    assertEquals(FlightTime.BAD_TIME_IN_MILLIS, jbu405.getSlotTimeInMillis());
    assertEquals("-", jbu405.getCtlType());
    assertEquals(t(1545), jbu405.getETAInMillis());
    assertEquals(FlightTime.BAD_TIME_IN_MILLIS, flight(apt, "UAL210").getCTDInMillis());
    // The purge totals are 0 at index 1 and 45 at index 0, the same index-0 value as the
    // compression run.
    assertEquals(0, ((Purge) model).getPurgeInfo().getTotalDelay(1));
    assertEquals(45, ((Purge) model).getPurgeInfo().getTotalDelay(0));
  }

  @Test
  void gdpCancelWithNoEligibleFlightsLeavesAnAirspaceUnswapped() throws Exception {
    Airport fca = RunModel.readElement(res("fca001.fca.dat"));
    // The purge file is applied to the FCA element. modelGdpCnx must throw BadModelInputException
    // there and leave the element's swap flag false.
    Purge purge = (Purge) param(fca, "purge.xml").constructModelInstance(fca);
    assertThrows(BadModelInputException.class, purge::modelGdpCnx);
    assertFalse(fca.isFlightDataFieldsSwapped());
  }

  @Test
  void airborneHoldingSpacesArrivalsByTheRate() throws Exception {
    // This overload takes the element, airports, centers and parameter files as paths and returns
    // the printed report as a string.
    String[] printed = RunModel.run(res("jfk.apt.dat"), res("airports.dat"), res("center.dat"), res("ahld.xml"),
        out.toFile()).split("\n");
    // one arrival a quarter hour: the 11 arrivals due 15:00 ... 16:50 land 15:00 ... 17:30
    assertEquals(12, printed.length);
    assertTrue(printed[0].startsWith("JFK AHLD: "), printed[0]);
    // Arrivals are spaced 15 minutes apart in order, so the 11th lands at 15:00 + 10 x 15 minutes
    // = 17:30.
    assertEquals("AAL106 12/1500Z", printed[1]);
    assertEquals("UAL202 12/1515Z", printed[2]);
    assertEquals("AAL101 12/1530Z", printed[3]);
    assertEquals("JBU411 12/1730Z", printed[11]);
  }

  @Test
  void powerRunGivesOneRowPerAdjustment() throws Exception {
    // The returned text is a count line; the CSV holds a header row and then one row per
    // adjustment, 5 rows in all.
    assertEquals("4 power run rows written", RunModel.run(res("jfk.ctl.dat"), res("airports.dat"),
        res("center.dat"), res("blktpwr.xml"), out.toFile()));
    List<String> rows = Files.readAllLines(out.resolve("JFK.POWER.csv"));
    assertEquals(5, rows.size());
    // The cut at the first comma from index 18 keeps six fields: adjustment -10, then 7, 4, 15, 10
    // and 3.75. The fourth field rises to 30, 70 and 110 in the later rows.
    assertEquals("-10,7,4,15,10,3.75", rows.get(1).substring(0, rows.get(1).indexOf(",", 18)));
    assertTrue(rows.get(2).startsWith("0,7,4,30,"));
    assertTrue(rows.get(3).startsWith("10,7,4,70,"));
    assertTrue(rows.get(4).startsWith("20,7,4,110,"));
  }

  @Test
  void groundStopPowerRunOverTimePeriods() throws Throwable {
    Airport airport = RunModel.readElement(res("jfk.apt.dat"));
    PowerManager power = new PowerManager();
    power.powerGsByTimePeriod(airport, (GsParam) param(airport, "gs.xml"), 2, 2);
    List<PElement> rows = power.getPowerList();
    // 2 starts x 2 ends, then the file's own 15:00-16:00
    assertEquals(5, rows.size());
    // 15:00-15:29 holds AAL101 (ETA 15:10) and DAL303 (15:20) to 15:29: 139 + 129 minutes
    assertEquals(268, rows.get(0).getTotalDelay());
    // 139 is 15:29 less AAL101's 13:10 ETD; DAL303's 129 puts its departure at 13:20.
    assertEquals(139, rows.get(0).getMaxDelay());
    // The last row is the file's own 15:00-16:00 window and matches the 480 minutes of the plain
    // ground-stop run.
    assertEquals(480, rows.get(4).getTotalDelay());
    assertTrue(rows.get(4).isValidSolution());

    // a power-run file is written back as one (getElement writes isPower y)
    GsParam file = (GsParam) param(airport, "gs.xml");
    // The flag is set only on this copy; the JFK.GS.xml written by the run must read back with it
    // set.
    file.isPowerrun(true);
    RunModel.run(airport, file, out.toFile());
    assertTrue(BaseParam.readDocument(out.resolve("JFK.GS.xml").toString(), new FlightTime()).isPowerrun());
  }

  @Test
  void groundStopPowerRunStartingOffTheHalfHour() throws Throwable {
    Airport airport = RunModel.readElement(res("jfk.apt.dat"));
    GsParam param = (GsParam) param(airport, "gs.xml");
    // A start of 15:20 is off the half hour. With 2 starts and 1 end the rows are 15:20-15:29,
    // then 15:30-15:59.
    param.setStartTime(t(1520));
    PowerManager power = new PowerManager();
    power.powerGsByTimePeriod(airport, param, 2, 1);
    // the later start and every end keep to the half-hour grid after 15:20
    assertEquals(Arrays.asList(t(1520), t(1529)), power.getPowerList().get(0).getParameter());
    assertEquals(Arrays.asList(t(1530), t(1559)), power.getPowerList().get(1).getParameter());
  }

  @Test
  void ecrFindsTheCtaOfLeastResistance() throws Exception {
    Airport airport = RunModel.readElement(res("jfk.ctl.dat"));
    FSMFlightRecord aal101 = flight(airport, "AAL101");
    EcrAnalysis ecr = new EcrAnalysis(new EcrParam(airport, aal101, t(1340), 20));
    ecr.deriveNewCta();
    // earliest CTA 15:40; the first free AAR slot after the flights ahead is 15:48
    assertEquals(t(1548), ecr.getLimitedCtaInMillis() / MIN * MIN);
    // The CTD stays 120 minutes before the limited CTA.
    assertEquals(ecr.getLimitedCtaInMillis() - 120 * MIN, ecr.getLimitedCtdInMillis());
    // Eight minutes: the 15:48 slot less the earliest CTA of 15:40.
    assertEquals(8, ecr.getLimitedDelay());
  }

  @Test
  void ecrUsesDefaultRatesPastTheModelHours() throws Exception {
    // the model day began three days earlier, so the update's hour index (79) is past the table
    Path dat = out.resolve("jfk.ctl.dat");
    // Both the model date and the update stamp move back three days in a temp copy; the expected
    // CTA stays 15:48 as in the previous test.
    Files.writeString(dat, Files.readString(Path.of(res("jfk.ctl.dat")))
        .replace("5/12/2024", "5/9/2024").replace("Update: 121300", "Update: 091300"));
    Airport airport = RunModel.readElement(dat.toString());
    EcrAnalysis ecr = new EcrAnalysis(new EcrParam(airport, flight(airport, "AAL101"), t(1340), 20));
    ecr.deriveNewCta();
    assertEquals(t(1548), ecr.getLimitedCtaInMillis() / MIN * MIN);
  }

  @Test
  void ipmScenarioStatisticsOverTwoElements() throws Exception {
    // Each IPMElement pairs the element with an ArrivalAirport built from it and its parameter
    // file.
    IPMScenario scenario = new IPMScenario(0);
    for (String[] element : new String[][] {{"jfk.apt.dat", "gdp.xml"}, {"fca001.fca.dat", "afp.xml"}}) {
      Airport airport = RunModel.readElement(res(element[0]));
      scenario.addElement(new IPMElement(airport, new ArrivalAirport(airport), param(airport, element[1]), true));
    }
    scenario.run();
    // A null runtime error is the sign that both elements ran.
    assertNull(scenario.getRuntimeError());
    ScenarioStatsData stats = scenario.getScenarioStatsData();
    ScenarioStatsData.SubListData delay = stats.getPrimaryListData(ScenarioStatsData.Options.Resource)
        .get(ScenarioStatsData.ListName.Total_Delay);
    // Per-resource delays repeat the single runs, 12 for the GDP at JFK and 93 for FCA001, and sum
    // to 105.
    assertEquals(12, delay.getSubListData().get("JFK").getValue1().intValue());
    assertEquals(93, delay.getSubListData().get("FCA001").getValue1().intValue());
    assertEquals(105, delay.getSumValue().getValue1().intValue());
    // Affected flights sum to 8 over both elements, 5 of them from the JFK run.
    assertEquals(8, stats.getPrimaryListData(ScenarioStatsData.Options.Resource)
        .get(ScenarioStatsData.ListName.Affected_Flights).getSumValue().getValue1().intValue());
    assertNotNull(stats.getPrimaryListData(ScenarioStatsData.Options.Carrier)
        .get(ScenarioStatsData.ListName.Total_Delay).getSubListData().get("DAL"));
  }

  @Test
  void ipmElementWithAFlightMissingAtTheFreezeHorizon() throws Exception {
    Airport airport = RunModel.readElement(res("jfk.apt.dat"));
    ArrivalAirport frz = new ArrivalAirport(airport);
    // AAL101 is removed only from the ArrivalAirport given for the freeze horizon, so it differs
    // from the element passed next to it; the run must still end without a runtime error.
    frz.getArrFltQ().removeFlight(flight(frz, "AAL101"));
    IPMScenario scenario = new IPMScenario(0);
    scenario.addElement(new IPMElement(airport, frz, param(airport, "gdp.xml"), true));
    scenario.run();
    assertNull(scenario.getRuntimeError());
  }

  @Test
  void slotsFollowTheProgramRateOfEachQuarter() throws Exception {
    Airport airport = RunModel.readElement(res("jfk.apt.dat"));
    GdpParam param = (GdpParam) param(airport, "gdp.xml");
    param.setStartTime(t(1500));
    param.setEndTime(t(1559));
    // The second row's 1, 0, 2, 4 give that many slots to the quarters from 15:00. That yields
    // 15:00; none; 15:30 and 15:37 (7.5 minutes apart, cut to the minute); then 15:45, 15:48,
    // 15:52 and 15:56 (3.75 apart).
    param.getProgramRate().setProgramRates(new int[][] {{0, 0, 0, 0}, {1, 0, 2, 4}});
    List<Long> times = new ArrayList<Long>();
    for (SlotInfo slot : new SlotQueue(param, airport).getSlots()) {
      // Slots from 16:00 on are left out of the comparison.
      if (slot.getSlotTimeInMillis() < t(1600)) {
        times.add(slot.getSlotTimeInMillis());
      }
    }
    assertEquals(Arrays.asList(t(1500), t(1530), t(1537), t(1545), t(1548), t(1552), t(1556)), times);
    // One nonzero quarter is enough for the rates not to count as all zero.
    assertFalse(param.getProgramRate().isProgramRateAllZero());
  }
}
