package com.misarel.fsm.server.fsm_mgr;

import com.misarel.fsm.lib.SvcListService;
import com.misarel.fsm.lib.conn.FSMConnection;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.genlib.io.conn.ConnectionEvent;
import com.misarel.genlib.io.conn.ConnectionListener;
import com.misarel.genlib.io.conn.ConnectionManager;
import com.misarel.genlib.io.conn.ConnectionReceiver;
import com.misarel.genlib.message.Message;
import com.misarel.genlib.message.MessageInterface;
import com.misarel.genlib.message.MessageListener;
import com.misarel.genlib.util.ConfigParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Connects FSM clients to the FSM services.  Each client socket gets an FSMConnection with its own
 * tag; a client frame goes to the service of the type the frame names, as the *_SVC_NAME keys of
 * the config block list them, with this router's client address as its source.  Messages to that
 * client address go back to the connection with the message's tag; tag 0 or less, which no
 * connection has, stands for every client of this router.
 */
public class ClientRouter extends SvcListService implements ConnectionListener
{
// constants

   /**
    * Config key of the address the clients connect to: [host] port.
    */
   public final static String PORT_KEY = "PORT";

   /**
    * Services a client may send to.
    */
   private final static FSMSvcType[] CLIENT_SERVICES = { FSMSvcType.FSM_MGR, FSMSvcType.ADL_MGR,
      FSMSvcType.FD_MGR, FSMSvcType.HIST_MGR, FSMSvcType.NWA_MGR };

// member data

   private ConfigParam                portParam ;
   private ConnectionReceiver         receiver ;
   private FSMSvcAddress              clientAddr ;
   /**
    * Last tag handed out; the search for a free one starts just after it.
    */
   private int                        lastTag = 0 ;

   /**
    * Connections and their send lists, keyed by tag.
    */
   private final Map                  connections = new HashMap() ;
   /**
    * Both maps change only under the lock on connections; a send list's entries change under the
    * lock on the array itself.
    */
   private final Map                  sendLists   = new HashMap() ;

   /**
    * Takes the frames the connections read.
    */
   private final MessageListener      clientListener = new MessageListener()
   {
      public void processMessage(Message msg)
      {
         routeClientMsg((FSMMessage)msg) ;
      }
   } ;

// constructors

   public ClientRouter()
   {
      super(FSMSvcType.FSM_SERVER) ;
   }


   /**
    * Until this runs, newConnection refuses every client.
    */
   public void newMessageInterface(MessageInterface mi)
   {
      // Services answer the client address, which is this router's address as type FSM.
      clientAddr = new FSMSvcAddress(FSMSvcType.FSM, myAddr) ;
   }


   public void lostFSMSvcAddress(FSMSvcAddress fsmSvcAddr)
   {
      super.lostFSMSvcAddress(fsmSvcAddr) ;

      // The next frame for that type picks the active service again.
      synchronized (connections)
      {
         for (Iterator i=sendLists.values().iterator(); i.hasNext(); )
         {
            FSMSvcAddress[]   sendList = (FSMSvcAddress[])i.next() ;

            synchronized (sendList)
            {
               for (int s=0; s<sendList.length; s++)
               {
                  if (fsmSvcAddr.equals(sendList[s]))
                     sendList[s] = null ;
               }
            }
         }
      }
   }


   public void serviceMessage(FSMMessage msg)
   {
      try
      {
         // The FSM test comes first, so a PASSWORD addressed to a client goes out through
         // sendToClient; encryptClient sees only those with another destination type.
         if (msg.getDest().getType() == FSMSvcType.FSM)
            sendToClient(msg) ;
         else if (msg.getType() == FSMMsgType.PASSWORD)
            encryptClient(msg) ;
         else
            super.serviceMessage(msg) ;
      }
      catch (Exception e)
      {
         // Failures of any message are logged here and go no further.
         sInfo.writeEvent(128,
                             "Exception generated when processing message: " + msg + ": " + e) ;
      }
   }


   public ArrayList currentStatus()
   {
      ArrayList         list ;

      list = new ArrayList() ;
      synchronized (connections)
      {
         for (Iterator c=connections.values().iterator(); c.hasNext(); )
         {
            FSMConnection  conn ;

            conn = (FSMConnection)c.next() ;
            list.add("CONNECTION "+conn+":"+conn.getFsmTag()) ;
         }
      }
      return list ;
   }


   public void evalConfigParam(ConfigParam param)
   {
      if (param.getKey().equalsIgnoreCase(PORT_KEY))
         portParam = param ;
      else
         super.evalConfigParam(param) ;
   }


   /**
    * Gives the accepted socket an FSMConnection with a free tag.
    */
   public void newConnection(ConnectionManager connMgr, Socket socket)
   {
      FSMSvcAddress[]   sendList ;
      FSMConnection     conn ;
      int               tag ;

      if (!isRunning() || clientAddr == null)
      {
         refuse(socket, "router not ready") ;
         return ;
      }

      // Indexed by FSMSvcType.getIndex(); the FSM slot holds the client address, the other slots
      // the active service, or null when there is none.
      sendList = new FSMSvcAddress[FSMSvcType.NUM_SERVICES] ;
      sendList[FSMSvcType.FSM.getIndex()] = clientAddr ;
      for (int s=0; s<CLIENT_SERVICES.length; s++)
         sendList[CLIENT_SERVICES[s].getIndex()] = getActiveSvc(CLIENT_SERVICES[s], false) ;

      synchronized (connections)
      {
         // Tags run from 1 to 255, the free ones taken in turn: ETMSManager.clientReply finds the
         // client of a command's reply from bits 16-23 of its short data.  With all 255 in use
         // the client is refused.
         tag = 0 ;
         for (int n=0; n<0xFF && tag == 0; n++)
         {
            // Cycles 1 to 255: lastTag 255 wraps to 1, and 0 on the first call gives 1.
            lastTag = (lastTag % 0xFF) + 1 ;
            if (!connections.containsKey(Integer.valueOf(lastTag)))
               tag = lastTag ;
         }
         if (tag == 0)
            conn = null ;
         else
         {
            // The connection is stored under the same lock as the tag search, so no other client
            // can take this tag.
            conn = new FSMConnection(clientListener, socket, tag, true, sendList) ;
            conn.addConnectionListener(this) ;
            connections.put(Integer.valueOf(tag), conn) ;
            sendLists.put(Integer.valueOf(tag), sendList) ;
         }
      }
      if (conn == null)
      {
         refuse(socket, "all 255 tags in use") ;
         return ;
      }
      sInfo.writeEvent(16, "New client " + conn + " with tag " + tag) ;
      // Started only after it and its send list are in the maps, so its first frame finds them.
      conn.startup() ;
      statusChanged() ;
   }


   private void refuse(Socket socket, String why)
   {
      sInfo.writeEvent(64, "Refusing client " + socket + ": " + why) ;
      try
      {
         socket.close() ;
      }
      catch (IOException e)
      {
         // already gone
      }
   }


   /**
    * A connection that times out or fails is shut down; once closed it is dropped and the
    * FSMManager and the HistManager are told that its client has gone.
    */
   public void connectionEvent(ConnectionEvent ce)
   {
      FSMConnection     conn ;
      FSMSvcAddress[]   sendList ;
      FSMSvcAddress     fsmMgr ;
      FSMSvcAddress     histMgr ;
      Integer           tag ;

      conn = (FSMConnection)ce.getSource() ;
      if (ce.getAction() != ConnectionEvent.CLOSED)
      {
         conn.shutdown() ;
         return ;
      }

      tag = Integer.valueOf(conn.getFsmTag()) ;
      synchronized (connections)
      {
         // A second CLOSED, or a closed connection whose tag now belongs to a newer one, changes
         // nothing.
         if (connections.get(tag) != conn)
            return ;
         connections.remove(tag) ;
         sendList = (FSMSvcAddress[])sendLists.remove(tag) ;
      }
      sInfo.writeEvent(16, "Client " + conn + " with tag " + tag + " has gone") ;

      // Read under the array's lock, as lostFSMSvcAddress may clear entries at the same time.
      synchronized (sendList)
      {
         fsmMgr = sendList[FSMSvcType.FSM_MGR.getIndex()] ;
         histMgr = sendList[FSMSvcType.HIST_MGR.getIndex()] ;
      }
      // Only the FSM and Hist managers in this client's send list are told; a null slot means
      // there is none to tell.
      if (isRunning() && fsmMgr != null)
         sendMessage(new FSMMessage(FSMMsgType.DEL_FSM_CLIENT, clientAddr, fsmMgr, tag.intValue(), 0)) ;
      // The HistManager ends the client's replay.
      if (isRunning() && histMgr != null)
         sendMessage(new FSMMessage(FSMMsgType.DEL_FSM_CLIENT, clientAddr, histMgr, tag.intValue(), 0)) ;
      statusChanged() ;
   }


   /**
    * Opens the client port.
    */
   protected void postStartup()
   {
      super.postStartup() ;

      if (portParam == null)
      {
         sInfo.writeEvent(128, "No " + PORT_KEY + " in the config block; no client can connect") ;
         return ;
      }
      receiver = new ConnectionReceiver(this) ;
      receiver.setName(getName() + " receiver") ;
      receiver.setLogEntry(sInfo.getLogEntry()) ;
      receiver.setConfigParams(portParam) ;
      receiver.startup() ;
   }


   /**
    * Closes the client port and the connections.
    */
   protected synchronized void preShutdown()
   {
      ArrayList         conns ;

      super.preShutdown() ;

      if (receiver != null)
      {
         receiver.shutdown() ;
         receiver = null ;
      }
      synchronized (connections)
      {
         // Copied so the connections are shut down without holding the lock connectionEvent takes.
         conns = new ArrayList(connections.values()) ;
      }
      for (Iterator c=conns.iterator(); c.hasNext(); )
         ((FSMConnection)c.next()).shutdown() ;
   }


// private methods

   /**
    * Sends a client frame to the service of the type it names, from the client address.
    */
   private void routeClientMsg(FSMMessage msg)
   {
      FSMSvcAddress[]   sendList ;
      FSMSvcType        type ;
      FSMSvcAddress     dest ;

      synchronized (connections)
      {
         sendList = (FSMSvcAddress[])sendLists.get(Integer.valueOf(msg.getTag())) ;
      }
      // Frames from a connection already dropped are discarded.
      if (sendList == null)
         return ;

      type = msg.getDest().getType() ;
      dest = msg.getDest() ;
      // Router and service ID both -1 mean any service of the type: the active one is chosen and
      // kept in the send list; a full address is used as given.
      if ((dest.getRouterID() == -1) && (dest.getServiceID() == -1))
      {
         if ((dest = getActiveSvc(type, false)) == null)
         {
            sInfo.writeEvent(4, "No service of type " + type + " for client msg: " + msg) ;
            return ;
         }
         synchronized (sendList)
         {
            sendList[type.getIndex()] = dest ;
         }
      }
      sInfo.writeEvent(1, "Routing client msg: " + msg) ;
      sendMessage(msg.forward(clientAddr, dest)) ;
   }


   private FSMConnection findConnection(int tag)
   {
      synchronized (connections)
      {
         return (FSMConnection)connections.get(Integer.valueOf(tag)) ;
      }
   }


   /**
    * Writes the message to the client of its tag, or to every client for a tag of 0 or less; data
    * other than text or bytes goes as its serialized bytes.
    */
   private void sendToClient(FSMMessage msg) throws IOException
   {
      ArrayList      conns ;
      Object         data ;

      synchronized (connections)
      {
         // Tag 0 or less reaches every client; an unknown tag reaches none.
         if (msg.getTag() <= 0)
            conns = new ArrayList(connections.values()) ;
         else
         {
            conns = new ArrayList() ;
            if (connections.containsKey(Integer.valueOf(msg.getTag())))
               conns.add(connections.get(Integer.valueOf(msg.getTag()))) ;
         }
      }
      if (conns.isEmpty())
      {
         sInfo.writeEvent(4, "No client for msg: " + msg) ;
         return ;
      }

      data = msg.getData() ;
      // Only text and byte arrays go as they are; any other data is sent as Java-serialized bytes,
      // which the client must deserialize.
      if (data != null && !(data instanceof String) && !(data instanceof byte[]))
      {
         ByteArrayOutputStream   bytes = new ByteArrayOutputStream() ;
         ObjectOutputStream      out   = new ObjectOutputStream(bytes) ;

         out.writeObject(data) ;
         out.close() ;
         msg = msg.forward(msg.getSrc(), msg.getDest()) ;
         msg.setData(bytes.toByteArray()) ;
      }
      for (Iterator c=conns.iterator(); c.hasNext(); )
         ((FSMConnection)c.next()).writeMessage(msg) ;
   }


   /**
    * PASSWORD with short data 1 switches the client's connection to encryption with the key it
    * carries: reading at once, writing after this message, which goes to the client in clear.
    * Any other PASSWORD is passed on to the client.
    */
   private void encryptClient(FSMMessage msg)
   {
      FSMConnection  conn ;
      byte[]         key ;

      if ((conn = findConnection(msg.getTag())) == null)
      {
         sInfo.writeEvent(4, "No client for msg: " + msg) ;
         return ;
      }

      if (msg.getShortData() == 1)
      {
         key = msg.getByteData() ;
         sInfo.writeEvent(16, "Encrypting client " + conn + " with tag " + msg.getTag()) ;
         // Input is switched before the reply is written, so a frame the client encrypts as soon
         // as it has the reply is never read in clear.
         conn.enableInputEncryption(key) ;
         conn.writeMessage(msg) ;
         conn.enableOutputEncryption(key) ;
      }
      else
         conn.writeMessage(msg) ;
   }
}
