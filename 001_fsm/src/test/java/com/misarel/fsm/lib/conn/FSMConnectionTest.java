package com.misarel.fsm.lib.conn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.misarel.fsm.lib.msg.FSMInputStream;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMOutputStream;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.genlib.message.Message;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class FSMConnectionTest {

  /**
   * Encrypted frames both ways over a loopback socket: the connection stamps its tag on what it
   * reads and maps the frame's service type through its send list.
   */
  @Test
  void encryptedFramesRoundTrip() throws Exception {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    try (ServerSocket server = new ServerSocket(0, 1, loopback);
        Socket peer = new Socket(loopback, server.getLocalPort());
        Socket accepted = server.accept()) {
      BlockingQueue<Message> read = new LinkedBlockingQueue<Message>();
      FSMSvcAddress[] sendList = new FSMSvcAddress[FSMSvcType.NUM_SERVICES];
      FSMSvcAddress manager = new FSMSvcAddress(FSMSvcType.FSM_MGR, 7L, 3);
      sendList[FSMSvcType.FSM_MGR.getIndex()] = manager;
      FSMConnection conn = new FSMConnection(read::add, accepted, 12, true, sendList);
      conn.startup();
      FSMOutputStream out = new FSMOutputStream(peer.getOutputStream(), true);
      FSMInputStream in = new FSMInputStream(peer.getInputStream(), true);
      byte[] key = "k3y".getBytes();

      conn.enableInputEncryption(key);
      out.enableEncryption(key);
      out.writeMessage(new FSMMessage(FSMMsgType.FSM_ID, FSMSvcType.FSM, FSMSvcType.FSM_MGR, 99, 0, "FSM:desk"));
      FSMMessage msg = (FSMMessage) read.poll(5, TimeUnit.SECONDS);
      assertEquals("FSM:desk", msg.getDataAsString());
      assertEquals(12, msg.getTag());
      assertSame(manager, msg.getDest());

      conn.enableOutputEncryption(key);
      in.enableEncryption(key);
      conn.writeMessage(new FSMMessage(FSMMsgType.FSM_ID, FSMSvcType.FSM_MGR, FSMSvcType.FSM, 12, 0, "AIRLINE"));
      peer.setSoTimeout(5000);
      msg = in.readMessage();
      assertEquals("AIRLINE", msg.getDataAsString());
      assertEquals(12, msg.getTag());
      conn.shutdown();
    }
  }
}
