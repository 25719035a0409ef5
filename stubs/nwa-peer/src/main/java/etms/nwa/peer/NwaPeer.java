// Stand-in for the systems that an FSM server reaches through the NWA: RAMS (advisory numbers and
// advisory distribution), the IFCNFE sites (FADT), the NWA FTP service and the operator who asks for
// statistics or sends commands. It listens on the peer address of a JAPI config file of the etms.nwa
// stand-in and answers each request from what it receives.
package etms.nwa.peer;

import etms.nwa.Address;
import etms.nwa.AddressFieldId;
import etms.nwa.events.DataMessage;
import etms.nwa.events.FtpCommandMessage;
import etms.nwa.events.FtpReplyMessage;
import etms.nwa.events.Message;
import etms.nwa.events.MessageHeader;
import etms.nwa.events.ReconfigureMessage;
import etms.nwa.events.StatisticsReplyMessage;
import etms.nwa.events.StatsMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The NWA peer stand-in.
 *
 * <pre>
 * java -cp etms-nwa-1.0.jar:etms-nwa-peer-1.0.jar etms.nwa.peer.NwaPeer JAPI_CONFIG_FILE [--fail-site NAME]...
 * </pre>
 * It listens on peer.address / peer.port of the config file and knows its site table. Requests:
 * <ul>
 * <li>3802 advisory number request: 3803 with the next advisory number, or the exception reply
 * when the requesting site is a failing site.</li>
 * <li>3804 distribution request (path of the distribution file): 3805 with success TRUE, or FALSE
 * and an error text when the file cannot be read or its facility is a failing site.</li>
 * <li>1006 / 1013 FADT to an IFCNFE site of the site table: 1010 acknowledgement, then 1018 reply,
 * or 1001 error when the site is a failing site or the FADT file is missing. A site that is not
 * in the site table does not answer.</li>
 * <li>FTP command: copies the local file to the destination path (a directory or a file) and
 * answers transfer ok, or bad when the source is missing or the copy fails.</li>
 * </ul>
 * Paths arrive as "/nfs/NODE/..." or "//NODE/..." where NODE is the node of the config file (the
 * NODE_NAME of the NWAManager block); a relative remainder is taken from the working directory.
 * Console commands (stdin): {@code stats LEVEL}, {@code data TEXT} (e.g. {@code data SHUTDOWN}),
 * {@code reconfigure [FILE]}, {@code quit}.
 */
public final class NwaPeer {

	private static final Address RAMS = address("any", "any", "rams");
	private static final Address OPERATOR = address("ops", "console", "operator");
	private static final Address FTP = address("any", "any", "ftp");

	private final String configFile;
	private final String node;
	private final Set<String> failSites = new HashSet<String>();
	private final Map<String, Short> siteIds = new HashMap<String, Short>();
	private final Map<String, String> siteNames = new HashMap<String, String>();
	private final PrintStream console;
	private final ServerSocket server;
	private final List<Socket> sockets = new ArrayList<Socket>();
	private Connection current;
	private int advisoryNumber;

	/** One connected NWA client. */
	private final class Connection {
		final ObjectOutputStream out;
		volatile Address client = address("any", "any", "any");

		Connection(Socket socket) throws IOException {
			out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
		}

		synchronized void send(Message m, Address from) throws IOException {
			m.getHeader().srcAddress = from;
			out.writeObject(m.getHeader());
			out.reset();
			out.flush();
		}
	}

	/**
	 * Binds the peer address of the config file.
	 *
	 * @param japiConfigFile the JAPI config file shared with the NWA client
	 * @param failSites names of the sites whose requests get error replies
	 * @param console where events are written
	 */
	public NwaPeer(String japiConfigFile, Collection<String> failSites, PrintStream console) throws IOException {
		this.configFile = japiConfigFile;
		this.console = console;
		for (String site : failSites)
			this.failSites.add(site.toLowerCase(Locale.ROOT));
		Properties p = new Properties();
		try (Reader in = new FileReader(japiConfigFile)) {
			p.load(in);
		}
		node = p.getProperty("node", "").trim();
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith("site.")) {
				String name = p.getProperty(key).trim();
				siteIds.put(name.toLowerCase(Locale.ROOT), Short.valueOf(key.substring(5)));
				siteNames.put(name.toLowerCase(Locale.ROOT), name);
			}
		}
		InetAddress host = InetAddress.getByName(p.getProperty("peer.address", "127.0.0.1").trim());
		if (!host.isLoopbackAddress())
			throw new IOException("peer address " + host + " is not a loopback address");
		server = new ServerSocket(Integer.parseInt(p.getProperty("peer.port", "").trim()), 5, host);
		Thread t = new Thread(this::accept, "NwaPeer accept");
		t.setDaemon(true);
		t.start();
		print("listening on " + server.getLocalSocketAddress());
	}

	private void accept() {
		try {
			while (true) {
				Socket s = server.accept();
				synchronized (this) {
					sockets.add(s);
				}
				Thread t = new Thread(() -> read(s), "NwaPeer connection");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void read(Socket s) {
		try {
			Connection c = new Connection(s);
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			synchronized (this) {
				current = c;
			}
			while (true)
				handle(c, (MessageHeader)in.readObject());
		} catch (IOException | ClassNotFoundException e) {
			print("connection closed");
		}
	}

	private void handle(Connection c, MessageHeader mh) throws IOException {
		try {
			switch (mh.packetType) {
			case MessageHeader.HELLO:
				c.client = mh.srcAddress;
				print("connected: " + mh.srcAddress);
				break;
			case 3802:
				advisoryNumber(c, mh);
				break;
			case 3804:
				distribution(c, mh);
				break;
			case 1006:
			case 1013:
				fadt(c, mh);
				break;
			case MessageHeader.FTP_COMMAND:
				ftp(c, mh);
				break;
			case MessageHeader.STATISTICS_REPLY:
				print("statistics reply:\n" + new StatisticsReplyMessage(mh).getText());
				break;
			default:
				print("data " + mh.packetType + " from " + mh.srcAddress + ": " + new String(new DataMessage(mh).getData()));
				break;
			}
		} catch (Message.BadMessageParameterException e) {
			print("cannot answer " + mh.packetType + ": " + e.getMessage());
		}
	}

	/** RAMS: the next advisory number, or the exception reply for a failing site. */
	private void advisoryNumber(Connection c, MessageHeader mh) throws IOException, Message.BadMessageParameterException {
		Document doc = parse(new String(new DataMessage(mh).getData()));
		String id = text(doc, "uniqueMessageId");
		String site = text(doc, "site");
		String answer;
		if (failSites.contains(site.toLowerCase(Locale.ROOT))) {
			answer = "<advisoryRequestException><errorMsg>site " + site + " may not request advisory numbers</errorMsg></advisoryRequestException>";
			print("advisory number request " + id + " from " + site + ": exception");
		} else {
			int n;
			synchronized (this) {
				n = ++advisoryNumber;
			}
			answer = "<advisoryNumberResponse><advisoryNumber>" + n + "</advisoryNumber></advisoryNumberResponse>";
			print("advisory number request " + id + " from " + site + ": " + n);
		}
		reply(c, mh, 3803, "<RAMS><uniqueMessageId>" + id + "</uniqueMessageId>" + answer + "</RAMS>");
	}

	/** RAMS: acknowledges the distribution file named by the request. */
	private void distribution(Connection c, MessageHeader mh) throws IOException, Message.BadMessageParameterException {
		String sent = new String(new DataMessage(mh).getData());
		File file = new File(localPath(sent, "/nfs/" + node));
		String id = "";
		String error = null;
		try {
			Document doc = parse(new String(Files.readAllBytes(file.toPath())));
			id = text(doc, "uniqueMessageId");
			String site = text(doc, "facilityId");
			if (failSites.contains(site.toLowerCase(Locale.ROOT)))
				error = "distribution refused for site " + site;
		} catch (IOException e) {
			error = "cannot read " + file;
		}
		String answer = error == null ? "<success>TRUE</success>"
				: "<success>FALSE</success><errorText>" + error + "</errorText>";
		print("distribution " + id + " " + sent + ": " + (error == null ? "success" : error));
		reply(c, mh, 3805, "<RAMS><uniqueMessageId>" + id + "</uniqueMessageId><advisoryDistributionResponse>"
				+ answer + "</advisoryDistributionResponse></RAMS>");
	}

	/** IFCNFE site: acknowledgement, then reply or error. */
	private void fadt(Connection c, MessageHeader mh) throws IOException, Message.BadMessageParameterException {
		byte[] data = new DataMessage(mh).getData();
		String site = mh.destAddress.siteId.name;
		if (data.length < 424) {
			print("FADT " + mh.packetType + " to " + site + ": too short, no answer");
			return;
		}
		String tid = new String(data, 421, 3).trim();
		String path = localPath(new String(data, 424, data.length - 424), "//" + node);
		Short id = site == null ? null : siteIds.get(site.toLowerCase(Locale.ROOT));
		if (id == null) {
			print("FADT " + mh.packetType + " tid " + tid + " to " + site + ": no such site, no answer");
			return;
		}
		site = siteNames.get(site.toLowerCase(Locale.ROOT));
		AddressFieldId siteId = new AddressFieldId(id.shortValue());
		siteId.name = site;
		Address from = new Address(siteId, new AddressFieldId("all"), new AddressFieldId("ifcnfe"), (short)0, (short)0);
		c.send(data(mh.srcAddress, 1010, tid + " ACK"), from);
		String error = null;
		if (failSites.contains(site.toLowerCase(Locale.ROOT)))
			error = "FADT refused by " + site;
		else if (!new File(path).isFile())
			error = "FADT file " + path + " not found";
		print("FADT " + mh.packetType + " tid " + tid + " to " + site + ": ack, " + (error == null ? "reply" : "error " + error));
		if (error == null)
			c.send(data(mh.srcAddress, 1018, tid + " OK"), from);
		else
			c.send(data(mh.srcAddress, 1001, tid + " " + error), from);
	}

	/** FTP service: copies the file and reports ok or bad. */
	private void ftp(Connection c, MessageHeader mh) throws IOException, Message.BadMessageParameterException {
		FtpCommandMessage cmd = new FtpCommandMessage(mh);
		String spec = cmd.getSrcSpec();
		int i = spec.indexOf("./nfs/");
		File src = new File(i < 0 ? spec : localPath(spec.substring(i + 1), "/nfs/" + node));
		File dest = new File(cmd.getDestPath());
		if (dest.isDirectory())
			dest = new File(dest, src.getName());
		String error = null;
		if (!src.isFile()) {
			error = "source " + src + " missing";
		} else {
			try {
				Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				error = "copy to " + dest + " failed: " + e;
			}
		}
		print("FTP " + spec + " to " + cmd.getDestPath() + ": " + (error == null ? "ok" : "bad, " + error));
		c.send(new FtpReplyMessage(mh.srcAddress, error == null, spec, error == null ? "copied to " + dest : error), FTP);
	}

	private void reply(Connection c, MessageHeader request, int packetType, String xml)
			throws IOException, Message.BadMessageParameterException {
		c.send(data(request.srcAddress, packetType, xml), RAMS);
	}

	private static DataMessage data(Address dest, int packetType, String text) throws Message.BadMessageParameterException {
		DataMessage m = new DataMessage(dest, text.getBytes());
		m.getHeader().packetType = packetType;
		return m;
	}

	/**
	 * Runs one console command.
	 */
	public void command(String line) {
		String[] words = line.trim().split("\\s+", 2);
		Connection c;
		synchronized (this) {
			c = current;
		}
		try {
			if (words[0].equalsIgnoreCase("quit")) {
				close();
			} else if (words[0].isEmpty()) {
				// nothing
			} else if (c == null) {
				print("not connected");
			} else if (words[0].equalsIgnoreCase("stats") && words.length == 2) {
				c.send(new StatsMessage(c.client, Integer.parseInt(words[1])), OPERATOR);
			} else if (words[0].equalsIgnoreCase("data") && words.length == 2) {
				c.send(new DataMessage(c.client, words[1].getBytes()), OPERATOR);
			} else if (words[0].equalsIgnoreCase("reconfigure")) {
				c.send(new ReconfigureMessage(c.client, words.length == 2 ? words[1] : configFile), OPERATOR);
			} else {
				print("commands: stats LEVEL | data TEXT | reconfigure [FILE] | quit");
			}
		} catch (NumberFormatException | Message.BadMessageParameterException e) {
			print("bad command: " + e.getMessage());
		} catch (IOException e) {
			print("cannot send: " + e);
		}
	}

	/**
	 * Stops listening and closes every connection.
	 */
	public synchronized void close() {
		try {
			server.close();
			for (Socket s : sockets)
				s.close();
		} catch (IOException e) {
			print("close: " + e);
		}
	}

	private void print(String event) {
		synchronized (console) {
			console.println("NwaPeer: " + event);
		}
	}

	/**
	 * Strips the "/nfs/node" or "//node" prefix of a path sent by the client; a relative path is
	 * taken from this program's working directory.
	 */
	private static String localPath(String sent, String prefix) {
		return sent.startsWith(prefix) ? sent.substring(prefix.length()) : sent;
	}

	private static Document parse(String xml) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
		} catch (Exception e) {
			throw new IOException("bad XML: " + e.getMessage());
		}
	}

	private static String text(Document doc, String tag) {
		NodeList nodes = doc.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	private static Address address(String site, String node, String proc) {
		return new Address(new AddressFieldId(site), new AddressFieldId(node), new AddressFieldId(proc), (short)0, (short)0);
	}

	public static void main(String[] args) throws IOException {
		List<String> fail = new ArrayList<String>();
		String config = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--fail-site") && i + 1 < args.length)
				fail.add(args[++i]);
			else if (config == null && !args[i].startsWith("--"))
				config = args[i];
			else
				config = "";
		}
		if (config == null || config.isEmpty()) {
			System.err.println("usage: NwaPeer JAPI_CONFIG_FILE [--fail-site NAME]...");
			System.exit(2);
		}
		NwaPeer peer = new NwaPeer(config, fail, System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			peer.command(line);
			if (peer.server.isClosed())
				return;
		}
		// without a console the peer keeps answering until it is stopped
		while (!peer.server.isClosed()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
