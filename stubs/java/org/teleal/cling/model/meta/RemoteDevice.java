// Stand-in for the UPnP library (org.teleal.cling): a device found on the network, built from its description.
package org.teleal.cling.model.meta;

import java.util.List;

import org.teleal.cling.model.types.DeviceType;

public class RemoteDevice extends Device {

	public RemoteDevice(String udn, DeviceType type, DeviceDetails details, List<Service> services) {
		super(udn, type, details, services);
	}
}
