// Stand-in for the UPnP library (org.teleal.cling): a service id, urn:NAMESPACE:serviceId:ID.
package org.teleal.cling.model.types;

public class ServiceId {

	private final String namespace;
	private final String id;

	public ServiceId(String namespace, String id) {
		this.namespace = namespace;
		this.id = id;
	}

	/**
	 * Unlike Cling, whose valueOf tries UDAServiceId first, this stub never returns a
	 * UDAServiceId.
	 */
	public static ServiceId valueOf(String s) {
		String[] p = s.trim().split(":");
		if (p.length != 4 || !p[0].equals("urn") || !p[2].equals("serviceId"))
			throw new IllegalArgumentException("Not a service id: " + s);
		return new ServiceId(p[1], p[3]);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ServiceId)) return false;
		ServiceId that = (ServiceId) o;
		return namespace.equals(that.namespace) && id.equals(that.id);
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return "urn:" + namespace + ":serviceId:" + id;
	}
}
