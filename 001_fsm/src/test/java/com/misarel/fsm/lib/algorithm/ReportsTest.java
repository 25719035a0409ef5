/*
 * Checks the files a model run writes (an Excel workbook, a CSV, a FADT text report and the
 * parameter XML), the carrier delay report, parameter round trips and a flight filter built from a
 * config tree. Static airport data is loaded once through ModelRunsTest before any test runs. Each
 * test writes into its own temporary directory. The helpers read a file as ISO-8859-1 text or list
 * a workbook's sheet names in order.
 */
package com.misarel.fsm.lib.algorithm;

import static com.misarel.fsm.lib.algorithm.ModelRunsTest.res;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misarel.fsm.lib.RunModel;
import com.misarel.fsm.lib.airport.Airport;
import com.misarel.fsm.lib.algorithm.util.CarrierData;
import com.misarel.fsm.lib.algorithm.util.CarrierReport;
import com.misarel.fsm.lib.filter.Filter;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.genlib.util.DefaultConfigManager;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The reports and parameter files the example writes, and flight filters from a config tree.
 */
class ReportsTest {

  /**
   * JUnit creates a fresh directory for each test, so report files such as JFK.GS.xls never carry
   * over from another test.
   */
  @TempDir
  Path out;

  @BeforeAll
  static void loadStaticData() throws Exception {
    // Reuses ModelRunsTest's loader, so these runs see the same airports and centers as the model
    // tests.
    ModelRunsTest.loadStaticData();
  }

  static String text(Path file) throws Exception {
    // ISO-8859-1 maps every byte to exactly one char, so any file decodes and two texts are equal
    // only when their bytes are.
    return new String(Files.readAllBytes(file), "ISO-8859-1");
  }

  static List<String> sheetNames(Path xls) throws Exception {
    HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(xls.toFile()));
    List<String> names = new ArrayList<String>();
    // Sheets are taken by index from 0, so the list keeps workbook order and equality checks that
    // order too.
    for (int i = 0; i < book.getNumberOfSheets(); i++) {
      names.add(book.getSheetName(i));
    }
    return names;
  }

  @Test
  void groundStopReportsListTheHeldFlights() throws Exception {
    // This run returns its summary line: 4 of the 8 flights are held, for 480 minutes in all.
    assertEquals("JFK GS: 4 of 8 flights affected, total delay 480 min", RunModel.run(res("jfk.apt.dat"),
        res("airports.dat"), res("center.dat"), res("gs.xml"), out.toFile()));

    assertEquals(Arrays.asList("GS"), sheetNames(out.resolve("JFK.GS.xls")));
    HSSFSheet sheet = new HSSFWorkbook(new FileInputStream(out.resolve("JFK.GS.xls").toFile())).getSheet("GS");
    boolean listed = false;
    // POI returns null for rows or cells never written, so both are checked before column 2 is
    // read; `|=` keeps the flag true once AAL101 is seen.
    for (int r = 0; r <= sheet.getLastRowNum(); r++) {
      listed |= sheet.getRow(r) != null && sheet.getRow(r).getCell(2) != null
          && "AAL101".equals(sheet.getRow(r).getCell(2).toString());
    }
    assertTrue(listed);

    String csv = text(out.resolve("JFK.GS.csv"));
    assertTrue(csv.contains("JFK 05/12/24 13:00Z Ground Stop"));
    // The totals row holds 8 flights and 4 affected with 480 minutes of delay; 480 / 4 gives the
    // 120.0 average.
    assertTrue(csv.contains("Total,8,4,0,0.0,480,120.0,480,120.0"));
    // (?s) lets .* cross line ends, so the AAL101 row may sit anywhere, as long as it begins a
    // line.
    assertTrue(csv.matches("(?s).*\nother,AAL,AAL101,ORD,ZAU,.*,P1600,E1800,1600,1800,121800A,170,.*"));

    String fadt = text(out.resolve("JFK.GS.fadt"));
    assertTrue(fadt.startsWith("FADT JFK 202405121500 202405121600 GS\n"), "the FADT file starts with its title");
    assertTrue(fadt.contains(" TYPE GS\n"));
    // The dots in JFK\.121800A are escaped to match literally, unlike the .* wildcards.
    assertTrue(fadt.matches("(?s).*B6 LIST REPORT.*\nAAL101  JFK\\.121800A    ORD  JFK  121600 121800 GS .*"));
    assertTrue(fadt.contains("\nJBU404  JFK.121650A    BOS  JFK  121600 121650 GS "));
    // UAL202 is not among the held flights, so it must not appear in the FADT list at all.
    assertTrue(!fadt.contains("UAL202"));

    // The run also saves its parameters as XML; reading them back must give the end time of 1600
    // and DAL308 as the only exempted flight.
    GsParam written = (GsParam) BaseParam.readDocument(out.resolve("JFK.GS.xml").toString(), new FlightTime());
    assertEquals(ModelRunsTest.t(1600), written.getEndTimeInMillis());
    assertEquals(Arrays.asList("DAL308"), new ArrayList<String>(written.getExemptedFlights()));
  }

  @Test
  void afpWorkbookHasTheStageSheetsAndCarrierReportSumsDelays() throws Exception {
    Airport fca = RunModel.readElement(res("fca001.fca.dat"));
    BaseModel model = RunModel.run(fca, ModelRunsTest.param(fca, "afp.xml"), out.toFile());
    // The AFP workbook has one sheet per stage, in the order RBS, COMPRESSION, POST_PROC.
    assertEquals(Arrays.asList("RBS", "COMPRESSION", "POST_PROC"), sheetNames(out.resolve("FCA001.AFP.xls")));
    assertTrue(text(out.resolve("FCA001.AFP.fadt")).contains("DAL203  FCA001.121600A"));

    CarrierReport report = new CarrierReport();
    report.loadData(model.getAirport());
    // Starting at -1 makes the final check fail if no DAL row is found.
    int dal = -1;
    for (Object o : report.getCarrierStats()) {
      CarrierData carrier = (CarrierData) o;
      if (carrier.getCarrierName().equals("DAL")) {
        dal = carrier.getTotalDelay(CarrierData.PGM);
      } else if (carrier.getCarrierName().equals("Total")) {
        // The Total row sums every carrier's PGM delay to 93, of which DAL alone has 50.
        assertEquals(93, carrier.getTotalDelay(CarrierData.PGM));
      }
    }
    assertEquals(50, dal);
  }

  @Test
  void parameterFilesReadBackAsTheSameParameters() throws Exception {
    // Each file is read against this ADL end time, and the test requires that reading always sets
    // an ADL update time.
    FlightTime adlEnd = new FlightTime(ModelRunsTest.t(2800));
    // Each file is read, written, read and written again; the two written copies are compared,
    // because the first write may reformat the source file.
    for (String file : new String[] {"gdp.xml", "gs.xml", "afp.xml", "comp.xml", "cslots.xml", "blkt.xml",
        "purge.xml", "ahld.xml", "blktpwr.xml"}) {
      BaseParam read = BaseParam.readDocument(res(file), adlEnd);
      Path first = out.resolve("1." + file);
      read.writeDocument(first.toString());
      BaseParam reread = BaseParam.readDocument(first.toString(), adlEnd);
      Path second = out.resolve("2." + file);
      reread.writeDocument(second.toString());
      assertEquals(read.getClass(), reread.getClass(), file);
      assertEquals(text(first), text(second), file);
      assertEquals(read.toString(), reread.toString(), file);
      assertEquals(read.getStartTimeInMillis(), reread.getStartTimeInMillis(), file);
      assertTrue(read.getAdlUpdateTimeInMillis() != FlightTime.BAD_TIME_IN_MILLIS, file);
      assertEquals(read.getAdlUpdateTimeInMillis(), reread.getAdlUpdateTimeInMillis(), file);
    }
    // The override option is not written; it comes back from the carriers.
    SubsParam comp = (SubsParam) BaseParam.readDocument(res("comp.xml"), adlEnd);
    comp.setOverrideCarriers(new ArrayList<String>(Arrays.asList("DAL", "AAL")));
    comp.setOvrdOption(SubsParam.OVERRIDE_CARRIERS);
    comp.writeDocument(out.resolve("carriers.xml").toString());
    // The carriers alone bring back OVERRIDE_CARRIERS after the write and read.
    assertEquals(SubsParam.OVERRIDE_CARRIERS,
        ((SubsParam) BaseParam.readDocument(out.resolve("carriers.xml").toString(), adlEnd)).getOvrdOption());
  }

  @Test
  void filterTreeSelectsTheFlightsItDescribes() throws Exception {
    Path ini = out.resolve("filter.ini");
    // The tree is OR of (AND of (ORIG BOS or ORIG LAX) and CTG J) with NEGATE (GCD <= 600); the
    // Integer value makes the GCD comparison numeric.
    Files.write(ini, Arrays.asList(
        "# jets from BOS or LAX, and every flight longer than 600 nmi",
        "OR", "{",
        "  AND", "  {",
        "    OR", "    {",
        "      CONSTRAINT", "      {", "        ATTRIBUTE ORIG", "        OPERATOR =", "        VALUE BOS", "      }",
        "      CONSTRAINT", "      {", "        ATTRIBUTE ORIG", "        OPERATOR =", "        VALUE LAX", "      }",
        "    }",
        "    CONSTRAINT", "    {", "      ATTRIBUTE CTG", "      OPERATOR =", "      VALUE J", "    }",
        "  }",
        "  NEGATE CONSTRAINT", "  {", "    ATTRIBUTE GCD", "    OPERATOR <=", "    VALUE java.lang.Integer 600", "  }",
        "}"));
    Airport airport = RunModel.readElement(res("jfk.apt.dat"));
    // The root's OR sub-param is the top node of the tree; the airport is passed along with it.
    Filter filter = Filter.createFilter(
        new DefaultConfigManager(ini.toString(), "r").getRootConfigParam().getSubParam("OR"), airport);

    List<String> matched = new ArrayList<String>();
    // Only the airport's arrival queue is tested against the filter.
    for (FSMFlightRecord f : airport.getArrFltQ().getFlights()) {
      if (filter.matches(f)) {
        matched.add(f.getACID());
      }
    }
    // all but the prop from BOS (N123AB) and the short flight from YYZ (ACA707)
    assertEquals(12, matched.size());
    assertTrue(!matched.contains("N123AB") && !matched.contains("ACA707"));
    assertTrue(matched.containsAll(Arrays.asList("JBU404", "AAL106", "DAL303", "UAL214")));
  }
}
