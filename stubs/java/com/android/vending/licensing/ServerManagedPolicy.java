// Stand-in for the licensing library's ServerManagedPolicy (the real library is not served); the licence stand-ins always refuse.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
	}
}
