// Stand-in for the UPnP library (org.teleal.cling): a device, known by its UDN, with its type, details and services.
package org.teleal.cling.model.meta;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.ServiceId;

public abstract class Device {

	private final String udn;
	private final DeviceType type;
	private final DeviceDetails details;
	private final List<Service> services;

	protected Device(String udn, DeviceType type, DeviceDetails details, List<Service> services) {
		this.udn = udn;
		this.type = type;
		this.details = details;
		this.services = new ArrayList<Service>(services);
	}

	public String getUdn() {
		return udn;
	}

	public DeviceType getType() {
		return type;
	}

	public DeviceDetails getDetails() {
		return details;
	}

	public String getDisplayString() {
		return type.getType();
	}

	/** Whether every service's actions are known. */
	public boolean isFullyHydrated() {
		for (Service s : services)
			if (!s.isHydrated()) return false;
		return true;
	}

	/** null when the device has no such service. */
	public Service findService(ServiceId serviceId) {
		for (Service s : services)
			if (s.getServiceId().equals(serviceId)) return s;
		return null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Device && udn.equals(((Device) o).udn);
	}

	@Override
	public int hashCode() {
		return udn.hashCode();
	}
}
