// Stand-in for the UPnP library (org.teleal.cling): the Android service that holds the registry and control point.
package org.teleal.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

public class AndroidUpnpServiceImpl extends Service {

	/**
	 * Cling's service builds a full UpnpService in onCreate; this stub holds only a bare registry
	 * and control point.
	 */
	private final Registry registry = new Registry();
	private final ControlPoint controlPoint = new ControlPoint(registry);
	private final Binder binder = new Binder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		controlPoint.shutdown();
		super.onDestroy();
	}

	protected class Binder extends android.os.Binder implements AndroidUpnpService {

		public Registry getRegistry() {
			return registry;
		}

		public ControlPoint getControlPoint() {
			return controlPoint;
		}
	}
}
