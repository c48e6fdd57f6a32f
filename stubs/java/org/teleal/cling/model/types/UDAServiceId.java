// Stand-in for the UPnP library (org.teleal.cling): a service id in the UPnP forum's namespace.
package org.teleal.cling.model.types;

public class UDAServiceId extends ServiceId {

	public UDAServiceId(String id) {
		super("upnp-org", id);
	}
}
