// Stand-in for the UPnP library (org.teleal.cling): one call of an action, and the output values it returned.
package org.teleal.cling.model.action;

import java.util.HashMap;
import java.util.Map;

import org.teleal.cling.model.meta.Action;

public class ActionInvocation {

	private final Action action;
	private final Map<String, ActionArgumentValue> output = new HashMap<String, ActionArgumentValue>();

	/** action may be null when the service has no such action: the invocation then fails. */
	public ActionInvocation(Action action) {
		this.action = action;
	}

	public Action getAction() {
		return action;
	}

	/** null until the device has returned a value for that output argument. */
	public synchronized ActionArgumentValue getOutput(String argumentName) {
		return output.get(argumentName);
	}

	public synchronized void setOutput(String argumentName, String value) {
		output.put(argumentName, new ActionArgumentValue(value));
	}
}
