package com.misarel.fsm.server;

import com.misarel.fsm.server.ui_mgr.server.StartUp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * Starts kernels for the message tests the way the UI server starts (StartUp on an ini file), on
 * loopback ports that are free.
 */
final class MsgTestKernels {

  private MsgTestKernels() {
  }

  static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return s.getLocalPort();
    }
  }

  static void start(Path dir, String name, String ini) throws IOException {
    Path file = dir.resolve(name + ".ini");
    Files.writeString(file, ini);
    StartUp.main(new String[] { file.toString() });
  }

  /**
   * Polls the condition until it holds or the time is up.
   */
  static boolean until(BooleanSupplier condition, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      Thread.sleep(20);
    }
    return true;
  }
}
