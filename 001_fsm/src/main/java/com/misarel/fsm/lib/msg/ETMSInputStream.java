package com.misarel.fsm.lib.msg;

import com.misarel.genlib.io.BlowfishInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Simple extension of <code>FSMInputStream</code> class to add support for ETMS broadcasts messages. 
 * The ETMS service is treated like the FSM service. Only difference is we will have to decrypt
 * the file data of encrypted files.
 */
public class ETMSInputStream extends FSMInputStream {

	BlowfishInputStream decryptStream;
	private boolean toDecrypt;
	
	/**
	 * Class constructor.
	 * 
	 * @param	inputStream		- stream to use to get data.
	 * @param	key				- key for the decryption.
	 */
	public ETMSInputStream(InputStream inputStream, byte[] key) {
		
		// The FSM slot of the service map holds a HashMap, so the map is an Object array.
		super(inputStream, false, new Object[13]);
		// The decrypting stream reads through this stream itself, so it is swapped in as bfStream
		// only while FILE_DATA is being read.
		decryptStream = new BlowfishInputStream(this, key, true);
		toDecrypt = false;
	}

	
	/**
	 * Adds a mapping for an <code>FSMSvcType</code> to a <code>FSMSvcAddress</code>.  
	 * This function must be called to resolve a mapping for any <code>FSMMessages</code>
	 * to be sent.
	 * <p>
	 * We override this for FSM, where the addresses are kept per facility ID and
	 * looked up in the find function (see below) from the high byte of the
	 * resource ID in the message.
	 * 
	 * @param	svcType	service type to create a mapping for.
	 * @param	svcAddr	address descriptor to be associated with the service type.
	 */
	public synchronized void addSvcMapping(FSMSvcType svcType, FSMSvcAddress svcAddr) {
				
		// For non-FSM just do the normal thing.
		if (svcType != FSMSvcType.FSM) {
			// Non-FSM services keep a single FSMSvcAddress, while the FSM slot holds a HashMap
			// keyed by facility ID. Code reading the FSM slot must cast accordingly.
			svcMap[svcType.getIndex()] = svcAddr;
		}
		else {	// Call with facility Id of 0, the one a message without a facility carries.
			addSvcMapping(svcType, svcAddr, 0);
		}
		
	}

	/**
	 * Add an FSM <code>SvcMapping</code>.  Create the HashMap as needed.
	 * <p>
	 * The FSM service address is stored under its facility ID.
	 * 
	 * @param svcType	- service type being mapped.
	 * @param svcAddr	- address being mapped.
	 * @param facid		- facility ID to use for multiple FSM items within a single JVM.
	 */
	public void addSvcMapping(FSMSvcType svcType, FSMSvcAddress svcAddr, int facid) {

		// Only change mapping for FSM.
		if (svcType == FSMSvcType.FSM) {
			
			// See if we already have an FSM entry.
			HashMap fsmHashMap = (HashMap) svcMap[svcType.getIndex()];
			
			// Create the HashMap.
			if (fsmHashMap == null) {
				fsmHashMap = new HashMap();
			}
			
			// Build the new entry.
			fsmHashMap.put(new Integer(facid), svcAddr);
			
			svcMap[svcType.getIndex()] = fsmHashMap;
		}

	}
	
	
	/**
	 * Method finds the address information associated with a resource address from the
	 * sender of <code>msg</code>.
	 * 
	 * @param svcType	- type of service being searched for.
	 * @param ntsId		- message network ID.
	 * @param resId		- resource ID to find.
	 * @return Address structure that matches the resource ID in the message.
	 */
	protected FSMSvcAddress findSvcAddress(FSMSvcType svcType, int ntsId, int resId) {
		
		// Default to no facility, until we prove the message did have one.
		FSMSvcAddress svcAddr = new FSMSvcAddress(svcType);
		
		// For non-FSMs just call parent method.
		if (svcType != FSMSvcType.FSM) {
			
			svcAddr = super.findSvcAddress(svcType, ntsId, resId);
		}
		else { 	// FSM.
			
			// Get the facility Id from the high byte of the resource id,
			// masking off the top bit.
			int facid = (resId >>> 24) & 0x7f;
			
			// Get the FSM map.
			HashMap fsmHashMap = (HashMap) svcMap[svcType.getIndex()];
			
			// See if we have an entry for this facility Id.
			Integer idx = new Integer(facid);
			
			if (fsmHashMap == null) {	// Nothing saved.
				svcAddr = new FSMSvcAddress(svcType);
			}
			else if (!fsmHashMap.containsKey(idx)) {// We haven't seen this one.
        		svcAddr = new FSMSvcAddress(svcType);
    		}
			else { // Yes, we did, get the FSMSvcAddress from the svcMap.
        		svcAddr = (FSMSvcAddress) fsmHashMap.get(idx);
    		}
		}
		
		return svcAddr;
	}
    
    public synchronized FSMMessage readMessage() throws IOException {
       
    		FSMMessage msg = this.readMsgHeader();
    		if (msg.getType() == FSMMsgType.FILE_DATA && toDecrypt) {
    			 
    			// The swap must happen after the header is read and before the data, so only the
    			// payload is decrypted.
    			bfStream = decryptStream;
    		}
    		
    		this.readMsgData(msg);
    		
    		if (msg.getType() == FSMMsgType.FILE_DATA && toDecrypt) {
    			// The plain stream is restored at once, so the next header is read unencrypted.
    			bfStream = this;
   			
    		}
    		// Files ending in ".gz.enc" are encrypted until their END_FILE message.
    		if (msg.getType() == FSMMsgType.START_FILE) {
    			String filename = msg.getDataAsString();
    			if (filename.endsWith(".gz.enc")) {
    				toDecrypt = true;
    			}
    			else {
    				toDecrypt = false;
    			}
    		}
    		else if (msg.getType() == FSMMsgType.END_FILE && toDecrypt) {
    			toDecrypt = false;
    		}
    		return msg;
    	
    		
        	}
}
