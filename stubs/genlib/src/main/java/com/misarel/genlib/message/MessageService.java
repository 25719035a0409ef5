// Stand-in for com.misarel.genlib.message.MessageService of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.message;

import com.misarel.genlib.io.conn.ConnectionCaller;
import com.misarel.genlib.io.conn.ConnectionEvent;
import com.misarel.genlib.io.conn.ConnectionManager;
import com.misarel.genlib.io.conn.ConnectionReceiver;
import com.misarel.genlib.io.conn.nio.NIOConnectionReceiver;
import com.misarel.genlib.service.AbstractService;
import com.misarel.genlib.service.KernelInterface;
import com.misarel.genlib.service.Service;
import com.misarel.genlib.service.ServiceInfo;
import com.misarel.genlib.util.Command;
import com.misarel.genlib.util.ConfigParam;
import com.misarel.genlib.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The message router of a kernel. It exports itself to the kernel; each consuming service gets its
 * own MessageInterface, named "MessageService". It delivers messages to the services registered
 * here, to the services of peer routers over MessageConnections, and messages to the manager
 * address (service id -2, router id 0 or its own) to processMessage, with an XMessage's listener
 * set to the connection it came on. Peers tell each other their exported addresses when they
 * connect and when these change; a closed connection loses its router's addresses.
 * <p>
 * Config block entries: <code>RECEIVER [host] port</code>, <code>NIO_RECEIVER [host] port</code>
 * (listen, on all interfaces without a host) and <code>CALLER host port</code> (connect, and
 * reconnect when the connection ends). Managers made while the block is read start when it has
 * been read.
 * <p>
 * Routing and all calls to listeners run in one dispatch thread.
 */
public class MessageService extends AbstractService implements MessageManager, MessageListener {

  public static final MessageAddress RESERVED_MANAGER_ADDRESS = new MessageAddress("MessageService", 0L, -2);

  // XMessage codes between routers; data: the sender's exported addresses (HELLO) or one address
  private static final int HELLO = -100;
  private static final int EXPORTED = -101;
  private static final int LOST = -102;

  private static final AtomicInteger instances = new AtomicInteger();

  protected MessageAddress managerAddress;
  protected List connectionList = new CopyOnWriteArrayList();
  protected boolean DEBUG_StackTrace;

  private final long routerID;
  private final AtomicInteger lastServiceID = new AtomicInteger();
  private final Map<Integer, Client> clients = new ConcurrentHashMap<Integer, Client>();
  private final List<ConnectionManager> managers = new CopyOnWriteArrayList<ConnectionManager>();
  private final List<MessageConnection> connections = new CopyOnWriteArrayList<MessageConnection>();
  // used only in the dispatch thread
  private final Map<Long, Peer> peers = new HashMap<Long, Peer>();
  private final Map<MessageConnection, Peer> connectionPeers = new HashMap<MessageConnection, Peer>();

  private volatile MessageConnectionFactory connectionFactory;
  private ExecutorService dispatcher;
  private List<ConnectionManager> pendingManagers;

  public MessageService() {
    routerID = makeRouterID();
    managerAddress = new MessageAddress("MessageService", routerID, -2);
  }

  public void setMessageConnectionFactory(MessageConnectionFactory factory) {
    connectionFactory = factory;
  }

  public void setLogEntry(Log.LogEntry log) {
    logEntry = log;
  }

  /**
   * Each consuming service gets its own MessageInterface.
   */
  public ServiceInfo getExportFor(KernelInterface consumer) {
    return new Client(consumer);
  }

  public void startup(KernelInterface ki, String configBlockName) {
    synchronized (this) {
      dispatcher = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "MessageService dispatch");
        t.setDaemon(true);
        return t;
      });
      pendingManagers = new ArrayList<ConnectionManager>();
    }
    super.startup(ki, configBlockName);
  }

  protected void postStartup() {
    super.postStartup();
    List<ConnectionManager> start;
    synchronized (this) {
      start = pendingManagers;
      pendingManagers = null;
    }
    kernelInterface.kernelCommand(new Command("exportService", this));
    logEntry.info("Message router " + managerAddress.getRouterIPString() + " id " + routerID + " started");
    for (ConnectionManager cm : start) {
      cm.startup();
    }
  }

  protected void preShutdown() {
    for (ConnectionManager cm : managers) {
      cm.shutdown();
    }
    managers.clear();
    for (MessageConnection con : connections) {
      con.shutdown();
    }
    ExecutorService d;
    synchronized (this) {
      d = dispatcher;
      dispatcher = null;
    }
    if (d != null) {
      d.execute(() -> {
        peers.clear();
        connectionPeers.clear();
      });
      d.shutdown();
    }
    clients.clear();
    super.preShutdown();
  }

  protected void evalConfigParam(ConfigParam cp) {
    String key = cp.getKey();
    if (key.equalsIgnoreCase("RECEIVER") || key.equalsIgnoreCase("NIO_RECEIVER")) {
      makeConnectionReceiver(cp);
    } else if (key.equalsIgnoreCase("CALLER")) {
      ConnectionCaller caller = new ConnectionCaller(this);
      initConnectionManager(caller, "CALLER");
      caller.setConfigParams(cp);
      startConnectionManager(caller);
    } else {
      super.evalConfigParam(cp);
    }
  }

  /**
   * Listens as the entry says: NIO_RECEIVER gives an NIOConnectionReceiver, else a plain receiver.
   */
  public void makeConnectionReceiver(ConfigParam param) {
    ConnectionManager cm = param.getKey().equalsIgnoreCase("NIO_RECEIVER")
      ? new NIOConnectionReceiver(this) : new ConnectionReceiver(this);
    initConnectionManager(cm, param.getKey().toUpperCase());
    cm.setConfigParams(param);
    startConnectionManager(cm);
  }

  protected void initConnectionManager(ConnectionManager cm, String name) {
    cm.setName(name);
    cm.setLogEntry(logEntry);
  }

  protected void startConnectionManager(ConnectionManager cm) {
    managers.add(cm);
    synchronized (this) {
      if (pendingManagers != null) {
        pendingManagers.add(cm);
        return;
      }
    }
    cm.startup();
  }

  public void newConnection(ConnectionManager connMgr, Socket socket) {
    MessageConnection con = null;
    MessageConnectionFactory factory = connectionFactory;
    if (factory != null) {
      con = factory.createMessageConnection(this, connMgr, socket);
    } else {
      try {
        con = new DefaultMessageConnection(this, connMgr, socket, null);
      } catch (IOException e) {
        logEntry.warn("No connection on " + socket + ": " + e);
      }
    }
    if (con == null) {
      try {
        socket.close();
      } catch (IOException e) {
        // nothing to do
      }
      return;
    }
    connections.add(con);
    logEntry.info("New connection " + con + " (" + connMgr.getName() + ")");
    con.startup();
  }

  public void connectionReady(final MessageConnection con) {
    enqueue(() -> {
      if (!con.isConnected()) {
        return;
      }
      connectionList.add(con);
      con.processMessage(new XMessage(RESERVED_MANAGER_ADDRESS, managerAddress, HELLO, localExports()));
    });
  }

  public void messageReceived(final MessageConnection con, final Message msg) {
    enqueue(() -> route(msg, con, null));
  }

  /**
   * Action 0 (closed) of a MessageConnection: it leaves connectionList, and its router's
   * addresses and the router are reported lost.
   */
  public void connectionEvent(ConnectionEvent ce) {
    if (ce.getAction() != ConnectionEvent.CLOSED || !(ce.getSource() instanceof MessageConnection)) {
      return;
    }
    final MessageConnection con = (MessageConnection) ce.getSource();
    connectionList.remove(con);
    connections.remove(con);
    logEntry.info("Connection closed: " + con);
    enqueue(() -> dropPeer(con));
  }

  /**
   * Handles the XMessages between routers; other messages are logged.
   */
  public void processMessage(Message msg) {
    MessageListener from = (msg instanceof XMessage) ? ((XMessage) msg).getMessageListener() : null;
    if (!(from instanceof MessageConnection)) {
      logEntry.warn("Message service cannot handle " + msg);
      return;
    }
    XMessage x = (XMessage) msg;
    MessageConnection con = (MessageConnection) from;
    if (x.getCode() == HELLO) {
      peerHello(con, x);
    } else if ((x.getCode() == EXPORTED || x.getCode() == LOST) && connectionPeers.containsKey(con)) {
      peerExport(connectionPeers.get(con), (MessageAddress) x.getData(), x.getCode() == EXPORTED);
    } else {
      logEntry.warn("Message service cannot handle " + msg);
    }
  }

  protected void debugOut(String s) {
    logEntry.debug(s);
  }

  protected void debugException(Exception e) {
    logEntry.warn(e);
  }

  private boolean enqueue(final Runnable task) {
    ExecutorService d;
    synchronized (this) {
      d = dispatcher;
    }
    if (d == null) {
      return false;
    }
    try {
      d.execute(() -> {
        try {
          task.run();
        } catch (RuntimeException e) {
          logEntry.error("Message service: " + e);
          logEntry.error(e);
        }
      });
    } catch (RejectedExecutionException e) {
      return false;
    }
    return true;
  }

  private void route(Message msg, MessageConnection from, Client sender) {
    MessageAddress dest = msg.getDestAddress();
    if (dest != null && dest.getServiceID() == -2 && (dest.getRouterID() == 0L || dest.getRouterID() == routerID)) {
      if (msg instanceof XMessage) {
        ((XMessage) msg).setMessageListener(from);
      }
      processMessage(msg);
      return;
    }
    if (dest != null && dest.getRouterID() == routerID) {
      Client c = clients.get(dest.getServiceID());
      MessageListener l = (c == null) ? null : c.listener;
      if (l != null) {
        l.processMessage(msg);
        return;
      }
    } else if (dest != null) {
      Peer p = peers.get(dest.getRouterID());
      if (p != null) {
        p.connection.processMessage(msg);
        return;
      }
    }
    if (msg instanceof NoRouteToHostMessage) {
      logEntry.debug("No route for " + msg);
      return;
    }
    logEntry.info("No route to " + dest + " for " + msg);
    NoRouteToHostMessage back = new NoRouteToHostMessage(msg.getOrigAddress(), managerAddress, msg);
    if (sender != null) {
      MessageListener l = sender.listener;
      if (l != null) {
        l.processMessage(back);
      }
    } else if (from != null) {
      from.processMessage(back);
    }
  }

  private ArrayList<MessageAddress> localExports() {
    ArrayList<MessageAddress> list = new ArrayList<MessageAddress>();
    for (Client c : clients.values()) {
      if (c.exportedAddress != null) {
        list.add(c.exportedAddress);
      }
    }
    return list;
  }

  private void announce(MessageAddress addr, boolean added) {
    tellExports(addr, added);
    XMessage x = new XMessage(RESERVED_MANAGER_ADDRESS, managerAddress, added ? EXPORTED : LOST, addr);
    for (Object con : connectionList) {
      ((MessageConnection) con).processMessage(x);
    }
  }

  private void tellExports(MessageAddress addr, boolean added) {
    for (Client c : clients.values()) {
      tellExport(c, addr, added);
    }
  }

  private void tellExport(Client c, MessageAddress addr, boolean added) {
    MessageExportListener l = c.exportListener;
    if (l == null) {
      return;
    }
    try {
      if (added) {
        l.newMessageAddress(addr);
      } else {
        l.lostMessageAddress(addr);
      }
    } catch (RuntimeException e) {
      logEntry.error("Export listener failed on " + addr + ": " + e);
    }
  }

  private void peerHello(MessageConnection con, XMessage x) {
    long id = x.getOrigAddress().getRouterID();
    if (id == routerID) {
      logEntry.warn("Connection " + con + " leads back to this router; closing it");
      con.shutdown();
      return;
    }
    if (peers.containsKey(id) || connectionPeers.containsKey(con)) {
      logEntry.warn("Router " + id + " is already connected; " + con + " carries no routes");
      return;
    }
    Peer p = new Peer(id, con);
    peers.put(id, p);
    connectionPeers.put(con, p);
    logEntry.info("Router " + x.getOrigAddress().getRouterIPString() + " (" + id + ") connected on " + con);
    for (Object addr : (List) x.getData()) {
      peerExport(p, (MessageAddress) addr, true);
    }
  }

  private void peerExport(Peer p, MessageAddress addr, boolean added) {
    if (addr.getRouterID() != p.routerID) {
      return;
    }
    if (added ? p.addresses.add(addr) : p.addresses.remove(addr)) {
      tellExports(addr, added);
    }
  }

  private void dropPeer(MessageConnection con) {
    Peer p = connectionPeers.remove(con);
    if (p == null) {
      return;
    }
    peers.remove(p.routerID);
    logEntry.info("Lost router " + p.routerID);
    for (MessageAddress addr : p.addresses) {
      tellExports(addr, false);
    }
    for (Client c : clients.values()) {
      RouterListener l = c.routerListener;
      if (l != null) {
        List<Long> lost = new ArrayList<Long>();
        lost.add(p.routerID);
        l.lostRouters(lost);
      }
    }
  }

  /**
   * The upper 32 bits are this host's IPv4 address; the lower ones tell routers on one host apart.
   */
  private static long makeRouterID() {
    byte[] ip;
    try {
      ip = InetAddress.getLocalHost().getAddress();
    } catch (IOException e) {
      ip = InetAddress.getLoopbackAddress().getAddress();
    }
    if (ip.length != 4) {
      ip = new byte[] { 127, 0, 0, 1 };
    }
    long high = ((ip[0] & 0xffL) << 24) | ((ip[1] & 0xffL) << 16) | ((ip[2] & 0xffL) << 8) | (ip[3] & 0xffL);
    long low = ((ProcessHandle.current().pid() << 8) | (instances.incrementAndGet() & 0xff)) & 0xffffffffL;
    return (high << 32) | low;
  }

  /**
   * A peer router: the connection to it and the addresses it exported.
   */
  private static class Peer {

    final long routerID;
    final MessageConnection connection;
    final Set<MessageAddress> addresses = new LinkedHashSet<MessageAddress>();

    Peer(long routerID, MessageConnection connection) {
      this.routerID = routerID;
      this.connection = connection;
    }
  }

  /**
   * The MessageInterface of one consuming service.
   */
  private class Client implements MessageInterface {

    private final KernelInterface consumer;
    private volatile MessageListener listener;
    private volatile MessageAddress address;
    private volatile MessageExportListener exportListener;
    private volatile RouterListener routerListener;
    // used only in the dispatch thread
    private MessageAddress exportedAddress;

    Client(KernelInterface consumer) {
      this.consumer = consumer;
    }

    public String getName() {
      return "MessageService";
    }

    public synchronized void register(MessageListener l) {
      if (address == null) {
        Service svc = consumer.getService();
        address = new MessageAddress((svc == null) ? "Kernel" : svc.getName(), routerID, lastServiceID.incrementAndGet());
        clients.put(address.getServiceID(), this);
      }
      listener = l;
    }

    public void unregister() {
      MessageAddress addr;
      synchronized (this) {
        addr = address;
        address = null;
        listener = null;
        routerListener = null;
      }
      if (addr == null) {
        return;
      }
      clients.remove(addr.getServiceID());
      enqueue(() -> {
        if (exportedAddress != null) {
          exportedAddress = null;
          announce(addr, false);
        }
      });
    }

    public MessageAddress getAddress() {
      return address;
    }

    public void exportAddress() {
      final MessageAddress addr = address;
      if (addr == null) {
        return;
      }
      enqueue(() -> {
        if (exportedAddress == null && clients.get(addr.getServiceID()) == this) {
          exportedAddress = addr;
          announce(addr, true);
        }
      });
    }

    public void setExportListener(final MessageExportListener l) {
      enqueue(() -> {
        exportListener = l;
        for (MessageAddress addr : localExports()) {
          l.newMessageAddress(addr);
        }
        for (Peer p : peers.values()) {
          for (MessageAddress addr : p.addresses) {
            l.newMessageAddress(addr);
          }
        }
      });
    }

    public void unsetExportListener() {
      enqueue(() -> exportListener = null);
    }

    public void setRouterListener(RouterListener l) {
      routerListener = l;
    }

    public void sendMessage(final Message m) {
      if (address == null) {
        throw new UnsupportedOperationException("Not registered with the message service");
      }
      if (!enqueue(() -> route(m, null, this))) {
        throw new UnsupportedOperationException("The message service is stopped");
      }
    }

    public String toString() {
      return "MessageInterface(" + address + ")";
    }
  }
}
