package com.misarel.fsm.server.nwa_mgr;

import com.misarel.fsm.lib.algorithm.DOMUtils;
import com.misarel.fsm.lib.msg.AdvisoryInfoSend;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FileInfo;

import etms.nwa.Address;
import etms.nwa.AddressFieldId;
import etms.nwa.EtmsNwa;
import etms.nwa.events.DataMessage;
import etms.nwa.events.FtpCommandMessage;
import etms.nwa.events.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

import org.w3c.dom.Document;

/**
 *
 * The NWAConnector holds and maintains the connection with the NWA physical layer.
 * Provides NWA send methods and manages internal methods of requesting message retries.
 * 
 */
public final class NWAConnector {

	private NWAManager manager;
	EtmsNwa nwa;
	private Timer timer;
    private Map pendingTasks;

    /**
     * Constructs the NWAConnector
     *
     * @param source a NWAManager object that is THE manager this object is part of
     * @param japiConfigFilename a String containing the filename of the NWA config file
     */
    public NWAConnector(NWAManager source, String japiConfigFilename)
    {
        manager = source;

		log(2, "NWAConnector: in constructor, japi config file is: " + japiConfigFilename);

		// create the Timer we need
		timer = new Timer();

		// create the HashMap we need
			final int mapsize = 1;
		pendingTasks = new HashMap(mapsize);

		// establish connection
		if (!connect(japiConfigFilename)) {
			log(128, "NWAConnector: No etms nwa connection.");
		}
	}

   /**
	* Shuts down the connection to the NWA if one exists.
	*/
	public final void shutdown()
	{
		log(2, "NWAConnector: in shutdown");
		if (!pendingTasks.isEmpty()) {
			
			// cancel timer tasks
			timer.cancel();
			
			// print message to user interface
			for (Iterator i = pendingTasks.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry entry = (Map.Entry)i.next();
				log(128, "Cancelling message retry due to shutdown: " + (String)entry.getKey());
			}
			pendingTasks.clear();
		}

		if (nwa != null) {
			try {
				log(8, "NWAConnector: shutting down japi");
				nwa.terminate();
			}
			catch (etms.nwa.EtmsNwa.EtmsNwaStateException excp) {
				log(64, "NWAConnector: EtmsNwaStateException for Shutdown.");
			}
		
			// Clearing nwa makes a later shutdown skip the terminate call; the manager then drops this connector.
			nwa = null;	
		}
	}
		
	public final void reconfigure(String japiConfigFilename) {
		log(2, "NWAConnector: in reconfigure");
		if (nwa != null) {
			log(8, "NWAConnector: reconfiguring japi");
			nwa.reconfigure(japiConfigFilename);
		}
	}


    /**
     * Signals NWAManager to re-read all configuration files to force a re-read
     */
	public final void reloadAll()
	{
		manager.serverCommand(FSMMsgType.UI_REREADALL);
	}

    /**
     * Informs NWAManager we need to do a shutdown
     */
	public final void shutdownServer()
	{
		manager.serverCommand(FSMMsgType.UI_SERVER_SHUTDOWN);
	}

    /**
     * Handles the requestStatus command and provides status info of the FSM System
     * Also provides Status and statistics for the NWA.
     *
     * <strong>Input Variables</strong>
     * @param iStatsLevel -- an <em>int</em> containing the Statistical level to be returned
     *
     * <strong> Processing </strong>
     * <ul>
     * <li>Initializes three variables
     *   <ul>
     *     <li> readableTime -- a Date object set to the current time
     *     <li> results -- a string buffer that is the the reply to the status request
     *     <li> statsRequested -- an unsupported statistic string
     *   </ul></li>
     * <li>uses a <em>switch</em> on the stats level
     *   <ul>
     *     <li>case 0: Supported commands -- Creates the statsRequested string from a set list</li>
     *     <li>case 1 -- Manager status, gets the status of the Manager and puts it into results</li>
     *     <li>case 9 -- Japi stats, gets a string of statistics and puts into results</li>
     *     <li>default: -- Unsupported, Unknown command printed to results</li>
     *   </ul></li>
     * <li> logs an event if the Stats report string exceeds the limit and truncates field.
     *
     * <strong> Class variables affected </strong> -- NONE. Status does not change
     *
     * @return  <em>String</em> contains the reply the requestStats
     */
	public final String getStatistics(int iStatsLevel)
	{
		// Variable Declarations
            final int STATS_RPY_LIMIT = 7674; // maximum length of a single stats reply

		StringBuffer results;
			final String NWA_NAME = "FSMSVR", NWA_VERSION = "13.3";
			Date readableTime = new Date(); // initialize the date variable
			String statsRequested = "";

			// Create the Server's System status String
			Address localAddress = nwa.getAddress();
			// This dereferences nwa without a check, so stats requests fail if connect did not
			// succeed.
			AddressFieldId siteId = nwa.getSite(localAddress.siteId.id);

			//build NWA status
			String strCurTime = MessageFormat.format("Cur: {0,date,MM/dd HH:mm:ss}", new Object[] {readableTime});

			//using StringBuffer
			results = new StringBuffer();
			results.append(NWA_NAME);
			results.append(" s");
			results.append(iStatsLevel);
			results.append(" reply ver: ");
			results.append(NWA_VERSION);
			results.append('\n');

			//test site ID for value - if exists, put on
			if(siteId.name != null && siteId.name.length() > 0) {
				results.append(siteId.name);
				results.append(' ');
			}

			results.append('(');
			results.append(localAddress.toString());
			results.append(')');
			results.append('\n');

			// add the current time
			results.append(strCurTime);

			// -- elapsed time section here -- 
			Date nwaStartTime = manager.getNwaStartTime(); //get the time 
			if(nwaStartTime != null) {
				Date onTime = readableTime; // the current time
				String strElapsed = "";
				long totalTime;				
				// The elapsed text is left empty when the start time is not before now. The
				// HH:mm:ss part formats the difference as a Date, so it shows in the default time
				// zone; for example, 90061000 ms gives 1 day and 01:01:01 only in UTC.
				if ((totalTime = onTime.getTime() - nwaStartTime.getTime()) > 0) {
					final long MS_PER_DAY = 1000 * 60 * 60 * 24;
					long days = totalTime / MS_PER_DAY;

					Date onTimeReadable = new Date(totalTime);
					strElapsed = MessageFormat.format("Elapsed: " + days + " days {0,date,HH:mm:ss}", new Object[] {onTimeReadable});
				}
			
				// now add it to the results
				results.append(' ');
				results.append(strElapsed);
			}
			// -- end elapsed time here --

			results.append("\n\n");
		
		//get the current results 
		String curResults = results.toString();

		//General switch based on the requested level
		switch (iStatsLevel)
		{
			//Statistics level 0: Supported commands and status
			case 0:
			{
				//create a new buffer and clear the tempResults buffer
				StringBuffer tempResults = new StringBuffer();

				//show the supported stats for the NWA Connection
				tempResults.append("Supported Statistics:");
				tempResults.append('\n');

				//Show the supported statistics.
				tempResults.append("\ns0: This list");
				tempResults.append("\ns1: FSM Server summary");
				tempResults.append("\ns9: Java Api statistics");
				tempResults.append('\n');

				//send the curResults with the tempResults appended
				curResults = curResults + tempResults.toString();
				break;
			}
			//statistics level 1: the FSMSVR status
			case 1:
			{
				curResults = curResults + manager.getStatus();
				break;
			}
			//statistics level 9: Japi output
			case 9:
			{
				curResults = curResults + nwa.createStatisticsOutput();
				break;
			}
			//default returns if requested is unsupported
			default:
			{
				//builds unsupported message
				statsRequested = "Statistics Level " + iStatsLevel + " is currently unsupported.";				
				curResults = curResults + statsRequested;
				break;
			}
		}

		// make sure this has not gotten too big to be a single message reply
		if (curResults.length() > STATS_RPY_LIMIT) {
			log(64, "NWAConnector: stats level " + iStatsLevel + " reply length \"" + curResults.length() + "\" exceeds limit of \"" + STATS_RPY_LIMIT + "\", truncated");
			// The reply is cut to 7674 characters, which can end it partway through a line.
			curResults = curResults.substring(0,STATS_RPY_LIMIT);
		}

		//return the results that were sent
		return curResults;
	}	// end getStatistics

	public final void log(int iLogLevel, String sLogMsg)
	{
		manager.logEvent(iLogLevel, sLogMsg);
	}

	public final void cancelTask(final String taskKey) 
	{
		RetryTask pendingTask;
		if ((pendingTask = (RetryTask)pendingTasks.get(taskKey)) == null) {
			log(128, "Unable to find task to cancel using key: " + taskKey);
			return;
		}
		
		pendingTask.cancel();
	}

	public final void removeTask(final String taskKey) 
	{
		pendingTasks.remove(taskKey);
	}
	
	public final void purgeCancelledTasks() 
	{
		for (Iterator i = pendingTasks.keySet().iterator(); i.hasNext(); ) {
			String key = (String)i.next();
			RetryTask pendingTask = (RetryTask)pendingTasks.get(key);
			// An exhausted RetryTask marks itself with -1; cancelTask alone leaves attempts
			// unchanged, so such entries stay until removeTask or purgeTask drops them.
			if (pendingTask.attempts == -1) {
				log(4, "Purging timer task with key: " + key + ", id: " + pendingTask.taskKey);
				i.remove();
			}
		}	// end for

		// Timer.purge drops cancelled tasks from the timer queue; removing them from the map does
		// not.
		timer.purge();
	}

	public final String purgeTask(final String taskKey) 
	{
		// find task identifier
		RetryTask pendingTask;
		if ((pendingTask = (RetryTask)pendingTasks.get(taskKey)) == null) {
			log(128, "Unable to find task for purge using key: " + taskKey);
			return null;
		}

		String timeTaskId = pendingTask.taskKey;

		// now find and cancel all tasks with this identifier
		log(8, "Purging timer task(s) for key: " + taskKey + ", id: " + timeTaskId);
		// Iterator.remove is used so the map can be changed during the scan without a
		// ConcurrentModificationException.
		for (Iterator i = pendingTasks.keySet().iterator(); i.hasNext(); ) {
			String key = (String)i.next();
			pendingTask = (RetryTask)pendingTasks.get(key);
			// Retries sent without a parent key have a null taskKey and are skipped. Every FADT
			// retry sharing the parent key is cancelled together.
			if (pendingTask.taskKey != null && pendingTask.taskKey.equals(timeTaskId)) {
				log(4, "Purging timer task with key: " + key + ", id: " + pendingTask.taskKey);
				pendingTask.cancel();
				i.remove();
			}
		}	// end for

		timer.purge();

		// pass timer task identifier back to caller
		return timeTaskId;
	}

	/**
	 * Creates a file into the system file transfer directory and uses the FTP command to send the file to the end user.
	 * 
	 * <strong>Input Variables</strong>
	 * @param msgSend FSMMessage that contains a FileInfo object from the manager.
	 *
	 * <strong>Processing</strong>
	 * <li>Get the local NWA address
	 * <li>Get the File data
	 * <li>Get Source ND Name
	 * <li>If file type is 1 -- (Log Type)
	 * <ul>
	 * 		<li>Append file name as with Log filenames special format
	 * 		<li>Use the ECR log destination as destination path file is being transferred to
	 * 		<li>Else non-log type 
	 *      <li>Destination path of the new file
	 * </ul>
	 * <li>If I/O error occurs log error and return
	 * <li>Try building file and transfer to destination
	 * <li>Create an FtpCommandMessage for the concatenated command, destination, retry interval, etc.
	 * <li>Send the NWA message.
	 * <li>Create a new RetryTask for the message and schedule it.
	 * -- END Try
	 * <li>Logs the error if there is an error building the NWA message
	 * <li>Logs the error there is a problem sending the file
	 * -- END Send File as FTP
	 */
	public final void sendFileMessage(final FSMMessage msgSend)
	{
			String nodeDest;

		// local address, used to look up the site name
		Address localAddress = nwa.getAddress();

		// get message info
		Object msgObj = msgSend.getData();
		if (msgObj instanceof FileInfo) {

			FileInfo fileInfo = (FileInfo)msgObj;
	
					String nodeSite = nwa.getSite(localAddress.siteId.id).name,
						   nodeSource = manager.getNodeName(),
						   fileName = fileInfo.getFileName();

			// Sets the destination of the file based on type requested.
			if (fileInfo.getFileType() == FileInfo.ECR_LOG_TYPE)
			{
				// if this info represents a log file be sure it is in the expected format
				fileName += "." + nodeSite + "." + nodeSource;
				nodeDest = manager.getEcrLogDest();
			} else {
				nodeDest = fileInfo.getDestPath();
			}

			// build name and path of file to transfer
			File localFile = new File(manager.getFileTransferDir(), fileName);

			// construct copy of file on file system
			try 
			{
				// the file must stay within the file transfer directory
				if (!isWithinDir(new File(manager.getFileTransferDir(), "."), localFile)) {
					log(128, "Could not create \"" + localFile.toString() + "\": not within the file transfer directory");
					return;
				}

				// create file and write data
				FileWriter fileout = new FileWriter(localFile);
				fileout.write(fileInfo.getFileData());
				fileout.flush();
				fileout.close();
	
			} catch (FileNotFoundException fnfe) { log(128, "Could not create \"" + localFile.toString() + "\"\n" + fnfe); return;
			} catch (IOException ioe) { log(128, "I/O error ocurred while writing \"" + localFile.toString() + "\"\n" + ioe); return; }
			// -- End build message's FTP info and write data to file
	
			// construct and send an FTP command message
			try 
			{
				String cmdAck = "";
			
				// construct the FTP command string
				String cmdData = "$" + nodeSite + "./nfs/" + nodeSource + localFile.toString();

				int iMsgInterval = manager.getMsgInterval();

				log(2, cmdData);
			
				// Create an FTP Command Message
				FtpCommandMessage ftpCmdMsg = new FtpCommandMessage(cmdData,nodeDest,new Address [8],(short)0,new byte[0],cmdAck,(short)1,iMsgInterval,(short)0);
			
				// send the message to the ND
				nwa.send(ftpCmdMsg);
			
				// Create the message to send
				RetryTask retryTask = new RetryTask(this,ftpCmdMsg,manager.getMsgRetries(), null);

				//place this into the hashmap
				pendingTasks.put(cmdData, retryTask);

				//start the task - 
				timer.schedule(retryTask, iMsgInterval*1000, iMsgInterval*1000);
			
			} catch (Message.BadMessageParameterException ex) {
				log(128, "Error constructing FtpCommandMessage\n" + ex);
			} catch (EtmsNwa.EtmsNwaStateException ex) {
				log(128, "Error in sending FtpCommandMessage\n" + ex);
			}
		}
	}

	/**
	 * This sends a request for an advisory number to RAMS that is based off the unique identifier 
	 * assigned from the client side.
	 * 
	 * <Strong>Passed Variables</strong>
	 * @param requestId the Unique message identifier assigned to this request.
	 * 
	 * <strong>Processing </strong>
	 * <li>Create an AddressFieldId varaible
	 * <li>Create an Address variable
	 * <li>Get the current nodeId from NWA
	 * <li>Get the Site name from the intial ID.
	 * <li>Create a new Document variable to be used to create the DOM
	 * <li>Create the RAMS root element
	 * 		<ul><li>set the unique identifier (i.e. request ID)</ul>
 	 * <li>Create the advisory number request
	 * 		<ul><li>Add the site request (NWA)</ul>
	 * <li>Attach advisory request element onto the RAMS root element
	 * <li>Attach the advisory request element onto the document
	 * <li>Runs a TRY Statement
	 * 		<ul><li>Creates the string from the document</ul>
	 * 		<ul><li>assign DataMessage</ul>
	 * 		<ul><li>Log message as a formatted xml document log message</ul>
	 * 		<ul><li>send data message over NWA</ul>
	 * <li>Catch IO Exception - logs error if string can't be created anymore
	 * <li>Catch Bad Message Parameter Exception - log error that a bad message has been created
	 * <li>Catch the EtmsNwa State Exception - no NWA communications, show log error that the message couldn't be sent
	 * <li>Done
	 * 
	 */	
	public final boolean sendAdvisoryNumberRequest(String requestId)
	{
		//Get the destination address -- AKA RAMS
		AddressFieldId destSite = new AddressFieldId((short)0);
		AddressFieldId destNode = new AddressFieldId("any");
		AddressFieldId destProc = new AddressFieldId("rams");
		Address destAddress = new Address(destSite,destNode,destProc,(short)0,(short)0);
		
		Address localAddress;
		localAddress = nwa.getAddress();
		final String siteID = nwa.getSite(localAddress.siteId.id).name;

		// build the advisory number request message
		Document doc = DOMUtils.newDocument();
		DOMUtils.ElementBuilder ramsBuilder = new DOMUtils.ElementBuilder(doc, "RAMS");
		ramsBuilder.child("uniqueMessageId", requestId);  // set the request identifier
		DOMUtils.ElementBuilder advNumBuilder = new DOMUtils.ElementBuilder(doc, "advisoryNumberRequest");
		advNumBuilder.child("site", siteID); // add site request with NWA ID 
		ramsBuilder.child(advNumBuilder.getElement()); 
        doc.appendChild(ramsBuilder.getElement());

		try {
			StringWriter xmlstring = new StringWriter();
			DOMUtils.serialize(doc, xmlstring);

			
			DataMessage dataMessage = new DataMessage(destAddress, 600, 190, xmlstring.toString().getBytes(), false);
			dataMessage.getHeader().packetType = 3802;
	
			log(8, "Sending advisory number request to RAMS through NWA:\n" + xmlstring.toString());
			nwa.send(dataMessage);

		} catch (IOException ioe) {
			log(128, "sendAdvNumReqMessage(-): could not create xml string" + ioe);
			return false;			
		} catch (Message.BadMessageParameterException bmpe) {
			log(128, "sendAdvNumReqMessage(-): bad message format");	
			return false;
		} catch (EtmsNwa.EtmsNwaStateException nwaface) {
			log(128, "sendAdvNumReqMessage(-): could not send message");
			return false;
		}

		return true;
	}
	
	/**
	 * Writes a message distribution request to a file in the transfer directory and
	 * sends its path to RAMS.
	 * @param requestId the unique message identifier of this request
	 * @param sentMsgPublicNumber the public number of the sent message
	 * @param infoSendMsg the advisory to distribute
	 * @return true if the request was sent, false otherwise
	 */
	public final boolean sendMessageDistribution(String requestId, String sentMsgPublicNumber, AdvisoryInfoSend infoSendMsg) {
		//Get the destination address -- AKA RAMS
		AddressFieldId destSite = new AddressFieldId((short)0);
		AddressFieldId destNode = new AddressFieldId("any");
		AddressFieldId destProc = new AddressFieldId("rams");
		Address destAddress = new Address(destSite,destNode,destProc,(short)0,(short)0);
		
		Address localAddress;
		localAddress = nwa.getAddress();
		final String siteID = nwa.getSite(localAddress.siteId.id).name;

		String messageStr;

		Document doc = DOMUtils.newDocument();
		
		doc.appendChild(infoSendMsg.getElement(doc, requestId, sentMsgPublicNumber, siteID));

		try {
			StringWriter xmlstring = new StringWriter();
			DOMUtils.serialize(doc, xmlstring);
			messageStr = xmlstring.toString();

		} catch (IOException ioe) {
			log(128, "sendMsgDistReqMessage(-): could not create xml string: " + ioe);	
			return false;			
		}
		
		// The file name is adzy. + unique name from the program name + advisory number (or 000) + .msg.dist.xml
		File msgDistFile;
		// If the advisory number is empty, "000" is used in its place; a null number throws here.
		msgDistFile = new File(manager.getFileTransferDir() , "adzy." + uniqueFileName(infoSendMsg.getProgramName()) + "." + (infoSendMsg.getAdvisoryNumber().isEmpty()?"000":infoSendMsg.getAdvisoryNumber()) +".msg.dist.xml");

		try {
			// create file and write data
			FileWriter fileout = new FileWriter(msgDistFile);
			
			fileout.write(messageStr);
			fileout.flush();
			fileout.close();
			//Try to send the prepared file
			String fileToSend = "/nfs/" + manager.getNodeName() + msgDistFile.getPath();
			
			DataMessage dataMessage = new DataMessage(destAddress, 600, 190, fileToSend.getBytes(), false);
			dataMessage.getHeader().packetType = 3804;

			log(8, "Sending message distribution request to RAMS through NWA:\n" + fileToSend);
			nwa.send(dataMessage);
			return true;

		} catch (FileNotFoundException eNFE) { log(128, "sendMsgDistReqMessage(-): could not create \"" + msgDistFile.toString() + "\"\n" + eNFE); return false;
		} catch (IOException IOE) { log(128, "sendMsgDistReqMessage(-): I/O error ocurred while writing \"" + msgDistFile.toString() + "\"\n" + IOE); return false;
		} catch (Message.BadMessageParameterException bmpe) {
			log(128, "sendMsgDistReqMessage(-): bad message format");	
			return false;
		} catch (EtmsNwa.EtmsNwaStateException nwaface) {
			log(128, "sendMsgDistReqMessage(-): could not send message");
			return false;
		}
	}

	public final boolean sendFadt(final String parentTaskKey, final String fadtString)
	{
		// parse FADT
		java.io.BufferedReader in = new java.io.BufferedReader(new StringReader(fadtString));
		// Read in the header. Pick the token that needs to go into the file name
		String firstLine;
		try {
			firstLine = in.readLine();
		} catch (IOException ioexcp) {
			log(128, "sendFADTMessage(-): i/o error\n" + ioexcp);
			return false;
		}
		
		if(firstLine == null) {
			log(128, "sendFADTMessage(-): no header line");
			return false;
		}

		// take the first line and parse it to get the filename
		String fhData[] = firstLine.split(" ");
		// The header's second space-separated token supplies the file name stem.
		if (fhData.length < 2) {
			log(128, "sendFADTMessage(-): cannot parse header line");
			return false;
		}

		// build name and path of file to transfer
		String fileName = "auto." + uniqueFileName(fhData[1]) + ".e2hub.1";
		File localFile = new File(manager.getFileTransferDir(), fileName);

		try 
		{
			// create file and write data
			FileWriter fileout = new FileWriter(localFile);
			
			// Generate the path that is sent in the message.
			String fileToSend = "//" + manager.getNodeName() + localFile.getPath();
			
			fileout.write(fadtString);
			fileout.flush();
			fileout.close();
			
			// fill in the full NWA destination Address
			String destProc = "CFCC";
			byte data [] = new byte[6];
			Arrays.fill(data,(byte)' ');
			System.arraycopy(destProc.getBytes(),0,data,0,destProc.length());
			
			String destNode = "EDCT";
			byte node [] = new byte[4]; // allocate the array
			Arrays.fill(node,(byte)' ');
			System.arraycopy(destNode.getBytes(),0,node,0,destNode.length());
			
			// The size is the path length in characters, which matches the byte count only for
			// single-byte encodings.
			short pktSize = (short)(fileToSend.length());
			
			// blank group entries
			byte dgroup[][] = new byte[40][8]; 
			for (int i = 0; i < 40; i++) {
				Arrays.fill(dgroup[i], (byte)' ');
			}

			// blank source node
			byte dSourceNode[] = new byte[8];
			Arrays.fill(dSourceNode,(byte)' ');
			
			byte dgtext[] = new byte[69];
			Arrays.fill(dgtext, (byte)' ');
			
			// current time as ddHHmmss
			byte dfts[] = new byte[8];
				String curTimeStr = timeFormat.format(new Date(System.currentTimeMillis()));
				System.arraycopy(curTimeStr.getBytes(),0,dfts,0,curTimeStr.length());
				byte dori[] = new byte[3];
			
			// create the complete destination addresses for each IFCNFE
			Message msg;
			RetryTask retryTask;
			
			for (Iterator i = manager.getIfcnfeSites().iterator(); i.hasNext(); ) {
				// generate IFCNFE destination address
				String site = (String)i.next();
				AddressFieldId destSite = new AddressFieldId(site);
				AddressFieldId destNodeId = new AddressFieldId("all");
				AddressFieldId destProcId = new AddressFieldId("ifcnfe");
				Address destAddress = new Address(destSite,destNodeId,destProcId,(short)0,(short)0);

				// The buffer is sized field by field: 2 lead bytes, 6 process, 4 node, 2 size, 2
				// type count, 40 groups of 8, 8 source node, 69 text, 8 time and 3 transaction ID,
				// plus the path. With a 30-character path that is 424 bytes, so any field change
				// must change this sum too.
				ByteBuffer b = ByteBuffer.allocate(2+6+4+2+2+40*8+8+69+8+3+fileToSend.length());
				b.put((byte)0x30); // '0'
				b.put((byte)'L');
				b.put(data);
				b.put(node);
				b.putShort(pktSize);
				b.putShort((short)0); // number of special msg types
				for (int ii = 0; ii < 40; ii++) {
					b.put(dgroup[ii],0,8);
				}
				b.put(dSourceNode);
				b.put(dgtext);
				b.put(dfts);
				// get the Transaction ID
				String tranIdStr = Integer.toString(manager.getUniqueReqId());
				// pad the end of the TID until it meets its max size
				Arrays.fill(dori, (byte)' ');
				// Only the first three bytes of the transaction ID fit; a longer ID makes
				// arraycopy throw IndexOutOfBoundsException, which fails the whole send. The ID is
				// also the pendingTasks key, so a repeated ID replaces the earlier retry entry in
				// the map.
				System.arraycopy(tranIdStr.getBytes(),0,dori,0,tranIdStr.length());
				b.put(dori);
				b.put(fileToSend.getBytes(), 0, fileToSend.length());

				msg = new DataMessage(destAddress, 600, 190, b.array(), false);
				msg.getHeader().packetType = 1006;
			
				log(8, "Sending FADT to IFCNFE (" + site + ") through NWA: " + fileToSend);
				nwa.send(msg);
			
				// The first copy goes out as type 1006 and every retry resends the same object as
				// type 1013, so this must follow the send and precede scheduling.
				msg.getHeader().packetType = 1013;	// reset to re-try message type
	
				int iMsgInterval = manager.getMsgIntervalFadt()*1000;
			
				// initialize the retry task
				retryTask = new RetryTask(this, msg, manager.getMsgRetriesFadt(), parentTaskKey);
		
				//place this into the hashmap, keyed by the transaction ID
				pendingTasks.put(tranIdStr, retryTask);

				//start the task - 
				timer.schedule(retryTask, iMsgInterval, iMsgInterval);
			}
		
		} catch (FileNotFoundException eNFE) { log(128, "sendFADTMessage(-): could not create \"" + localFile.toString() + "\"\n" + eNFE); return false;
		} catch (IOException IOE) { log(128, "sendFADTMessage(-): i/o error ocurred while writing \"" + localFile.toString() + "\"\n" + IOE); return false;
		} catch (IndexOutOfBoundsException IOBE) { log(128, "sendFADTMessage(-): bounds error\n" + IOBE); return false;
		} catch (Message.BadMessageParameterException bmpe) {
			log(128, "sendFADTMessage(-): bad message format");	
			return false;
		} catch (EtmsNwa.EtmsNwaStateException nwaface) {
			log(128, "sendFADTMessage(-): could not send message");
			return false;
		}

		return true;
	}

    /**
     * Set the nwa member for this object.
     *
     * <strong>Input Variables</strong>
     * @param NWAConfigFile -- the name of the NWAConfiguration file to read
     *
     * <strong>Processing </strong>
     * <li>create an  EtmsNwa instance with the correct names for site, node and NWA 
     * <li>If the string is unable to be accessed, log error and return
     * <li>If bad host information, log error and return
     * <li>If paramater incorrect size or alread constructed, log error and return
     * <li>If log file can't be constructed, log error and return
     * <li>Trace the procedure to establish connection
     * <li>Assign the NwaMessageAdapter to the EtmsNwa instance
     * <li>Start the NWA instance for reading
     * <li>If instance is null, log and return
     * <li>If NWA causes major error log and return
     * <li>Trace procedure establishing connection successful
     * <li>Return true
     * 
     * <strong> Class variables affected </strong> -- the EtmsNwa instance from Japi
     *
     * @return  true if successful, false otherwise
     */
	private boolean connect(String NWAConfigFile)
    {
        final String LOGNAME_SITE = "fsmsvr", LOGNAME_NODE = "fsmsvr", LOGNAME_APP = "FSM_Server";
		final String VERSION = "13.3";
        String appRefString = VERSION;
        // The application reference is limited to six characters before it is passed to
        // createInstance.
        if (appRefString.length() > 6)
            appRefString = appRefString.substring(0,6);
    	
        // create an instance of EtmsNwa
        try {
				nwa = EtmsNwa.createInstance(NWAConfigFile,LOGNAME_SITE,LOGNAME_NODE,appRefString,LOGNAME_APP);
        }
        catch (java.io.IOException ex) { log(128, "NWAConnector: unable to access japi config file:" + NWAConfigFile + " ,not connected"); return false; }
        catch (EtmsNwa.InvalidHostAddressInformationException excp) { log(128, "NWAConnector: bad host information, not connected"); return false; }
        catch (EtmsNwa.ImproperConstructionException ex) { log(128, "NWAConnector: parameters are too long or ETMSNWA is already constructed: " + ex + " not connected"); return false; }
        catch (etms.nwa.FilteredLog.FilteredLogException fle) { log(128, "NWAConnector: unable to create log file, not connected"); return false; }
		log(8, "NWAConnector: created EtmsNwa instance");

        // Assign message handler and start stuff up
        try {
            // assign this NWAMessageAdapter as the handler
            nwa.assignMessageAdapter(new NwaMessageAdapter(this, manager, nwa));
			log(8, "NWAConnector: assigned NWAMessageAdapter");
			
            nwa.start();
			log(8, "NWAConnector: started EtmsNwa.");
        } 
        catch (EtmsNwa.NullEtmsNwaReferenceException nre)
        {
            log(128, "NWAConnector: null EtmsNWA, not connnected"); 
            return false;
        } 
        catch (EtmsNwa.EtmsNwaStateException esex)
        {
            log(128, "NWAConnector: japi state exception, not connected"); 
			return false; 
        }
		
		log(8, "NWAConnector: etms nwa connection established successfully.");
		return true;
     }

	 /**
	  * The name is padded with underscores and then cut to six characters, so "ab" becomes
	  * "ab____"; null is treated as empty. The result is lowercased and given a ddHHmmss timestamp
	  * plus "zz". Two calls within one second with the same prefix produce the same name.
	  */
	 private static String uniqueFileName(final String pathStr)
	 {
		 String unique;

		 // pad the passed in name and keep its first six characters
		 unique = (pathStr != null ? pathStr : "");
		 unique += "______"; // append a six character extension to pad out the subscript range
		 unique = unique.substring(0,6); // use 6 character from the passed in argument
				
		 long curTime = System.currentTimeMillis();

		 String curTimeStr = timeFormat.format(new Date(curTime));
		 return unique.toLowerCase() + "." + curTimeStr + "zz";
	 }
	
	 /**
	  * SimpleDateFormat is not thread-safe, yet this shared static instance is used by every
	  * caller.
	  */
	 private static final DateFormat timeFormat = new SimpleDateFormat("ddHHmmss");

	 private static boolean isWithinDir(final File dir, final File file) throws IOException
	 {
		 // Path.startsWith compares whole path elements, so a sibling directory such as "dir2"
		 // does not count as inside "dir".
		 return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
	 }
}
