/*
 * Stand-in for the part of the FSM client program that sends the NWA manager requests carrying
 * objects: a service of type FSM client on a router connected to the server's message service,
 * run by StartUp on an ini file (stubs/fsm-client/nwa_client.ini). It sends the advisories
 * (MSG_DIST_REQUEST) and files (FTP_COMMAND_MESSAGE) its config block lists and logs every reply.
 */
package com.misarel.fsm.stubs.client;

import com.misarel.fsm.lib.SvcListService;
import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.msg.AdvisoryInfoSend;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.lib.msg.FileInfo;
import com.misarel.genlib.message.MessageInterface;
import com.misarel.genlib.util.ConfigParam;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Config block: SERVICE_NAME (starting with FSMCLIENT), NWA_MGR_SVC_NAME and the requests, sent
 * once, in order, tagged 1, 2, ..., when the NWA manager is found:
 * <pre>
 * MSG_DIST_REQUEST          an advisory; the fields not given here are left empty
 * {
 *   PROGRAM_NAME, ELEMENT, TYPE (an AdvisoryInfoSend.AdvisoryType, e.g. ADV_GDP), RATE, TEXT,
 *   START, END (yyyyMMddHHmm GMT: the program's time and effective period)
 * }
 * FTP_COMMAND_MESSAGE       a file
 * {
 *   TYPE (0 a file, 1 an ECR log), NAME, DATA_FILE (the file its data is read from), DEST_PATH
 * }
 * </pre>
 */
public class FsmClientService extends SvcListService
{

   private final List<Object> requests = new ArrayList<Object>();

   public FsmClientService()
   {
      super(FSMSvcType.FSM);
   }

   private static String value(ConfigParam block, String key)
   {
      ConfigParam cp = block.getSubParam(key);
      return (cp == null || cp.getValue() == null) ? "" : cp.getValue();
   }

   protected void evalConfigParam(ConfigParam cp)
   {
      String key = cp.getKey().toUpperCase();
      if (key.equals("MSG_DIST_REQUEST"))
      {
         DateFormat fmt = new SimpleDateFormat("yyyyMMddHHmm");
         fmt.setTimeZone(FlightTime.GMT_TZ);
         FlightTime start = new FlightTime(), end = new FlightTime(), none = new FlightTime();
         start.setTime(value(cp, "START"), fmt);
         end.setTime(value(cp, "END"), fmt);
         requests.add(new AdvisoryInfoSend(value(cp, "PROGRAM_NAME"), value(cp, "ELEMENT"), "", "", "",
               AdvisoryInfoSend.AdvisoryType.valueOf(value(cp, "TYPE")), "", "", value(cp, "TEXT"), value(cp, "RATE"),
               false, false, "", "", "", "", "", "", "", "", "", "", "", "", 0,
               new FlightTime(FlightTime.currentTimeMillis()), start, end, start, end, none, none, none));
      }
      else if (key.equals("FTP_COMMAND_MESSAGE"))
      {
         try
         {
            FileInfo file = new FileInfo(Integer.parseInt(value(cp, "TYPE")), value(cp, "NAME"),
                  new String(Files.readAllBytes(Paths.get(value(cp, "DATA_FILE")))));
            file.setDestPath(value(cp, "DEST_PATH"));
            requests.add(file);
         }
         catch (IOException e)
         {
            sInfo.writeEvent(SysInfo.LM_ERROR, "Cannot read the data of " + value(cp, "NAME") + ": " + e);
         }
      }
      else
      {
         super.evalConfigParam(cp);
      }
   }

   public void newMessageInterface(MessageInterface mi)
   {
      mi.exportAddress();
   }

   public void serviceMessage(FSMMessage msg)
   {
      if (msg.getType() == FSMMsgType.ETMS_STARTUP)
      {
         // the NWA manager has been found
         FSMSvcAddress nwaMgr = (FSMSvcAddress) msg.getData();
         for (int i = 0; i < requests.size(); i++)
         {
            Object data = requests.get(i);
            FSMMsgType type = (data instanceof FileInfo) ? FSMMsgType.FTP_COMMAND_MESSAGE : FSMMsgType.MSG_DIST_REQUEST;
            sInfo.writeEvent(SysInfo.LM_NOTICE, "Sending " + type + " tag=" + (i + 1) + " to " + nwaMgr);
            sendMessage(new FSMMessage(type, myAddr, nwaMgr, i + 1, 0, data));
         }
         // sent once, though a restarted NWA manager is found again
         requests.clear();
      }
      else if (msg.getType() != FSMMsgType.STATUS)
      {
         sInfo.writeEvent(SysInfo.LM_NOTICE, "Reply " + msg.getType() + " tag=" + msg.getTag() + " from "
               + msg.getSrc() + ": " + msg.getData());
      }
      super.serviceMessage(msg);
   }

   public ArrayList<String> currentStatus()
   {
      return new ArrayList<String>();
   }
}
