// Stand-in for the UPnP library (org.teleal.cling): what a device description says of the device.
package org.teleal.cling.model.meta;

public class DeviceDetails {

	private final String friendlyName;

	public DeviceDetails(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public String getFriendlyName() {
		return friendlyName;
	}
}
