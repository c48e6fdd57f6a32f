// Stand-in for the UPnP library (org.teleal.cling): an action of a service, as its SCPD declares it.
package org.teleal.cling.model.meta;

import java.util.List;

public class Action {

	private final String name;
	private final List<String> outputArgumentNames;
	private final Service service;

	Action(String name, List<String> outputArgumentNames, Service service) {
		this.name = name;
		this.outputArgumentNames = outputArgumentNames;
		this.service = service;
	}

	public String getName() {
		return name;
	}

	public List<String> getOutputArgumentNames() {
		return outputArgumentNames;
	}

	public Service getService() {
		return service;
	}
}
