/*
 * Stand-in for the ETMS server ("VOLPE") that the ADLManager and FDManager connect to through
 * ETMS_CONNECTION_INFO host port. The real server cannot be had; this one speaks the same frames
 * on loopback only, serving ADL text and broadcast XML files from a
 * directory.
 */
package com.misarel.fsm.stubs.etms;

import com.misarel.fsm.lib.msg.FSMInputStream;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMOutputStream;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.genlib.io.BlowfishInputStream;
import com.misarel.genlib.io.BlowfishOutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * Loopback ETMS server. Usage:
 * <pre>
 *   EtmsStandIn PORT DIR [KEY_FILE]      serve DIR on 127.0.0.1:PORT (0 = any free port)
 *   EtmsStandIn -makekey KEY_FILE TEXT   write an ETMS_ENCRYPT_KEY_FILE holding TEXT
 * </pre>
 * DIR holds the ADL files (<code>*.adl</code>, the element name is the file name up to the first
 * dot without trailing '_', e.g. <code>JFK___.lcdm.adl</code>) and broadcast files
 * (<code>*.xml</code>). With a key file each ADL is sent gzipped and encrypted as
 * <code>.gz.enc</code>. Console commands (stdin): <code>adl FILE</code>, <code>delete ELEM
 * [TYPE]</code>, <code>shutdown</code>, <code>monitor FILE</code>, <code>send TYPE SHORT
 * [TEXT]</code>, <code>quit</code>.
 */
public class EtmsStandIn
{
   /** The key the ETMS managers decrypt the key file with (ETMSOptions.checkOptions). */
   private static final byte[] KEY_FILE_KEY = "KEY_PLACEHOLDER".getBytes();

   private final File dir;
   private final byte[] key;
   private final PrintStream print;
   private final ServerSocket server;
   private final Thread acceptor;
   private final List<Conn> conns = new CopyOnWriteArrayList<Conn>();

   /**
    * Listen on the loopback port; each message read and written is printed on the given stream.
    */
   public EtmsStandIn(int port, File dir, File keyFile, PrintStream print) throws IOException
      {
      this.dir = dir;
      this.print = print;
      key = keyFile == null ? null : readKey(keyFile);
      server = new ServerSocket();
      server.setReuseAddress(true);
      server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
      acceptor = new Thread(this::acceptLoop, "EtmsStandIn");
      acceptor.setDaemon(true);
      acceptor.start();
      }

   public int getPort()
      { return server.getLocalPort(); }

   /** Stop listening and drop every connection; the port is free on return. */
   public void close()
      {
      try { server.close(); } catch (IOException e) { }
      for (Conn c : conns)
         c.close();
      try
         {
         // the socket is released when the accepting thread leaves accept()
         acceptor.join(2000);
         }
      catch (InterruptedException e)
         {
         Thread.currentThread().interrupt();
         }
      }

   /** Read the ETMS key the way the managers do. */
   static byte[] readKey(File keyFile) throws IOException
      {
      BlowfishInputStream bis = new BlowfishInputStream(new FileInputStream(keyFile), KEY_FILE_KEY, true);
      int len = bis.available();
      byte[] k = len > 0 ? new byte[len] : new byte[] {0x00, 0x00, 0x00};
      if (len > 0)
         bis.read(k);
      bis.close();
      return k;
      }

   /** Write a key file that readKey (and ETMSOptions) reads back as the given text. */
   static void writeKey(File keyFile, String text) throws IOException
      {
      OutputStream os = new BlowfishOutputStream(new FileOutputStream(keyFile), KEY_FILE_KEY, true);
      os.write(text.getBytes());
      os.flush();
      os.close();
      }

   private void acceptLoop()
      {
      while (!server.isClosed())
         {
         try
            {
            Conn c = new Conn(server.accept());
            conns.add(c);
            Thread t = new Thread(c, "EtmsStandIn-conn");
            t.setDaemon(true);
            t.start();
            }
         catch (IOException e)
            {
            // server closed
            }
         }
      }

   /**
    * Run one console command.
    * @return false for quit
    */
   public boolean command(String line)
      {
      StringTokenizer st = new StringTokenizer(line);
      if (!st.hasMoreTokens())
         return true;
      String cmd = st.nextToken().toLowerCase();
      try
         {
         if (cmd.equals("adl"))
            {
            File f = new File(dir, st.nextToken());
            String elem = elementOf(f.getName());
            for (Conn c : conns)
               if (c.registered.containsKey(elem))
                  c.sendAdl(f);
            }
         else if (cmd.equals("delete"))
            {
            String elem = st.nextToken().toUpperCase();
            Integer given = st.hasMoreTokens() ? Integer.valueOf(st.nextToken()) : null;
            for (Conn c : conns)
               {
               Integer type = c.registered.remove(elem);
               if (given != null)
                  type = given;
               c.send(FSMMsgType.ELEMENT_DELETED, type == null ? 0 : type.intValue(), elem);
               }
            }
         else if (cmd.equals("shutdown"))
            {
            for (Conn c : conns)
               c.send(FSMMsgType.SHUTDOWN, 0, null);
            }
         else if (cmd.equals("monitor"))
            {
            String xml = new String(Files.readAllBytes(new File(dir, st.nextToken()).toPath()));
            for (Conn c : conns)
               c.send(FSMMsgType.AUTO_MONITOR_MESSAGE, 0, xml);
            }
         else if (cmd.equals("send"))
            {
            FSMMsgType type = (FSMMsgType) FSMMsgType.class.getField(st.nextToken().toUpperCase()).get(null);
            int shortData = Integer.parseInt(st.nextToken());
            String text = st.hasMoreTokens() ? st.nextToken("").trim() : null;
            for (Conn c : conns)
               c.send(type, shortData, text);
            }
         else if (cmd.equals("quit"))
            {
            close();
            return false;
            }
         else
            print.println("ETMS stand-in: unknown command " + cmd);
         }
      catch (Exception e)
         {
         print.println("ETMS stand-in: " + line + ": " + e);
         }
      return true;
      }

   /** Print one message: direction, type, short data, tag and data. */
   private void log(String direction, FSMMessage m)
      {
      String data = m.getData() == null ? "-" : m.getDataAsString();
      if (m.getType() == FSMMsgType.FILE_DATA)
         data = "<" + m.getByteData().length + " bytes>";
      print.println(direction + " " + m.getType() + " short=" + m.getShortData() + " tag=" + m.getTag() + " " + data);
      }

   /** Element name of an ADL file name: up to the first dot, trailing '_' removed. */
   static String elementOf(String fileName)
      {
      int dot = fileName.indexOf('.');
      String s = dot == -1 ? fileName : fileName.substring(0, dot);
      while (s.endsWith("_"))
         s = s.substring(0, s.length() - 1);
      return s.toUpperCase();
      }

   private File findAdl(String elem)
      {
      File[] files = dir.listFiles((d, n) -> n.endsWith(".adl") && elementOf(n).equals(elem));
      return files == null || files.length == 0 ? null : files[0];
      }

   private File firstXml()
      {
      File[] files = dir.listFiles((d, n) -> n.endsWith(".xml"));
      if (files == null || files.length == 0)
         return null;
      Arrays.sort(files);
      return files[0];
      }

   /** One manager connection. */
   private final class Conn implements Runnable
   {
      private final Socket socket;
      private final FSMOutputStream out;
      private OutputStream enc;
      final Map<String, Integer> registered = new ConcurrentHashMap<String, Integer>();
      private int clientTag;
      private FSMSvcType peer = FSMSvcType.ADL_MGR;

      Conn(Socket socket) throws IOException
         {
         this.socket = socket;
         out = new FSMOutputStream(socket.getOutputStream(), false);
         }

      void close()
         {
         conns.remove(this);
         try { socket.close(); } catch (IOException e) { }
         }

      public void run()
         {
         try
            {
            FSMInputStream in = new FSMInputStream(socket.getInputStream(), false);
            for (;;)
               handle(in.readMessage());
            }
         catch (IOException e)
            {
            print.println("ETMS stand-in: connection closed: " + e);
            }
         close();
         }

      private void handle(FSMMessage msg) throws IOException
         {
         FSMMsgType t = msg.getType();
         int sd = msg.getShortData();
         log("ETMS<", msg);
         if (t == FSMMsgType.ATMS_CONNECT)
            {
            clientTag = msg.getTag();
            peer = msg.getSrc().getType();
            send(FSMMsgType.ATMS_ACCEPT, 0, null);
            }
         else if (t == FSMMsgType.HB_REQ)
            send(FSMMsgType.HB_ACK, sd, null);
         else if (t == FSMMsgType.DISCONNECT)
            close();
         else if (t == FSMMsgType.REGISTER)
            {
            // data: "<AOC_USERID> <ELEM> <path> <version>"
            StringTokenizer st = new StringTokenizer(msg.getDataAsString());
            st.nextToken();
            String elem = st.nextToken().toUpperCase();
            File f = findAdl(elem);
            send(FSMMsgType.REGISTER_ACK, f == null ? 1 : 0, elem);
            if (f != null)
               {
               registered.put(elem, Integer.valueOf(sd));
               sendAdl(f);
               }
            }
         else if (t == FSMMsgType.UN_REGISTER)
            {
            StringTokenizer st = new StringTokenizer(msg.getDataAsString());
            st.nextToken();
            String elem = st.nextToken().toUpperCase();
            registered.remove(elem);
            send(FSMMsgType.UN_REGISTER_ACK, 0, elem);
            }
         else if (t == FSMMsgType.AUTO_MONITOR_REQ)
            {
            File f = firstXml();
            if (f != null)
               send(FSMMsgType.AUTO_MONITOR_REPLY, sd, new String(Files.readAllBytes(f.toPath())));
            }
         else if (t == FSMMsgType.EDCT_COMMAND)
            reply(FSMMsgType.EDCT_REPLY, msg);
         else if (t == FSMMsgType.REQ_COMMAND)
            reply(FSMMsgType.REQ_REPLY, msg);
         else if (t == FSMMsgType.WEATHER_COMMAND)
            reply(FSMMsgType.WEATHER_REPLY, msg);
         else if (t == FSMMsgType.FLT_DATA_PACKET || t == FSMMsgType.SS_DATA_PACKET)
            reply(FSMMsgType.FLT_DATA_REPLY, msg);
         else if (t == FSMMsgType.GDP_REQ)
            reply(FSMMsgType.GDP_REPLY, msg);
         else if (t == FSMMsgType.UPDATE_ADL_REQ || t.toString().startsWith("ADD_ADL_")
               || t.toString().startsWith("DEL_ADL_"))
            reply(FSMMsgType.ADL_DATA_ACK, msg);
         }

      /** Reply with the request's short data and data. */
      private void reply(FSMMsgType type, FSMMessage req) throws IOException
         {
         FSMMessage m = new FSMMessage(type, FSMSvcType.VOLPE_SERVER, req.getSrc().getType(), clientTag,
               req.getShortData(), req.getData());
         log("ETMS>", m);
         out.writeMessage(m);
         }

      void send(FSMMsgType type, int shortData, Object data) throws IOException
         {
         FSMMessage m = new FSMMessage(type, FSMSvcType.VOLPE_SERVER, peer, clientTag, shortData, data);
         log("ETMS>", m);
         out.writeMessage(m);
         }

      /** START_FILE, FILE_DATA, END_FILE; gzipped and encrypted as .gz.enc when there is a key. */
      void sendAdl(File f) throws IOException
         {
         byte[] data = Files.readAllBytes(f.toPath());
         String name = "/adl/" + f.getName();
         if (key != null)
            {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(bos);
            gz.write(data);
            gz.close();
            data = bos.toByteArray();
            name += ".gz.enc";
            }
         synchronized (out)
            {
            send(FSMMsgType.START_FILE, 0, name);
            if (key == null)
               send(FSMMsgType.FILE_DATA, 0, data);
            else
               sendEncrypted(data);
            send(FSMMsgType.END_FILE, 0, null);
            }
         }

      /**
       * FILE_DATA framed as FSMOutputStream frames it, the data through this connection's one
       * encrypting stream: the manager decrypts with one cipher per connection (ETMSInputStream),
       * while FSMOutputStream.enableEncryption would start a new one per file.
       */
      private void sendEncrypted(byte[] data) throws IOException
         {
         if (enc == null)
            enc = new BlowfishOutputStream(out, key, true);
         int n = data.length;
         print.println("ETMS> FILE_DATA short=0 tag=" + clientTag + " <" + n + " bytes encrypted>");
         out.writeInt(FSMMsgType.FILE_DATA.msgVal);
         out.writeInt(FSMSvcType.VOLPE_SERVER.svcVal);
         out.writeInt(peer.svcVal);
         out.writeInt(clientTag);
         out.writeInt(0);
         out.writeInt(n < 8 ? 8 : 4 * ((n + 3) / 4));
         out.flush();
         enc.write(data);
         enc.flush();
         }
   }

   public static void main(String[] args) throws IOException
      {
      if (args.length == 3 && args[0].equals("-makekey"))
         {
         writeKey(new File(args[1]), args[2]);
         return;
         }
      if (args.length < 2)
         {
         System.out.println("usage: EtmsStandIn PORT DIR [KEY_FILE] | -makekey KEY_FILE TEXT");
         System.exit(1);
         }
      EtmsStandIn etms = new EtmsStandIn(Integer.parseInt(args[0]), new File(args[1]),
            args.length > 2 ? new File(args[2]) : null, System.out);
      System.out.println("ETMS stand-in listening on 127.0.0.1:" + etms.getPort());
      BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
      String line;
      while ((line = console.readLine()) != null && etms.command(line))
         ;
      etms.close();
      }
}
