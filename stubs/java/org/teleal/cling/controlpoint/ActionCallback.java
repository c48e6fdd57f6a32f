// Stand-in for the UPnP library (org.teleal.cling): invokes an action by SOAP over HTTP and hands the answer to success or failure.
package org.teleal.cling.controlpoint;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Action;
import org.teleal.cling.model.meta.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ActionCallback implements Runnable {

	private final ActionInvocation invocation;

	protected ActionCallback(ActionInvocation invocation) {
		this.invocation = invocation;
	}

	public abstract void success(ActionInvocation invocation);

	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

	public void run() {
		Action action = invocation.getAction();
		if (action == null) {
			failure(invocation, null, "Error: the service has no such action");
			return;
		}
		Service service = action.getService();
		try {
			HttpURLConnection c = (HttpURLConnection) service.getControlURL().openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			c.setRequestProperty("SOAPACTION", "\"" + service.getServiceType() + "#" + action.getName() + "\"");
			OutputStream out = c.getOutputStream();
			// The body carries no input arguments, unlike Cling, which writes each of the
			// invocation's input values into the action element.
			out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
					+ "<s:Body><u:" + action.getName() + " xmlns:u=\"" + service.getServiceType() + "\"/></s:Body></s:Envelope>").getBytes("UTF-8"));
			out.close();
			int status = c.getResponseCode();
			String message = c.getResponseMessage();
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			byte[] body = in == null ? new byte[0] : IOUtils.toByteArray(in);
			c.disconnect();
			if (status != HttpURLConnection.HTTP_OK) {
				String error = null;
				try {
					error = ControlPoint.parse(new ByteArrayInputStream(body)).getElementsByTagNameNS("*", "errorDescription").item(0).getTextContent().trim();
				} catch (Exception e) {
					// no UPnP error in the answer: the HTTP status tells
				}
				failure(invocation, new UpnpResponse(status, message), "Error: " + (error != null ? error : status + " " + message));
				return;
			}
			Document doc = ControlPoint.parse(new ByteArrayInputStream(body));
			Element response = (Element) doc.getElementsByTagNameNS("*", action.getName() + "Response").item(0);
			if (response == null)
				throw new IllegalStateException("no " + action.getName() + "Response in the answer");
			// Only outputs declared in the SCPD are read, and they are kept as strings; Cling
			// converts each one to its state variable's datatype.
			for (String name : action.getOutputArgumentNames()) {
				String value = ControlPoint.text(response, name);
				if (value != null) invocation.setOutput(name, value);
			}
		} catch (Exception e) {
			failure(invocation, null, "Error: " + e);
			return;
		}
		success(invocation);
	}
}
