package com.misarel.fsm.lib;

import java.util.NoSuchElementException;

/**
 * The ByteStack class is a growable byte array used as a FIFO queue. 
 * All of the public methods are Synchronized.
 */
public class ByteStack implements Cloneable {

  private byte byteData[];
  private int begPos, endPos;

  /**
   * Constructs a ByteStack of the specified initial size.
   */
  public ByteStack(int size) {
    byteData = new byte[size];
    begPos = endPos = 0;
  }
  
  /**
   * Constructs a default size ByteStack (25 bytes).
   */
  public ByteStack() {
    this(25);
  }

  /**
   * Returns a exact clone of the ByteStack.
   * There will be no duplicate references to the bytes.
   */
  public synchronized Object clone() {
    try {
      ByteStack c = (ByteStack)super.clone();
      c.byteData = new byte[byteData.length];
      System.arraycopy(byteData, 0, c.byteData, 0, byteData.length);
      return c;
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }

  /**
   * Returns the current number of items on the byte stack.
   */
  public synchronized int size() {
    if (endPos < begPos)
      return byteData.length - begPos + endPos;
    else
      return endPos - begPos;
  }

  /**
   * Pushes a byte onto the end of the byte stack.
   */
  public synchronized void push(byte b) {
    // A full tail wraps to slot 0 before writing. When the buffer is full, endPos equals begPos
    // after the write, and the array is doubled.
    if (endPos == byteData.length) endPos = 0;
    byteData[endPos++] = b;
    if (endPos == begPos ||
        begPos == 0 && endPos == byteData.length) {
      // Ran over the beggining or started all over, need extra room
      byte[] newByteData = new byte[byteData.length *2];

      int index = 0;
      // Wrapped case: the older bytes from begPos to the old end are copied first, then bytes
      // 0..endPos follow them. For example, with length 4, begPos 2 and endPos 2, bytes 2-3 land
      // at 0-1 and bytes 0-1 land at 2-3, giving endPos 4.
      if (endPos == begPos) {
        index = byteData.length - begPos;
        System.arraycopy(byteData, begPos, newByteData, 0, index);
        begPos = 0;
      }
      System.arraycopy(byteData, begPos, newByteData, index, endPos - begPos);
      byteData = newByteData;
      begPos = 0;
      endPos += index;
    }
  }

  /**
   * Pushes a byte cast to int onto the end of the byte stack.
   * @exception IllegalArgumentException
   *   Thrown if the value is too large for a byte.
   */
  public void push(int v) throws IllegalArgumentException {
    byte b = (byte)v;
    // Only 0..255 is accepted. The cast keeps the low 8 bits, and pop() masks them back to 0..255.
    if (v >=0 && v <=255) push(b);
    else {
      System.out.println("**** v = " + v + "; b = " + b);
      throw new IllegalArgumentException(
      "Value too large to be pushed onto byte stack.");
    }
  }

  /**
   * Pops a byte from the beggining of the queue.
   * @exception NoSuchElementException
   *   Thrown if the byte stack is empty.
   */
  public synchronized int pop() throws java.util.NoSuchElementException {
    if (size() == 0) throw new java.util.NoSuchElementException();
    // begPos may sit at the array length after the last read, so it wraps to slot 0 here.
    if (begPos == byteData.length) begPos = 0;
    return (int)byteData[begPos++] & 0xFF;
  }
  
  /**
   * Removes bytes from the ByteStack and places them in the array.
   * @return The number of bytes removed from the queue.
   */
  public synchronized int fill(byte[] buf, int off, int max) {
    // Copies the contiguous run first, stopping at the array end or at endPos. If the data wraps
    // and max still has room, a second copy takes bytes from 0. The return value is the total
    // copied, never more than max.
    int end = (endPos < begPos) ? byteData.length : endPos;
    int len = end - begPos;
    
    if (len > max) {
      end = begPos + max;
      len = max;
    }
    
    System.arraycopy(byteData, begPos, buf, off, len);
    
    // When this read reaches a tail at the array end, it is wrapped to 0 and the queue becomes empty.
    if (endPos == byteData.length && end == endPos) {
      endPos = 0;
      end = 0;
    } else if (end == byteData.length) {
      // Data wraps around, continue from the start of the array
      if (len < max) {
        end = (endPos < max - len) ? endPos : max - len;
        System.arraycopy(byteData, 0, buf, off + len, end);
        len += end;
      } else {
        end = 0;
      }
    }
    
    begPos = end;
    
    return len;
  }

  /**
   * The byte stack is emptied.
   */
  public synchronized void clear() {
    begPos = endPos = 0;
  }

}
