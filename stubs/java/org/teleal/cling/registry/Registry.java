// Stand-in for the UPnP library (org.teleal.cling): the remote devices found, by UDN, and the listeners told of them.
package org.teleal.cling.registry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.teleal.cling.model.meta.RemoteDevice;

public class Registry {

	private final List<DefaultRegistryListener> listeners = new CopyOnWriteArrayList<DefaultRegistryListener>();
	private final Map<String, RemoteDevice> devices = new LinkedHashMap<String, RemoteDevice>();

	public void addListener(DefaultRegistryListener listener) {
		listeners.add(listener);
	}

	public void removeListener(DefaultRegistryListener listener) {
		listeners.remove(listener);
	}

	public boolean hasDevice(String udn) {
		synchronized (devices) {
			return devices.containsKey(udn);
		}
	}

	/** Adds a device not known yet and tells the listeners. */
	public void addDevice(RemoteDevice device) {
		synchronized (devices) {
			if (devices.containsKey(device.getUdn())) return;
			devices.put(device.getUdn(), device);
		}
		for (DefaultRegistryListener l : listeners)
			l.remoteDeviceAdded(this, device);
	}

	/** Forgets every remote device, telling the listeners of each. */
	public void removeAllRemoteDevices() {
		List<RemoteDevice> removed;
		synchronized (devices) {
			removed = new ArrayList<RemoteDevice>(devices.values());
			devices.clear();
		}
		for (RemoteDevice device : removed)
			for (DefaultRegistryListener l : listeners)
				l.remoteDeviceRemoved(this, device);
	}
}
