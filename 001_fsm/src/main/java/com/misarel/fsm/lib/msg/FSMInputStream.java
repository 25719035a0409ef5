/*
 * Reads framed messages: a header of five ints, plus two skipped ints for FSM streams, then an int
 * length and that many body bytes. Header ints come straight from the underlying stream, while
 * body bytes go through bfStream, which enableEncryption switches between a BlowfishInputStream
 * wrapper and this stream. Source and destination addresses come from a 13-slot table indexed by
 * service type, with a new address made for any empty slot.
 */
package com.misarel.fsm.lib.msg;

import com.misarel.genlib.io.BlowfishInputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FSMInputStream extends DataInputStream {
	protected InputStream bfStream;
	protected final boolean isFSMstream;
	protected Object[] svcMap;

	public FSMInputStream(InputStream in,boolean isFSMInput) {
		this(in, isFSMInput, new FSMSvcAddress[13]);
	}

	/**
	 * A supplied array of at least 13 slots is kept and shared, so mappings added here are seen by
	 * every holder of it; otherwise a new 13-slot table is used.
	 */
	public FSMInputStream(InputStream in, boolean isFSMInput,Object[] svcAddressMap) {
		super(in);
		bfStream = this;
		isFSMstream = isFSMInput;
		if (svcAddressMap == null || svcAddressMap.length < 13)
			svcMap = new FSMSvcAddress[13];
		else
			svcMap = svcAddressMap;
	}

	public boolean isFSMstream() {
		return isFSMstream;
	}

	public void addSvcMapping(FSMSvcType svcType, FSMSvcAddress svcAddress) {
		synchronized (svcMap) {
			svcMap[svcType.getIndex()] = svcAddress;
		}
	}

	public synchronized void enableEncryption(byte[] encryptionKey) {
		if (encryptionKey != null)
			bfStream = new BlowfishInputStream(this, encryptionKey, true);
		else
			bfStream = this; // disable the blowfish stream
	}

	public FSMMessage readMessage() throws IOException {
		var msgHeader = readMsgHeader();
		readMsgData(msgHeader);
		return msgHeader;
	}

	/////////////////// protected data and methods ///////////////////

	protected FSMSvcAddress findSvcAddress(FSMSvcType svcType, int source, int type) {
		FSMSvcAddress svcAddress;
		synchronized (svcMap) {
			svcAddress = (FSMSvcAddress) svcMap[svcType.getIndex()];
		}
		if (svcAddress == null)
			svcAddress = new FSMSvcAddress(svcType);
		return svcAddress;
	}

	protected FSMMessage createMessage(FSMMsgType messageType, FSMSvcType sourceType, FSMSvcType destType, int tag, int shortData) {
		var sourcesvcAddress = findSvcAddress(sourceType, tag, shortData);
		var destSvcAddress = findSvcAddress(destType, tag, shortData);
		return new FSMMessage(messageType, sourcesvcAddress, destSvcAddress, tag, shortData);
	}

	protected FSMMessage readMsgHeader() throws IOException {
		int messageType = readInt();
		int sourceType = readInt();
		int destType = readInt();
		int tag = readInt();
		int shortData = readInt();

		if(isFSMstream) {
			readInt();
			readInt();
		}

		// An ArrayIndexOutOfBoundsException while mapping the codes or indexing the table is
		// rethrown as IOException.
		try {
			return createMessage(FSMMsgType.getMsgType(messageType), FSMSvcType.getSvcType(sourceType),
					FSMSvcType.getSvcType(destType), tag, shortData);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IOException(e.toString());
		}
	}

	protected synchronized void readMsgData(FSMMessage msgObj) throws IOException {
		var dataLength = readInt();
		if (dataLength > 0) {
			// Reads in chunks of at most 8192 bytes: a length of 20000 reads up to 8192, 8192 and
			// 3616 bytes, looping on short reads; a length of zero or less leaves the message data
			// unset, and end of stream throws.
			byte[] chunk = new byte[Math.min(dataLength, 8192)];
			ByteArrayOutputStream data = new ByteArrayOutputStream(chunk.length);
			for(int numBytesRead = 0;numBytesRead<dataLength;) {
				var numBytes = bfStream.read(chunk, 0, Math.min(chunk.length, dataLength-numBytesRead));
				if(numBytes== -1)
					throw new IOException("Error reading data block.");
				data.write(chunk, 0, numBytes);
				numBytesRead += numBytes;
			}
			msgObj.setDataObj(data.toByteArray());
		}
	}
}
