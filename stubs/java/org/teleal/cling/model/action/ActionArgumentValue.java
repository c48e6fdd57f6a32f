// Stand-in for the UPnP library (org.teleal.cling): the value of an action's argument, as the device sent it.
package org.teleal.cling.model.action;

public class ActionArgumentValue {

	private final String value;

	public ActionArgumentValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
