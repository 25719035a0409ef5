package com.misarel.fsm.server.nwa_mgr;

import com.misarel.fsm.lib.FSMServiceThread;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.msg.AdvisoryInfoSend;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.lib.security.User;
import com.misarel.fsm.server.etms_mgr.ETMSOptions;
import com.misarel.fsm.server.ui_mgr.UIMgrPermission;
import com.misarel.fsm.server.ui_mgr.client.ETMSADLInfo;
import com.misarel.fsm.server.ui_mgr.client.ETMSFDInfo;
import com.misarel.fsm.server.ui_mgr.client.FSMInfo;
import com.misarel.fsm.server.ui_mgr.client.HISTInfo;
import com.misarel.fsm.server.ui_mgr.client.UIParam;
import com.misarel.genlib.message.MessageAddress;
import com.misarel.genlib.message.MessageInterface;
import com.misarel.genlib.util.ConfigParam;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * This is the main class of the NWA Manager service for the FSM Server.  It implements the
 * FSMServiceThread abstract class to function as a regular service thread.  It monitors the
 * status of the other FSM Server services and passes advisory number, message distribution
 * and FADT requests on to the NWAConnector.
 */
public class NWAManager extends FSMServiceThread {
	
	private static final String USER_NAME = "nwa"; 
	private static final String PASSWORD = "<password>"; 

	private static final int MAX_IFCNFE = 16;
	
	/**List of users to the Manager. */
	private final Map mUserList;

	/**The Service Address of the UI Server that handles the connection between the clients and the NWA Manager. */
	private MessageAddress maUIServer;
	
	/**
	 * Handles the FTP command, advisory number, message distribution and FADT requests.
	 */
	private NWAConnector nwaConnector;
	
	private String etmsAdlSvcName, etmsFdSvcName, fsmSvcName, histSvcName;
	private ETMSADLInfo etmsAdlInfo;
	private ETMSFDInfo  etmsFdInfo;	
	private FSMInfo     fsmInfo;
	private HISTInfo    histInfo;
	private Date        nwaStartTime;
	
	private String fileTransferDir;
	private String ecrLogDest;

	private String nodeName;
	
	private int msgIntervalFadt = 60;
	private int msgRetriesFadt = 3;
	private int msgInterval;
	private int msgRetries;
	private final Map msgReqMap = new HashMap();
	private int uniqueReqId = -1;
	private int UNIQUE_REQ_ID_CAP = 1000;
	private Map ifcnfeSites = new LinkedHashMap();

	//---------------------------------------------------------------------------------------------

    static StringBuffer appendSet(StringBuffer sb, SortedSet ss) {
		// Writes the count line before the elements. An empty set writes just "0".
		sb.append(ss.size()).append('\n');
		if (ss.size() > 0) {
			Iterator iter = ss.iterator();
			while (iter.hasNext()) {
				sb.append(iter.next()).append('\n');
			}
		}
		return sb;
	}

	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------
	
	/**
	 * The constructor for the NWAManger class.
	 */
	public NWAManager() {		
		super(FSMSvcType.NWA_MGR);
		// Sets the JVM-wide default time zone to GMT. Every SimpleDateFormat and Date.toString in
		// the process is affected, including the timestamp in getStatus.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		mUserList = new HashMap();
    }

	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------

	/**
	 * This method is called when a new service has been detected. It is not used by the
	 * NWA Manager.
	 *
	 * @param sa The FSMSvcAddress of the new service.
	 */
	public void newFSMSvcAddress(FSMSvcAddress sa) {
		//Not needed.
	}

	/**
	 * This method is called when a service has been lost. It is not used by the NWA Manager.
	 *
	 * @param sa The FSMSvcAddress of the lost service.
	 */
	public void lostFSMSvcAddress(FSMSvcAddress sa) {
		//Not needed.
	}

	//---------------------------------------------------------------------------------------------
	
	/**
	 * This method is called when the manager receives a new MessageInterface.
	 * 
	 * @param msgInt The new message interface that has been received.
	 */
	public void newMessageInterface(MessageInterface msgInt) {
		// export the address of the new interface if it has one
		if (msgInt.getAddress() != null)
			msgInt.exportAddress();
	}

	//---------------------------------------------------------------------------------------------
	
	/**
	 * This method services all messages that are sent to the NWA Manager.  Depending on the type
	 * of message, it might respond to the message's sender straight away, or it might process it
	 * and execute another action.
	 * @param msg The FSMMessage that has been received by the server.
	 */
	public void serviceMessage(FSMMessage msg) {
		ArrayList msgData = null;
		boolean monitorPerm;
		FSMMsgType msgType = msg.getType();
		MessageAddress senderMsgAddr = msg.getOrigAddress();
		User usr;
		ArrayList tempList;
			
		logEvent(1, "Receive FSM Message " + msg);
		if (msg.getData() instanceof ArrayList) {
			msgData = (ArrayList)msg.getData();
		}
		if (msgType == FSMMsgType.UI_CONNECTION_ACK && msgData != null) {
			tempList = new ArrayList(2);
			// Records the connecting user, then asks the UI server to switch this connection to
			// the fixed NWA account. The reply arrives as UI_USER.
			usr = (User)msgData.get(0);
			// associate user with sender of msg
			synchronized(mUserList) {
				mUserList.put(senderMsgAddr, usr);
			}

			// ask the UI server to change to the NWA user
			maUIServer = senderMsgAddr;
			tempList.add(USER_NAME);
			tempList.add(PASSWORD);
			sendMessage(new FSMMessage(FSMMsgType.UI_CHANGE_USER,
					new FSMSvcAddress(FSMSvcType.NWA_MGR, msgInt.getAddress()),
				        new FSMSvcAddress(FSMSvcType.UI_MGR, maUIServer), 0, 0, tempList));
			return;
		} else if (msgType == FSMMsgType.UI_USER) {
			usr = (User)msg.getData();
			monitorPerm = false;
			// The "nobody" user skips the password check, so monitorPerm stays false and
			// monitoring is not requested.
			if (!usr.getName().equals("nobody")) {
				try {
					usr.checkPassword(PASSWORD);
					monitorPerm = usr.implies(new UIMgrPermission("monitor"));
				} catch(Exception ex) {
					// Any failure during the check downgrades the user to nobody, and monitorPerm
					// stays false.
					logEvent(64, "Error checking password for user object. "+ex);
					// something went wrong so use a nobody user
					usr = new User("nobody");
				}
			}
			logEvent(8, "Got user object " + usr);
			
			// associate user with sender of msg
			synchronized(mUserList) {
				mUserList.put(senderMsgAddr, usr);
			}

			if (!monitorPerm) {
				logEvent(256, "CAN'T MONITOR!");
				return;
			}

			// send monitor request to ui_mgr so it will send out status updates
			tempList = new ArrayList(4);
			// The info holders are recreated on each UI_USER with monitor permission, which
			// discards earlier status. They must exist before UI_CONFIG or UI_STATUS arrive,
			// because the update methods call them without null checks.
			etmsAdlInfo = new ETMSADLInfo(etmsAdlSvcName);
			etmsFdInfo = new ETMSFDInfo(etmsFdSvcName);
			fsmInfo = new FSMInfo(fsmSvcName);
			histInfo = new HISTInfo(histSvcName);
			tempList.add(etmsAdlSvcName);
			tempList.add(etmsFdSvcName);
			tempList.add(fsmSvcName);
			tempList.add(histSvcName);
			sendMessage(new FSMMessage(FSMMsgType.UI_MONITOR,
					new FSMSvcAddress(FSMSvcType.NWA_MGR, msgInt.getAddress()),
				        new FSMSvcAddress(FSMSvcType.UI_MGR, maUIServer), 0, 0, tempList));
		} else if (msgType == FSMMsgType.UI_CONFIG && msgData != null) {
			// The first element names the target service and is removed, so the remaining list
			// holds only parameters. An unmatched service name is ignored.
			String svc = ((UIParam)msgData.remove(0)).getKey();
			if (svc.equals(etmsAdlSvcName)) {
				updateETMSADLConfig(etmsAdlInfo, msgData);
			} else if (svc.equals(etmsFdSvcName)) {
				updateETMSFDConfig(etmsFdInfo, msgData);
			} else if (svc.equals(fsmSvcName)) {
				updateFSMConfig(fsmInfo, msgData);
			} else if (svc.equals(histSvcName)) {
				updateHISTConfig(histInfo, msgData);
			}
		} else if (msgType == FSMMsgType.UI_STATUS && msgData != null) {
			// For UI_STATUS the first element is a plain String rather than a UIParam, unlike
			// UI_CONFIG.
			String svc = (String)msgData.remove(0);
			if (svc.equals(etmsAdlSvcName)) {
				updateETMSADLStatus(etmsAdlInfo, msgData);
			} else if (svc.equals(etmsFdSvcName)) {
				updateETMSFDStatus(etmsFdInfo, msgData);
			} else if (svc.equals(fsmSvcName)) {
				updateFSMStatus(fsmInfo, msgData);
			} else if (svc.equals(histSvcName)) {
				updateHISTStatus(histInfo, msgData);
			}
		} else if ((msgType == FSMMsgType.UI_APT_LIST)) {
			// Message is ignored.
		} else if (msgType == FSMMsgType.UI_SECURITY_ERROR) {
			// The UI server sends the error text as a String.
			logEvent(128, "SECURITY_ERROR = " + (String)msg.getData());
		} else if (msgType == FSMMsgType.FTP_COMMAND_MESSAGE) {
			if (nwaConnector != null) {
				nwaConnector.sendFileMessage(msg);
			} else {
				logEvent(128, "nwaConnector == null; Unable to process FTPCommandMessage:" + 
						msg.toString());
			}
		} else if (msgType == FSMMsgType.ADV_NUM_REQUEST) {
			logEvent(8, "Received advisory number request from " + senderMsgAddr);
			advNumRequest(msg);
		} else if (msgType == FSMMsgType.ADV_NUM_CANCEL_REQ) {
			logEvent(8, "Received advisory number request cancellation from " + senderMsgAddr);
			advNumRequestCancel(msg);
		} else if (msgType == FSMMsgType.MSG_DIST_REQUEST) {
			logEvent(8, "Received message distribution request from " + senderMsgAddr);
			msgDistRequest(msg);
		} else if (msgType == FSMMsgType.MSG_DIST_CANCEL_REQ) {
			logEvent(8, "Received message distribution request cancellation from " + senderMsgAddr);
			msgDistRequestCancel(msg);
		} else if (msgType == FSMMsgType.FADT_SEND_REQUEST) {
			logEvent(8, "Received FADT send request from " + senderMsgAddr);
			fadtSendRequest(msg);
		} else if (msgType == FSMMsgType.FADT_SEND_CANCEL_REQ) {
			logEvent(8, "Received FADT send request cancellation from " + senderMsgAddr);
			fadtSendRequestCancel(msg);
		} else {
 			sInfo.writeEvent(64,"Unhandled FSMMessage = "+msg.toString());
		}
	}

	//---------------------------------------------------------------------------------------------
	
	/**
	 * Returns the most current status of the NWA Manager.
	 * @return The most current status of the NWA Manager.
	 */
	public ArrayList currentStatus() {
		ArrayList retval = new ArrayList();
		return retval;
	}
	
	//---------------------------------------------------------------------------------------------
	
	/**
	 * This method evaluates the configuration parameter from a configuration file and assigns it to the corresponding
	 * variable.
	 *
	 * @param cp The ConfigParam to be evaluated.
	 */
	@Override
	protected void evalConfigParam(ConfigParam cp) {
		if ((cp == null) || (cp.getKey() == null))
			return;

		String param = cp.getKey().toUpperCase();
		String val = cp.getValue();
		logEvent(4, "ConfigParam processing: " + param + " value: " + val);
		if (param.equals("SERVICE_NAME")) {
			// Lets the superclass store SERVICE_NAME first, because the substring below reads the
			// serviceName field it sets.
			super.evalConfigParam(cp);
			int i = serviceName.length();
			// Strips the last 10 characters of serviceName to get a shared prefix, so the four
			// sibling service names are built from it. A serviceName shorter than 10 characters
			// throws StringIndexOutOfBoundsException here.
			String svcBase = serviceName.substring(0, i-10);
			etmsAdlSvcName = svcBase + "ADLManager";
			logEvent(4, "ADL_MGR Service Name = " + etmsAdlSvcName);
			etmsFdSvcName = svcBase + "FDManager";
			logEvent(4, "FD_MGR Service Name = " + etmsFdSvcName);
			fsmSvcName = svcBase + "FSMManager";
			logEvent(4, "FSM_MGR Service Name = " + fsmSvcName);
			histSvcName = svcBase + "HistManager";
			logEvent(4, "HIST_MGR Service Name = " + histSvcName);
		} else if (param.equals("JAPI_CONFIG_FILE")) {
			// The first JAPI_CONFIG_FILE creates the connector, and later occurrences reconfigure
			// the same instance.
			if (nwaConnector == null) {
				logEvent(4, "Starting new NWAConnector");
				nwaConnector = new NWAConnector(this, val);
			} else {
				logEvent(4, "Reconfiguring existing NWAConnector");
				nwaConnector.reconfigure(val);
			}
		} else if (param.equals("FILE_TRANSFER_DIR")) {
			fileTransferDir = val;
		} else if (param.equals("MSG_INTERVAL_FADT")) {
			// Integer.parseInt throws NumberFormatException on a non-numeric value. The defaults
			// of 60 and 3 stay until a value is set.
			msgIntervalFadt = Integer.parseInt(val);
		} else if (param.equals("MSG_RETRIES_FADT")) {
			msgRetriesFadt = Integer.parseInt(val);
		} else if (param.equals("MSG_INTERVAL")) {
			msgInterval = Integer.parseInt(val);
		} else if (param.equals("MSG_RETRIES")) {
			msgRetries = Integer.parseInt(val);
		} else if (param.equals("ECR_LOG_DEST")) {
                        ecrLogDest = val;
		} else if (param.equals("NODE_NAME")) {
			nodeName = val;
		} else if (param.equals("IFCNFE_SITE")) {
			String error = null;
			String[] ifcnfeEntry;
			// Sites past MAX_IFCNFE (16) are rejected and logged. A repeated site name overwrites
			// its existing entry only while the map is under the cap, so a duplicate still counts
			// against the check here.
			if (ifcnfeSites.size() < MAX_IFCNFE) {
				// A null value yields an empty array, which falls to the "unknown format" branch
				// below. A value such as "abc,operational" splits into two entries.
				if (val != null) ifcnfeEntry = val.split(",");
				else ifcnfeEntry = new String[0];
				if (ifcnfeEntry.length == 1) {
					ifcnfeSites.put(ifcnfeEntry[0].toLowerCase(), true);
					error = "IFCNFE site type not specified, defaulted to operational";
				} else if (ifcnfeEntry.length == 2) {
					// Any type other than exactly "non_operational" maps to true (operational), so
					// misspelled types fall back to operational and are only logged. The site key
					// is lowercased so isIfcnfeSiteOperational can match case-insensitively.
					ifcnfeSites.put(ifcnfeEntry[0].toLowerCase(), !ifcnfeEntry[1].equals("non_operational"));
					if (!ifcnfeEntry[1].equals("operational") && 
					        !ifcnfeEntry[1].equals("non_operational")) {
						error = "IFCNFE site type unknown, defaulted to operational";
					}
				} else {
					error = "IFCNFE ignored, contains unknown format";
				}
			} else {
				error = "IFCNFE ignored, max " + MAX_IFCNFE;
			}
			//log error message
			if (error != null) {
				logEvent(128, "Configuration: " + param + " " + val + " : " + error);
			}
		} else {
			super.evalConfigParam(cp);
		}
	}

	//---------------------------------------------------------------------------------------------

	/**
	 * This method records the start time after server startup has been completed.
	 */
	@Override
	protected synchronized void postStartup() {
		// The start time is recorded before the superclass post-startup runs.
		nwaStartTime = new Date();
		super.postStartup();
	}
	
	//---------------------------------------------------------------------------------------------
		
	/**
	 * This method performs some extra cleanup before the server is shutdown.
	 */
	@Override
	protected synchronized void preShutdown() {
	    // The connector is shut down before the superclass tears down the service; a restart makes a new one.
	    if (nwaConnector != null) nwaConnector.shutdown();
	    nwaConnector = null;

	    super.preShutdown();
	}
		
	//---------------------------------------------------------------------------------------------
	
	/**
	 * This method writes an event to the log.
	 *
	 * @param severity The severity of the event.
	 * @param event The description of the actual event.
	 */
	protected void logEvent(int severity, String event) {
		sInfo.writeEvent(severity, event);
	}
	
	//---------------------------------------------------------------------------------------------
	
	@Override
	public synchronized void sendMessage(FSMMessage msg) {
		// Messages are silently dropped while no message interface is attached.
		if (msgInt != null) msgInt.sendMessage(msg);
	}

	//---------------------------------------------------------------------------------------------
	
	/**
	 * This method verifies whether a user has the requisite security permissions to perform
	 * an action.
	 * 
	 * @param mAddr The MessageAddress of the client.
	 * @param perm The Permission of the action.
	 * @return true can take the action and false otherwise
	 */
	public boolean implies(MessageAddress mAddr, Permission perm) {
		User usr = null;		
		boolean retval = false;
		synchronized(mUserList) {
			// An address with no recorded user is denied every permission.
			usr = (User)mUserList.get(mAddr);
		}
		if (usr != null) {
			retval = usr.implies(perm);
		}
		return retval;
	}
	
	//---------------------------------------------------------------------------------------------
	
	/**
	 * Returns the status of the NWA Manager and its services.
	 * 
	 * @return The status of the NWA Manager.
	 */
	protected String getStatus() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HHmm");
		StringBuffer sb = new StringBuffer();

		sb.append("FSM Server Status at ");
		sb.append(sdf.format(new Date(FlightTime.currentTimeMillis())));
		sb.append("\n\n");
		if (etmsAdlInfo != null) {
			sb.append(getETMSADLStatus()).append('\n');
		}
		if (etmsFdInfo != null) {
			sb.append(getETMSFDStatus()).append('\n');
		}
		if (fsmInfo != null) {
			sb.append(getFSMStatus()).append('\n');
		}
		if (histInfo != null) {
			sb.append(getHistStatus()).append('\n');
		}
		sb.append(getNwaStatus()).append('\n');
		
		return sb.toString();
	}
	
	//---------------------------------------------------------------------------------------------
	
	/**
	 * Sends the requested server command to the UI server.
	 *
	 * @param cmd The FSMMsgType of the command.
	 */
	protected void serverCommand(FSMMsgType cmd) {
		if (cmd == FSMMsgType.UI_REREADALL) {
			ArrayList al = new ArrayList(4);
			al.add(etmsAdlSvcName);
			al.add(etmsFdSvcName);
			al.add(fsmSvcName);
			al.add(histSvcName);
			sendMessage(new FSMMessage(cmd,
				new FSMSvcAddress(FSMSvcType.NWA_MGR, msgInt.getAddress()),
				new FSMSvcAddress(FSMSvcType.UI_MGR, maUIServer), 0, 0, al));
		} else {
			sendMessage(new FSMMessage(cmd,
				new FSMSvcAddress(FSMSvcType.NWA_MGR, msgInt.getAddress()),
				new FSMSvcAddress(FSMSvcType.UI_MGR, maUIServer), 0, 0));
		}
	}
	
	//---------------------------------------------------------------------------------------------
	
	/**
	 * Returns a copy of the NWA Manager start time.
	 * 
	 * @return The start time, or null if the manager has not been started.
	 */
	protected Date getNwaStartTime() {
		Date nwaStartTimeCopy = null;
		
		// Returns a clone so callers cannot change the stored start time.
		if (nwaStartTime != null) nwaStartTimeCopy = (Date)nwaStartTime.clone();
		
		return nwaStartTimeCopy;
	}
	
	/**
	 * Returns the file transfer directory.
	 * 
	 * @return The file transfer directory.
	 */
	public String getFileTransferDir() {
		return fileTransferDir;
	}

	/**
	 * Returns the ECR log destination.
	 * 
	 * @return The ECR log destination.
	 */
	public String getEcrLogDest() {
		return ecrLogDest;
	}

	/**
	 * Return the node name.
	 * 
	 * @return The node name.
	 */
	public String getNodeName() {
		return nodeName;
	}
	
	public int getMsgIntervalFadt() {
		return msgIntervalFadt;
	}
	
	public int getMsgRetriesFadt() {
		return msgRetriesFadt;
	}
	
	public int getMsgInterval() {
		return msgInterval;
	}
	
	public int getMsgRetries() {
		return msgRetries;
	}
	
	/**
	 * Returns the next request id, wrapping around at UNIQUE_REQ_ID_CAP.
	 * 
	 * @return The next request id.
	 */
	public int getUniqueReqId() {
		// Pre-increment then modulo keeps the id in 0..UNIQUE_REQ_ID_CAP-1. The first call returns
		// 0, and the call after 999 returns 0 again. An id can therefore repeat once 1000 requests
		// are still pending, and the newer msgReqMap entry then replaces the older one under the
		// same key. This method is not synchronized.
		uniqueReqId = ++uniqueReqId % UNIQUE_REQ_ID_CAP;
		return uniqueReqId;
	}
	
	public ArrayList getIfcnfeSites() {
		// Returns a copy in insertion order, as configured.
		return new ArrayList(ifcnfeSites.keySet());
	}
	
	public boolean isIfcnfeSiteOperational(String site) {
		boolean tflag = false;
		// Unknown sites count as non-operational. A null site throws NullPointerException.
		Boolean ret = (Boolean)ifcnfeSites.get(site.toLowerCase());
                if (ret != null) {
			if (ret.booleanValue()) {
				tflag = true;
			}
		}
		return tflag;
	}
	
	/**
	 * Sends an advisory number reply or error to the sender of the original request.
	 * 
	 * @param fsmMsgType ADV_NUM_REPLY or ADV_NUM_ERROR
	 * @param reqMapKey the original request message or its request id
	 * @param msg the message text
	 */
	void sendAdvNumMessage(FSMMsgType fsmMsgType, Object reqMapKey, String msg) {
		if (fsmMsgType == FSMMsgType.ADV_NUM_REPLY || fsmMsgType == FSMMsgType.ADV_NUM_ERROR) {
			// reqMapKey is either the original FSMMessage, used when the request failed before it
			// was mapped, or a request-id String, used for replies from the connector. Only the
			// String form removes an entry from msgReqMap. A missing id, such as one already
			// cancelled, returns null, and no reply is sent.
			FSMMessage originalMsg = getMappedMsgRequestandRemove(reqMapKey);
			if (originalMsg != null) {
				FSMSvcAddress replyAddr = originalMsg.getSrc();
				int replyMsgTag =  originalMsg.getTag();
				// The reply reuses the request's tag and short data so the sender can correlate it
				// with its request.
				int replySequence =  originalMsg.getShortData();
				String str = (fsmMsgType == FSMMsgType.ADV_NUM_REPLY)?"reply":"error message";
				logEvent(8, "Sending internal advisory number " + str + " to " + replyAddr);
				sendMessage(new FSMMessage(fsmMsgType, myAddr, replyAddr, replyMsgTag, replySequence, msg));
			}
		} else {
			throw new IllegalArgumentException("type should be FSMMsgType.ADV_NUM_REPLY "
					+ "or FSMMsgType.ADV_NUM_ERROR");
		}
	}
	
	/**
	 * Sends a message distribution reply or error to the sender of the original request.
	 * 
	 * @param fsmMsgType MSG_DIST_REPLY or MSG_DIST_ERROR
	 * @param reqMapKey the original request message or its request id
	 * @param msg the message text
	 */
	void sendMsgDistMessage(FSMMsgType fsmMsgType, Object reqMapKey, String msg) {
		if (fsmMsgType == FSMMsgType.MSG_DIST_REPLY || fsmMsgType == FSMMsgType.MSG_DIST_ERROR) {
			FSMMessage originalMsg = getMappedMsgRequestandRemove(reqMapKey);
			if (originalMsg != null) {
				FSMSvcAddress replyAddr = originalMsg.getSrc();
				int replyMsgTag =  originalMsg.getTag();
				int replySequence =  originalMsg.getShortData();
				String str = (fsmMsgType == FSMMsgType.MSG_DIST_REPLY)?"reply":"error message";
				logEvent(8, "Sending internal message distribution " + str + " to " + replyAddr);
				sendMessage(new FSMMessage(fsmMsgType, myAddr, replyAddr, replyMsgTag, replySequence, msg));
			}
		} else {
			throw new IllegalArgumentException("type should be FSMMsgType.MSG_DIST_REPLY "
					+ "or FSMMsgType.MSG_DIST_ERROR");
		}
	}

	/**
	 * Sends an FADT send reply or error to the sender of the original request.
	 * 
	 * @param fsmMsgType FADT_SEND_REPLY or FADT_SEND_ERROR
	 * @param reqMapKey the original request message or its request id
	 * @param msg the message text
	 */
	void sendFADTSendMessage(FSMMsgType fsmMsgType, Object reqMapKey, String msg) {
		if (fsmMsgType == FSMMsgType.FADT_SEND_REPLY || fsmMsgType == FSMMsgType.FADT_SEND_ERROR) {
			FSMMessage originalMsg = getMappedMsgRequestandRemove(reqMapKey);
			if (originalMsg != null) {
				FSMSvcAddress replyAddr = originalMsg.getSrc();
				int replyMsgTag =  originalMsg.getTag();
				int replySequence =  originalMsg.getShortData();
				String str = (fsmMsgType == FSMMsgType.FADT_SEND_REPLY)?"reply":"error message";
				logEvent(8, "Sending internal FADT send " + str + " to " + replyAddr);
				sendMessage(new FSMMessage(fsmMsgType, myAddr, replyAddr, replyMsgTag, replySequence, msg));
			}
		} else {
			throw new IllegalArgumentException("type should be FSMMsgType.FADT_SEND_REPLY "
					+ "or FSMMsgType.FADT_SEND_ERROR");
		}
	}
	
	/**
	 * Stores a pending request under its request id.
	 * 
	 * @param key the request id
	 * @param msg the request message
	 */
	private void addMappedMsgRequest(String key, FSMMessage msg) {
		synchronized(msgReqMap) {
			msgReqMap.put(key, msg);
			logEvent(4, "added item to msgReqMap; contents now: " +
					msgReqMap);
		}
	}
	
	/**
	 * Removes the pending requests that match the given cancellation message.
	 * 
	 * @param cancelMsg the cancellation message
	 */
	private void removeMappedMsgRequest(FSMMessage cancelMsg) {
		// This is null for an unknown cancellation type, so such cancellations never match the
		// type check below and remove nothing.
		FSMMsgType requestMsgType = getRequestMsgType(cancelMsg);
		synchronized(msgReqMap) {
			for (Iterator itr = msgReqMap.values().iterator(); itr.hasNext(); ) {  
                FSMMessage requestMsg = (FSMMessage)itr.next();
                // Matches on request type plus source and tag, not on request id, because the
                // canceller never sees the id. Every pending request with the same source and tag
                // is removed.
                if (requestMsgType == requestMsg.getType() &&
                        cancelMsg.getSrc().equals(requestMsg.getSrc()) &&
                        cancelMsg.getTag() == requestMsg.getTag()) {
                	itr.remove();  
                	logEvent(4, "removed item from msgReqMap; contents now: " +
							msgReqMap);
                }
            }
		}
	}
	
	/**
	 * This method checks the given object and returns the matching FSMMessage.  If
	 * {@code fsmMsgInfo} is an instance of FSMMessage, then fsmMsgInfo is returned.  Otherwise,
	 * fsmMsgInfo is used as the key to remove and return the entry from {@code msgReqMap},
	 * or null if there is none.
	 * 
	 * @param fsmMsgInfo the fsm message info.
	 * @return The corresponding FSMMessage object.
	 */
	private FSMMessage getMappedMsgRequestandRemove(Object fsmMsgInfo) {
		FSMMessage originalMsg;
		if (fsmMsgInfo instanceof FSMMessage) {
			originalMsg = (FSMMessage)fsmMsgInfo;
		} else {
			synchronized(msgReqMap) {
				originalMsg = (FSMMessage)msgReqMap.remove(fsmMsgInfo);
				logEvent(4, "removed item from msgReqMap; contents now: " +
						msgReqMap);			
			}
		}
		
		return originalMsg;
	}
	
	/**
	 * This is a helper method used by removeMappedMsgRequest().  It returns the type of 
	 * request message that corresponds to the given cancellation message.
	 * 
	 * @param cancelMsg
	 * @return the request message type for the given cancellation message.
	 */
	private FSMMsgType getRequestMsgType(FSMMessage cancelMsg) {
		FSMMsgType fmt = null;
		if (cancelMsg.getType() == FSMMsgType.ADV_NUM_CANCEL_REQ) {
			fmt = FSMMsgType.ADV_NUM_REQUEST;
		} else if (cancelMsg.getType() == FSMMsgType.MSG_DIST_CANCEL_REQ) {
			fmt = FSMMsgType.MSG_DIST_REQUEST;
		} else if (cancelMsg.getType() == FSMMsgType.FADT_SEND_CANCEL_REQ) {
			fmt = FSMMsgType.FADT_SEND_REQUEST;
		}
		return fmt;
	}

	/**
	 * Passes an advisory number request to the NWAConnector.
	 * 
	 * @param fsmMsg the request message
	 */
	private void advNumRequest(FSMMessage fsmMsg) {
		if (nwaConnector != null) {
			// The id is registered in msgReqMap only after the connector accepts the request. On
			// failure the error is sent using the message itself, since no mapping exists.
			String reqId = Integer.toString(getUniqueReqId());
			if (!nwaConnector.sendAdvisoryNumberRequest(reqId)) {
				sendAdvNumMessage(FSMMsgType.ADV_NUM_ERROR, fsmMsg,
						"NWAManager caught exception in attempting to send advisory number request to RAMS. " +
						"See server log for details.");				
			} else {
				addMappedMsgRequest(reqId, fsmMsg);
			}
		} else {
			String err = "nwaConnector == null; Unable to request advisory number.";
			logEvent(128, err);
			sendAdvNumMessage(FSMMsgType.ADV_NUM_ERROR, fsmMsg, err);
		}
	}
		
	private void advNumRequestCancel(FSMMessage fsmMsg) {
		removeMappedMsgRequest(fsmMsg);
	}
	
	/**
	 * Passes a message distribution request to the NWAConnector.
	 * 
	 * @param fsmMsg the request message
	 */
	private void msgDistRequest(FSMMessage fsmMsg) {
		if (nwaConnector != null) {
			// Requests whose data is not an AdvisoryInfoSend are dropped with no reply and no log
			// entry.
			if (fsmMsg.getData() instanceof AdvisoryInfoSend) {
				// The router IP string of the originating address is passed as the airline
				// identifier.
				String airline = fsmMsg.getOrigAddress().getRouterIPString();
				AdvisoryInfoSend ais = (AdvisoryInfoSend)fsmMsg.getData();
				String reqId = Integer.toString(getUniqueReqId());
				if (!nwaConnector.sendMessageDistribution(reqId, airline, ais)) {
					sendMsgDistMessage(FSMMsgType.MSG_DIST_ERROR, fsmMsg,
							"NWAManager caught exception in attempting to send message distribution request to RAMS. " +
							"See server log for details.");				
				} else {
					addMappedMsgRequest(reqId, fsmMsg);
				}					
			}
		} else {
			String err = "nwaConnector == null; Unable to request message distribution.";
			logEvent(128, err);
			sendMsgDistMessage(FSMMsgType.MSG_DIST_ERROR, fsmMsg, err);
		}
	}
	
	private void msgDistRequestCancel(FSMMessage fsmMsg) {
		removeMappedMsgRequest(fsmMsg);
	}

	/**
	 * Passes an FADT send request to the NWAConnector.
	 * 
	 * @param fsmMsg the request message
	 */
	private void fadtSendRequest(FSMMessage fsmMsg) {
		String err = null;
		if (nwaConnector == null) {
			err = "nwaConnector == null; Unable to send FADT.";
			logEvent(128, err);
		} else if (ifcnfeSites.size() == 0) {
			err = "No IFCNFE sites adapted. Unable to send FADT.";
			logEvent(128, err);
		} else {
			// A client of the ClientRouter sends the FADT text as bytes, a service as a String.
			String adaptedFileId = fsmMsg.getDataAsString();
			String reqId = Integer.toString(getUniqueReqId());
			// Cancelled tasks are purged before the new FADT is queued.
			nwaConnector.purgeCancelledTasks();
			if (!nwaConnector.sendFadt(reqId, adaptedFileId))  {
				err = "NWAManager caught exception in attempting to send FADT to TFMS-Core. " +
				"See server log for details.";
			} else {
				addMappedMsgRequest(reqId, fsmMsg);
			}					
		}
		if (err != null) {
			sendFADTSendMessage(FSMMsgType.FADT_SEND_ERROR, fsmMsg, err);
		}
	}
	
	private void fadtSendRequestCancel(FSMMessage fsmMsg) {
		removeMappedMsgRequest(fsmMsg);
	}

	/**
	 * This method updates the ETMSADLInfo with the given configuration attributes.
	 * 
	 * @param etmsadl The ETMSADLInfo class to update.
	 * @param vals The ArrayList that contains the attributes used to update.
	 */
	private void updateETMSADLConfig(ETMSADLInfo etmsadl, ArrayList vals) {
		String attr, val;
		UIParam cp;
		int i, j;
		for (i=0; i<vals.size(); i++) {
			cp = (UIParam)vals.get(i);
			attr = cp.getKey();
			val = cp.getValue();
			//remove all connections
			if (attr.equals("ETMS_CONNECTION_INFO") && val.equals("REMOVE_ALL")) {
				etmsadl.removeAllConnections();
				continue;
			} else if (attr.equals("ADD")) {
				// ADD without a space in its value is skipped.
				if ((j = val.indexOf(" ")) == -1)
					continue;
				attr = val.substring(0, j);
				val = val.substring(j + 1);
				if (!attr.equals("ETMS_CONNECTION_INFO"))
					continue;
			} else if (attr.equals("REMOVE")) {
				if ((j = val.indexOf(" ")) != -1) {
					attr = val.substring(0, j);
					val = val.substring(j+1);
					if (attr.equals("ETMS_CONNECTION_INFO"))
						etmsadl.removeConnection(val);
				}
				continue;
			} else if (attr.equals("HB_INTERVAL")) {
				// A bad number is stored as -1 by parseInt.
				etmsadl.setHBint(parseInt(attr, val));
				continue;
			}
			etmsadl.evalParam(attr, val, cp.getConfigParam());
		}
	}
	
	/**
	 * This method updates the ETMSFDInfo class with the most current changes.
	 * 
	 * @param etmsfd The ETMSFDInfo class to update.
	 * @param vals The ArrayList that contains the attributes used to update.
	 */
	private void updateETMSFDConfig(ETMSFDInfo etmsfd, ArrayList vals) {
		String attr, val;
		int i, j;
		UIParam cp;
		for (i=0; i<vals.size(); i++) {
			cp = (UIParam)vals.get(i);
			attr = cp.getKey();
			val = cp.getValue();
			if (attr.equals("AOC_USERID")) {
				etmsfd.setID(val);
			} else if (attr.equals("CLIENT_TAG")) {
				etmsfd.setTag(parseInt(attr, val));
			} else if (attr.equals("HB_INTERVAL")) {
				etmsfd.setHBint(parseInt(attr, val));
			} else if (attr.equals("HB_MAX_TIMEOUTS")) {
				etmsfd.setHBtimeout(parseInt(attr, val));
			} else if (attr.equals("RECONNECT_TIME")) {
				etmsfd.setReconnectTime(parseInt(attr, val));
			} else if (attr.equals("CONNECT_INTERVAL")) {
				etmsfd.setConnectInt(parseInt(attr, val));
			} else if (attr.equals("ETMS_CONNECTION_INFO")) {
				if (val.equals("REMOVE_ALL")) {
					etmsfd.removeAllConnections();					
				} else {
					etmsfd.addConnection(val);
				}
			} else if (attr.equals("ADD")) {
				if ((j = val.indexOf(" ")) != -1) {
					attr = val.substring(0, j);
					val = val.substring(j + 1);
					if (attr.equals("ETMS_CONNECTION_INFO"))
						etmsfd.addConnection(val);
				}
			} else if (attr.equals("REMOVE")) {
				if ((j = val.indexOf(" ")) != -1) {
					attr = val.substring(0, j);
					val = val.substring(j + 1);
					if (attr.equals("ETMS_CONNECTION_INFO"))
						etmsfd.removeConnection(val);
				}
			}
		}
	}
	
	/**
	 * This method updates the FSMInfo class with the most current changes
	 * 
	 * @param fsm The FSMInfo class that is to be updated
	 * @param vals The ArrayList that contains the attributes needed to be updated
	 */
	private void updateFSMConfig(FSMInfo fsm, ArrayList vals) {
		String attr, val;
		int i;
		UIParam cp;
		for (i=0; i<vals.size(); i++) {
			cp = (UIParam)vals.get(i);
			attr = cp.getKey();
			val = cp.getValue();
			if (attr.equals("ENCRYPT_CLIENTS")) {
				fsm.setEncrypt(Boolean.valueOf(val));
			} else if (attr.equals("AIRLINE_NAME")) {
				fsm.setName(val);
			} else if (attr.equals("ENCRYPT_KEY")) {
				fsm.setKey(val);
			} else if (attr.equals("AIRPORTS_FILE")) {
				fsm.setAirportFile(val);
			} else if (attr.equals("CENTER_FILE")) {
				fsm.setCenterFile(val);
			}
		}
	}
	
	/**
	 * This method updates the HISTInfo class with the most current changes
	 * 
	 * @param fsm The HISTInfo class that is to be updated
	 * @param vals The ArrayList that contains the attributes needed to be updated
	 */
	private void updateHISTConfig(HISTInfo fsm, ArrayList vals) {
		String attr, val;
		int i, j;
		UIParam cp;
		for (i=0; i<vals.size(); i++) {
			cp = (UIParam)vals.get(i);
			attr = cp.getKey();
			val = cp.getValue();
			if (attr.equals("FLIGHT_DATA_DIR")) {
			        fsm.setDir(val);
			} else if (attr.equals("ZIP_FILE")) {
			        fsm.setZip(Boolean.valueOf(val));		
			} else if (attr.equals("MONITOR_AIRPORT")) {
				if (val.equals("REMOVE_ALL")) {
					fsm.getMonitor().clear();
				} else {
					fsm.addMonitor(val);
				}
			} else if (attr.equals("ARCHIVE_AIRPORT")) {
				if (val.equals("REMOVE_ALL")) {
					fsm.getArchive().clear();
				} else {
					fsm.addArchive(val);
				}
			} else if (attr.equals("ARCHIVER")) {
				if (val.equals("REMOVE_ALL")) {
					fsm.getArchivers().clear();
				} else {
					fsm.addArchiver(val, cp);
				}
			} else if (attr.equals("ADD")) {
				if ((j = val.indexOf(" ")) != -1) {
					attr = val.substring(0, j);
					val = val.substring(j + 1);
					if (attr.equals("MONITOR_AIRPORT")) {
						// Monitor entries are keyed by the first three characters, so ADD replaces
						// any existing entry for that airport. A value shorter than 3 characters
						// throws StringIndexOutOfBoundsException.
						fsm.removeMonitor(val.substring(0, 3));
						fsm.addMonitor(val);
					} else if (attr.equals("ARCHIVE_AIRPORT")) {
						fsm.addArchive(val);
					} else if (attr.equals("ARCHIVER")) {
					        fsm.addArchiver(val, cp);
					}
				}
			} else if (attr.equals("REMOVE")) {
				if ((j = val.indexOf(" ")) != -1) {
					attr = val.substring(0, j);
					val = val.substring(j + 1);
					if (attr.equals("MONITOR_AIRPORT")) {
						fsm.removeMonitor(val.substring(0,3));
					} else if (attr.equals("ARCHIVE_AIRPORT")) {
						fsm.removeArchive(val);
					} else if (attr.equals("ARCHIVER")) {
						fsm.removeArchiver(val);
					}
				}
			}
		}
	}
	
	/**
	 * This method will parse a given String as an integer value.
	 * 
	 * @param attr The original name of the integer's attribute
	 * @param val The String in question that is to be converted to an integer
	 * @return The integer value of {@code val} or a -1 if an error occurred
	 */
	private int parseInt(String attr, String val) {
		// Returns -1 on a non-numeric value, so callers cannot tell a bad value from a real -1.
		int i;
		try {
			i = Integer.parseInt(val);
		} catch (NumberFormatException ex) {
			logEvent(128, "Error parsing " + attr + " with the value: " + val);
			i = -1;
		}
		return i;
	}
	
	/**
	 * This method updates the ETMSADLInfo class with its current status
	 * 
	 * @param etmsadl The ETMSADLInfo object to be updated
	 * @param al The ArrayList that the method will parse to get the current status
	 */
	private void updateETMSADLStatus(ETMSADLInfo etmsadl, ArrayList al) {
		String attr, val;
		SortedSet apt = new TreeSet();
		SortedSet fca = new TreeSet();
		SortedSet fea = new TreeSet();
		int n, i;
		for (n=0; n < al.size(); n++) {
			attr = (String)al.get(n);
			// Status lines have the form "KEY value". Lines without a space are ignored.
			if ((i = attr.indexOf(" ")) != -1) {
				val = attr.substring(i+1);
				attr = attr.substring(0, i);
				if (attr.equals("STATUS")) {
					if (val.equals("Active")) {
						etmsadl.setActive(true);
					} else if (val.equals("Inactive")) {
						etmsadl.setActive(false);
					} else {
						logEvent(128, "Error parsing ETMS ADL Manager status");
					}
				} else if (attr.equals("CONNECTION")) {
					etmsadl.setCurConnection(ETMSOptions.trim(val));
				} else if (attr.equals("LAST_RESTART")) {
					etmsadl.setRestart(val);
				} else if (attr.equals("LAST_BROADCAST")) {
					etmsadl.setBroadcast(val);
				} else if (attr.equals("APT")) {
					apt.add(val);
				} else if (attr.equals("FCA")) {
					fca.add(val);
				} else if (attr.equals("FEA")) {
					fea.add(val);
				}
			}
		}
		// The sets are rebuilt from this message alone and replace the previous ones, so an
		// element missing here is dropped.
		etmsadl.setMonitored(apt, fca, fea);
	}

	/**
	 * This method updates the ETMSFDInfo class with its current status
	 * 
	 * @param etmsfd The ETMSFDInfo object to be updated
	 * @param al The ArrayList that the method will parse to get the current status
	 */
	private void updateETMSFDStatus(ETMSFDInfo etmsfd, ArrayList al) {
		String attr, val;
		int n, i;
		for (n=0; n < al.size(); n++) {
			attr = (String)al.get(n);
			if ((i = attr.indexOf(" ")) != -1) {
				val = attr.substring(i+1);
				attr = attr.substring(0, i);
				if (attr.equals("STATUS")) {
					if (val.equals("Active")) {
						etmsfd.setActive(true);
					} else if (val.equals("Inactive")) {
						etmsfd.setActive(false);
					} else {
						logEvent(128, "Error parsing ETMS FD Manager status");
					}
				} else if (attr.equals("CONNECTION")) {
					etmsfd.setCurConnection(ETMSOptions.trim(val));
				} else if (attr.equals("LAST_RESTART")) {
					etmsfd.setRestart(val);
				}
			}
		}
	}
		
	/**
	 * This method updates the FSMInfo class with its current status
	 * 
	 * @param fsm The FSMInfo object to be updated
	 * @param al The ArrayList that the method will parse to get the current status
	 */
	private void updateFSMStatus(FSMInfo fsm, ArrayList al) {
		String attr, val;
		ArrayList cl = new ArrayList();
		int n, i;
		for (n=0; n < al.size(); n++) {
			attr = (String)al.get(n);
			if ((i = attr.indexOf(" ")) != -1) {
				val = attr.substring(i+1);
				attr = attr.substring(0, i);
				if (attr.equals("STATUS")) {
					if (val.equals("Active")) {
						fsm.setActive(true);
					} else if (val.equals("Inactive")) {
						fsm.setActive(false);
					} else {
						logEvent(128, "Error parsing FSM status");
					}
				} else if (attr.equals("LAST_RESTART")) {
					fsm.setRestart(val);
				} else if (attr.equals("CLIENT")) {
					// keep the client list sorted
					if ((i = Collections.binarySearch(cl, val)) < 0)
						i = -(i+1);
					cl.add(i, val);
				}
			}
		}
		// The client list replaces the previous one in full.
		fsm.setClients(cl);
	}

	/**
	 * This method updates the HISTInfo class with its current status
	 * 
	 * @param hist The HISTInfo object to be updated
	 * @param al The ArrayList that the method will parse to get the current status
	 */
	private void updateHISTStatus(HISTInfo hist, ArrayList al) {
		String attr, val;
		SortedSet cr = new TreeSet();
		int n, i;
		for (n=0; n < al.size(); n++) {
			attr = (String)al.get(n);
			if ((i = attr.indexOf(" ")) != -1) {
				val = attr.substring(i+1);
				attr = attr.substring(0, i);
				if (attr.equals("STATUS")) {
					if (val.equals("Active")) {
						hist.setActive(true);
					} else if (val.equals("Inactive")) {
						hist.setActive(false);
					} else {
						logEvent(128, "Error parsing Hist status");
					}
				} else if (attr.equals("LAST_RESTART")) {
					hist.setRestart(val);
				} else if (attr.equals("APT")) {
					cr.add(val);
				}
			}
		}
		hist.setCurrent(cr);
	}
		
	/**
	 * This method gets a String representation of the ETMSADLInfo class
	 * 
	 * @return A String representation of the ETMSADLInfo class
	 */
	private String getETMSADLStatus() {
		if (etmsAdlInfo == null) {
			// This branch is unreachable from getStatus, which checks for null first.
			return new StringBuffer("ETMS ADL Manager status unavailable").toString();
		} else {
			StringBuffer sb = new StringBuffer("ETMS ADL Manager Status - ");
			sb.append(etmsAdlInfo.isActive() ? "Active" : "Inactive");
			sb.append("\nCurrent ETMS ADL connection - ");
			sb.append(etmsAdlInfo.getCurConnection());
			sb.append("\nLast Restarted - ");
			sb.append(etmsAdlInfo.getRestart());
			sb.append("\nLast Broadcast Message - ");
			sb.append(etmsAdlInfo.getBroadcast());
		
			// Airports set
			sb.append("\nAirports currently being monitored - ");
			appendSet(sb, etmsAdlInfo.getAirports());
			sb.append("\nFCAs currently being monitored - ");
			appendSet(sb, etmsAdlInfo.getFcas());
			sb.append("\nFEAs currently being monitored - ");
			appendSet(sb, etmsAdlInfo.getFeas());
			return sb.toString();
		}
	}
	
	/**
	 * This method gets a String representation of the ETMSFDInfo class
	 * 
	 * @return A String representation of the ETMSFDInfo class
	 */
	private String getETMSFDStatus() {
		if (etmsFdInfo == null) {
			return new StringBuffer("ETMS FD Manager status unavailable").toString();
		} else {
			StringBuffer sb = new StringBuffer("ETMS FD Manager Status - ");
			sb.append(etmsFdInfo.isActive() ? "Active" : "Inactive");
			sb.append("\nCurrent ETMS FD connection - ");
			sb.append(etmsFdInfo.getCurConnection());
			sb.append("\nLast Restarted - ");
			sb.append(etmsFdInfo.getRestart()).append('\n');
			return sb.toString();
		}
	}
		
	/**
	 * This method gets a String representation of the FSMInfo class
	 * 
	 * @return A String representation of the FSMInfo class
	 */
	private String getFSMStatus() {
		if (fsmInfo == null) {
			return new StringBuffer("FSM Manager status unavailable").toString();
		} else {
			ArrayList al;
			Iterator itr;
			StringBuffer sb = new StringBuffer("FSM Manager Status - ");
			al = fsmInfo.getClients();
			itr = al.iterator();
			sb.append(fsmInfo.isActive() ? "Active" : "Inactive");
			sb.append("\nLast Restarted - ");
			sb.append(fsmInfo.getRestart());
			sb.append("\nClients Connected - ");
			sb.append(al.size()).append('\n');
			while (itr.hasNext()) {
				sb.append(itr.next()).append('\n');
			}
			return sb.toString();
		}
	}

	/**
	 * This method gets a String representation of the HISTInfo class
	 * 
	 * @return A String representation of the HISTInfo class
	 */
	private String getHistStatus() {
		StringBuffer sb;
		if (histInfo == null) {
			sb = new StringBuffer("Historical Manager status unavailable");
		} else {
			SortedSet al;
			Iterator itr;
			al = histInfo.getCurrent();
			itr = al.iterator();
			sb = new StringBuffer("Hist Manager Status - ");
			sb.append(histInfo.isActive() ? "Active" : "Inactive");
			sb.append("\nLast Restarted - ");
			sb.append(histInfo.getRestart());
			sb.append("\nElements currently being archived - ");
			sb.append(al.size()).append('\n');
			while (itr.hasNext()) {
				sb.append(itr.next()).append('\n');
			}
		}
		return sb.toString();
	}

	/**
	 * This method gets a String representation of the NWA Manager status and its IFCN.FE sites
	 * 
	 * @return A String representation of the NWA Manager status
	 */
	private String getNwaStatus() {
		StringBuffer sb;
		sb = new StringBuffer();
		sb.append("NWA Manager Status\n");
		sb.append("IFCN.FE site");
		// Chooses singular or plural for the heading. With no sites, "None" is written and the
		// loop below adds nothing.
		if (ifcnfeSites.size() == 0) {
			sb.append(": None");
		} else if (ifcnfeSites.size() == 1) {
			sb.append(": ");
		} else {
			sb.append("s: ");
		}
		Iterator itr = ifcnfeSites.entrySet().iterator();
		while (itr.hasNext()) {
		    Map.Entry entry = (Map.Entry)itr.next();
		    sb.append((String)entry.getKey() + " ");
		    // Only operational sites get the OP marker.
		    if (((Boolean)entry.getValue()).booleanValue()) {
		    	sb.append("OP ");
		    }
		}
		
		return sb.toString();
	}

	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------

}
