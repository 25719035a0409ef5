package com.misarel.fsm.server.nwa_mgr;

import static com.misarel.fsm.server.MsgTestKernels.freePort;
import static com.misarel.fsm.server.MsgTestKernels.replace;
import static com.misarel.fsm.server.MsgTestKernels.serverLog;
import static com.misarel.fsm.server.MsgTestKernels.set;
import static com.misarel.fsm.server.MsgTestKernels.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.server.MsgTestKernels;
import com.misarel.fsm.server.ui_mgr.server.StartUp;
import com.misarel.fsm.stubs.client.FsmClientStandIn;

import etms.nwa.peer.NwaPeer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The NWA manager: the FSM server runs from the shipped fsm_server.ini (ports, directories,
 * intervals and IFCNFE sites set for the test) in its own process, with its NWAManager on the
 * etms.nwa stand-in; the NWA peer stand-in answers for RAMS, the IFCNFE sites, the FTP service and
 * the operator. ADV_NUM_REQUEST and FADT_SEND_REQUEST come from an FSM client stand-in on the
 * ClientRouter; MSG_DIST_REQUEST and FTP_COMMAND_MESSAGE from the stand-in's FsmClientService, run by
 * StartUp in its own JVM on the shipped nwa_client.ini, on a router connected to the server's.
 */
class NwaJobsTest {

  /**
   * The FADT text is sent as it stands, and fadtToEachSite expects the written file to equal it
   * exactly.
   */
  private static final String FADT = "FADT JFK 202612121300 202612121400 GDP\nJFK EWR LGA\n";

  @TempDir
  Path dir;

  private final ByteArrayOutputStream peerOut = new ByteArrayOutputStream();
  private final ByteArrayOutputStream clientOut = new ByteArrayOutputStream();
  private NwaPeer peer;
  private Process server;
  private Process service;
  private Socket socket;
  private FsmClientStandIn client;
  private int msgPort;
  private int routerPort;

  @AfterEach
  void stop() throws Exception {
    if (socket != null)
      socket.close();
    if (service != null)
      MsgTestKernels.stop(service);
    if (server != null)
      MsgTestKernels.stop(server);
    if (peer != null)
      peer.close();
  }

  /** Advisory numbers from RAMS; the user's advisory written as XML, its path sent and acknowledged. */
  @Test
  void advisoryNumberAndDistribution() throws Exception {
    start(List.of(), "ZDC,operational");
    connectClient();
    client.send("ADV_NUM_REQUEST@NWA_MGR", 7, null);
    // RAMS numbers advisories from 001 upwards. The short data only ties each reply to its
    // request.
    assertEquals("001", reply(FSMMsgType.ADV_NUM_REPLY, 7));
    client.send("ADV_NUM_REQUEST@NWA_MGR", 8, null);
    assertEquals("002", reply(FSMMsgType.ADV_NUM_REPLY, 8));

    startService(null);
    assertEquals("TRUE", serviceReply(FSMMsgType.MSG_DIST_REPLY, 1));
    // Exactly one file must match: the advisory XML with its date part.
    Path file = onlyFile(dir.resolve("nwa_transfer"), "adzy\\.jfkgdp\\.\\d{8}zz\\.000\\.msg\\.dist\\.xml");
    String xml = Files.readString(file);
    for (String field : new String[] { "<facilityId>FSMSITE</facilityId>", "<advisoryType>CDM GDP</advisoryType>",
        "<startTime>2026-12-12T13:00:00</startTime>", "<advisoryText>GDP for JFK</advisoryText>",
        "<tmiName>JFKGDP</tmiName>", "<endTime>2026-12-12T16:00:00</endTime>", "<programRate>30</programRate>" })
      assertTrue(xml.contains(field), field + " in " + xml);
    // The peer reports the path with /nfs/fsmsvr in front of the absolute file path.
    assertTrue(peerLog().contains("/nfs/fsmsvr" + file + ": success"), peerLog());
  }

  /** An FADT goes as a file to each IFCNFE site; the first site's answer returns to the requester. */
  @Test
  void fadtToEachSite() throws Exception {
    start(List.of("ZNY"), "ZDC,operational", "ZNY,operational");
    connectClient();
    client.send("FADT_SEND_REQUEST@NWA_MGR", 11, FADT);
    reply(FSMMsgType.FADT_SEND_REPLY, 11);
    Path file = onlyFile(dir.resolve("nwa_transfer"), "auto\\.jfk___\\.\\d{8}zz\\.e2hub\\.1");
    assertEquals(FADT, Files.readString(file));
    // ZNY is in failSites, so the peer answers with an error for it.
    assertTrue(until(() -> peerLog().contains("to ZNY: ack, error FADT refused by ZNY")), peerLog());
    assertTrue(peerLog().matches("(?s).*FADT 1006 tid \\d+ to ZDC: ack, reply.*"), peerLog());
    // ZNY's error comes after ZDC's reply has answered the request: nothing more is sent.
    Thread.sleep(500);
    // Only one FADT_SEND_ answer may reach the client for short=11.
    assertEquals(1, Pattern.compile("read FADT_SEND_\\w+ short=11 ").matcher(clientOut.toString()).results().count());
  }

  /** The user's file and ECR log are written, sent by FTP command and copied once each. */
  @Test
  void ftpFileAndEcrLog() throws Exception {
    start(List.of(), "ZDC,operational");
    startService(null);

    Path dest = dir.resolve("dest.txt");
    Path ecr = dir.resolve("nwa_ecr").resolve("ecr.log.FSMSITE.fsmsvr");
    // The two copies may arrive in any order, so the test waits for both.
    assertTrue(until(() -> Files.exists(dest) && Files.exists(ecr)), peerLog());
    String data = Files.readString(Paths.get("../stubs/fsm-client/report.txt"));
    assertEquals(data, Files.readString(dest));
    assertEquals(data, Files.readString(ecr));
    // Reported ok: no command again after MSG_INTERVAL.
    Thread.sleep(1500);
    assertEquals(1, count("FTP \\$FSMSITE\\./nfs/fsmsvr\\S*/report\\.txt to \\S+: ok"), peerLog());
    assertEquals(1, count("FTP \\$FSMSITE\\./nfs/fsmsvr\\S*/ecr\\.log\\.FSMSITE\\.fsmsvr to \\S+: ok"), peerLog());
  }

  /**
   * Statistics levels 0, 1, 9 and an unsupported one; an unsupported data command; a
   * reconfigure that makes the services read the ini again; a data SHUTDOWN that ends the server.
   */
  @Test
  void statisticsAndCommands() throws Exception {
    start(List.of(), "ZDC,operational");
    peer.command("stats 0");
    assertTrue(until(() -> peerLog().contains("s9: Java Api statistics")), peerLog());
    // The level-0 reply carries the version and the server's NWA address.
    assertTrue(peerLog().contains("FSMSVR s0 reply ver: 13.3\nFSMSITE (FSMSITE(1)/fsmsvr/FSM_Server)"), peerLog());
    // Level 1 carries the status of the server's services, which the UI manager passes on.
    assertTrue(until(() -> {
      // The request is sent again on every outer poll, because the services' status may not be in
      // yet. Each inner poll waits 1 s.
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
    // The replaced text must match exactly the line that start() writes for ZDC.
    Files.writeString(ini, Files.readString(ini).replace("  IFCNFE_SITE ZDC,operational\n",
        "  IFCNFE_SITE ZDC,operational\n  IFCNFE_SITE ZOA,non_operational\n"));
    peer.command("reconfigure");
    assertTrue(until(() -> {
      peer.command("stats 1");
      return until(() -> peerLog().contains("IFCN.FE sites: zdc OP zoa "), 1000);
    }), peerLog());

    peer.command("data SHUTDOWN");
    assertTrue(server.waitFor(15, TimeUnit.SECONDS), "server ends");
    // A data SHUTDOWN ends the process normally, with exit code 0.
    assertEquals(0, server.exitValue());
  }

  /** RAMS exception replies come back as ADV_NUM_ERROR and MSG_DIST_ERROR with RAMS's text. */
  @Test
  void ramsErrorReplies() throws Exception {
    start(List.of("FSMSITE"), "ZDC,operational");
    connectClient();
    client.send("ADV_NUM_REQUEST@NWA_MGR", 21, null);
    assertEquals("site FSMSITE may not request advisory numbers", reply(FSMMsgType.ADV_NUM_ERROR, 21));
    startService(null);
    assertEquals("distribution refused for site FSMSITE", serviceReply(FSMMsgType.MSG_DIST_ERROR, 1));
  }

  /**
   * Retries: an FADT to a site that never answers goes MSG_RETRIES_FADT times in all, an FTP
   * command reported bad MSG_RETRIES times, each MSG_INTERVAL(_FADT) apart; an FTP command that
   * becomes ok is not sent again.
   */
  @Test
  void retryRules() throws Exception {
    // ZOA is given without a status, and the peer answers "no such site" for it.
    start(List.of(), "ZOA");
    connectClient();
    client.send("FADT_SEND_REQUEST@NWA_MGR", 31, FADT);
    Path laterDir = dir.resolve("later");
    startService(file("never.txt", dir.resolve("missing").resolve("never.txt")) + file("later.txt", laterDir.resolve("later.txt")));

    assertTrue(until(() -> count("later\\.txt to \\S+: bad") == 1), peerLog());
    long start = System.currentTimeMillis();
    // The directory is created only after the first failure, so the second attempt can succeed.
    Files.createDirectory(laterDir);
    assertTrue(until(() -> count("later\\.txt to \\S+: ok") == 1), peerLog());
    // More than 500 ms shows the retry waited for the 1 s MSG_INTERVAL.
    assertTrue(System.currentTimeMillis() - start > 500, "sent again after the interval");

    // The last retries come about 2 s in; none follows them within another interval.
    assertTrue(until(() -> count("FADT 1013 tid \\d+ to zoa: no such site") == 2 && count("never\\.txt to \\S+: bad") == 3),
        peerLog());
    Thread.sleep(1500);
    // There is one first send (1006) and two retries (1013), making three FADT sends in all.
    assertEquals(1, count("FADT 1006 tid \\d+ to zoa: no such site"), peerLog());
    assertEquals(2, count("FADT 1013 tid \\d+ to zoa: no such site"), peerLog());
    assertEquals(3, count("never\\.txt to \\S+: bad"), peerLog());
    // One bad and one ok for later.txt, and no send after the ok.
    assertEquals(2, count("later\\.txt to \\S+: "), peerLog());
    assertFalse(clientOut.toString().matches("(?s).*read \\S+ short=31 .*"), "no answer without a site's reply");
  }

  /**
   * Cancelling: a site's acknowledgement ends its own retries; the reply of a non-operational site
   * is not passed on; the first answer of an operational site ends the retries to every site.
   */
  @Test
  void cancelRules() throws Exception {
    // ZDC fails at the peer, so it answers with an error. ZNY replies but is non_operational.
    start(List.of("ZDC"), "ZOA", "ZNY,non_operational", "ZDC,operational");
    connectClient();
    client.send("FADT_SEND_REQUEST@NWA_MGR", 41, FADT);
    // ZNY answers with a reply first, but only ZDC's error reaches the requester.
    assertEquals("FADT refused by ZDC", reply(FSMMsgType.FADT_SEND_ERROR, 41));
    assertTrue(peerLog().matches("(?s).*FADT 1006 tid \\d+ to ZNY: ack, reply.*FADT 1006 tid \\d+ to ZDC: ack, error.*"),
        peerLog());
    // 2.5 s is over two MSG_INTERVAL_FADT periods, so any retry would have shown.
    Thread.sleep(2500);
    assertEquals(0, count("FADT 1013"), peerLog());
    assertEquals(1, Pattern.compile("read FADT_SEND_\\w+ short=41 ").matcher(clientOut.toString()).results().count());
  }

  /** An FADT reply is passed on while a file transfer waits for its retry. */
  @Test
  void fadtReplyDuringFileRetry() throws Exception {
    start(List.of(), "ZDC,operational");
    connectClient();
    startService(file("never.txt", dir.resolve("missing").resolve("never.txt")));
    assertTrue(until(() -> count("never\\.txt to \\S+: bad") == 1), peerLog());
    client.send("FADT_SEND_REQUEST@NWA_MGR", 61, FADT);
    reply(FSMMsgType.FADT_SEND_REPLY, 61);
  }

  /** A manager stopped by a request it throws on is restarted with a new NWA connection and answers again. */
  @Test
  void restartedManagerAnswers() throws Exception {
    start(List.of(), "ZDC,operational");
    connectClient();
    // The manager throws on this request and stops. A second "connected" line shows its restart
    // with a new NWA connection.
    client.send("UI_SECURITY_ERROR@NWA_MGR", 51, "x");
    assertTrue(until(() -> count("connected: FSMSITE") == 2, 15000), peerLog());
    Pattern found = Pattern.compile("\\[ClientRouter\\] Found new primary or preferred service: FSM:NWAManager");
    assertTrue(until(() -> found.matcher(serverLog(dir)).results().count() == 2), "ClientRouter found the restarted manager");
    client.send("ADV_NUM_REQUEST@NWA_MGR", 52, null);
    assertEquals("001", reply(FSMMsgType.ADV_NUM_REPLY, 52));
  }

  /**
   * Writes the shipped config files with free loopback ports, absolute NWA directories, 1 s
   * intervals and the given IFCNFE sites; starts the peer stand-in (failing the given sites) and the
   * server process.
   */
  private void start(List<String> failSites, String... ifcnfeSites) throws Exception {
    Path config = Paths.get("config");
    // The server runs with dir as its working directory, so it reads these files from there.
    for (String name : new String[] { "airports.dat", "center.dat", "opsnet.dat", "fsm.policy", "password.fsm" })
      Files.copy(config.resolve(name), dir.resolve(name));
    Files.createDirectory(dir.resolve("nwa_transfer"));
    Files.createDirectory(dir.resolve("nwa_ecr"));
    msgPort = freePort();
    routerPort = freePort();
    // Only the peer port is changed; the rest of the shipped cfg stays as it is.
    Files.writeString(dir.resolve("nwa_japi.cfg"),
        replace(Files.readString(config.resolve("nwa_japi.cfg")), "peer\\.port=.*", "peer.port=" + freePort()));

    String ini = Files.readString(config.resolve("fsm_server.ini"));
    ini = set(ini, "NIO_RECEIVER", "127.0.0.1 " + msgPort);
    ini = set(ini, "PORT", "127.0.0.1 " + routerPort);
    ini = set(ini, "ETMS_CONNECTION_INFO", "127.0.0.1 " + freePort());
    ini = set(ini, "FILE_TRANSFER_DIR", dir.resolve("nwa_transfer").toString());
    ini = set(ini, "ECR_LOG_DEST", dir.resolve("nwa_ecr").toString());
    ini = set(ini, "MSG_INTERVAL", "1");
    ini = set(ini, "MSG_INTERVAL_FADT", "1");
    // The whole run of IFCNFE_SITE lines is replaced by the given sites, one line each with a
    // two-space indent.
    ini = replace(ini, "(  IFCNFE_SITE .*\n)+", "  IFCNFE_SITE " + String.join("\n  IFCNFE_SITE ", ifcnfeSites) + "\n");
    Files.writeString(dir.resolve("fsm_server.ini"), ini);

    peer = new NwaPeer(dir.resolve("nwa_japi.cfg").toString(), failSites, new PrintStream(peerOut, true));
    server = MsgTestKernels.server(dir, "-Djava.security.policy=fsm.policy");
    // The wait is up to 20 s because the server starts in a fresh JVM.
    assertTrue(until(() -> peerLog().contains("connected: FSMSITE(1)/fsmsvr/FSM_Server"), 20000), peerLog());
    assertTrue(until(() -> serverLog(dir).contains("Got user object nwa"), 10000), "NWA manager logged in as nwa");
  }

  /** Connects an FSM client stand-in to the ClientRouter; a thread prints its replies to clientOut. */
  private void connectClient() throws IOException {
    socket = new Socket(InetAddress.getLoopbackAddress(), routerPort);
    socket.setSoTimeout(10000);
    client = new FsmClientStandIn(socket, new PrintStream(clientOut, true));
    // CDM_VERSION is sent first with a 10 s timeout. The timeout is then set to 0, so the
    // background reader blocks without limit.
    client.send("CDM_VERSION", 15, null);
    socket.setSoTimeout(0);
    Thread reader = new Thread(() -> {
      try {
        client.readReplies(null);
      } catch (IOException e) {
        // closed
      }
    });
    // As a daemon, the reader does not keep the JVM alive once the test ends.
    reader.setDaemon(true);
    reader.start();
  }

  /** The data of the client's reply of the type to the request with the short data. */
  private String reply(FSMMsgType type, int shortData) {
    return await(clientOut::toString, "read " + type + " short=" + shortData + " tag=\\d+ from \\S+ data=(.*)");
  }

  /**
   * Runs FsmClientService as a user does: StartUp in its own JVM on the shipped nwa_client.ini,
   * calling the server, with its data file and destination in the directory; the given requests
   * replace the shipped ones (null keeps them).
   */
  private void startService(String requests) throws IOException {
    String ini = set(Files.readString(Paths.get("../stubs/fsm-client/nwa_client.ini")), "CALLER", "127.0.0.1 " + msgPort);
    ini = set(ini, "DEST_PATH", dir.resolve("dest.txt").toString());
    if (requests != null)
      ini = replace(ini, "  MSG_DIST_REQUEST\n(?s).*\n}\n", Matcher.quoteReplacement(requests) + "}\n");
    Files.writeString(dir.resolve("nwa_client.ini"), ini);
    Files.copy(Paths.get("../stubs/fsm-client/report.txt"), dir.resolve("report.txt"));
    // The service runs on the same java and class path as the test, with dir as its working
    // directory.
    service = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
        System.getProperty("java.class.path"), StartUp.class.getName(), "nwa_client.ini").directory(dir.toFile())
        .redirectErrorStream(true).redirectOutput(dir.resolve("service.txt").toFile()).start();
  }

  /** An FTP_COMMAND_MESSAGE block of FsmClientService: a file of the shipped data, sent to dest. */
  private static String file(String name, Path dest) {
    return "  FTP_COMMAND_MESSAGE\n  {\n    TYPE 0\n    NAME " + name + "\n    DATA_FILE report.txt\n    DEST_PATH " + dest
        + "\n  }\n";
  }

  /** The data of the reply FsmClientService logged for its request with the tag. */
  private String serviceReply(FSMMsgType type, int tag) {
    return await(this::serviceLog, "Reply " + type + " tag=" + tag + " from \\S+: (.*)");
  }

  /** Polls the text for the regex; returns its first group. */
  private String await(Supplier<String> text, String regex) {
    Pattern p = Pattern.compile(regex);
    // A one-element array, because the lambda can only capture effectively final locals.
    String[] found = new String[1];
    assertTrue(until(() -> {
      Matcher m = p.matcher(text.get());
      // The group is stored during the match so that await can return it after until ends.
      return m.find() && (found[0] = m.group(1)) != null;
    }), regex + " in\n" + text.get() + "\n" + peerLog());
    return found[0];
  }

  private String serviceLog() {
    try {
      return Files.readString(dir.resolve("service.txt"));
    } catch (IOException e) {
      // This is "" until the service process has created its log.
      return "";
    }
  }

  private static Path onlyFile(Path dir, String regex) throws IOException {
    try (Stream<Path> files = Files.list(dir)) {
      List<Path> matching = files.filter(p -> p.getFileName().toString().matches(regex)).toList();
      // The message lists the directory's files so that a failure shows what was written.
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
