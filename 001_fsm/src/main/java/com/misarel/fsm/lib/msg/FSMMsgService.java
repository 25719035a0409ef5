/*
 * Accepts message connections for an FSM node, vets each new peer with a version and serialization
 * handshake, keeps every connection alive with periodic heartbeat requests, and spreads
 * simulation-time changes across the network. When a connection is created, a HeartbeatTask is
 * registered in hbConnMap and scheduled on a single-thread timer. HB_ACK messages reset that
 * task's miss counter, and a close event removes and unschedules it. The handshake in
 * checkProtocol and the time rules in checkSimTime also govern incoming SET_SIMULATION_TIME
 * messages. These are applied locally and then forwarded to every other connection.
 */
package com.misarel.fsm.lib.msg;

import com.misarel.fsm.lib.CriticalService;
import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.Airport;
import com.misarel.fsm.lib.airport.AirportInfo;
import com.misarel.fsm.lib.airport.AirportInfoDB;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.airport.ControlledElement;
import com.misarel.fsm.lib.airport.ElementDefinition;
import com.misarel.fsm.lib.airport.FcaInfo;
import com.misarel.fsm.lib.airport.FlightQueue;
import com.misarel.fsm.lib.algorithm.util.ProgramRate;
import com.misarel.fsm.lib.center.CenterInfo;
import com.misarel.fsm.lib.center.CenterInfoDB;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.opsnet.ConditionInfo;
import com.misarel.fsm.lib.opsnet.OpsnetInfoDB;
import com.misarel.genlib.io.conn.ConnectionEvent;
import com.misarel.genlib.io.conn.ConnectionManager;
import com.misarel.genlib.io.conn.nio.NIOConnectionReceiver;
import com.misarel.genlib.message.DefaultMessageConnection;
import com.misarel.genlib.message.Message;
import com.misarel.genlib.message.MessageConnection;
import com.misarel.genlib.message.MessageConnectionFactory;
import com.misarel.genlib.message.MessageManager;
import com.misarel.genlib.message.MessageProtocolChecker;
import com.misarel.genlib.message.MessageService;
import com.misarel.genlib.message.XMessage;
import com.misarel.genlib.service.KernelInterface;
import com.misarel.genlib.util.ConfigParam;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class FSMMsgService extends MessageService implements MessageConnectionFactory, CriticalService, MessageProtocolChecker
{
  /**
   * List of serializable classes to check when connecting a remote.
   */
  private static final Class<?>[] SERIALIZATION_CLASSES = new Class<?>[] {
    ProgramRate.class,
    FSMFlightRecord.class,
    FlightTime.class,
    FlightRecord.class,
    FlightQueue.class,
    ControlledElement.class,
    ElementDefinition.class,
    ArrivalAirport.class,
    Airport.class,
    CenterInfoDB.class,
    CenterInfo.class,
    AirportInfoDB.class,
    AirportInfo.class,
    FcaInfo.class,
    OpsnetInfoDB.class,
    ConditionInfo.class
  };

  /**
   * Measured in milliseconds and compared against the absolute difference of two simulation clocks
   * in checkSimTime.
   */
  private static final long SIM_TIME_TOLERANCE = 300000; //five minutes
  /**
   * Seconds, matching the TimeUnit.SECONDS used when scheduling, and used as both the initial
   * delay and the delay between runs.
   */
  private static final long DEFAULT_HEARTBEAT_INTERVAL = 60; // 60 seconds
  /**
   * Number of unanswered heartbeat requests allowed. A connection is shut down on the run after
   * this many requests have gone unacknowledged.
   */
  private static final int DEFAULT_HEARTBEAT_TOLERANCE = 3;

  /**
   * Saved by startup so that restart can re-run the parent startup against the same configuration
   * block.
   */
  protected String startupConfigBlockName;

  final SysInfo sInfo = new SysInfo("FSMMsgService");

  /**
   * The executor responsible for each connection's heart beat.
   */
  private final ScheduledThreadPoolExecutor heatbeatTimer = new ScheduledThreadPoolExecutor(1);
  /**
   * Maps each live connection to its heartbeat task. HB_ACK handling looks tasks up here, and a
   * CLOSED connection event removes them.
   */
  private final Map<MessageConnection, HeartbeatTask> hbConnMap = new HashMap<MessageConnection, HeartbeatTask>();
  private long heartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL;
  private int heartbeatTolerance = DEFAULT_HEARTBEAT_TOLERANCE;

  public FSMMsgService()
  {
    super();
    setMessageConnectionFactory(this);
    setLogEntry(sInfo.getLogEntry());
  }

  @Override
  public MessageConnection createMessageConnection(MessageManager mgrCallback, ConnectionManager connMgr, Socket socket)
  {
    MessageConnection newConnection = null;
    try
    {
      // Connections accepted by an NIO receiver get the FSM-specific NIO connection type, and all
      // others get the default blocking one.
      if (connMgr instanceof NIOConnectionReceiver)
        newConnection = new FsmNioMsgConnection(mgrCallback, connMgr, socket, this);
      else
        newConnection = new DefaultMessageConnection(mgrCallback, connMgr, socket, this);

      newConnection.setLogEntry(sInfo.getLogEntry());
      final HeartbeatTask hbTask = new HeartbeatTask(newConnection);
      hbConnMap.put(newConnection, hbTask);

      // The first heartbeat fires one full interval after creation. With the default of 60,
      // requests go out roughly every 60 seconds after the previous run ends.
      hbTask.setScheduledTask(
        heatbeatTimer.scheduleWithFixedDelay(hbTask, 
                                             heartbeatInterval, 
                                             heartbeatInterval, 
                                             TimeUnit.SECONDS)
      );
    } catch (IOException e)
    {
      sInfo.writeEvent(128, e);
      String s = "Could not establish FSMMsgConnection to " +
                  socket.getInetAddress() + " on port " + socket.getPort() +
                  ".\n" + e.getMessage();
      sInfo.showAlert(128, s);
      s = "Could not establish FSMMsgConnection to " + socket +  ": " + e;
      sInfo.writeEvent(128, s);
      // Returning null signals the caller that no connection was made. An alert has already been
      // shown and logged.
      newConnection = null;
    }
    return newConnection;
  }

  @Override
  public void restart(KernelInterface ki)
  {
    // Resetting to the defaults before re-reading the saved block means a heartbeat key that was
    // removed from the configuration falls back to its default instead of keeping its old value.
    heartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL;
    heartbeatTolerance = DEFAULT_HEARTBEAT_TOLERANCE;
    super.startup(ki, startupConfigBlockName);
  }

  @Override
  public void checkProtocol(MessageConnection con, 
                            DataInputStream dis, 
                            DataOutputStream dos) 
    throws IOException
  {

    // check message protocol version
    final int CDM_MSG_VERSION = -15;
    String desc = "";
    sInfo.writeEvent(2, "checking CDM_MSG_VERSION for " + con.getName());
    dos.writeInt(CDM_MSG_VERSION);
    dos.flush();
    int rcvdCdmMsgVer = dis.readInt();
    // Protocol versions decrease as they get newer. For example, a peer sending -16 is newer than
    // -15 and is refused, while -14 is older and also refused.
    if (rcvdCdmMsgVer < CDM_MSG_VERSION) {
        desc = "Cannot connect to a newer FSM version";
        throw new IOException(desc);
    }
    if (rcvdCdmMsgVer > CDM_MSG_VERSION) {
        desc = "Cannot connect to a older FSM version";
        throw new IOException(desc);
    }

    sInfo.writeEvent(2, "checking FSM VERSION for " + con.getName());
    writeString(dos, "13.3");
    // The FSM version string is exchanged but not compared. It only appears in the error messages
    // below.
    String rcvdFsmVer = readString(dis);

    sInfo.writeEvent(2, "checking GENLIB VERSION for " + con.getName());
    writeString(dos, "3.0.0");
    String rcvdGenlibVer = readString(dis);
    if (!rcvdGenlibVer.equals("3.0.0"))
    {
      StringBuffer sb = new StringBuffer();
      sb.append("Incompatible Genlib versions.\n");
      sb.append("Local: ");
      sb.append("genlib = ");
      sb.append("3.0.0");
      sb.append(", ");
      sb.append("fsm = ");
      sb.append("13.3");
      sb.append("\n");
      sb.append("Remote: ");
      sb.append("genlib = ");
      sb.append(rcvdGenlibVer);
      sb.append(", ");
      sb.append("fsm = ");
      sb.append(rcvdFsmVer);
      sb.append("\n");
      throw new IOException(sb.toString());
    }

    // check serialVersionUID of FSM serializable classes
    try
    {
      for (Class<?> classToCheck : SERIALIZATION_CLASSES)
      {
        sInfo.writeEvent(2, "checking " + classToCheck.getName() + " serialVersionUID for " + con.getName());

        // Reads the static serialVersionUID by reflection. A missing field, an access failure or a
        // mismatched value all end up in the catch below as an FSM version incompatibility.
        long local_sVersionUID = classToCheck.getField("serialVersionUID").getLong(null);
        dos.writeLong(local_sVersionUID);
        dos.flush();
        long remote_sVersionUID = dis.readLong();
        if (remote_sVersionUID != local_sVersionUID)
          throw new Exception("Values do not match.");
      }
    } catch (Exception e)
    {
      sInfo.writeEvent(2, "Error checking serialVersionUID " + e);
      sInfo.writeEvent(4, e);
      String s = "Incompatible FSM versions.\n" +
        "Local = " + "13.3" +
        " Remote = " + rcvdFsmVer;
      throw new IOException(s);
    }  

    // check simulation status and time
    sInfo.writeEvent(2, "checking simulation time for " + con.getName());
    // A value of -1 means the local side runs on system time rather than simulation time.
    long localSimTime = FlightTime.getCurrentSimTime();
    dos.writeLong(localSimTime);
    dos.flush();
    long remoteSimTime = dis.readLong();
    try 
    {
      checkSimTime(localSimTime, remoteSimTime);

      // After the tolerance check passes, the later clock wins. For example, local -1 (system
      // time) and remote 5,000,000 makes the local side adopt 5,000,000.
      if (remoteSimTime > localSimTime)
        FlightTime.setCurrentSimTime(remoteSimTime);
    } catch (Exception e)
    {
      throw new IOException("Failed Protocol: " + e);
    }
  }

  @Override
  protected void evalConfigParam(ConfigParam cfgP)
  {
    String key = cfgP.getKey();
    try
    {
      if (key.equalsIgnoreCase("HEARTBEAT_INTERVAL")) 
        heartbeatInterval = Long.parseLong(cfgP.getValue());
      else if (key.equalsIgnoreCase("HEARTBEAT_TOLERANCE")) 
        heartbeatTolerance = Integer.parseInt(cfgP.getValue());
      else
        super.evalConfigParam(cfgP);
    } catch (NumberFormatException e)
    {
      sInfo.writeEvent(128, "Could not parse " + key + ": " + e);
    }
  }


  @Override
  public void startup(KernelInterface ki, String configBlockName)
  {
    startupConfigBlockName = configBlockName; 
    super.startup(ki, configBlockName);
  }

  @Override
  public void processMessage(Message msg)
  {
    if (msg instanceof XMessage)
    {
      XMessage xMsg = (XMessage) msg;
      // A time change arriving from a peer is applied here and, if accepted, rewrapped and sent to
      // every other connection, excluding the sender.
      if (xMsg.getCode() == FSMMsgType.SET_SIMULATION_TIME.msgVal)
      {
        MessageConnection mc = getMsgConection(xMsg, "setting simulation time");
        if (null != mc && setSimulationTime(xMsg, mc))
        {
          // forward message to all connections (except sender)
          XMessage forward = new XMessage(RESERVED_MANAGER_ADDRESS, managerAddress, xMsg.getCode(), xMsg);
          forwardXMessage(forward, mc);
        }
      } else if (xMsg.getCode() == FSMMsgType.HB_REQ.msgVal)
      {
        MessageConnection mc = getMsgConection(xMsg, "sending heartbeat ACK");
        if(null != mc)
        {
          // The acknowledgement goes back over the same connection to the request's origin address
          // and echoes the request's data.
          mc.processMessage(
            new XMessage(xMsg.getOrigAddress(), managerAddress, FSMMsgType.HB_ACK.msgVal, xMsg.getData())
          );
        }
      } else if (xMsg.getCode() == FSMMsgType.HB_ACK.msgVal)
      {
        // The listener of an incoming message is the connection it arrived on, which is the key
        // the heartbeat task was stored under.
        HeartbeatTask task = hbConnMap.get(xMsg.getMessageListener());
        if (null != task)
          task.resetCount();
        else
          sInfo.writeEvent(64, "Could not reset heartbeat in response to: " + xMsg);
      } else
      {
        super.processMessage(msg);
      }
    } else if (msg instanceof FSMMessage)
    {
      FSMMessage fsmMsg = (FSMMessage) msg;
   
      FSMMsgType type = fsmMsg.getType();
      // A locally originated time change has no sending connection, so it is forwarded to all
      // connections.
      if (type == FSMMsgType.SET_SIMULATION_TIME)
      {
        // forward message to all connections
        XMessage forward = 
          new XMessage(RESERVED_MANAGER_ADDRESS, managerAddress, type.msgVal, msg);
        forwardXMessage(forward, null);
      } else
        sInfo.writeEvent(128, "Bad message type sent to FSMMsgService: " + msg);
    } else
      sInfo.writeEvent(128, "Bad message sent to FSMMsgService: " + msg);
  }

  @Override
  public void connectionEvent(ConnectionEvent ce)
  {
    if (ce.getAction() == ConnectionEvent.CLOSED && 
        ce.getSource() instanceof MessageConnection)
    {
      MessageConnection mConn = (MessageConnection)ce.getSource();
      // Removing the future from the executor's queue stops further heartbeats for the closed
      // connection.
      HeartbeatTask hbTask = hbConnMap.remove(mConn);
      if (null != hbTask)
        heatbeatTimer.remove(hbTask.getScheduledTask());
    }
    super.connectionEvent(ce);
  }

  protected void debugOut(String s)
  {
    sInfo.writeEvent(4, "FSMMsgService:" + s);
  }

  /**
   * Throws if the two clocks cannot be reconciled. For example, local 1,000,000 and remote
   * 1,400,000 differ by 400,000 ms, which exceeds 300,000, so the call throws.
   */
  void checkSimTime(long local, long remote) throws IllegalArgumentException
  {
    // -1 means no simulation time, i.e. system time is used
    boolean localSimTime = local != -1L;
    boolean remoteSimTime = remote != -1L;

    if (!localSimTime && !remoteSimTime)
    {
      //both are are real time
      sInfo.writeEvent(4, "both using system time");
    }
    else if (localSimTime && remoteSimTime)
    {
      //both are sim time
      sInfo.writeEvent(4, "both using sim time");
      if (Math.abs(local - remote) > SIM_TIME_TOLERANCE)
      {
        throw new IllegalArgumentException(
          "Simulation times differ by more than " + SIM_TIME_TOLERANCE + " milliseconds");
      }
    }
    else if (!localSimTime && remoteSimTime)
    {
      //local is real time but remote is simulation time
      sInfo.writeEvent(4, "local using system time, remote using sim time");

      // A system-time node may join a simulation-time peer only when FlightTime allows switching.
      // Otherwise the connection is refused.
      if (FlightTime.canSwitchToSimTime())
      {
        sInfo.writeEvent(8, "Switching to simulation time");
      } else
      {
        throw new IllegalArgumentException("remote connection running in simulation time.");
      }
    }
    // else local is sim time && remote is real time, ok do nothing
  }

  /**
   * Returns the message connection associated with the message.
   * 
   * @param msg XMessage containing the connection
   * @param description a string describing the operation trying to complete 
   * @return the message connection or null if it could not be extracted
   */
  private MessageConnection getMsgConection(final XMessage msg, final String description)
  {
    MessageConnection msgConnection = null;
    try
    {
      msgConnection = (MessageConnection) msg.getMessageListener();
    }catch (ClassCastException cce)
    {
      sInfo.writeEvent(128, "Error " + description + ": " + cce);
    }
    return msgConnection;
  }

  /**
   * @param msg the message to check
   * @param msgConnection message connection object associated with the message
   * @return true if the message has been successfully processed
   */
  private boolean setSimulationTime(XMessage msg, MessageConnection msgConnection)
  {
    // Unwraps forwarded layers down to the innermost XMessage. If a layer's origin address is this
    // manager's own, the message has come back around, and false stops it from being applied or
    // forwarded again.
    for (Object data = msg.getData(); data instanceof XMessage; data = msg.getData())
    {
      if (managerAddress.equals(msg.getOrigAddress()))
        return false;
      msg = (XMessage)data;
    }

    FSMMessage fsmMsg = (FSMMessage)msg.getData();
    if (fsmMsg.getType() != FSMMsgType.SET_SIMULATION_TIME)
    {
      sInfo.writeEvent(128, "Bad message sent to setSimulationTime: " + fsmMsg);
      return false;
    }

    try
    {
      // When switching is allowed, the message sets the clock directly. Otherwise its Long payload
      // must pass the same tolerance rules as the connection handshake before it is applied.
      if (FlightTime.canSwitchToSimTime())
      {
        //set simulation time
        FlightTime.setCurrentSimTime(fsmMsg);
      } else
      {
        Long dateLong = (Long) fsmMsg.getData();
        long msgDate = dateLong.longValue();
        
        checkSimTime(FlightTime.getCurrentSimTime(), msgDate);  
        FlightTime.setCurrentSimTime(msgDate);
      }

      return true;

    } catch (Exception e)
    {
      String s = "Error setting simulation time: " + e + "\n" +
        "shutting down connection: " + msgConnection;
      sInfo.writeEvent(128, s);
      try
      {
        // Any failure applying the time drops the sending connection, and false prevents
        // forwarding.
        msgConnection.shutdown();
      } catch (Exception e2)
      {
        sInfo.writeEvent(64, "Exception shutting down connection: " + e2);
      }
    }
    
    return false;
  }


  /**
   * Forward a message to all connections, except for the excluded connection.
   * 
   * @param message the messages to forward
   * @param excludedConnection connection to exclude from those being forwarded to
   */
  private void forwardXMessage(final XMessage message, final MessageConnection excludedConnection)
  {
    // One failing connection is logged and skipped, so delivery to the remaining connections
    // continues.
    for (MessageConnection msgConn : (List<MessageConnection>) connectionList)
    {
      if (msgConn == excludedConnection)
        continue;
      try
      {
        msgConn.processMessage(message);
      } catch (Exception e)
      {
        if (DEBUG_StackTrace)
          debugException(e);
        sInfo.writeEvent(64, "Exception forwarding " + message + " to connection " + msgConn);
      }
    }
  }

  /**
   * Keeps track of a connections heart beat.
   */
  class HeartbeatTask implements Runnable
  {
    private final MessageConnection msgConnection;
    /**
     * Counts requests sent since the last acknowledgement. The timer thread increments it and
     * message processing resets it, hence the atomic type.
     */
    private final AtomicInteger heartbeatCount = new AtomicInteger(0);
    private FutureTask<?> scheduledTask;

    /**
     * @param msgConnection connection which this runnable executes against
     */
    HeartbeatTask(final MessageConnection msgConnection)
    {
      this.msgConnection = msgConnection;
    }
    
    /**
     * @return the task executing this heart beat task
     */
    public FutureTask<?> getScheduledTask()
    {
      return scheduledTask;
    }
    
    /**
     * @param scheduledTask the future representing the scheduled task
     */
    public void setScheduledTask(final ScheduledFuture<?> scheduledTask)
    {
      // Only a FutureTask is kept. Otherwise the field stays null and getScheduledTask returns
      // null.
      if (scheduledTask instanceof FutureTask<?>)
        this.scheduledTask = (FutureTask<?>)scheduledTask;
    }
    
    @Override
    public void run()
    {
      // The count is raised before checking, so with a tolerance of 3, runs 1 to 3 send requests
      // and run 4 shuts the connection down unless an HB_ACK arrived in between.
      final int count = heartbeatCount.incrementAndGet();
      if (!msgConnection.isConnected())
        throw new IllegalStateException("Connection is not active: " + msgConnection);
      
      if (count > heartbeatTolerance)
      {
        sInfo.writeEvent(64, "Shutting down connection due to missed heartbeats: " + msgConnection);
        msgConnection.shutdown();
      } else
      {
        final int DEBUG_MAX = 16;
        // The log level doubles with each missed beat (2, 4, 8, then 16) and is capped at 16, so
        // repeated misses are logged more prominently.
        int level = 1 << count;
        XMessage msg = new XMessage(RESERVED_MANAGER_ADDRESS,
          managerAddress,
          FSMMsgType.HB_REQ.msgVal,
          null);
        if (level > DEBUG_MAX)
          level = DEBUG_MAX;
        sInfo.writeEvent(level, "HB_REQ " + count + " for " + msgConnection);
        msgConnection.processMessage(msg);
      }
    }

    public void resetCount()
    {
      sInfo.writeEvent(2, "HB_ACK for " + msgConnection);
      // Called on each HB_ACK. Returning to zero restarts the allowance of missed beats.
      heartbeatCount.set(0);
    }
  }

  private void writeString(DataOutputStream dos, String s) throws IOException
  {
    // Sends the length in chars, then each char as two bytes. For example, "13.3" becomes the int
    // 4 followed by 8 bytes.
    dos.writeInt(s.length());
    dos.writeChars(s); // write as unicode
    dos.flush();
  }

  private String readString(DataInputStream dis) throws IOException
  {
    int len = dis.readInt();
    // A negative length cannot come from writeString, so it is treated as a corrupt stream. A
    // length of zero yields the empty string.
    if (len < 0)
      throw new IOException("Invalid string length: " + len);
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < len; i++)
      sb.append(dis.readChar());

    return sb.toString();
  }

}
