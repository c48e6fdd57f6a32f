// Stand-in for the UPnP library (org.teleal.cling): a device type in the UPnP forum's namespace.
package org.teleal.cling.model.types;

public class UDADeviceType extends DeviceType {

	public UDADeviceType(String type, int version) {
		super("schemas-upnp-org", type, version);
	}
}
