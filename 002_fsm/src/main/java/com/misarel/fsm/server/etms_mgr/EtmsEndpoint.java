/*
 * Parses "host port" text into an ETMS endpoint and opens a socket to it, logging and returning
 * null when the host is unknown or the connection fails.
 */
package com.misarel.fsm.server.etms_mgr;

import com.misarel.fsm.lib.SysInfo;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 *  Holds an ETMS connection, consisting of host and port.
 */
public final class EtmsEndpoint 
{
   private final String host;
   private final int port;

   public EtmsEndpoint(String text)
      {
      // For example "hostA 5000" gives host "hostA" and port 5000; extra tokens are ignored, a
      // missing token throws NoSuchElementException.
      StringTokenizer st = new StringTokenizer(text);
      host = st.nextToken();
      port = Integer.parseInt(st.nextToken());
      }

   public final String getHost()
      { return host; }

   public final int getPort()
      { return port; }

   public final Socket connect(String name)
      {
      Socket newsock;
      
      try
         {
         SysInfo.logEvent(8,
               name+": Connecting to ETMS at "+host+":"+port);
         // Blocks until connected or failed.
         newsock = new Socket(host, port);
         }
      catch(UnknownHostException e)
         {
         SysInfo.logEvent(128,
               name+": Unknown host: "+host);
         newsock = null;
         }
      catch(IOException e)
         {
         SysInfo.logEvent(64,
               name+": Unable to establish a connection to ETMS on "+host+":"+port);
         newsock = null;
         }

      return(newsock);
      }

   /**
    * Produces the same "host port" form the constructor parses.
    */
   public final String toString()
      { return host+" "+port; }
   }
