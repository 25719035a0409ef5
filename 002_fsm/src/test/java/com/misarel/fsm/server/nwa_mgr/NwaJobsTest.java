package com.misarel.fsm.server.nwa_mgr;

import static com.misarel.fsm.server.MsgTestKernels.freePort;
import static com.misarel.fsm.server.MsgTestKernels.replace;
import static com.misarel.fsm.server.MsgTestKernels.serverLog;
import static com.misarel.fsm.server.MsgTestKernels.set;
import static com.misarel.fsm.server.MsgTestKernels.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.msg.AdvisoryInfoSend;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FileInfo;
import com.misarel.fsm.server.MsgTestKernels;

import etms.nwa.peer.NwaPeer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of issue 9: the FSM server runs from the shipped fsm_server.ini (ports, directories,
 * intervals and IFCNFE sites set for the test) in its own process, with its NWAManager on the
 * etms.nwa stand-in; the NWA peer stand-in answers for RAMS, the IFCNFE sites, the FTP service and
 * the operator; requests come from an FSM client service on a router connected to the server's.
 */
class NwaJobsTest {

  private static final String FADT = "FADT JFK 202612121300 202612121400 GDP\nJFK EWR LGA\n";

  @TempDir
  Path dir;

  private final ByteArrayOutputStream peerOut = new ByteArrayOutputStream();
  private NwaPeer peer;
  private Process server;
  private NwaRequester client;

  @AfterEach
  void stop() throws Exception {
    if (client != null)
      client.stopKernel();
    if (server != null)
      MsgTestKernels.stop(server);
    if (peer != null)
      peer.close();
  }

  /** Job 1: advisory numbers from RAMS; a distribution written as XML, its path sent and acknowledged. */
  @Test
  void advisoryNumberAndDistribution() throws Exception {
    start(List.of(), "ZDC,operational");
    client.send(FSMMsgType.ADV_NUM_REQUEST, 7, null);
    FSMMessage first = reply(FSMMsgType.ADV_NUM_REPLY, 7);
    assertEquals("001", first.getDataAsString());
    client.send(FSMMsgType.ADV_NUM_REQUEST, 8, null);
    assertEquals("002", reply(FSMMsgType.ADV_NUM_REPLY, 8).getDataAsString());

    client.send(FSMMsgType.MSG_DIST_REQUEST, 9, advisory());
    assertEquals("TRUE", reply(FSMMsgType.MSG_DIST_REPLY, 9).getDataAsString());
    Path file = onlyFile(dir.resolve("nwa_transfer"), "adzy\\.jfkgdp\\.\\d{8}zz\\.123\\.msg\\.dist\\.xml");
    String xml = Files.readString(file);
    assertTrue(xml.contains("<advisoryDistributionRequest>") && xml.contains("<facilityId>FSMSITE</facilityId>"), xml);
    assertTrue(peerLog().contains("/nfs/fsmsvr" + file + ": success"), peerLog());
  }

  /** Job 2: an FADT goes as a file to each IFCNFE site; the first site's answer returns to the requester. */
  @Test
  void fadtToEachSite() throws Exception {
    start(List.of("ZNY"), "ZDC,operational", "ZNY,operational");
    client.send(FSMMsgType.FADT_SEND_REQUEST, 11, FADT);
    FSMMessage answer = reply(FSMMsgType.FADT_SEND_REPLY, 11);
    assertNotNull(answer);
    Path file = onlyFile(dir.resolve("nwa_transfer"), "auto\\.jfk___\\.\\d{8}zz\\.e2hub\\.1");
    assertEquals(FADT, Files.readString(file));
    assertTrue(until(() -> peerLog().contains("to ZNY: ack, error FADT refused by ZNY")), peerLog());
    assertTrue(peerLog().matches("(?s).*FADT 1006 tid \\d+ to ZDC: ack, reply.*"), peerLog());
    // ZNY's error comes after ZDC's reply has answered the request: nothing more is sent.
    Thread.sleep(500);
    assertEquals(1, client.replies.stream().filter(m -> m.getTag() == 11).count());
  }

  /** Job 3: a file and an ECR log are written, sent by FTP command and copied once each. */
  @Test
  void ftpFileAndEcrLog() throws Exception {
    start(List.of(), "ZDC,operational");
    Path dest = Files.createDirectory(dir.resolve("dest"));
    FileInfo report = new FileInfo("report.txt", "report data");
    report.setDestPath(dest.toString());
    client.send(FSMMsgType.FTP_COMMAND_MESSAGE, 0, report);
    client.send(FSMMsgType.FTP_COMMAND_MESSAGE, 0, new FileInfo(FileInfo.ECR_LOG_TYPE, "ecr.log", "ecr lines"));

    Path ecr = dir.resolve("nwa_ecr").resolve("ecr.log.FSMSITE.fsmsvr");
    assertTrue(until(() -> Files.exists(dest.resolve("report.txt")) && Files.exists(ecr)), peerLog());
    assertEquals("report data", Files.readString(dest.resolve("report.txt")));
    assertEquals("ecr lines", Files.readString(ecr));
    // Reported ok: no command again after MSG_INTERVAL.
    Thread.sleep(1500);
    assertEquals(1, count("FTP \\$FSMSITE\\./nfs/fsmsvr\\S*/report\\.txt to \\S+: ok"), peerLog());
    assertEquals(1, count("FTP \\$FSMSITE\\./nfs/fsmsvr\\S*/ecr\\.log\\.FSMSITE\\.fsmsvr to \\S+: ok"), peerLog());
  }

  /**
   * Job 4: statistics levels 0, 1, 9 and an unsupported one; an unsupported data command; a
   * reconfigure that makes the services read the ini again; a data SHUTDOWN that ends the server.
   */
  @Test
  void statisticsAndCommands() throws Exception {
    start(List.of(), "ZDC,operational");
    peer.command("stats 0");
    assertTrue(until(() -> peerLog().contains("s9: Java Api statistics")), peerLog());
    assertTrue(peerLog().contains("FSMSVR s0 reply ver: 13.3\nFSMSITE (FSMSITE(1)/fsmsvr/FSM_Server)"), peerLog());
    // Level 1 carries the status of the server's services, which the UI manager passes on.
    assertTrue(until(() -> {
      peer.command("stats 1");
      return until(() -> peerLog().contains("FSM Manager Status - Active"), 1000);
    }), peerLog());
    assertTrue(peerLog().contains("NWA Manager Status\nIFCN.FE site: zdc OP"), peerLog());
    peer.command("stats 9");
    assertTrue(until(() -> peerLog().contains("NWA API statistics\nAddress: FSMSITE(1)/fsmsvr/FSM_Server")), peerLog());
    peer.command("stats 4");
    assertTrue(until(() -> peerLog().contains("Statistics Level 4 is currently unsupported.")), peerLog());
    peer.command("data status please");
    assertTrue(until(() -> peerLog().contains("The STATUS PLEASE command is unsupported.")), peerLog());

    Path ini = dir.resolve("fsm_server.ini");
    Files.writeString(ini, Files.readString(ini).replace("  IFCNFE_SITE ZDC,operational\n",
        "  IFCNFE_SITE ZDC,operational\n  IFCNFE_SITE ZOA,non_operational\n"));
    peer.command("reconfigure");
    assertTrue(until(() -> {
      peer.command("stats 1");
      return until(() -> peerLog().contains("IFCN.FE sites: zdc OP zoa "), 1000);
    }), peerLog());

    peer.command("data SHUTDOWN");
    assertTrue(server.waitFor(15, TimeUnit.SECONDS), "server ends");
    assertEquals(0, server.exitValue());
  }

  /** RAMS exception replies come back as ADV_NUM_ERROR and MSG_DIST_ERROR with RAMS's text. */
  @Test
  void ramsErrorReplies() throws Exception {
    start(List.of("FSMSITE"), "ZDC,operational");
    client.send(FSMMsgType.ADV_NUM_REQUEST, 21, null);
    assertEquals("site FSMSITE may not request advisory numbers", reply(FSMMsgType.ADV_NUM_ERROR, 21).getDataAsString());
    client.send(FSMMsgType.MSG_DIST_REQUEST, 22, advisory());
    assertEquals("distribution refused for site FSMSITE", reply(FSMMsgType.MSG_DIST_ERROR, 22).getDataAsString());
  }

  /**
   * Retries: an FADT to a site that never answers goes MSG_RETRIES_FADT times in all, an FTP
   * command reported bad MSG_RETRIES times, each MSG_INTERVAL(_FADT) apart; an FTP command that
   * becomes ok is not sent again.
   */
  @Test
  void retryRules() throws Exception {
    start(List.of(), "ZOA");
    client.send(FSMMsgType.FADT_SEND_REQUEST, 31, FADT);
    FileInfo never = new FileInfo("never.txt", "x");
    never.setDestPath(dir.resolve("missing").resolve("never.txt").toString());
    client.send(FSMMsgType.FTP_COMMAND_MESSAGE, 0, never);
    FileInfo later = new FileInfo("later.txt", "y");
    Path laterDir = dir.resolve("later");
    later.setDestPath(laterDir.resolve("later.txt").toString());
    client.send(FSMMsgType.FTP_COMMAND_MESSAGE, 0, later);

    assertTrue(until(() -> count("later\\.txt to \\S+: bad") == 1), peerLog());
    long start = System.currentTimeMillis();
    Files.createDirectory(laterDir);
    assertTrue(until(() -> count("later\\.txt to \\S+: ok") == 1), peerLog());
    assertTrue(System.currentTimeMillis() - start > 500, "sent again after the interval");

    // The last retries come about 2 s in; none follows them within another interval.
    assertTrue(until(() -> count("FADT 1013 tid \\d+ to zoa: no such site") == 2 && count("never\\.txt to \\S+: bad") == 3),
        peerLog());
    Thread.sleep(1500);
    assertEquals(1, count("FADT 1006 tid \\d+ to zoa: no such site"), peerLog());
    assertEquals(2, count("FADT 1013 tid \\d+ to zoa: no such site"), peerLog());
    assertEquals(3, count("never\\.txt to \\S+: bad"), peerLog());
    assertEquals(2, count("later\\.txt to \\S+: "), peerLog());
    assertFalse(client.replies.stream().anyMatch(m -> m.getTag() == 31), "no answer without a site's reply");
  }

  /**
   * Cancelling: a site's acknowledgement ends its own retries; the reply of a non-operational site
   * is not passed on; the first answer of an operational site ends the retries to every site.
   */
  @Test
  void cancelRules() throws Exception {
    start(List.of("ZDC"), "ZOA", "ZNY,non_operational", "ZDC,operational");
    client.send(FSMMsgType.FADT_SEND_REQUEST, 41, FADT);
    // ZNY answers with a reply first, but only ZDC's error reaches the requester.
    assertEquals("FADT refused by ZDC", reply(FSMMsgType.FADT_SEND_ERROR, 41).getDataAsString());
    assertTrue(peerLog().matches("(?s).*FADT 1006 tid \\d+ to ZNY: ack, reply.*FADT 1006 tid \\d+ to ZDC: ack, error.*"),
        peerLog());
    Thread.sleep(2500);
    assertEquals(0, count("FADT 1013"), peerLog());
    assertEquals(1, client.replies.stream().filter(m -> m.getTag() == 41).count());
  }

  /**
   * Writes the shipped config files with free loopback ports, absolute NWA directories, 1 s
   * intervals and the given IFCNFE sites; starts the peer stand-in (failing the given sites), the
   * server process and the requester's kernel.
   */
  private void start(List<String> failSites, String... ifcnfeSites) throws Exception {
    Path config = Paths.get("config");
    for (String name : new String[] { "airports.dat", "center.dat", "opsnet.dat", "fsm.policy", "password.fsm" })
      Files.copy(config.resolve(name), dir.resolve(name));
    Files.createDirectory(dir.resolve("nwa_transfer"));
    Files.createDirectory(dir.resolve("nwa_ecr"));
    int msgPort = freePort();
    Files.writeString(dir.resolve("nwa_japi.cfg"),
        replace(Files.readString(config.resolve("nwa_japi.cfg")), "peer\\.port=.*", "peer.port=" + freePort()));

    String ini = Files.readString(config.resolve("fsm_server.ini"));
    ini = set(ini, "NIO_RECEIVER", "127.0.0.1 " + msgPort);
    ini = set(ini, "PORT", "127.0.0.1 " + freePort());
    ini = set(ini, "ETMS_CONNECTION_INFO", "127.0.0.1 " + freePort());
    ini = set(ini, "FILE_TRANSFER_DIR", dir.resolve("nwa_transfer").toString());
    ini = set(ini, "ECR_LOG_DEST", dir.resolve("nwa_ecr").toString());
    ini = set(ini, "MSG_INTERVAL", "1");
    ini = set(ini, "MSG_INTERVAL_FADT", "1");
    ini = replace(ini, "(  IFCNFE_SITE .*\n)+", "  IFCNFE_SITE " + String.join("\n  IFCNFE_SITE ", ifcnfeSites) + "\n");
    Files.writeString(dir.resolve("fsm_server.ini"), ini);

    peer = new NwaPeer(dir.resolve("nwa_japi.cfg").toString(), failSites, new PrintStream(peerOut, true));
    server = MsgTestKernels.server(dir, "-Djava.security.policy=fsm.policy");
    assertTrue(until(() -> peerLog().contains("connected: FSMSITE(1)/fsmsvr/FSM_Server"), 20000), peerLog());
    assertTrue(until(() -> serverLog(dir).contains("Got user object nwa"), 10000), "NWA manager logged in as nwa");

    MsgTestKernels.start(dir, "requester", """
        KERNEL
        {
          COMMAND loadService NORMAL com.misarel.fsm.lib.msg.FSMMsgService MSG_SERVICE
          COMMAND loadService NORMAL com.misarel.fsm.server.nwa_mgr.NwaRequester REQUESTER
        }
        MSG_SERVICE
        {
          CALLER 127.0.0.1 %d
        }
        REQUESTER
        {
          SERVICE_NAME FSMCLIENT:%s
          NWA_MGR_SVC_NAME FSM:NWAManager
        }
        """.formatted(msgPort, dir.getFileName()));
    client = NwaRequester.byName.get("FSMCLIENT:" + dir.getFileName().toString().toUpperCase());
    assertNotNull(client);
    assertTrue(until(() -> client.nwaManager() != null, 10000), "NWA manager found");
  }

  private static AdvisoryInfoSend advisory() {
    FlightTime start = new FlightTime(2026, 12, 12, 13, 0);
    FlightTime end = new FlightTime(2026, 12, 12, 16, 0);
    return new AdvisoryInfoSend("JFKGDP", "JFK", "LOW", "fsmsvr", "123", AdvisoryInfoSend.AdvisoryType.ADV_GDP, "FSM",
        "JFK 12/12/2026 CDM GROUND DELAY PROGRAM", "GDP for JFK", "30", false, false, "ALL", "DAS", "ZNY", "60", "20",
        "WEATHER", "none", "1stTier", "ZNY ZBW", "", "", "", 0, start, start, end, start, end, start, end, start);
  }

  private FSMMessage reply(FSMMsgType type, int tag) throws InterruptedException {
    FSMMessage[] found = new FSMMessage[1];
    assertTrue(until(() -> {
      for (FSMMessage m : client.replies)
        if (m.getType() == type && m.getTag() == tag)
          found[0] = m;
      return found[0] != null;
    }), type + " " + tag + " in " + client.replies + "\n" + peerLog());
    return found[0];
  }

  private static Path onlyFile(Path dir, String regex) throws IOException {
    try (Stream<Path> files = Files.list(dir)) {
      List<Path> matching = files.filter(p -> p.getFileName().toString().matches(regex)).toList();
      assertEquals(1, matching.size(), regex + " in " + Arrays.toString(dir.toFile().list()));
      return matching.get(0);
    }
  }

  private String peerLog() {
    return peerOut.toString();
  }

  private long count(String regex) {
    return Pattern.compile(regex).matcher(peerLog()).results().count();
  }
}
