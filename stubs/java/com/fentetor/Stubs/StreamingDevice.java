// Stand-in for a streaming camera on the network, for runs and tests: a UPnP device (FentetorLiveStreamer:1) on 127.0.0.1 only.
package com.fentetor.Stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers SSDP searches sent to 127.0.0.1 on the search port, and serves its description, its
 * service's SCPD and the actions GetIPAddress, GetPort and GetAudioPort of FentetorStreamingDetails
 * over HTTP on 127.0.0.1. Each action answers the value the device was made with; an action whose
 * value is null answers a UPnP error.
 */
public class StreamingDevice {

	public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:FentetorLiveStreamer:1";
	public static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:FentetorStreamingDetails:1";

	private final String udn = "uuid:" + UUID.randomUUID();
	private final String name;
	/** action name -> { output argument, value } */
	private final Map<String, String[]> actions = new LinkedHashMap<String, String[]>();
	private final AtomicInteger actionsAnswered = new AtomicInteger();
	private DatagramSocket ssdp;
	private HttpServer http;
	private Thread answering;

	public StreamingDevice(String name, String ip, String port, String audioPort) {
		this.name = name;
		actions.put("GetIPAddress", new String[] { "ResultIPAddress", ip });
		actions.put("GetPort", new String[] { "ResultPort", port });
		actions.put("GetAudioPort", new String[] { "ResultAudioPort", audioPort });
	}

	public void start(int searchPort) throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		http.createContext("/", this::handle);
		http.start();
		// The SSDP socket is bound plainly on loopback and never joins the multicast group, so
		// only searches sent straight to searchPort reach it; a UPnP device listens on the
		// multicast group at port 1900.
		ssdp = new DatagramSocket(new InetSocketAddress(loopback, searchPort));
		answering = new Thread(this::answerSearches, "StreamingDevice SSDP " + name);
		answering.setDaemon(true);
		answering.start();
	}

	/** Stops answering; the search port is free again when it returns. */
	public void stop() throws InterruptedException {
		ssdp.close();
		answering.join();
		http.stop(0);
	}

	/** How many action calls the device has answered, with a value or an error. */
	public int getActionsAnswered() {
		return actionsAnswered.get();
	}

	private void answerSearches() {
		byte[] buf = new byte[4096];
		while (!ssdp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				ssdp.receive(p);
				String[] lines = new String(p.getData(), 0, p.getLength(), "US-ASCII").split("\r\n");
				String st = null, man = null;
				for (String line : lines) {
					int c = line.indexOf(':');
					if (c < 0) continue;
					String h = line.substring(0, c).trim().toUpperCase();
					if (h.equals("ST")) st = line.substring(c + 1).trim();
					if (h.equals("MAN")) man = line.substring(c + 1).trim();
				}
				if (!lines[0].startsWith("M-SEARCH * HTTP/1.1") || !"\"ssdp:discover\"".equals(man) || st == null)
					continue;
				// ssdp:all gets one answer, for the device type; UPnP has a device answer it once
				// each for the root device, its UDN, its device type and each service type.
				if (st.equals("ssdp:all")) st = DEVICE_TYPE;
				if (!st.equals(DEVICE_TYPE) && !st.equals("upnp:rootdevice") && !st.equals(udn))
					continue;
				byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
						+ "LOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml\r\n"
						+ "SERVER: Java/17 UPnP/1.0 StreamingDevice/1.0\r\nST: " + st + "\r\n"
						+ "USN: " + (st.equals(udn) ? udn : udn + "::" + st) + "\r\n\r\n").getBytes("US-ASCII");
				// The answer goes out at once; UPnP has a device wait a random delay of up to the
				// search's MX seconds, which this stub ignores.
				ssdp.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
			} catch (IOException e) {
				if (!ssdp.isClosed()) System.err.println("StreamingDevice: " + e);
			}
		}
	}

	private void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		int status = 200;
		String body;
		if (x.getRequestMethod().equals("GET") && path.equals("/description.xml")) {
			body = "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
					+ "<device><deviceType>" + DEVICE_TYPE + "</deviceType><friendlyName>" + escape(name) + "</friendlyName>"
					+ "<manufacturer>Fentetor</manufacturer><modelName>Streaming device</modelName><UDN>" + udn + "</UDN>"
					+ "<serviceList><service><serviceType>" + SERVICE_TYPE + "</serviceType>"
					+ "<serviceId>urn:upnp-org:serviceId:FentetorStreamingDetails</serviceId>"
					+ "<SCPDURL>/scpd.xml</SCPDURL><controlURL>/control</controlURL><eventSubURL>/event</eventSubURL>"
					+ "</service></serviceList></device></root>";
		} else if (x.getRequestMethod().equals("GET") && path.equals("/scpd.xml")) {
			StringBuilder list = new StringBuilder(), vars = new StringBuilder();
			for (Map.Entry<String, String[]> a : actions.entrySet()) {
				String var = a.getValue()[0].substring("Result".length());
				list.append("<action><name>").append(a.getKey()).append("</name><argumentList><argument><name>")
						.append(a.getValue()[0]).append("</name><direction>out</direction><relatedStateVariable>")
						.append(var).append("</relatedStateVariable></argument></argumentList></action>");
				vars.append("<stateVariable sendEvents=\"no\"><name>").append(var)
						.append("</name><dataType>string</dataType></stateVariable>");
			}
			body = "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
					+ "<actionList>" + list + "</actionList><serviceStateTable>" + vars + "</serviceStateTable></scpd>";
		} else if (x.getRequestMethod().equals("POST") && path.equals("/control")) {
			x.getRequestBody().readAllBytes();
			String soapAction = String.valueOf(x.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
			String[] a = soapAction.startsWith(SERVICE_TYPE + "#") ? actions.get(soapAction.substring(SERVICE_TYPE.length() + 1)) : null;
			String envelope = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
			if (a != null && a[1] != null) {
				String action = soapAction.substring(SERVICE_TYPE.length() + 1);
				body = envelope + "<u:" + action + "Response xmlns:u=\"" + SERVICE_TYPE + "\"><" + a[0] + ">" + escape(a[1])
						+ "</" + a[0] + "></u:" + action + "Response></s:Body></s:Envelope>";
			} else {
				status = 500;
				body = envelope + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
						+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + (a == null ? "401" : "501")
						+ "</errorCode><errorDescription>" + (a == null ? "Invalid Action" : "Action Failed")
						+ "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>";
			}
		} else {
			status = 404;
			body = "<error>Not found</error>";
		}
		byte[] b = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body).getBytes("UTF-8");
		x.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
		x.sendResponseHeaders(status, b.length);
		OutputStream out = x.getResponseBody();
		out.write(b);
		out.close();
		if (path.equals("/control")) actionsAnswered.incrementAndGet();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Runs a device until it is killed: StreamingDevice searchPort name ip port audioPort. */
	public static void main(String[] args) throws Exception {
		StreamingDevice device = new StreamingDevice(args[1], args[2], args[3], args[4]);
		device.start(Integer.parseInt(args[0]));
		System.out.println("StreamingDevice \"" + args[1] + "\" answers searches on 127.0.0.1:" + args[0]
				+ ", HTTP on 127.0.0.1:" + device.http.getAddress().getPort());
		Thread.currentThread().join();
	}
}
