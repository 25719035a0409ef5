package com.misarel.fsm.lib.msg;

import com.misarel.genlib.message.Message;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;

/**
 * Typed message with source and destination addresses; byte-array data is copied on the way in and
 * on the way out.
 */
public class FSMMessage extends Message implements Serializable, Cloneable {
	
	public static final int ALL_FSM_CLIENTS = 1;
	public static final int FSM_LIVE_DATA_CLIENTS = 2;
	public static final int FSM_HIST_DATA_CLIENTS = 3;
	public static final int FSM_SELECTED_CLIENTS = 4;

	public static final int FILE_GIVEN = 0;
	public static final int FILE_SPEC_VTCT = 1;
	public static final int FILE_SPEC_ERROR = 2;
	public static final int FILE_GIVEN_ERROR = 3;	

	public static final int NO_PARAM = -1;

	public static final int PGM_TERMINATED = 0;
    public static final int PGM_PROPOSED = 1;
    public static final int PGM_ACTUAL = 2;

	private final FSMMsgType mType;
	private final FSMSvcAddress mSrc;
	private final FSMSvcAddress mDest;
	private int mTag;
	private int shortData;
	private Object mData;

	public FSMMessage(FSMMsgType type, FSMSvcType src, FSMSvcType dest, int tag,int shortData) {
		this(type,new FSMSvcAddress(src),new FSMSvcAddress(dest),tag,shortData,null);
	}

	public FSMMessage(FSMMsgType type, FSMSvcAddress src, FSMSvcAddress dest, int tag,int shortData) {
		this(type,src,dest,tag,shortData,null);
	}

	public FSMMessage(FSMMsgType type,FSMSvcType src,FSMSvcType dest, int tag,int shortData,Object data) {
		this(type,new FSMSvcAddress(src),new FSMSvcAddress(dest),tag,shortData,data);
	}

	public FSMMessage(FSMMsgType type,FSMSvcAddress src,FSMSvcAddress dest,int tag,int shortData,Object data) {
		super(dest,src);
		mType = type;
		mSrc = src;
		mDest = dest;
		mTag = tag;
		this.shortData = shortData;

		setData(data);
	}

	/**
	 * Forward a message with type and tag values set in this message but
	 * with a different source and destination.
	 *
	 * @param src source of forwarded message
	 * @param dest destination of forwarded message
	 * @return FSMMessage in same format as this message but with different source
	 * and destination addresses.
	 */
	public FSMMessage forward(FSMSvcAddress src, FSMSvcAddress dest) {
		// Shares the data object with this message instead of copying it.
		var result = new FSMMessage(mType, src, dest, mTag, shortData);
		result.setDataObj(mData);
		return result;
	}

	public final FSMMsgType getType() {
		return mType;
	}

	public final FSMSvcAddress getSrc() {
		return mSrc;
	}

	public final FSMSvcAddress getDest() {
		return mDest;
	}

	public int getTag() {
		return mTag;
	}

	public void setTag(int tag) {
		mTag = tag;
	}

	public int getShortData() {
		return shortData;
	}

	public void setShortData(int data) {
		shortData = data;
	}

	/**
	 * Strings are sent NUL-terminated with the platform charset; null data becomes an empty array
	 * and any other type throws ClassCastException.
	 */
	byte[] getByteDataObj() throws ClassCastException {
		if(mData == null)
			return new byte[0];
		else if(mData instanceof String) {
			return (mData + "\0").getBytes();
		}
		else
			return (byte[])mData;
	}

	public byte[] getByteData() throws ClassCastException {
		var byteData = getByteDataObj();
		if (mData instanceof byte[]) {
			// If mData contains a byte array send a copy so the original isn't
			// changed by someone further down the line that expects a byte array.
			var result = new byte[byteData.length];
			System.arraycopy(byteData, 0, result, 0, byteData.length);
			return result;
		}
		return byteData;
	}

	public Reader getByteDataReader() throws ClassCastException,IOException {
		var byteData = getByteDataObj();

		// Reads the first two bytes little-endian to test for gzip; data shorter than two bytes
		// is read as it is.
		int magic = byteData.length < 2 ? 0 : (byteData[1] & 0xff) << 8 | (byteData[0] & 0xff);

		InputStream is = new ByteArrayInputStream(byteData);

		if(magic == GZIPInputStream.GZIP_MAGIC)
			is = new GZIPInputStream(is);

		return new InputStreamReader(is);
	}

	public String getDataAsString() throws ClassCastException {
		if(mData instanceof String)
			return (String) mData;
		else	{
			var data = getByteDataObj();

			// Don't display any trailing null bytes
			int length;
			// For example {'A','B',0,0} gives "AB".
			for (length = data.length;length > 0 && data[length-1] == 0x00;length--)
				;

			return new String(data, 0, length);
		}
	}

	public Object getData() {
		return mData instanceof byte[] ? getByteData() : mData;
	}

	/**
	 * Stores the object with no copy, so the caller must not change the array afterwards.
	 */
	void setDataObj(Object object) {
		mData = object;
	}

	public void setData(Object object) {
		if(object == null)
			mData= null;
		else if(object instanceof byte[]) {
			byte[] byteData = (byte[])object;
			var data = new byte[byteData.length];
			System.arraycopy(byteData, 0, data, 0, byteData.length);
			mData = data;
		}
		else
			mData = object;
	}

	public Object clone() throws CloneNotSupportedException {
		var clone = (FSMMessage) super.clone();
		// super.clone shares mData; setData gives the clone its own byte array.
		clone.setData(mData);
		return clone;
	}

	public String toString() {
		var string = mType.toString() + "/" + mDest + "/" + mSrc + "/" + mTag + "/" + shortData
				+ "/";

		if (mData == null) {
			string += "<no data>";
		} else if (mType == FSMMsgType.FLT_INFO) {
			string += "<flight data bits>";
		} else if (mData instanceof byte[]) {
			var bytes = getByteData();
			// Data starting with a control byte is shown as
			// "<data bits>".
			if (bytes.length > 0 && bytes[0] < ' ') {
				string += "<data bits>";
			} else {
				string += getDataAsString();
			}
		} else
			string += mData;
		return string;
	}

}
