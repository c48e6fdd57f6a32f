// Stand-in for the UPnP library (org.teleal.cling): SSDP search, device descriptions read into the registry, actions run.
package org.teleal.cling.controlpoint;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.registry.Registry;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Cling's ControlPoint is an interface with a protocol factory and a configuration; this stub is a
 * plain class with its own thread pool and shutdown.
 */
public class ControlPoint {

	/** "host:port" that the M-SEARCH is sent to; the UPnP multicast group by default. */
	public static final String SEARCH_ADDRESS_PROPERTY = "upnp.search.address";
	private static final String SEARCH_ADDRESS_DEF = "239.255.255.250:1900";
	/** Seconds that devices may take to answer a search. */
	static final int MX = 3;

	private final Registry registry;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public ControlPoint(Registry registry) {
		this.registry = registry;
	}

	/** Searches for all devices; each new one that answers is described and added to the registry. */
	public void search() {
		executor.execute(new Runnable() {
			public void run() {
				doSearch();
			}
		});
	}

	public void execute(ActionCallback callback) {
		executor.execute(callback);
	}

	public void shutdown() {
		executor.shutdownNow();
	}

	/**
	 * Each search runs once on its own unicast socket and listens only MX seconds for answers;
	 * Cling also listens for NOTIFY advertisements all the time and drops devices when they leave
	 * or expire, which this stub never does.
	 */
	private void doSearch() {
		String address = System.getProperty(SEARCH_ADDRESS_PROPERTY, SEARCH_ADDRESS_DEF);
		int colon = address.lastIndexOf(':');
		String host = address.substring(0, colon);
		int port = Integer.parseInt(address.substring(colon + 1));
		String request = "M-SEARCH * HTTP/1.1\r\nHOST: " + address + "\r\nMAN: \"ssdp:discover\"\r\nMX: " + MX
				+ "\r\nST: ssdp:all\r\n\r\n";
		Set<String> answered = new HashSet<String>();
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			byte[] b = request.getBytes("US-ASCII");
			socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(host), port));
			long end = System.currentTimeMillis() + MX * 1000L;
			byte[] buf = new byte[4096];
			for (long left; (left = end - System.currentTimeMillis()) > 0 && !executor.isShutdown();) {
				socket.setSoTimeout((int) left);
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(p);
				} catch (SocketTimeoutException e) {
					break;
				}
				Map<String, String> headers = new LinkedHashMap<String, String>();
				String[] lines = new String(p.getData(), 0, p.getLength(), "US-ASCII").split("\r\n");
				for (int i = 1; i < lines.length; i++) {
					int c = lines[i].indexOf(':');
					if (c > 0) headers.put(lines[i].substring(0, c).trim().toUpperCase(), lines[i].substring(c + 1).trim());
				}
				String usn = headers.get("USN"), location = headers.get("LOCATION");
				if (!lines[0].startsWith("HTTP/1.1 200") || usn == null || location == null) continue;
				String udn = usn.split("::")[0];
				if (!answered.add(udn) || registry.hasDevice(udn)) continue;
				try {
					registry.addDevice(describe(udn, new URL(location)));
				} catch (Exception e) {
					System.err.println("UPnP: no description from " + location + ": " + e);
				}
			}
		} catch (IOException e) {
			System.err.println("UPnP: search failed: " + e);
		} finally {
			if (socket != null) socket.close();
		}
	}

	/** The device that the description at location describes, with the actions of each service's SCPD. */
	private RemoteDevice describe(String udn, URL location) throws Exception {
		Element root = fetch(location).getDocumentElement();
		Element device = (Element) root.getElementsByTagNameNS("*", "device").item(0);
		if (!udn.equals(text(device, "UDN")))
			throw new IllegalStateException("the description is of " + text(device, "UDN"));
		List<Service> services = new ArrayList<Service>();
		NodeList list = device.getElementsByTagNameNS("*", "service");
		for (int i = 0; i < list.getLength(); i++) {
			Element s = (Element) list.item(i);
			Map<String, List<String>> actions = null;
			try {
				actions = new LinkedHashMap<String, List<String>>();
				NodeList al = fetch(new URL(location, text(s, "SCPDURL"))).getElementsByTagNameNS("*", "action");
				for (int j = 0; j < al.getLength(); j++) {
					Element a = (Element) al.item(j);
					List<String> outputs = new ArrayList<String>();
					NodeList args = a.getElementsByTagNameNS("*", "argument");
					for (int k = 0; k < args.getLength(); k++)
						if ("out".equals(text((Element) args.item(k), "direction")))
							outputs.add(text((Element) args.item(k), "name"));
					actions.put(text(a, "name"), outputs);
				}
			} catch (Exception e) {
				System.err.println("UPnP: no SCPD for " + text(s, "serviceId") + ": " + e);
				actions = null;
			}
			services.add(new Service(text(s, "serviceType"), ServiceId.valueOf(text(s, "serviceId")),
					new URL(location, text(s, "controlURL")), actions));
		}
		// Embedded devices get no device of their own here, and only the friendly name goes into
		// the details; Cling builds each embedded device and also reads the manufacturer and model
		// details.
		return new RemoteDevice(udn, DeviceType.valueOf(text(device, "deviceType")),
				new DeviceDetails(text(device, "friendlyName")), services);
	}

	private static Document fetch(URL url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		try {
			return parse(c.getInputStream());
		} finally {
			c.disconnect();
		}
	}

	static Document parse(InputStream in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(in);
	}

	/** The trimmed text of the first element called name (in any namespace) among e's direct children, or null. */
	static String text(Element e, String name) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(n.getLocalName()))
				return n.getTextContent().trim();
		return null;
	}
}
