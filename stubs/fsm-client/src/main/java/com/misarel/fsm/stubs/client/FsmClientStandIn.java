/*
 * Stand-in for the FSM client program, which is not part of this code base. It connects to the
 * server's ClientRouter like a client, sends the messages given on its command line through the
 * project's FSMOutputStream and prints every reply it reads with FSMInputStream. It follows
 * PASSWORD (short data 1) to encrypt its connection as the ClientRouter does.
 */
package com.misarel.fsm.stubs.client;

import com.misarel.fsm.lib.airport.AirportInfoDB;
import com.misarel.fsm.lib.center.CenterInfoDB;
import com.misarel.fsm.lib.msg.FSMInputStream;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMOutputStream;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.lib.opsnet.OpsnetInfoDB;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HexFormat;

/**
 * Usage:
 * <pre>
 *   FsmClientStandIn [-h HOST] [-t SECONDS] PORT TYPE[@SERVICE] SHORT DATA ...
 * </pre>
 * Each message is a type name (e.g. CDM_VERSION), its short data and its data text ("-" for
 * none, "0x" and hex digits for bytes); it goes to FSM_MGR unless a service type is given after
 * '@' (e.g. REQ_AIRPORT_LIST@HIST_MGR). HOST defaults to 127.0.0.1; replies are read until none
 * has come for SECONDS (default 5), the server closes the connection or FORCE_EXIT arrives. After
 * sending CDM_VERSION it waits for its reply before sending more, so that a switch to encryption
 * is in place first.
 */
public class FsmClientStandIn
{
   private final FSMInputStream in;
   private final FSMOutputStream out;
   private final PrintStream print;
   private boolean exit;

   public FsmClientStandIn(Socket socket, PrintStream print) throws IOException
   {
      in = new FSMInputStream(socket.getInputStream(), true);
      out = new FSMOutputStream(socket.getOutputStream(), true);
      this.print = print;
   }

   public static void main(String[] args) throws Exception
   {
      String host = "127.0.0.1";
      int seconds = 5;
      int a = 0;

      for (; a + 1 < args.length && args[a].startsWith("-"); a += 2)
      {
         if (args[a].equals("-h"))
            host = args[a + 1];
         else if (args[a].equals("-t"))
            seconds = Integer.parseInt(args[a + 1]);
         else
            usage();
      }
      if (a >= args.length || (args.length - a - 1) % 3 != 0)
         usage();

      Socket socket = new Socket(host, Integer.parseInt(args[a++]));
      try
      {
         socket.setSoTimeout(seconds * 1000);
         FsmClientStandIn client = new FsmClientStandIn(socket, System.out);
         for (; a < args.length && !client.exit; a += 3)
         {
            client.send(args[a], Integer.parseInt(args[a + 1]), args[a + 2].equals("-") ? null : args[a + 2]);
         }
         client.readReplies(null);
      }
      finally
      {
         socket.close();
      }
   }

   private static void usage()
   {
      System.err.println("usage: FsmClientStandIn [-h HOST] [-t SECONDS] PORT TYPE[@SERVICE] SHORT DATA ...");
      System.exit(1);
   }

   /**
    * Sends one message, its data as bytes when it starts with "0x"; after CDM_VERSION, reads until
    * its reply.
    */
   public void send(String typeName, int shortData, String data) throws IOException
   {
      FSMSvcType dest = FSMSvcType.FSM_MGR;
      int at = typeName.indexOf('@');

      if (at >= 0)
      {
         dest = svcType(typeName.substring(at + 1));
         typeName = typeName.substring(0, at);
      }
      FSMMsgType type = msgType(typeName);
      Object body = (data != null && data.startsWith("0x")) ? HexFormat.of().parseHex(data.substring(2)) : data;
      out.writeMessage(new FSMMessage(type, FSMSvcType.FSM, dest, 0, shortData, body));
      print.println("sent " + type + " short=" + shortData + " to " + dest);
      if (type == FSMMsgType.CDM_VERSION)
         readReplies(type);
   }

   /**
    * Prints replies until one of the given type (null: none) has come, or the time-out, the end
    * of the connection or FORCE_EXIT.
    */
   public void readReplies(FSMMsgType until) throws IOException
   {
      try
      {
         while (!exit)
         {
            FSMMessage msg = in.readMessage();
            FSMMsgType type = msg.getType();

            print.println("read " + type + " short=" + msg.getShortData() + " tag=" + msg.getTag()
                  + " from " + msg.getSrc().getType() + " data=" + describe(msg));
            if (type == FSMMsgType.PASSWORD && msg.getShortData() == 1)
            {
               in.enableEncryption(msg.getByteData());
               out.enableEncryption(msg.getByteData());
               print.println("encrypting from here on");
            }
            exit = (type == FSMMsgType.FORCE_EXIT);
            if (type == until)
               return;
         }
      }
      catch (SocketTimeoutException e)
      {
         print.println("no more replies");
      }
      catch (EOFException e)
      {
         print.println("connection closed");
         exit = true;
      }
   }

   private static String describe(FSMMessage msg)
   {
      if (msg.getData() == null)
         return "-";
      byte[] bytes = msg.getByteData();
      if (bytes.length > 1 && bytes[0] == (byte)0xAC && bytes[1] == (byte)0xED)
      {
         try
         {
            Object obj = new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
            if (obj instanceof AirportInfoDB)
               return "AirportInfoDB " + ((AirportInfoDB)obj).getAirportList();
            if (obj instanceof CenterInfoDB)
               return "CenterInfoDB " + ((CenterInfoDB)obj).getCenterList();
            if (obj instanceof OpsnetInfoDB)
               return "OpsnetInfoDB " + ((OpsnetInfoDB)obj).getConditions().keySet()
                     + " " + ((OpsnetInfoDB)obj).getTerminals();
            return obj.getClass().getName() + " " + obj;
         }
         catch (Exception e)
         {
            return "<" + bytes.length + " bytes: " + e + ">";
         }
      }
      return msg.getDataAsString();
   }

   private static FSMMsgType msgType(String name)
   {
      try
      {
         return (FSMMsgType) FSMMsgType.class.getField(name).get(null);
      }
      catch (ReflectiveOperationException | RuntimeException e)
      {
         throw new IllegalArgumentException("unknown message type " + name);
      }
   }

   private static FSMSvcType svcType(String name)
   {
      for (int index = 0; index < FSMSvcType.NUM_SERVICES; index++)
      {
         FSMSvcType type = FSMSvcType.getSvcType(FSMSvcType.getVal(index));
         if (type.toString().equals(name))
            return type;
      }
      throw new IllegalArgumentException("unknown service type " + name);
   }
}
