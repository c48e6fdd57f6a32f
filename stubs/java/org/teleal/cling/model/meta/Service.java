// Stand-in for the UPnP library (org.teleal.cling): a service of a remote device, with its actions and control URL.
package org.teleal.cling.model.meta;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.teleal.cling.model.types.ServiceId;

public class Service {

	private final String serviceType;
	private final ServiceId serviceId;
	private final URL controlURL;
	private final Map<String, Action> actions = new HashMap<String, Action>();
	private final boolean hydrated;

	/**
	 * actionOutputs: each action's name and its output arguments, as the service's SCPD lists them;
	 * null when the SCPD could not be read.
	 */
	public Service(String serviceType, ServiceId serviceId, URL controlURL, Map<String, List<String>> actionOutputs) {
		this.serviceType = serviceType;
		this.serviceId = serviceId;
		this.controlURL = controlURL;
		hydrated = actionOutputs != null;
		if (hydrated)
			for (Map.Entry<String, List<String>> e : actionOutputs.entrySet())
				actions.put(e.getKey(), new Action(e.getKey(), e.getValue(), this));
	}

	/** null when the service has no such action. */
	public Action getAction(String name) {
		return actions.get(name);
	}

	public String getServiceType() {
		return serviceType;
	}

	public ServiceId getServiceId() {
		return serviceId;
	}

	public URL getControlURL() {
		return controlURL;
	}

	boolean isHydrated() {
		return hydrated;
	}
}
