// Stand-in for etms.nwa.EtmsNwa of the ETMS NWA Java API: the connection of this process to the NWA.
// It speaks to the stand-in peer (etms.nwa.peer.NwaPeer) over one loopback socket, one serialized
// MessageHeader per message.
package etms.nwa;

import etms.nwa.events.Message;
import etms.nwa.events.MessageAdapter;
import etms.nwa.events.MessageHeader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The connection of this process to the NWA; one instance per process.
 *
 * <p>The JAPI config file is a properties file:
 * <pre>
 * site=FSMSITE            this process's site (a name of the site table)
 * node=fsmsvr             this process's node
 * peer.address=127.0.0.1  the NWA peer (loopback only)
 * peer.port=47011
 * log.dir=log             directory of the API log file
 * site.1=FSMSITE          site table: site.&lt;id&gt;=&lt;name&gt;
 * site.21=ZDC
 * </pre>
 */
public final class EtmsNwa {

	public static class EtmsNwaStateException extends Exception {
		private static final long serialVersionUID = 1L;

		public EtmsNwaStateException(String msg) {
			super(msg);
		}
	}

	public static class InvalidHostAddressInformationException extends Exception {
		private static final long serialVersionUID = 1L;

		public InvalidHostAddressInformationException(String msg) {
			super(msg);
		}
	}

	public static class ImproperConstructionException extends Exception {
		private static final long serialVersionUID = 1L;

		public ImproperConstructionException(String msg) {
			super(msg);
		}
	}

	public static class NullEtmsNwaReferenceException extends Exception {
		private static final long serialVersionUID = 1L;

		public NullEtmsNwaReferenceException(String msg) {
			super(msg);
		}
	}

	private static final int MAX_APP_REF = 6;
	private static final int CONNECT_TIMEOUT = 5000;

	private static EtmsNwa instance;

	private final FilteredLog log;
	private final String procName;
	private InetSocketAddress peer;
	private Address address;
	private Map<Short, String> sites;
	private MessageAdapter adapter;
	private Socket socket;
	private ObjectOutputStream out;
	private Thread reader;
	private boolean terminated;
	private Date connectTime;
	private int sent, received;
	private String lastError = "none";

	private EtmsNwa(String japiConfigFile, String procName, FilteredLog log)
			throws IOException, InvalidHostAddressInformationException {
		this.procName = procName;
		this.log = log;
		readConfig(japiConfigFile);
	}

	/**
	 * Reads the JAPI config file and creates the one instance of this process.
	 *
	 * @param japiConfigFile the JAPI config file
	 * @param logSite site part of the log file name
	 * @param logNode node part of the log file name
	 * @param appRef application reference, at most 6 characters
	 * @param appName application name; also this process's process name
	 */
	public static synchronized EtmsNwa createInstance(String japiConfigFile, String logSite, String logNode,
			String appRef, String appName) throws IOException, InvalidHostAddressInformationException,
			ImproperConstructionException, FilteredLog.FilteredLogException {
		if (instance != null)
			throw new ImproperConstructionException("EtmsNwa is already constructed");
		if (appRef == null || appRef.length() > MAX_APP_REF || appName == null)
			throw new ImproperConstructionException("application reference longer than " + MAX_APP_REF);
		Properties p = load(japiConfigFile);
		File logFile = new File(p.getProperty("log.dir", "."), logSite + "." + logNode + "." + appName + ".log");
		FilteredLog log = new FilteredLog(logFile);
		try {
			instance = new EtmsNwa(japiConfigFile, appName, log);
		} catch (IOException | InvalidHostAddressInformationException e) {
			log.write("createInstance: " + e);
			log.close();
			throw e;
		}
		log.write("created " + appRef + " " + instance.address + " peer " + instance.peer);
		return instance;
	}

	private static Properties load(String japiConfigFile) throws IOException {
		if (japiConfigFile == null)
			throw new IOException("no JAPI config file");
		Properties p = new Properties();
		try (Reader in = new FileReader(japiConfigFile)) {
			p.load(in);
		}
		return p;
	}

	private void readConfig(String japiConfigFile) throws IOException, InvalidHostAddressInformationException {
		Properties p = load(japiConfigFile);
		Map<Short, String> table = new HashMap<Short, String>();
		short siteId = -1;
		String siteName = p.getProperty("site", "").trim();
		for (String key : p.stringPropertyNames()) {
			if (!key.startsWith("site."))
				continue;
			try {
				short id = Short.parseShort(key.substring(5));
				String name = p.getProperty(key).trim();
				table.put(id, name);
				if (name.equalsIgnoreCase(siteName))
					siteId = id;
			} catch (NumberFormatException e) {
				throw new InvalidHostAddressInformationException("bad site id in " + key);
			}
		}
		if (siteId < 0)
			throw new InvalidHostAddressInformationException("site \"" + siteName + "\" is not in the site table");
		String node = p.getProperty("node", "").trim();
		if (node.isEmpty())
			throw new InvalidHostAddressInformationException("no node");
		InetAddress host = InetAddress.getByName(p.getProperty("peer.address", "127.0.0.1").trim());
		if (!host.isLoopbackAddress())
			throw new InvalidHostAddressInformationException("peer address " + host + " is not a loopback address");
		int port;
		try {
			port = Integer.parseInt(p.getProperty("peer.port", "").trim());
		} catch (NumberFormatException e) {
			throw new InvalidHostAddressInformationException("bad peer port");
		}
		AddressFieldId site = new AddressFieldId(siteId);
		site.name = table.get(siteId);
		synchronized (this) {
			sites = table;
			address = new Address(site, new AddressFieldId(node), new AddressFieldId(procName), (short)0, (short)0);
			peer = new InetSocketAddress(host, port);
		}
	}

	public synchronized void assignMessageAdapter(MessageAdapter a) throws NullEtmsNwaReferenceException {
		if (a == null)
			throw new NullEtmsNwaReferenceException("null message adapter");
		adapter = a;
	}

	/**
	 * Connects to the peer and starts the reader thread that passes inbound messages to the
	 * message adapter.
	 */
	public synchronized void start() throws EtmsNwaStateException {
		if (terminated || socket != null)
			throw new EtmsNwaStateException(terminated ? "terminated" : "already started");
		if (adapter == null)
			throw new EtmsNwaStateException("no message adapter assigned");
		Socket s = new Socket();
		try {
			s.connect(peer, CONNECT_TIMEOUT);
			out = new ObjectOutputStream(s.getOutputStream());
			MessageHeader hello = new MessageHeader(MessageHeader.HELLO, null);
			hello.srcAddress = address;
			out.writeObject(hello);
			out.flush();
			final ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			socket = s;
			reader = new Thread(() -> read(in), "EtmsNwa reader");
			reader.setDaemon(true);
			reader.start();
		} catch (IOException e) {
			try {
				s.close();
			} catch (IOException ignore) {
			}
			out = null;
			lastError = "connect to " + peer + ": " + e;
			log.write(lastError);
			throw new EtmsNwaStateException("cannot connect to the NWA peer " + peer + ": " + e);
		}
		connectTime = new Date();
		log.write("connected to " + peer);
	}

	private void read(ObjectInputStream in) {
		try {
			while (true) {
				MessageHeader mh = (MessageHeader)in.readObject();
				synchronized (this) {
					received++;
				}
				log.write("received " + mh.packetType + " from " + mh.srcAddress);
				try {
					adapter.onMessage(mh);
				} catch (RuntimeException e) {
					log.write("message adapter failed on " + mh.packetType + ": " + e);
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			synchronized (this) {
				if (!terminated) {
					lastError = "connection lost: " + e;
					log.write(lastError);
				}
				out = null;
			}
		}
	}

	/**
	 * Sends a message as it is at the time of the call.
	 */
	public synchronized void send(Message m) throws EtmsNwaStateException {
		if (out == null)
			throw new EtmsNwaStateException(terminated ? "terminated" : "not connected");
		MessageHeader mh = m.getHeader();
		mh.srcAddress = address;
		try {
			out.writeObject(mh);
			out.reset();
			out.flush();
		} catch (IOException e) {
			lastError = "send: " + e;
			log.write(lastError);
			throw new EtmsNwaStateException("cannot send: " + e);
		}
		sent++;
		log.write("sent " + mh.packetType + " to " + mh.destAddress);
	}

	/**
	 * Closes the connection; afterwards a new instance may be created.
	 */
	public void terminate() throws EtmsNwaStateException {
		Thread r;
		synchronized (this) {
			if (terminated)
				throw new EtmsNwaStateException("already terminated");
			terminated = true;
			out = null;
			r = reader;
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ignore) {
				}
			}
		}
		if (r != null && r != Thread.currentThread()) {
			try {
				r.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		log.write("terminated");
		log.close();
		synchronized (EtmsNwa.class) {
			if (instance == this)
				instance = null;
		}
	}

	/**
	 * Re-reads the site table and this process's address; the connection stays as it is.
	 */
	public void reconfigure(String japiConfigFile) {
		try {
			readConfig(japiConfigFile);
			log.write("reconfigured from " + japiConfigFile);
		} catch (IOException | InvalidHostAddressInformationException e) {
			log.write("reconfigure from " + japiConfigFile + " failed, configuration kept: " + e);
		}
	}

	public synchronized Address getAddress() {
		return address;
	}

	/**
	 * @return the site of the site table with this id, or null if there is none
	 */
	public synchronized AddressFieldId getSite(short id) {
		String name = sites.get(id);
		if (name == null)
			return null;
		AddressFieldId site = new AddressFieldId(id);
		site.name = name;
		return site;
	}

	public synchronized String createStatisticsOutput() {
		StringBuilder sb = new StringBuilder();
		sb.append("NWA API statistics\n");
		sb.append("Address: ").append(address).append('\n');
		sb.append("Peer: ").append(peer).append(out != null ? " connected" : " not connected");
		if (connectTime != null)
			sb.append(" since ").append(connectTime);
		sb.append('\n');
		sb.append("Messages sent: ").append(sent).append('\n');
		sb.append("Messages received: ").append(received).append('\n');
		sb.append("Last error: ").append(lastError).append('\n');
		return sb.toString();
	}
}
