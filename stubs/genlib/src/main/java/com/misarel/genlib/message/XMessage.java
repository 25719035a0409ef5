// Stand-in for com.misarel.genlib.message.XMessage of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.message;

/**
 * A message between message managers: a code and data. On arrival its message listener is the
 * connection it came on (null when it was sent locally).
 */
public class XMessage extends Message {

  private static final long serialVersionUID = 1L;

  private final int code;
  private final Object data;
  private transient MessageListener messageListener;

  public XMessage(MessageAddress dest, MessageAddress orig, int code, Object data) {
    super(dest, orig);
    this.code = code;
    this.data = data;
  }

  public int getCode() {
    return code;
  }

  public Object getData() {
    return data;
  }

  public MessageListener getMessageListener() {
    return messageListener;
  }

  void setMessageListener(MessageListener l) {
    messageListener = l;
  }

  public String toString() {
    return "XMessage[" + code + ", " + getOrigAddress() + " -> " + getDestAddress() + ", " + data + "]";
  }
}
