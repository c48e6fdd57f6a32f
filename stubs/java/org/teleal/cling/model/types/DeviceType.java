// Stand-in for the UPnP library (org.teleal.cling): a device type, urn:NAMESPACE:device:TYPE:VERSION.
package org.teleal.cling.model.types;

public class DeviceType {

	private final String namespace;
	private final String type;
	private final int version;

	public DeviceType(String namespace, String type, int version) {
		this.namespace = namespace;
		this.type = type;
		this.version = version;
	}

	/**
	 * Unlike Cling, whose valueOf tries UDADeviceType first, this stub never returns a
	 * UDADeviceType.
	 */
	public static DeviceType valueOf(String s) {
		String[] p = s.trim().split(":");
		if (p.length != 5 || !p[0].equals("urn") || !p[2].equals("device"))
			throw new IllegalArgumentException("Not a device type: " + s);
		return new DeviceType(p[1], p[3], Integer.parseInt(p[4]));
	}

	public String getType() {
		return type;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DeviceType)) return false;
		DeviceType that = (DeviceType) o;
		return namespace.equals(that.namespace) && type.equals(that.type) && version == that.version;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return "urn:" + namespace + ":device:" + type + ":" + version;
	}
}
